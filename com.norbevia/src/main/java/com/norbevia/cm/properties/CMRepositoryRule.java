package com.norbevia.cm.properties;

/**
 * A repository rule.
 *
 */
public interface CMRepositoryRule extends CMPropertyValue
{
	/**
	 * Return the object class this rule applies to.
	 */
	public CMObjectClass getObjectClass();
	
	/**
	 * Return the datasource name for the repository.
	 */
	public String getDataSourceName();
}
