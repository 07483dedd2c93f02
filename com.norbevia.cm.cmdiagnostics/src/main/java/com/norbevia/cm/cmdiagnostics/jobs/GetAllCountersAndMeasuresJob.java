/*
 * Loads every counter and measure definition from the CM server in four synchronous requests: list
 * counter names, describe them into a name-keyed map, list measure names, then describe those
 * measures against that map. Counters must be fetched first because describing the measures needs
 * the counter map. A CMToolsException stops the sequence and is stored instead of thrown. Fields
 * filled before the failing step keep their values and later ones stay null.
 */
package com.norbevia.cm.cmdiagnostics.jobs;

import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.requests.DescribeCountersRequest;
import com.norbevia.cm.cmdiagnostics.requests.DescribeMeasuresRequest;
import com.norbevia.cm.cmdiagnostics.requests.ListCountersRequest;
import com.norbevia.cm.cmdiagnostics.requests.ListMeasuresRequest;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.jobs.AbstractCMToolsJob;

import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GetAllCountersAndMeasuresJob extends AbstractCMToolsJob {

	private HashMap<String, Counter> counters;
	private List<Measure> measures;
	private Exception exception;
	private Runnable finishedAction;

	public GetAllCountersAndMeasuresJob() {
		super("Retrieving counters and measures from CM");
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Retrieving counters and measures from CM", IProgressMonitor.UNKNOWN);
		try {
			ListCountersRequest listCountersRequest = new ListCountersRequest();
			sendSynchronously(listCountersRequest, true);
			String[] counterNames = listCountersRequest.getCounters();
			DescribeCountersRequest describeCounters = new DescribeCountersRequest(counterNames);
			sendSynchronously(describeCounters);
			counters = describeCounters.getCounters();

			ListMeasuresRequest listMeasures = new ListMeasuresRequest();
			sendSynchronously(listMeasures);
			String[] measureNames = listMeasures.getMeasureNames();
			DescribeMeasuresRequest describeMeasures = new DescribeMeasuresRequest(measureNames, counters);
			sendSynchronously(describeMeasures);
			measures = describeMeasures.getMeasures();
		} catch (CMToolsException e) {
			setException(e);
		}
		// Called after success or failure, so the action should read getException first; the job
		// reports OK status either way.
		if (finishedAction != null) {
			finishedAction.run();
		}
		monitor.done();

		return Status.OK_STATUS;
	}

	public void setFinishedAction(Runnable action) {
		finishedAction = action;
	}

	public HashMap<String, Counter> getCounters() {
		return counters;
	}

	public List<Measure> getMeasures() {
		return measures;
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * Private, so only the run method records errors; callers cannot set one from outside.
	 */
	private void setException(Exception exception) {
		this.exception = exception;
	}
}
