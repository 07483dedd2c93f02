package com.norbevia.cm.cmtop.ui.panels;

import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtop.CMTopPlugin;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopTriggerException;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopTriggerManager;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopTriggerManagerNotifier;
import com.norbevia.cm.cmtop.views.CMTopView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Table;

/**
 * The class represents the abstract panel that serves as a base for all other panels in CM/TOP. Each panel is a widget
 * class hosted by {@link com.norbevia.cm.cmtop.views.CMTopView CMTopView} which handles events initiated by these panels.
 *
 */
public abstract class AbstractCMTopPanel extends Composite implements RequestCompletionCallback, CMTopTriggerManagerNotifier
{
	/**
	 * The CMTop view window
	 */
	protected CMTopView m_parentView;

	/**
	 * The preference store
	 */
	protected IPreferenceStore m_prefStore = CMTopPlugin.getDefault().getPreferenceStore();

	/**
	 * Initialize some key values, then go ahead and construct the user interface.
	 * 
	 * @param parent
	 *            The parent container
	 * @param parentView
	 *            The CMTop view - this panel can then communicate with the parent
	 * @param notificationTopic
	 *            The topic name used to notify triggers
	 */
	public AbstractCMTopPanel(Composite parent, CMTopView parentView, String notificationTopic)
	{
		// constructGUI is called from this constructor, so subclass fields are not yet initialised
		// when it runs.
		super(parent, SWT.NONE);
		m_parentView = parentView;
		// Set before constructGUI so the topic is available while the interface is built.
		m_notificationTopic = notificationTopic;

		// Create the renderer
		constructGUI();
	}

	/**
	 * Creates a new log file name. This is ONLY to be used to create new names for new files
	 * 
	 * @param name
	 *            The log file prefix
	 * @return The full path name of the new (possibly non-existent) log file
	 */
	protected String constructNewLogFileName(String name)
	{
		// Get the directory name where all the log files will go.
		String directory = m_prefStore.getString("CMTOP_LOGDIRECTORY");
		// An unset preference comes back as an empty string, so "." is used instead.
		if(directory.length() == 0) directory = ".";
		// The platform separator joins the directory and file name; an empty preference falls
		// back to the working directory.
		String path = directory + File.separator + "cmtop_" + name + "_";

		// Next add the UTC ticks to make the file unique
		long time = Calendar.getInstance(TimeZone.getTimeZone("GMT-0")).getTime().getTime();
		// Millisecond ticks keep names distinct, e.g. cmtop_req_1700000000000.log; two calls in
		// the same millisecond give the same name.
		path += (time + ".log");

		// Return the complete path
		return (path);
	}

	/**
	 * Called each time a request is completed
	 * 
	 * @throws IOException
	 */
	public void logToFile() throws IOException
	{
		// Both the panel and the user preference must agree before anything is written.
		boolean cmtopLoggingEnabled = m_prefStore.getBoolean("CMTOP_LOGWHILEPOLLING");

		// Log the content only if the panel supports it and if the preferences indicate to do so
		if(shouldLog() && cmtopLoggingEnabled) logData();
	}

	/**
	 * Logs whatever it needs to using outputLogContent()
	 * 
	 * @throws IOException
	 */
	protected void logData() throws IOException
	{
		// The name is created lazily on the first logged request and then reused so entries are
		// appended to one file.
		if(m_logFileName == null) m_logFileName = constructNewLogFileName(getLogFilePrefix());

		// Create and then bind to the file - create it only if we need to
		File file = new File(m_logFileName);
		boolean append = false;
		// A missing or empty file reports length 0, so the first write creates it instead of
		// appending.
		if(file.length() > 0)
		{
			append = true;
			// Beyond about 10 MB logging rolls over to a new file; append stays true, which on a
			// new, nonexistent file still just creates it.
			if(file.length() > 10000000) // 10MB files
			{
				m_logFileName = constructNewLogFileName(getLogFilePrefix());
				file = new File(m_logFileName);
			}
		}

		// Get the stream ready for output
		FileOutputStream out = new FileOutputStream(file, append);

		// Write the log entry
		outputTimeStamp(out);
		// Each entry is a GMT timestamp line, the panel's content, then two blank lines as a
		// separator.
		outputLogContent(out);
		outputBlankLine(out);
		outputBlankLine(out);

		// Flush and close the stream
		out.flush();
		// The stream is not closed if writing throws, since no finally block surrounds it.
		out.close();
	}

	/**
	 * Output the timestamp.
	 * 
	 * @param out
	 */
	protected void outputTimeStamp(OutputStream out)
	{
		// Construct the GMT time stamp
		PrintStream p = new PrintStream(out);
		// Date.toString formats in the default time zone, so the printed text is not forced to
		// GMT.
		p.println(Calendar.getInstance(TimeZone.getTimeZone("GMT-0")).getTime().toString());
	}

	/**
	 * Output a blank line
	 * 
	 * @param out
	 */
	protected void outputBlankLine(OutputStream out)
	{
		// The PrintStream is not closed, leaving the caller's stream open for further writes.
		PrintStream p = new PrintStream(out);
		p.println();
	}

	/**
	 * Get a reference to the communicator object
	 * 
	 * @return The communicator instance
	 */
	protected CMCommunicator getCommunicator()
	{
		// Get a reference to the communicator object
		return (CMCommunicator.getInstance());
	}

	/**
	 * The string referring to the topic name used to notify triggers
	 */
	protected String m_notificationTopic;

	/**
	 * @see com.norbevia.cm.cmtop.core.data.triggers.CMTopTriggerManagerNotifier#getNotificationTopic()
	 */
	public String getNotificationTopic()
	{
		return m_notificationTopic;
	}

	/**
	 * Creates a fully formatted table.
	 * 
	 * @param style
	 *            The style bits for the table.
	 * @param linesVisible
	 *            Whether the grid lines will be visible
	 * @param headersVisible
	 *            Whether the headers will be visible
	 * @param parent
	 *            The parent of this table.
	 * @return The newly minted table.
	 */
	protected Table createTable(int style, boolean linesVisible, boolean headersVisible, Composite parent)
	{
		Table result = new Table(parent, style);
		result.setHeaderVisible(headersVisible);
		result.setLinesVisible(linesVisible);

		return (result);
	}

	/**
	 * Copy contents to the clipboard
	 * 
	 * @param text
	 *            The text string
	 */
	protected void postToClipboard(String text)
	{
		m_parentView.postToClipboard(text);
	}

	/**
	 * Creates a label with an optional text field.
	 * 
	 * @param style
	 *            The style bits for the label
	 * @param text
	 *            The label text
	 * @param parent
	 *            The parent composite containing the label.
	 * @return The newly created label.
	 */
	protected Label createLabel(int style, String text, Composite parent)
	{
		Label result = new Label(parent, style);
		if(text != null) result.setText(text);

		return (result);
	}

	/**
	 * Creates a group with an optional text and layout field.
	 * 
	 * @param style
	 *            The style bits for the group
	 * @param text
	 *            The group text
	 * @param layout
	 *            The layout
	 * @param parent
	 *            The parent composite containing the group.
	 * @return The newly created group.
	 */
	protected Group createGroup(int style, String text, Layout layout, Composite parent)
	{
		Group result = new Group(parent, style);
		if(text != null) result.setText(text);
		if(layout != null) result.setLayout(layout);

		return (result);
	}

	/**
	 * When a request is complete, this function notifies the triggers and adds the request to the log file (if logging
	 * is enabled in the preferences).
	 */
	public void notifyCompletion(CMRequest request, CMToolsException e)
	{
		// Trigger failures are reported to the user but do not stop the logging step below.
		try
		{
			// Notify the Trigger Manager that the request is complete
			// and that it should act on those rules whose expression is
			// true for the result of this request.
			CMTopTriggerManager.getInstance().notifyTriggers(request, this.getNotificationTopic());
		}
		catch(final CMTopTriggerException tE)
		{
			// Inform the user that there was an error
			getDisplay().asyncExec(new Runnable()
	        {
	            // Shown through asyncExec because completion may be reported off the UI thread.
	            public void run()
		        {
	            	m_parentView.childShowErrorMessage(getPanelName(), tE.getMessage(), true);
		        }
			});
		}
		
		// Log data into file, if required to do so, asynchronously
		getDisplay().asyncExec(new Runnable()
        {
            // Logging runs on the UI thread as well, so file I/O happens there and its errors
            // become error messages.
            public void run()
	        {
                try
                {
                    logToFile();
                }
                catch(IOException e)
                {
                    m_parentView.childShowErrorMessage(getPanelName(), e.getMessage(), true);
                }
	        }
        });
	}

	/**
	 * The fatal flag is ignored; handling is the same as the two-argument form.
	 */
	public void notifyCompletion(CMRequest request, CMToolsException e, boolean fatal)
	{
		notifyCompletion(request, e);
	}

	/**
	 * Function used to determine if this panel supports filtering (by default it determines that it does not support
	 * filtering).
	 * 
	 * @return Whether the table supports filtering.
	 */
	public boolean supportsFilters()
	{
		// Panels that support filtering override this to return true.
		return (false);
	}

	/**
	 * Construct the user interface elements for this panel. This function NEEDS TO BE OVERRIDDEN
	 */
	protected abstract void constructGUI();

	/**
	 * Make the CMRequest object(s) that will be used to poll the CM Server
	 */
	public abstract void doPoll();

	/**
	 * Called when the Export button on the panel is pressed.
	 * 
	 * @throws IOException
	 *             if the export operation fails
	 */
	public abstract void exportPressed() throws IOException;

	/**
	 * Called when clear button on the panel is pressed. Function needs to clear all the values in the panel but the panel
	 * objects themselves should stay intact.
	 */
	public abstract void clearData();

	/**
	 * Get the name of the panel
	 * 
	 * @return The panel name
	 */
	protected abstract String getPanelName();

	/**
	 * The panel RE-generated all the data for each request. This function is called while the user is polling the CM
	 * Server and this implements whatever formatting that needs to happen for each request
	 * 
	 * @param out
	 *            The output stream which will be redirected to the log file.
	 * @throws IOException
	 *             If the writing process fails, an exception will be thrown
	 */
	public abstract void outputLogContent(OutputStream out) throws IOException;

	/**
	 * Return whether it advices to log or not
	 * 
	 * @return Whether or not to log should happen
	 */
	public abstract boolean shouldLog();

	/**
	 * This function returns the log file prefix
	 * 
	 * @return A prefix string like 'xxrequest' - should never be null
	 */
	public abstract String getLogFilePrefix();

	/**
	 * The name of the log file to which data will be stored and appended to
	 */
	protected String m_logFileName;
}
