/*
 * Writes the raw bodies of outgoing requests and incoming responses to a log file when logging is
 * switched on in the preference store. The constructor reads the enable flag and the file path
 * once and registers the logger as a listener on that store, so later preference edits update both
 * fields without recreating the logger. Each log call checks both fields first and does nothing
 * unless logging is enabled and the path is non-blank.
 */
package com.norbevia.cm.cmtools.core.logging;

import com.norbevia.cm.cmtools.core.preferences.CMPreferenceConstants;
import com.norbevia.cm.cmtools.util.HTTPClientHelper;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class RequestResponseLogger implements IPropertyChangeListener
{

	private boolean				enabled;
	private String				file;
	private IPreferenceStore	preferenceStore;

	public RequestResponseLogger(IPreferenceStore preferenceStore)
	{
		this.preferenceStore = preferenceStore;
		configure();
	}

	private void configure()
	{
		preferenceStore.addPropertyChangeListener(this);
		setEnabled(preferenceStore.getBoolean(CMPreferenceConstants.P_ENABLE_LOGGING));
		setLogFile(preferenceStore.getString(CMPreferenceConstants.P_LOG_FILE));
	}

	private void setLogFile(String logFile)
	{
		this.file = logFile;
	}

	public void logRequest(PostMethod request)
	{
		if (!shouldLog())
		{
			return;
		}
		logToFile("Request", HTTPClientHelper.getRequestBodyAsString(request));
	}

	/**
	 * If reading the response body throws, the stack trace is printed and no entry is written.
	 */
	public void logResponse(PostMethod response)
	{
		if (!shouldLog())
		{
			return;
		}
		try
		{
			logToFile("Response", response.getResponseBodyAsString());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens the file in append mode for every entry and closes it afterwards; each entry is a
	 * separator line, the label, a "Time:" line with the current date, then the content. An
	 * IOException is printed and that entry is dropped.
	 */
	private void logToFile(String requestOrResponse, String content)
	{

		try
		{
			Date now = new Date();

			FileWriter writer = new FileWriter(file, true);
			writer.write("=======================================\n");
			writer.write(requestOrResponse);
			writer.write("\n");
			writer.write("Time: ");
			writer.write(now.toString());
			writer.write("\n");
			writer.write(content);
			writer.write("\n");
			writer.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Example: enabled with a file of "  " trims to length 0, so nothing is logged.
	 */
	private boolean shouldLog()
	{
		if (this.isEnabled() && file != null && file.trim().length() != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Events for other keys are ignored, and in both handlers a new value of an unexpected type,
	 * including null, leaves the previous setting unchanged.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		String changedProperty = event.getProperty();
		if (changedProperty.equals(CMPreferenceConstants.P_ENABLE_LOGGING))
		{
			handleEnableLoggingPrefChange(event);
		} else if (changedProperty.equals(CMPreferenceConstants.P_LOG_FILE))
		{
			handleLogFilePrefChange(event);
		}
	}

	private void handleLogFilePrefChange(PropertyChangeEvent event)
	{
		Object oValue = event.getNewValue();
		if (oValue instanceof String)
		{
			String value = (String) oValue;
			setLogFile(value);
		}

	}

	private void handleEnableLoggingPrefChange(PropertyChangeEvent event)
	{
		Object oValue = event.getNewValue();
		if (oValue instanceof Boolean)
		{
			Boolean value = (Boolean) oValue;
			setEnabled(value);
		}

	}

	private void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
