package com.norbevia.cm.cmbrowser.jobs;

import com.norbevia.cm.cmbrowser.CMBrowserPlugin;
import com.norbevia.cm.cmbrowser.common.Utility;
import com.norbevia.cm.cmbrowser.constants.CMBrowserConstants;
import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.parsing.CMBrowserParsingUtil;
import com.norbevia.cm.cmbrowser.parsing.EmptyQueryResultException;
import com.norbevia.cm.cmbrowser.request.CMBrowserQueryRequest;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.jobs.AbstractCMToolsJob;
import com.norbevia.cm.cmtools.core.jobs.JobFinishedListener;
import com.norbevia.cm.cmtools.core.request.QueryRequest;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Create a copy of a given tree item by querying CM for additional child information
 * if children of the root item have been expanded
 */
public class CopyTreeFromCMJob extends AbstractCMToolsJob {
    private CMBrowserTreeItem original;
    private JobFinishedListener<CopyTreeFromCMJob> finishListener;
    private Exception exception;
    private CMBrowserTreeItem copy;
    /**
     * Held separately from run's parameter so the recursive helpers can report progress and check
     * cancellation.
     */
    private IProgressMonitor monitor;

    /**
     * @param original
     * @param finishListener
     */
    public CopyTreeFromCMJob(CMBrowserTreeItem original, JobFinishedListener<CopyTreeFromCMJob> finishListener) {
        super("Building content tree");

        this.original = original;
        this.finishListener = finishListener;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        this.setMonitor(monitor);

        // One unit per expanded item in the original tree; for example a root with two expanded
        // children gives 3.
        int totalWork = calculateWork(this.original);
        // The extra unit matches the properties query, which runs only for items that are not the
        // content root.
        if (!isCmRoot(this.original)) {
            totalWork += 1;
        }

        monitor.beginTask("Building content tree", totalWork);

        try {
            // Only name and search path are copied; children and properties come from fresh
            // queries, not from the original.
            this.copy = new CMBrowserTreeItem(this.original.getName(), this.original.getSearchPath());
            this.copy.setExpanded(this.original.isExpanded());
            if (!isCmRoot(this.original)) {
                copyPropertiesFromCM(this.original, this.copy);
            }

            this.copy.setHasBeenQueried(this.original.hasBeenQueried());
            if (this.copy.isExpanded()) {
                copyChildrenFromCM(this.original, this.copy);
            }
        } catch (CMToolsException exception) {
            // Errors are kept rather than rethrown so the listener is told through jobErrored and
            // the job still ends with an OK status.
            this.setException(exception);
        } catch (EmptyQueryResultException exception) {
            this.setException(exception);
        }

        // An error takes precedence over cancellation, so exactly one listener callback fires per
        // run.
        if (this.getException() != null) {
            this.finishListener.jobErrored(this);
        } else if (monitor.isCanceled()) {
            this.finishListener.jobCancelled(this);
        } else {
            this.finishListener.jobCompletedSuccessfully(this);
        }

        monitor.done();

        IStatus toReturn = Status.OK_STATUS;

        // A cancelled run reports CANCEL_STATUS even though the listener was already notified.
        if (monitor.isCanceled()) {
            toReturn = Status.CANCEL_STATUS;
        }

        return toReturn;
    }

    /**
     * Collapsed items count zero and their children are never visited, matching
     * copyChildrenFromCM, which only recurses into expanded children.
     */
    private int calculateWork(CMBrowserTreeItem item) {
        int work = 0;
        if (item.isExpanded()) {
            work++;
            for (CMBrowserTreeItem child : item.getChildren()) {
                work += calculateWork(child);
            }

            return work;
        }

        return work;
    }

    private void setMonitor(IProgressMonitor monitor) {
        this.monitor = monitor;
    }

    private boolean isCancelled() {
        return this.monitor.isCanceled();
    }

    private boolean isCmRoot(CMBrowserTreeItem original) {
        // The content root is recognised by an empty search path, and it gets no properties query.
        return original.getSearchPath().equals("");
    }

    /**
     * Recursively query CM for the children of the given root item, that have already been found in the
     * given item.
     *
     * For any children that are expanded query their children as well.
     *
     * @param original
     * @param copy
     * @throws CMToolsException
     * @throws EmptyQueryResultException
     */
    private void copyChildrenFromCM(CMBrowserTreeItem original, CMBrowserTreeItem copy)
        throws CMToolsException, EmptyQueryResultException {
        // Checked before the query so a cancelled job stops issuing further requests; the partial
        // copy stays as built.
        if (this.isCancelled()) {
            return;
        }

        monitor.subTask("Querying " + original.getSearchPath());

        String queryStr = copy.getQueryPath();

        /**
         * If the top level item is selected then this is a special case where we need to query '/*' instead of ''
         * unlike other paths where we query 'xxxx/*'
         */
        if (original.getParent() == null && queryStr.trim().length() > 0) {
            // The top item's search path is cleared here, so later isCmRoot style checks on the
            // copy treat it as the root.
            copy.setSearchPath("");
        } else {
            queryStr += "/*";
        }

        CMBrowserQueryRequest getChildrenQuery = new CMBrowserQueryRequest(Utility.encodeSearchPath(queryStr),
            CMBrowserConstants.MINIMAL_PROPS, getQueryPolicies());
        this.sendSynchronously(getChildrenQuery);
        // Children are rebuilt from the response, so items added or removed in CM since the
        // original was loaded show up in the copy.
        CMBrowserParsingUtil.addChildrenTo(copy, getChildrenQuery.getResponseDocument());
        copy.setHasBeenQueried(true);

        // One unit per completed children query, the same count calculateWork assigned to each
        // expanded item.
        monitor.worked(1);

        for (CMBrowserTreeItem copyChild : copy.getChildren()) {
            if (this.isCancelled()) {
                return;
            }

            // Children are matched by name; a child that is new in CM has no original and stays
            // collapsed.
            CMBrowserTreeItem originalChild = original.getChildWithName(copyChild.getName());

            if (originalChild != null && originalChild.isExpanded()) {
                copyChildrenFromCM(originalChild, copyChild);
                copyChild.setExpanded(true);
            }
        }
    }

    /**
     * @return the value of the preference storing whether or not policies should be included in queries
     */
    private boolean getQueryPolicies() {
        IPreferenceStore prefs = CMBrowserPlugin.getDefault().getPreferenceStore();
        return prefs.getBoolean("com.norbevia.cm.cmbrowser.preferences.includePoliciesInQueries");
    }

    /**
     * Query CM for the properties of the given result tree item, copying any properties stored in toCopy.
     *
     * @param toCopy
     * @param result
     * @throws CMToolsException
     * @throws EmptyQueryResultException
     */
    private void copyPropertiesFromCM(CMBrowserTreeItem toCopy, CMBrowserTreeItem result)
        throws CMToolsException, EmptyQueryResultException {
        monitor.subTask("Querying " + toCopy.getSearchPath());

        // The original's choice between full and minimal properties is kept so the copy shows the
        // same detail.
        String[] props = toCopy.hasAllProperties() ? CMBrowserConstants.ALL_PROPS : CMBrowserConstants.MINIMAL_PROPS;

        QueryRequest propertiesQuery = new QueryRequest(result.getQueryPath(), props,
            "defaultName");
        this.sendSynchronously(propertiesQuery);
        CMBrowserParsingUtil.addProperties(result, propertiesQuery.getResponseDocument());

        monitor.worked(1);
    }

    /**
     * @return the original
     */
    public CMBrowserTreeItem getOriginal() {
        return original;
    }

    /**
     * @return the exception
     */
    public Exception getException() {
        return exception;
    }

    /**
     * @param exception
     *            the exception to set
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * @return the copy
     */
    public CMBrowserTreeItem getCopy() {
        return copy;
    }

}
