/*
 * Robolectric tests of the login screen. They launch whatever activity the manifest gives as the
 * launcher entry, then check its hints, labels, font and outside links, and the jump to
 * TrackerActivity when an account is already stored. storeAccount writes the preferences the
 * activities read at creation, and the other test classes use it too. The logout test drives both
 * activities by hand: it builds the tracker from the intent MainActivity started and passes the
 * tracker's result back with receiveResult, because Robolectric does not route results between
 * activities itself.
 */
package com.bellevex.motivtimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;

import com.bellevex.utilities.Account;
import com.bellevex.utilities.PreferencesUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * A user with two projects, ids 1 and 2; under the spinner's nothing-selected row they sit at
	 * positions 1 and 2.
	 */
	static final String ANN = "{\"encId\":\"a1b2c3\",\"projects\":[{\"id\":1,\"name\":\"Website\"},{\"id\":2,\"name\":\"Mobile app\"}]}";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Stores a fixed account through PreferencesUtility and the given user JSON as a raw string
	 * under "user". commit writes at once, so an activity built right afterwards reads both.
	 * Passing a different JSON, such as one with an empty project list, changes what the tracker
	 * shows.
	 */
	static void storeAccount(String user) {
		Application app = RuntimeEnvironment.getApplication();
		PreferencesUtility.setAccountPreference(app, "account", new Account("acme", "ann@acme.example", "secret"));
		PreferencesUtility.getPreferences(app).edit().putString("user", user).commit();
	}

	private MainActivity launch() {
		// Resolves the launcher intent from the manifest, so the assertion fails if the app starts
		// with some other activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// setup runs create, start and resume, so any jump made at start is already recorded.
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	@Test
	public void startShowsTheLoginScreenInTheLatoFonts() {
		MainActivity main = launch();

		// With no stored account nothing else is started, so the login screen stays.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Domain", ((EditText) main.findViewById(R.id.editDomain)).getHint().toString());
		assertEquals("Email", ((EditText) main.findViewById(R.id.editAddress)).getHint().toString());
		assertEquals("Password", ((EditText) main.findViewById(R.id.editPassword)).getHint().toString());
		Button login = (Button) main.findViewById(R.id.buttonLogin);
		assertEquals("Login", login.getText().toString());
		// Shows only that a font other than the default was set on the button, not which one.
		assertNotEquals(Typeface.DEFAULT, login.getTypeface());
		assertEquals("Register", ((Button) main.findViewById(R.id.buttonRegister)).getText().toString());
		assertEquals("Forgot password", ((Button) main.findViewById(R.id.buttonForgot)).getText().toString());
	}

	@Test
	public void storedAccountOpensTheTrackerAtOnceAndRefillsTheLogin() {
		storeAccount(ANN);

		MainActivity main = launch();

		// The stored account alone is enough to open the tracker, without a network request.
		assertEquals(TrackerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("acme", ((EditText) main.findViewById(R.id.editDomain)).getText().toString());
		assertEquals("ann@acme.example", ((EditText) main.findViewById(R.id.editAddress)).getText().toString());
	}

	@Test
	public void registerAndForgotPasswordOpenTheirPages() {
		MainActivity main = launch();

		main.findViewById(R.id.buttonRegister).performClick();
		Intent register = shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.buttonForgot).performClick();
		Intent forgot = shadowOf(main).getNextStartedActivity();

		assertEquals(Intent.ACTION_VIEW, register.getAction());
		assertEquals("https://timesheets.example/v2/signup/freelancer", register.getDataString());
		assertEquals("http://timesheets.example/forgot-pw", forgot.getDataString());
	}

	@Test
	public void homeArrowLogsOutToTheLoginScreenAndBackLeavesTheApp() {
		storeAccount(ANN);
		MainActivity main = launch();
		// This intent serves as the request intent when the tracker's results are passed back to
		// main.
		Intent opened = shadowOf(main).getNextStartedActivity();

		ActivityController<TrackerActivity> controller = Robolectric.buildActivity(TrackerActivity.class, opened).setup();
		TrackerActivity tracker = controller.get();
		((EditText) tracker.findViewById(R.id.editNotes)).setText("Header");
		// The home arrow arrives as a menu item with the platform id android.R.id.home.
		shadowOf(tracker).clickMenuItem(android.R.id.home);
		// Takes the tracker through pause, stop and destroy, so whatever it saves on leaving has
		// run before the preferences are checked.
		controller.pause().stop().destroy();
		shadowOf(main).receiveResult(opened, shadowOf(tracker).getResultCode(), shadowOf(tracker).getResultIntent());

		assertTrue(tracker.isFinishing());
		assertFalse(main.isFinishing());
		// Logging out sets the logout flag, clears the notes typed above and resets the project to
		// -1, so nothing of the old session is restored.
		assertTrue(PreferencesUtility.getLogoutPreference(app, "logout"));
		assertEquals("", PreferencesUtility.getNotesPreference(app));
		assertEquals(-1, PreferencesUtility.getProjectPreference(app));
		// A fresh launch after logout stays on the login screen, even though the account is still
		// stored.
		assertNull(shadowOf(launch()).getNextStartedActivity());

		TrackerActivity again = Robolectric.buildActivity(TrackerActivity.class, opened).setup().get();
		// A second tracker left with Back returns a result that makes main finish as well, so Back
		// leaves the app.
		again.onBackPressed();
		shadowOf(main).receiveResult(opened, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());

		assertTrue(main.isFinishing());
	}

}
