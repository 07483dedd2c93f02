/*
 * Holds the account identity of an execution context: a numeric object id, its CAMID, its ancestor
 * chain from the store, and a query result set that it releases. Both path builders read the
 * ancestors, so they return null until setDbAncestors has been called, and getInternalSearchPath
 * also uses setCAMID's value for its final step.
 */
package com.norbevia.cm.server.executioncontext;

import com.norbevia.cm.dbstore.properties.CMDbStoreAncestors;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMCAMIDHelper;

/**
 * <code>UserAccountInfo</code> contains information about which account
 * the executioncontext is associated with.
 */
public class UserAccountInfo
{
	/**
	 * Stays -1 until setAccountObjId is called.
	 */
	private int accountObjId = -1;
	
	private String sCAMID = null;
	
	private CMDbStoreAncestors dbAncestors = null;
	
	private CMStoreQueryResults qresults = null;
	
	/**
	 * Lets garbage collection also hand the query results back through release when no caller did.
	 */
	@Override
	protected void finalize() 
	{
		release();
	}

	public void release()
	{	
		// Dispose of object's query results.
		if ( getQResults() != null ) {
			getQResults().release();
		}
	}
	
	/**
	 * Uses only the last ancestor entry (index size - 1): the helper turns its search path into an
	 * id, which is quoted and wrapped as CAMID(...); the local sCAMID here is that ancestor's id,
	 * not this account's field.
	 */
	public String getParentCAMID() 
	{
		if (getDbAncestors() == null) {
			return null;
		}
		
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("CAMID(");
		int i = getDbAncestors().getSize() - 1;
		String sCAMID = CMCAMIDHelper.CAMIDFromSearchPath(getDbAncestors().getSearchPath(i));
		if (sCAMID == null) {
			return null;
		}	
		strBuf.append(CMStoreXPath.attributeQuoteString(sCAMID));
		strBuf.append(")");
		
		return strBuf.toString();
	}


	public String getInternalSearchPath() 
	{
		if (getDbAncestors() == null) {
			return null;
		}
		
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("/directory");
		for (int i = 1; i < getDbAncestors().getSize(); ++i) {
			strBuf.append("/*[@id=");
			strBuf.append(CMStoreXPath.attributeQuoteString(CMCAMIDHelper.CAMIDFromSearchPath(getDbAncestors().getSearchPath(i))));
			strBuf.append("]");
		}
		
		strBuf.append("/*[@id=");
		strBuf.append(CMStoreXPath.attributeQuoteString(getCAMID()));
		strBuf.append("]");
		
		return strBuf.toString();
	}

	public void setAccountObjId(int id) 
	{
		accountObjId = id;
	}
	
	public int getAccountObjId() 
	{
		return accountObjId;
	}
	
	public void setCAMID(String CAMID) 
	{
		sCAMID = CAMID;
	}
	
	public String getCAMID() 
	{
		return sCAMID;
	}
	
	public void setDbAncestors(CMDbStoreAncestors dbStoreAncestors) 
	{
		dbAncestors = dbStoreAncestors;
	}
	
	public CMDbStoreAncestors getDbAncestors() 
	{
		return dbAncestors;
	}
	
	public void setQResults(CMStoreQueryResults results) 
	{
		qresults = results;
	}
	
	public CMStoreQueryResults getQResults() 
	{
		return qresults;
	}
}
