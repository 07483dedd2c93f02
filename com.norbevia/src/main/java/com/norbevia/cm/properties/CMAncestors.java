package com.norbevia.cm.properties;

/**
 * The property is used to hold the hierarchy information for an object
 * 
 * */
public interface CMAncestors extends CMArrayPropertyValue
{
    /**
     * Returns the object name at the given ancestry level
     * 
     * @param index
     *            The ancestry level. 0 means order parent , 1 means grand
     *            parent, etc...
     * @return The name of the object at the level
     */
    public String getName( int index );

    /**
     * Returns the searh path for the object at the given ancestry level
     * 
     * @param index
     *            The ancestry level. 0 means order parent , 1 means grand
     *            parent, etc...
     * @return The search path of the object at the level
     */
    public String getSearchPath( int index );

    /**
     * Returns the object class of the object at the given ancestry level
     * 
     * @param index
     *            The ancestry level. 0 means order parent , 1 means grand
     *            parent, etc...
     * @return The object class of the object at the level
     */
    public String getObjectClass( int index );

    /**
     * Returns the store ID of the object at the given ancestry level
     * 
     * @param index
     *            The ancestry level. 0 means order parent , 1 means grand
     *            parent, etc...
     * @return The store ID of the object at the level
     */
    public String getStoreID( int index );

    /**
     * Set values at the given index
     * 
     * @param name
     *            The name of the object at the level
     * @param searchPath
     *            The search path of the object at the level
     * @param objectClass
     *            The object class of the object at the level
     * @param storeID
     *            The store ID of the object at the level
     */
    void addChild( String name, String searchPath, String objectClass,
            String storeID );

}
