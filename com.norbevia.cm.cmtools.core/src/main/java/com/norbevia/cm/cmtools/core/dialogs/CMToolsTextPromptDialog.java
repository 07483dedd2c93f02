/*
 * Prompt that shows a message above one text field, single-line or multi-line, and captures what
 * the user typed when OK is pressed. The shorter constructors all lead to the five-argument form.
 * createContents builds the message label, the field and the button bar, then preselects any
 * default text. okPressed copies the field into text before the dialog closes, so getText can
 * still be called afterwards.
 */
package com.norbevia.cm.cmtools.core.dialogs;

import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CMToolsTextPromptDialog extends Dialog {

	/**
	 * Lower limit on the initial dialog width, in pixels.
	 */
	public static int MIN_WIDTH = 300;

	private String title;
	private Text tText;
	private String text;
	private String message;
	private String defaultText;
	private boolean isMultiLine;
	
	public CMToolsTextPromptDialog(Shell parent, String title, String message) {
		this(parent, title, message, null);
	}
	
	public CMToolsTextPromptDialog(Shell parent, String title, String message, String defaultText) {
		this(parent, title, message, defaultText, false);
	}

	public CMToolsTextPromptDialog(Shell parent, String title, String message, String defaultText,
			boolean multiLine) {
		super(parent);
		this.title = title;
		this.message = message;
		this.defaultText = defaultText;
		this.isMultiLine = multiLine;

		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createContents(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite top = new Composite(parent, SWT.NONE);
		top.setLayout(new GridLayout(1, false));
		top.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// --- Create message label ---
		GUIHelper.createLabel(top, SWT.NONE, message);

		// --- Create text area ---
		int textStyle = SWT.BORDER;
		if (this.isMultiLine)
			textStyle |= SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI;
		tText = GUIHelper.createText(top, textStyle, null);
		// A multi-line field fills and takes up spare vertical space; a single-line field keeps
		// its natural height.
		tText.setLayoutData(new GridData(GridData.FILL, this.isMultiLine ? GridData.FILL : SWT.NONE, true, this.isMultiLine));

		// --- Create buttons ---
		Control buttons = createButtonBar(parent);
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		if (defaultText != null)
		{
			tText.setText(defaultText);
			// With the default text selected, the first keystroke replaces it.
			tText.selectAll();
		}

		return parent;
	}

	@Override
	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		if (size.x < MIN_WIDTH) {
			size.x = MIN_WIDTH;
		}
		return size;
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell parentShell = getParentShell();
		// Centres the dialog on the parent shell. For example, a parent at (100, 50) sized 800×600
		// and a 300×200 dialog give (100+400−150, 50+300−100) = (350, 250). If either coordinate
		// comes out negative, the base class placement is used instead.
		Point location = new Point(parentShell.getLocation().x + parentShell.getSize().x / 2 - initialSize.x / 2,
				parentShell.getLocation().y + parentShell.getSize().y / 2 - initialSize.y / 2);
		if (location.x < 0 || location.y < 0)
			location = super.getInitialLocation(initialSize);
		return location;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the field; text stays null if
		// the dialog is cancelled.
		text = tText.getText();
		super.okPressed();
	}

	public String getText() {
		return text;
	}

}
