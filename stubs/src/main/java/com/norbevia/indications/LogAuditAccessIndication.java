/*
 * Stand-in for the maker's logging library (com.norbevia.indications): an audit record of an
 * access to an object, with its outcome.
 */
package com.norbevia.indications;

public class LogAuditAccessIndication extends LogAuditIndication {

	private static final long serialVersionUID = 1L;

	public static final String STATUS_SUCCESS = "Success";

	private String objectPath;
	private String objectType;
	private String status;
	private String errorMessage;

	protected LogAuditAccessIndication() {
		this(null, 0);
	}

	public LogAuditAccessIndication(String compID, int buildNumber) {
		super(compID, buildNumber);
	}

	public void setObjectPath(String objectPath) {
		this.objectPath = objectPath;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	protected void appendFields(StringBuilder sb) {
		super.appendFields(sb);
		append(sb, "objectType", objectType);
		append(sb, "objectPath", objectPath);
		append(sb, "status", status);
		if (errorMessage != null && errorMessage.length() > 0) {
			append(sb, "errors", errorMessage);
		}
	}
}
