package com.norbevia.cm.cmbrowser.ui.wizard;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * First (and only) page for the Import wizard.
 * 
 */
public class ImportArchiveWizardPage extends WizardPage {

	/* UI objects */
	private Text exportSpecText = null;
	private PasswordWizardHelper passwordWizardHelper;
	
	/**
	 * Constructor
	 * 
	 * @param pageName the name for this page
	 */
	public ImportArchiveWizardPage(String pageName) {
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
	public ImportArchiveWizardPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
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
		// As on the other pages, this is 0 for the one-column layout.
		int numColumns = layout.numColumns - 1;
		
		// key listener
		KeyListener generalListener = new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// Nothing to do.
			}

			public void keyReleased(KeyEvent e) {
				getWizard().getContainer().updateButtons();
			}
		};
		
		// import specification name
		Label specNameLabel = new Label(composite, SWT.NONE);
		specNameLabel.setText("Import specification name:");
		exportSpecText = new Text(composite, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numColumns;
		exportSpecText.setLayoutData(gd);
		exportSpecText.addKeyListener(generalListener);
		
		// password (optional)
		passwordWizardHelper.createControl(composite, numColumns);
		
	}	
	
	/*
	 * @see org.eclipse.jface.wizard.IWizardPage#isPageComplete()
	 */
	@Override
	public boolean isPageComplete() {
		// Start with whatever the parent thinks of it.
		boolean isPageComplete = super.isPageComplete();
		
		// Ensure that the import spec name is filled in.
		isPageComplete = isPageComplete && getSpecName().trim().length() > 0;
		
		// Ensure that entered passwords match; both fields empty means no password.
		isPageComplete = isPageComplete && (passwordWizardHelper.isTextEmpty() || passwordWizardHelper.isPasswordVerified());
		
		return isPageComplete;
	}
	
	/**
	 * @return the import specification name
	 */
	public String getSpecName() {		
		// Throws if called before createControl has built the field.
		return exportSpecText.getText();
	}
	
	public String getPassword() {
		return passwordWizardHelper.getPassword();
	}
	
}
