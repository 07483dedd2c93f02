/*
 * Carries fault details as one prebuilt XML string plus a count supplied beside it. Both XML
 * getters return that string unchanged.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMFaultDetailArray;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;

public class CMDbStoreFaultDetailArray implements CMFaultDetailArray {

	public String value_;
	public int number_;
	
	public CMDbStoreFaultDetailArray() {	
	}
	
	public CMDbStoreFaultDetailArray(int numberOfDetails, String value) {
		number_ = numberOfDetails;
		value_ = value;	
	}
	
	
	public CMPropertyTypes.Type getType() {		
		return CMPropertyTypes.BIBUS_FAULTDETAILARRAY;
	}

	public String getXMLContent(CMProperty prop) {		
		return value_;
	}
	
	public String getXMLContent () {
		return value_;
	}
	
	
	/**
	 * The size is the count given to the constructor and is not derived from the string. The
	 * no-argument constructor leaves it at 0 and the string null.
	 */
	public int getSize () {
		return number_;
	}

	
	
}
