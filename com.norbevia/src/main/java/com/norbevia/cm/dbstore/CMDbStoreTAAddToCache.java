/*
 * Defers cache work for an object added inside a transaction. On commit, each non-null data file
 * is flushed, a recorded size of zero is replaced by the file's length, and the file path is
 * registered in the temp-file cache under a key built from the object ID and the property at the
 * same index. On rollback, the object is removed from the cache or its CMID is discarded, and any
 * temp files cached under the object's property keys are released and removed.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.RequestFileAttachment;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cmutils.tempcache.CMTempFile;

import java.io.File;

/**
 * Allows cache delayed add operations in non-object transactions
 */
public class CMDbStoreTAAddToCache implements CMDbStoreTransactionAction
{
	private CMDbStore store_;

	private int objectID_;

	private CMProperty[] properties_;

	private RequestFileAttachment[] dataFiles_;

	/**
	 * decrypted sizes of the data files
	 */
	private Long[] decryptedDataSizes_;

	public CMDbStoreTAAddToCache(CMDbStore store, int newObjectID,
			CMProperty[] properties, RequestFileAttachment[] dataFiles,
			Long[] decryptedDataSizes)
	{
		store_ = store;
		objectID_ = newObjectID;
		properties_ = properties;
		dataFiles_ = dataFiles;
		decryptedDataSizes_ = decryptedDataSizes;
	}

	/**
	 * properties_ and decryptedDataSizes_ must have at least as many entries as dataFiles_, and
	 * every size must be non-null where its file is non-null, since each is read at the same
	 * index.
	 */
	@Override
	public void commit()
	{
		// Commit phase 2, register the files in the cache
		for (int i = 0; i < dataFiles_.length; i++)
		{
			if (dataFiles_[i] != null)
			{
				dataFiles_[i].flush();
				// Take the size from the file when none was recorded
				if (decryptedDataSizes_[i].intValue() == 0
						&& dataFiles_[i] != null)
				{
					File f = new File(dataFiles_[i]
							.getFilePath());
					decryptedDataSizes_[i] = new Long(f.length());
				}
				// False is passed as the add call's lock-and-return flag.
				boolean bLockAndReturn = false;
				Object key = CMDbStoreFactory.tempfileCache_
						.getNewTempFileCacheKey(objectID_, properties_[i]);
				CMDbStoreFactory.tempfileCache_.add(key, dataFiles_[i]
						.getFilePath(), bLockAndReturn);
			}
		}
	}

	@Override
	public void rollback()
	{
		try
		{
			CMCache cache = store_.getCache();
			// When the setting is on, the connection's last exception code picks the action: the
			// constraint-violation and rollback codes discard the CMID, and any other code deletes
			// the cached object.
			if (AdvancedSettings.DISCARDCMIDONERROR)
			{
				final CMDbConnection dbConn = store_.getConnection();
				final CMException dbEx = dbConn.getException();
				final String dbCode = (dbEx != null) ? (dbEx.getCode()) : ("");
				if (dbCode != "cmDatabaseConstraintViolation"
						&& dbCode != "cmDatabaseRollback")
				{
					cache.CMCacheDeleteObject(objectID_);
				}
				else
				{
					cache.discardCMID(objectID_);
				}
			}
			else
				cache.CMCacheDeleteObject(objectID_);

			// now remember to clean any temp files/properties we have created
			// during add property!
			for (int i = 0; i < properties_.length; i++)
			{
				// Builds the key the same way commit does, so each property's temp file can be
				// found and released.
				Object key = CMDbStoreFactory.tempfileCache_
						.getNewTempFileCacheKey(objectID_, properties_[i]);
				CMTempFile tempfile = CMDbStoreFactory.tempfileCache_
						.get(key);
				if (tempfile != null)
				{
					tempfile.release();
					CMDbStoreFactory.tempfileCache_.remove(key);
				}
			}
		}
		catch (CMException ex)
		{
			// The cache failure is logged and not rethrown, so rollback itself never throws
			// CMException.
			CMException cmex = new CMException(ex, "cmErrCacheAddRollBack");
			CMIndications.logException(cmex);
		}
	}
}
