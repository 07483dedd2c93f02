/*
 * Adds objects to a delete workflow, named "delete" unless a subclass passes another name. Objects
 * listed as protected in the task context go to executeProtectedObject instead, which by default
 * does nothing, so they are left alone and not reported.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.ITaskContext;
import com.norbevia.cm.server.CMException;

import java.util.Map;

public class AddToDeleteWorkflowAction extends AddToWorkflowAction {

	public AddToDeleteWorkflowAction(ITaskContext taskContext, IActionReporter actionReporter) {
		this("delete", taskContext, actionReporter);
	}

	protected AddToDeleteWorkflowAction(String workflowName,
			ITaskContext taskContext, IActionReporter actionReporter) {
		super(workflowName, taskContext, actionReporter);
	}
	
	@Override
	public void execute(String objectSearchPath) throws CMException{
		if (isProtectedObject(objectSearchPath)){
			executeProtectedObject(objectSearchPath);
		}else{
			super.execute(objectSearchPath);
		}
	}

	protected void executeProtectedObject(String objectSearchPath) throws CMException{
		// do nothing
	}
	
	
	private boolean isProtectedObject(String objectSearchPath) {
		Map<String, String> protectedObjects = getTaskContext().getProtectedObjects();
		if (protectedObjects == null){
			return false;
		}		
		// An object is protected when its search path maps to a non-null value. A null map means
		// no object is protected.
		return protectedObjects.get(objectSearchPath) != null;
	}	
	
}
