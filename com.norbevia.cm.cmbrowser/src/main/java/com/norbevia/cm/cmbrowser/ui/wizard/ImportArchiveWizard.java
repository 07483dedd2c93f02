package com.norbevia.cm.cmbrowser.ui.wizard;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.jobs.ImportJob;
import com.norbevia.cm.cmbrowser.ui.tree.ContentTreeController;
import com.norbevia.cm.cmbrowser.ui.tree.ContentTreeMenuItemHelper;

import org.eclipse.jface.wizard.Wizard;

/**
 * Implementation of wizard window for importing export archives
 * 
 */
public class ImportArchiveWizard extends Wizard {

	/* Individual wizard pages */
	private ImportArchiveWizardPage startPage = null;
	private ContentTreeController controller;
	/**
	 * Set by the constructor from its treeItem argument, or later through setTreeItem;
	 * performFinish passes it to the async request.
	 */
	private CMBrowserTreeItem item;
	
	/**
	 * Creates a new instance of the Import wizard.
	 */
	private ImportArchiveWizard() {
		// Nothing to do.
	}
	
	/**
	 * Creates a new instance of the Import archive wizard.
	 * 
	 * @param treeItem the current selection in the tree
	 * @param controller current controller
	 */
	public ImportArchiveWizard(CMBrowserTreeItem treeItem, ContentTreeController controller) {
		this();
		startPage = new ImportArchiveWizardPage("Run archive", "Runs the archive", null);
		startPage.setDescription("Specify the properties of the archive file.");
		this.controller = controller;
		this.item = treeItem;
	}
	
	/**
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
		// Every value the job needs is read here on the UI thread, because the invoker runs later
		// and must not touch the widgets.
		final CMBrowserTreeItem treeItem = item;

		final ImportArchiveWizardPage startPage = this.startPage;
		final String specName = startPage.getSpecName();
		final String password = startPage.getPassword();

		// Offload request to separate thread.
		ContentTreeMenuItemHelper.performAsyncRequest(treeItem, new ContentTreeMenuItemHelper.AsyncInvoker() {
			@Override
			public void invoke(CMBrowserTreeItem treeItem) {
				// The job uses the tree item handed to invoke, not the field, together with the
				// spec name and password captured above.
				ImportJob importJob = new ImportJob("Import",
						treeItem.getSearchPath(), controller);
				importJob.setUser(true);
				importJob.setSpecName(specName);
				importJob.setTreeItem(treeItem);
				importJob.setPassword(password);
				importJob.schedule();
			}
		});
		
		// Returns true right after handing off the request, so the wizard closes before the import
		// runs; errors are not reported through this return value.
		return true;
	}
	
	/*
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	public void addPages() {
		addPage(startPage);
	}

	public CMBrowserTreeItem getItem() {
		return item;
	}

	public void setTreeItem(CMBrowserTreeItem item) {
		this.item = item;
	}
}
