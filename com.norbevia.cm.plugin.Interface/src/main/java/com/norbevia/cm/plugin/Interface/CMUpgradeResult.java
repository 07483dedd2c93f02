package com.norbevia.cm.plugin.Interface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The return of an upgrade plug in. Including data, 
 * status and message.
 * 
 */
public class CMUpgradeResult {

	/** 
	 * Constructs a default upgrade result set with upgrade status set
	 * to UPGRADE_STATUS_ENUM_NOT_REQUIRED and and nextAction set to 
	 * UPGRADE_NEXT_ACTION_ENUM_CONTINUE.
	 */
	public CMUpgradeResult() {
		// A freshly built result means "nothing to do, keep going". Import proceeds unless a
		// plug-in changes these values.
		upgradeStatus_ = CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED;
		nextAction_ = CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE;
	}
	
	/**
	 * Get the list of the data in the upgrade result set.
	 * 
	 * @return the list of the data in name/value pair in Map<String, String>
	 */
	public Map<String, String> getData() {
		return data_;
	}

	/**
	 * Set the list of name/value pair data to the upgrade result set
	 * 
	 * @param data the list of name/value pair data in Map<String, String>
	 */
	public void setData(Map<String, String> data) {		
		// Stored by reference. Null is allowed, and setPropertyValue and the getters check for it.
		this.data_ = data;
	}
	
	/**
	 * Set the data incrementally
	 * 
	 * @param name the name of the data to be set in the name/value pair
	 * @param value the value of the data to be set in the name/value pair
	 */
	public void setPropertyValue(String name, String value) {
		// Creates the map on first use, because data_ starts as null.
		if (data_ == null)
			data_ = new HashMap<String, String>();
		
		data_.put(name, value);
	}

	/**
	 * Get the upgrade status of the upgrade result set. To define the 
	 * status, please see the Constants class for plug-in. Default is 
	 * UPGRADE_STATUS_ENUM_NOT_REQUIRED.
	 * 
	 * @return the status of the upgrade
	 */
	public int getUpgradeStatus() {
		return upgradeStatus_;
	}

	/**
	 * Set the upgrade status
	 * 
	 * @param status the status of the upgrade
	 */
	public void setUpgradeStatus(int status) {
		// The value is not validated against the upgrade status constants.
		this.upgradeStatus_ = status;
	}

	
	/**
	 * Get the next action flag. To define the next action flag, please see the
	 * Constants class for plug-in. Default is
	 * UPGRADE_NEXT_ACTION_ENUM_CONTINUE.
	 * 
	 * @return the next action flag
	 */
	public int getNextAction() {
		return nextAction_;
	}

	/**
	 * Set the next action flag
	 * 
	 * @param action the next action flag
	 */
	public void setNextAction(int action) {
		// The value is not validated against the next-action constants.
		this.nextAction_ = action;
	}

	/**
	 * Get the message from the upgrade. If the message object does not contain
	 * the upgrade message, this method returns null.
	 * 
	 * @return the message from the upgrade
	 */
	public String getMessage() {
		String msg = null;

		// Returns only the first message, whatever its severity. Messages added later are ignored
		// here.
		if (msgs_ != null && !msgs_.isEmpty())
			msg = msgs_.get(0).getMessage();
		
		return msg;
	}

	/**
	 * Set the message to the upgrade result set
	 * 
	 * @param msg the message to be set
	 */
	public void setMessage(String msg) {
		if (msgs_ == null) {
			msgs_ = new ArrayList<CMUpgradeMessage>();
		}
		// Text set through this method is always recorded with error severity.
		msgs_.add(new CMUpgradeMessage(msg, CMUpgradeConstants.SEVERITY_ERROR));
	}

	/**
	 * Set the list of the message object into the upgrade result set.
	 * 
	 * @param msgs the message object list to be set
	 */
	public void setMessages(List<CMUpgradeMessage> msgs) {
		if (msgs_ == null) {
			msgs_ = new ArrayList<CMUpgradeMessage>();
		}
		// Appends to any existing messages rather than replacing them. A null list throws
		// NullPointerException.
		msgs_.addAll(msgs);
	}

	/**
	 * Get the list of the messages from the upgrade result set
	 * 
	 * @return list of the data from the upgrade result set
	 */
	public List<CMUpgradeMessage> getMessages() {
		// Returns null until a message has been added. Otherwise it returns the live internal
		// list.
		return msgs_;
	}

	/**
	 * Get the list of the available property in the upgrade result set
	 * 
	 * @return list of the property in the upgrade result set
	 */
	public Collection<String> getProperties() {
		// Returns null for both a missing map and an empty map.
		if(data_ == null || data_.isEmpty()) return null;
		
		return data_.keySet();
	}

	/**
	 * Get the value of a property in the upgrade result set
	 * 
	 * @param prop the property in string
	 * @return the property value in string 
	 */
	public String getPropertyValue(String prop) {		
		if (prop == null || data_ == null || data_.isEmpty()) return null;
		
		String value = null;
		Collection<String> properties = data_.keySet();
		if (properties.contains(prop)) {
			value = data_.get(prop);
		}
		
		return value;
	}
	
	//////////////////////////////////////////////////
	// Private data members
	//////////////////////////////////////////////////
	private Map<String, String> data_ = null;
	private int upgradeStatus_;
	private int nextAction_;
	private List<CMUpgradeMessage> msgs_ = null;
}
