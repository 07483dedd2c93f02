/*
 * Stores a base class array holding at most one reference as that reference's object id, and
 * rebuilds a one-element array from an id by reading the class, search path and security reference
 * from the store cache. Unresolved security references are resolved by their search path. A CAM id
 * starting with ':' is found by an administrative query, and any other CAM id through a security
 * proxy object created in the store. The static entry helpers are shared with
 * CMDbStoreResolvableBaseClassArrayEntrySerializer, and the lookups that catch exceptions report
 * failure as null. All work uses the store of the current CMExecutionContext.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.ArrayList;

/**
 * Serializes a base class array holding a single reference as its object id.
 */

class CMDbStoreResolvedBaseClassArraySingletonSerializer implements CMDbStoreDataSerializer
{

    //performs any serialization work if necessary
    //converts security references to object ids

    static final Integer serializeSecurityEntry(String refSearchPath, 
            StringBuffer normalizedSearchPath) {         
         
        // -1 means not found and is turned into null on return.
        int objectID = -1;
        
        CMStoreQueryResults results = null;
        
        try {
            // The CAM id comes from the first step of the parsed search path; when it is null,
            // nothing is looked up and the result is null.
            CMStoreXPath path = new CMStoreXPath(refSearchPath);
            
            String camID = CMDbStoreSecurityUtil.getCAMID(path.stepAt(0));
                                
            CMDbStore store = (CMDbStore)CMExecutionContext.get().getStore();                                        
            if (camID != null) {
                
                // CAM ids starting with ':' are looked up by query,
                // others through a security proxy object
                if (camID.charAt(0) == ':') {
                    // Only the first row is used.
                    results = CMExecutionContext.get().getStore().executeQuery(path, null, null, 
                        CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                    
                    // Only the first row is examined. A row of any class other than account, group
                    // or role leaves the id at -1, but its security reference is still appended to
                    // the normalized path.
                    if (results.next()) {
                    
                        if (results.getObjectClass() == CMObjectClass.ACCOUNT ||
                            results.getObjectClass() == CMObjectClass.GROUP ||
                            results.getObjectClass() == CMObjectClass.ROLE ) objectID = results.getObjectID();
                        
                        
                        if (normalizedSearchPath != null) {
                            normalizedSearchPath.append(results.getSecurityReference());                    
                        }   
                    }                                      
                }
                else {
                    // Here the normalized path is the cache's security reference for the new proxy
                    // id, and it is appended only when an id was obtained.
                    objectID = store.createSecurityProxyObject(camID, null, null);
                    if (objectID != -1 && normalizedSearchPath != null) {
                        normalizedSearchPath.append(store.getCache().CMCacheGetSecurityReference(objectID));                                 
                    }
                }    
                    
            }
        } catch (Exception ex) {  
            // if we could not resolve or did not find 
            // return null, that is its ok            
            objectID = -1;
        }    
        finally {                
            // Runs on every path, so results is released even when reading rows throws; results is
            // still null when no query ran.
            CMQueryUtils.safeQueryResultsRelease(results);
        }                    

        // For example, a failed query, a non-matching class or any exception leaves -1 and so
        // returns null.
        return (objectID == -1) ? null : new Integer(objectID);
    }
    
    static final Integer serializeEntry(CMDbStoreObjectReference reference, 
            StringBuffer normalizedPath) {
            
        int objectID = reference.getObjectID();
               
        // Only security references not yet resolved are looked up by their string form; any other
        // reference keeps its own id, and an id of -1 becomes null.
        if (reference.isSecurityReference() && !reference.isResolved()) { 
            return serializeSecurityEntry(reference.toString(), normalizedPath);
        }                        
        
        return (objectID == -1) ? null : new Integer(objectID);
    }
    
    static final CMObjectReference deserializeEntry(int objectID) {
        String searchPath = null;
        CMObjectClass objectClass = null;
        String securityReference = null;
        
        try
        {
            // take the search path from the cache instead of reading from store
            CMCache cache =
                ((CMDbStore)CMExecutionContext.get().getStore()).getCache();
                    
            // The class, search path and security reference all come from the cache for this id;
            // any exception turns the whole lookup into a null result.
            int classID = cache.CMCacheGetClass(objectID);
            
            objectClass = CMDbStoreFactory.objectClasses_.getClassByID(classID);
            
            // Deleted objects yield null, which deserialize passes on instead of building an empty
            // array.
            if (objectClass == CMObjectClass._DELETEDOBJECT ) return null; 
            
            searchPath =
                cache.CMCacheGetSearchPath(objectID, CMDbStoreCacheUtil.getCacheSearchLocales());            
                
            securityReference = cache.CMCacheGetSecurityReference(objectID);
        }
        catch(Exception ex)
        {    
            objectID = -1;
        }
        
        if (objectID != -1) {
            // Without a security reference the result is a plain reference; otherwise the security
            // reference text is kept on it.
            if (securityReference == null) {                            
                return new CMDbStoreObjectReference(objectID, objectClass, searchPath, false, false);
            }                
            else {
                return new CMDbStoreObjectReference(objectID, objectClass, searchPath, securityReference);
            }    
            
        }
        
        return null;  
    }

    /**
     * Accepts an id, a base class array or a single reference. Null or an Integer is returned
     * unchanged, because it is already in stored form.
     */
    public final Object serialize(Object input) throws CMException {

        // if we already have an object id, just return that
        if ((input == null) || (input.getClass() == Integer.class)) return input;
        
        CMDbStoreObjectReference reference = null;
        
        if (input instanceof CMBaseClassArray) {
            CMBaseClassArray references = (CMBaseClassArray)input;        
            // An empty array is stored as null, and more than one reference is rejected because
            // only one id can be stored.
            if (references.getSize() == 0) return null;
            if( references.getSize() > 1) throw new IllegalStateException("Invalid number of references in the baseClassArray");
            
            // The entry must be a CMDbStoreObjectReference for this cast to succeed.
            reference = (CMDbStoreObjectReference)references.getReference(0);
        }
        else if (input instanceof CMObjectReference) {            
            reference = (CMDbStoreObjectReference)input;
        }
        else {
           throw new IllegalStateException("Invalid data type passed to " + 
               "CMDbStoreResolvedBaseClassArraySingletonSerializer.serialize:" + 
               input.getClass().getName());     
        }
            
        // No normalized path is needed here, so null is passed.
        return serializeEntry(reference, null);               
    }

    public final Object deserialize(Object input) {
        
        if( input == null ) return null;
            
        // look the object up in the cache
        int objectID = ((Integer)input).intValue();
        
        // The input must be an Integer id; a null lookup result yields null rather than an empty
        // array.
        CMObjectReference ref = deserializeEntry(objectID);
        if (ref != null) {
            CMBaseClassArray array = new CMDbStoreBaseClassArray();
            array.add(ref);
            return array;
        }
        return null;
    }

    public boolean lobIsNull(Object input)
    {
        // Null, an empty ArrayList and an empty base class array all count as no value.
        return (input == null ||
            (input.getClass() == ArrayList.class && ((ArrayList)input).size()==0) ||
            (input instanceof CMBaseClassArray && ((CMBaseClassArray)input).getSize()==0))
            ?
            true :
            false;
    }
}
