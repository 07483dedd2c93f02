package com.norbevia.cm.cmbrowser.jobs;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.ui.tree.ContentTreeController;
import com.norbevia.cm.cmbrowser.ui.wizard.ImportDefinitionRequest;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Job for running import wizard prepares import request and schedules import run
 * request
 */
public class ImportJob extends ContentTreeJob<ImportDefinitionRequest> {
    private CMBrowserTreeItem treeItem;
    private String password;
    private String specName;

    /**
     * Contructor for the ImportJob passes name and tree controller to the base
     * class
     *
     * @param name
     *            name of the job
     * @param parentSearchPath
     *            search path of the selected item
     * @param treeController
     *            contoller for the tree that this job will operate upon
     */
    public ImportJob(String name, final String parentSearchPath,
            ContentTreeController treeController) {
        super(name, parentSearchPath, treeController);
        this.setTreeItem(null);
        // Assigned directly because this class keeps no setter call here; all three fields must be
        // set by the caller before scheduling.
        this.password = null;
        this.setSpecName(null);
    }

    @Override
    protected IStatus runJob() {
        this.getMonitor().beginTask("Importing CM artifacts ...", 100);
        this.getMonitor().worked(50);

        // send the request
        ImportDefinitionRequest importRequest = new ImportDefinitionRequest(
                "/adminFolder", this.getSpecName());
        importRequest.setTreeItem(this.getTreeItem());
        this.getM_communicator().sendRequest(importRequest, this);

        return Status.OK_STATUS;
    }

    @Override
    public void notifyCompletion(ImportDefinitionRequest request, CMToolsException e, boolean fatal) {
        // Progress ends in every case; the run job is scheduled only when the request completed
        // without an exception.
        this.getMonitor().done();
        if (e != null) {
            return;
        }

        // schedule running of the import
        RunArchiveJob runExportJob = new RunArchiveJob("Run export", request
                .getResultantSearchPath(), this.getTreeController());
        runExportJob.setPassedOptions(request.getPassedOptions());
        runExportJob.setSpecName(this.getSpecName());
        // Unlike ExportJob, the password is passed through unchecked, so a null or blank value
        // reaches the run job as given.
        runExportJob.setPwd(this.password);
        runExportJob.setUser(true);
        // The operation name tells the archive request which kind of run to perform; this job
        // always passes "import".
        runExportJob.setOperationName("import");
        runExportJob.schedule();
    }

    /**
     * Setter method for the treeItem field
     *
     * @param treeItem
     *            tree item that this job will operate on
     */
    public void setTreeItem(CMBrowserTreeItem treeItem) {
        this.treeItem = treeItem;
    }

    /**
     * Getter method for the treeItem field
     *
     * @return treeItem treeItem that this job will operate on
     */
    public CMBrowserTreeItem getTreeItem() {
        return treeItem;
    }

    /**
     * Getter method for the password field
     *
     * @return the password associated with the job
     */
    public String getPassword() {
        return password;
    }

    /**
     * Setter method for the password
     *
     * @param password
     *            password to be set
     */
    public void setPassword(String password) {
        this.password = password;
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
}
