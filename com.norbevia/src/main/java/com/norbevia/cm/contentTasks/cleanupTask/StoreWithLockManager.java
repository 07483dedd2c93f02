package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.store.CMStore;

/**
 * The storeWithLockManager object encapsulates the CMStore and ICMLockManager
 * for convenience. CMStore is used to execute methods against the store and
 * ICMlockManager manages store locks.
 */
public class StoreWithLockManager implements IStoreWithLockManager {

	private final CMStore store;
	private final ICMLockManager lockManager;

	/**
	 * Constructor.
	 * 
	 * @param store
	 *            the content store
	 * @param lockManager
	 *            the lock manager
	 */
	public StoreWithLockManager(CMStore store, ICMLockManager lockManager) {
		// No validation; nulls are stored as given.
		this.store = store;
		this.lockManager = lockManager;
	}

	/**
	 * Gets the store from the storeWithLockManager
	 * 
	 * @return the content store
	 */
	public CMStore getStore() {
		return store;
	}

	/**
	 * Gets the lock manager from the storeWithLockManager
	 * 
	 * @return the lock manager
	 */
	public ICMLockManager getLockManager() {
		return lockManager;
	}

}
