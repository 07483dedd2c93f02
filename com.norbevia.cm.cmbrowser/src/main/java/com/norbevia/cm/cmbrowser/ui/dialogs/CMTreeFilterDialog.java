/*
 * Modal dialog with one text field for a search path, read once the user confirms. createContents
 * lays out the field area above the button bar, and okPressed copies the field into searchPath
 * before the dialog closes. Callers read the result with getSearchPath afterwards.
 */
package com.norbevia.cm.cmbrowser.ui.dialogs;

import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CMTreeFilterDialog extends Dialog{

	private String title;
	private Text searchPathText;
	private String searchPath;
	/**
	 * Sets no title, so configureShell leaves the shell text at its default.
	 */
	public CMTreeFilterDialog(Shell parent) {
		super(parent);
	}
	
	public CMTreeFilterDialog(Shell parentShell, String title) {
	    super(parentShell);
	    setShellStyle(getShellStyle() | SWT.RESIZE);
	    setTitle(title);
	}
	
	// Method declared on Window.
	protected Control createContents(Composite parent) {
	    // One-column grid, so the field area stretches above the button bar.
	    parent.setLayout(new GridLayout(1, false));
	    Control dialogArea = createDialogArea(parent);
	    dialogArea.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));        
	    createButtonBar(parent);
	    return parent;
	}
	
	protected Control createDialogArea(Composite parent) {
	    Composite dialogArea = new Composite(parent, SWT.NONE);
	    dialogArea.setLayout(new GridLayout(2, false));
	    GUIHelper.createLabel(dialogArea, SWT.NONE, "Search path:"); //$NON-NLS-1$
	    searchPathText = GUIHelper.createText(dialogArea, SWT.BORDER, null);
	    searchPathText.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, true));

	    return dialogArea;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	protected void okPressed() {
		// Read before super.okPressed closes the dialog; until OK is pressed getSearchPath returns
		// null.
		setSearchPath(searchPathText.getText());
		super.okPressed();
	}
	
	  protected void configureShell(Shell newShell)
	    {
	        super.configureShell(newShell);

	        // Only a non-null title is applied; the one-argument constructor never sets one.
	        if (getTitle() != null) {
	            newShell.setText(getTitle());
	        }
	        newShell.setMinimumSize(300, 100);
	    }

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public String getSearchPath() {
		return searchPath;
	}

}
