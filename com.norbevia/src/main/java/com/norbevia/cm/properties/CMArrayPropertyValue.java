package com.norbevia.cm.properties;

/**
 * define the array based CM properties
 * 
 * *
 */
public interface CMArrayPropertyValue extends CMBasePropertyValue
{

    /**
     * 
     * returns the number of items in the array
     * 
     * @return the size of the array
     */
    public int getSize( );

    /**
     * get the xml content
     * 
     * @param index
     *            the index to the object
     * @param prop
     *            the content prop
     * @param outOpts
     *            initialization options
     * @return the xml content of the indexed item
     */
    public String getXMLItemContent( int index, CMProperty prop, int outOpts );

    /**
     * Returns the item at the given index
     * 
     * @param i
     *            The index to the property
     * @return An object that will need to be cast to something proper
     */
    public Object getItem( int i );

    /**
     * Adds a new item
     * 
     * @param newPropertyObj
     */
    public void add( Object newPropertyObj );

    /**
     * Allows a child to remove an item based on the index value. Returns the
     * removed content.
     * 
     * @param index
     *            Item index
     * @return The value removed.
     */
    public Object removeItem( int index );

}
