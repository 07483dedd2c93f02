package com.norbevia.cm.properties;

/**
 * Indexed access to navigation paths held in an array property.
 */
public interface CMNavigationPathArray extends CMArrayPropertyValue
{

    /**
     * From the index, return the navigation path at the index.
     * 
     * @param i
     * @return
     */
    public CMNavigationPath getPath( int i );
}
