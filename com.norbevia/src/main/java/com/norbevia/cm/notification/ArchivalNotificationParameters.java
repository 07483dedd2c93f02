/*
 * Carries the flags sent with an archival notification: whether the archiving trigger property has
 * a value, and whether the change is an import or an add.
 */
package com.norbevia.cm.notification;

/**
 * Parameters passed with archival notifications.
 *
 */
public class ArchivalNotificationParameters {	
	/**
	 * Starts true, so it reads as having a value until the setter passes false.
	 */
	private boolean archivingTriggerPropHasValue = true;

	private boolean isImport = false;
	
	private boolean isAdd = false;

	public ArchivalNotificationParameters(boolean isImport) {
		this.isImport = isImport;
	}

	public boolean isImport() {
		return isImport;
	}

	public void setArchivingTriggerPropHasValue(boolean propHasValue) {
		this.archivingTriggerPropHasValue = propHasValue;
	}

	public boolean getArchivingTriggerPropHasValue() {
		return archivingTriggerPropHasValue;
	}

	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}
}
