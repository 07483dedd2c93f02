/*
 * Declares queries that tell, for a store path, whether a repository rule applies and which data
 * source it names, either for a given object class or for one the implementation derives.
 */
package com.norbevia.cm.properties;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.path.ICMStorePath;

public interface IRepositoryRules
{
	boolean hasRepositoryRuleForClass(ICMStorePath searchStorePath,
			CMObjectClass repositoryRuleObjectClass) throws CMException;

	String getRepositoryDataSourceName(ICMStorePath searchStorePath,
			CMObjectClass repositoryRuleObjectClass) throws CMException;

	boolean hasRepositoryRule(ICMStorePath searchStorePath) throws CMException;

	String getRepositoryDataSourceName(ICMStorePath searchStorePath) throws CMException;
}
