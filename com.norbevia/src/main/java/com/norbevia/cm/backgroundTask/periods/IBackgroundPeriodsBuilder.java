package com.norbevia.cm.backgroundTask.periods;

import com.norbevia.cm.server.CMException;

import java.util.List;

import org.dom4j.Element;

/**
 * Builds weekly blackout and execution periods from configuration elements, failing with
 * CMException on invalid values or overlapping periods.
 */
public interface IBackgroundPeriodsBuilder {

	/**
	 * Creates an BackgroundPeriod list for specified blackout period parameter values.  Then the
	 * entire BackgroundPeriod list is validated by checking to see if any background periods overlap.
	 * 
	 * @param blackoutPeriodsElement
	 * @param configurationResourceName
	 * @return List of parsed blackout periods
	 * @throws CMException
	 */
	public List<BackgroundPeriod> buildBlackoutPeriods(
			Element blackoutPeriodsElement, String configurationResourceName)
			throws CMException;
	/**
	 * Creates an BackgroundPeriod list for specified execution period parameter values.  Then the
	 * entire BackgroundPeriod list is validated by checking to see if any background periods overlap.
	 * 
	 * @param executionPeriodsElement
	 * @param configurationResourceName
	 * @param defaultNumberOfWorkerThreads
	 * @return List of parsed execution periods
	 * @throws CMException
	 */
	public List<ExecutionPeriod> buildExecutionPeriods(
			Element executionPeriodsElement, String configurationResourceName, int defaultNumberOfWorkerThreads)
			throws CMException;
}
