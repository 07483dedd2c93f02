/*
 * Serves one property of a single stored object as a UTF-8 plain-text body. handle calls
 * queryProperty, which resolves the encoded store id to a path, locks that path, runs a cache
 * query and passes the one matching object id to the subclass's fetchPropertyValue. Locks are
 * requested before the query starts. The query and the locks are both released in a finally block,
 * so a 404, a 400 or a failure from the subclass still releases them.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.rest.handlers.BasePropertyHandler;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.path.CMStorePath;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CachedPropertyHandler extends BasePropertyHandler
{
	/**
	 * Subclasses supply only this lookup; the object id is the single match the cache query found
	 * for the request's path.
	 */
	protected abstract String fetchPropertyValue(CMCache cache, int cmid) throws CMException;
	
	public CachedPropertyHandler()
	{
	}
	
	public CachedPropertyHandler(CMExecutionContext ctx)
	{
		super(ctx);
	}
	
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, String encodedStoreId, String passport)
			throws CMException, IOException, HTTPException
	{
		// The lookup and the lock work finish inside queryProperty before any response header is
		// set, so an HTTPException thrown there leaves the response untouched.
		String value = queryProperty(encodedStoreId);
        response.setContentType("text/plain; charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        OutputStream os = response.getOutputStream();
        os.write(value.getBytes("utf-8"));
        os.close();
	}

	private String queryProperty(String encodedStoreId)
			throws CMException, HTTPException
	{
		CMDbStore store = (CMDbStore) ctx.getStore();
        CMStorePath path = queryHelper.getPath(encodedStoreId);
		ICMLockManager lockManager = store.getLockManager();
		// Locks the path before the cache query runs; releaseLocks in the finally block is the
		// matching release.
		lockManager.requestLocks(path);
		CMCacheQueryInstance cacheQuery = null;
		try {
			CMCache cache = store.getCache();
			cacheQuery = cache.executeQuery(path, 0);
			int cmids[] = cacheQuery.resultObjects();
			// No match gives 404; two or more matches give 400, because exactly one object must be
			// selected.
			if (cmids.length == 0)
				throw new HTTPException(HttpServletResponse.SC_NOT_FOUND);
			if (cmids.length > 1)
				throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST, "More than one object selected");
			return fetchPropertyValue(cache, cmids[0]);
		} finally {
			// The query is released before the locks; cacheQuery is still null here if
			// executeQuery threw.
			releaseCacheQuery(cacheQuery);
			releaseLocks(lockManager);
		}
	}
}
