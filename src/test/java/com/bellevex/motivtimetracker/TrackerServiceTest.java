/*
 * End-to-end tests of login, refresh and submit. They run against a separate java process that
 * serves stubs/TrackerServiceStub.java, started once for the class. Its merged output is kept in
 * stubOut, so a test can read the line the server prints for each entry it accepts. AsyncTasks run
 * inline before each test, and click idles the main looper, so every result has reached the
 * activity when click returns. Start reuses startStub and stopStub.
 */
package com.bellevex.motivtimetracker;

import static com.bellevex.motivtimetracker.MainActivityTest.ANN;
import static com.bellevex.motivtimetracker.MainActivityTest.storeAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellevex.utilities.PreferencesUtility;
import com.bellevex.utilities.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs that talk to the tracker service, against its stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {

	/**
	 * Static, so all tests in the class and the Start runner share one process and one output
	 * reader.
	 */
	private static Process stub;
	private static BufferedReader stubOut;

	/** Starts the stand-in and waits until it listens; its output is then read from stubOut. */
	@BeforeClass
	public static void startStub() throws IOException {
		// Runs the single source file with the same JDK that runs the tests. The path is relative,
		// so the tests must run from the project's root.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TrackerServiceStub.java")
				.redirectErrorStream(true).start();
		stubOut = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		// Blocks until the process prints its first line, which it does after its server has
		// started, so the first request cannot come too early.
		System.out.println(stubOut.readLine());
	}

	@AfterClass
	public static void stopStub() throws InterruptedException {
		// Waiting for exit frees the server's port before another class starts the process again.
		stub.destroy();
		stub.waitFor();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void runTasksAtOnce() {
		// Each test needs this, so that a click's request finishes before the assertions run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling runs the posted onPostExecute and the toast it shows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only the password varies; "secret" matches the stored account and anything else is refused.
	 */
	private MainActivity login(String password) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.editDomain)).setText("acme");
		((EditText) main.findViewById(R.id.editAddress)).setText("ann@acme.example");
		((EditText) main.findViewById(R.id.editPassword)).setText(password);
		click(main, R.id.buttonLogin);
		return main;
	}

	/**
	 * project is a spinner position, where 0 is the nothing-selected row.
	 */
	private static TrackerActivity tracker(int project, String time, String notes) {
		TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class).setup().get();
		((Spinner) tracker.findViewById(R.id.spinnerProjects)).setSelection(project);
		// Idles so the selection reaches the activity before the timer and notes are set.
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) tracker.findViewById(R.id.textTimer)).setText(time);
		((EditText) tracker.findViewById(R.id.editNotes)).setText(notes);
		return tracker;
	}

	@Test
	public void loginStoresAccountAndUserAndOpensTheTracker() {
		MainActivity main = login("secret");

		assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
		assertEquals(TrackerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The account is stored only after a successful login; after a refusal it stays null.
		assertEquals("secret", PreferencesUtility.getAccountPreference(app, "account").getPassword());
		User user = PreferencesUtility.getUserPreference(app, "user");
		assertEquals("a1b2c3", user.getEncId());
		// Projects keep the order of the service's answer, with their ids.
		assertEquals("Mobile app", user.getProjects().get(1).getName());
		assertEquals(2, user.getProjects().get(1).getId());
	}

	@Test
	public void wrongPasswordShowsTheServicesMessageAndStays() {
		MainActivity main = login("wrong");

		assertEquals("Wrong domain, email or password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(PreferencesUtility.getAccountPreference(app, "account"));
	}

	@Test
	public void refreshShowsTheServicesCurrentProjects() {
		// The stored user has one old project, id 9; after the refresh the spinner holds the
		// service's two projects plus the nothing-selected row.
		storeAccount("{\"encId\":\"a1b2c3\",\"projects\":[{\"id\":9,\"name\":\"Old\"}]}");
		TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class).setup().get();

		click(tracker, R.id.buttonRefresh);

		Spinner spinner = (Spinner) tracker.findViewById(R.id.spinnerProjects);
		assertEquals("Refreshed project list", ShadowToast.getTextOfLatestToast());
		assertEquals(3, spinner.getAdapter().getCount());
		assertEquals("Website", spinner.getAdapter().getItem(1));
		assertEquals(2, PreferencesUtility.getUserPreference(app, "user").getProjects().size());
	}

	@Test
	public void submitRecordsTheEntryAndResetsTheTracker() throws IOException {
		storeAccount(ANN);
		TrackerActivity tracker = tracker(2, "01:02:03", "Header");

		click(tracker, R.id.buttonSubmit);

		assertEquals("Submission successful", ShadowToast.getTextOfLatestToast());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// 01:02:03 is 3600 + 120 + 3 = 3723 seconds, and the date is today as yyyy-MM-dd. The
		// server prints this line before it answers, so it is already there when the task has
		// returned.
		assertEquals("pushtime encId=a1b2c3 project=2 duration=3723 date=" + today + " notes=Header", stubOut.readLine());
		assertEquals("00:00:00", ((TextView) tracker.findViewById(R.id.textTimer)).getText().toString());
		assertEquals("", ((EditText) tracker.findViewById(R.id.editNotes)).getText().toString());
		// A successful submit also returns the spinner to the nothing-selected row.
		assertEquals(0, ((Spinner) tracker.findViewById(R.id.spinnerProjects)).getSelectedItemPosition());
	}

	@Test
	public void submitThatTheServiceRefusesSaysSoAndKeepsTheTracker() {
		storeAccount(ANN);
		// A zero duration gets success false from the server, so the notes and project must stay.
		TrackerActivity tracker = tracker(1, "00:00:00", "Header");

		click(tracker, R.id.buttonSubmit);

		assertEquals("Error submitting. Did you track any time?", ShadowToast.getTextOfLatestToast());
		assertEquals("Header", ((EditText) tracker.findViewById(R.id.editNotes)).getText().toString());
		assertEquals(1, ((Spinner) tracker.findViewById(R.id.spinnerProjects)).getSelectedItemPosition());
	}

	@Test
	public void submitWithoutAProjectSaysSoAndSendsNothing() {
		storeAccount(ANN);
		// First with no project chosen, then with a user who has none, where position 1 is the "No
		// projects" row.
		click(tracker(0, "00:10:00", ""), R.id.buttonSubmit);
		assertEquals("No project selected.", ShadowToast.getTextOfLatestToast());

		storeAccount("{\"encId\":\"d4e5f6\",\"projects\":[]}");
		click(tracker(1, "00:10:00", ""), R.id.buttonSubmit);
		assertEquals("No projects. Please create a project in tracker.example", ShadowToast.getTextOfLatestToast());
		// Only the two refusal toasts were shown, so neither click led to a submission result.
		assertEquals(2, ShadowToast.shownToastCount());
	}

}
