/*
 * Builds the CMTools preference page from field editors bound to the core plugin's preference
 * store and validates the CM URL and logging settings as they are edited. The URL, enable-logging
 * and log-file editors override their change hooks to call checkState, which marks the page valid
 * only when both checks pass; the SOAP action, bus namespace and repository location editors are
 * not validated.
 */
package com.norbevia.cm.cmtools.core.preferences;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CMPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{

	private BooleanFieldEditor	enableLoggingEditor;
	private FileFieldEditor		logFileEditor;
	private DropDownFeildEditor	cmURLEditor;
	private DropDownFeildEditor	soapactionEditor;
	private StringFieldEditor	biBusNamespaceEditor;
	private DirectoryFieldEditor gerLocationEditor;

	public CMPreferencePage()
	{
		super(GRID);
		// The store is set here, before createFieldEditors runs, because the field editors load
		// and save their values through the page's store.
		setPreferenceStore(CMToolsCorePlugin.getDefault().getPreferenceStore());
		setDescription("CMTools-wide Settings");
	}

	public void init(IWorkbench workbench)
	{
	}

	public void createFieldEditors()
	{
		cmURLEditor = new DropDownFeildEditor(CMPreferenceConstants.P_CMURL, CMPreferenceConstants.P_CMURL_LIST, "CM URL:", getFieldEditorParent(),
				CMToolsCorePlugin.getDefault().getPreferenceStore())
		{

			@Override
			protected void valueChanged()
			{
				CMPreferencePage.this.checkState();
			}
		};
		addField(cmURLEditor);
		soapactionEditor = new DropDownFeildEditor(CMPreferenceConstants.P_SOAPACTION, CMPreferenceConstants.P_SOAPACTION_LIST, "Soap Action:",
				getFieldEditorParent(), CMToolsCorePlugin.getDefault().getPreferenceStore());
		addField(soapactionEditor);
		biBusNamespaceEditor = new StringFieldEditor(CMPreferenceConstants.P_BIBUSNS, "BI Bus Namespace:", getFieldEditorParent());
		addField(biBusNamespaceEditor);
		enableLoggingEditor = new BooleanFieldEditor(CMPreferenceConstants.P_ENABLE_LOGGING, "Enable Logging", getFieldEditorParent())
		{
			@Override
			protected void valueChanged(boolean oldValue, boolean newValue)
			{
				CMPreferencePage.this.checkState();
			}
		};
		addField(enableLoggingEditor);
		logFileEditor = new FileFieldEditor(CMPreferenceConstants.P_LOG_FILE, "Log File:", true, getFieldEditorParent())
		{
			@Override
			protected void valueChanged()
			{
				CMPreferencePage.this.checkState();
			}

			// Replaces the default browse button with one that opens a save-mode file dialog, so a
			// log file that does not exist yet can be chosen; a cancelled dialog returns null and
			// leaves the field unchanged.
			@Override
			protected Button getChangeControl(Composite parent)
			{
				Button browseButton = new Button(parent, SWT.PUSH);
				browseButton.setText("Browse...");
				browseButton.addSelectionListener(new SelectionListener()
				{

					public void widgetDefaultSelected(SelectionEvent e)
					{
						widgetSelected(e);
					}

					public void widgetSelected(SelectionEvent e)
					{
						FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
						String file = dialog.open();
						if (file != null && file.length() > 0)
						{
							setStringValue(file);
						}
					}
				});
				return browseButton;
			}

		};
		addField(logFileEditor);
		
		gerLocationEditor = new DirectoryFieldEditor(CMPreferenceConstants.P_GER_LOCATION, "Global External Repository:", getFieldEditorParent());
		addField(gerLocationEditor);
	}

	/**
	 * The error message is cleared first and the checks run in order, so only the first failing
	 * check's message is shown and the URL is not checked while the logging settings are invalid.
	 */
	protected void checkState()
	{
		setErrorMessage(null);
		if (this.checkLogging())
		{
			if (checkCmUrl())
			{
				setValid(true);
				return;
			}
		}

		setValid(false);
	}

	private boolean checkLogging()
	{
		boolean isLoggingEnabled = enableLoggingEditor.getBooleanValue();
		String fileName = logFileEditor.getStringValue();

		// Example: logging enabled with a file name of "  " trims to empty and fails; with logging
		// disabled any file name passes.
		if (isLoggingEnabled && (fileName == null || fileName.trim().length() == 0))
		{
			setErrorMessage("Log file name cannot be empty if logging is enabled");
			return false;
		}
		return true;
	}

	private boolean checkCmUrl()
	{
		String value = cmURLEditor.getStringValue();
		try
		{
			URL test = new URL(value);
			int port = test.getPort();
			if (port < 1 || port > 65536)
			{
				this.setErrorMessage("Port " + port + " is out of range (1-65536)");
				return false;
			}
		} catch (MalformedURLException e)
		{
			// Any MalformedURLException, including one for an empty value, is reported as an
			// unknown protocol.
			this.setErrorMessage("Unknown protocol specified");
			return false;
		}

		return true;
	}

}
