package com.norbevia.cm.store;

/**
 * Plain holder of an object's ids; no checks are made on its fields.
 */
public class BaseCmObject {
    /**
     * Cm's assigned id of the object
     */
    public int cmid;

    /**
     * The type of the object
     */
    public int classID;
    /**
     * The id in the store
     */
    public InternalStoreId storeID;
    /**
     * The tenant id
     */
    public int tenantID;
}
