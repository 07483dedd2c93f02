/*
 * Resolves the data source name that a repository rule gives an object class, for the object at a
 * store path. Each path query first reads the object's ANCESTORS value with an admin query. It
 * then walks that list twice: forward to find the first class that is an archivable version (the
 * rule class), and backward to find the nearest folder, package or content ancestor. That
 * ancestor's repository-rules property is queried, and the rule for the rule class supplies the
 * name. A null or empty name means no rule applies.
 */
package com.norbevia.cm.properties;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RepositoryRules implements IRepositoryRules
{
	/**
	 * Treated exactly like null by hasRepositoryRule.
	 */
	public static final String EMPTY_DATASOURCE_NAME = ""; //$NON-NLS-1$

	public boolean hasRepositoryRuleForClass(ICMStorePath searchStorePath, CMObjectClass repositoryRuleObjectClass) throws CMException
	{
		return hasRepositoryRule(this.getRepositoryDataSourceName(searchStorePath, repositoryRuleObjectClass));
	}

	public boolean hasRepositoryRule(ICMStorePath searchStorePath) throws CMException
	{
		return hasRepositoryRule(this.getRepositoryDataSourceName(searchStorePath));
	}

	/**
	 * True only for a non-null name that differs from EMPTY_DATASOURCE_NAME.
	 */
	public boolean hasRepositoryRule(String dataSourceName)
	{
		if (dataSourceName != null && !dataSourceName.equals(EMPTY_DATASOURCE_NAME))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Uses the caller's rule class instead of deriving one from the ancestors.
	 */
	public String getRepositoryDataSourceName(ICMStorePath searchStorePath, CMObjectClass repositoryRuleObjectClass) throws CMException
	{
		CMStore store = CMExecutionContext.get().getStore();
		CMAncestors ancestors = queryAncestors(searchStorePath, store);
		return this.getRepositoryDataSourceName(repositoryRuleObjectClass, store, ancestors);
	}

	public String getRepositoryDataSourceName(ICMStorePath searchStorePath) throws CMException
	{
		CMStore store = CMExecutionContext.get().getStore();
		CMAncestors ancestors = queryAncestors(searchStorePath, store);
		// Null when no ancestor is an archivable-version class, which then makes the resulting
		// name null too.
		CMObjectClass repositoryRuleObjectClass = this.getRepositoryRuleObjectClass(
				ancestors, store);
		return this.getRepositoryDataSourceName(repositoryRuleObjectClass, store, ancestors);
	}

	public CMObjectClass getRepositoryRuleObjectClass(ICMStorePath searchStorePath) throws CMException
	{
		CMStore store = CMExecutionContext.get().getStore();
		CMAncestors ancestors = queryAncestors(searchStorePath, store);
		return this.getRepositoryRuleObjectClass(ancestors, store);
	}

	/**
	 * Scans from index 0 upward and returns the first match; null when the ancestors query found
	 * no object.
	 */
	private CMObjectClass getRepositoryRuleObjectClass(CMAncestors ancestors, CMStore store)
	{
		if (ancestors == null)
		{
			return null;
		}
		for (int i = 0; i < ancestors.getSize(); i++)
		{
			String objectClassName = ancestors.getObjectClass(i);
			CMObjectClass objectClass = store.getObjectClasses().getClassByName(objectClassName);
			// Needs getClassByName to return a class for every ancestor name checked, since the
			// test calls a method on it.
			if (this.isRepositoryRuleClass(objectClass))
			{
				return objectClass;
			}
		}
		return null;
	}

	private boolean isRepositoryRuleClass(CMObjectClass objectClass)
	{
		return objectClass.isArchivableVersion();
	}

	private String getRepositoryDataSourceName(CMObjectClass repositoryRuleObjectClass, CMStore store, CMAncestors ancestors)
	throws CMException
	{
		String dataSourceName = null;
		// Returning here skips the second store query entirely.
		if (repositoryRuleObjectClass == null)
		{
			return null;
		}

		// The map holds at most one entry, so only the first iterator step matters.
		Map<ICMStorePath, CMObjectClass> parentInfo = getNearestParentFolderOrPackageInformation(ancestors, store);

		Iterator<Map.Entry<ICMStorePath, CMObjectClass>> parentInfoIterator = parentInfo.entrySet().iterator();
		if (parentInfoIterator.hasNext())
		{
			Map.Entry<ICMStorePath, CMObjectClass> parentInfoEntry = parentInfoIterator.next();
			// This query passes 0 permissions and no extra permissions, unlike the ancestors
			// query, which runs with admin-query permission.
			dataSourceName = getRepositoryRulesDataSourceNamePropertyValue(
					parentInfoEntry.getKey(), parentInfoEntry.getValue(), 0, null, store,
					repositoryRuleObjectClass);
		}
		return dataSourceName;
	}

	/**
	 * Protected so a subclass can build paths in another syntax.
	 */
	protected ICMStorePath createStorePath(String searchPath) throws CMStoreParseException
	{
		return new CMStoreXPath(searchPath);
	}

	private CMAncestors queryAncestors(ICMStorePath objectSearchPath, CMStore store) throws CMException
	{
		CMAncestors ancestors = null;
		CMStoreQueryResults ancestorsResults = null;
		try
		{
			// Requests only the ANCESTORS property and reads just the first row; the results are
			// released in finally even if next or getValue throws.
			ancestorsResults = store.executeQuery(objectSearchPath, new CMProperty[] { CMProperty.ANCESTORS }, null,
					CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
			if (ancestorsResults.next())
			{
				// Stays null when no object matched the path.
				ancestors = (CMAncestors) ancestorsResults.getValue(0);
			}
		}
		finally
		{
			if (ancestorsResults != null)
			{
				ancestorsResults.release();
			}
		}
		return ancestors;
	}

	private Map<ICMStorePath, CMObjectClass> getNearestParentFolderOrPackageInformation(CMAncestors ancestors, CMStore store)
	throws CMException
	{
		// Capacity 1 because at most one entry is ever added.
		Map<ICMStorePath, CMObjectClass> parentInfo = new HashMap<ICMStorePath, CMObjectClass>(1);
		if (ancestors != null)
		{
			// Walks backward from the last ancestor; the first folder, package or content class
			// met wins.
			for (int i = ancestors.getSize() - 1; i >= 0; i--)
			{
				String objectClassName = ancestors.getObjectClass(i);
				if (this.isRepositoryRulesClass(objectClassName))
				{
					parentInfo.put(createStorePath(ancestors.getSearchPath(i)), store.getObjectClasses()
							.getClassByName(objectClassName));
					return parentInfo; // nearest parent folder or package information found. No need to continue
				}
			}
		}
		return parentInfo;
	}

	/**
	 * Uses the store passed in rather than the execution context's, and returns the original path
	 * text of the nearest folder, package or content ancestor, or null.
	 */
	public String getSearchPathOfObjectWithRepositoryRule(ICMStorePath searchStorePath, CMStore store) throws CMException
	{
		CMAncestors ancestors = queryAncestors(searchStorePath, store);

		Map<ICMStorePath, CMObjectClass> parentInfo = getNearestParentFolderOrPackageInformation(ancestors, store);

		Iterator<Map.Entry<ICMStorePath, CMObjectClass>> parentInfoIterator = parentInfo.entrySet().iterator();
		if (parentInfoIterator.hasNext())
		{
			Map.Entry<ICMStorePath, CMObjectClass> parentInfoEntry = parentInfoIterator.next();
			return parentInfoEntry.getKey().getOriginalPath();
		}
		return null;
	}

	private boolean isRepositoryRulesClass(String objectClassName)
	{
		// Exact, case-sensitive match against the three names from the overridable getters below.
		return objectClassName.equals(getFolderClassName())
				|| objectClassName.equals(getPackageClassName())
				|| objectClassName.equals(getContentClassName());
	}

	private String getRepositoryRulesDataSourceNamePropertyValue(ICMStorePath searchPath, CMObjectClass objectClass, int permissions,
			ArrayList<String> extraPermission, CMStore store, CMObjectClass repositoryRuleObjectClass) throws CMException
	{
		String datasourceName = null;
		CMStoreQueryResults queryPropertyResults = null;
		try
		{
			// The rules property is resolved for that ancestor's own class.
			CMProperty[] namedProperties = { store.getProperty(getRepositoryRulesPropertyName(), objectClass) };

			queryPropertyResults = store.executeQuery(searchPath, namedProperties, null, 0,
					permissions, extraPermission);
			if (queryPropertyResults.next())
			{
				CMRepositoryRuleArray repositoryRuleArray = (CMRepositoryRuleArray) queryPropertyResults.getValue(0);
				if (repositoryRuleArray != null)
				{
					// Null when the rule array has no rule for this class, which leaves the name
					// null.
					CMRepositoryRule repositoryRule = repositoryRuleArray.getRule(repositoryRuleObjectClass);
					if (repositoryRule != null)
						datasourceName = repositoryRule.getDataSourceName();
				}
			}
		}
		finally
		{
			if (queryPropertyResults != null)
			{
				queryPropertyResults.release();
			}
		}
		return datasourceName;
	}


	/**
	 * These protected getters supply the class names matched in isRepositoryRulesClass and the
	 * property queried for rules, so a subclass can substitute them.
	 */
	protected String getContentClassName()
	{
		return CMObjectClass.CONTENT.getName();
	}

	protected String getPackageClassName()
	{
		return CMObjectClass.PACKAGE.getName();
	}

	protected String getFolderClassName()
	{
		return CMObjectClass.FOLDER.getName();
	}
	
	protected String getRepositoryRulesPropertyName()
	{
		return CMProperty.REPOSITORYRULES.getName();
	}

}
