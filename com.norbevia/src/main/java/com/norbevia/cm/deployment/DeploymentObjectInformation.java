/*
 * Carries an object's class name, localized name, default name, search path and ancestors. The
 * constructor fixes these values and the class offers only getters, so they cannot be replaced
 * afterwards.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMLocalizedStringArray;

public class DeploymentObjectInformation
{
	private String objectClass_;
	private String defaultName_;
	private String searchPath_;
	private CMAncestors ancestors_;
	private CMLocalizedStringArray name_;

	/**
	 * Stores each argument as given, without copying or null checks, so callers share the same
	 * name and ancestors objects.
	 */
	public DeploymentObjectInformation(String objectClass, CMLocalizedStringArray name, String defaultName, String searchPath,
		CMAncestors ancestors)
	{
		objectClass_ = objectClass;
		name_ = name;
		defaultName_ = defaultName;
		searchPath_ = searchPath;
		ancestors_ = ancestors;
	}

	public String getObjectClass()
	{
		return objectClass_;
	}

	public CMLocalizedStringArray getName()
	{
		return name_;
	}

	public String getDefaultName()
	{
		return defaultName_;
	}

	public String getSearchPath()
	{
		return searchPath_;
	}

	public CMAncestors getAncestors()
	{
		return ancestors_;
	}
}
