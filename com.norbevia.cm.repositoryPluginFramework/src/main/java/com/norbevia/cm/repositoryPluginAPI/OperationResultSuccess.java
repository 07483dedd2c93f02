package com.norbevia.cm.repositoryPluginAPI;

/**
 * A simple implementation of the {@link OperationResult} for indicating that an operation was
 * successful.
 *
 */
public class OperationResultSuccess extends BaseOperationResult {
	/**
	 * This class has no way to pass a message, so hasMessage is false unless a subclass sets msg.
	 */
	public boolean isSuccess() {
		return true;
	}
}
