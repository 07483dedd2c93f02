/*
 * Sends unprotected objects to the "archiveAndDelete" workflow through the inherited delete logic,
 * and sends protected objects to the "archive" workflow instead. Both paths report to the same
 * action reporter.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.ITaskContext;
import com.norbevia.cm.server.CMException;

public class AddToArchiveAndDeleteWorkflowAction extends AddToDeleteWorkflowAction {
	
	protected AddToWorkflowAction addToArchiveFlow;	
			
	public AddToArchiveAndDeleteWorkflowAction(ITaskContext taskContext, IActionReporter actionReporter) {
		super("archiveAndDelete", taskContext, actionReporter);
		this.addToArchiveFlow = new AddToWorkflowAction("archive", taskContext, actionReporter);		
	}
	
	@Override
	protected void executeProtectedObject(String objectSearchPath) throws CMException{
		addToArchiveFlow.execute(objectSearchPath);		
	}	
}
