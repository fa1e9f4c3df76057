/*
 * Stores and reads app state in one private preferences file named by Constants.PREFERENCES: User
 * and Account objects as Gson JSON under caller-chosen keys, two boolean flags, and a timer
 * string, project number and notes under fixed keys. Each setter writes with commit(), which
 * blocks until saved, and each getter rereads the file, so a getter sees a value once its setter
 * ran with the same key.
 */
package com.bellevex.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class PreferencesUtility {
	

	/**
	 * Gets the Shared Preferences instance.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
	}
	
	/**
	 * The whole User becomes one JSON string; getUserPreference with the same field rebuilds it.
	 */
	public static void setUserPreference(Context context, String field, User user) {
		SharedPreferences sp = PreferencesUtility.getPreferences(context);
		Gson gson = new Gson();
		String json = gson.toJson(user);
		sp.edit().putString(field,json).commit();
	}
	
	public static User getUserPreference(Context context, String field) {
		// An absent key yields the empty string, which Gson parses to null, so callers get null
		// before any user was saved.
		String json = PreferencesUtility.getPreferences(context).getString(field, "");
		Gson gson = new Gson();
		User user = gson.fromJson(json, User.class);
		return user;		
	}
	
	public static void setAccountPreference(Context context, String field, Account account) {
		SharedPreferences sp = PreferencesUtility.getPreferences(context);
		Gson gson = new Gson();
		String json = gson.toJson(account);
		sp.edit().putString(field,json).commit();
	}
	
	public static Account getAccountPreference(Context context, String field) {
		String json = PreferencesUtility.getPreferences(context).getString(field, "");
		Gson gson = new Gson();
		Account account = gson.fromJson(json, Account.class);
		return account;		
	}
	
	/**
	 * Both flag setters work alike, and both getters read false when the key was never set.
	 */
	public static void setLogoutPreference(Context context, String field, boolean b) {
		SharedPreferences sp = PreferencesUtility.getPreferences(context);
		sp.edit().putBoolean(field,b).commit();
	}
	
	public static boolean getLogoutPreference(Context context, String field) {
		return PreferencesUtility.getPreferences(context).getBoolean(field,false);	
	}
	public static void setRunningPreference(Context context, String field, boolean b) {
		SharedPreferences sp = PreferencesUtility.getPreferences(context);
		sp.edit().putBoolean(field,b).commit();
	}
	
	public static boolean getRunningPreference(Context context, String field) {
		return PreferencesUtility.getPreferences(context).getBoolean(field,false);	
	}	
	
	/**
	 * Each value gets its own edit and commit, under the fixed keys "timers", "projects" and
	 * "notes" that the three getters below read.
	 */
	public static void setInfoPreferences(Context context, String timers,
			int project, String notes) {

		SharedPreferences sp = PreferencesUtility.getPreferences(context);	
		sp.edit().putString("timers", timers).commit();
		sp.edit().putInt("projects", project).commit();
		sp.edit().putString("notes", notes).commit();

	}	
	
	public static String getTimerPreference(Context context) {
		// Defaults when never set: "00:00:00" here, -1 for the project and empty notes.
		return PreferencesUtility.getPreferences(context).getString("timers", "00:00:00");	
	}
	
	public static int getProjectPreference(Context context) {
		return PreferencesUtility.getPreferences(context).getInt("projects", -1);	
	}
	
	public static String getNotesPreference(Context context) {
		return PreferencesUtility.getPreferences(context).getString("notes", "");	
	}	
	
}
