/*
 * Background job that runs two synchronous size queries. The first covers the chosen classes under
 * //account with the size, recreate, max and skip options. The second counts all classes at "/" to
 * find the total number of accounts. Results stay in fields that the getters read after the job
 * ends. If either step fails, it stores the exception and the later steps and the UI callback are
 * skipped. When both succeed, the completion action set by setUiRefreshAction is queued on the
 * display's UI thread.
 */
package com.norbevia.cm.cmsize.jobs;

import com.norbevia.cm.cmsize.model.QuerySizeInfoPiece;
import com.norbevia.cm.cmsize.model.QuerySizeResponseItem;
import com.norbevia.cm.cmsize.request.QuerySizeRequest;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.jobs.AbstractCMToolsJob;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

public class MyFoldersQueryJob extends AbstractCMToolsJob {

	private List<String> classes;
	private boolean includeSize;
	private boolean recreateData;
	private int maxObjects;
	private int skipObjects;
	private QuerySizeRequest querySizeRequest;

	/**
	 * -1 means "not counted". It stays -1 if the count query fails or the root item has no
	 * "account" piece.
	 */
	private long totalAccounts = -1;
	/**
	 * Null unless a step failed. It then holds that step's CMToolsException.
	 */
	private CMToolsException exception;

	private Display display;
	private Runnable completionAction;

	public MyFoldersQueryJob(List<String> classes, boolean includeSize,
			boolean recreateData, int maxObjects, int skipObjects) {
		super("Retrieving size information for My Folders");
		this.classes = classes;
		this.includeSize = includeSize;
		this.recreateData = recreateData;
		this.maxObjects = maxObjects;
		this.skipObjects = skipObjects;
	}

	public void setUiRefreshAction(Display display, Runnable action) {
		this.display = display;
		this.completionAction = action;
	}

	protected IStatus run(IProgressMonitor monitor) {
		// Three units of work: the size query, the account count, and posting the view update.
		monitor.beginTask("Retrieving size information for My Folders", 3);

		boolean errored = false;

		errored = querySizeInfo();
		monitor.worked(1);

		// The account count runs only if the size query succeeded.
		if (errored == false) {
			monitor.subTask("Retrieving total count of accounts in Content Manager");
			errored = queryTotalNumberOfAccounts();
			monitor.worked(1);
		}

		if (errored == false) {
			monitor.subTask("Updating view");
			// If no display or action was set, nothing is posted, but the step still counts as
			// worked.
			if (display != null && completionAction != null) {
				display.asyncExec(completionAction);
			}
			monitor.worked(1);
		}

		// Query failures do not change the status; callers must check getException. Only
		// cancellation turns it into CANCEL_STATUS.
		IStatus toReturn = Status.OK_STATUS;
		if (monitor.isCanceled()) {
			toReturn = Status.CANCEL_STATUS;
		}

		monitor.done();
		return toReturn;
	}

	// Asks CM for the object counts at the root and keeps the number of
	// accounts.
	private boolean queryTotalNumberOfAccounts() {
		boolean errored = false;

		try {
			// Builds a separate request each time, so querySizeRequest and its results are not
			// touched.
			QuerySizeRequest req = new QuerySizeRequest("/");
			req.addClass("*");
			req.setSortBy("count");
			sendSynchronously(req);
			List<QuerySizeResponseItem> items = req.getResponseItems();
			// Reads only the first response item. With no items, or no "account" piece,
			// totalAccounts keeps its previous value.
			if (items.size() > 0) {
				QuerySizeInfoPiece accounts = items.get(0)
						.getInfoPieceForObjectClass("account");
				if (accounts != null) {
					totalAccounts = accounts.count;
				}
			}

		} catch (CMToolsException e) {
			exception = e;
			errored = true;
		}

		return errored;
	}

	/*
	 * Executes the request for //account with the chosen classes and
	 * parameters and waits for it to complete.
	 */
	private boolean querySizeInfo() {
		boolean errored = false;

		try {
			// Stored before sending, so getQuerySizeResponse returns this request even if sending
			// throws.
			querySizeRequest = new QuerySizeRequest("//account");

			Iterator<String> iClasses = classes.iterator();
			while (iClasses.hasNext()) {
				String c = iClasses.next();
				querySizeRequest.addClass(c);
			}
			querySizeRequest.setIncludeSize(includeSize);
			querySizeRequest.setRecreate(recreateData);
			querySizeRequest.setMaxObjects(maxObjects);
			querySizeRequest.setSkipObjects(skipObjects);

			sendSynchronously(querySizeRequest, true);

		} catch (CMToolsException e) {
			exception = e;
			errored = true;
		}

		return errored;
	}

	public long getTotalAccounts() {
		return totalAccounts;
	}

	/**
	 * True once an account count was stored, including a count of zero.
	 */
	public boolean wasAbleToCountAccounts() {
		if (totalAccounts != -1)
			return true;
		return false;
	}

	/**
	 * Null until run has reached the size query.
	 */
	public QuerySizeRequest getQuerySizeResponse() {
		return querySizeRequest;
	}

	public CMToolsException getException() {
		return exception;
	}
}
