/*
 * Posts one entry (encId, project id, duration, date and notes) through LoginRefreshAsync.post to
 * Constants.URL_PUSHTIME. It retries only when the request throws an IOException, up to
 * Constants.MAX_ATTEMPTS times. The first answer ends the loop, and the Boolean result goes to
 * afterPushtime on the UI thread.
 */
package com.bellevex.network;

import android.os.AsyncTask;

import com.bellevex.motivtimetracker.TrackerActivity;
import com.bellevex.utilities.Constants;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Submits one time entry to the tracker service, trying again while the connection fails, and
 * hands the outcome to TrackerActivity.afterPushtime.
 */
public class PushtimeAsync extends AsyncTask<Void, Void, Boolean> {

	private TrackerActivity activity;
	private String encId;
	private int projectId;
	private int duration;
	private String date;
	private String notes;

	public PushtimeAsync(TrackerActivity activity, String encId, int projectId, int duration, String date, String notes) {
		this.activity = activity;
		this.encId = encId;
		this.projectId = projectId;
		this.duration = duration;
		this.date = date;
		this.notes = notes;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Retries follow each other with no delay. An answer of success false is not retried,
		// because any parsed answer returns at once.
		for (int attempt = 0; attempt < Constants.MAX_ATTEMPTS; attempt++) {
			try {
				// Numbers go as decimal strings; e.g. a tracked 01:02:03 arrives as duration 3723.
				JsonObject json = LoginRefreshAsync.post(Constants.URL_PUSHTIME, "encId", encId, "project", String.valueOf(projectId),
						"duration", String.valueOf(duration), "date", date, "notes", notes);
				// True only for an answer holding "success": true; a missing member counts as a
				// refusal.
				return json.has("success") && json.get("success").getAsBoolean();
			} catch (IOException e) {
				// the connection failed: try again
			}
		}
		// Reached only when every attempt failed to connect, so the activity cannot tell an
		// unreachable service from a refused entry.
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		activity.afterPushtime(result);
	}

}
