/*
 * Indexes an object-class property value by its class name; the value must be a CMObjectClass.
 */
package com.norbevia.cm.search.indexing.jsonSerializers;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;

public class ObjectClassSerializer implements JSONSerializer {
	@Override
    public Object getJSON(CMObjectClass objClass, CMProperty prop, Object value) {
		return ((CMObjectClass)value).getName();
	}
}
