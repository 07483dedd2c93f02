/*
 * Answers a function call with a JSON array of the store IDs a report depends on. The array always
 * starts with the Content Manager's "cm" ID. It also holds the store ID of the report's data
 * source when one is named and found. The report's data-source name is read through the repository
 * rules under locks and a transaction. The data source is then looked up by name via a CAMID
 * search path. Instances are created per request through getFunctionHandler.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.IRepositoryRules;
import com.norbevia.cm.properties.RepositoryRules;
import com.norbevia.cm.rest.CMQueryHelperImpl;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.ibm.json.java.JSONArray;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class RepositoryDataSourceLookup implements FunctionHandler, FunctionHandlerFactory<RepositoryDataSourceLookup> {
	private static final String CONTENT_MANAGER_SID = "cm";
	
	private CMExecutionContext execContext;
	private IRepositoryRules repositoryRules;

	public RepositoryDataSourceLookup (CMExecutionContext ctx) {
		this(ctx, new RepositoryRules());
	}

	/**
	 * Allows the repository rules to be supplied instead of the default RepositoryRules.
	 */
	RepositoryDataSourceLookup (CMExecutionContext ctx, IRepositoryRules rRules) {
		this.execContext = ctx;
		this.repositoryRules = rRules;
	}

	/**
	 * Carries no context, so only getFunctionHandler may be called on it; execute would fail when
	 * it reaches the store.
	 */
	public RepositoryDataSourceLookup () {
		this(null); // dummy instance used by handler factory
	}

	@Override
	public RepositoryDataSourceLookup getFunctionHandler (CMExecutionContext ctx) {
		return new RepositoryDataSourceLookup(ctx);
	}

	@Override
	public void execute (HttpServletResponse response, String functionName, Map<String, String[]> params) throws CMException, IOException, HTTPException {

		// Only the first id value is used; any further values are ignored.
		String[] idParams = params.get("id");
		if (idParams == null) {
			throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST);
		}

		JSONArray objArray = new JSONArray();
		
		// Add the Content Manager SID always
		String reportStoreID = idParams[0];
		String dataSourceName = getDataSourceName(reportStoreID);
		objArray.add(CONTENT_MANAGER_SID);
		
		// A null or empty name yields just ["cm"], without any data-source query.
		if (dataSourceName != null && dataSourceName.length() > 0) {
			String dsStoreID = getDataSourceStoreID(dataSourceName);
			if (dsStoreID != null) {
				objArray.add(dsStoreID);
			}
		}
		
		response.setContentType("application/json; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		objArray.serialize(response.getOutputStream());
	}
	
	private String getDataSourceStoreID(String dataSourceName) throws CMException, HTTPException {
		CMQueryHelperImpl queryHelper = new CMQueryHelperImpl(execContext);
		CMStorePath path = getDataSourceSearchPath(dataSourceName);
		try {
			return queryHelper.queryOneProperty(path, CMProperty.STOREID).toString();
		} catch (HTTPException he) {
			// A missing data source is treated as no dependency, so the array simply omits it; any
			// other HTTP error propagates to the caller.
			if (he.getErrorCode()==HttpServletResponse.SC_NOT_FOUND) {
				return null;
			} else {
				throw he;
			}
		}
	}

	private String getDataSourceName (String reportStoreID) throws CMException {
		CMStorePath searchStorePath = CMStoreXPath.fromStoreID(reportStoreID);
		CMStore store = this.execContext.getStore();

		return queryDataSourceName(searchStorePath, store);
	}

	private CMStorePath getDataSourceSearchPath(String dataSourceName) throws CMStoreParseException {
		return new CMStoreXPath("CAMID(\":\")/dataSource[@name=\"" + dataSourceName + "\"]");
	}

	/**
	 * Locks are requested before the transaction begins and released only after any rollback. If
	 * the rule lookup or commit throws, the finally block sees the store still in a transaction
	 * and rolls it back. The nested finally releases the locks even if the rollback itself fails.
	 */
	private String queryDataSourceName(CMStorePath reportSearchPath, CMStore store) throws CMException {
		String dataSourceName = null;
		ICMLockManager lockManager = store.getLockManager();
		try {
			lockManager.requestLocks(reportSearchPath);
			store.beginTransaction();
			dataSourceName = repositoryRules.getRepositoryDataSourceName(reportSearchPath, CMObjectClass.REPORTVERSION);
			store.commitTransaction();
		} finally {
			try {
				if (store.inTransaction()) {
					store.rollbackTransaction();
				}
			} finally {
				lockManager.releaseLocks();
			}
		}
		return dataSourceName;
	}

}
