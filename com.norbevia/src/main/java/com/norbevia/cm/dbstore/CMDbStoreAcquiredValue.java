package com.norbevia.cm.dbstore;

/**
 * CMDbStoreAcquiredValue
 *
 * Represents a value of an acquired property.
 * Keeps track of the object that the property was actually aquired from.
 */
public class CMDbStoreAcquiredValue 
{
    /**
     * Constructor. Needs the value and the object ID it was 
     * acquired from.
     */
    public CMDbStoreAcquiredValue(Object value,int acquiredFrom) { 
        value_ = value;
        acquiredFrom_ = acquiredFrom;
    }
    
    /**
     * Get the value.
     */
    public Object getValue() { return value_; }
    
    /**
     * Get the objectID of the object the property was acquired from.
     */
    public int    getAcquiredFrom() { return acquiredFrom_; }
    
    /**
     * Set the value.
     */
    public void setValue(Object value) { value_ = value;}
    
    /**
     * Set the object ID.
     */
    public void setAcquiredFrom(int acquiredFrom) {
        acquiredFrom_ = acquiredFrom;
    }
    
    private Object value_;
    /**
     * -1 is the default for a value that has no source object, but the constructor always
     * overwrites it.
     */
    private int    acquiredFrom_ = -1;
}
