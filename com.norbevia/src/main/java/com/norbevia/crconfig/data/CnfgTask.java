package com.norbevia.crconfig.data;

import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.crconfig.ICnfgTaskPrompt;

/**
 * A class that implements the ICnfgTask interface.
 * Delegates to a wrapped task when one is set.
 */
public class CnfgTask implements ICnfgTask 
{
	/**
	 * The wrapped task, if any. When it is null, the methods below fall back to defaults: not
	 * mandatory, no prompts, empty label and description, and a run that succeeds.
	 */
	ICnfgTask m_task = null;
	Boolean   m_mandatory = null;
	protected int m_status;
	
	public CnfgTask()
	{
	}
	
	public CnfgTask(ICnfgTask task)
	{
		m_task = task;	
	}
	
	/**
	 * Returns whether this task should run even if an error occurred with the previous
	 * task.  In other words, is the task mandatory to execute regardless of whether a 
	 * previous task succeeded?
	 * 
	 * @return boolean true if this task is mandatory.  Otherwise returns false.
	 */
	public boolean isMandatory()
	{
		// An explicit setMandatory value takes precedence over the wrapped task's own setting.
		if(m_mandatory != null)
			return m_mandatory;
		else if (m_task != null)
			return m_task.isMandatory();
		else
			return false;
	}

	/**
	 * Sets the mandatory flag for this task.
	 */
	public void setMandatory(boolean bMandatory)
	{
		m_mandatory = new Boolean(bMandatory);
	}
	
	/**
	 * If the task requires user interaction....
	 * @return ICnfgTaskPrompt[] Returns an array of ICnfgTaskPrompt objects that 
	 *         are used to interact with the user in real time.  If user interaction 
	 *         is not required, then the method returns null.
	 */
	 public ICnfgTaskPrompt[] getPrompts()
	 {
	 	if (m_task != null)
	 		return m_task.getPrompts();
	 	return null;
	 }
	 
	 /**
	  * If cancellation is not supported for this task, then this method
	  * should not be overriden.
	  *
	  * If the task is cancelled (presumably by another application thread),
	  * then the task should check for cancellations where it can and throw
	  * an exception.
	  *
	  */
	 public void cancel(ICnfgFeedback feedback) throws Exception
	 {
	 	if (m_task != null)
	 		m_task.cancel(feedback);
	 }
	 
	 /**
	  * Status is kept locally and is never passed to the wrapped task.
	  */
	 public int getStatus()
	 {
	 	return m_status;
	 }
	 
	 public void setStatus(int status)
	 {
	 	m_status = status;
	 }
	 
	 /**
	  * @return String Returns a label representation of the task.
	  */
	 public String getLabel()
	 {
	 	if (m_task != null)
	 		return m_task.getLabel();
	 	else
	 		return "";
	 }
  
	 /**
	  * @return String Returns a description representation of the task.
	  */
	 public String getDescription()
	 {
	 	if (m_task != null)
	 		return m_task.getDescription();
	 	else
	 		return "";
	 }
  
	 /**
	  * This is the main method that Crconfig will call to perform the actual
	  * work.
	  *
	  * @return boolean Returns true if the task was successful and false if an
	  * error occurred.  The method can also throw an exception to indicate error
	  * conditions as well.
	  */
	 public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
	 {
	 	// With no wrapped task, run reports success without doing any work.
	 	if (m_task != null)
	 		return m_task.run(args, feedback);
	 	else
	 		return true;
	 }
}
