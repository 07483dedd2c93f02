/*
 * Stand-in for the maker's logging library (com.norbevia.indications), which is not to be had: one
 * log record of a component (an "indication"), written as a line by LogTypedLogger.
 */
package com.norbevia.indications;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogIndication implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String compID;
	private final int buildNumber;
	private int level;
	private long time = System.currentTimeMillis();
	private String sessionID;
	private String requestID;
	private String stepID;

	public LogIndication(String compID, int buildNumber) {
		this.compID = compID;
		this.buildNumber = buildNumber;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	public void setStepID(String stepID) {
		this.stepID = stepID;
	}

	/**
	 * The record as one line: time, component and build, the ids set, then the fields of the
	 * kind of indication.
	 */
	public String format() {
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)));
		sb.append(' ').append(compID).append('.').append(buildNumber);
		append(sb, "session", sessionID);
		append(sb, "request", requestID);
		append(sb, "step", stepID);
		appendFields(sb);
		return sb.toString();
	}

	protected void appendFields(StringBuilder sb) {
	}

	protected static void append(StringBuilder sb, String name, Object value) {
		if (value != null) {
			sb.append(' ').append(name).append("=\"").append(value).append('"');
		}
	}
}
