package com.norbevia.cm.cmbrowser.jobs;

import com.norbevia.cm.cmbrowser.ui.tree.ContentTreeController;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Abstract class for jobs that interact with the content tree view provides shared
 * methods and details for these jobs
 */
public abstract class ContentTreeJob<T extends CMRequest> extends Job implements
        RequestCompletionCallback<T> {
    /**
     * Null until run starts; getMonitor() called before the job runs returns null, so subclasses
     * may touch the monitor only from runJob or later callbacks.
     */
    private IProgressMonitor monitor;

    private CMCommunicator m_communicator;

    private String parentSearchPath;

    private ContentTreeController treeController;

    /**
     * Contructor for the ContentTreeJob
     *
     * @param name
     * @param parentSearchPath
     * @param treeController
     *            controller for the tree that will be affected by this job
     */
    public ContentTreeJob(String name, final String parentSearchPath,
            ContentTreeController treeController) {
        super(name);
        // Cleared so a job instance never carries a monitor from an earlier run into a new one.
        setMonitor(null);
        // Every job shares the single communicator instance; setM_communicator can swap it per
        // job.
        setM_communicator(CMCommunicator.getInstance());
        setParentSearchPath(parentSearchPath);
        setTreeController(treeController);
    }

    /**
     * This method is to be overriden by the subclasses and contains all of the code
     * that will be executed by the job
     *
     * @return Status object containg the result of the job
     */
    protected abstract IStatus runJob();

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.
     * IProgressMonitor)
     */
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // Stored before runJob so subclasses and completion callbacks reach the monitor through
        // getMonitor() instead of a parameter.
        setMonitor(monitor);
        // The returned status only reports that the request was handed off; the real result
        // arrives later through notifyCompletion.
        return this.runJob();
    }

    /**
     * Setter method for monitor field
     *
     * @param monitor
     *            Monitor to be used by this job
     */
    public void setMonitor(IProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Getter method for monitor field
     *
     * @return Monitor to be used by this job
     */
    public IProgressMonitor getMonitor() {
        return monitor;
    }

    /**
     * Setter method for m_communicator field
     *
     * @param m_communicator
     *            communicator to be used when sending requests
     */
    public void setM_communicator(CMCommunicator m_communicator) {
        this.m_communicator = m_communicator;
    }

    /**
     * Getter method for m_communicator field
     *
     * @return Communicator to be used when sending requests
     */
    public CMCommunicator getM_communicator() {
        return m_communicator;
    }

    /**
     * Setter method for parentSearchPath field
     *
     * @param parentSearchPath
     *            value to be set
     */
    public void setParentSearchPath(String parentSearchPath) {
        this.parentSearchPath = parentSearchPath;
    }

    /**
     * Getter method for parentSearchPath field
     *
     * @return CM Search Path of the parent fo this job
     */
    public String getParentSearchPath() {
        return parentSearchPath;
    }

    /**
     * Setter method for treeController
     *
     * @param treeController
     *            controller for the tree that this job will use
     */
    public void setTreeController(ContentTreeController treeController) {
        this.treeController = treeController;
    }

    /**
     * Getter method for treeController
     *
     * @return controller for the tree that this job will use
     */
    public ContentTreeController getTreeController() {
        return treeController;
    }

    /**
     * The two-argument callback always forwards with fatal set to false, so subclasses implement
     * only the three-argument form.
     */
    @Override
    public void notifyCompletion(T request, CMToolsException e) {
        notifyCompletion(request, e, false);
    }

}
