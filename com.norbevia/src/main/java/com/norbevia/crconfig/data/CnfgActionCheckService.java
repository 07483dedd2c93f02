/*
 * Action that holds back a configuration step while the service known to ServiceManager is
 * running, using one task created by getTasks. load reads only the common action attributes, and
 * undo does nothing. Label, description, help and error text come from the inherited values, with
 * resource messages used when those are null.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;

import java.util.ArrayList;

import org.dom4j.Element;

public class CnfgActionCheckService extends CnfgActionOld
{
	public void load(Element elem)
	{
		loadCommon(elem);
	}
		
	public void undo(ArrayList errorList)
	{			
	}
	
	/**
	 * Returns a single task that reports an error and fails while the service is running.
	 */
	public ICnfgTask[] getTasks(ArrayList paramList, ICnfgFeedback feedback)
	{
		ICnfgTask[] tasks = new ICnfgTask[1];
		tasks[0] = new CnfgTask()
		{
			public String getLabel() { return CnfgResource.getMessage("Message.actioncheckservice.taskname"); }
			public String getDescription() { return CnfgResource.getMessage("Message.actioncheckservice.tasktext"); }
			// Mandatory is read from the enclosing action each time it is asked for.
			public boolean isMandatory() { return CnfgActionCheckService.this.m_bMandatory; }
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				boolean bIsRunning = ServiceManager.isRunning();
				if( bIsRunning )
				{												
					// The message is the action's error text, then a line made of " - " and the
					// service name.
					StringBuffer sMsg = new StringBuffer(CnfgActionCheckService.this.getErrorMessage()).append("\n - ").append(ServiceManager.getName()).append("\n");
					feedback.showError(sMsg.toString());
				}
				// Success means the service is stopped; a running service fails the task after the
				// error is shown.
				return !bIsRunning;
			}				
		};
		return tasks;			
	}	
	
	public String getLabel()
	{
		String s = super.getLabel();
		if( s==null )
			return CnfgResource.getMessage("Message.actioncheckservice.actionlabel");
		return s;
	}
	
	public String getDesc()
	{
		String s = super.getDesc();
		if( s==null )
			return CnfgResource.getMessage("Message.actioncheckservice.actiondesc");
		return s;
	}
	
	public String getHelp()
	{
		String s = super.getHelp();
		if( s==null )
			return CnfgResource.getMessage("Message.actioncheckservice.actionhelp");
		return s;
	}
	
	public String getErrorMessage()
	{
		String s = super.getErrorMessage();
		if( s==null )
			return CnfgResource.getMessage("Message.actioncheckservice.taskerror");
		return s;
	}	
}
