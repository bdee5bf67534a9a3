/*
 * Immutable pair of a type and a value, plus two flags telling whether the pair is usable in
 * old-style identification and in XPath. equals compares only type and value and ignores both
 * flags. toString renders the pair as type=value.
 */
package com.torlelin.stae.editors;

import java.util.Objects;

public class Identification {
	
	private final String type;
	private final String value;
	private final boolean supportInOldIdentification;
	private final boolean supportInXPath;
	
	private Identification(String type, String value, boolean supportInOldIdentification, boolean supportInXPath) {
		this.type = type;
		this.value = value;
		this.supportInOldIdentification = supportInOldIdentification;
		this.supportInXPath = supportInXPath;
	}
	
	
	/**
	 * Null-safe comparison in which a null type or value matches only a null on the other side,
	 * e.g. (null, "a") equals (null, "a") but not ("id", "a").
	 */
	@Override
	public boolean equals(Object idntObj) {
		if (!(idntObj instanceof Identification))
			return false;

		Identification idnt = (Identification)idntObj;
		if (type == null && idnt.getType() != null) {
			return false;
		}
		
		if (value == null && idnt.getValue() != null) {
			return false;
		}
		
		// Reached only with both values null, so the types alone decide.
		if (value == null) {
			if (Objects.equals(type, idnt.getType()) && idnt.getValue() == null)
				return true;
			else 
				return false;
		}
		if (Objects.equals(type, idnt.getType()) && value.equals(idnt.getValue()))
			return true;
		else 
			return false;
	}


	public boolean isSupportInXPath() {
		return supportInXPath;
	}


	public String getType() {
		return type;
	}


	public String getValue() {
		return value;
	}


	public boolean isSupportInOldIdentification() {
		return supportInOldIdentification;
	}
	
	@Override
	public String toString() {
		// String.valueOf turns a null type into the text null, and StringBuilder appends a null
		// value the same way, giving null=null.
		return new StringBuilder(String.valueOf(type)).append("=").append(value).toString();
	}
	
}
