package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CnfgActionEngine;
import com.norbevia.crconfig.data.ICnfgAction;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The action client of the console (silent) mode. It writes what the tasks report to the
 * response file as rows TYPE, "[task]", "message" (TYPE is EXEC, SUCCESS, ERROR, WARNING or
 * INFO). Nobody can be asked: confirmations are given and prompts get their default answer.
 */
public class CnfgConsoleClient implements CnfgActionClient
{
	private OutputStreamWriter m_sw;
	private ICnfgTask m_currentTask;
	private int m_numFailedTasks;
	private ICnfgFeedback m_feedback = new ConsoleFeedback();

	public CnfgConsoleClient(OutputStreamWriter sw)
	{
		m_sw = sw;
	}

	private synchronized void write(String sType, ICnfgTask task, String sMessage)
	{
		String sTask = (task != null) ? task.getLabel() : "main";
		try
		{
			// Each row is flushed at once, so the response file is complete up to the last task
			// even if the run stops.
			m_sw.write(sType + ", \"[" + sTask + "]\", \"" + sMessage + "\"\n");
			m_sw.flush();
		}
		catch (IOException e)
		{
			CnfgLog.error(e);
		}
	}

	public boolean initialize(ICnfgAction action, ICnfgTask[] tasks)
	{
		m_numFailedTasks = 0;
		m_currentTask = null;
		return true;
	}

	public void begin()
	{
	}

	public void end()
	{
		m_currentTask = null;
	}

	public void cancel()
	{
	}

	public ICnfgFeedback getFeedback()
	{
		return m_feedback;
	}

	public void setCancellable(boolean cancellable)
	{
	}

	public void updateTaskStatus(ICnfgTask task, int status)
	{
		// Only the CURRENT status sets the task that later feedback messages are tagged with; any
		// other status value writes nothing.
		if (status == CnfgActionEngine.TASK_STATUS_CURRENT)
		{
			m_currentTask = task;
			write("EXEC", task, task.getDescription());
		}
		else if (status == CnfgActionEngine.TASK_STATUS_COMPLETED)
		{
			write("SUCCESS", task, CnfgResource.getMessage("Message.silent.status.success"));
		}
		else if (status == CnfgActionEngine.TASK_STATUS_FAILED)
		{
			// Optional tasks that fail are written as WARNING but still count as failed.
			m_numFailedTasks++;
			write(task.isMandatory() ? "ERROR" : "WARNING", task, CnfgResource.getMessage("Message.silent.status.failure"));
		}
		else if (status == CnfgActionEngine.TASK_STATUS_CANCELLED)
		{
			write("WARNING", task, CnfgResource.getMessage("Message.task.cancel"));
		}
	}

	public void lastTaskDisabled()
	{
	}

	public void setTasksLeft(int tasksLeft)
	{
	}

	/**
	 * The console cannot wait for a choice: the paused action (a start after failed tests) ends.
	 */
	public void setEnginePaused(boolean paused)
	{
		// A resume is never reported because the engine is not resumed from here.
		if (paused)
			write("ERROR", m_currentTask, CnfgResource.getMessage("Message.checkTestResults.abort"));
	}

	public void setEngine(CnfgActionEngine engine)
	{
	}

	public int getNumberOfFailedTasks()
	{
		return m_numFailedTasks;
	}

	private class ConsoleFeedback implements ICnfgFeedback
	{
		public void showError(String message)
		{
			write("ERROR", m_currentTask, message);
		}

		public void showInformational(String message)
		{
			write("INFO", m_currentTask, message);
		}

		public void showWarning(String message)
		{
			write("WARNING", m_currentTask, message);
		}

		public void invalidateParameter(String parameterPath)
		{
		}

		public boolean promptForConfirmation(String message)
		{
			write("INFO", m_currentTask, message);
			// Nobody can answer in console mode, so every confirmation counts as given.
			return true;
		}

		/**
		 * @return the prompt's default answer (its default element), "0" if it names none
		 */
		public String prompt(String promptSpec)
		{
			try
			{
				// The spec is XML whose root may hold a default element, e.g. a default of "1" is
				// returned as "1".
				Element def = DocumentHelper.parseText(promptSpec).getRootElement().element("default");
				if (def != null && def.getTextTrim().length() > 0)
					return def.getTextTrim();
			}
			catch (DocumentException e)
			{
				// An unparsable spec is logged and gets "0" like a spec without a default.
				CnfgLog.error(e);
			}
			return "0";
		}
	}
}
