/*
 * Provides a single process-wide key-to-bytes store whose concrete subclass is named by the
 * internal configuration property CMCryptoStoreClass and created by reflection on first use.
 * Subclasses supply the storage operations, while get() and loadStore() together make sure only
 * one instance is ever assigned.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;

public abstract class CMCryptoDataStore {
	private static volatile CMCryptoDataStore store_;
	
	public abstract byte[] getData(String key) throws CMCryptoDataStoreException;
	
	public abstract void addData(String key, byte[] data) throws CMCryptoDataStoreException;
	
	public abstract boolean updateData(String key, byte[] data) throws CMCryptoDataStoreException;
	
	public abstract boolean deleteData(String key) throws CMCryptoDataStoreException, CMException;
	
	public abstract String[] getAllDataKeys() throws CMCryptoDataStoreException;

	public abstract void setData(String key, byte[] data)
			throws CMCryptoDataStoreException;
	
	public abstract boolean isInitialized();
	
	public static CMCryptoDataStore get() throws CMCryptoDataStoreException {
		// Fast path without locking; the volatile field makes a store set by another thread
		// visible here.
		if (store_ == null) {
			loadStore();
		}
		
		return store_;
	}
	
	private synchronized static void loadStore() throws CMCryptoDataStoreException {
		// Rechecked under the class lock because another thread may have loaded the store after
		// the unlocked check in get().
		if (store_ != null) {
			return; 
		}
		
		String storeClassName = ConfigurationFactory.getConfig().getInternalProp("CMCryptoStoreClass");
		
		if (storeClassName == null || storeClassName.trim().length() == 0) {
			throw new CMCryptoDataStoreException(5);
		}
		
		try {
			Class storeClass = Class.forName(storeClassName);
			
			// Needs an accessible no-argument constructor; a missing class, a class that is not a
			// CMCryptoDataStore, or a failing constructor all end up as code 6.
			store_ = (CMCryptoDataStore)storeClass.newInstance();
		} catch (Exception ex) {
			throw new CMCryptoDataStoreException(6, ex);
		}
	}
	
	protected CMCryptoDataStore() {
	}
}
