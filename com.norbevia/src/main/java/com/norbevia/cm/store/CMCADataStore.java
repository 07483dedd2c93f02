/*
 * Defines a key-to-bytes data store whose single process-wide instance is created lazily from a
 * class named in configuration. get returns the instance, loading it on first use.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;

import java.util.Vector;

public abstract class CMCADataStore
{
    public abstract byte[] getData(String key) throws CMCADataStoreException;

    public abstract void addData(String key, byte[] data) throws CMCADataStoreException;

    public abstract boolean updateData(String key, byte[] data) throws CMCADataStoreException;

    public abstract boolean deleteData(String key) throws CMCADataStoreException, CMException;

    public abstract String[] getAllDataKeys() throws CMCADataStoreException;

    public abstract void setData(String key, byte[] data) throws CMCADataStoreException;

    public abstract boolean isInitialized();
	
    /**
     * Volatile so that a fully constructed instance published by loadStore is visible to threads
     * reading it in get without a lock.
     */
    private static volatile CMCADataStore store_;
    
    public static CMCADataStore get() throws CMCADataStoreException
    {
        if (store_ == null)
        {
            loadStore();
        }
        return store_;
    }

    /**
     * Synchronized and re-checked so that concurrent first calls create only one instance.
     */
    private static synchronized void loadStore() throws CMCADataStoreException
    {
        if (store_ != null)
        {
            return;
        }

        String storeClassName = ConfigurationFactory.getConfig().getInternalProp("CMCAStoreClass");
        // A missing or blank CMCAStoreClass property fails with error code 5, before any class is
        // loaded.
        if (storeClassName == null || storeClassName.trim().length() == 0)
        {
            throw new CMCADataStoreException(5);
        }

        try
        {
            // Loads the class by name and calls its no-argument constructor. Any failure is
            // wrapped with error code 6, including a class that is not a CMCADataStore.
            Class storeClass = Class.forName(storeClassName);
            store_ = (CMCADataStore) storeClass.newInstance();
        }
        catch (Exception ex)
        {
            throw new CMCADataStoreException(6, ex);
        }
    }

    public abstract Vector<Object> getAllData() throws CMCADataStoreException;

    public abstract Integer freshness() throws CMCADataStoreException;

    protected CMCADataStore()
    {
    }
}
