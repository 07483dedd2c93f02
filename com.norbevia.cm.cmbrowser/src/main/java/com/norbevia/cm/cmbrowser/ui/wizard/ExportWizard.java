/*
 * Collects export settings on a single start page and, on finish, passes the page's model to a
 * background ExportJob aimed at "/adminFolder". Whether file encryption is mandatory is stored on
 * the start page.
 */
package com.norbevia.cm.cmbrowser.ui.wizard;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.jobs.ExportJob;
import com.norbevia.cm.cmbrowser.ui.tree.ContentTreeController;

import java.util.Set;

import org.eclipse.jface.wizard.Wizard;

public class ExportWizard extends Wizard {

	private ExportWizardStartPage exportWizardStartPage = null;
	private ContentTreeController controller = null;
	
	/**
	 * Leaves the start page null, so addPages, performFinish and the encryption methods need the
	 * other constructor.
	 */
	public ExportWizard() {}
	
	public ExportWizard(Set<CMBrowserTreeItem> treeItemSet, ContentTreeController controller) {
		exportWizardStartPage = new ExportWizardStartPage("Export", "Export accounts and namespaces", null);
		exportWizardStartPage.setDescription("Specify the properties of the archive file.");
		exportWizardStartPage.initTreeItemSet(treeItemSet);
		this.controller = controller;
	}
	
	public boolean performFinish() {
		ExportWizardModel model = exportWizardStartPage.getModel();
		ExportJob exportJob = new ExportJob("Export", "/adminFolder", this.controller);
		exportJob.setModel(model);
		// setUser(true) marks the job as user-initiated for Eclipse's progress display. schedule
		// returns at once, so finish returns true before the export ends and the wizard closes
		// whatever the job's outcome.
		exportJob.setUser(true);
		exportJob.schedule();
		
		return true;
	}

	public void addPages() {
		addPage(exportWizardStartPage);
	}
	
	public void setFileEncryptionMandatory(boolean isEncryptionReq) {
		exportWizardStartPage.setFileEncryptionMandatory(isEncryptionReq);
	}
	
	public boolean isFileEncryptionMandatory() {
		return exportWizardStartPage.isFileEncryptionMandatory();
	}
}
