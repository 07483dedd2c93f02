package com.norbevia.cm.properties;

/**
 * base property interface
 */
public interface CMBasePropertyValue
{

    /**
     * Get the property type
     * 
     * @return The type of the property
     */
    public CMPropertyTypes.Type getType( );
}
