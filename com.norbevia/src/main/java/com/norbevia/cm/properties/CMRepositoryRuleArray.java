package com.norbevia.cm.properties;

/**
 * An array of repository rules.
 *
 */
public interface CMRepositoryRuleArray extends CMArrayPropertyValue
{
	/////////////////////////////////////////////////////////////////////
	//	Getters																
	/////////////////////////////////////////////////////////////////////
	/**
	 * Return a rule at the index specified.
	 */
	public CMRepositoryRule getRule (int nIndex);
	
	/**
	 * Return repository rule for the specified object class.
	 */
	public CMRepositoryRule getRule (CMObjectClass objectClass);
}
