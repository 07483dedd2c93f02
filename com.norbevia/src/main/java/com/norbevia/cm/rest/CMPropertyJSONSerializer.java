/*
 * Contract for writing a property value into a given JSON array.
 */
package com.norbevia.cm.rest;

import com.ibm.json.java.JSONArray;

public interface CMPropertyJSONSerializer
{
    public void serialize(JSONArray objArray, Object propValue);
}
