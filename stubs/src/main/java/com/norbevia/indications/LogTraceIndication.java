/*
 * Stand-in for the maker's logging library (com.norbevia.indications): a trace record of a
 * message about an object.
 */
package com.norbevia.indications;

public class LogTraceIndication extends LogIndication {

	private static final long serialVersionUID = 1L;

	private String requester;
	private String message;
	private String object;
	private byte action;

	public LogTraceIndication(String compID, int buildNumber) {
		super(compID, buildNumber);
	}

	public void setRequester(String requester) {
		this.requester = requester;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public String getObject() {
		return object;
	}

	public void setAction(byte action) {
		this.action = action;
	}

	@Override
	protected void appendFields(StringBuilder sb) {
		append(sb, "requester", requester);
		append(sb, "object", object);
		append(sb, "action", Byte.valueOf(action));
		append(sb, "message", message);
	}
}
