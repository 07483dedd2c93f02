package com.norbevia.cm.properties;

/**
 * This interface defines the methods supported by a string
 */
public interface	CMString extends CMPropertyValue
{
    /**
     * Returns the raw, unencoded string.
     */
    public String	getValue();
}
