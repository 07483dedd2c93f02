package com.norbevia.cm.server;

import com.norbevia.cm.store.CMStore;

/**
 * The retention hooks here do nothing, so retention work runs inside whatever transaction the
 * caller holds; subclasses can override them with beginTransaction and commitTransaction to split
 * the work.
 */
public class RequestTransactionManager implements IRequestTransactionManager {

	private CMStore store;
	
	public RequestTransactionManager(CMStore store) {
		this.store = store;
	}
	
	@Override
	public void beginExecutingRetentionRule() throws CMException {
		// Allows the transaction to be overridden
		// So that it can perform an operation in multiple transactions if needed
	}

	@Override
	public void commitExecutingRetentionRule() throws CMException {
		// Allows the transaction to be overridden
		// So that it can perform an operation in multiple transactions if needed
	}

	@Override
	public void beginUpdatingExpirationTime() throws CMException {
		// Allows the transaction to be overridden
		// So that it can perform an operation in multiple transactions if needed
	}

	@Override
	public void commitUpdatingExpirationTime() throws CMException {
		// Allows the transaction to be overridden
		// So that it can perform an operation in multiple transactions if needed
	}
	
	protected void beginTransaction() throws CMException {
		store.beginTransaction();
	}
	
	protected void commitTransaction() throws CMException {
		store.commitTransaction();
	}

}
