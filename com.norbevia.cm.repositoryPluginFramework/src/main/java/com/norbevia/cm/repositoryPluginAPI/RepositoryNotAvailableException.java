package com.norbevia.cm.repositoryPluginAPI;

import com.norbevia.cmutils.messages.Message;

/**
 * Thrown when a repository cannot be reached or is not available.
 *
 */
public class RepositoryNotAvailableException extends RepositoryException {
	/**
	 * @param message
	 *   The detail message
	 */
	public RepositoryNotAvailableException(Message message) {
		// Only a Message can be given, so there is no constructor that records a cause.
		super(message);
	}
}
