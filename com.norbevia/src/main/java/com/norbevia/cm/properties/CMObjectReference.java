package com.norbevia.cm.properties;

/**
 * The definition of an object reference.
 * 
 * 
 */
public interface CMObjectReference extends CMPropertyValue
{
    /**
     * Gets the Object Class of this reference target/parent
     * 
     * @return The object class of the reference
     */
    public CMObjectClass getObjectClass( );

    /**
     * Gets the Search path for this enitty
     * 
     * @return The NEWSEARCH fragment that can be used to query the underlying
     *         data store
     */
    public String getSearchPath( );

    /**
     * Get the external security reference for this type of object
     * 
     * @return The external security string
     */
    public String getSecurityReference( );

    /**
     * Indicates if this object reference is pointing to an external object
     * 
     * @return
     */
    public boolean getIsExternal( );

    /**
     * Get the object ID fro this reference
     * 
     * @return The preferred internal object id for this reference
     */
    public int getObjectID( );

    /**
     * Returns the preferred Store ID for this reference
     * 
     * @return
     */
    public String getStoreID( );

}
