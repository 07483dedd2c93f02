package com.norbevia.cm.repositoryPluginAPI;

/**
 * This is a base class for implementations of the {@link OperationResult}
 * interface as a convenience. It provides implementation of both
 * methods dealing with {@link RepositoryMessage}.
 *  
 */
public abstract class BaseOperationResult implements OperationResult {
	/**
	 * Null means no message. hasMessage tests this field, so subclasses that assign it change what
	 * callers see.
	 */
	protected RepositoryMessage msg = null;

	public BaseOperationResult() { }

	/**
	 * A null msg is accepted and leaves the result with no message.
	 */
	public BaseOperationResult(RepositoryMessage msg) {
		this.msg = msg;
	}

	public RepositoryMessage getMessage() {
		return msg;
	}

	public boolean hasMessage() {
		return msg != null;
	}
}
