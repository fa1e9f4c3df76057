/*
 * Sends the domain, email and password as a form to Constants.URL_LOGIN on a background thread and
 * turns the JSON answer into a User. Login and refresh make the same request; only the activity
 * that receives the result differs. An answer with an "error" member, or any exception, leaves a
 * null User and puts the reason in the message field, which onPostExecute reads on the UI thread.
 * The static post helper is also used by PushtimeAsync.
 */
package com.bellevex.network;

import android.os.AsyncTask;

import com.bellevex.motivtimetracker.MainActivity;
import com.bellevex.motivtimetracker.TrackerActivity;
import com.bellevex.utilities.Constants;
import com.bellevex.utilities.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Logs in to the tracker service, or refreshes the user's projects, and hands the User or the
 * error message to MainActivity.afterLogin or TrackerActivity.afterRefresh.
 * Its parameters are Objects, as TrackerActivity executes it as a raw type.
 */
public class LoginRefreshAsync<T> extends AsyncTask<Object, Void, User> {

	/**
	 * Checked with instanceof in onPostExecute; an activity that is neither MainActivity nor
	 * TrackerActivity gets no result at all.
	 */
	private T activity;
	private String domain;
	private String email;
	private String password;
	/**
	 * Written in doInBackground only on the paths that return null, and read in onPostExecute;
	 * AsyncTask makes the background thread's writes visible to onPostExecute.
	 */
	private String message;

	public LoginRefreshAsync(T activity, String domain, String email, String password) {
		this.activity = activity;
		this.domain = domain;
		this.email = email;
		this.password = password;
	}

	/**
	 * Posts the fields, given as name and value pairs, as a form and reads the JSON answer.
	 */
	static JsonObject post(String url, String... fields) throws IOException {
		// Fields must come in name and value pairs, since fields[i + 1] is read for each even i.
		// Names go in as they are; only values are URL-encoded, e.g. ("domain", "acme", "notes",
		// "a b") gives "domain=acme&notes=a+b".
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A slow connect or a slow answer each end in a SocketTimeoutException, which is an
		// IOException, so PushtimeAsync retries it and doInBackground here reports it.
		connection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
		connection.setReadTimeout(Constants.CONNECTION_TIMEOUT);
		// With output enabled, HttpURLConnection sends the body as a POST instead of a GET.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try {
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream throws an IOException on an HTTP error status, so only answers with a
			// success status are parsed.
			return new Gson().fromJson(new InputStreamReader(connection.getInputStream(), "UTF-8"), JsonObject.class);
		} finally {
			// Runs after the answer has been read, on success and on failure alike.
			connection.disconnect();
		}
	}

	@Override
	protected User doInBackground(Object... params) {
		try {
			// A refresh repeats the login and so gets back the whole user, with the service's
			// current project list.
			JsonObject json = post(Constants.URL_LOGIN, "domain", domain, "email", email, "password", password);
			// An "error" member wins over anything else in the answer; its text becomes the
			// message the activity shows.
			if (json.has("error")) {
				message = json.get("error").getAsString();
				return null;
			}
			// Gson fills User by field name, so the answer's encId and projects (each with id and
			// name) must match those fields.
			return new Gson().fromJson(json, User.class);
		} catch (Exception e) {
			// Catches parse and runtime failures as well as IOException. getMessage may be null,
			// which gives a message ending in "null".
			message = "Could not reach the tracker service: " + e.getMessage();
			return null;
		}
	}

	@Override
	protected void onPostExecute(User user) {
		// Both callbacks take a success flag with either the User or the message string.
		if (activity instanceof MainActivity) {
			if (user != null)
				((MainActivity) activity).afterLogin(true, user);
			else
				((MainActivity) activity).afterLogin(false, message);
		} else if (activity instanceof TrackerActivity) {
			if (user != null)
				((TrackerActivity) activity).afterRefresh(true, user);
			else
				((TrackerActivity) activity).afterRefresh(false, message);
		}
	}

}
