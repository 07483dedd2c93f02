package com.norbevia.cm.cmbrowser.ui.wizard;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * First (and only) page for the Run Archive wizard.
 *
 */
public class RunArchiveWizardStartPage extends WizardPage {

	/** UI objects */
	private Text exportSpecText = null;
	
	/** Helper class for user password prompts */
	private PasswordWizardHelper passwordWizardHelper;
	
	/**
	 * Constructor
	 * 
	 * @param pageName the name for this page
	 */
	public RunArchiveWizardStartPage(String pageName) {
		super(pageName);
		passwordWizardHelper = new PasswordWizardHelper(this);
	}
	
	/**
	 * Constructor
	 * 
	 * @param pageName a brief title
	 * @param title a more comprehensive title, to be displayed
	 * @param titleImage image during title
	 */
	public RunArchiveWizardStartPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		// exportSpecText is never created on this page, so getSpecName throws a
		// NullPointerException.
		exportSpecText = null;
		passwordWizardHelper = new PasswordWizardHelper(this);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		// Determine information required to create UI's.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		setControl(composite);
		int numColumns = layout.numColumns - 1;
		
		// password fields
		passwordWizardHelper.createControl(composite, numColumns);
		
	}	
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizardPage#isPageComplete()
	 */
	@Override
	public boolean isPageComplete() {
		// Start with whatever the parent thinks of it.
		boolean isPageComplete = super.isPageComplete();
		
		// Matching, non-empty passwords are always required here, and nothing else is checked.
		isPageComplete = isPageComplete && passwordWizardHelper.isPasswordVerified();
		
		return isPageComplete;
	}
	
	/**
	 * Method that returns the spec name for this wizard
	 * @return spec name
	 */
	public String getSpecName() {
		return exportSpecText.getText();
	}
	
	/**
	 * Returns the password field of this wizard
	 * @return the entered password
	 */
	public String getPassword() {
		return passwordWizardHelper.getPassword();
	}
	
}
