package com.norbevia.cm.cmtools.core.jobs;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Every CM job has one; they all conflict, so the jobs talk to the CM one at a time and a logon
 * prompt is never shown twice at once.
 */
public class CMCommunicationSchedulingRule implements ISchedulingRule {

	/**
	 * Contains only itself, so a running CM job cannot begin another CM job's rule inside its own.
	 */
	public boolean contains(ISchedulingRule rule) {
		return rule == this;
	}

	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof CMCommunicationSchedulingRule;
	}
}
