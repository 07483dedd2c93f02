package com.norbevia.cm.connectors.SDSConnector;

import com.norbevia.cm.dbstore.notification.CMDbStoreNotification;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/////////////////////////////////////////////////////////////////////////////
//
// Class:
//  ScheduleReplicationThread
//
// Purpose:
//  This class is responsible for replicating schedules between CM 
//  and the Scheduling Dispatcher.  This is performed asynchronously
//  in a background thread.
//
/////////////////////////////////////////////////////////////////////////////
public class ScheduleReplicationThread extends Thread
{
  /////////////////////////////////////////////////////////////////
  // xml defines
  /////////////////////////////////////////////////////////////////
  private static final String SDS_ACTION_ADD       = "add";
  private static final String SDS_ACTION_UPDATE    = "update";
  private static final String SDS_ACTION_DELETE    = "delete";

  /////////////////////////////////////////////////////////////////
  // data members
  /////////////////////////////////////////////////////////////////
  private SDSConnector conn_;                       // the cm connector
  public  boolean shutDown_;                        // flag to indicate when to shutdown the thread
  private boolean schedulesSynchronized_;           // flag to indicate when all schedules have
                                                    // been sent to the dispatcher
  private ArrayList<CMDbStoreNotification> 
        pendingNotifications_ = new ArrayList<CMDbStoreNotification>();
                                                    // list of pending schedule notifications

  private int maxSchedules_ = AdvancedSettings.SCHEDULEREPLICATIONMAXSCHEDULES;            
                                                    // the max number of schedules that should be replicated at once
  private int waitTime_ = 1;                        // the time to wait in-between local Synchronize calls
  private boolean wakeUpPending_;                   // flag set by runNow so a wake up during a pass is kept
  private SDSXMLGenerator xmlGen_;                  // helper for generating xml
  
  /*=====================================================================
  ||
  ||  Constructor:
  ||
  \\===================================================================*/
  /**
   * Create a ScheduleReplication background thread.
   */
  public ScheduleReplicationThread ()
  {
    super("CRN.CM.ScheduleReplication");
    debug("CRN.CM.ScheduleReplication thread created.");
  }

  /*=====================================================================
  ||
  ||  Public Methods:
  ||
  \\===================================================================*/
  /**
   * @see java.lang.Runnable#run()
   */
  public void run() 
  {
    debug("CRN.CM.ScheduleReplication.run: ENTERED.");
    
    try
    {
      replicateSchedules();
    }
    finally
    {
      if (conn_ != null)
        conn_.replicatorTerminated();
    }
    
    debug("CRN.CM.ScheduleReplication.run: EXITED.");
  }
  
  /**
   * Wake the background schedule replication thread
   * so it can process schedule replication changes.
   */
  public synchronized void runNow()
  { 
    // Wake the replication thread up so that it
    // can start paying attention to what is going on
    wakeUpPending_ = true;
    notify();
  }
  
  /**
   * Signal this thread to terminate.
   */
  public synchronized void terminateReplication()
  {
    // Wake the replication thread up so that it
    // can process the shutdown.
    shutDown_ = true;
    
    notify();
  }
  
  /**
   * Add a new list of notifications.
   * 
   * @param notifications The notifications.
   */
  public void addNotifications(List<CMDbStoreNotification> notifications)
  {
    // Add the schedule notifications to the list of pending schedule
    // notifications.  If there is already an entry in the list for the
    // notification, an update (operation 7) is dropped and any other
    // operation is inserted ahead of the existing entry.
    synchronized (pendingNotifications_)
    {
      for (CMDbStoreNotification notification : notifications)
      {
        if (notification.getObjectClass() == CMObjectClass.SCHEDULE)
        {
          // indexOf relies on CMDbStoreNotification.equals, so any pending entry for the same
          // object counts as a match, whatever its operation.
          int existingNotificationIndex = pendingNotifications_.indexOf(notification);
                    
          if (existingNotificationIndex != -1)
          {
            // A second update for an already pending object adds nothing. An add or delete is
            // inserted ahead of the existing entry so both stay queued, and
            // getPendingNotifications picks each up by operation.
            if (notification.getOperation() != CMStore.OP_UPDATE)
              pendingNotifications_.add(existingNotificationIndex,notification);
          }
          else
          {
            pendingNotifications_.add(notification);
          }
        }   
      }
    }
  }
  
  /**
   * Returns whether SDS debugging is enabled or not.
   */
  private boolean doDebug()
  {
    return CMIndications.logEnabled("Trace.CM.SDS",
                                    10000);
  }

  /**
   * Trace a debugging message.
   */
  private void debug(String text)
  {
    if (doDebug())
      CMIndications.CMTraceText("Trace.CM.SDS",10000, text);
  }
  
  /*=====================================================================
  ||
  ||  Private Methods:
  ||
  \\===================================================================*/
  /**
   * Replicate schedule creations, deletions and updates to the
   * scheduling dispatcher.
   */
  private void replicateSchedules()
  {
    // Each pass waits at least 1 ms, because wait(0) would block until notified. A waitTime_ of 0
    // therefore means "sleep until runNow, terminateReplication or an interrupt".
    do
    {
      try
      {
        synchronized (this)
        {
          // Wait for the next pass or until woken up
          if (shutDown_ == false && wakeUpPending_ == false)
            wait(waitTime_);
          wakeUpPending_ = false;
        }

        // Set up the CM thread context needed for store access
        setThreadExecutionContext();

        // Refresh our connector
        conn_ = SDSConnector.getConnector();

        // The continue jumps to the while test, so a shutdown request ends the loop here. A
        // missing connector just retries on the next pass.
        if (shutDown_ == true || conn_ == null)
          continue;

        if (doDebug())
        {
          debug("CRN.CM.ScheduleReplication replicateSchedules ENTERED."
              + " isEnabled="      + SDSConnector.isEnabled()
              + " pending="        + getPendingNotificationsSize()
              + " waitTime_="      + waitTime_
              + " maxSchedules_="  + maxSchedules_);
        }

        if (SDSConnector.isEnabled())
        {
          // Synchronize CM and SDS if necessary
          if (schedulesSynchronized_ == false)
          {
            // The full synchronization runs once, before any incremental notifications are sent.
            // It is retried every pass until it completes without throwing.
            synchronizeSchedules();
            continue;
          }
          
          // Process a group of schedules at a time
          boolean notificationsSent =  notifyAddedSchedules()
                                    || notifyUpdatedSchedules()
                                    || notifyDeletedSchedules();

          // Slowly ramp up the number of schedules CM
          // will send to SDS at a time after errors occurred.
          if (maxSchedules_ < AdvancedSettings.SCHEDULEREPLICATIONMAXSCHEDULES)
            maxSchedules_ = Math.min(maxSchedules_*2,AdvancedSettings.SCHEDULEREPLICATIONMAXSCHEDULES);

          // If schedules were sent there may be more, so check again after
          // the replication delay; otherwise wait until notified.
          if (notificationsSent)
            waitTime_ = AdvancedSettings.SCHEDULEREPLICATIONDELAY;
          else
            waitTime_ = 0;

          continue;
        }

        // Reached only when SDS is disabled, and it stops the thread. A later enable needs a new
        // replication thread.
        shutDown_ = true;
      }
      catch (SDSResponseException ex)
      {
        boolean bLog = true;

        // Throttle back on the maximum number of schedules to send at once because an error occured
        maxSchedules_ = 1;

        // Server errors back off the retry period. It starts at the minimum retry period and then
        // doubles up to the maximum, for example 5, 10, 20 capped at 30.
        if (ex.bServer_)
        {
          // Throttle back retry period if first failure or already throttled
          if (waitTime_ < AdvancedSettings.SCHEDULEREPLICATIONMINRETRYPERIOD)
            waitTime_ = AdvancedSettings.SCHEDULEREPLICATIONMINRETRYPERIOD;
          else
            waitTime_ = Math.min(waitTime_*2,AdvancedSettings.SCHEDULEREPLICATIONMAXRETRYPERIOD);

          // Some error codes are not logged
          if (ex.faultErrorCode_ != null)
            bLog = logThisErrorCode(ex.faultErrorCode_);

        }
        else if (waitTime_ == 0)
          waitTime_ = AdvancedSettings.SCHEDULEREPLICATIONDELAY;
        if (bLog)
        {
          if (ex.bStayFatal)
          {
            CMIndications.logException(ex);
          }
          else
          {
            logReplicationError(ex);
          }
        }
      }     
      catch (InterruptedException e)
      {
        // An interrupt is treated as a shutdown request.
        shutDown_ = true;
        logReplicationError(e);
      }
      catch (Exception ex)
      {
        logReplicationError(ex);
      }
      finally
      {
        // The execution context is created at the start of every pass, so it is torn down on every
        // path, including continue.
        CMExecutionContext.tearDown();
      }
    }
    while (shutDown_ == false);

    // Clears the connector's reference so it can tell this thread has finished.
    SDSConnector.replicationThread_ = null;

    debug("CRN.CM.ScheduleReplication replicateSchedules EXITED.");
  }
  
  /**
   * Log an exception explaining why replication is broken.
   * 
   * @param ex The exception that occured.
   */
  private void logReplicationError(Exception ex)
  {
    CMException cme = new CMException(ex,"cmErrScheduleReplication");
    cme.setErrorLevel(CMIndications.IPF_LEVEL_ERROR);
    CMIndications.logException(cme);
  }
  
  /**
   * Notify added schedules to SDS.
   * @return Whether notifications were sent or not.
   */
  private boolean notifyAddedSchedules() throws CMException  
  {
    // Get the added schedule notifications (operation 1)
    ArrayList<CMDbStoreNotification> notifications = getPendingNotifications(CMStore.OP_ADD);
    
    if (notifications.isEmpty())
      return false;
  
    // Retrieve the paths of the added schedules
    List<ICMStorePath> paths = getNotificationPaths(notifications);
  
    // Get the schedule properties for the add operation
    ArrayList<String> scheduleAdds = getScheduleProperties(paths,CMStore.OP_ADD);
  
    if (scheduleAdds.size() > 0)
    {
      // Send the added schedules to the Dispatcher
      SDSConnector conn = SDSConnector.getConnector();
      List<String> taskIDs = null;
      try
      {
        // If addNotify throws and handleSDSResponseException swallows the error, taskIDs stays
        // null. Every schedule in the batch then gets an empty task ID written.
        taskIDs = conn.addNotify(scheduleAdds);
      }
      catch (SDSResponseException ex)
      {
        handleSDSResponseException(ex,notifications);
      }
      
      // Update the schedules with their new task ID
      updateTaskIdsInStore(paths,taskIDs);
    }
  
    // This assumes scheduleAdds lines up with paths. Each added schedule always contributes one
    // XML entry; a schedule whose store query returns no row is removed from paths.
    return scheduleAdds.size() > 0;
  }
  
  /**
   * Notify updated schedules to SDS.
   * @return Whether notifications were sent or not.
   */
  private boolean notifyUpdatedSchedules() throws CMException  
  {
    // Get the updated schedule notifications (operation 7)
    List<CMDbStoreNotification> notifications = getPendingNotifications(CMStore.OP_UPDATE);
    
    if (notifications.size() == 0)
      return false;
  
    // Retrieve the paths of the updated schedules
    List<ICMStorePath> paths = getNotificationPaths(notifications);
  
    // Get the schedule properties for the update operation
    ArrayList<String> scheduleUpdates = getScheduleProperties(paths,CMStore.OP_UPDATE);
  
    if (scheduleUpdates.size() > 0)
    {
      // Send the updated schedules to the Dispatcher
      SDSConnector conn = SDSConnector.getConnector();
      try
      {
        conn.updateNotify(scheduleUpdates);
      }
      catch (SDSResponseException ex)
      {
        handleSDSResponseException(ex,notifications);
      }
    }
  
    return scheduleUpdates.size() > 0;
  }
  
  /**
   * Notify deleted schedules to SDS.
   * @return Whether notifications were sent or not.
   */
  private boolean notifyDeletedSchedules() throws CMException  
  {
    // Get a list of deletion notifications (operation 2)
    List<CMDbStoreNotification> notifications = getPendingNotifications(CMStore.OP_DELETE);
    
    if (notifications.size() == 0)
      return false;

    // Get the list of task ids to delete
    ArrayList<String> deletedScheds = new ArrayList<String>();    
    for (CMDbStoreNotification notification : notifications)
    {
      Map<CMProperty, Object> propValues = notification.getPropValues();

      Object taskID = propValues.get(CMProperty.TASKID);
      // Schedules that never got a task ID were never sent to SDS, so there is nothing to delete
      // for them.
      if (taskID != null)
        deletedScheds.add((String)taskID);
    }

    if (deletedScheds.size() > 0)
    {
      // Send the deleted schedules to the Dispatcher
      SDSConnector conn = SDSConnector.getConnector();
      try
      {
        conn.deleteNotify(deletedScheds);
      }
      catch (SDSResponseException ex)
      {
        // The delete operation failed; retry it later.
        addNotifications(notifications);
      }
    }

    return deletedScheds.size() > 0;
  }
  
  /**
   * Handle a SDSResponseException 
   * 
   * @param ex The exception.
   * @param notifications The pending notifications that failed.
   * 
   * @throws SDSResponseException Rethrow SDSResponseException if applicable.
   */
  private void handleSDSResponseException(SDSResponseException ex, 
                                          List<CMDbStoreNotification> notifications) throws SDSResponseException
  {
    // Once batching is down to one schedule, a client-side error points at that schedule's own
    // definition. The schedule is dropped with a log entry rather than retried forever.
    if (clientError(ex) && maxSchedules_ <= 1)
    {
        // there is something wrong with the specification of this schedule
        // CM only replicates one schedule at a time here. There is no
        // point in scheduling an attempt to recreate this schedule. The
        // schedule definition will need to be corrected before it will replicate.
        // Log a message notifying the user and don't handle this failed operation.
        String path = notifications.get(0).getStoreID();
        path = CMStoreXPath.encodeStoreIdToPathString(path);
        
        CMIndications.logException(new CMException(ex,
                                                   "cmCorruptedScheduleSpecification",
                                                   new CMException.Parm[] {new CMException.Parm("schedule",path)}));
    }
    else
    {
      // there is some other error on the server side.
      // Try sending this notification again later.    
      addNotifications(notifications);
      // Rethrowing sends control to replicateSchedules, which throttles the batch size and retry
      // period.
      throw ex;
    }
  }
  
  /**
   * Update the specified schedules with their corresponding task IDs.
   * 
   * @param schedulePaths The paths to schedules to update.
   * @param taskIDs The new task ids.
   */
  private void updateTaskIdsInStore(List<ICMStorePath> schedulePaths, List<String> taskIDs) throws CMException
  {
    CMStore store = CMExecutionContext.get().getStore();
    List<CMProperty> updateProps = Collections.singletonList(CMProperty.TASKID);
    List<Object> updateValues    = null;
    
    // With no task IDs from SDS, every schedule gets an empty task ID. queryAllSchedules reads an
    // empty value as null, so the next synchronization queues those schedules as adds again.
    if (taskIDs == null)
      updateValues = Collections.singletonList((Object)"");
    
    for (int i = 0; i < schedulePaths.size(); i++)
    {
      if (taskIDs != null)
        updateValues = Collections.singletonList((Object)taskIDs.get(i));
      
      // Read the schedule. Make sure we are not causing deadlock.
      CMStoreQueryResults results = null;
      
      try 
      {           
        // Find the schedule to update 
        ICMStorePath path = schedulePaths.get(i);

        // Locks are requested before the transaction opens and released after it is rolled back or
        // committed. Keeping this order avoids deadlocking with other store writers.
        path.setLockManagerUsageFlag(13);

        store.getLockManager().requestLocks(path);

        // Update only the TASK ID property
        store.beginTransaction();
        results = store.executeQuery(path, 
                                     null, 
                                     null, 
                                     CMStore.OP_UPDATE, 
                                     CMStore.PERM_ADMINQUERY, 
                                     null);
        
        store.update(results,updateProps,updateValues);
        store.commitTransaction();
      }
      finally
      {
        if (results != null)
          results.release();
 
        // After a successful commit no transaction is left open. This call only undoes a failed
        // update.
        store.rollbackOpenTransaction();
        store.getLockManager().releaseLocks();
      }
    }
  }
  
  /**
   * Generate the property XML of all the schedules in the specified paths.
   * 
   * @return A list with one XML string per replicated schedule.
   */
  private ArrayList<String> getScheduleProperties(List<ICMStorePath> paths,int operation) throws CMException
  {
    ArrayList<String> result = new ArrayList<String>(); 
    
    // Get the CMStore
    CMStore store = CMExecutionContext.get().getStore();
    
    CMProperty[] props = SDSConnector.getReplicateProps();
    
    for (Iterator<ICMStorePath> it = paths.iterator(); it.hasNext(); )
    {
      ICMStorePath path = it.next();
      // Get the list of properties
      // Make sure we are not causing deadlock when query is done.
      CMStoreQueryResults results = null;
      
      try 
      {                                       
        store.getLockManager().requestLocks(path);
        
        results = store.executeQuery(path, 
                                     props, 
                                     null, 
                                     CMStore.OP_QUERY, 
                                     CMStore.PERM_ADMINQUERY, 
                                     null);
        
        if (results != null && results.next())
        {
          String taskID = generateScheduleXML(results,props,operation);
          // For updates, a schedule without a task ID is left out because SDS has no task to
          // update. For adds, the schedule is always included.
          if (taskID != null || operation == CMStore.OP_ADD)
            result.add(xmlGen_.getPropertyXML());
        }
        else
          it.remove();
      }
      finally
      {
        if (results != null)
          results.release();
        
        store.getLockManager().releaseLocks();
        // Path objects are reused later, for example by updateTaskIdsInStore, so the lock flag is
        // cleared here.
        path.clearLocksHaveBeenObtained();
      }
    }
    
    return result;
  }

  /**
   * Generate the property XML of the schedule in the current result row.
   * 
   * @return The task ID of the schedule, or null if it has none or the
   *         operation is an insert.
   * @throws CMException If reading the results fails.
   */
  private String generateScheduleXML(CMStoreQueryResults results,CMProperty[] props,int operation) throws CMException
  {
    // The generator is created once and reused. init resets it for every schedule.
    if (xmlGen_ == null)
      xmlGen_ = new SDSXMLGenerator(results.getStore());
       
    xmlGen_.init();
    
    // if there is no task ID and this is an update operation 
    // then the caller does not include it in the schedule list.
    String taskID = null;

    Object              objValue;

    for (int i = 0; i < props.length; i++)
    {
      objValue = results.getValue(i);

      if (props[i] == CMProperty.VERSION && objValue != null)
      {
        // Version property value must be formatted
        String version = objValue.toString();
        // Normalises the version to a plain integer string, for example "007" becomes "7". A
        // non-numeric version throws NumberFormatException.
        objValue = new Integer(Integer.parseInt(version)).toString();
      }
      else
      {
        if (props[i] == CMProperty.TASKID && objValue != null)
        {
          // On insert the task ID is skipped entirely, not even replaced by a default value.
          if (operation == CMStore.OP_ADD)
          {
            // No task ID is sent on insert
            continue;
          }
          
          taskID = objValue.toString();
        }
      }

      // Null values fall back to the SDS default for the property. If there is no default, the
      // property is left out.
      if (objValue == null)
        objValue = SDSConnector.getSDSDefaultValue(props[i]);
      
      if (objValue != null)
        xmlGen_.emitProperty("",results,props[i],objValue,false);
    }
      
    return taskID;
  }
  
  /**
   * Set up the ThreadContext for this operation.
   */
  private void setThreadExecutionContext()
  {
    // Create the CMExecutionContext
    CMExecutionContext.setUp();
    CMExecutionContext ctx = CMExecutionContext.get();

    // Get a server bibus
    String serverLocale = ConfigurationFactory.getConfig().getServerLocale().toString();
    ctx.setPreference(CMPreference.CONTENTLOCALE, serverLocale);
    ctx.setPreference(CMPreference.PRODUCTLOCALE, serverLocale);
    ctx.setBIBUSheader(CMExecutionContext.getDefaultBIBUSheader(serverLocale, serverLocale, "ScheduleReplication_SESS", "ScheduleReplication_REQ"));
    ctx.setRequestContext("ScheduleReplication_REQ");
    ctx.setSessionContext("ScheduleReplication_SESS");
  }
  
  /**
   * Returns whether an SDS error code should be logged.
   * DISPATCHER_NOT_YET is not logged.
   */
  private static boolean logThisErrorCode(String errorCode)
  {
    // This comparison is case-insensitive, so "dispatcher_not_yet" is suppressed as well.
    return ( ! errorCode.equalsIgnoreCase("DISPATCHER_NOT_YET"));
  }
  
  /**
   * Synchronize the schedules in CM with the schedules in SDS.
   * 
   * @throws CMException Errors that occur during synchronization.
   */
  private void synchronizeSchedules() throws CMException
  {    
    if (SDSConnector.isEnabled() == false)
      return;
    
    long t1 = System.currentTimeMillis();
    
    // Read the version, task ID and store ID
    Map<String,SynchronizationEntry> scheduleData = queryAllSchedules();
    
    // With no replicated schedules, SDS is not called. Synchronization still counts as done.
    if (scheduleData.size() != 0)
    {
      // Call SDS to synchronize all the schedules
      SDSConnector conn = SDSConnector.getConnector();
      XMLElement resultElement = conn.synchronizeSchedulesNotify(scheduleData.values());
      
      // Queue notifications for the schedules SDS reported back
      processSynchronizeSchedulesResult(resultElement,scheduleData);
    }
    
    schedulesSynchronized_ = true;

    // Schedule again immediately
    waitTime_ = 1;
    
    if (doDebug())
    {
      long duration = System.currentTimeMillis()-t1;
      debug("CRN.CM.ScheduleReplication synchronizeSchedules EXITED."
          + " duration="+duration+" (ms)");
    }
  }
  
  /**
   * Read all existing schedules
   * 
   * @throws CMException If an exception occurs.
   */
  private Map<String,SynchronizationEntry> queryAllSchedules() throws CMException
  {
    List<CMDbStoreNotification> notifications = new ArrayList<CMDbStoreNotification>();
    CMProperty[]       props = {CMProperty.TASKID, CMProperty.VERSION, CMProperty.STOREID};
    OrderByField[]     sortOrder    = {new OrderByField(false,CMProperty.TASKID)};
    
    Map<String,SynchronizationEntry> scheduleData = new LinkedHashMap<String,SynchronizationEntry>();
    
    // Get the CMStore
    CMStore store = CMExecutionContext.get().getStore();
    
    // Get the list of properties
    // Make sure we are not causing deadlock when query is done.
    CMStoreQueryResults results = null;
    CMStoreXPath  syncQuery = new CMStoreXPath("//schedule");
    try 
    {
      debug("CRN.CM.ScheduleReplication: //schedule lock is acquired.");
      
      // All schedules are locked while they are read. Notifications are queued only after the lock
      // is released, so pendingNotifications_ is never taken while holding it.
      store.getLockManager().requestLocks(syncQuery);
      
      results = store.executeQuery(syncQuery,
                                  props,
                                  sortOrder,
        CMStore.OP_QUERY,
        CMStore.PERM_ADMINQUERY,
        null);
      
      while (results.next())
      {          
        String taskID  = getStringValue(results,0);
        String version = getStringValue(results,1);
        String storeID = getStringValue(results,2);
        
        // Only synchronize the schedule if both its task ID
        // and version are non-null
        if (taskID != null && version != null)
        {
          SynchronizationEntry entry = new SynchronizationEntry(taskID,version,storeID);
          // Entries are keyed by task ID. If two schedules share a task ID, the later row
          // overwrites the earlier one.
          scheduleData.put(taskID,entry);
        }
        else
        {
          // Schedules that have a task ID but no version are neither synchronized nor queued.
          if (taskID == null)
          {
            // The task ID does not exist for this object, 
            // create a schedule addition notification.
            CMDbStoreNotification notification = new CMDbStoreNotification(storeID,CMObjectClass.SCHEDULE,CMStore.OP_ADD);
            notifications.add(notification);
          }
        }
      }
    }
    finally
    {
      if (results != null)
        results.release();
      
      store.getLockManager().releaseLocks();
      
      debug("CRN.CM.ScheduleReplication: //schedule lock is released.");
    }
    
    if (notifications.size() > 0)
    {
      // Treat the schedules found to be missing task IDs as insertions.
      addNotifications(notifications);
    }
    
    return scheduleData;
  }
  
  /**
   * Process the XML result of a synchronization call to the Dispatcher.
   * 
   * @param resultElement the XML result.
   */
  private void processSynchronizeSchedulesResult(XMLElement resultElement, Map<String,SynchronizationEntry> scheduleData) throws CMException
  {
    if (resultElement == null || resultElement.hasChildren() == false)
      return;
    
    ArrayList<CMDbStoreNotification> notifications = new ArrayList<CMDbStoreNotification>();
    for (XMLElement elItem: resultElement.getChildren())
    {
      // A missing action element would make sdsAction null and throw here.
      String sdsAction = elItem.getChildValueWithName("action");
      String taskID = elItem.getChildValueWithName("taskID");

      // Both "add" and "update" from SDS resolve to a CM store object through the task ID. Unknown
      // task IDs are ignored.
      if (sdsAction.equals(SDS_ACTION_ADD) || sdsAction.equals(SDS_ACTION_UPDATE))
      {
        // Get the corresponding cm store path from the scheduleData
        SynchronizationEntry entry = scheduleData.get(taskID);

        if (entry != null)
        {
          // Create a cm notification that will be processed later (7 = update, 1 = insert)
          int operation = (sdsAction.equals(SDS_ACTION_UPDATE) ? CMStore.OP_UPDATE : CMStore.OP_ADD);
          CMDbStoreNotification notification = new CMDbStoreNotification(entry.storeID,CMObjectClass.SCHEDULE,operation);
          notifications.add(notification);
        }
      }
      else
      {
        if (sdsAction.equals(SDS_ACTION_DELETE))
        {
         // Nothing to do in CM for this scenario
        }
        else
        {
          // Log an error -- we don't understand what the action is
          CMIndications.logException(new CMException("cmErrScheduleReplication"));
        }
      }
    }

    if (notifications.size() > 0)
    {
      // Process any new notifications that have arisen during synchronization work
      addNotifications(notifications);
    }
    
    return;
  }
  
  /**
   * Removes and returns up to maxSchedules_ pending notifications
   * with the specified operation.
   * 
   * @return A list of notifications, possibly empty.
   */
  private ArrayList<CMDbStoreNotification> getPendingNotifications(int operation)
  {
    ArrayList<CMDbStoreNotification> notifications = new ArrayList<CMDbStoreNotification>();

    synchronized (pendingNotifications_)
    {
      for (int i = 0; i < pendingNotifications_.size(); i++)
      {
        CMDbStoreNotification notification = pendingNotifications_.get(i);
      
        // add the notification to our list and remove
        // it from the list of pending notifications.
        if (notification.getOperation() == operation)
        {
          notifications.add(notification);
          // Stepping i back after the removal keeps the next element from being skipped.
          pendingNotifications_.remove(i); 
          i--;
        }

        // At most maxSchedules_ notifications are taken per call. It is 1 right after an error, so
        // a rejected batch can be narrowed down to a single schedule.
        if (notifications.size() >= maxSchedules_)
          break;
      }
    }

    return notifications;
  }
  
  /**
   * @return The number of pending notifications.
   */
  private int getPendingNotificationsSize()
  {
    int size;
    synchronized (pendingNotifications_)
    {
      size = pendingNotifications_.size();
    }
    return size;
  }
    
  /**
   * Given the list of notifications return the equivalent list
   * of paths.
   * 
   * @param notifications The notifications.
   * 
   * @return The list of paths. The size of the paths returned
   *         is the same the size of the notifications passed in.
   */
  private List<ICMStorePath> getNotificationPaths(List<CMDbStoreNotification> notifications)
  {
    List<ICMStorePath> paths = new ArrayList<ICMStorePath>();
    for (CMDbStoreNotification notification : notifications)
    {
      CMStoreXPath path = CMStoreXPath.fromStoreID(notification.getStoreID());
      paths.add(path);
    }

    return paths;
  }
  
  /**
   * Check to see if this exception represents an error
   * that CM needs to correct.  If the dispatcher encounters
   * an unexpected or internal error then subsequent 
   * attempts to re-send the data are not futile.
   * 
   * @param ex The SDS server exception to examine.
   * 
   * @return Whether the data sent on this last SDS call is bad.
   */
  private boolean clientError(SDSResponseException ex)
  {
    // Every non-server error counts as the client's fault. So does any server fault whose code
    // contains "2107".
    return  ex.bServer_ == false ||
            (ex.faultErrorCode_ != null && ex.faultErrorCode_.indexOf("2107") != -1);
  }
  
  /**
   * Gets the string value of the object results at the specified index.
   * 
   * @param rs The CMStoreQueryResults to get the string value from.
   * @param idx The index into the query results object.
   *
   * @return Returns the string value, or null if it is null or empty.
   * 
   * @exception CMException Exceptions encountered during retrieval of 
   *  query results.
   */
  private static final String getStringValue(CMStoreQueryResults rs, int idx)
      throws CMException
  {
    String s = null;
    Object obj = rs.getValue(idx);
  
    if (obj != null)
    {
      s = obj.toString();
      // Empty strings are treated as null, so an empty task ID counts as missing.
      if (s.length() == 0)
        s = null;
    }
    return s;
  }

}// end class ScheduleReplicationThread
