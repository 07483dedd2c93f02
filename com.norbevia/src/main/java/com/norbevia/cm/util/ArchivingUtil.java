package com.norbevia.cm.util;

import com.norbevia.cm.constants.ArchiveStatus;
import com.norbevia.cm.notification.ArchivalNotificationParameters;
import com.norbevia.cm.server.InstalledComponentsCache;

import java.util.HashMap;
import java.util.Map;

public class ArchivingUtil {

	
	/**
	 * Check for conditions when we don't do archiving.
	 * Archiving is disabled when the additionalParameters mark an import.
	 * @param additionalParameters
	 * @return true implies archiving is disabled
	 */
	public static boolean archivingIsDisabled(Map<String, Object>additionalParameters)
	{
		// Imports are the only case that disables archiving; a null map or one without
		// ArchivalNotificationParameters leaves archiving enabled.
		return ArchivingUtil.isImport(additionalParameters);
	}
	
	/**
	 * Gets hasValue property from the archiving trigger property in the additionalParameters
	 * @param additionalParameters
	 * @return true if hasValue was true in additionalParameters, or there were no ArchivalNotificationParameters
	 */
	public static boolean getArchivingTriggerPropHasValue(Map<String, Object> additionalParameters)
	{
		// Missing parameters count as "has value", so callers that never set the flag behave as if
		// the trigger property was set.
		boolean archivingTriggerPropHasValue =  true; //defaults to true
		ArchivalNotificationParameters archivalParameters = getArchivalNotificationParameters(additionalParameters);
		if (archivalParameters != null)
		{
			archivingTriggerPropHasValue = archivalParameters.getArchivingTriggerPropHasValue();
		}
		return archivingTriggerPropHasValue;
	}

	/**
	 * Gets "IsImport" property from ArchivingNotificationParameters in AdditionalParameters
	 * @param additionalParameters
	 * @return true if IsImport is true in additionalParameters
	 */
	public static boolean isImport(Map<String, Object> additionalParameters)
	{
		boolean isImport = false;
		ArchivalNotificationParameters archivalParameters = getArchivalNotificationParameters(additionalParameters);
		if (archivalParameters != null)
		{
			isImport = archivalParameters.isImport();
		}
		return isImport;
	}
	
	/**
	 * Gets IsAdd property from ArchivingNotificationParameters in additionalParameters
	 * @param additionalParameters
	 * @return true if IsAdd is true; false if it is not, or ArchivingNotificationParameters don't exist in additionalParameters
	 */
	public static boolean isAdd(Map<String, Object> additionalParameters)
	{
		boolean isAdd = false;
		ArchivalNotificationParameters archivalParameters = getArchivalNotificationParameters(additionalParameters);
		if (archivalParameters != null)
		{
			isAdd = archivalParameters.isAdd();
		}
		return isAdd;
	}

	/**
	 * Gets ArchivingNotificationParameters from additionalParameters if they exist
	 * @param additionalParameters
	 * @return ArchivalNotificationParameters found in additionalParameters or null
	 */
	private static ArchivalNotificationParameters getArchivalNotificationParameters(
		Map<String, Object> additionalParameters) {
		// Both a missing key and a value of another type yield null, so callers never see a
		// ClassCastException from this map.
		if (
		additionalParameters != null
			&& additionalParameters.containsKey(
			"ArchivalNotificationParameters")) {
			Object params =
			additionalParameters.get(
				"ArchivalNotificationParameters");
			if (params instanceof ArchivalNotificationParameters) {
				return (ArchivalNotificationParameters) params;
			}
		}
		return null;
	}

	/**
	 * Marks the archiving trigger property as having no value in the notification parameters,
	 * creating the parameters if needed.
	 * @param notificationParameters
	 * @return the updated notification parameters
	 */
	public static Map<String, Object> setNotificationParameterForArchivingTriggerPropNotSet(Map<String, Object>notificationParameters)
	{
		if (notificationParameters == null)
		{
			 // A null map is replaced by a new one, so callers must use the returned map rather
			 // than the one they passed in.
			 notificationParameters = new HashMap<String,Object>();
		}
		

		ArchivalNotificationParameters archivalParameters = getArchivalNotificationParameters(notificationParameters);
		if (archivalParameters == null)
		{
			// Existing parameters are reused so flags set earlier, such as IsAdd, survive; only
			// the trigger flag is changed.
			archivalParameters = new ArchivalNotificationParameters(false);
		}
		archivalParameters.setArchivingTriggerPropHasValue(false);
		// The put is needed when the parameters were just created; for existing ones it rewrites
		// the same object.
		notificationParameters.put("ArchivalNotificationParameters", archivalParameters);
	
		return notificationParameters;
	}
	

	/**
	 * Marks the notification parameters as an add, creating the parameters if needed.
	 * @param notificationParameters
	 * @return the updated notification parameters
	 */
	public static Map<String, Object> setNotificationParameterForAdd(Map<String, Object>notificationParameters)
	{
		if (notificationParameters == null)
		{
			 notificationParameters = new HashMap<String,Object>();
		}
		

		ArchivalNotificationParameters archivalParameters = getArchivalNotificationParameters(notificationParameters);
		if (archivalParameters == null)
		{
			// Reusing existing parameters keeps the trigger property flag set by
			// setNotificationParameterForArchivingTriggerPropNotSet.
			archivalParameters = new ArchivalNotificationParameters(false);
		}
		archivalParameters.setAdd(true);
		notificationParameters.put("ArchivalNotificationParameters", archivalParameters);
	
		return notificationParameters;
	}

	public boolean isRepositoryIntegrationInstalled() {
		// The class check runs first, so the component cache is only fetched when the archiving
		// classes load.
		boolean installed = isArchivingSoftwareInstalled() && getInstalledComponentCache().isComponentInstalled("repositoryIntegration");
		
		return installed;
	}
	

	/**
	 * loads the class ArchiveOutputObserver for use in isArchivingSoftwareInstalled
	 * throws a ClassNotFound exception if not found
	 */
	protected void loadArchiveBinaryCode() throws ClassNotFoundException {
		// Only whether the class loads matters; the Class object is discarded.
		Class.forName("com.ibm.norbevia.cm.notification.observers.ArchiveOutputObserver");
	}

	/**
	 * InstalledComponentCache will only be initialized once when first needed
	 */
	protected static InstalledComponentsCache installedComponentsCache;
	protected static InstalledComponentsCache getInstalledComponentCache() {
		// The check and assignment are not synchronized, so concurrent first callers may each call
		// getInstance.
		if (installedComponentsCache == null) {
		 	installedComponentsCache = InstalledComponentsCache.getInstance();
		 }
		return  installedComponentsCache;
	}
	
	
	public static String getArchiveStatusForCopy() {
		// Copies and the database default start as NOTSET, while adds and updates start as HOLD.
		return ArchiveStatus.NOTSET.getValue();
		
	}
	

	public static String getArchiveStatusForAdd() {
		return ArchiveStatus.HOLD.getValue();
		
	}
	
	public static String getArchiveStatusForUpdate() {
		return ArchiveStatus.HOLD.getValue();
		
	}
	
	public static String getArchiveStatusForDatabaseDefault() {
		return ArchiveStatus.NOTSET.getValue();
		
	}
	
	protected static Boolean isArchivingSoftwareInstalledObject;
	/**
	 * @return true if the archiving software classes can be loaded
	 */
	public boolean isArchivingSoftwareInstalled() {
		boolean isArchivingSoftwareInstalled = false;
		
		// The result is cached in a static field shared by all instances, so the class lookup
		// happens at most once per class loader, apart from races between first callers.
		if(isArchivingSoftwareInstalledObject!=null)
		{
			isArchivingSoftwareInstalled = isArchivingSoftwareInstalledObject.booleanValue();
		}
		else
		{
			//try to determine the Archiving software is installed
			try {
				loadArchiveBinaryCode();
				isArchivingSoftwareInstalled = true;
			} catch (ClassNotFoundException ex) {
				isArchivingSoftwareInstalled = false;
			}
			
			//save the value so this logic is not reprocessed unnecessarily
			isArchivingSoftwareInstalledObject = new Boolean(isArchivingSoftwareInstalled);
		}
		
		return isArchivingSoftwareInstalled;
	}
	
	

	

}
