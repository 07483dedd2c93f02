/*
 * Modal dialog asking for an object class, from a combo filled with the known classes, and a name
 * from a text field. okPressed accepts the input only when validate finds the object class
 * non-blank. The values are then copied into fields that callers read with getObjectClass and
 * getName after the dialog closes. A blank class shows an error and keeps the dialog open.
 */
package com.norbevia.cm.cmbrowser.ui.dialogs;

import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ObjectClassAndNameDialog extends Dialog{

	private String title;
	private String[] knownObjectClasses;
	private String objectClass;
	private String name;
	private Combo comboObjectClass;
	private Text textName;
	
	public ObjectClassAndNameDialog(Shell parentShell, String[] knownObjectClasses, String title) {
	    super(parentShell);
	    setShellStyle(getShellStyle() | SWT.RESIZE);
	    
	    setTitle(title);
	    setKnownObjectClasses(knownObjectClasses);
	}
	
	// Method declared on Window.
	protected Control createContents(Composite parent) {
	    parent.setLayout(new GridLayout(1, false));
	    Control dialogArea = createDialogArea(parent);
	    dialogArea.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));        
	    createButtonBar(parent);
	    return parent;
	}
	
	protected Control createDialogArea(Composite parent) {
	    Composite dialogArea = new Composite(parent, SWT.NONE);
	    // Two columns: the two labels fill the first row and the combo and text field the second,
	    // so each label sits above its input.
	    dialogArea.setLayout(new GridLayout(2, false));
	    
	    GUIHelper.createLabel(dialogArea, SWT.NONE, "objectClass"); //$NON-NLS-1$
	    GUIHelper.createLabel(dialogArea, SWT.NONE, "defaultName"); //$NON-NLS-1$
	    // The combo gets the array given to the constructor through GUIHelper.createCombo.
	    comboObjectClass = GUIHelper.createCombo(dialogArea, SWT.BORDER, getKnownObjectClasses(),null);
	    comboObjectClass.setLayoutData(new GridData(GridData.FILL, SWT.TOP,true,false));
	    textName = GUIHelper.createText(dialogArea, SWT.BORDER, null);
	    textName.setLayoutData(new GridData(GridData.FILL, SWT.TOP,true,false));
	    return dialogArea;
	}

	
	protected void okPressed() {
		// When validate fails the dialog stays open and both result fields keep their previous
		// values.
		if(validate()) {
			setName(textName.getText());
			// Both values are read before super.okPressed closes the dialog. Only the object class
			// is checked, so the name may be empty.
			setObjectClass(comboObjectClass.getText());
			super.okPressed();
		}
	}
	
	protected boolean validate() {
		// Trimmed first, so whitespace alone counts as empty.
		if(comboObjectClass.getText().trim().equals("")) { //$NON-NLS-1$
			MessageDialog.openError(getShell(), "Error", "The objectClass can not be empty."); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;		
	}
	
	protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Applied even when the title is null, unlike the check in CMTreeFilterDialog.
        newShell.setText(getTitle());
        newShell.setMinimumSize(300, 100);
    }

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getKnownObjectClasses() {
		return knownObjectClasses;
	}

	public void setKnownObjectClasses(String[] knownObjectClasses) {
		this.knownObjectClasses = knownObjectClasses;
	}

}
