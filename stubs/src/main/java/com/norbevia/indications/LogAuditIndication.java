/*
 * Stand-in for the maker's logging library (com.norbevia.indications): an audit record of an
 * operation and its data.
 */
package com.norbevia.indications;

public class LogAuditIndication extends LogIndication {

	private static final long serialVersionUID = 1L;

	private String operation;
	private String logData;

	public LogAuditIndication(String compID, int buildNumber) {
		super(compID, buildNumber);
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setLogData(String logData) {
		this.logData = logData;
	}

	@Override
	protected void appendFields(StringBuilder sb) {
		append(sb, "operation", operation);
		append(sb, "data", logData);
	}
}
