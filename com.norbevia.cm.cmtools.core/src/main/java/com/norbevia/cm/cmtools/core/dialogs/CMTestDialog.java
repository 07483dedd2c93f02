/*
 * Lets the user pick or type a CM URL in an editable combo and load it in an embedded browser to
 * test it. On OK it records the URL and may update a stored preference from the loaded page.
 * Pressing Return in the combo, choosing a non-empty entry, or clicking Test all go through
 * doChangeURL, which shows a placeholder page and then reloads the browser from the combo text.
 * Pressing OK copies the combo text into cmUrl, which getUrl returns after the dialog closes, and
 * scans the current page source for a version number.
 */
package com.norbevia.cm.cmtools.core.dialogs;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * CMTestDialog loads a CM URL in a browser and offers several CM URLs to choose from
 * 
 */
public class CMTestDialog extends AbstractCMToolsDialog {

	/**
	 * Start of the value written to the CMTOOLS_soapaction preference; the scraped version digits
	 * and a trailing slash are appended to it.
	 */
	private static final String SA_PREFIX = "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/";

	private Browser browser;

	private List<String> urls;
	private Combo urlCombo;
	/**
	 * Index into urls to preselect; the constructor turns -1 into 0.
	 */
	private int selectionIndex;

	/**
	 * Null until OK is pressed, and it stays null if the dialog is cancelled.
	 */
	private String cmUrl;

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 *            The parent <code>Shell</code> for this dialog
	 * @param urls
	 *            The URLs to choose from
	 * @param selectionIndex
	 *            The index of the URL selected initially / -1 for the first
	 */
	public CMTestDialog(Shell parentShell, List<String> urls,
			int selectionIndex) {
		super(parentShell, "Test CM Connection");
		this.selectionIndex = selectionIndex;

		if (this.selectionIndex == -1)
			this.selectionIndex = 0;

		this.urls = urls;
		// Adds resizing to the inherited shell style instead of replacing it.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setSize(400, 500);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button is made the shell's default button.
		createButton(parent, IDialogConstants.OK_ID, "    OK    ", false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				"Cancel", false);
	}

	@Override
	protected Control createContents(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true));
		comp.setLayout(new GridLayout(4, false));

		createLabel(comp, SWT.NONE, "CM URL:");

		urlCombo = createCombo(comp, SWT.BORDER, urls);
		urlCombo.setLayoutData(new GridData(GridData.FILL, SWT.CENTER,
				true, false));
		urlCombo.select(selectionIndex);
		// The listeners are attached after the initial select, so that select fires none of them;
		// by the time the user edits the combo, the button bar built below exists and getButton
		// returns the OK button.
		urlCombo.addKeyListener(new KeyListener() {

			public void keyReleased(KeyEvent e) {
				// if new line was hit change url
				if (e.character == '\r')
					doChangeURL();
			}

			public void keyPressed(KeyEvent e) {
			}
		});

		urlCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// if a non-empty url was selected change url
				if (!getUrlFromCombo().trim().equals(""))
					doChangeURL();
			}
		});

		urlCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// disable ok if there is no url
				getButton(IDialogConstants.OK_ID).setEnabled(!getUrlFromCombo().trim().equals(""));
			}
		});

		createButton(comp, SWT.PUSH, "Test", new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				doChangeURL();
			}
		});

		// create the browser
		browser = new Browser(comp, SWT.BORDER);
		// The browser starts on whichever URL was preselected.
		browser.setUrl(getUrlFromCombo());
		browser.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true, 4, 1));

		// The button bar goes inside comp and spans all four columns under the browser, because
		// this override replaces the standard dialog contents.
		Control buttonBar = super.createButtonBar(comp);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				true, false, 4, 1));

		return comp;
	}

	private String getUrlFromCombo() {
		return urlCombo.getText();
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			cmUrl = getUrlFromCombo();
			// browser.getText gives the source of the page now loaded, so the version comes from
			// the last page tested, which may not match the combo text if it was edited without
			// testing.
			this.updateSoapActionVersion(browser.getText());
		}
		super.buttonPressed(buttonId);
	}

	private void updateSoapActionVersion(String browserText) {
		// Captures the run of digits right after the closing > of the tag whose id is omVersion;
		// for a page holding <span id="omVersion">11 the group is "11" and the preference becomes
		// the prefix followed by "11/". If nothing matches, the preference is left unchanged.
		Pattern pattern = Pattern.compile("id=\"omVersion\"[^>]*>(\\d*)");
		Matcher matcher = pattern.matcher(browserText);

		if (matcher.find()) {
			String matched = matcher.group(1);
			CMToolsCorePlugin
					.getDefault()
					.getPreferenceStore()
					.setValue(
							"CMTOOLS_soapaction",
							CMTestDialog.SA_PREFIX + matched + "/");
		}

	}

	public String getUrl() {
		return cmUrl;
	}

	private void doChangeURL() {
		// Clear the location e.g. CmUrl
		browser.setText("<html>testing url...</html>");

		// Deferring the reload lets the placeholder page render first; clearing sessions drops
		// session cookies so a test does not reuse an earlier login.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				Browser.clearSessions();
				browser.setUrl(getUrlFromCombo());
			}
		});
	}
}
