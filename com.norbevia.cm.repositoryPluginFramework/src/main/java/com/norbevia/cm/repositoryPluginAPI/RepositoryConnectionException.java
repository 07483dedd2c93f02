package com.norbevia.cm.repositoryPluginAPI;

import com.norbevia.cmutils.messages.Message;

/**
 * Thrown when communication with a repository fails.
 *
 */
public class RepositoryConnectionException extends RepositoryException {
	/**
	 * @param message
	 *   The message to be presented to the caller
	 */
	public RepositoryConnectionException(Message message) {
		// Only a Message can be given, so there is no constructor that records a cause.
		super(message);
	}
}
