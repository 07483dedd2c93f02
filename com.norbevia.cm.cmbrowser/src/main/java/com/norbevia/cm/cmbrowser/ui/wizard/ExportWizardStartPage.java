package com.norbevia.cm.cmbrowser.ui.wizard;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * First (and only) page for the Export wizard.
 *
 */
public class ExportWizardStartPage extends WizardPage {

	public static final char PASSWORD_ECHO_CHAR = '*';
	public static final String PASSWORD_NOT_SAME_MSG = "The passwords you entered do not match!";
	public static final String DEFAULT_HISTORY_NAME = "ExportHistory";
	public static final int LIST_VER_SIZE_OFFSET = 2;
	
	/* UI objects */
	private Text exportSpecText = null;
	private Text archiveNameText = null;
	private List searchPathList = null;
	private Button runExportButton = null;
	private PasswordWizardHelper passwordWizardHelper;
	
	/**
	 * True indicates that the user must select a password for this archive, false otherwise.
	 */
	private boolean isFileEncryptionMandatory;
	/**
	 * Tree items data, indicating the contents of the export file
	 */
	private Set<CMBrowserTreeItem> treeItemSet;
	
	/**
	 * Constructor
	 * 
	 * @param pageName a brief title
	 * @param title a more comprehensive title, to be displayed
	 * @param titleImage image during title
	 */
	public ExportWizardStartPage(String pageName, String title, ImageDescriptor titleImage) {
		// Encryption starts mandatory, so a fresh page demands matching, non-empty passwords
		// whenever "Run export" is checked.
		super(pageName, title, titleImage);
		setFileEncryptionMandatory(true);
		
		// The helper keeps this page so it can set error messages and refresh the wizard buttons;
		// it is created here, but its fields exist only after createControl.
		passwordWizardHelper = new PasswordWizardHelper(this);
		
		// start with an empty set so that createControl can iterate it
		initTreeItemSet(new HashSet<CMBrowserTreeItem>());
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
		// With one column this yields 0, and every horizontalSpan below gets that value rather
		// than spanning the single column.
		int numColumns = layout.numColumns - 1;
		
		// List of search paths.
		Label searchPathLabel = new Label(composite, SWT.NONE);
		searchPathLabel.setText("Search paths:");
		searchPathList = new List(composite, SWT.BORDER | SWT.READ_ONLY);
		// The items must be set through initTreeItemSet before createControl runs; items added
		// later are not shown in the list.
		for (CMBrowserTreeItem treeItem : treeItemSet) {
			String path = treeItem.getSearchPath();
			searchPathList.add(path);
		}		
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = numColumns;
		// The list is two rows taller than its item count, so an empty set still gets a span of 2.
		gd.verticalSpan = searchPathList.getItemCount() + LIST_VER_SIZE_OFFSET;
		searchPathList.setLayoutData(gd);
		
		// key listener
		KeyListener generalListener = new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// Nothing to do.
			}

			public void keyReleased(KeyEvent e) {
				// Refreshing the buttons makes the wizard call isPageComplete again after each key
				// release, so Finish follows the current text.
				getWizard().getContainer().updateButtons();
			}
		};
		
		// archive name
		Label archiveNameLabel = new Label(composite, SWT.NONE);
		archiveNameLabel.setText("Archive name:");
		archiveNameText = new Text(composite, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numColumns;
		archiveNameText.setLayoutData(gd);
		archiveNameText.addKeyListener(generalListener);
		
		// export specification name
		Label specNameLabel = new Label(composite, SWT.NONE);
		specNameLabel.setText("Export specification name:");
		exportSpecText = new Text(composite, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numColumns;
		exportSpecText.setLayoutData(gd);
		exportSpecText.addKeyListener(generalListener);
		
		// password fields
		passwordWizardHelper.createControl(composite, numColumns);
		
		// run export check box
		runExportButton = new Button(composite, SWT.CHECK);
		runExportButton.setText("Run export");
		runExportButton.setSelection(true);
		runExportButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// Nothing to do.
			}
			public void widgetSelected(SelectionEvent e) {
				boolean isRunSelected = runExportButton.getSelection();
				
				PasswordWizardHelper passwordWizardHelper = ExportWizardStartPage.this.passwordWizardHelper;
				// Unchecking "Run export" makes the password optional and clears both fields,
				// which also clears any mismatch message; checking it makes the password required
				// again.
				passwordWizardHelper.setEncryptionReq(isRunSelected);
				
				if (!isRunSelected) {
					passwordWizardHelper.clearPasswords();
				} 
				passwordWizardHelper.setEnabled(isRunSelected);
			}
		});
	}	
	
	/*
	 * @see org.eclipse.jface.wizard.IWizardPage#isPageComplete()
	 */
	@Override
	public boolean isPageComplete() {
		// Start with whatever the parent thinks of it.
		boolean isPageComplete = super.isPageComplete();
		
		// Ensure that archive name and export spec name are filled in.
		isPageComplete = isPageComplete && archiveNameText.getText().trim().length() > 0;
		isPageComplete = isPageComplete && exportSpecText.getText().trim().length() > 0;

		// Typing anything into either password field makes matching passwords required, even when
		// encryption is not mandatory.
		boolean isNonEmptyText = !passwordWizardHelper.isTextEmpty();
		// If the file either must be encrypted, or the user enters text into the password field...
		// ... and the user wants to run the export...
		if (isFileEncryptionMandatory() || isNonEmptyText) {
			// Passwords are only checked while "Run export" is selected; with it unchecked, the
			// two names alone complete the page.
			if (runExportButton.getSelection()) {
				// .. passwords should match!
				isPageComplete = isPageComplete && passwordWizardHelper.isPasswordVerified();	
			}
		}

		return isPageComplete;
	}
	
	/**
	 * Initialize the treeItemSet to hold items in tree
	 */
	public void initTreeItemSet(Set<CMBrowserTreeItem> treeItems) {
		// The set is stored as given, not copied, so getModel and the list share the caller's set.
		treeItemSet = treeItems;
	}
	
	/**
	 * Retrieve the tree item set
	 * @return set containing tree items
	 */
	public Set<CMBrowserTreeItem> getTreeItemSet() {
		return treeItemSet;
	}
	
	/**
	 * Retrieve the data required for export
	 * @return ExportWizardModel object containing data for export
	 */
	public ExportWizardModel getModel() {
		// Reads the widgets directly, so this only works after createControl; the password is
		// returned untrimmed, even though validation trims it.
		ExportWizardModel exportData = new ExportWizardModel();
		exportData.setArchiveName(archiveNameText.getText());
		exportData.setSpecName(exportSpecText.getText());
		exportData.setPwd(passwordWizardHelper.getPassword());
		exportData.setTreeItems(treeItemSet);
		exportData.setShouldRun(runExportButton.getSelection());
		return exportData;
	}

	public void setFileEncryptionMandatory(boolean isFileEncryptionMandatory) {
		this.isFileEncryptionMandatory = isFileEncryptionMandatory;
	}

	public boolean isFileEncryptionMandatory() {
		return isFileEncryptionMandatory;
	}	
}
