package com.norbevia.cm.cmbrowser.jobs;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.ui.tree.ContentTreeController;
import com.norbevia.cm.cmbrowser.ui.wizard.ArchiveRequest;
import com.norbevia.cm.cmtools.core.data.CMProperty;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Job for running a export/import wizard
 */
public class RunArchiveJob extends ContentTreeJob<ArchiveRequest> {
    private String historySearchPath = null;
    /**
     * Defaults to an empty list so a job whose options were never set still sends a non-null
     * options list.
     */
    private List<Element> passedOptions = Collections.emptyList();
    private String specName = null;
    private String pwd;
    private String operationName;

    /**
     * Constructor for a RunArchiveJob Passes job name and content tree controller to
     * super class
     *
     * @param name
     *            name of the job
     * @param parentSearchPath
     *            CM Search Path of the content tree of the parent node
     * @param treeController
     *            Controller for the content tree component
     */
    public RunArchiveJob(String name, final String parentSearchPath,
            ContentTreeController treeController) {

        super(name, parentSearchPath, treeController);
        // Password and operation name start null; callers set them after construction and before
        // scheduling.
        this.setPwd(null);
        this.setOperationName(null);
    }

    /**
     * Getter method for the historySearchPath
     *
     * @return CM search path of the history view if exists
     */
    public String getHistorySearchPath() {
        return historySearchPath;
    }

    /**
     * Setter method for the historySearchPath
     *
     * @param historySearchPath
     *            CM search path value to be set
     */
    public void setHistorySearchPath(String historySearchPath) {
        this.historySearchPath = historySearchPath;
    }

    @Override
    public void notifyCompletion(ArchiveRequest request, CMToolsException e, boolean fatal) {
        // Progress ends and the tree is refreshed whether or not the archive request failed.
        this.getMonitor().done();
        this.getTreeController().refreshTree();
    }

    @Override
    protected IStatus runJob() {
        this.getMonitor().beginTask("Running exports ...", 100);

        // send the request
        ArchiveRequest archiveRequest = new ArchiveRequest();
        archiveRequest.setSpecName(this.getSpecName());
        archiveRequest.setPassword(pwd);
        archiveRequest.setOperationName(this.getOperationName());
        archiveRequest.setPassedOptions(this.getPassedOptions());

        // Half the work is reported before sending; done() is only called when notifyCompletion
        // runs.
        this.getMonitor().worked(50);
        this.getM_communicator().sendRequest(archiveRequest, this);

        return Status.OK_STATUS;
    }

    /**
     * Method parses the nuggets of information that are required for a spec and puts them into
     * the appropriate fields
     *
     * @param treeItem
     *            tree item to parse
     */
    public void parseTreeItem(CMBrowserTreeItem treeItem) {

        this.setSpecName(treeItem.getName());

        // The item must carry an "options" property, or the next line fails on a null property.
        CMProperty cmProperty = treeItem.getProperty("options");

        Element deployementOptions = cmProperty.getXML();
        // Only the first child element of the options XML is used, and it must exist.
        Element deploymentValueElem = deployementOptions.elements().get(0);
        // Copied so the stored options are detached from the tree item's XML and later edits to
        // either side do not affect the other.
        List<Element> elements = deploymentValueElem.createCopy().elements();

        this.setPassedOptions(elements);
    }

    /**
     * Setter method for the passedOptions field
     *
     * @param elements
     *            xml deployement options
     */
    public void setPassedOptions(List<Element> elements) {
        this.passedOptions = elements;
    }

    /**
     * Getter method for the passedOptions field
     *
     * @return The import/export options for the archive to run
     */
    public List<Element> getPassedOptions() {
        return passedOptions;
    }

    /**
     * Setter method for the specName field
     *
     * @param specName
     *            value to be set
     */
    public void setSpecName(String specName) {
        this.specName = specName;
    }

    /**
     * Getter method for the specName field
     *
     * @return The specification name
     */
    public String getSpecName() {
        return specName;
    }

    /**
     * Setter method for a CM password needed for signon
     *
     * @param pwd value to be set
     */
    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * Getter method for a CM password
     *
     * @return CM password value
     */
    public String getPwd() {
        return pwd;
    }

    /**
     * Setter method for this Job's operation name
     *
     * @param operationName the operationName value to be set
     */
    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    /**
     * Getter method for this Job's operation name
     *
     * @return operationName name of the operation
     */
    public String getOperationName() {
        return operationName;
    }

}
