package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMRepositoryRule;
import com.norbevia.cm.properties.CMRepositoryRuleArray;
import com.norbevia.cm.properties.IRepositoryRules;
import com.norbevia.cm.properties.RepositoryRules;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches data source names per search path so repeated lookups within one task skip the repository
 * rules; nothing is ever evicted, so an instance should live only as long as the data it reflects
 * stays valid.
 */
public class RepositoryRulesTempCache implements IRepositoryRules
{
    // key: searchPath
    // value: Map with
    //            key: repository rule object class
    //            value: data source name
    private Map<String, Map<String, String>> tempCache = new HashMap<String, Map<String, String>>();

    /**
     * Called from the field initializer, so a subclass overriding createRepositoryRules runs
     * before its own fields are set.
     */
    private RepositoryRules repositoryRules = createRepositoryRules();

    /**
     * Gets the data source name for a provided object class of a search path
     *
     * @param searchStorePath
     *            the search path
     * @param repositoryRuleObjectClass
     *            the object class
     * @return the data source name
     * @throws CMException
     */
    public String getRepositoryDataSourceName(
        ICMStorePath searchStorePath,
        CMObjectClass repositoryRuleObjectClass) throws CMException
    {
        // taken from the temp cache if it is there,
        // otherwise obtained from the repository rules and cached
        Map<String, String> dataSourceNames = getDataSourceNames(searchStorePath);

        // A null data source name from the rules is cached too, because the cache check uses
        // containsKey rather than a null test.
        return getDataSourceName(
            searchStorePath,
            repositoryRuleObjectClass,
            dataSourceNames);
    }

    /**
     * Gets the repository data source name for a search path
     *
     * @param searchStorePath
     *            the search path
     * @return a string with the data source name
     * @throws CMException
     */
    public String getRepositoryDataSourceName(ICMStorePath searchStorePath)
        throws CMException
    {
        // taken from the temp cache if it is there,
        // otherwise obtained from the repository rules and cached
        Map<String, String> dataSourceNames = getDataSourceNames(searchStorePath);

        // The object class is resolved through the rules on every call; only the data source name
        // is cached.
        return getDataSourceName(
            searchStorePath,
            repositoryRules.getRepositoryRuleObjectClass(searchStorePath),
            dataSourceNames);
    }

    /**
     * Checks if there is a repository rule for a specified object class on a specified
     * search path
     *
     * @param searchStorePath
     *            the search path
     * @param repositoryRuleObjectClass
     *            the object class
     * @return true if there is a rule for the provided object class, otherwise
     *         false
     * @throws CMException
     */
    public boolean hasRepositoryRuleForClass(
        ICMStorePath searchStorePath,
        CMObjectClass repositoryRuleObjectClass) throws CMException
    {
        // The rule check runs on the cached data source name, so a stale cache entry gives a stale
        // answer.
        return repositoryRules.hasRepositoryRule(getRepositoryDataSourceName(searchStorePath,
            repositoryRuleObjectClass));
    }

    /**
     * Checks if there is a repository rule on a specified search path
     *
     * @param searchStorePath
     *            the search path
     * @return true if there is a rule, otherwise false
     * @throws CMException
     */
    public boolean hasRepositoryRule(ICMStorePath searchStorePath)
        throws CMException
    {
        // Same as the class-specific check, but the object class is derived from the path.
        return repositoryRules.hasRepositoryRule(getRepositoryDataSourceName(searchStorePath));
    }

    /**
     * Keyed by the original path string, so two paths naming the same object in different forms
     * get separate entries.
     */
    private Map<String, String> getDataSourceNames(ICMStorePath searchStorePath)
    {
        Map<String, String> dataSourceNames;

        // already in cache?
        String searchPath = searchStorePath.getOriginalPath();
        dataSourceNames = tempCache.get(searchPath);

        // not -> create and add to cache
        if (dataSourceNames == null)
        {
            // Ensures a map always exists, so callers never receive null and can add to it in
            // place.
            tempCache.put(searchPath, new HashMap<String, String>());
        }

        return tempCache.get(searchPath);
    }

    private String getDataSourceName(
        ICMStorePath searchStorePath,
        CMObjectClass repositoryRuleObjectClass,
        Map<String, String> dataSourceNames) throws CMException
    {
        // already in cache?
        if (!dataSourceNames.containsKey(repositoryRuleObjectClass.getName()))
        {
            // no -> add it
            dataSourceNames.put(
                repositoryRuleObjectClass.getName(),
                repositoryRules.getRepositoryDataSourceName(
                    searchStorePath,
                    repositoryRuleObjectClass));
        }

        return dataSourceNames.get(repositoryRuleObjectClass.getName());
    }

    /**
     * Overridable so tests or subclasses can supply different repository rules.
     */
    protected RepositoryRules createRepositoryRules()
    {
        return new RepositoryRules();
    }

    /**
     * Add the given array of repository rules to the temporary cache. Does not
     * check against existing cache content.
     *
     * @param searchPath
     *            the search path attached to the repository rules
     * @param repositoryRuleArray
     *            the set of repository rules
     */
    public void addEntry(String searchPath, CMRepositoryRuleArray repositoryRuleArray)
    {
        Map<String, String> dataSourceNames = new HashMap<String, String>();
        // An empty array leaves the cache untouched, because the put sits inside the loop; a
        // non-empty array replaces any existing map for the path.
        for (int i = 0; i < repositoryRuleArray.getSize(); i++)
        {
            CMRepositoryRule repositoryRule = repositoryRuleArray.getRule(i);
            // in the data set
            dataSourceNames.put(
                repositoryRule.getObjectClass().getName(),
                repositoryRule.getDataSourceName());
            // update cache
            tempCache.put(searchPath, dataSourceNames);
        }
    }
    
    /**
     * Returns the search path of the object which has the repository rule for the searchStorePath.
     * @param searchStorePath
     * @param store
     * @return String
     * @throws CMException
     */
    public String getSearchPathOfObjectWithRepositoryRule(ICMStorePath searchStorePath, CMStore store) throws CMException {
        // Always delegated to the repository rules, bypassing the temp cache.
        return repositoryRules.getSearchPathOfObjectWithRepositoryRule(searchStorePath, store);
    }

}
