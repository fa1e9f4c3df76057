package com.bellevex.utilities;

/**
 * One of the user's projects, as the tracker service returns it.
 */
public class Project {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
