/*
 * Lets the user view and edit sixteen tester settings held in the plugin's preference store, each
 * as free text. createContents builds one labeled text field per setting, a Restore Defaults
 * button and the dialog's button bar, then loads the current stored values into the fields.
 * Restore Defaults only rewrites the fields, and nothing reaches the store until OK. At that point
 * okPressed copies every field back before the dialog closes, so Cancel discards all edits. Every
 * value, including numbers and true/false flags, is read and written as a plain string without any
 * checks.
 */
package com.norbevia.cm.cmtester.ui.dialogs;

import com.norbevia.cm.cmtester.CMTesterPlugin;
import com.norbevia.cm.cmtools.core.dialogs.AbstractCMToolsDialog;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OptionsDialog extends AbstractCMToolsDialog
{
	private Text m_textFormat;
	private Text m_textProductLocale;
	private Text m_textContentLocale;
	private Text m_textTimeZone;
	private Text m_textTimeFormat;
	private Text m_textDateFormatShort;
	private Text m_textDateFormatLong;
	private Text m_textSkin;
	private Text m_textListViewSeparator;
	private Text m_textAutomaticPageRefresh;
	private Text m_textShowOptionSummary;
	private Text m_textDisplayMode;
	private Text m_textLinesPerPage;
	private Text m_textColumnsPerPage;
	private Text m_textUseAccessibilityFeatures;
	private Text m_textShowWelcomePage;

	
	/**
	 * Looked up once, when the dialog object is created; reflectPreferenceStore and
	 * commiteToPreferenceStore both read and write this one store.
	 */
	private IPreferenceStore m_prefStore = CMTesterPlugin.getDefault().getPreferenceStore();
	
	
	
	public OptionsDialog(Shell parent) 
	{
		super(parent);
                // ORs in SWT.RESIZE so the inherited style bits are kept and the user can also
                // resize the window.
                setShellStyle(getShellStyle() | SWT.RESIZE);
        }

	
	
	
	@Override
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		newShell.setText("Options");
                // Starting size only; createContents later packs its parent to the parent's
                // preferred size.
                newShell.setSize(400, 510);
	}



	/**
	 * Copies each stored string into its field. This must run only after createContents has
	 * created the fields, or the setText calls hit null. Its keys must match those in
	 * commiteToPreferenceStore one for one. A key with no stored or default value comes back from
	 * getString as an empty string and leaves its field blank.
	 */
	private void reflectPreferenceStore()
	{
		m_textFormat.setText(m_prefStore.getString("cmtester.format"));
		m_textProductLocale.setText(m_prefStore.getString("cmtester.productLocale"));
		m_textContentLocale.setText(m_prefStore.getString("cmtester.contentLocale"));
		m_textTimeZone.setText(m_prefStore.getString("cmtester.timeZoneID"));
		m_textTimeFormat.setText(m_prefStore.getString("cmtester.timeFormat"));
		m_textDateFormatShort.setText(m_prefStore.getString("cmtester.dateFormatShort"));
		m_textDateFormatLong.setText(m_prefStore.getString("cmtester.dateFormatLong"));
		m_textSkin.setText(m_prefStore.getString("cmtester.skin"));
		m_textListViewSeparator.setText(m_prefStore.getString("cmtester.listViewSeparator"));
		m_textAutomaticPageRefresh.setText(m_prefStore.getString("cmtester.automaticPageRefresh"));
		m_textShowOptionSummary.setText(m_prefStore.getString("cmtester.showOptionSummary"));
		m_textDisplayMode.setText(m_prefStore.getString("cmtester.displayMode"));
		m_textLinesPerPage.setText(m_prefStore.getString("cmtester.linesPerPage"));
		m_textColumnsPerPage.setText(m_prefStore.getString("cmtester.columnsPerPage"));
		m_textUseAccessibilityFeatures.setText(m_prefStore.getString("cmtester.useAccessibilityFeatures"));
		m_textShowWelcomePage.setText(m_prefStore.getString("cmtester.showWelcomePage"));
	}

	
	
	/**
	 * Writes each field's current text to the store under the same key reflectPreferenceStore
	 * reads it from. The text is not parsed, so an entry such as "abc" for lines per page is
	 * stored as is. This must run while the fields still exist, that is, before the dialog closes.
	 */
	private void commiteToPreferenceStore()
	{
		m_prefStore.setValue("cmtester.format", m_textFormat.getText());
		m_prefStore.setValue("cmtester.productLocale", m_textProductLocale.getText());
		m_prefStore.setValue("cmtester.contentLocale", m_textContentLocale.getText());
		m_prefStore.setValue("cmtester.timeZoneID", m_textTimeZone.getText());
		m_prefStore.setValue("cmtester.timeFormat", m_textTimeFormat.getText());
		m_prefStore.setValue("cmtester.dateFormatShort", m_textDateFormatShort.getText());
		m_prefStore.setValue("cmtester.dateFormatLong", m_textDateFormatLong.getText());
		m_prefStore.setValue("cmtester.skin", m_textSkin.getText());
		m_prefStore.setValue("cmtester.listViewSeparator", m_textListViewSeparator.getText());
		m_prefStore.setValue("cmtester.automaticPageRefresh", m_textAutomaticPageRefresh.getText());
		m_prefStore.setValue("cmtester.showOptionSummary", m_textShowOptionSummary.getText());
		m_prefStore.setValue("cmtester.displayMode", m_textDisplayMode.getText());
		m_prefStore.setValue("cmtester.linesPerPage", m_textLinesPerPage.getText());
		m_prefStore.setValue("cmtester.columnsPerPage", m_textColumnsPerPage.getText());
		m_prefStore.setValue("cmtester.useAccessibilityFeatures", m_textUseAccessibilityFeatures.getText());
		m_prefStore.setValue("cmtester.showWelcomePage", m_textShowWelcomePage.getText());
	}
	
	

	/**
	 * Fills the fields with built-in defaults without touching the store; they are stored only if
	 * the user then presses OK. For example, pressing Restore Defaults and then Cancel leaves
	 * every stored value as it was.
	 */
	private void restoreDefaultsToGUI()
	{
		m_textFormat.setText("HTML");
		m_textProductLocale.setText("en");
		m_textContentLocale.setText("en");
		m_textTimeZone.setText("America/New_York");
		m_textTimeFormat.setText("h:mm a");
		m_textDateFormatShort.setText("M/d/yy");
		m_textDateFormatLong.setText("MMMM d, yyyy");
		// The skin default is written as "corporate", and that exact string is what gets stored.
		m_textSkin.setText("corporate");
		m_textListViewSeparator.setText("none");
		m_textAutomaticPageRefresh.setText("30");
		m_textShowOptionSummary.setText("true");
		m_textDisplayMode.setText("list");
		m_textLinesPerPage.setText("15");
		m_textColumnsPerPage.setText("3");
		m_textUseAccessibilityFeatures.setText("false");
		m_textShowWelcomePage.setText("true");
	}
	
	
	
	
	
	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createContents(Composite parent) 
	{
		// Two columns per row; the Restore Defaults button and the button bar each span both
		// columns with a horizontal span of 2.
		parent.setLayout(new GridLayout(2, false));
		
		m_textFormat = createLabeledText(parent, "Format:", null);
		m_textFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textProductLocale = createLabeledText(parent, "Product Locale:", null);
		m_textProductLocale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textContentLocale = createLabeledText(parent, "Content Locale:", null);
		m_textContentLocale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textTimeZone = createLabeledText(parent, "Time Zone:", null);
		m_textTimeZone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textTimeFormat = createLabeledText(parent, "Time Format:", null);
		m_textTimeFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textDateFormatShort = createLabeledText(parent, "Date Format (Short):", null);
		m_textDateFormatShort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		m_textDateFormatLong = createLabeledText(parent, "Date Format (Long):", null);
		m_textDateFormatLong.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textSkin = createLabeledText(parent, "Skin:", null);
		m_textSkin.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textListViewSeparator = createLabeledText(parent, "List View Separator:", null);
		m_textListViewSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textAutomaticPageRefresh = createLabeledText(parent, "Automatic Page Refresh:", null);
		m_textAutomaticPageRefresh.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textShowOptionSummary = createLabeledText(parent, "Show Option Summary:", null);
		m_textShowOptionSummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textDisplayMode = createLabeledText(parent, "Display Mode:", null);
		m_textDisplayMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textLinesPerPage = createLabeledText(parent, "Lines Per Page:", null);
		m_textLinesPerPage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textColumnsPerPage = createLabeledText(parent, "Columns Per Page:", null);
		m_textColumnsPerPage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		m_textUseAccessibilityFeatures = createLabeledText(parent, "Use Accessibility Features:", null);
		m_textUseAccessibilityFeatures.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		m_textShowWelcomePage = createLabeledText(parent, "Show Welcome Page:", null);
		m_textShowWelcomePage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// Plain selection and default selection of this button both end in restoreDefaultsToGUI,
		// so either way the fields are reset.
		Button restoreButton = createButton(parent, SWT.PUSH, "Restore Defaults", new SelectionListener() 
		{
			public void widgetDefaultSelected(SelectionEvent e) { widgetSelected(e); }
			public void widgetSelected(SelectionEvent e) 
			{
				restoreDefaultsToGUI();
			}
		});
		restoreButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		
		// Creating the dialog's button bar here places it in this same grid as the last row,
		// spanning both columns and aligned to the right.
		Control buttonBar = super.createButtonBar(parent);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 2, 1));
		
		
		// Stored values are loaded only now, after every field exists. Packing after this lets the
		// loaded text count toward the packed size.
		reflectPreferenceStore();
		
		parent.pack();
		
		// The parent composite itself is returned as the dialog's contents control.
		return parent;
	}

	
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() 
	{
		// Commit first: super.okPressed closes the dialog and disposes its widgets, after which
		// getText on the fields would fail.
		commiteToPreferenceStore();
		
		super.okPressed();
	}
}
