/*
 * Stand-in for the maker's logging library (com.norbevia.indications): a performance record of a
 * method call, with the resource counters measured for it.
 */
package com.norbevia.indications;

public class LogPerfIndication extends LogIndication {

	private static final long serialVersionUID = 1L;

	private final LogResourceCounterSet counters;
	private String classId;
	private String methodId;
	private String status;
	private String logData;
	private String sequenceId;

	public LogPerfIndication(String compID, int buildNumber, LogResourceCounterSet counters) {
		super(compID, buildNumber);
		this.counters = counters;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public void setMethodId(String methodId) {
		this.methodId = methodId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setLogData(String logData) {
		this.logData = logData;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	@Override
	protected void appendFields(StringBuilder sb) {
		append(sb, "sequence", sequenceId);
		append(sb, "class", classId);
		append(sb, "method", methodId);
		append(sb, "status", status);
		if (counters != null) {
			counters.appendTo(sb);
		}
		append(sb, "data", logData);
	}
}
