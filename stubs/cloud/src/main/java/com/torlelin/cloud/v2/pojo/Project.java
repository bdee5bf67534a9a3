// Stand-in for the cloud client's project record.
package com.torlelin.cloud.v2.pojo;

public class Project {
	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
