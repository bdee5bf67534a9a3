// Stand-in for the maker's object repository: the verdict on a qualified object name.
package com.torlelin.cloud.v2.repo;

public class ObjStatus {

	private enum Severity {
		OK, WARNING, ERROR
	}

	private final Severity severity;
	private final String message;

	private ObjStatus(Severity severity, String message) {
		this.severity = severity;
		this.message = message;
	}

	static ObjStatus ok() {
		return new ObjStatus(Severity.OK, ""); //$NON-NLS-1$
	}

	static ObjStatus warning(String message) {
		return new ObjStatus(Severity.WARNING, message);
	}

	static ObjStatus error(String message) {
		return new ObjStatus(Severity.ERROR, message);
	}

	public boolean isOK() {
		return severity == Severity.OK;
	}

	public boolean isWarning() {
		return severity == Severity.WARNING;
	}

	public boolean isError() {
		return severity == Severity.ERROR;
	}

	/** Never null; empty when the name is fine. */
	public String getMessage() {
		return message;
	}
}
