package com.norbevia.cm.dbstore.notification;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;

import java.util.Map;

/**
 * This class represents a DbStore notification
 *
 */
public class CMDbStoreNotification
{
    private String storeID_;
    private CMObjectClass objectClass_;
    private int operation_;
    /**
     * Stays null when the three-argument constructor is used, so getPropValues() may return null.
     */
    private Map<CMProperty, Object> propValues_;


    /**
     * Constructor.
     *
     * @param storeID The storeID of the object that changed.
     * @param objectClass The objectclass of the object that changed.
     * @param operation The operation
     *
     */
    public CMDbStoreNotification(String storeID,
                                 CMObjectClass objectClass,
                                 int operation)
    {
        storeID_ = storeID;
        objectClass_ = objectClass;
        operation_ = operation;
    }

    /**
     * Constructor.
     *
     * @param storeID The storeID of the object that changed.
     * @param objectClass The objectclass of the object that changed.
     * @param operation The operation
     * @param propValues The Map of properties and their values.
     *
     */
    public CMDbStoreNotification(String storeID,
                                 CMObjectClass objectClass,
                                 int operation,
                                 Map<CMProperty, Object> propValues)
    {
        storeID_ = storeID;
        objectClass_ = objectClass;
        operation_ = operation;
        // Keeps the caller's map itself, so later changes to it show through getPropValues().
        propValues_ = propValues;
    }


    /**
     * Gets the storeId of the object.
     *
     * @return StoreId
     */
    public String getStoreID()
    {
        return storeID_;
    }


    /**
     * Gets the object class of the object.
     *
     * @return ObjectClass
     */
    public CMObjectClass getObjectClass()
    {
        return objectClass_;
    }


    public int getOperation()
    {
        return operation_;
    }

    public Map<CMProperty, Object> getPropValues()
    {
        return propValues_;
    }

    /**
     * Equality looks only at storeID_, ignoring class, operation and property values; hashCode is
     * not overridden to match.
     */
    @Override
    public boolean equals(Object notification)
    {
        // Casts without a type check, so comparing with null or another type throws instead of
        // returning false.
        return ((CMDbStoreNotification) notification).storeID_
                        .equals(this.storeID_);
    }
}
