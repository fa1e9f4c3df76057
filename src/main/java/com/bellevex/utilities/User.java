package com.bellevex.utilities;

import java.util.List;

/**
 * The logged in user as the tracker service returns it, stored as JSON by PreferencesUtility.
 */
public class User {

	private String encId;
	private List<Project> projects;

	public String getEncId() {
		return encId;
	}

	public List<Project> getProjects() {
		return projects;
	}

}
