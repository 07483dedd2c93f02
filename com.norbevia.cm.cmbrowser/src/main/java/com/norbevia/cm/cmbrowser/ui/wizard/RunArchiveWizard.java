package com.norbevia.cm.cmbrowser.ui.wizard;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.jobs.RunArchiveJob;
import com.norbevia.cm.cmbrowser.ui.tree.ContentTreeController;
import com.norbevia.cm.cmbrowser.ui.tree.ContentTreeMenuItemHelper;

import org.eclipse.jface.wizard.Wizard;

/**
 * Implementation of wizard window for options to run an archive
 * 
 */
public class RunArchiveWizard extends Wizard {

	/** Individual wizard pages */
	private RunArchiveWizardStartPage startPage = null;
	
	/** Content tree controller */
	private ContentTreeController controller;
	
	/** Treeitem of the current selected item in the tree */
	private CMBrowserTreeItem item;
	
	/**
	 * Creates a new instance of the Run archive wizard.
	 */
	private RunArchiveWizard() {
		//nothing to do
	}
	
	/**
	 * Creates a new instance of the Run archive wizard.
	 * 
	 * @param treeItem current selected treeItem in the tree
	 * @param controller current controller
	 */
	public RunArchiveWizard(CMBrowserTreeItem treeItem, ContentTreeController controller) {

		this();
		startPage = new RunArchiveWizardStartPage("Run archive", "Runs the archive", null);
		startPage.setDescription("Specify the properties of the archive file.");
		this.controller = controller;
		this.item = treeItem;
	}
	
	/**
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
		// Read the password from the UI.
		final String password = startPage.getPassword();

		// Offload request to separate thread.
		ContentTreeMenuItemHelper.performAsyncRequest(item, new ContentTreeMenuItemHelper.AsyncInvoker() {
			@Override
			public void invoke(CMBrowserTreeItem treeItem) {
				// The search path comes from the item given to invoke, so the job works on
				// whatever item performAsyncRequest supplies.
				String archieveSearchPath = treeItem.getSearchPath();

				RunArchiveJob runExportJob = new RunArchiveJob(
						"Run export", archieveSearchPath, controller);
				runExportJob.parseTreeItem(treeItem);
				runExportJob.setPwd(password);
				runExportJob.setUser(true);
				
				String itemObjClass = treeItem.getObjectClass();
				// Items of class importDeployment run as "import"; every other class, including
				// null, runs as "export".
				if ("importDeployment".equals(itemObjClass)) {
					runExportJob.setOperationName("import");
				} else {
					runExportJob.setOperationName("export");
				}
			
				// Scheduled only after the operation name is set, so the job starts with it
				// already in place.
				runExportJob.schedule();
			}
		});
		
		return true;
	}
	
	/**
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	public void addPages() {
		addPage(startPage);
	}

	/**
	 * Sets treeItem for this wizard
	 * @param treeItem the selected tree item
	 */
	public void setTreeItem(CMBrowserTreeItem treeItem) {
		item = treeItem;
	}
	
	/**
	 * Returns treeItem for the current selected item in the tree
	 * @return the selected tree item
	 */
	public CMBrowserTreeItem getTreeItem() {
		return item;
	}

}
