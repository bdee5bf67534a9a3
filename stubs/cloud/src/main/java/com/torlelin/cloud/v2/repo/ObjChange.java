// Stand-in for the maker's object repository: the new name and locator of an object.
package com.torlelin.cloud.v2.repo;

public class ObjChange {

	/** "Page.Element" */
	public String qName;
	/** "id", "name" or "xpath" */
	public String by;
	public String expression;
}
