package com.norbevia.cm.plugin.Interface;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Input Wrapper class for plug-in.
 *
 */
public class CMUpgradeData {
    /**
     * Starts as an empty map. setData can replace it with any map, including null.
     */
    private Map<String, String> data_ = new HashMap<String, String>();

    /**
     * Get the list of entire data set in name/value pair
     * @return Map<String, String>
     */
    public Map<String, String> getData() {
        return data_;
    }

    /**
     * Set the list of entire data to data_ member in name/value pair     
     * @param data - a Map<String, String> object to be set indicating the upgrade options
     */
    public void setData(Map<String, String> data) {
        // The map is stored by reference, so changes the caller makes afterwards are seen here.
        // Passing null makes every other method throw NullPointerException.
        this.data_ = data;
    }

    /**
     * Get a list of properties in the resource to be upgraded
     * @return list of properties in Collection<String> 
     */
    public Collection<String> getProperties() {
        // Returns null, not an empty collection, when there is no data. The key set returned is a
        // live view of the map.
        if (data_.isEmpty()) return null;
        return data_.keySet();
    }

    /**
     * Get the property value of a speicific property name
     * @param prop String representing the property name
     * @return Object
     */
    public Object getPropertyValue(String prop) {
        if (prop == null || data_.isEmpty()) return null;

        Object value = null;
        Collection<String> properties = data_.keySet();
        // A key mapped to null and a missing key both give null.
        if (properties.contains(prop)) {
            value = data_.get(prop);
        }

        return value;
    }
}
