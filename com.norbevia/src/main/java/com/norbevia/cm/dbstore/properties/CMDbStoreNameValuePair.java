/*
 * Holds one name and value pair that renders as a parameter value. Equality and hashing both go by
 * the name and the value together.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMNameValuePair;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;

/**
 * Dbstore implementation of a NameValuePair
 */
public class CMDbStoreNameValuePair implements CMNameValuePair
{
	public CMDbStoreNameValuePair (String name, String value) {
		name_ = name;
		value_ = value;
	}

    public String getName() {
		return name_;
	}

    public String getValue() {
		return value_;
	}
    
    public String getXMLContent(CMProperty prop) {
		return CMPropertyTypeRender.renderNameValuePairAsXML(name_, value_);
	}
    
    public CMPropertyTypes.Type getType() {
		return CMPropertyTypes.BIBUS_PARAMETERVALUE; 
	}
    
    /**
     * Throws when name_ or value_ is null; hashCode is overridden to match this equals.
     */
    public boolean equals(Object obj) {
    	if(obj instanceof CMDbStoreNameValuePair) {
    		CMDbStoreNameValuePair pair = (CMDbStoreNameValuePair) obj;
    		// instanceof also accepts subclasses, so a subclass pair with the same name and value
    		// compares equal.
    		return (this.name_.equals(pair.name_) && this.value_.equals(pair.value_));
    	}
    	return false;
    }
    
    public int hashCode() {
    	// Mixes the two hashes as 31 times the name hash plus the value hash, counting null as 0.
    	// For example, a pair whose name and value are both null hashes to 0.
    	return 31 * (name_ == null ? 0 : name_.hashCode()) + (value_ == null ? 0 : value_.hashCode());
    }
    
    /**
     * The value feeds equals and hashCode, so changing it while the pair sits in a hash set, or
     * serves as a map key, leaves the pair in the wrong bucket.
     */
    public void setValue(String value) {
	    value_ = value;
    }

    private String name_;
    private String value_;
}
