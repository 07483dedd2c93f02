/*
 * Compares a caller's list of measure names with the list the CM server now reports, and fetches
 * full descriptions only for the names that are new. The run sends a list request, sorts both name
 * arrays, diffs them both ways with binary search, then sends a describe request for the added
 * names using the caller's counter map. The results, or the CMToolsException that stopped the run,
 * are kept in fields that the finished action and later getters read. Callers should check
 * getException before trusting the lists.
 */
package com.norbevia.cm.cmdiagnostics.jobs;

import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.requests.DescribeMeasuresRequest;
import com.norbevia.cm.cmdiagnostics.requests.ListMeasuresRequest;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.jobs.AbstractCMToolsJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class FindChangesInMeasuresJob extends AbstractCMToolsJob {

	private String[] currentMeasures;
	private ArrayList<String> removedMeasures;
	private List<Measure> addedMeasures;
	private Map<String, Counter> counters;
	private Exception exception;
	private Runnable finishedAction;


	public FindChangesInMeasuresJob(String[] currentMeasures, Map<String, Counter> counters) {
		super("Checking for changes in measures on CM");
		this.currentMeasures = currentMeasures;
		// Sorts the caller's own array in place; findMissing relies on both arrays being sorted
		// for binary search.
		Arrays.sort(currentMeasures);
		this.counters = counters;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Checking for changes in measures on CM", IProgressMonitor.UNKNOWN);
		try {
			ListMeasuresRequest listMeasures = new ListMeasuresRequest();
			sendSynchronously(listMeasures);
			String[] newMeasures = listMeasures.getMeasureNames();
			Arrays.sort(newMeasures);
			// Example: current {a, b, c} and server {b, c, d} give added [d] and removed [a].
			ArrayList<String> added = findMissing(newMeasures, currentMeasures);
			removedMeasures = findMissing(currentMeasures, newMeasures);

			String[] addedArray = new String[added.size()];
			addedArray = added.toArray(addedArray);
			DescribeMeasuresRequest describe = new DescribeMeasuresRequest(addedArray, counters);
			sendSynchronously(describe);
			addedMeasures = describe.getMeasures();
		} catch (CMToolsException e) {
			setException(e);
		}
		// Runs whether or not a request failed, on the job's thread, before the monitor is closed;
		// the job returns OK even after a failure.
		if (getFinishedAction() != null) {
			getFinishedAction().run();
		}
		monitor.done();
		return Status.OK_STATUS;
	}

	private ArrayList<String> findMissing(String[] source, String[] toCompare) {
		ArrayList<String> missing = new ArrayList<String>();
		for (String value:source) {
			if (Arrays.binarySearch(toCompare, value) < 0) {
				missing.add(value);
			}
		}
		return missing;
	}

	public List<String> getRemovedMeasures() {
		return removedMeasures;
	}

	public List<Measure> getAddedMeasures() {
		return addedMeasures;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

	public void setFinishedAction(Runnable finishedAction) {
		this.finishedAction = finishedAction;
	}

	public Runnable getFinishedAction() {
		return finishedAction;
	}
}
