/*
 * Robolectric tests of TrackerActivity alone: its project spinner, the timer, reset, state kept
 * across leaving and turning the screen, and failure when the service cannot be reached. Each test
 * first calls storeAccount, because the activity reads the user and its projects from preferences
 * when it is created. Robolectric only records the services the activity starts, so the timer test
 * runs TimerService itself from the recorded intent. Its per-second broadcasts reach the activity
 * only when the main looper is idled. The helpers read the shown time, the play button's drawable
 * and the posted notification.
 */
package com.bellevex.motivtimetracker;

import static com.bellevex.motivtimetracker.MainActivityTest.ANN;
import static com.bellevex.motivtimetracker.MainActivityTest.storeAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bellevex.utilities.PreferencesUtility;
import com.bellevex.utilities.TimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackerActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a fresh row view with no view to reuse and expects it to be a TextView.
	 */
	private static String text(SpinnerAdapter adapter, int position, Spinner spinner) {
		return ((TextView) adapter.getView(position, null, spinner)).getText().toString();
	}

	private static String timer(TrackerActivity tracker) {
		return ((TextView) tracker.findViewById(R.id.textTimer)).getText().toString();
	}

	/**
	 * Drawables loaded from the same resource share a ConstantState, so this tells whether the
	 * play button currently shows the stop image without comparing pixels.
	 */
	private static boolean showsStop(TrackerActivity tracker) {
		return tracker.findViewById(R.id.buttonPlay).getBackground().getConstantState()
				== tracker.getResources().getDrawable(R.drawable.stop).getConstantState();
	}

	private Notification notification() {
		// Null when no notification with the activity's NOTIF id is posted, e.g. after Stop or
		// reset.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(TrackerActivity.NOTIF);
	}

	@Test
	public void spinnerListsTheProjectsUnderTheNothingSelectedRow() {
		storeAccount(ANN);
		Spinner spinner = (Spinner) Robolectric.buildActivity(TrackerActivity.class).setup().get().findViewById(R.id.spinnerProjects);
		SpinnerAdapter projects = spinner.getAdapter();
		// A second user with no projects, shown in a separately built activity.
		storeAccount("{\"encId\":\"d4e5f6\",\"projects\":[]}");
		spinner = (Spinner) Robolectric.buildActivity(TrackerActivity.class).setup().get().findViewById(R.id.spinnerProjects);
		SpinnerAdapter none = spinner.getAdapter();

		// Two projects plus the nothing-selected row gives 3 rows.
		assertEquals(3, projects.getCount());
		assertEquals("Select a project", text(projects, 0, spinner));
		assertNull(projects.getItem(0));
		assertEquals("Website", text(projects, 1, spinner));
		// Items past the first row are the project names themselves; position 2 is list index 1.
		assertEquals("Mobile app", projects.getItem(2));
		// An empty project list still shows two rows: the nothing-selected row and a "No projects"
		// row.
		assertEquals(2, none.getCount());
		assertEquals("No projects", text(none, 1, spinner));
	}

	@Test
	public void playCountsOnFromTheShownTimeAndStopEndsIt() throws InterruptedException {
		storeAccount(ANN);
		TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class).setup().get();
		((TextView) tracker.findViewById(R.id.textTimer)).setText("00:59:59");
		ImageButton play = (ImageButton) tracker.findViewById(R.id.buttonPlay);

		play.performClick();
		// The service is asked to count on from the shown time, passed under the "Timer" extra.
		Intent started = shadowOf(tracker).getNextStartedService();
		assertEquals("00:59:59", started.getStringExtra("Timer"));
		assertTrue(showsStop(tracker));
		assertEquals("Tracking time", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Runs the service for real; its thread sleeps and broadcasts each new second.
		Robolectric.buildService(TimerService.class, started).create().startCommand(0, 1);
		// Polls for up to 50 × 100 ms = 5 s; each idle delivers the broadcasts queued on the main
		// looper.
		for (int wait = 0; wait < 50 && timer(tracker).equals("00:59:59"); wait++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("01:00:00", timer(tracker));
		// The notification's text follows each tick as well.
		assertEquals("01:00:00", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		play.performClick();
		// Waits longer than one tick, so an unstopped counter would have moved the timer past
		// "01:00:00".
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("01:00:00", timer(tracker));
		assertFalse(showsStop(tracker));
		assertNull(notification());
	}

	@Test
	public void resetClearsProjectTimerNotesAndRunning() {
		storeAccount(ANN);
		ActivityController<TrackerActivity> controller = Robolectric.buildActivity(TrackerActivity.class).setup();
		TrackerActivity tracker = controller.get();
		((TextView) tracker.findViewById(R.id.textTimer)).setText("00:00:42");
		((EditText) tracker.findViewById(R.id.editNotes)).setText("Header");
		// Starts the timer so that reset has a running state to clear.
		tracker.findViewById(R.id.buttonPlay).performClick();

		shadowOf(tracker).clickMenuItem(R.id.action_reset);
		// Pausing lets the activity save its state, so the running preference reflects the reset.
		controller.pause();

		assertEquals("00:00:00", timer(tracker));
		assertEquals("", ((EditText) tracker.findViewById(R.id.editNotes)).getText().toString());
		assertFalse(showsStop(tracker));
		assertTrue(TimerService.shouldStop);
		assertNull(notification());
		assertFalse(PreferencesUtility.getRunningPreference(app, "running"));
		assertEquals(-1, PreferencesUtility.getProjectPreference(app));
		assertEquals("Timer reset", ShadowToast.getTextOfLatestToast());
		// After reset the project is -1, so submit is refused before any request is made.
		tracker.findViewById(R.id.buttonSubmit).performClick();
		assertEquals("No project selected.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingAndComingBackRestoresTimeNotesProjectAndRunning() {
		storeAccount(ANN);
		ActivityController<TrackerActivity> controller = Robolectric.buildActivity(TrackerActivity.class).setup();
		TrackerActivity tracker = controller.get();
		((Spinner) tracker.findViewById(R.id.spinnerProjects)).setSelection(2);
		// Idling delivers the selection to the spinner's listener before the activity is left.
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) tracker.findViewById(R.id.textTimer)).setText("00:10:00");
		((EditText) tracker.findViewById(R.id.editNotes)).setText("Header");
		tracker.findViewById(R.id.buttonPlay).performClick();
		// The full teardown saves the state to preferences. Clearing the recorded services means
		// the next getNextStartedService returns only the one the new activity starts.
		controller.pause().stop().destroy();
		shadowOf(app).clearStartedServices();

		// Built without a saved instance state, so everything checked below comes from
		// preferences.
		TrackerActivity back = Robolectric.buildActivity(TrackerActivity.class).setup().get();

		assertEquals("00:10:00", timer(back));
		assertEquals("Header", ((EditText) back.findViewById(R.id.editNotes)).getText().toString());
		assertEquals(2, ((Spinner) back.findViewById(R.id.spinnerProjects)).getSelectedItemPosition());
		assertTrue(showsStop(back));
		// Coming back to a running timer restarts the service from the saved time.
		assertEquals("00:10:00", shadowOf(back).getNextStartedService().getStringExtra("Timer"));
	}

	@Test
	public void turningTheScreenRestoresTimeAndRunningState() {
		storeAccount(ANN);
		ActivityController<TrackerActivity> controller = Robolectric.buildActivity(TrackerActivity.class).setup();
		((TextView) controller.get().findViewById(R.id.textTimer)).setText("00:00:07");
		controller.get().findViewById(R.id.buttonPlay).performClick();

		// recreate carries the saved instance state across the configuration change, as a screen
		// turn does.
		TrackerActivity turned = controller.recreate().get();

		assertEquals("00:00:07", timer(turned));
		assertTrue(showsStop(turned));
		assertNotNull(notification());
	}

	@Test
	public void unreachableServiceFailsRefreshAndSubmitWithoutACrash() {
		// No service process is started in this class, so every request below fails to connect;
		// tasks still run inline.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		storeAccount(ANN);
		TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class).setup().get();
		((Spinner) tracker.findViewById(R.id.spinnerProjects)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();

		tracker.findViewById(R.id.buttonRefresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The prefix comes from LoginRefreshAsync's catch block.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not reach the tracker service"));

		tracker.findViewById(R.id.buttonSubmit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// PushtimeAsync gives false after its failed attempts, which shows the same toast as an
		// entry the service refused.
		assertEquals("Error submitting. Did you track any time?", ShadowToast.getTextOfLatestToast());
	}

}
