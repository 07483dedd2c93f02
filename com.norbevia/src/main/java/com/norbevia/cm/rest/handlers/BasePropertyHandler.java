package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.rest.CMPropertyJSONSerializer;
import com.norbevia.cm.rest.CMQueryHelperImpl;
import com.norbevia.cm.rest.CMStoreQueryHelper;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.rest.PropertyHandler;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.path.CMStorePath;
import com.ibm.json.java.JSONArray;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * BasePropertyHandler implements PropertyHandler.
 * 
 * This class is for simple Property Handlers i.e. properties where the value =
 * results.get(Property).
 * 
 */
public abstract class BasePropertyHandler implements PropertyHandler {
	/**
	 * The execution context.
	 */
	protected CMExecutionContext ctx;
	
	protected CMStoreQueryHelper queryHelper;
	
	public BasePropertyHandler() {
		// The no-argument constructor binds to the context of the current thread, so instances
		// built during static loading carry that thread's context.
		initialize();
	}
	
	protected void initialize() {
		this.ctx = CMExecutionContext.get();
		this.queryHelper = new CMQueryHelperImpl(ctx);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param ctx
	 *            CMExecutionContext
	 */
	public BasePropertyHandler(CMExecutionContext ctx) {
		// This constructor leaves queryHelper null; setQueryHelper must be called before any
		// query.
		this.ctx = ctx;
	}

	/**
	 * Sets the ctx parameter..
	 * 
	 * @param ctx
	 *            CMExecutionContext
	 */
	protected void setContext(CMExecutionContext ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Sets the queryHelper parameter.
	 * 
	 * @param queryHelper
	 *            CMStoreQueryHelper
	 */
	public void setQueryHelper(CMStoreQueryHelper queryHelper) {
		this.queryHelper = queryHelper;
	}

	/**
	 * Releases the query - swallow exceptions.
	 * 
	 * @param cacheQuery
	 *            The cache query instance
	 */
	protected void releaseCacheQuery(CMCacheQueryInstance cacheQuery) {
		// Tolerates null so callers may release in finally before the query was created.
		if (cacheQuery != null) {
			try {
				cacheQuery.release();
			} catch (Throwable e) {
				// swallow exceptions
			}
		}
	}

	/**
	 * Releases locks - swallow exceptions.
	 * 
	 * @param lockMgr
	 *            LockManager
	 */
	protected void releaseLocks(ICMLockManager lockMgr) {
		// Errors are swallowed so release in a finally block never hides the original exception.
		try {
			lockMgr.releaseLocks();
		} catch (Throwable e) {
			// swallow exceptions
		}
	}

	/**
	 * Executes the query, serializes results to JSON representation and send back to client
	 * 
	 * @param response
	 *            HTTP response
	 * @param storeIdLiteral
	 *            the storeId in 'encoded' form. storeId as defined in {@link com.norbevia.cm.store.InternalStoreId}.
	 * @param property
	 *            the CMProperty to be queried
	 * @param propSerializer
	 *            {@link CMPropertyJSONSerializer}
	 * @throws IOException
	 *             error during JSON serialization
	 * @throws CMException
	 *             Content manager exception
	 * @throws HTTPException
	 *             HTTP error
	 */
	protected void handlePropertyQuery(HttpServletResponse response,
			String storeIdLiteral, CMProperty property,
			CMPropertyJSONSerializer propSerializer) throws IOException, CMException,
			HTTPException {
		JSONArray objArray = new JSONArray();
		CMStorePath path = queryHelper.getPath(storeIdLiteral);
		Object value = queryHelper.queryOneProperty(path, property);
		propSerializer.serialize(objArray, value);
		response.setContentType("application/json; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		objArray.serialize(response.getOutputStream());
	}

}
