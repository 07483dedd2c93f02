/*
 * Runs plugin-driven content data upgrades. For each class named in the upgradeClasses run option,
 * it finds the content task plugin descriptor with the highest version for that class, collects
 * the store IDs of matching objects, and passes each object's properties to the plugin, which
 * decides whether to upgrade and produces the upgrade. execute drives the sequence, and
 * getDescriptorsForClassesToUpgrade must run first because it fills effectiveClassesToUpgrade_.
 * getStoreIdsForUpgrade and upgrade then run once for each effective class. The three counters are
 * per-class state, reset in execute, written by upgrade and read by addSummaryReport to produce
 * one info summary per class. Each object query is bracketed by lock manager requests and
 * releases, and each write runs in its own store transaction.
 */
package com.norbevia.cm.contentTasks;

import com.norbevia.cm.constants.ContentTaskOption;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.plugin.Interface.CMPlugin;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.server.CMDataUpgradeManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMException.Parm;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPluginManager;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataUpgradeTask extends Task
{
	/**
	 * Class names parsed from the upgradeClasses option; names with no plugin descriptor stay here
	 * but never reach effectiveClassesToUpgrade_.
	 */
	private ArrayList<String> classesToUpgrade_ = null;
	/**
	 * Subset of classesToUpgrade_ that have a descriptor, in option order; appended to by
	 * getDescriptorsForClassesToUpgrade and iterated by execute.
	 */
	private ArrayList<String> effectiveClassesToUpgrade_ = new ArrayList<String>();
	/**
	 * countTotal_ is the number of store IDs found for the class; any of them neither upgraded nor
	 * up to date counts as failed in addSummaryReport.
	 */
	private int countUpgraded_;
	private int countUpToDate_;
	private int countTotal_;
	
	
	/**
	 * Property named as the first argument of the containsReferences filter built for the
	 * reference context search.
	 */
	private static final String SPEC_REF_PROP = "metadataModelPackage";
	protected ICMLockManager lockManager;


	public DataUpgradeTask(CMStore store, ICMLockManager lockManager, Map<String, Object> runOptions)
	{
		super(store, runOptions);
		this.lockManager = lockManager;
	}

	@Override
	public Lock getLock()
	{
		// No task-level lock is taken; locking happens per query through lockManager in
		// addStoreIDs and upgrade.
		return new LockNoOp();
	}

	@Override
	public void initialize()
	{
	}

	@Override
	public void execute() throws CMException
	{
		classesToUpgrade_ = getUpgradeClasses();

		// An absent or empty class list ends the task without any summary report.
		if ((null == classesToUpgrade_) || (classesToUpgrade_.isEmpty()))
		{
			// nothing to do - exit.
			return;
		}

		// A null map means no plugins are registered at all, reported once as cmMissingPluginInfo;
		// per-class gaps are reported inside the call instead.
		Map<String, CMPluginDescriptor> descMap = getDescriptorsForClassesToUpgrade();

		if (descMap == null)
		{
			CMException ex = new CMException("cmMissingPluginInfo");
			reportError(ex, "error");
			return;
		}

		for (int i = 0; i < effectiveClassesToUpgrade_.size(); i++)
		{
			// Resetting for each class keeps each summary limited to that class.
			countUpgraded_ = 0;
			countUpToDate_ = 0;
			countTotal_ = 0;

			String sClass = effectiveClassesToUpgrade_.get(i);

			HashSet<String> storeIds = getStoreIdsForUpgrade(sClass);

			if (storeIds.isEmpty())
			{
				// With no matching objects the summary still goes out, with every count at zero.
				addSummaryReport(sClass);
			}
			else
			{
				// countTotal_ is set before upgrade runs, so objects that upgrade skips, for
				// example when no descriptor property resolves, are reported as failed.
				countTotal_ = storeIds.size();
				upgrade(storeIds, sClass, descMap.get(sClass));
				addSummaryReport(sClass);
			}
		}

		return;
	}


	/**
	 * Keeps only the requested classes that some content task plugin supports; each unsupported
	 * class gets its own cmMissingPluginInfo error and is left out, while a null return means no
	 * descriptors could be gathered.
	 */
	private Map<String, CMPluginDescriptor> getDescriptorsForClassesToUpgrade() throws CMException
	{
		Map<String, CMPluginDescriptor> descMap = null;

		Map<String, CMPluginDescriptor> allDescMap = getDescriptorsForAllSupportedClasses();

		if (allDescMap == null)
		{
			return null;
		}

		descMap = new HashMap<String, CMPluginDescriptor>();
		for (int i = 0; i < classesToUpgrade_.size(); i++)
		{
			String sClass = classesToUpgrade_.get(i);
			if (allDescMap.containsKey(sClass))
			{
				descMap.put(sClass, allDescMap.get(sClass));
				effectiveClassesToUpgrade_.add(sClass);
			}
			else
			{
				CMException cmEx = new CMException("cmMissingPluginInfo");
				reportError(cmEx, "error");
			}
		}

		return descMap;
	}

	/*
	 * Maps each class name supported by a content task plugin to the
	 * descriptor of the plugin with the highest version for that class.
	 */
	private Map<String, CMPluginDescriptor> getDescriptorsForAllSupportedClasses()
	{
		Map<String, CMPluginDescriptor> descMap = null;

		CMPluginManager pluginMgr = CMPluginManager.getInstance();
		// Returns null rather than an empty map when there are no plugins, which execute treats as
		// the missing-plugin case.
		if (!pluginMgr.hasPlugins())
		{
			return null;
		}

		descMap = new HashMap<String, CMPluginDescriptor>();
		List<CMPluginDescriptor> descs = pluginMgr.getPluginDescriptors();
		Iterator<CMPluginDescriptor> descIt = descs.listIterator();
		while (descIt.hasNext())
		{
			CMPluginDescriptor desc = descIt.next();
			// Null descriptors, descriptors not for content tasks, descriptors with no class list
			// and null class names are all skipped.
			if (desc == null)
				continue;
			// only consider plugins for content tasks
			if (!desc.forContentTask())
				continue;
			List<String> sClassName = desc.getClassNamesForDeployment();
			if (sClassName == null)
				continue;
			Iterator<String> sClsIt = sClassName.listIterator();
			while (sClsIt.hasNext())
			{
				String sClsName = sClsIt.next();
				if (sClsName != null)
				{
					if (descMap.containsKey(sClsName))
					{
						// check versions. We will take the plugin with the highest version
						CMPluginDescriptor oldDesc = descMap.get(sClsName);
						// Only a strictly higher stored version is kept; on equal versions the
						// descriptor met later wins. Versions compare as floats, so "1.10" reads
						// as 1.1 and ranks below "1.2".
						if (Float.parseFloat(oldDesc.getVersion()) > Float.parseFloat(desc.getVersion()))
							desc = oldDesc;
					}

					descMap.put(sClsName, desc);
				}
			}
		}

		return descMap;
	}


	private ArrayList<String> getUpgradeClasses() throws CMException
	{
		ArrayList<String> sClasses = null;

		// Extract the classes of interest from the upgradeClasses option.
		String sClassesInOption = getRunOptionValue(ContentTaskOption.upgradeClasses).toString();

		// The option holds an XML element array, converted into one string per class name.
		sClasses = CMXMLUtils.convertXMLElementArray2StringArray(sClassesInOption);

		return sClasses;
	}

	
	/**
	 * Returns the store IDs to upgrade for one class. With neither context option set, every
	 * object of the class is searched; otherwise the result is the union of the context search and
	 * the reference context search. The HashSet counts an object matched by both only once in
	 * countTotal_.
	 */
	private HashSet<String> getStoreIdsForUpgrade(String sObjClassName) throws CMException
	{
		HashSet<String> storeIds = new HashSet<String>();

		Object contextInOption = getRunOptionValue(ContentTaskOption.upgradeClassesContext);

		Object refContextInOption = getRunOptionValue(ContentTaskOption.upgradeClassesReferenceContext);

		if (((contextInOption == null) || (contextInOption.toString().length() == 0))
				&& ((refContextInOption == null) || (refContextInOption.toString().length() == 0)))
		{
			// No context - search all objects of the class.
			String sSearchPath = "//" + sObjClassName;
	
			try
			{
				CMStorePath storePath = new CMStoreXPath(sSearchPath);
				addStoreIDs(storeIds, storePath);
			}
			catch (CMStoreParseException e)
			{
				// Ignore parse exception. something is wrong with the search path being used
			}
			catch (Throwable e)
			{
				// Any other failure is written as a history detail rather than reported as an
				// error, and the IDs gathered so far are still returned.
				addHistoryDetail(e.getLocalizedMessage(), "error");
				
			}
			return storeIds;
		}

		// Since the search context and reference context are both OR'ed
		//   together, add results from query against each context.
		if (contextInOption != null)
		{
			try
			{
				// Each entry is a store path searched on its own; a parse failure for one entry is
				// reported and the remaining entries still run.
				ArrayList<String> upgradeContext = CMXMLUtils.convertXMLElementArray2StringArray((String)contextInOption);

				if ((upgradeContext != null) && (!upgradeContext.isEmpty()))
				{
					for (int i = 0; i < upgradeContext.size(); i++)
					{
						String path = upgradeContext.get(i).toString();

						// Add the postfix to the search path
						try
						{
							path = buildSearchPathForContext(path, sObjClassName);
							CMStorePath storePath = new CMStoreXPath(path); 
							addStoreIDs(storeIds, storePath);
						}
						catch (CMStoreParseException e)
						{
							reportError(e, "error");
						}
					}
				}
			}
			catch (CMException e)
			{
				reportError(e, "error");
			}
		}
	    
		// Take the reference context and add those upgrade candidates into the list
		if (refContextInOption != null)
		{
			try
			{
				ArrayList<String> upgradeContext = CMXMLUtils.convertXMLElementArray2StringArray((String)refContextInOption);
				// The reference context applies only to report, query and interactiveReport
				// classes; for any other class it adds nothing.
				if ((upgradeContext != null) && (!upgradeContext.isEmpty()) &&
						(sObjClassName.equals(CMObjectClass.REPORT.getName()) ||
						sObjClassName.equals(CMObjectClass.QUERY.getName()) ||
						sObjClassName.equals("interactiveReport")))
				{
					// All reference paths go into a single query; packages p1 and p2 give
					// //report[containsReferences(@metadataModelPackage, p1, p2)].
					String path = buildSearchPathForRefContext(sObjClassName, SPEC_REF_PROP, upgradeContext);
					try
					{
						CMStorePath storePath = new CMStoreXPath(path);
						addStoreIDs(storeIds, storePath);
					}
					catch (CMStoreParseException e)
					{
						// The parse failure is wrapped with the path so the report shows which
						// query could not be built.
						CMException ex = new CMException(e, "cmFailedQueryForUpgrade", new Parm("PATH", path));
						reportError(ex, "error");
					}
				}
			}
			catch (CMException e)
			{
				reportError(e, "error");
			}
		}

		return storeIds;
	}
	

	private String buildSearchPathForContext(String sPath, String sObjectClass)
	{
		String sRet = null;

		sRet = sPath + "//*[@objectClass='" + sObjectClass +"']";
		return sRet;
	}


	/**
	 * Null entries in refContext are skipped, so a list holding only nulls yields a filter with
	 * just the property argument.
	 */
	private String buildSearchPathForRefContext(String sObjectClass, String refProp, ArrayList<String> refContext)
	{
		String sRet = null;

		StringBuffer buf = new StringBuffer("//");
		buf.append(sObjectClass);
		buf.append("[containsReferences(@");
		buf.append(refProp);
		for (int i = 0; i < refContext.size(); i++)
		{
			String sPackagePath = refContext.get(i);
			if (sPackagePath == null)
				continue;

			buf.append(", ");
			buf.append(sPackagePath);
		}
		buf.append(")]");
		sRet = buf.toString();

		return sRet;
	}


	/**
	 * Adds the store ID of every object the path matches. Locks are requested before the query and
	 * released in finally along with the result set, so a failing query still releases them; null
	 * store IDs are not added.
	 */
	private void addStoreIDs(HashSet<String> storeIds, CMStorePath storePath) throws CMException
	{
		storePath.setLockManagerUsageFlag(10);

		lockManager.requestLocks(storePath);

		CMStoreQueryResults results = null;
		
		// Administrators query with PERM_ADMINQUERY; other users query with a fixed permission
		// mask.
		boolean isSysAdmin = CMExecutionContext.get().getCurrentUserIsAdministrator();

		// query permissions differ for administrators and regular users
		int qPermissions = 0;
		if (isSysAdmin) {
			qPermissions = CMStore.PERM_ADMINQUERY;
		} else {
			qPermissions |= 3;
		}
        
        CMStore store = CMExecutionContext.get().getStore();
        
		try
		{
			results = store.executeQuery(storePath, null, null, 0, qPermissions, null);
			if (results != null)
			{
				while (results.next())
				{
		            int objId = results.getObjectID();
					String storeId = store.getObjectStoreID(objId);
		
					if (storeId != null)
					{
						storeIds.add(storeId);
					}
				}
			}
		}
		finally
		{
			if (results != null)
			{
				results.release();
			}
	
			lockManager.releaseLocks();
		}
	}


	/**
	 * For each store ID it queries the object's declared properties, builds upgrade data and asks
	 * the plugin; a needs-upgrade status rewrites the object in a transaction. A failure on one
	 * object is logged or reported and the loop moves on, while a non-upgrade plugin or a next
	 * action of 2 ends the whole class.
	 */
	private void upgrade(HashSet<String> storeIds, String sClass, CMPluginDescriptor pluginDescriptor) throws CMException
	{
		// Find properties required in plugin descriptor for this class
		// Send a list of properties to the query
		if (pluginDescriptor == null)
		{
			return;
		}
		
		// Get the propertyOrder from plugin descriptor
		List<String> properties = pluginDescriptor.getProperties();

		if (properties.isEmpty()) {
			return;
		}
		
		CMStore store = CMExecutionContext.get().getStore();
        
		CMPropertySet propSet = store.getPropertySets().getPropertySet();
		ArrayList<CMProperty> propList = new ArrayList<CMProperty>();

		CMObjectClasses objClasses = store.getObjectClasses();
		CMObjectClass objCls = objClasses.getClassByName(sClass);

		Iterator<String> propIt =  properties.listIterator();
		while (propIt.hasNext())
		{
			String propName = propIt.next();
			if ((propName == null) || (propName.length() <= 0))
				continue;

			// Names the property set does not know for this class come back null and are dropped.
			CMProperty prop = propSet.getProperty(propName, objCls);
			if (prop != null)
				propList.add(prop);
		}

		if (propList.size() <= 0)
			return;

		CMProperty[] props = new CMProperty[propList.size()];
		props = propList.toArray(props);

		for (Iterator<String> iter = storeIds.iterator(); iter.hasNext(); )
		{
			String storeId = iter.next();
	
			CMStorePath storePath = null;
			storePath = CMStoreXPath.fromStoreID(storeId);
	
			storePath.setLockManagerUsageFlag(13);
	
			// Locks cover only this object and are released in the finally block before the next
			// ID is handled.
			lockManager.requestLocks(storePath);
			CMExecutionContext ec = CMExecutionContext.get();
			boolean isSysAdmin = ec.getCurrentUserIsAdministrator();
	
			String searchPath = "";
	
			int qPermissions = 0;
			if (isSysAdmin) {
				qPermissions = CMStore.PERM_ADMINQUERY;
			} else {
				qPermissions |= 3;
			}

			CMStoreQueryResults oneObjRes = null;
	
			try
			{
				oneObjRes = store.executeQuery(storePath, props, null, 0, qPermissions, null);
	
				// An object the query no longer returns is skipped without being counted, so it
				// ends up as failed in the summary; continue still runs the finally block.
				if ((oneObjRes == null) || (!oneObjRes.next()))
				{
					continue;
				}		    

				boolean bReportPlugin = false;
				boolean bQueryPlugin = false;
				boolean bSetReportUpgradeFlag = false;
				// Report and interactiveReport set the report flag and query sets the query flag;
				// both set the upgrade flag passed to getDataFromCMResult.
				if (sClass.equalsIgnoreCase(CMObjectClass.REPORT.getName()) || "interactiveReport".equals(sClass))
				{
					bReportPlugin = true;
					bSetReportUpgradeFlag = true;
				}
				else
		    {
					// Check if is a Query only after determined it is not a report
					if (sClass.equalsIgnoreCase(CMObjectClass.QUERY.getName()))
				    {
						bQueryPlugin = true;
						bSetReportUpgradeFlag = true;
					}	
				}
		    
		    CMUpgradeData data = CMDataUpgradeManager.getDataFromCMResult( oneObjRes, props, bReportPlugin, bQueryPlugin, bSetReportUpgradeFlag, false );
	
				CMPluginManager pluginMgr = CMPluginManager.getInstance();
				CMPlugin plugin = pluginMgr.getPlugin(pluginDescriptor.getPluginID());
				CMUpgradeResult upgradeResult = null;
	
				if (!(plugin instanceof CMUpgradePlugin))
				{
					// A plugin that is not a CMUpgradePlugin ends the upgrade for the whole class,
					// not just this object; the finally block still releases the result and locks.
					return;
				}
	
				try
				{
					upgradeResult = ((CMUpgradePlugin) plugin).upgrade(data);
				}
				catch (Throwable ex)
				{
					// The search path is read before the result is released so the error can name
					// the object.
					searchPath = oneObjRes.getSearchPath();
					oneObjRes.release();
					oneObjRes = null;
					
					CMException e = new CMException(ex, "cmPluginFailUpgrade", new Parm("Name",
							pluginDescriptor.getPluginName()), new Parm("Path", searchPath));
					reportError(e, "error");				
					continue; // skip to the next
				}
	
				if (upgradeResult == null)
				{
					// plugin couldn't decide needs upgrade or not
					countUpToDate_++;
					continue;
				}
	
	
				int status = upgradeResult.getUpgradeStatus();
				// 1: needs upgrade, 0: up to date
				if (status == 1)
				{
                    // The read result is released and the object is queried again after
                    // beginTransaction, so the write goes through a result opened inside the
                    // transaction.
                    oneObjRes.release();
                    oneObjRes = null;
					store.beginTransaction();
					oneObjRes = store.executeQuery(storePath, props, null, 0, qPermissions, null);
					oneObjRes.next();
					CMDataUpgradeManager.upgradeDataInCM(oneObjRes, props, upgradeResult, store);
					countUpgraded_++;
					// If anything before the commit throws, the finally block finds the
					// transaction still open and rolls it back.
					store.commitTransaction();
				}
				else if (status == 0)
				{
	
					countUpToDate_++;
					continue;
				}
				// Reached for status 1 and for any status other than 0 or 1.
				searchPath = oneObjRes.getSearchPath();
	            oneObjRes.release();
	            oneObjRes = null;
	
				List<CMUpgradeMessage> msgs = upgradeResult.getMessages();
	
				if (msgs != null)
				{
					Iterator<CMUpgradeMessage> it = msgs.iterator();
					while (it.hasNext())
					{
						CMUpgradeMessage msgObj = it.next();
						CMException ex = new CMException("cmPluginMessage", new Parm("Path", searchPath),
								new Parm("Message", msgObj.getMessage()));
						
						int severity = msgObj.getSeverity();
						ex.ErrorLevel = severity;
			
						String errCode = null;
						if (status == 1)
						{
							// Messages get cmDataUpgraded when the object was written and
							// cmDataNotUpgraded for any other status that reaches here.
							errCode = "cmDataUpgraded";
						}
						else
						{
							errCode = "cmDataNotUpgraded";
						}
	
						// Each message is wrapped twice: the inner exception carries the path and
						// text, the outer one the outcome code, and both take the message
						// severity.
						CMException ex1 = new CMException(ex, errCode);
						
						ex1.ErrorLevel = severity;
						reportError(ex1, CMDataUpgradeUtils.convertIPFLevelToSeverityEnum(severity));
					}
				}
	
				else if (status == 2)
				{
					// A status of 2 with no message list is still reported as an error naming the
					// path.
					CMException ex = new CMException("cmPluginNoMessage", new Parm("Path", searchPath));
					ex.ErrorLevel = 40000;
					reportError(ex, "error");
				}
	
				if (upgradeResult.getNextAction() == 2)
				{
					// exit from this for loop, if the plugin wants us to immediately complete this
					break;
				}
			}
			catch (Throwable ex)
			{
				// Unexpected failures for one object are only logged, not reported, and the loop
				// continues with the next ID.
				CMIndications.logException(ex);
			}
			finally
			{
				if (oneObjRes != null)
				{
					oneObjRes.release();
					oneObjRes = null;
				}
		
				if( store.inTransaction() )
				{
					// A transaction still open here was not committed, so its changes are
					// discarded.
					store.rollbackTransaction();
				}
		
				lockManager.releaseLocks();
			}
		}
	}

	private void addSummaryReport(String sClass) throws CMException
	{
		// failed is derived, not counted: a total of 8 with 3 upgraded and 4 up to date reports 1
		// failed.
		int failed = countTotal_ - countUpgraded_ - countUpToDate_;

		String sTotal = Integer.toString(countTotal_);

		String sUpgraded = Integer.toString(countUpgraded_);

		String sUpToDate = Integer.toString(countUpToDate_);

		String sFailed = Integer.toString(failed);

		CMException e = new CMException("cmDataUpgradeSummary", new Parm("NUM", sTotal), new Parm("TYPE", sClass),
				new Parm("NUM1", sUpgraded), new Parm("NUM2", sFailed), new Parm("NUM3", sUpToDate));

		reportError(e, "info");
	}

}
