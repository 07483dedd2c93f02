/*
 * Find panel that passes a search string and two option flags to a FindDialogListener. Find
 * Previous and Find Next each read the text field and the check boxes at click time and call the
 * matching listener method, skipping empty text. Close simply closes the dialog. The constructor's
 * defaults prefill the field and the check boxes, and the field is focused with its text selected
 * when the dialog opens.
 */
package com.norbevia.cm.cmtools.core.dialogs;

import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FindDialog extends AbstractCMToolsDialog
{
	private Text tText;

	/**
	 * Receives every findPrevious and findNext call; it is used without a null check.
	 */
	private FindDialogListener m_listener;

	private Button m_buttonCaseSensitive;
	private Button m_buttonWrapSearch;

	private String m_defaultText;
	private boolean m_defaultWrap;
	private boolean m_defaultCaseSensitive;

	public FindDialog(Shell parent, FindDialogListener listener) {
		this(parent, listener, null, false, false);
	}
	
	public FindDialog(Shell parent, FindDialogListener listener, String defaultText, boolean wrap, boolean caseSensitive)
	{
		super(parent, "Find...");
		// Replaces the inherited shell style instead of adding to it, so whatever style bits the
		// base class set are dropped and only on-top and close remain.
		setShellStyle(SWT.ON_TOP | SWT.CLOSE);
		m_listener = listener;
		m_defaultText = defaultText;
		m_defaultWrap = wrap;
		m_defaultCaseSensitive = caseSensitive;
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		parent.setLayout(new GridLayout(1, false));

		Composite top = new Composite(parent, SWT.NONE);
		// Two equal-width columns: the two find buttons sit side by side, and every other control
		// spans both columns.
		top.setLayout(new GridLayout(2, true));
		top.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// --- Find text ---
		GridData data = new GridData(SWT.BEGINNING);
		data.horizontalSpan = 2;
		GUIHelper.createLabel(top, SWT.NONE, "Find what:").setLayoutData(data);
		tText = GUIHelper.createText(top, SWT.BORDER, m_defaultText);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		data.widthHint = 200;
		tText.setLayoutData(data);
		tText.setFocus();
		// Selecting from 0 to the text length highlights the whole prefilled string, so typing
		// replaces it.
		tText.setSelection(new Point(0, tText.getText().length()));
		
		// --- Options ---
		Group optionsGroup = new Group(top, SWT.NONE);
		optionsGroup.setText("Options");
		optionsGroup.setLayout(new GridLayout(1, true));
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		optionsGroup.setLayoutData(data);
		m_buttonCaseSensitive = GUIHelper.createButton(optionsGroup, SWT.CHECK, "Case Sensitive", null);
		m_buttonCaseSensitive.setSelection(m_defaultCaseSensitive);
		m_buttonWrapSearch = GUIHelper.createButton(optionsGroup, SWT.CHECK, "Wrap Search", null);
		m_buttonWrapSearch.setSelection(m_defaultWrap);

		// --- Create buttons ---
		GUIHelper.createButton(top, SWT.PUSH, "Find Previous", new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e)
			{
				String text = tText.getText();
				// Empty text sends nothing. The options are read when the button is clicked, so
				// changing a check box affects the next search only.
				if (!text.equals(""))
					m_listener.findPrevious(text, m_buttonCaseSensitive.getSelection(), m_buttonWrapSearch.getSelection());
			}
		}).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GUIHelper.createButton(top, SWT.PUSH, "Find Next", new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e)
			{
				String text = tText.getText();
				if (!text.equals(""))
					m_listener.findNext(text, m_buttonCaseSensitive.getSelection(), m_buttonWrapSearch.getSelection());
			}
		}).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		data = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		data.horizontalSpan = 2;
		GUIHelper.createButton(top, SWT.PUSH, "Close", new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e)
			{
				close();
			}
		}).setLayoutData(data);

		// No standard OK/Cancel bar is built, so Close is the only closing button; the method
		// returns parent rather than top.
		return parent;
	}
}
