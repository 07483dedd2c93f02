/*
 * Binds the query-instance contract to the native library. Each instance wraps one integer query
 * handle, which the private constructor passes to the parent class, and every operation is a
 * native method that takes a query handle explicitly. CMCacheImpl.getCacheQueryInstance obtains
 * instances through getInstance with the handle of a query it ran.
 */
package com.norbevia.cm.store;

public class CMCacheQueryInstanceImpl extends CMCacheAbstractQueryInstance implements CMCacheQueryInstance {

	/**
	 * Returns a new wrapper on every call, so two calls with the same handle give distinct objects
	 * over one native query.
	 */
	public static CMCacheQueryInstance getInstance(int queryHandle) {
		return new CMCacheQueryInstanceImpl(queryHandle);
	}

	private CMCacheQueryInstanceImpl(int queryHandle) {
		super(queryHandle);
	}

	@Override
	public native int CMCacheQueryCount(int queryHandle) throws CMCacheException;

	/**
	 * releases the cached object 
	*/ 
	@Override
	public native void CMCacheQueryRelease(int query_id) throws CMCacheException;

	@Override
	public native int[] CMCacheQueryResults(int query_id, int iResultType) throws CMCacheException;
	@Override
	public native int[] CMCacheQueryResultClasses(int query_id) throws CMCacheException;
	@Override
	public native int[] CMCacheQueryResultInfo(int query_id) throws CMCacheException;
	@Override
	public native String CMCacheQueryPath(int query_id, int cmid, int[] lcids) throws CMCacheException;
	
	@Override
	public native int[] CMCacheQueryInheritancePath(int query_id, int cmid) throws CMCacheException;
	
	@Override
	public native void CMCacheQueryTrim(int query_id, int objects, int classes) throws CMCacheException;
	
	
	@Override
	public native String CMCacheQueryStringProperty(int query_id, int cmid, int key, int[] lcids) throws CMCacheException;
	@Override
	public native int CMCacheQueryIntProperty(int query_id, int cmid, int key) throws CMCacheException;
	
	@Override
	public native int CMCacheQueryPolicyInheritanceObject(int query_id, int cmid) throws CMCacheException;
	
	@Override
	public native int[] CMCacheQueryCheckAccess(int iqueryHandle, int iResultOPT, int iFACTAccess) throws CMCacheException, CMCacheAccessDenied;

	@Override
	public native byte[] CMCacheQueryGetPolicy(int iQueryHandle, int iResultOPT, int inOutFormat) throws CMCacheException;
	
	@Override
	public native int CMCacheQueryGetDefaultOutput(int iQueryHandle, int iResultOPT, int iOutputIndex, int[] iOutLanguage, int inOut, int[] supported) throws CMCacheException;
	
}
