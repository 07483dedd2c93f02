package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;

/**
 * Represents an reference to a BI Bus object stored in the repository content.
 *
 * The reference is a proxy which can resolve to a search path on demand, or can be specified with a
 * search path directly. The actual resolution of the reference to a search path happens in the store.
 * Underlying this is an object id which is used to interact with the store when reading/writing the reference.
 */
public class CMDbStoreObjectReference implements CMObjectReference {

    /**
     * Create a new reference object with a id, class type and search path.
     *
     * Note: the search path is not validated or resolved in any way.
     *
     * @param objectID the object id of the contents object target of the reference
     * @param objectClass the class of the reference
     * @param searchPath the initial search path of the reference
     */
    public CMDbStoreObjectReference(int objectID, CMObjectClass objectClass, String searchPath){
        // The class, path and id must be set first, because resolveSecurityReference reads
        // objectID_ when it calls the store.
        objectClass_ = objectClass;
        searchPath_ = searchPath;
        objectID_ = objectID;
        // A store failure is swallowed, so the security reference stays null and
        // getSecurityReference falls back to the search path.
        resolveSecurityReference();
        resolved_ = true;
        bExternal_ = false;
        isSecurityReference_ = true;
    }
    
    /**
     * Same as the three-argument form, but the external flag is passed in instead of being false.
     */
    public CMDbStoreObjectReference(int objectID, CMObjectClass objectClass, String searchPath, boolean bExternal){
        objectClass_ = objectClass;
        searchPath_ = searchPath;
        objectID_ = objectID;
        resolveSecurityReference();
        resolved_ = true;
        bExternal_ = bExternal;
        isSecurityReference_ = true;
    }
    /**
     * The given security reference is used as is, with no store lookup.
     */
    public CMDbStoreObjectReference(int objectID, CMObjectClass objectClass, String searchPath, String securityRef) {
    	objectClass_ = objectClass;
    	searchPath_ = searchPath;
    	securityReference_ = securityRef;
    	objectID_ = objectID;
    	resolved_ = true;
    	bExternal_ = false;
    	isSecurityReference_ = true;
    }
    
    
    /**
     * Unlike the other id-based constructors, this one neither looks up the security reference nor
     * forces the security flag on.
     */
    public CMDbStoreObjectReference(int objectID, CMObjectClass objectClass, String searchPath, boolean bExternal, boolean isSecurityReference){
        objectClass_ = objectClass;
        searchPath_ = searchPath;
        objectID_ = objectID;
        resolved_ = true;
        bExternal_ = bExternal;
        isSecurityReference_ = isSecurityReference;
    }
    
    /**
     * Unresolved reference known only by path. The id -1 marks that there is no store object.
     */
    public CMDbStoreObjectReference(String searchPath){
        objectClass_ = null;
        searchPath_ = searchPath;
        objectID_ = -1;
        resolved_ = false;
        bExternal_ = false;
        isSecurityReference_ = false;
    }
    
    /**
     * Unresolved like the path-only form, yet it is flagged as a security reference.
     */
    public CMDbStoreObjectReference(String searchPath, boolean bExternal){
        objectClass_ = null;
        searchPath_ = searchPath;
        objectID_ = -1;
        resolved_ = false;
        bExternal_ = bExternal;
        isSecurityReference_ = true;
    }
    
    /**
     * An unresolved reference. If the search path is null, resolveSearchPath falls back to
     * securityRef because the id is -1.
     */
    public CMDbStoreObjectReference(CMObjectClass objectClass, String searchPath, String securityRef){
    	objectClass_ = objectClass;
    	searchPath_ = searchPath;
        securityReference_ = securityRef;
        objectID_ = -1;
        resolved_ = false;
        bExternal_ = false;
        isSecurityReference_ = true;
        
    }
    
    public CMDbStoreObjectReference(CMObjectClass objectClass, String searchPath){
        objectClass_ = objectClass;
        searchPath_ = searchPath;
        securityReference_ = null;
        objectID_ = -1;
        resolved_ = false;
        bExternal_ = false;
        isSecurityReference_ = false;
        
    }

    /**
     * True for id-based construction and after setObjectID. Setting only a search path does not
     * change it.
     */
    public boolean isResolved() {
        return resolved_;
    }

    /**
     * @see CMObjectReference#getObjectClass
     */
    public CMObjectClass getObjectClass(){
        return objectClass_;
    }

    /**
     * @see CMObjectReference#getSearchPath
     */
    public String  getSearchPath(){

        // Lazy resolution: a null path is filled from the store, or from the security reference
        // when the id is -1. If that fails, the result stays null.
        if (searchPath_ == null){
            resolveSearchPath();
        }
        return searchPath_;
    }


    /**
     * @see CMObjectReference#getSecurityReference
     */
    public String getSecurityReference(){
        // A null security reference falls back to the search path. That field is read directly, so
        // no lazy resolution happens here.
        if (securityReference_ == null){
            return searchPath_;
        }
        return securityReference_;
    }
    /**
     * Retrieve the underlying object id for the target of the reference.
     *
     * @return the objectID
     */
    public int getObjectID() {
        return objectID_;
    }


    /**
     * Set the target object id of the reference
     *
     * @param obj_id the new object id
     */
    public void setObjectID(int obj_id) {
            // Any id, even -1, marks the reference as resolved.
            objectID_ = obj_id;
            resolved_ = true;
    }


    /**
     * Set the search path for the reference
     *
     * @param searchPath the new search path
     */
    public void setSearchPath(String searchPath) {
            // Does not change resolved_ or the object id, so the two can disagree.
            searchPath_ = searchPath;
    }


    
    /**
     * No XML content is produced for references.
     */
    public String getXMLContent(CMProperty prop) {
    	return null;
    }

    
    /**
     * @see CMProperty#getType()
     */
    public CMPropertyTypes.Type getType() {
        return CMPropertyTypes.XML_STRING;
    }

    public boolean getIsExternal() {return bExternal_;}
    
    public void setIsExternal(boolean bExternal) {bExternal_ = bExternal;}
    
    /**
     * Utility used print the search path rather than the object that created it.
     * @return the search path.
     */
    public String  toString(){

        // Same lazy resolution as getSearchPath. The result may be null if nothing could be
        // resolved.
        if (searchPath_ == null){
            resolveSearchPath();
        }
        return searchPath_;
    }
    
    public boolean isSecurityReference() {return isSecurityReference_;}
    
    public String getStoreID() {return storeID_;}
    
    public void setStoreID(String storeID) {storeID_ = storeID;}

    /**
     * Performs a resolution with the store object the set of class and object id and
     * retrieves the security reference for the reference.
     */
    private void resolveSecurityReference(){
        // Uses the store bound to the current execution context.
        try {
            CMStore store = CMExecutionContext.get().getStore();
            securityReference_ = store.getObjectSecurityReference(objectID_);
        }
        catch (CMException e){
            // The failure is swallowed on purpose, leaving securityReference_ unchanged.
            return;
        }
    }

    /**
     * Resolves the search path: without an object id the security reference is used,
     * otherwise the search path is retrieved from the store.
     */
    private void resolveSearchPath(){
        try {
            // -1 means no store object. The path then comes only from the security reference,
            // which may be null.
            if (objectID_ == -1)
            	searchPath_ = securityReference_;
            else {
            	CMStore store = CMExecutionContext.get().getStore();
            	searchPath_ = store.getObjectSearchPath(objectID_);
            }
        } catch (CMException e){
            // On failure the path stays null, so each later getSearchPath call tries the store
            // again.
            return;
        }
    }

    /**
     * The class of the item being referenced.
     */
    private  CMObjectClass objectClass_;

    /**
     * The search path of the reference.
     */
    private String searchPath_;
    private String securityReference_;

    /**
     * The object id of the target of the reference
     */
    private int objectID_;
    
    private boolean resolved_;
    private boolean bExternal_;
    private boolean isSecurityReference_;
    private String storeID_;
}
