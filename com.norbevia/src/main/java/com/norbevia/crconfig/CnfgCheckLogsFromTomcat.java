/*
 * Follows a log file from a background daemon thread, polling every 500 ms and reading only the
 * bytes added since the previous poll. Each line containing SEVERE or ERROR is formatted into a
 * message and sent to the feedback as an error. The read offset is the only state kept between
 * polls.
 */
package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * While the service starts, follows the log of its servlet container (../logs/tomcat.log) and
 * shows the errors written to it as details of the running task. Runs until interrupted.
 */
public class CnfgCheckLogsFromTomcat extends Thread
{
	private static final String TOMCAT_LOG = "../logs/tomcat.log";
	private static final int POLL_INTERVAL = 500;

	private ICnfgFeedback m_feedback;
	private String m_sAction;

	public CnfgCheckLogsFromTomcat(ICnfgFeedback feedback, String sAction)
	{
		super("CnfgCheckLogsFromTomcat-" + sAction);
		setDaemon(true);
		m_feedback = feedback;
		m_sAction = sAction;
	}

	public void run()
	{
		File log = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(TOMCAT_LOG));
		// Starting at the current length skips what the log held before the thread began, so only
		// lines written during the action are reported.
		long offset = log.length();
		try
		{
			while (!isInterrupted())
			{
				sleep(POLL_INTERVAL);
				// A length below the offset means the file was truncated or replaced, so reading
				// restarts from its beginning.
				if (log.length() < offset)
					offset = 0;
				if (log.length() == offset)
					continue;
				RandomAccessFile in = new RandomAccessFile(log, "r");
				try
				{
					in.seek(offset);
					for (String sLine = in.readLine(); sLine != null; sLine = in.readLine())
					{
						if (sLine.indexOf("SEVERE") >= 0 || sLine.indexOf("ERROR") >= 0)
						{
							Object[] args = { sLine };
							m_feedback.showError(CnfgResource.getMessage("Message.application.Tomcat.error", args));
						}
					}
					offset = in.getFilePointer();
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (InterruptedException e)
		{
			// the action ended
		}
		catch (IOException e)
		{
			// Any I/O failure ends the thread, and no further lines are reported for this action.
			if (CnfgLog.isDebugEnabled())
				CnfgLog.debug("CnfgCheckLogsFromTomcat(" + m_sAction + ") - " + e.getMessage());
		}
	}
}
