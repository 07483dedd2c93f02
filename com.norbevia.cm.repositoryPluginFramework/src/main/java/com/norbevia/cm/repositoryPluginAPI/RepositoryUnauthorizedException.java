package com.norbevia.cm.repositoryPluginAPI;

import com.norbevia.cmutils.messages.Message;

/**
 * An exception that represents an inability to access a resource because the user did not
 * authenticate with the resource or has a user that is invalid to access the resource (or
 * the resource is simply protected from them).
 *
 */
public class RepositoryUnauthorizedException extends RepositoryException {
	/**
	 * @param message
	 *   The detail message
	 */
	public RepositoryUnauthorizedException(Message message) {
		// Only a Message can be given. Callers can catch this type separately from other
		// RepositoryException failures to tell access problems apart.
		super(message);
	}
}
