package com.norbevia.cm.backgroundTask;

/**
 * This provides synchronization of execution for two or more independent workers of a background task (e.g.
 * between the parent and child tasks or between multiple child tasks). This is instantiated with some usage
 * contract per activating object (e.g. worker or studio task) and used by the activating and activated
 * objects.
 * 
 * The general usage contract of the a synchronizer by an activated object (depending on synchronizer implementation):
 *    - startExecution allows the task to be executed as soon as the associated task becomes activated
 *    - awaitCompletion halts execution of the task until it gets the activation triggered by the associated activator
 *    - finishExecution can be invoked at any point during the execution to signal the completion of the task to its
 *      activator 
 * 
 * The general usage contract of the a synchronizer by an activator (depending on synchronizer implementation):
 *    - awaitCompletion halts processing at the activator until the activated gets completed
 *    - startExecution activates the corresponding activated task and expects eventually an 
 *      invocation of finishExecution through one of the activated tasks 
 */ 
public interface IBackgroundTaskWorkerExecutionSynchronizer {
    
    /**
     * Awaits completion of an activated task with which this synchronizer is associated
     */
    public void awaitCompletion();
    
    /**
     * Signals start of execution of an activated task with which this synchronizer is associated
     */
    public void startExecution();
    
    /**
     * Signals completion of an activated task with which this synchronizer is associated
     */
    public void finishExecution();
}
