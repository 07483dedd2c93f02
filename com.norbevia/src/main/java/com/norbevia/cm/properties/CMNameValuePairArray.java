package com.norbevia.cm.properties;

/**
 * An array of name value pairs
 * 
 * */
public interface CMNameValuePairArray extends CMArrayPropertyValue
{

    /**
     * Return the name value pair at index
     * 
     * @param i
     * @return The name value pair at the index
     */
    public CMNameValuePair getPair( int i );
}
