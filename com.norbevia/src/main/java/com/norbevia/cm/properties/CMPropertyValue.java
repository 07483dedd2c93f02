package com.norbevia.cm.properties;

/**
 * This module defines an interface to a Property value.
 */
public interface CMPropertyValue extends CMBasePropertyValue
{
    /**
     * Returns this value's XML element content, rendered for the given property definition.
     */
    public String getXMLContent(CMProperty prop);
}
