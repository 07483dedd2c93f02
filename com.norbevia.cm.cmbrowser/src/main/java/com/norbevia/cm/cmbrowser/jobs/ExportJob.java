package com.norbevia.cm.cmbrowser.jobs;

import com.norbevia.cm.cmbrowser.ui.tree.ContentTreeController;
import com.norbevia.cm.cmbrowser.ui.wizard.ExportDefinitionRequest;
import com.norbevia.cm.cmbrowser.ui.wizard.ExportWizardModel;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Job for running export wizard prepares export request
 */
public class ExportJob extends ContentTreeJob<ExportDefinitionRequest> {
    private ExportWizardModel model = null;

    /**
     * Contructor for the ExportJob passes name and tree controller to the base
     * class
     *
     * @param name
     *            name of the job
     * @param parentSearchPath
     *            search path of the selected item
     * @param treeController
     *            controller for the tree that this job will operate upon
     */
    public ExportJob(String name, final String parentSearchPath,
            ContentTreeController treeController) {
        super(name, parentSearchPath, treeController);
    }

    @Override
    public void notifyCompletion(ExportDefinitionRequest request,
                    CMToolsException e, boolean fatal) {
        // Progress ends when the definition request completes, whether or not it failed.
        this.getMonitor().done();

        // schedule the running of the archive
        ContentTreeController treeController = this.getTreeController();

        // Requires setModel before scheduling; with a null model this call and runJob both fail.
        if (e == null && model.isShouldRun()) {
            RunArchiveJob runExportJob = new RunArchiveJob("Run export", request.getResultantSearchPath(), treeController);
            String pwd = model.getPwd();
            // A blank or whitespace-only password is left unset, so the run job keeps the null its
            // constructor assigns.
            if(pwd != null && pwd.trim().length() > 0) {
                runExportJob.setPwd(pwd);
            }
            runExportJob.setOperationName("export");
            runExportJob.setSpecName(request.getDefaultName());
            runExportJob.setPassedOptions(request.getPassedOptions());
            runExportJob.setUser(true);
            runExportJob.schedule();
        } else {
            // When the export is not to be run, the tree is only refreshed to show the newly
            // created definition.
            treeController.refreshTree();
        }
    }

    @Override
    protected IStatus runJob() {
        // The fixed 100-unit task is half done before sending; done() is called later from
        // notifyCompletion.
        this.getMonitor().beginTask("Exporting CM artifacts ...", 100);
        this.getMonitor().worked(50);

        // send the request
        ExportDefinitionRequest exportRequest = new ExportDefinitionRequest(this.getParentSearchPath(), model.getSpecName());
        exportRequest.setPassword(model.getPwd());
        exportRequest.setArchiveName(model.getArchiveName());
        exportRequest.setTreeItems(model.getTreeItems());

        // The send is asynchronous with this job as the callback, so runJob returns before the
        // export definition exists.
        this.getM_communicator().sendRequest(exportRequest, this);

        return Status.OK_STATUS;
    }

    /**
     * Setter method for the model of the wizard
     *
     * @param model the model of the wizard
     */
    public void setModel(ExportWizardModel model) {
        this.model = model;
    }

    /**
     * Getter method for the model of the wizard
     *
     * @return the model of the wizard
     */
    public ExportWizardModel getModel() {
        return model;
    }

}
