/*
 * Runs data upgrades driven by the plugins whose type is "Upgrade". upgradeData compares each
 * plugin's descriptor version with the version recorded in the upgrade version store and, with the
 * report/query flags, decides whether that plugin's objects need upgrading; afterwards it records
 * the plugin's version. doUpgradeForOnePlugin queries the store for every object on the plugin's
 * search paths, turns each object's listed properties into a map through getDataFromCMResult, and
 * hands it to the plugin. By the returned status it then writes values back, deletes the object
 * subtree, or counts the object. The per-plugin counters are instance fields that a Timer thread
 * reads for progress messages, and the two static version strings are set in upgradeData and read
 * in getDataFromCMResult; results go to audit messages and an XML upgrade log.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.dbstore.CMDbDataUpgradeStore;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.plugin.Interface.CMPlugin;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.store.CMDataUpgrade;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMLocaleUtils;
import com.norbevia.cm.util.CMUpgradeLogXMLGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CMDataUpgradeManager
{
    /**
     * Assigned at the start of every upgradeData call and read by getUpgradedData to look up the
     * plugin instance, so the per-plugin work depends on upgradeData having set it first.
     */
    private CMPluginManager pluginMgr_;
    /**
     * Holds one version record per plugin name. upgradeData treats an empty string from get as "no
     * recorded version", and uses add for a new record, update for an existing one and set on a
     * fresh installation.
     */
    private CMDataUpgrade dataUpgradeStore_ = new CMDbDataUpgradeStore();
    /**
     * Static, so the value is shared by every instance and keeps whatever the last report plugin
     * stored; getDataFromCMResult passes it to the plugin as PLUGIN_VERSION.
     */
    private static String reportPluginVersionInDB_= "";
    /**
     * Same role as the report value but for plugins deployed on the query class; only written when
     * the plugin is not also a report plugin.
     */
    private static String queryPluginVersionInDB_= "";

    /**
     * The three counters are reset for each plugin by doUpgradeForOnePlugin; failed objects are
     * never counted directly but derived as total minus upgraded minus up to date, e.g. 10 total,
     * 4 upgraded, 5 up to date gives 1 failed.
     */
    private int countUpgraded_;
    private int countUpToDate_;
    private int countTotal_;

    /**
     * Never reset, so it numbers the plugin steps across all upgradeData calls on this instance;
     * it is incremented once for each plugin that finds at least one object.
     */
    private int countStep_;
    /**
     * 1-based position of the object being processed, written by the upgrade loop and read by the
     * progress timer thread.
     */
    private int countCurrentObject_;

    /**
     * Configuration key; only the value "true", in any letter case, turns the report upgrade
     * option on.
     */
    private static final String CONFIG_PARM_REPORTUPGRADE = "doReportSpecUpgrade";

    /**
     * Processes descriptors in the order the plugin manager returns them; a failure in one plugin
     * is logged from the inner catch and the loop moves on to the next descriptor.
     */
    public void upgradeData(boolean bEmptyCM,  // true: if this is a fresh installation, false: if this is an existing installation
                            boolean requireMajorUpgrade) // true: if need to browse the store (db) to determine if need to upgrade, false: no need to
    {
        // do not perform an upgrade if no plugins
	    pluginMgr_ = CMPluginManager.getInstance();
	    // With no plugins at all, the version store is left untouched.
	    if (!pluginMgr_.hasPlugins())
        {
		    return;
        }

        boolean bReportUpgradeOptionSet = false;
        // A missing or non-"true" value leaves the report option off, which disables the forced
        // report/query reruns below.
        String upgradeReport = ConfigurationFactory.getConfig().getValue(CONFIG_PARM_REPORTUPGRADE, false);
        if ( (upgradeReport != null ) &&
                 (upgradeReport.equalsIgnoreCase( "true" ) ) )
        {
                bReportUpgradeOptionSet = true;
        }

        List<CMPluginDescriptor> descs = pluginMgr_.getPluginDescriptors();
        for(CMPluginDescriptor desc : descs)
        {
            boolean bNeedUpgrade = false;

	        // Only descriptors whose type is "Upgrade", ignoring case, take part; every other
	        // plugin type is skipped.
	        if (!desc.getPluginType().equalsIgnoreCase("Upgrade"))
            {
                continue;
            }

            // Skip edition specific upgrade plugins.
            if(desc.getEditions() != null)
            {
                continue;
            }//end if

            // A fresh store has no old data to convert, so the current descriptor version is just
            // written and no objects are visited.
            if(bEmptyCM) 
            {
                populatePluginVersionInDB(desc);
                continue;    
            }

            boolean bReportPlugin = false;
            boolean bQueryPlugin = false;
            
            boolean bSetReportUpgradeFlag = false;
            boolean bSetPluginVersion = false;
                
            // The report/query classification applies only to optional plugins; mandatory plugins
            // keep both flags false. If the class list names both classes, the report class wins.
            if (!desc.isMandatory())
            {
                List<String> clss = desc.getClassNamesForDeployment();
                if ( (clss != null) && !clss.isEmpty() )
                {
                    if(clss.contains(CMObjectClass.REPORT.getName()))
                    {
                        bReportPlugin = true;
                    }
                    else if (clss.contains(CMObjectClass.QUERY.getName()))
                    {
                        bQueryPlugin = true;
                    }
                }
            }

            // True only when the store version read before the upgrade lies strictly between 2.0
            // and 2.0049, e.g. 2.003 gives true while 2.0 and 2.005 give false.
            boolean isBeringRTM = false;
            if ( (CMDbStoreFactory.versionBeforeUpgrade_ > 2.0) &&
                    (CMDbStoreFactory.versionBeforeUpgrade_ < 2.0049) )
            {
                isBeringRTM = true;
            }    

            String pluginName = desc.getPluginName();
            String pluginVersion = desc.getVersion();

            boolean bUpdateVersionTable = false;
            try
            {
                // Starts empty so that a failed lookup, which is only logged, falls into the "no
                // recorded version" branch.
                String pluginVersionInDB = "";
                try
                {
                    pluginVersionInDB = dataUpgradeStore_.get(pluginName);
                }
                catch(CMException sqlEx)
                {
                    logStoreError(sqlEx, pluginName, "get");
                }

                boolean bVerionExisted = (pluginVersionInDB.length() != 0); 

                if (bVerionExisted)
                {
                    if (bReportPlugin)
                    {
                        // Keeps the recorded version so getDataFromCMResult can hand it to the
                        // plugin as the version being upgraded from.
                        reportPluginVersionInDB_ = pluginVersionInDB;
                    }
                    else if (bQueryPlugin)
                    {
                        queryPluginVersionInDB_ = pluginVersionInDB;
                    }

                    // Versions compare as floats; a string that does not parse throws
                    // NumberFormatException, which the outer catch logs, and this plugin is then
                    // skipped without touching its version record.
                    float versionInDesc = (Float.parseFloat(pluginVersion));
                    float versionInDB = (Float.parseFloat(pluginVersionInDB));

                    // Upgrade when the descriptor is newer, e.g. "1.2" against "1.1"; or, with
                    // equal versions, when a major upgrade runs with the report option on for a
                    // report or query plugin, which forces a rerun.
                    bNeedUpgrade = ((versionInDesc > versionInDB) || 
                        (requireMajorUpgrade && bReportUpgradeOptionSet && (bReportPlugin || bQueryPlugin)));
                    if (bNeedUpgrade)
                    {
                        if (bReportPlugin || bQueryPlugin)
                        {
                            if (bReportUpgradeOptionSet)
                            {
                                bSetReportUpgradeFlag = true;
                            }
                            // PLUGIN_VERSION is only sent when the version actually rose; a forced
                            // rerun at the same version carries just the UPGRADE_REPORT flag.
                            if (versionInDesc > versionInDB)
                            {
                               bSetPluginVersion = true;
                            }
                        }
                    }
                }
                else // version does not exist
                {
                    // A mandatory plugin with no recorded version is always run over the existing
                    // data.
                    if (desc.isMandatory())
                    {
                        bNeedUpgrade = true;
                    }
                    else // optional plug-ins
                    {
                        // Optional plugin with no record during a major upgrade: only report or
                        // query plugins can be upgraded here; all others just get a version
                        // record.
                        if (requireMajorUpgrade)
                        {
                            if (bReportPlugin || bQueryPlugin)
                            {
                                // In the isBeringRTM version range the upgrade is forced, and the
                                // version handed to the plugin is a fixed value instead of a
                                // stored one: Float(2.001).toString() gives "2.001" for report
                                // plugins and Float(2.0).toString() gives "2.0" for query plugins.
                                if (isBeringRTM)
                                {
                                    bNeedUpgrade = true;
                                    if (bReportUpgradeOptionSet)
                                    {
                                        bSetReportUpgradeFlag = true;
                                    }
                                    bSetPluginVersion = true;
                                    if (bReportPlugin)
                                    {
                                        reportPluginVersionInDB_ = new Float(2.001).toString();
                                    }
                                    else
                                    {
                                        queryPluginVersionInDB_ = new Float(2.0).toString();
                                    }
                                }
                                else if (bReportUpgradeOptionSet)
                                {
                                    // Upgrade requested through the report upgrade option
                                    bNeedUpgrade = true;
                                    bSetReportUpgradeFlag = true;                                    
                                }
                            }
                            // A plugin that is skipped here still gets a version record added, so
                            // the next run finds it in the version store and compares versions
                            // normally.
                            if (!bNeedUpgrade)
                            {
                                bUpdateVersionTable = true;
                            }
                        }
                        else
                        {
                            // Then, we need to upgrade the optional plugins examined above who are using uses also the 'UPGRADE_REPORT' info
                            if (bReportPlugin || bQueryPlugin)
                            {
                                // Outside a major upgrade, optional report or query plugins with
                                // no record are always upgraded; other optional plugins without a
                                // record get neither an upgrade nor a version record on this path.
                                bNeedUpgrade = true;
                                if (bReportUpgradeOptionSet)
                                {
                                    // Upgrade requested through the report upgrade option
                                    bSetReportUpgradeFlag = true;                                    
                                }
                            }
                        }
                    }
                 }
             
                 if (bNeedUpgrade)
                 {
                    // Builds the quoted class list used as the "Class" value in the audit messages
                    // below.
                    String className = concatenateClassNames(desc);

                     // The extra audit message is written only for report or query upgrades in the
                     // isBeringRTM range when the report option is off.
                     if ( isBeringRTM && (bReportPlugin || bQueryPlugin) &&
                          !bReportUpgradeOptionSet )
                    {
                        CMIndications.Audit_Message_FreeFormText("cmDataUpgradeSpecial",
                                                                 new CMException.Parm[] { new CMException.Parm("CMVersion", "Bering RTM"), 
                                                                              new CMException.Parm("Class", className ) },
                                                                 50000,
                                                                 "UpgradeDetails",
                                                                 "ContentManagerService",
                                                                 "",
                                                                 "Info",
                                                                 null);
                    }

                    CMIndications.Audit_Message_FreeFormText("cmDataUpgradeStart",
                                                             new CMException.Parm[] { new CMException.Parm("Class", className),
                                                                          new CMException.Parm("Plugin", desc.getPluginID()) },
                                                             50000,
                                                             "UpgradeDetails",
                                                             "ContentManagerService",
                                                             "",
                                                             "Info",
                                                             null);                    
                    // The version is recorded only when this returns true; when the plugin asks to
                    // stop, or the call throws into the outer catch, nothing is recorded, so the
                    // next run sees the old version and tries again.
                    boolean continueUpgrade = doUpgradeForOnePlugin( desc, requireMajorUpgrade, bReportPlugin, bQueryPlugin, bSetReportUpgradeFlag, bSetPluginVersion );
                    if (continueUpgrade)
                    {
                        // An existing record is updated and a missing one is added, matching what
                        // get returned above.
                        if(bVerionExisted)
			            {
			    	        updateStore(desc);
                        }
                        else
                        {
                            addToStore(desc);
                        }
                    }
                }
                else if (bUpdateVersionTable)
                {
                     // If not needing upgrade but not in database, include plugin in database                    
                     addToStore(desc);
                }
            }
            catch (Throwable e)
            {
                // Throwable is caught so that any failure, including parse errors and store
                // errors, ends only this plugin's iteration.
                CMIndications.logException(new CMException(e, "cmDataUpgradeError"));
            }
        }
    }

     /**
      * Looks up each listed name on the given class and keeps the matches in list order, e.g.
      * names [a, b, c] on a class that has a and c give [a, c]. That order matters because
      * getDataFromCMResult reads query column i as property i. Returns null, not an empty array,
      * when nothing matches, and the caller then skips the object.
      */
     private CMProperty[] buildPropArray(CMPropertySet propSet, CMObjectClass objClass, List<String> properties)
     {
        // keep only the indicated properties that exist on the class.
        List<CMProperty> propList = new ArrayList<CMProperty>();
        for(String propName : properties)
        {
            CMProperty prop = propSet.getProperty(propName, objClass);
            if (prop != null)
            {
                propList.add(prop);
            }
        }
        if (propList.size() == 0)
        {
            // None of the indicated properties exist on this class
            return null;
        }
        return propList.toArray(new CMProperty[propList.size()]);
     }


    // Returns false if a plugin asks to stop the upgrade
    private boolean doUpgradeForOnePlugin( CMPluginDescriptor desc, boolean requireMajorUpgrade, boolean bReportPlugin, boolean bQueryPlugin, boolean bSetReportUpgradeFlag, boolean bSetPluginVersion) throws CMException 
    {
        // Resetting here makes the summary describe only this plugin; countStep_ is deliberately
        // left running.
        countUpgraded_ = 0;
        countUpToDate_ = 0;
        countCurrentObject_  = 0;
        countTotal_ = 0;

        boolean bRet = true;
        
        // Early returns give true, so upgradeData still records the version, but no counts,
        // summary or log file are produced.
        if(desc == null)
        {
            return bRet;
        }

        List<String> properties = desc.getProperties();
        if(properties.isEmpty())
        {
            return bRet;
        }

        // ISO timestamp stored with the summary in the XML upgrade log.
        String startTime = CMDateUtils.getIsoDate();

        CMStore store = CMExecutionContext.get().getStore();

	    List<String> searchPaths = desc.getSearchPaths();
        // When the descriptor says its paths use name identifiers, they are localized before
        // querying.
        if (desc.searchPathsUseNameIds())
        {
            searchPaths = CMLocaleUtils.localizeNameAttributesInSearchPaths(searchPaths);
        }

        // Two parallel lists filled together, so index i in both refers to the same matched
        // object; an object matched by two search paths appears twice and is processed twice.
        List<String> storeIdList = new ArrayList<String>();
		List<CMObjectClass> classList = new ArrayList<CMObjectClass>();
		
		CMStoreQueryResults results = null;

		for(String searchPath : searchPaths)
		{
			if(searchPath == null)
            {
                continue;
            }

			try
			{
			    // Each path is queried with admin query permission; a failing path is logged and
			    // the remaining paths are still queried.
			    results = store.executeQuery( new CMStoreXPath(searchPath), null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
			    if(results == null)
                {
                    continue;
                }

			    while(results.next())
				{    
                    String storeId = store.getObjectStoreID(results.getObjectID());
                    storeIdList.add(storeId);
                    CMObjectClass objClass = results.getObjectClass();
                    classList.add(objClass);
				}
			}
		    catch(Throwable ex)
			{
			    CMIndications.logException(new CMException(ex,
                                                           "cmFailedQueryForUpgrade",
                                                           new CMException.Parm("PATH", searchPath)));
			}
			finally
			{
				// Released in finally so each path's results are freed even on failure, and reset
				// to null so the next iteration cannot release the same results again.
				if(results != null)
				{
					results.release();
					results = null;
				}
			}
	    }

		// No matching objects: return without starting the progress timer or writing a summary.
		if(storeIdList.isEmpty())
        {
            return true;
        }

        countTotal_ = storeIdList.size();
        CMStoreQueryResults oneObjRes = null;
        CMPropertySet propSet = store.getPropertySets().getPropertySet();
        
        // Operation label shared by the step, progress and summary messages: "Upgrade" during a
        // major upgrade, otherwise "UpgradeDetails".
        String ipfOp = "UpgradeDetails";
        if(requireMajorUpgrade)
        {
            ipfOp = "Upgrade";
        }

        // The timer reports progress from its own thread while the loop runs and is cancelled
        // after the loop.
        Timer progressLogTimer = startDataUpgradeProgressLogTimer(ipfOp);
        logDataUpgradeStep(++countStep_, countTotal_, ipfOp);

		// Second pass: each object is re-read by its store ID, so objects deleted since the first
		// pass are skipped.
		for ( int i=0; i<storeIdList.size(); i++ )
		{
            // Set before any skip so the progress messages show the position even for objects that
            // are not processed.
            countCurrentObject_ = i+1;
			String storeId = storeIdList.get(i);
            if (storeId == null)
            {
                continue;
            }
            
            CMObjectClass objClass = classList.get(i);
            String ipfObjType = objClass.getName();

            // keep only the indicated properties that exist on the class.
            CMProperty[] props = buildPropArray(propSet, objClass, properties);
            // Objects with none of the listed properties are neither upgraded nor counted up to
            // date, so they end up in the failed count.
            if (props == null)
            {
                // Do nothing
                continue;
            }
            
            CMStoreXPath upgradePath = CMStoreXPath.fromStoreID(storeId);
            String ipfObjPath = upgradePath.getOriginalPath();
            
            try 
            {
                // Read data from CM Store.
                oneObjRes = store.executeQuery(upgradePath, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

                if (!oneObjRes.next())
                {
                    // No object found; it may have been deleted in the meantime,
                    // so just try the next.
                    continue;
                }

                // The path from the result replaces the store-ID path in every message about this
                // object.
                ipfObjPath = oneObjRes.getSearchPath();
                
                // get data in a more simple format
                CMUpgradeData data = CMDataUpgradeManager.getDataFromCMResult(oneObjRes, props, bReportPlugin, bQueryPlugin, bSetReportUpgradeFlag, bSetPluginVersion);

                // release resources aquired from CM
                oneObjRes.release();
                oneObjRes = null;
	            
                // Dispatch data to the correct plugin
                CMUpgradeResult upgradeResult = null;
                try 
                {
                    // resources should be released first
                    logDataUpgradeOneObject(ipfObjPath);
                    // A plugin exception is logged and added to the XML log, and the object is not
                    // counted, so it shows as failed.
                    upgradeResult = getUpgradedData(data, desc);
                }
                catch( Throwable ex )
                {
                    CMException cmEx = new CMException(ex, "cmPluginFailUpgrade",
                                                       new CMException.Parm("Name", desc.getPluginName()),
                                                       new CMException.Parm("Path", ipfObjPath));
                    CMIndications.logException(cmEx);
                    addDataUpgradeError(ipfObjType, ipfObjPath, cmEx, null, desc.getPluginID());
                    continue;
                }

                // A null result counts as up to date; getUpgradedData also returns null, after
                // logging, when the plugin is not an upgrade plugin.
                if (upgradeResult == null)
                {
                    countUpToDate_++;
	                continue;
                }
 
                int upgradeStatus = upgradeResult.getUpgradeStatus();
                // status 1: upgraded
                if (upgradeStatus == 1)
                {
                    // Begin transaction here, before new resources (from the CM Server) are retrieved.
                    store.beginTransaction();
                    // Recapture resources from CM for updating
                    oneObjRes = store.executeQuery(upgradePath, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                    // The object is read again inside the transaction for updating; if it is gone
                    // by now nothing is written, yet the commit still runs and the object counts
                    // as upgraded.
                    if(oneObjRes.next())
                    {
                        upgradeDataInCM(oneObjRes, props, upgradeResult, store); 
                    }
                    // Release resources right away
                    oneObjRes.release();
                    oneObjRes = null;
                    // Counted only after a successful commit; if the update throws, the count is
                    // skipped and the finally block rolls back.
                    store.commitTransaction();
                    countUpgraded_++;
	            }
                // status 3: delete the entry
                else if(upgradeStatus == 3)
                {
			        //mark all of the entry and all 
				    //it's descendents to delete
                    
                    // Begin transaction here, before resources (from the CM Server) are retrieved.
                    store.beginTransaction();
				    
                    // The descendant-or-self step from the object's path selects the object and
                    // its whole subtree, and the force-delete operation is used for the query.
                    CMStorePath descendantQuery = 
				    new CMStoreXPath(upgradePath, "descendant-or-self::*", false);
				    
                    oneObjRes = 
				    store.executeQuery(descendantQuery, null, null, CMStore.OP_DELETE_FORCE, CMStore.PERM_ADMINQUERY, null);
				    
                    store.delete(oneObjRes, true);
				    
                    // Release resources
                    oneObjRes.release();
                    oneObjRes = null;
				    
                    store.commitTransaction();
				    countUpgraded_++;
                }
                // status 0: nothing to upgrade
				else if ( upgradeStatus == 0 )
				{
					// Status 2 and any unknown status fall through without a count, so those
					// objects are reported as failed.
					countUpToDate_++;
				}

				// Accumulate plugin-provided error messages into the upgrade message that
				// indicates whether this object was upgraded and status of the upgrade.
				String [] sErrors = null;
				// Message texts are copied into an array for the audit messages; a null list
				// leaves sErrors null.
				List<CMUpgradeMessage> msgs = upgradeResult.getMessages();
				if (msgs != null) 
				{
					sErrors = new String [msgs.size()];
					for ( int j = 0; j < msgs.size(); j++ )
				    {
					    CMUpgradeMessage msgObj = msgs.get(j);
					    sErrors[j] = msgObj.getMessage();
					}
				}

				// An upgraded object gets its own audit message only when the plugin returned
				// messages, while status 2 always logs a warning, with or without messages.
				if(upgradeStatus == 1)
                {
                    if ( sErrors != null )
                    {
				        logObjectDataUpgraded(ipfObjType, ipfObjPath, sErrors);
                    }
		        }
                // status 2: upgrade failed
                else if(upgradeStatus == 2)
                {
                    logObjectDataNotUpgraded(desc.getComponentID(), ipfObjType, ipfObjPath, sErrors);
                }
                        			                                             
		        if ( sErrors != null )
                {
			        // Each plugin message also goes to the XML log, keeping the severity the
			        // plugin gave it.
			        List<CMUpgradeMessage> upgradeMessages = upgradeResult.getMessages();
			        addDataUpgradeErrors(ipfObjType, ipfObjPath, null, upgradeMessages, desc.getPluginID());
			    }

			    // Stop processing when the plugin asks to stop the upgrade
            	if(upgradeResult.getNextAction() == 2)
                {
                    // Objects after this one are not processed, but they stay in countTotal_, so
                    // the summary counts them as failed; the false result also stops the version
                    // record in upgradeData.
                    bRet = false;
                    break;
                }
            }
            catch(Throwable e)
			{
                // Any failure while handling one object is logged with its path and type, and the
                // loop carries on with the next object.
                CMIndications.logException(e, 
                                           new CMException("cmFailedToUpgradeObject", 
                                                           new CMException.Parm("PATH", ipfObjPath)).getMessage(), 
                                            "Upgrade", ipfObjType, ipfObjPath);
            }
			finally
            {
				// Release all resources retrieved from the CM Server.
				if(oneObjRes != null)
				{
					// Covers exceptions thrown between a query and its release, so no result set
					// is left open.
					oneObjRes.release();
					oneObjRes = null;
				}
                // There should be no prevailing error at this point, so future method calls made with store
                // should not fail, and rollbackTransaction() here should serve as a safety net
                if (store.inTransaction())
                {
                    try
                    {
                        // A transaction left open by an exception is rolled back; a failure of the
                        // rollback itself is ignored so the loop can continue.
                        store.rollbackTransaction();
                    } catch (Exception e){}
                }
            }
		}

        // Stops the periodic progress messages once every object has been handled or the plugin
        // asked to stop.
        progressLogTimer.cancel();
        
        String className = concatenateClassNames(desc);
        
        String endTime = CMDateUtils.getIsoDate();

        // Same derivation as addDataUpgradeSummary, e.g. 20 total, 12 upgraded, 6 up to date gives
        // 2 failed.
        int failed = countTotal_ - countUpgraded_ - countUpToDate_;
        String sTotal = Integer.toString(countTotal_);
        String sUpgraded = Integer.toString(countUpgraded_);
        String sUpToDate = Integer.toString(countUpToDate_);
        String sFailed = Integer.toString(failed);

        // The first search path is used as the resource of the summary; it exists because at least
        // one object was found through the path list.
        CMIndications.Audit_Message_FreeFormText("cmDataUpgradeSummary",
                                                 new CMException.Parm[] { new CMException.Parm("NUM", sTotal),
                                                              new CMException.Parm("TYPE", className), 
                                                              new CMException.Parm("NUM1", sUpgraded),
                                                              new CMException.Parm("NUM2", sFailed), 
                                                              new CMException.Parm("NUM3", sUpToDate) },
                                                 50000,
                                                 ipfOp,
                                                 className,
                                                 searchPaths.get(0),
                                                 "Info",
                                                 null);

        // Writes the same counts, with the start and end times, to the XML upgrade log.
        addDataUpgradeSummary(desc, className, startTime, endTime);

        // If there are logs, dump them out.
        if ( CMUpgradeLogXMLGenerator.hasLogs() )
        {
                // The filename is hardcoded.
                File upgradeLogFile = new File(CMServlet.logsDir_, "upgradeLog.xml");
                try
                {
                        // The file goes into the server logs directory; a write failure is only
                        // logged and does not change the result.
                        CMUpgradeLogXMLGenerator.dumpLogAsXML(upgradeLogFile, true);
                }
                catch (Throwable ex)
                {
                        CMException cmEx = new CMException(
                                                        ex, 
                                                        "cmErrUpgradeLogFile",
                                                        new CMException.Parm("PATH", upgradeLogFile.getAbsolutePath()) );
                        CMIndications.logException(cmEx);
                }
        }

        return bRet;
    }

    /**
     * Warning-level audit for an object whose upgrade failed, naming the component, object type
     * and path, with the plugin's messages as details.
     */
    private void logObjectDataNotUpgraded(String compID, String ipfObjType, String ipfObjPath, String [] sErrors)
    {
        CMIndications.Audit_Message_FreeFormText("objectDataNotUpgraded",
                                                 new CMException.Parm[] { new CMException.Parm("COMPID", compID),
                                                              new CMException.Parm("OBJTYPE", ipfObjType), 
                                                              new CMException.Parm("PATH", ipfObjPath) },
                                                 50000,
                                                 "Upgrade",
                                                 ipfObjType,
                                                 ipfObjPath,
                                                 "Warning",
                                                 sErrors);            
    }

    /**
     * Audit message written just before an object is handed to the plugin, so the log shows which
     * object was being processed if the plugin fails.
     */
    private void logDataUpgradeOneObject(String ipfObjPath)
    {
        CMIndications.Audit_Message_FreeFormText("cmDataUpgradeOneObject",
                                                 new CMException.Parm[] { new CMException.Parm("Path", ipfObjPath) },
                                                 20000,
                                                 "UpgradeDetails",
                                                 "ContentManagerService",
                                                 ipfObjPath,
                                                 "Info",
                                                 null);
    }

    /**
     * Info-level audit for an upgraded object, carrying the plugin's messages as details.
     */
    private void logObjectDataUpgraded(String ipfObjType, String ipfObjPath, String [] sErrors)
    {
        CMIndications.Audit_Message_FreeFormText("objectDataUpgraded",
                                                 new CMException.Parm[] { new CMException.Parm("OBJTYPE", ipfObjType), 
                                                              new CMException.Parm("PATH", ipfObjPath) },
                                                 50000,
                                                 "Upgrade",
                                                 ipfObjType,
                                                 ipfObjPath,
                                                 "Info",
                                                 sErrors);            
    }

    /**
     * Joins the deployment class names with "', '", e.g. [report, query] gives "report', 'query";
     * a non-null list needs at least one entry since its first entry is read unconditionally.
     * Without a class list the plugin name is used.
     */
    private String concatenateClassNames(CMPluginDescriptor desc)
    {
        List<String> classes = desc.getClassNamesForDeployment();	
        String classNames = null;
        if ( classes != null )
        {
              classNames = classes.get(0);
              if ( classes.size() > 1 )
              {
                    for ( int m = 1; m < classes.size(); m++ )
                    {
                        classNames += "', '" +
                                     classes.get(m);
                    }
              }
        } else {
                classNames = desc.getPluginName();
        }

        return classNames;
    }

    // Collects the property values of one object into the data handed to the upgrade plugin.
    public static CMUpgradeData getDataFromCMResult(CMStoreQueryResults results, CMProperty[] props, boolean bReportPlugin, boolean bQueryPlugin, boolean bSetReportUpgradeFlag, boolean bSetPluginVersion) throws CMException
    {
        // Query column i holds the value of props[i], so props must be in the same order as the
        // query that produced the results.
        Map<String, String> propMap = new HashMap<String, String>();
        for (int i = 0; i < props.length; i++)
        {
            Object propValue = results.getValue(i);
            String propValueXML  = null;
            // Null values are left out of the map, so the plugin cannot tell an unset property
            // from one that was not requested.
            if ( propValue != null )
            {
                propValueXML = CMDataUpgradeUtils.getValueFromProp(props[i], propValue);
                String propName = props[i].getName();
                propMap.put(propName, propValueXML);

                // For the policies property the map also records whether the policies were
                // acquired, as the string "true" or "false".
                if(propName.equals("policies"))
                {
                    boolean bAcquired = results.wasAcquired();
                    propMap.put("POLICIES_ACQUIRED", Boolean.toString(bAcquired));
                }
            }
        }//end for
        // The report flags and UPGRADE_FROM are only added when at least one property value was
        // present.
        if (!propMap.isEmpty())
        {
            if (bReportPlugin || bQueryPlugin)
            {

                if (bSetReportUpgradeFlag)
                {
                    // Only the presence of this key matters to the plugin; its value is an empty
                    // string.
                    propMap.put("UPGRADE_REPORT", new String(""));
                }
                if (bSetPluginVersion)
                {
                    if (bReportPlugin)
                    {
                        // Sends the version captured or fixed by upgradeData for report or query
                        // plugins; because the field is static, it is the last value upgradeData
                        // stored.
                        propMap.put("PLUGIN_VERSION", reportPluginVersionInDB_);
                    }
                    else if (bQueryPlugin)
                    {
                        propMap.put("PLUGIN_VERSION", queryPluginVersionInDB_);
                    }
                }
            }
            propMap.put("UPGRADE_FROM", "DB");
        }
                    
        // regardless of results, we always return metadata
        String editionVersion = CMServlet.getEdition().getName();
        propMap.put("$VERSION_SOURCE", editionVersion);
        propMap.put("$VERSION_TARGET", editionVersion);
        
        CMUpgradeData data = new CMUpgradeData();
        data.setData(propMap);
        
        return data;
    }

    // Hands the data to the plugin for upgrade
    private CMUpgradeResult getUpgradedData( CMUpgradeData data, CMPluginDescriptor desc) throws Exception
    {
        // Looks the plugin up by ID in the manager set by upgradeData.
        String pluginID = desc.getPluginID();
        CMPlugin plugin = pluginMgr_.getPlugin(pluginID);
        CMUpgradeResult result = null;

        // A plugin that does not implement the upgrade interface is logged and yields null, which
        // the caller counts as up to date.
        if (plugin instanceof CMUpgradePlugin)
        {
            result =((CMUpgradePlugin)plugin).upgrade(data);
        }
        else
        {
            CMIndications.logException(new CMException("cmMissingPluginInfo"));
        }
        return result;
    }

    /**
     * Writes a plugin's upgraded values back to the object at the current result row. It must only
     * be called with status 1, otherwise it throws IllegalStateException. Only properties in props
     * are written: a key mapped to null removes the property, a key with a value sets it, and keys
     * not in props are ignored, e.g. props [a, b] and data {a: x, c: y} update only a. Returns
     * true on every path that returns.
     */
    public static boolean upgradeDataInCM( CMStoreQueryResults cmStoreResult, CMProperty[] props, CMUpgradeResult result, CMStore store ) throws CMException 
    {
    	// If we get in this method under a correct usage, result.status
    	// should be upgraded (1) -- otherwise fail immediately.
    	if (result.getUpgradeStatus() != 1)
    	{
	        throw new IllegalStateException();
	    }

	    // If the result is upgraded but there are no data to upgrade,
	    // then of course there is nothing to do at CM Server level.
	    Map<String, String> data = result.getData();
	    // A null data map means the plugin reported success but changed nothing to store.
	    if (data == null)
	    {
	        return true;
	    }

	    // The object's class is passed on so each string value is converted for the right property
	    // definition.
	    CMObjectClass objClass = cmStoreResult.getObjectClass();
	    
	    AddDef addDef = new AddDef();

	    // Create the arrays for the UPGRADE update
	    for (int i = 0; i < props.length; i++)
	    {
            String propName = props[i].getName();
            if (data.containsKey(propName))
            {
                Object propValueObj = data.get(propName); 
                if (propValueObj == null)
                {
                    // Remove each property
                    addDef.addUnique(props[i], null);
                }
                else
                {
                    // Set each property
                    String propValue = (String)propValueObj;
                    CMDataUpgradeUtils.addPropertyIntoAddDef(addDef, props[i], propValue, objClass);
                }
            }
	    }//end for i

	    // Perform the UPGRADE update
	    boolean bUpgradeSucceed = true;

	    // The store is only updated when at least one property was set or removed.
	    if (addDef.size() > 0)  
	    {
	        store.update(cmStoreResult, addDef.names(), addDef.values());
	    }

	    return bUpgradeSucceed;
    }

    /**
     * Used only for a fresh installation; store errors are logged and never thrown, so the
     * remaining plugins are still handled.
     */
    private void populatePluginVersionInDB(CMPluginDescriptor desc)
    {
        try
        {
            dataUpgradeStore_.set(desc.getPluginName(), desc.getVersion());
        }
        catch(CMException sqlEx)
        {
            logStoreError(sqlEx, desc.getPluginName(), "set");
        }
    }

    /**
     * Adds a version record for a plugin that had none; errors are logged, not thrown.
     */
    private void addToStore(CMPluginDescriptor desc)
    {
        try
        {
            dataUpgradeStore_.add(desc.getPluginName(), desc.getVersion());
        }
        catch(CMException sqlEx)
        {
            logStoreError(sqlEx, desc.getPluginName(), "add");
        }
    }

    /**
     * Replaces the recorded version of an existing plugin record; errors are logged, not thrown.
     */
    private void updateStore(CMPluginDescriptor desc)
    {
        try 
        {
            dataUpgradeStore_.update(desc.getPluginName(), desc.getVersion());
        } 
        catch(CMException sqlEx) 
        {
            logStoreError(sqlEx, desc.getPluginName(), "update");
        }
    }

    /**
     * Wraps the store error with the plugin name and the operation label ("get", "set", "add" or
     * "update") before logging it.
     */
    private void logStoreError(CMException sqlEx, String pluginName, String operation)
    {
         CMException cmEx = new CMException(sqlEx, 
                                            "cmDataUpgradeStoreError",
		    	                            new CMException.Parm[] {
					                                new CMException.Parm( "Name", pluginName ),
					                                new CMException.Parm( "Operation", operation ) });
         CMIndications.logException(cmEx);
    }   

    /**
     * A plugin message takes precedence over an exception; exception text is logged with severity
     * -1, and nothing is written when neither gives a message.
     */
    private void addDataUpgradeError(String objClass, String searchPath, CMException emEx, CMUpgradeMessage sPluginError, String pluginID)
    {
        String message = null;
        int severity = -1;

        if(sPluginError != null)
        {
            message = sPluginError.getMessage();
            severity = sPluginError.getSeverity();
        }
        else if(emEx != null)
        {
            message = emEx.getFullMessage();
        }

        if(message != null)
        {
            CMUpgradeLogXMLGenerator.addElementWithSeverity( "plugin", 
                                                             objClass, 
                                                             null, 
                                                             searchPath, 
                                                             message, 
                                                             pluginID, 
                                                             severity );
        }
    }

    /**
     * Writes one XML log entry per plugin message; a null or empty list writes nothing.
     */
    private void addDataUpgradeErrors(String objClass, String searchPath, CMException emEx, List<CMUpgradeMessage> messages, String pluginID)
    {
        if((messages == null) || messages.isEmpty())
        {
            return;
        }

        for (int i=0; i < messages.size(); i++)
        {
            CMUpgradeMessage msg = messages.get(i);
            addDataUpgradeError(objClass, searchPath, emEx, msg, pluginID);
        }
    }

    /**
     * Uses the current counters, so it must run after the object loop and before the next plugin
     * resets them.
     */
    private void addDataUpgradeSummary(CMPluginDescriptor desc, String className, String startTime, String endTime)
    {
        int failed = countTotal_ - countUpgraded_ - countUpToDate_;

        CMException cmEx = new CMException("cmDataUpgradeSummary",
                                           new CMException.Parm("NUM", Integer.toString(countTotal_)),
                                           new CMException.Parm("TYPE", className),
                                           new CMException.Parm("NUM1", Integer.toString(countUpgraded_)),
                                           new CMException.Parm("NUM2", Integer.toString(failed)),
                                           new CMException.Parm("NUM3", Integer.toString(countUpToDate_)));

        CMUpgradeLogXMLGenerator.addPluginElement(desc,
                                                  countTotal_,
                                                  countUpToDate_,
                                                  countUpgraded_, 
                                                  failed,
                                                  cmEx.getFullMessage(), 
                                                  startTime,
                                                  endTime);

    }

    /**
     * The TimerTask runs on the Timer's own thread, so on its first run it installs the caller's
     * execution context for the audit calls. It reads the counters without synchronization while
     * the loop changes them. The first message comes after one interval.
     */
    private Timer startDataUpgradeProgressLogTimer(final String ipfOp)
    {
        final String sIpfOperation = ipfOp;
        final CMExecutionContext ctx = CMExecutionContext.get();
        
        TimerTask task = new TimerTask()
        {
            boolean bFirstRun = true;
            @Override
            public void run()
            {
                if (bFirstRun)
                {
                   CMExecutionContext.set(ctx);
                   bFirstRun = false;                    
                }
                logDataUpgradeProgress(countStep_, countCurrentObject_, countTotal_, sIpfOperation);
            }
        };
        
        Timer timer = new Timer();
        // First run after one interval, then at every configured interval afterwards
        timer.schedule(task, AdvancedSettings.PROGRESS_LOG_FREQUENCY, AdvancedSettings.PROGRESS_LOG_FREQUENCY);
        return timer;
    }
    
    /**
     * Announces the step number and how many objects this plugin step will visit.
     */
    private void  logDataUpgradeStep(int stepCount, int totalObjectCount, String ipfOp)
    {
        CMIndications.Audit_Message_FreeFormText("cmDataUpgradeLogStep",
                                                 new CMException.Parm[] { new CMException.Parm("NUM1", Integer.toString(stepCount)),
                                                              new CMException.Parm("NUM2", Integer.toString(totalObjectCount)) },
                                                  50000,
                                                  ipfOp,
                                                  "ContentManagerService",
                                                  "",
                                                  "Info",
                                                  null);

        
    }
   
    /**
     * Reports the step number, the current object position and the total, as read by the timer
     * thread.
     */
    private void logDataUpgradeProgress(int stepCount, int currentObjectCount, int totalObjectCount, String ipfOp)
    {
        CMIndications.Audit_Message_FreeFormText("cmDataUpgradeLogProgress",
                                                 new CMException.Parm[] { new CMException.Parm("NUM1", Integer.toString(stepCount)),
                                                              new CMException.Parm("NUM2", Integer.toString(currentObjectCount)),
                                                              new CMException.Parm("NUM3", Integer.toString(totalObjectCount)) },
                                                   50000,
                                                   ipfOp,
                                                   "ContentManagerService",
                                                   "",
                                                   "Info",
                                                   null);        

    }
}
