package com.norbevia.cm.cmbrowser.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This class helps you create password portion of a wizard page, and it also includes methods
 * that help you determine the state of anything it creates.
 *
 */
public class PasswordWizardHelper {
	
	/** 
	 * The  password echo character.
	 */
	public static final char PASSWORD_ECHO_CHAR = '*';
	
	/* UI objects */
	private Text passwordText = null;
	private Text retypePasswordText = null;
	
	/**
	 * True if encryption is required, false if it (or its contents) are optional.
	 */
	private boolean isEncryptionReq = true;
	
	/**
	 * Parent wizard page, required for a few gui convenience methods.
	 */
	private WizardPage wizardPage;
	
	
	/**
	 * No args constructor.
	 */
	private PasswordWizardHelper() {
		// nothing to do
	}
	
	/**
	 * Constructor. 
	 * You must use this in order to properly create GUI objects, etc.
	 * 
	 * @param wizardPage the page the password fields belong to
	 */
	public PasswordWizardHelper(WizardPage wizardPage) {
		this();
		this.wizardPage = wizardPage;
	}
	
	/**
	 * This places the password items into a wizard page's composite.
	 * Assumes that a clear description of the element already exists.
	 * 
	 * @param composite the composite to place the password contents in
	 * @param numColumns the number of columns to span
	 */
	public void createControl(Composite composite, int numColumns) {
		

		// password change listener
		KeyListener pwdListener = new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// Nothing to do.
			}

			public void keyReleased(KeyEvent e) {
				// Validate before refreshing the buttons so the error message and Finish state
				// agree.
				checkPassword();
				wizardPage.getWizard().getContainer().updateButtons();
			}
		};
		
		// enter password
		StringBuffer passwordLabel = new StringBuffer("Password");
		// The label is fixed when the controls are built; later setEncryptionReq calls do not
		// change its text.
		if (!isEncryptionReq) {
			passwordLabel.append(" (optional)");
		}
		
		passwordLabel.append(':');
		Label passwordLabelObj = new Label(composite, SWT.NONE);
		passwordLabelObj.setText(passwordLabel.toString());
		passwordText = new Text(composite, SWT.NONE);
		passwordText.setEchoChar(PASSWORD_ECHO_CHAR);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numColumns;
		passwordText.setLayoutData(gd);
		passwordText.addKeyListener(pwdListener);
		
		// retype password
		Label retypePasswordLabelObj = new Label(composite, SWT.NONE);
		retypePasswordLabelObj.setText("Retype password:");
		retypePasswordText = new Text(composite, SWT.NONE);
		retypePasswordText.setEchoChar(PASSWORD_ECHO_CHAR);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numColumns;
		retypePasswordText.setLayoutData(gd);
		retypePasswordText.addKeyListener(pwdListener);
	}
	
	
	/**
	 * Checks the password, and sets an appropriate error message if necessary.
	 * If encryption is not required, no error will be shown.
	 */
	private void checkPassword() {
		boolean showError = !isPasswordVerified();
		
		
		// A mismatch shows an error only while encryption is required; otherwise any earlier
		// message is cleared.
		if (showError && isEncryptionReq) {
			wizardPage.setErrorMessage(ExportWizardStartPage.PASSWORD_NOT_SAME_MSG);
		} else {
			wizardPage.setErrorMessage(null);
		}
	}
	
	/**
	 * This will indicate whether or not the password fields are the same and not empty.
	 * @return true if they match and are not empty, false otherwise
	 */
	public boolean isPasswordVerified() {
		String retypeStr = retypePasswordText.getText().trim();
		String typeStr =  passwordText.getText().trim();
		// Both values are trimmed, so "a " matches "a", and a password of only spaces is rejected.
		if (typeStr.equals(retypeStr) && typeStr.length()>0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Clears the password values, and updates any error messages.
	 *
	 */
	public void clearPasswords() {
		// clear password, then update pwd verification.
		passwordText.setText("");
		retypePasswordText.setText("");
		// Re-checking is needed so a stale mismatch message disappears once both fields are empty.
		checkPassword();
	}
	
	/**
	 * This should determine whether or not the contents of the passwords indicate
	 * empty.
	 * @return true if all fields have no content, false otherwise.
	 */
	public boolean isTextEmpty() {
		boolean isEmptyText = passwordText.getText().trim().length() == 0;
		isEmptyText = isEmptyText && (retypePasswordText.getText().trim().length() == 0);
		return isEmptyText;
	}
	
	/**
	 * This will determine if the all password entry objects are enabled.
	 * 
	 * @param isEnabled true if enabling, false if disabling.
	 *
	 */
	public void setEnabled(boolean isEnabled) {
		// user component enable
		passwordText.setEnabled(isEnabled);
		retypePasswordText.setEnabled(isEnabled);
		// Asks the wizard to recompute completion because the page's password rules depend on the
		// enabled state.
		wizardPage.getWizard().getContainer().updateButtons();
	}
	
	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		// Returns the raw text, which can differ from the trimmed value that was checked.
		return passwordText.getText();
	}

	/**
	 * 
	 * @return Returns true if the encryption is required, false otherwise.
	 */
	public boolean isEncryptionReq() {
		return isEncryptionReq;
	}

	/**
	 * 
	 * @param isEncryptionReq sets if the encryption is required or not.
	 */
	public void setEncryptionReq(boolean isEncryptionReq) {
		this.isEncryptionReq = isEncryptionReq;
	}
	
}
