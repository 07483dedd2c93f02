package com.norbevia.cm.util;

/**
 * A CMObjectID holds a CM location id and a objects store id and can be used in places where one is replaced
 * with the other.
 *
 */
public class CMObjectID
{
    
    /**
     * The CM id and the store id are stored together unchanged; no link between them is checked.
     */
    private int CMID_;
    private String storeID_;
    
    /**
     * Constructor for a CMObjectID
     * 
     * @param cmID - the CM Id
     * @param storeID - the store Id
     */
    public CMObjectID(int cmID, String storeID)
    {
        CMID_ = cmID;
        storeID_ = storeID;
    }

    /**
     * Gets the Content Manager id of the object
     * 
     * @return - the CM Id
     */
    public int getCMID()
    {
        return CMID_;
    }

    /**
     * Gets the Store Id of the object
     * 
     * @return -  the store Id
     */
    public String getStoreID()
    {
        return storeID_;
    }

}
