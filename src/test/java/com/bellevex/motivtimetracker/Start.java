/*
 * Runs the app under Robolectric from a JUnit method instead of testing it. It starts the tracker
 * service process first and stops it in a finally block. AsyncTasks run inline, so a login
 * finishes within the click. If the first screen starts another activity, that activity is built
 * as a TrackerActivity and shown instead. print walks the visible view tree before the screen is
 * drawn to a bitmap.
 */
package com.bellevex.motivtimetracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: runs the app in its host, Robolectric, as Android does from the launcher,
 * with the tracker service's stand-in. It prints the text that the screen shows and saves the
 * screen to target/screen.png. With -Dlogin=domain,email,password it logs in from that screen.
 *   mvn -q test -Dtest=Start [-Dlogin=acme,ann@acme.example,secret]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Launches a separate java process and blocks until it prints its first line, so requests
		// made below find it listening.
		TrackerServiceTest.startStub();
		try {
			// Background work now runs on the calling thread at execute; onPostExecute is still
			// posted to the main looper and waits for idle.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// Builds the class named in the manifest's launch intent rather than a fixed class.
			Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup().get();
			String login = System.getProperty("login");
			if (login != null) {
				// The limit of 3 keeps commas inside the password, e.g. "acme,x,pa,ss" gives the
				// password "pa,ss". The property needs at least two commas, or fields[2] is out of
				// range.
				String[] fields = login.split(",", 3);
				((EditText) screen.findViewById(R.id.editDomain)).setText(fields[0]);
				((EditText) screen.findViewById(R.id.editAddress)).setText(fields[1]);
				((EditText) screen.findViewById(R.id.editPassword)).setText(fields[2]);
				screen.findViewById(R.id.buttonLogin).performClick();
				// Idling runs the posted onPostExecute, which shows the toast printed next.
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			// Non-null when a stored account opened the tracker at start or when the login
			// succeeded; either way it is built as a TrackerActivity.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null)
				screen = Robolectric.buildActivity(TrackerActivity.class, next).setup().get();
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			View root = screen.getWindow().getDecorView();
			print(root);
			// The bitmap takes the decor view's laid-out size; the NATIVE graphics mode makes draw
			// produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory, so the target folder must exist
			// there.
			try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("Saved target/screen.png");
		} finally {
			TrackerServiceTest.stopStub();
		}
	}

	/**
	 * Prints depth-first, in child order. Hidden or gone views are skipped together with their
	 * whole subtree. Any TextView, including buttons and edit fields, prints its text, or its hint
	 * in brackets when the text is empty.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(text.length() > 0 ? "  " + text.getText() : "  [" + text.getHint() + "]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

}
