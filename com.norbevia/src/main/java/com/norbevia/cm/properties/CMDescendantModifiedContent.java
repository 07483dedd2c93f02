package com.norbevia.cm.properties;

import com.norbevia.cm.util.CMDateUtils;

import java.util.Date;

/**
 * Represents the descendantmodifiedcontent property
 * 
 * 
 */
public class CMDescendantModifiedContent implements CMPropertyValue {
	// Singleton pattern
	// We will use this internal value to set the global property
	// The internal value will be used to track the value of the global properties
	private static CMDescendantModifiedContent lastModified_ = new CMDescendantModifiedContent();

	/**
	 * Shared through the single static instance; set and getValue can run on different threads
	 * with no synchronisation.
	 */
	private Date descendantModifiedTime_;

	/**
	 * private constructor
	 */
	private CMDescendantModifiedContent() {
		// Set the date to now
		descendantModifiedTime_ = CMDateUtils.getTime();
	}

	/**
	 * static method to update the global descendantModifiedTime_ with the current time.
	 */
	public static void set() {
		// Set global descendantModifiedTime_ to current time.
		lastModified_.descendantModifiedTime_ = CMDateUtils.getTime();
	}

	/**
	 * static method to get the global singleton instance.
	 * This works because we've made the constructor private and
	 * only one can exist. descendantModifiedTime_ can only be updated through set
	 * @return CMDescendantModifiedContent value
	 */
	public static CMDescendantModifiedContent get() {
		// Return global descendantModifiedTime_
		return lastModified_;
	}

	/**
	 * Return the descendantModifiedTime_ as a Date
	 * 
	 * @return date that the descendantModifiedTime_ was set
	 */
	public Date getValue() {
		// Return the value
		return this.descendantModifiedTime_;
	}

	/**
	 * returns the value of the object 
	 * 
	 * @param prop for which to render the property
	 * @return the modified time as an ISO date string
	 */
	public String getXMLContent(CMProperty prop) {
    	// Renders the shared time as of this call, so two renders can differ if set runs between
    	// them.
    	return CMDateUtils.getIsoDate( descendantModifiedTime_ );
	}
	
	/**
	 * used to build XML content
	 * @return property type
	 */
	public CMPropertyTypes.Type getType() {
		return CMPropertyTypes.XML_DATETIME;
	}
}
