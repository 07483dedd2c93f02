package com.norbevia.cm.repositoryPluginAPI;

/**
 * An implementation of {@link OperationResult} to indicate that the operation has failed
 * and report the details to the user, as provided by an {@link RepositoryMessage}.
 *
 */
public class OperationResultFailure extends BaseOperationResult {
	/**
	 * The message may be null, in which case hasMessage returns false even though the operation
	 * failed.
	 */
	public OperationResultFailure(RepositoryMessage msg) {
		super(msg);
	}

	public boolean isSuccess() {
		return false;
	}
}
