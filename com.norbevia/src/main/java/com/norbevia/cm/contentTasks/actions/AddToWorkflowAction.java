/*
 * Puts one object at a time on a named workflow through the queue manager and reports each outcome
 * to the action reporter. Success and failure messages carry the object path and the workflow
 * name, and failures also carry the exception. A failure is reported and then thrown on, so the
 * caller sees it too.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueManager;
import com.norbevia.cm.contentTasks.cleanupTask.CleanupTaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskContext;
import com.norbevia.cm.dbstore.ICMDbConnection;
import com.norbevia.cm.dbstore.ICMDbStore;
import com.norbevia.cm.queues.CMQueueManager;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;

/**
 * This content action adds objects to the specified workflow
 */
public class AddToWorkflowAction extends TaskObjectAction {
	
	private String workflowName;
	private IActionReporter actionReporter;
	
	public AddToWorkflowAction(String workflowName, ITaskContext taskContext, IActionReporter actionReporter) {
		super(taskContext);
		this.workflowName = workflowName;
		this.actionReporter = actionReporter;
	}
	
	/**
	 * Add the specified object to the workflow. Failures are reported to the action reporter
	 * and rethrown.
	 */
	@Override
	public void execute(String objectSearchPath) throws CMException {

		try {	
			// When doCreateSimulatedException returns true for the cleanup-task setting and this
			// workflow name, an exception is thrown before anything is queued. It then goes
			// through the failure handling below.
			if(simulatedException.doCreateSimulatedException(AdvancedSettings.CLEANUPTASKTESTVARIABLE, workflowName)) {
				simulatedException.throwNewSimulatedException(toString());
			}
			getQueueManager().put(getStore(), objectSearchPath, workflowName, null);
			actionReporter.reportSuccess("cmAddToFlowSuccessMessage", createSuccessParamters(objectSearchPath));
		} catch (com.norbevia.cm.server.CMException ce) {
			actionReporter.reportFailure("cmAddToFlowFailureMessage", createErrorParamters(objectSearchPath, ce));
			throw ce;
		} catch (Throwable t) {
			actionReporter.reportFailureThrowable("cmAddToFlowFailureMessage", t, createErrorParamters(objectSearchPath, t));
			throw new CMException(t, "cmAddToFlowFailureMessage");
		}finally{
			// Runs on success and on failure alike, so the counter goes up once per call.
			simulatedException.incrementCounter();
		}	 
	}
	
	private CMException.Parm[] createSuccessParamters(String objectSearchPath){
		CMException.Parm[] parms = {
				new CMException.Parm("OBJECT", objectSearchPath),
				new CMException.Parm("WORKFLOW", workflowName) };
		return parms;
	}
	
	private CMException.Parm[] createErrorParamters(String objectSearchPath, Throwable t){
		CMException.Parm[] parms = {
				new CMException.Parm("OBJECT", objectSearchPath),
				new CMException.Parm("WORKFLOW", workflowName),
				new CMException.Parm("EXCEPTION",t)};
		return parms;
	}	

	protected ICMQueueManager getQueueManager() {
		return CMQueueManager.getManager();
	}
	
	@Override
	protected CleanupTaskContext getTaskContext(){
		return (CleanupTaskContext)super.getTaskContext();
	}
	
	@SuppressWarnings("unused")
	private ICMDbConnection getConnection() throws CMException {
		ICMDbStore dbStore = (ICMDbStore) getStore();
		return dbStore.getICMDbConnection();
	}
}
