package com.norbevia.cm.properties;

/* *
 * Array of stings representing faultdetails
 */
public interface CMFaultDetailArray extends CMPropertyValue
{
    /**
     * Returns the size of the fault detail array
     * 
     * @return The size of this array
     */
    public int getSize( );

}
