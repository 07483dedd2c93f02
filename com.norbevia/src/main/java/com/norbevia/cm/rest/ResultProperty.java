/*
 * A key/value pair naming one property and its value within a ResultRow.
 */
package com.norbevia.cm.rest;

import com.norbevia.cmutils.collections.KeyValuePair;

public class ResultProperty extends KeyValuePair<String, Object> {

	public ResultProperty(String key, Object value) {
		super(key, value);
	}

}
