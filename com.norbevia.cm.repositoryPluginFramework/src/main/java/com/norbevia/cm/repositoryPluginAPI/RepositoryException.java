package com.norbevia.cm.repositoryPluginAPI;

import com.norbevia.cm.repositoryPluginFramework.RepositoryPluginErrors;
import com.norbevia.cmutils.messages.CheckedException;
import com.norbevia.cmutils.messages.Message;
import com.norbevia.cmutils.messages.Resource;

/**
 * The base exception thrown by repository plugins.  
 *
 */
public class RepositoryException extends CheckedException {
	/**
	 * @param message
	 *   The detail message
	 */
	public RepositoryException(String message) {
		super(message);
	}

	/**
	 * @param msgId
	 *   The id of the detail message
	 */
	public RepositoryException(Resource.Id msgId) {
		super(msgId);
	}
	
	/**
	 * @param message
	 *   The detail message
	 */
	public RepositoryException(Message message) {
		super(message);
	}
	
	/**
	 * @param msgId
	 * @param cause
	 */
	public RepositoryException(Resource.Id msgId, Throwable cause) {
		super(msgId, cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public RepositoryException(Message message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 *   The non-NLS detail message
	 * @param cause
	 *   The original {@link Throwable} cause
	 */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 *   The original {@link Throwable} cause
	 */
	public RepositoryException(Throwable cause) {
		super(cause);
	}

	/**
	 * Every instance, including every subclass that does not override this method, reports the
	 * same generic repository error code, whatever message or cause it was built with.
	 */
	public Resource.Id getCode()
	{
		return RepositoryPluginErrors.REP_API.repositoryError;
	}
}
