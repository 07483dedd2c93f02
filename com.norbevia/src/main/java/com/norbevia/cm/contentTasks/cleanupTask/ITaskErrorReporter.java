package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.contentTasks.actions.IActionReporter;
import com.norbevia.cm.server.CMException;

/**
 * In the context of a {@link ITaskContext} provides methods for reporting task success or failure
 */

public interface ITaskErrorReporter
{
    /** report a task step success with the provided MessageKey */
    public void reportSuccess(String messageKey, CMException.Parm[] params) throws CMException;
    
    /** report a task step success with the provided MessageKey */
    public void reportSuccess(String messageKey, String description) throws CMException;
    
    /** report a task step failure with the provided MessageKey */
    public void reportFailure(String messageKey, Throwable cause, String description) throws CMException;    
    
    /** report a task step failure with the provided MessageKey */
    public void reportFailureThrowable(String messageKey, Throwable cause, String description) throws CMException;        
    
    /** report a task error for the caught exception with the provided description */
    public void reportTaskError(CMException caughtEx, String description) throws CMException;
    
    /** report a task step failure with the provided MessageKey */
    public void reportTaskError(String messageKey, String funcName, CMException.Parm[] params) throws CMException;
    
    /** report a task step failure with the provided MessageKey */
    public void reportTaskErrorThrowable(String messageKey, String funcName, CMException.Parm[] params, Throwable throwable) throws CMException;
    
    /** add this action reporter to the current context */
    public void addActionReporter(IActionReporter actionReporter);
}
