package com.norbevia.cm.properties;

/**
 * This interface defines the methods supported by an array of strings
 */
public interface	CMStringArray extends CMArrayPropertyValue
{
    /**
     * Returns the string at a zero-based index.
     */
    public String				getString(int index);
}
