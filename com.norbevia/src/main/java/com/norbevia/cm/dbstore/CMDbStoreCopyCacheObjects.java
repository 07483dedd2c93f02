package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStoreQueryResults;

// Handle results from copy object call
// On commit the copied objects are committed to the cache,
// on rollback they are deleted from it.

public class CMDbStoreCopyCacheObjects implements CMDbStoreTransactionAction
{

	/**
	 * objectsSrc may be null; objectsCopied holds the target object ids, which are committed or
	 * deleted together.
	 */
	CMDbStoreCopyCacheObjects(CMDbStore store, CMStoreQueryResults objectsSrc, int[] objectsCopied, int parent_objid)
	{
		store_ = store;
		objectsSrc_ = objectsSrc;
		objectsCopied_ = objectsCopied;
		parent_objid_ = parent_objid;
	}

	@Override
	public void commit()
	{
		int i;
		CMCache cache = store_.getCache();

		try
		{

			// Cursor should be positioned to a row
			if (objectsSrc_ != null)
			{
				// An empty source cursor means the copy produced no row; nothing is committed to
				// the cache and the error is logged.
				if (!objectsSrc_.next())
				{
					CMException ex = new CMException("cmErrCommitCopy");
					CMIndications.logException(ex);
					return;
				}
			}

			for (i = 0; i < objectsCopied_.length; i++)
			{
				// Commit each copied object under its parent
				cache.CMCacheCommitObject(objectsCopied_[i], parent_objid_, null);
			}

		}
		catch (CMException e)
		{
			CMException cmex = new CMException(e, "cmErrCommitCopyOp");
			CMIndications.logException(cmex);
		}
		finally
		{
			// The source results are released on every path, including the early return.
			if (objectsSrc_ != null)
				objectsSrc_.release();
		}

		return;
	}

	@Override
	public void rollback()
	{
		CMCache cache = store_.getCache();
		try
		{
			// Ids of zero or below are skipped, so slots that were never filled are not deleted.
			for (int i = 0; i < objectsCopied_.length; i++)
				if (objectsCopied_[i] > 0)
					cache.CMCacheDeleteObject(objectsCopied_[i]);
		}
		catch (CMCacheException e)
		{
			CMException cmex = new CMException(e, "cmErrCommitCopyOp");
			CMIndications.logException(cmex);
		}
		finally
		{
			if (objectsSrc_ != null)
				objectsSrc_.release();
		}
	}

	CMDbStore store_;
	CMStoreQueryResults objectsSrc_;
	int[] objectsCopied_;
	int parent_objid_;

}
