/*
 * Contract for converting one property value of an object class into its search-index JSON value.
 */
package com.norbevia.cm.search.indexing.jsonSerializers;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;

public interface JSONSerializer {
    Object getJSON(CMObjectClass objClass, CMProperty prop, Object value) throws CMException;
}
