package com.norbevia.cm.properties;

import com.norbevia.cm.util.CMDateUtils;

import java.util.Date;

/**
 * Represents the descendantmodifiedproperty property
 * 
 * 
 */
public class CMDescendantModifiedProperty implements CMPropertyValue {
	// Singleton pattern
	// We will use this internal value to set the global property
	// The internal value will be used to track the value of the global properties
	private static CMDescendantModifiedProperty lastModified_ = new CMDescendantModifiedProperty();

	/**
	 * Separate from CMDescendantModifiedContent, so updating one timestamp never moves the other.
	 */
	private Date descendantModifiedTime_;

	/**
	 * private constructor
	 */
	private CMDescendantModifiedProperty() {
		// Set the date to now
		descendantModifiedTime_ = CMDateUtils.getTime();
	}

	/**
	 * static method to update the descendantModifiedTime_ with the current time.
	 */
	public static void set() {
		// Set global descendantModifiedTime_ to current time.
		lastModified_.descendantModifiedTime_ = CMDateUtils.getTime();
	}

	/**
	 * static method to get the global singleton instance.
	 * This works because we've made the constructor private and
	 * only one can exist. descendantModifiedTime_ can only be updated through set
	 * @return CMDescendantModifiedProperty value
	 */
	public static CMDescendantModifiedProperty get() {
		// Return global descendantModifiedTime_
		return lastModified_;
	}

    /**
     * Returns the Date held in the field, not a copy; a caller mutating it changes the shared
     * global value.
     */
    public Date getValue()              { return descendantModifiedTime_; }

	/**
	 *  needed to implement {@link CMPropertyValue}
	 */
	public String getXMLContent(CMProperty prop) {
    	// Reads the same field that set replaces, so output reflects the most recent set call.
    	return CMDateUtils.getIsoDate(descendantModifiedTime_);
	}
	
	/**
	 * needed to implement CMBasePropertyValue
	 */
	public CMPropertyTypes.Type getType() {
		return CMPropertyTypes.XML_DATETIME;
	}
}
