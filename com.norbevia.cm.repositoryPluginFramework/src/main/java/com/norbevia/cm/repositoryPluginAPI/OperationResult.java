package com.norbevia.cm.repositoryPluginAPI;

/**
 * The result of an operation on a repository, with an optional message
 * that can be provided to the user.
 *
 */
public interface OperationResult {
	/**
	 * @return
	 *   <CODE>true</CODE> iff the operation was successful.
	 */
	boolean isSuccess();

	/**
	 * @return
	 *   An optional {@link RepositoryMessage}
	 */
	RepositoryMessage getMessage();

	/**
	 * @return
	 *   <CODE>true</CODE> iff this result provides a message.
	 */
	boolean hasMessage();
}
