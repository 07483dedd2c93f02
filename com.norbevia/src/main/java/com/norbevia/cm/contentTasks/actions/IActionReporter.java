package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.server.CMException;

/**
 * Interface for objects that report successes and failures. Depending on implentation, reporting may be delayed or
 * performed immediately.
 * 
 */
public interface IActionReporter
{

    /**
     * Report success on the given search path with no details.
     * 
     * @param searchPath
     *            the search path used to report success.
     * @param messageId
     *            message id.
     * @throws CMException
     *             an error occurred.
     */
    void reportSuccess(String searchPath, String messageId) throws CMException;

    /**
     * Report success for the given search path and add details.
     * 
     * @param searchPath
     *            the search path used to report success.
     * @param details
     *            action details
     * @throws CMException
     *             an error occurred.
     */
    void reportSuccess(String searchPath, CMException.Parm[] details) throws CMException;

    /**
     * Report failure on the given search path with no details.
     * 
     * @param searchPath
     *            the search path used to report failure.
     * @param cause
     *            cause of the failure.
     * @param messageId
     *            message id of the failure.
     * @throws CMException
     *             an error has occurred.
     */
    public void reportFailure(String searchPath, Throwable cause, String messageId) throws CMException;

    /**
     * Report failure on the given search path and add details.
     * 
     * @param searchPath
     *            the search path used to report failure.
     * @param details
     *            action details
     * @throws CMException
     *             an error has occurred.
     */
    public void reportFailure(String searchPath, CMException.Parm[] details) throws CMException;

    /**
     * Report failure on the given search path and add details.
     * 
     * @param searchPath
     *            the search path used to report failure.
     * @param cause
     *            cause of the failure.
     * @param messageId
     *            message id.
     * @throws CMException
     *             an error has occurred.
     */
    public void reportFailureThrowable(String searchPath, Throwable cause, String messageId) throws CMException;

    /**
     * Report failure on the given search path , with cause and add details.
     * 
     * @param searchPath
     *            the search path used to report failure.
     * @param cause
     *            cause of the failure.
     * @param details
     *            action details
     * @throws CMException
     *             an error has occurred.
     */
    public void reportFailureThrowable(String searchPath, Throwable cause, CMException.Parm[] details) throws CMException;

    /**
     * Get the total successes and failures message.
     * 
     * @param defaultMessageId
     *            the message id is used to provide diagnostic information if there were no failures and the successes
     *            count was zero.
     * @return Message string.
     */
    String getTotalSuccessAndFailuresMessage(String defaultMessageId);

    /**
     * Get success count.
     * 
     * @return success count.
     */
    long getSuccessCounter();

    /**
     * Get failure count.
     * 
     * @return failure count.
     */
    long getFailureCounter();

    /**
     * Reset the success counter.
     */
    void resetSuccessCounter();

    /**
     * Reset the failure counter.
     */
    void resetFailureCounter();

}
