package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.store.CMStore;

/** This interface is used for indicating a valid CMStore with its CMLockManager */
public interface IStoreWithLockManager
{
    /**
     * The store and lock manager are supplied together.
     */
    public CMStore getStore();

    public ICMLockManager getLockManager();
}
