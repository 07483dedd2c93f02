/*
 * Answers query-result requests by resolving an int handle to the ICacheQuery held in the shared
 * global cache CMCacheJavaImpl.gblCache on every call, then delegating to it and reshaping the
 * answer into primitive arrays or strings. Each method takes the handle as an argument instead of
 * reading the one given to the constructor, and keeps no state of its own between calls. Object
 * arguments such as object_num are indexes into the query results, and some methods turn them into
 * store object ids through entryAt(...).getObjectId() before asking the cache. CMCacheQueryRelease
 * hands the handle back to the cache, so it belongs after the other calls on that handle.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.cache.CMCacheJavaImpl;
import com.norbevia.cm.cache.ICache;
import com.norbevia.cm.cache.PolicyCacheEntry;
import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.cache.query.ICacheQuery;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;
import java.util.List;

public class CMCacheQueryInstanceJavaImpl extends CMCacheAbstractQueryInstance {
	
	/**
	 * Used in place of the protected constructor; each call makes a new wrapper, even for a handle
	 * already wrapped.
	 */
	public static CMCacheQueryInstance getInstance(int queryHandle) {		
		return new CMCacheQueryInstanceJavaImpl(queryHandle);
	}
	
	protected CMCacheQueryInstanceJavaImpl(int queryHandle) {
		super(queryHandle);		
	}
	
	public int[] CMCacheQueryCheckAccess(int queryHandle, int obj_num, int throwdelete)
	   		throws CMCacheException, CMCacheAccessDenied {
			// Return jobject of verified and granted action enums for application.
			int[] jResults = null;
			ArrayList pAccess = null;
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(queryHandle) ;
	    	int numActions =0;
	    	// The 0 and throwdelete are passed through unchanged; when the returned list is empty
	    	// the method returns null, not an empty array.
	    	pAccess = query.CheckAppActionAccess(obj_num, 0, throwdelete);
	    	numActions = pAccess.size();
	    	if ( pAccess != null && numActions > 0)
	    	{
	    		jResults = new int[numActions];
	    		
	    		for (int i=0; i<pAccess.size(); i++)
	    		{
	    			// Each element must be an Integer, otherwise the cast throws
	    			// ClassCastException.
	    			jResults[i] = ((Integer)pAccess.get(i)).intValue();
	    		}
	    	}
	        return jResults;
	    }
	  
	  public int CMCacheQueryCount( int iHandle )
	    throws CMCacheException
	    {
	        // Return the number of endobjects or references in this query results.
		  int count =0;
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(iHandle) ;
	        count = query.getNumberOfResultObjects();
	        return count;
	    }

	  public int CMCacheQueryGetDefaultOutput(int iHandle, int object_num, int grantedAccess, int[] jlocales, int preferredFormat, int[] supportedFormats)
	        throws CMCacheException
	    {
							// Return the object number of the default output for the object.
	  		int[] pLocales = null;
	  		int numLocales = 0;
	  		int result = -1;
	  		// A null locale array is forwarded as null with a count of 0; otherwise the count is
	  		// the array length, so {1033, 1036} gives 2.
	  		if (jlocales != null)
	        {
	    		pLocales = jlocales;
	    		numLocales = jlocales.length;
	        }
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(iHandle) ;
	    	try {
				result = query.getDefaultOutput(object_num, grantedAccess, pLocales, numLocales, preferredFormat, supportedFormats);
			} catch (CMException ex) {
				throw new CMCacheException(ex);
			}
	        return result;
	    }
	  
	  
	  public byte[] CMCacheQueryGetPolicy(int iHandle, int object_num, int shortcut_or_endobject)
	    throws CMCacheException
	    {
		  byte[] jResults = null;
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(iHandle) ;
			// Reads the acquired policy stored for the result at this index; null is returned when
			// no policy entry exists.
			PolicyCacheEntry policy =  query.getResults().acquiredPolicyAt(object_num);
			if (policy != null )
			{
				jResults = policy.getPolicyBytes();
			}
	        return jResults;
	    }
	  

	  public int[] CMCacheQueryInheritancePath(int iHandle, int object_num)
	    throws CMCacheException
	    {
		// Return array of the parent CMStore objects on the path of an object.
		    int jResults[] = null;
		    ICache cache = CMCacheJavaImpl.gblCache;
	    	ICacheQuery query;
	    	query = cache.getQuery(iHandle) ;
	    	// Converts the result index into a store object id, because cache.getParents works on
	    	// ids.
	    	int obj = query.getResults().entryAt(object_num).getObjectId();
	    	int parrayObjects[] = null;
	        List<CacheEntry> parentpath = cache.getParents(obj);
	        // With no parents the method returns null, not an empty array; otherwise the ids keep
	        // the order getParents gave.
	        if ( parentpath.size() > 0 ) {
	        	jResults = new int[parentpath.size()];
	        	parrayObjects = jResults; 
		        for ( int i = 0; i < parentpath.size(); ++i )
		        {
		        	parrayObjects[i] = parentpath.get(i).getObjectId();
		        }
		    }
	        return parrayObjects;
	    }
	    
	  public int CMCacheQueryIntProperty(int iHandle, int object_num, int property)
	        throws CMCacheException
	    {
	  	int int_property = -1;
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(iHandle) ;
	        int_property = query.getObjectIntProperty( object_num, property);
	        return int_property;
	    }
	    
	  public String CMCacheQueryPath(int iHandle, int object_num, int[] jlocales)
	    throws CMCacheException
	    {
	        String  ret_jstring = null;
			// Return string containing path to selected CMStore object
			
	    	int[] pLocales = null;
	    	int numLocales = 0;
	    	if (jlocales != null)
	    	{
	    		pLocales = jlocales;
	    		numLocales = jlocales.length;
	    	}
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(iHandle) ;
	        ret_jstring = query.getObjectPath(object_num, pLocales, numLocales);
	        return ret_jstring;
	    }
	    
	   public int CMCacheQueryPolicyInheritanceObject(int iHandle, int object_num)
	    		throws CMCacheException
	    {	   
		  int objPolicy = -1;
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(iHandle) ;
	    	// Same index-to-id step as CMCacheQueryInheritancePath; the cache is then asked for
	    	// the policy object of that id.
	    	int obj = query.getResults().entryAt(object_num).getObjectId();
	        objPolicy = CMCacheJavaImpl.gblCache.getPolicyObject(obj);
	        return objPolicy;
	    }

	  public void CMCacheQueryRelease( int iHandle )
	        throws CMCacheException
	    {    	
		    CMCacheJavaImpl.gblCache.releaseQueryHandle(iHandle);
	    }
	    
	    public int[] CMCacheQueryResultClasses( int iHandle)
	        throws CMCacheException
	    {
	        // Return array of distinct class references of selected objects.
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(iHandle) ;
		  	// getResultClasses fills the list passed in rather than returning one.
		  	ArrayList<Integer> retReferences = new ArrayList<Integer>();
	        query.getResultClasses(retReferences);
	        int[] retArray = toArray(retReferences);	        	        	
	        return retArray;
	    }
	    
	    public int[] CMCacheQueryResultInfo( int iHandle)
	        throws CMCacheException
	    {
	    	int[] retArray= null;
	        // Return distinct class object ids and result info.
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(iHandle) ;
		  	ArrayList<Integer> retReferences = new ArrayList<Integer>();
	        query.getResultDistinctClasses(retReferences);
	        int selectionInfo = query.getResultSelectionInfo();
	        
	        // Slot 0 holds the selection info and the distinct class ids follow, so info 3 with
	        // classes 10 and 20 gives {3, 10, 20}; the array always has at least one element.
	        retArray = new int[retReferences.size() + 1];
	        retArray[0] = selectionInfo;
	    	for(int i = 0; i < retReferences.size(); i++){
	    		retArray[i+1] = retReferences.get(i);
	    	}
	        return retArray;
	    }
	    
	    public int[] CMCacheQueryResults( int iHandle, int result_type)
	            throws CMCacheException
	        {
		        // Any value other than the two QRESULTS_* constants is rejected before the query
		        // is looked up.
		        if (result_type != QRESULTS_ENDOBJECTS && result_type != QRESULTS_REFERENCES)
		        {
		        	throw new CMCacheException("CMCacheQueryResults:Invalid result type specified. Must be QRESULTS_ENDOBJECTS or QRESULTS_REFERENCES");
		        }
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(iHandle) ;
		  	ArrayList<Integer> retReferences = new ArrayList<Integer>();
	        query.getResultObjects(retReferences);
	        
	        return toArray(retReferences);
	    }

	    public String CMCacheQueryStringProperty(int iHandle, int object_num, int property, int[] jlocales) 
	        throws CMCacheException
	    {
			String  string_property = null;
			
	    	// Unlike CMCacheQueryPath, no locale count is passed; a null array is forwarded as
	    	// null.
	    	int[] pLocales = null;
	    	if (jlocales != null)
	    	{
	    		pLocales = jlocales;
	    	}
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(iHandle) ;
	        string_property = query.getObjectStringProperty( object_num, property, pLocales);
	        
	        return string_property;
	    }

	    public void CMCacheQueryTrim(int iHandle, int object_first, int object_last)
	        throws CMCacheException
	    {
	    	ICacheQuery query;
	    	query = CMCacheJavaImpl.gblCache.getQuery(iHandle) ;
			query.trimObjects(object_first, object_last);
	    }

	    
		/**
		 * Copies in list order with unboxing; a null element would throw NullPointerException.
		 */
		private int[] toArray(ArrayList<Integer> list) {
			int[] array = new int[list.size()];
			for (int i=0; i<list.size(); i++) {
				array[i] = list.get(i);
			}
			
			return array;
		}
}
