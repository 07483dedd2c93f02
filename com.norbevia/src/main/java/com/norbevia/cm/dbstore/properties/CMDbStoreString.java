package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMString;

/**
 * This is a concrete representation of a string.
 */
public class CMDbStoreString implements CMString {

    /**
     * Create a string object wrapping the specified value.
     */
	public CMDbStoreString (String value) {
        value_ = value;
    }


    /**
     * @see CMProperty#getType()
     */
    public CMPropertyTypes.Type getType() {
        return CMPropertyTypes.XML_STRING;
    }


    /**
     * @see CMProperty#getXMLContent()
     */
    public String  getXMLContent(CMProperty prop) {
        return CMPropertyTypeRender.renderStringValueAsXML(value_);
    }


    /**
     * Set the string value.
     *
     * @param value the new string value to set.
     */
    public void setValue(String value) {
        value_ = value;
    }


    public String getValue() {
        return this.toString();
    }


    /**
     * The toString method returns the string value of the CMString.
     */
    public String  toString() {
        return value_;
    }


    /**
     * The equals method overrides Object.equals, defining that two CMStrings are equal if they
     * contain the same string value data.
     *
     * @return true if both CMStrings contain the same string value, otherwise false.
     */
    public boolean equals(Object o) {
        // Only value is compared. Two null values throw NullPointerException here, and hashCode is
        // not overridden to match.
        if( o instanceof CMDbStoreString) {
            CMDbStoreString other = (CMDbStoreString) o;
            return other.getValue().equals (getValue());
        } else {
            return false;
        }
    }


    /**
     * The wrapped string value.
     */
    private String value_;
}
