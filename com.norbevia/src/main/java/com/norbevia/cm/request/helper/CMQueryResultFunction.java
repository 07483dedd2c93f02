package com.norbevia.cm.request.helper;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;

/**
 * This interface is implemented by helpers that are invoked on querying Results.
 * <p>
 * Current interface support methods that generates some output based on query results
 * </p>
 */

public interface CMQueryResultFunction
{
    /**
     * Called to set if the query results are valid.
     * 
     * @param value true if the query returned a result
     */
    public void setHasResults(boolean value);

    /**
     * Called to set the result Object class
     * 
     * @param klass The object class
     */
    public void setResultObjClass(CMObjectClass klass);

    /**
     * Called as many times as there were variables selected in the query.
     * 
     * @param property The property the value is associated with
     * @param value The value of the property
     */
    public void addProperty(CMProperty property, Object value);

}
