package com.norbevia.cm.dbstore;
import com.norbevia.cm.connectors.SDSConnector.SDSConnector;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotificationTA;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.indications.CMPerfIndications;
import com.norbevia.cm.notification.CMNotificationBuilder;
import com.norbevia.cm.notification.CMNotificationTA;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySets;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMNotification.EventNotificationManager;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreCompoundResults;
import com.norbevia.cm.store.CMStoreMultiQueryResults;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMQueryUtils;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

public class CMDbStore implements CMStore 
{
	private CMDbConnection connection_;
  private EventNotificationManager eventMgr_ = EventNotificationManager.getInstance();

  // When set, the object ids and properties of each query are traced
  private static boolean g_bLogExecuteCalls_;

  // Cached object ID of the Norbevia namespace, -1 while not yet looked up
  private static int norbeviaNSId_;

	//! [in] object_ids - Array of object ID's to add to results.  Can be null if an object_id is specified in the query.
	//! [in] properties - Array of properties to return.
	//! [in] query - Object target is base object used for select
	//! [in] orderBy - Array of OrderByField objects specifing how the results should be sorted.
	//! [in] operation - operation to perform on object_ids and the objects found in the query
	//! [in] permissions - permission to filter by.
	//! [in] extraPermission - list of extra permission needed.
	//! [ret] Returns a CMDbStoreResults object as an CMStoreQueryResults or null if a failure.
  //! [throws] CMException
  public CMStoreQueryResults executeQuery(int[] object_ids, CMProperty[] properties, CMStorePath query, OrderByField[] orderBy, int operation, 
                                          int permissions, ArrayList extraPermission) throws CMException
  {
    CMExecutionContext.checkCancelOrTimeOut();
    if (g_bLogExecuteCalls_)
    {
      StringBuffer objectsBuf = new StringBuffer();
      objectsBuf.append("Object ID's -");
      if(object_ids != null){
        for(int i=0; i< object_ids.length; i++){
          objectsBuf.append(Integer.toString(object_ids[i])); objectsBuf.append(" ");
        }
      }
      StringBuffer properitesBuf = new StringBuffer();
      if(properties != null){
        for(int i=0; i< properties.length; i++){
          properitesBuf.append(properties[i].getName()); properitesBuf.append(" ");
        }
      }
      CMIndications.CMTrace("cmTrcExecuteQuery", new CMException.Parm("Query", objectsBuf.toString()), new CMException.Parm("Props", properitesBuf.toString()));
    }
    try
    {
      CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_QUERY_ENTER, "query");

      return new CMDbStoreCacheQueryResults(this, object_ids, query, properties, orderBy, operation, permissions,
        CMExecutionContext.get().getAccManPassportID(), extraPermission);
    } catch (CMCacheException e) {
      throw new CMStoreUnexpected(e, "cmStoreUnexpected");
    } catch (CMCacheAccessDenied e) {
      CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
    }
    finally
    {
      CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_QUERY_ENTER, "query");
    }
    // Reached only when convertAccessDeniedException returns without throwing.
    return null;
  }

  /**
   * Executes the compound query.
   * Union queries are made up of several individual queries. The results of each
   * query is a subset of objects matching the overall union filter.
   * If the query specifies an order by, then the result set needs some special processing.
   *
   * If there is no order by, then we just chain the query results to allow uninterrupted paging.
   *
   * @throws com.norbevia.cm.server.CMException 
   */
  public CMStoreQueryResults executeCompoundQuery(CMStorePath query, CMProperty[]  properties, OrderByField[] orderBy,
                                                  int operation, int permissions, ArrayList extraPermission,
                                                  int skipObjects, int maxObjects) throws CMException
  {
    // With an order by, the per-path results must be merged into one sorted set; without one they
    // are simply chained for paging.
    CMStoreCompoundResults compound_results = null;

    boolean bSort = (orderBy != null);

    if (bSort) {
      compound_results = new CMDbStoreMultiCacheComplexQueryResults(this, orderBy);
    } else {
      compound_results = new CMStoreMultiQueryResults(this);
    }

    ArrayList searchPaths = query.getUnion();
    for (int i = 0; i < searchPaths.size(); i++) {
      CMStorePath path = (CMStorePath) searchPaths.get(i);

      CMExecutionContext.checkCancelOrTimeOut();
      // Every union member is run with the same skip and max counts, and with operation 0.
      CMStoreQueryResults r = executeQuery(path, properties, orderBy, 0, permissions, extraPermission, skipObjects, maxObjects);
      compound_results.add(path, r);
    }
    // Called once, after the last path has been added.
    compound_results.fixate();

    return compound_results;
  }

	//! [in] parentPath - CMStorePath specifying where to add the new object.
	//! [in] name - Name for the new object
	//! [in] objectClass - Object class for the new object
	//! [in] properties - Properties to map to propValues
	//! [in] propValues - Property values for the new object
  //! [ret] Returns a CMDbStoreResults object as an CMStoreQueryResults or null if a failure.
  //! [throws] CMException
  public CMStoreQueryResults addObject(CMStorePath parentPath, CMBasePropertyValue name,
                                       CMObjectClass objectClass, ArrayList properties, ArrayList propValues) throws CMException
	{           
    if(inTransaction()==false)
      throw new IllegalStateException("addObject must be called from within a transaction");

		// Query the parent path in the cache to get pid
		CMCacheQueryInstance query = null;
		int pid;

		try 
		{
      CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_ADD_ENTER, "add object");      

      String passPortID = null;
      CMExecutionContext currentContext = CMExecutionContext.get();
      // A passport is passed only when the context requires an access check; otherwise null is
      // passed.
      if(currentContext.requireAccessCheck())
        passPortID = currentContext.getAccManPassportID();

      CMExecutionContext.checkCancelOrTimeOut();
      query = getCache().executeQuery(parentPath, 1, passPortID, (ArrayList)null);

			// The parent path must resolve to exactly one object: none gives an object-not-found
			// error, and several give an unexpected-store error.
			if (query.count() == 0)
				throw new CMStoreObjectNotFound(CMQueryUtils.getPath(this,parentPath));

			if (query.count() > 1)
				throw new CMStoreUnexpected(null, "cmStoreUnexpectedParentPathOver1");
			
		    pid = query.resultObjects()[0];

		} catch (CMCacheException e) {
		    throw new CMStoreUnexpected(e, "cmStoreUnexpectedNoParentInCache");
		} catch (CMCacheAccessDenied e) {
        CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
        // Reached only when convertAccessDeniedException returns without throwing.
        return null;
    } finally {
			// Release failures are swallowed so that they cannot replace an exception already
			// being thrown from the try block.
			try {
				if (query != null)
					query.release();
			} catch (CMCacheException e) {}
		}

    CMExecutionContext.checkCancelOrTimeOut();
    return createObject(pid, name, objectClass, properties, propValues);
	}

	//! [in] pid - Parent object ID specifying where to add the new object.
	//! [in] name - Name for the new object
	//! [in] objectClass - Object class for the new object
	//! [in] properties - Properties to map to propValues
	//! [in] propValues - Property values for the new object
	//! [ret] Returns a CMDbStoreResults object as an CMStoreQueryResults or null if a failure.
  //! [throws] CMException
  public CMStoreQueryResults addObject(int pid, CMBasePropertyValue name,
                                       CMObjectClass objectClass, ArrayList properties, ArrayList propValues) throws CMException 
	{
    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_ADD_ENTER, "add object");
		return createObject(pid, name, objectClass, properties, propValues);
	}

	//! [in] pid - Parent object ID specifying where to add the new object.
	//! [in] name - Name for the new object
	//! [in] objectClass - Object class for the new object
	//! [in] properties - Properties to map to propValues
	//! [in] propValues - Property values for the new object
	//! [in] checkNameUniqueness - If set to false no name checking will be done.
	//! [ret] Returns a CMDbStoreResults object as an CMStoreQueryResults or null if a failure.
  //! [throws] CMException
  public CMStoreQueryResults addObject(int pid, CMBasePropertyValue name,
                                       CMObjectClass objectClass, ArrayList properties, ArrayList propValues, boolean checkNameUniqueness)
        throws CMException
  {
    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_ADD_ENTER, "add object");
    return createObject(pid, -1, name, objectClass, properties, propValues, checkNameUniqueness);
  }

	//! [in] obj_id - Object ID of object to check.
	//! [ret] Returns true if the given object resides in a Norbevia namespace
  //! [throws] CMException
  public boolean objectInNorbeviaNamespace(int obj_id) throws CMException
	{
		// The namespace id is kept in a static field shared by all store instances. If the lookup
		// finds nothing, the field keeps -1 and the lookup runs again on the next call.
		if (norbeviaNSId_ == -1) //cache the norbevia namespace id
		{
			String sNorbeviaNSPath = "/directory//*[@id=':']";
			CMStoreXPath norbeviaNSPath = new CMStoreXPath(null, sNorbeviaNSPath, false, 10);
			CMStoreQueryResults qresults = null;
			try
			{
				qresults = executeQuery(norbeviaNSPath, null, null, 0, 
																512, null);
				if (qresults.next())
					norbeviaNSId_ = qresults.getObjectID();
			}
			finally
			{
        CMQueryUtils.safeQueryResultsRelease(qresults);
			}
		}
		if (obj_id == norbeviaNSId_)
			return true;

		try 
		{
			// An object belongs to the namespace when the namespace appears among its ancestors in
			// the cache.
			int[] ancestors = getCache().CMCacheGetAncestorObjects(obj_id);
			for (int i = 0; i < ancestors.length; i++)
				if (ancestors[i] == norbeviaNSId_)
					return true;
		}
		catch (CMCacheException ex) 
		{
			throw new CMStoreUnexpected(ex,"cache exception");
		}

		return false;
	}

	//! [ret] Returns a CMPropertySets object containing all the property sets found in the store.
  public CMPropertySets getPropertySets()
	{
		return CMDbStoreFactory.propertySets_;
	}

	//for internal use only
	public CMDbPropertySets getDbPropertySets()
	{
		return CMDbStoreFactory.propertySets_;
	}

	//! [ret] Returns a CMObjectClasses object containing all the object classes found in the store.
  public CMObjectClasses getObjectClasses()
	{
		return CMDbStoreFactory.objectClasses_;
	}

	public int delete2(CMStoreQueryResults objects, boolean clearInvalidReferences, Integer maxObjsInTransaction) throws CMException
	{
		int numOfObjectsDeleted = 0;
		// Only an exact CMDbStoreCacheQueryResults is deleted; any other class, including a
		// subclass, returns 0 with nothing deleted.
		if (objects.getClass() == CMDbStoreCacheQueryResults.class)
		{
			try
			{
				CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_DELETE_ENTER, "delete");
				CMDbStoreObjects theObjects = ((CMDbStoreCacheQueryResults)objects).getObjects();
				numOfObjectsDeleted 	= theObjects.delete2(clearInvalidReferences, maxObjsInTransaction);
			}
			finally
			{
				CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_DELETE_ENTER, "delete");
			}
		}
		return numOfObjectsDeleted;
	}
	
	//! [in] objects - Object to delete
	//! [ret] Returns the number of objects deleted.
  //! [throws] CMException
  public int delete(CMStoreQueryResults objects, boolean clearInvalidReferences) throws CMException
	{
		return delete2(objects, clearInvalidReferences, null);
	}
	
	/**
	 * Sorted set of distinct ints held in array_[0..size_-1]; slots past size_ are spare capacity
	 * and may hold stale values.
	 */
	private static class IntArray
	{
		public int[] array_;
		public int size_;
		
		public IntArray(int size)
		{
			array_ = new int[size];
		}
		
		/**
		 * Binary search with the same return rule as Arrays.binarySearch: the index when found,
		 * else -(insertion point) - 1. For [2,5,9], search(7) returns -3 (insert at 2) and
		 * search(10) returns -4 (insert at 3). An empty array returns -1.
		 */
		public int search(int id)
		{
			int lo = 0;
			int hi = size_ - 1;
			int mid = 0;
			
			while (hi >= lo)
			{
				mid = (hi + lo) / 2;
				
				if (array_[mid] == id)
					return mid;
				
				else if (array_[mid] < id)
					lo = mid + 1;
				
				else
					hi = mid - 1;
			}
			
			// After a miss, mid is the last probed slot; step past it when id is larger so mid
			// becomes the insertion point.
			if (size_ > 0 && id > array_[mid])
				mid++;
			
			return -mid - 1;
		}
		
		/**
		 * Keeps the array sorted and rejects duplicates, returning false when id is already
		 * present.
		 */
		public boolean add(int id)
		{
			int index = search(id);
			
			if (index >= 0)
				return false;
			
			index = -(index + 1);
			int[] array = array_;
			// When full, grow by 10 slots and copy only the head; the tail is copied shifted by
			// one below. Adding 7 to a full [2,5,9] gives a 13-slot array holding [2,5,7,9].
			if (size_ + 1 > array_.length)
			{
				array = new int[array_.length + 10];
				System.arraycopy(array_, 0, array, 0, index);
			}
			
			// Without growth this shifts the tail in place; System.arraycopy handles the
			// overlapping ranges.
			System.arraycopy(array_, index, array, index + 1, size_ - index);
			array[index] = id;
			
			size_++;
			
			if (array != array_)
				array_ = array;
			
			return true;
		}
		
		/**
		 * Ids that are absent are ignored. The last slot is not cleared, which is harmless because
		 * only size_ entries are ever read.
		 */
		public void remove(int id)
		{
			int index = search(id);
			
			if (index < 0)
				return;
			
			size_--;
			
			if (index != size_)	
				System.arraycopy(array_, index + 1, array_, index, size_ - index);
		}
		
		public void subtract(IntArray subtrahend)
		{
			for (int i = 0; i < subtrahend.size_; i++)
				remove(subtrahend.array_[i]);
		}
	}
	
	//for internal use only
	protected int delete(CMDbStoreObjects objects, boolean clearInvalidReferences) throws CMException
	{
		return delete2(objects, clearInvalidReferences, null);
	}

	/**
	 * Deletes every object in the query from the tables and, through transaction actions, from the
	 * cache and notifications. It must run inside a transaction.
	 */
	protected int delete2(CMDbStoreObjects objects, boolean clearInvalidReferences, Integer maxObjsInTransaction) throws CMException 
	{
    if(inTransaction()==false)
      throw new IllegalStateException("The delete operation must be called within a transaction");

		int numOfObjectsDeleted = 0;
		CMCacheQueryInstance query = objects.getQuery();
		Statement delStmt = null;

		try
		{
			CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_DELETE_ENTER, "delete");
			int[] objectsToDelete = query.resultObjects();
			
			if (objectsToDelete.length == 0)
				return 0;

			int[] objectClasses = query.resultClassIds();
			CMDbObjectClasses classes = CMDbStoreFactory.objectClasses_;
			int accountClassIdx = classes.getClassIndexByID(CMObjectClass.ACCOUNT.getID());
			// Requests from SDS get -1 here, so schedules are never collected and
			// scheduleObjectIDs stays null; no schedule notifications are built for them.
			int scheduleClassIdx = (SDSConnector.currentRequestIsFromSDS() == true) ? -1 
															: classes.getClassIndexByID(CMObjectClass.SCHEDULE.getID());
			int groupClassIdx = classes.getClassIndexByID(CMObjectClass.GROUP.getID());
			int roleClassIdx = classes.getClassIndexByID(CMObjectClass.ROLE.getID());
			int distributionListIdx = classes.getClassIndexByID(CMObjectClass.DISTRIBUTIONLIST.getID());
			int contactIdx = classes.getClassIndexByID(CMObjectClass.CONTACT.getID());
			int dispatcherClassIdx = classes.getClassIndexByID(CMObjectClass.DISPATCHER.getID());
			ArrayList notifications = null;
			CMIntList accountObjectIDs = new CMIntList();
			CMIntList groupsAndRolesIDs = new CMIntList();
			CMIntList scheduleObjectIDs = (scheduleClassIdx != -1 ? new CMIntList() : null);
			CMIntList dispatcherObjectIDs = new CMIntList();

			CMDbConnection con = getConnection();
			lockBaseTable();
			String[] delQueries = CMDbStorePrepStmtCache.deletePropsStmts_;
			// Union of the table masks of every class being deleted, so only the delete statements
			// for tables those classes use are run.
			BitSet tableMask = new BitSet(delQueries.length);	
			BitSet currentClasses = new BitSet(CMDbStoreFactory.objectClasses_.size());
			delStmt = con.createStatement();
			CMIntList allIds = new CMIntList(256);
			int numToDelete = objectsToDelete.length;
			CMCache cache = getCache();
			boolean firstPass = true;
			// parents and nextParents hold indexes into objectsToDelete, not object ids. Their
			// starting capacity is only a guess, and add grows them as needed.
			IntArray parents = new IntArray(objectsToDelete.length / 2);
			IntArray nextParents = new IntArray(objectsToDelete.length / 4);
			ArrayList levelIds = new ArrayList();
			
			// Group the objects into levels, leaves first, so children are deleted before their parents
			do
			{
				CMIntList currentIds = new CMIntList(256);
				
				// First pass: collect every id, the table mask and the per-class id lists, put
				// objects without cached children into the first (leaf) level, and record the
				// index of each parent that is itself being deleted.
				if (firstPass)
				{
					for (int i = 0; i < objectsToDelete.length; i++)
					{
						allIds.add(objectsToDelete[i]);
						int classIdx = classes.getClassIndexByID(objectClasses[i]);
						if (!currentClasses.get(classIdx))
						{
							currentClasses.set(classIdx);
							tableMask.or(classes.get(classIdx).getTableMask());
						}
						
						if (classIdx == accountClassIdx)
							accountObjectIDs.add(objectsToDelete[i]);
						
						else if (classIdx == scheduleClassIdx)
							scheduleObjectIDs.add(objectsToDelete[i]);
						
						else if (classIdx == roleClassIdx || classIdx == groupClassIdx 
								|| classIdx == distributionListIdx || classIdx == contactIdx)
							groupsAndRolesIDs.add(objectsToDelete[i]);
						
						else if (classIdx == dispatcherClassIdx)
							dispatcherObjectIDs.add(objectsToDelete[i]);
						
						if (!cache.CMCacheGetHasChildren(objectsToDelete[i]))
						{
							currentIds.add(objectsToDelete[i]);
							numToDelete--;
						}

						int x = query.objectParent(i);
						// Arrays.binarySearch requires objectsToDelete to be sorted ascending;
						// parents outside the delete set give a negative index and are skipped.
						int idx = Arrays.binarySearch(objectsToDelete, x);
						
						if (idx >= 0)
							parents.add(idx);
					}
					
					firstPass = false;
				}
				
				else
				{
					// Later passes: find the parents of the pending parents that are also being
					// deleted. Pending parents that are not such an ancestor form the next level,
					// so an object is always emitted after all of its deleted descendants.
					nextParents.size_ = 0;
					
					for (int i = 0; i < parents.size_; i++)
					{
						int parentId = query.objectParent(parents.array_[i]);
						int idx = Arrays.binarySearch(objectsToDelete, parentId);
						
						if (idx >= 0)
						{
							nextParents.add(idx);
						}
					}
					
					parents.subtract(nextParents);
					
					for (int i = 0; i < parents.size_; i++)
					{
						int idx = parents.array_[i];
						currentIds.add(objectsToDelete[idx]);
						numToDelete--;
					}
					
					//swap
					IntArray tmp = nextParents;
					nextParents = parents;
					parents = tmp;
				}
				
				// levelIds ends up ordered leaves first, and deleteFromTables receives the levels
				// in that order.
				if (currentIds.size() > 0)
					levelIds.add(currentIds);
			}
			
			while (numToDelete > 0);
			
			// Schedule notifications are built before the rows are deleted, while the schedules
			// can still be read.
			if (scheduleObjectIDs != null && scheduleObjectIDs.size() > 0)
				notifications = getDeletedScheduleNotifications(scheduleObjectIDs);
			
			if (dispatcherObjectIDs != null && dispatcherObjectIDs.size() > 0)
			{
				int[] objectIDs = dispatcherObjectIDs.toArray();
				// Dispatcher capacity rows are deleted before the dispatcher objects themselves.
				// The default Content Manager service is made unique again only after the table
				// deletes.
				CMDbStoreMultipleCMsUtil.executeDeleteCapacityStatement(delStmt, objectIDs);
			}			
			
			if (allIds.size() > 0)
			{
				int[] objectIDs = allIds.toArray(); 
				numOfObjectsDeleted = CMDbStoreUtil.deleteFromTables(con, delQueries, tableMask, objectIDs, levelIds, maxObjsInTransaction);
			}
			
			if (dispatcherObjectIDs != null && dispatcherObjectIDs.size() > 0)
				CMDbStoreMultipleCMsUtil.makeUniqueDefaultContentManagerService(con);

			// Objects still referenced by other objects either stop the delete or, when
			// clearInvalidReferences is set, are added to the stub folder and left out of the
			// cache removal.
			int[] objectsToMove = CMDbStoreIDReferencesUtil.findReferencedObjects(this, objectsToDelete, query.getDistinctSelectedClasses());
			
			if(objectsToMove != null)
			{
				if(clearInvalidReferences == false)
					throw new CMException("cmFailedToDeleteReferencedObject");

				StubFolder.addObjects(this, objectsToMove);
				CMIntList objectsToDeleteNoRef = new CMIntList(); 
				
        // Linear scan for each object against objectsToMove, so the cost is the product of the two
        // array lengths.
        for(int i=0; i<objectsToDelete.length; i++)
        {
            boolean isReferenced = false;
            for(int j=0; j<objectsToMove.length; j++)
            {
                if(objectsToDelete[i] == objectsToMove[j])
                {
                    isReferenced = true;
                    break;
                }
            }
            if (!isReferenced)
                objectsToDeleteNoRef.add(objectsToDelete[i]);
        }

        objectsToDelete = objectsToDeleteNoRef.toArray();
			}
						
      // Cache removal is queued as a transaction action instead of being done immediately.
      addTransactionAction(new CMDbStoreDelCacheObjects( this, objectsToDelete));
      
      if(notifications != null && notifications.size() > 0)
        addTransactionAction(new CMDbStoreNotificationTA(notifications));

      //Notification
      if(objectsToDelete != null && objectClasses != null)
      {
        CMNotificationBuilder builder = new CMNotificationBuilder(this);

        ArrayList notificationsList = builder.getNotifications(objectsToDelete, objectClasses, null, "delete");
        if(notificationsList != null && notificationsList.size() >0 )
          addTransactionAction(new CMNotificationTA(notificationsList));
      }      
      // add Event notification table
      if (objectsToDelete != null && objectClasses != null)
      {
        // An event-table action is queued once for every object whose delete event
        // registerEventObject accepts.
        for(int k=0; k < objectsToDelete.length; k++)
        {
          String storeId = getObjectStoreID(objectsToDelete[k]);
          if (eventMgr_.registerEventObject("delete", getObjectClasses().getClassByID(objectClasses[k]), storeId, null)) 
          {
            addTransactionAction(eventMgr_.getCMNotificationTable());
          }
        }
      }  

		}
		catch (SQLException ex)
		{
			CMDbStoreExceptionUtil.handleSQLException(connection_, ex, "cmStoreUnexpectedErrDeleteObjs");
		} 
		catch (CMCacheException e) 
		{
			throw new CMStoreUnexpected(e, "cmStoreUnexpectedErrDeleteObjs");
		}
		finally
		{
			// The statement is closed and the performance counter stopped on every path, including
			// the early return for an empty result.
			CMDbStoreUtil.safeCloseStatement(delStmt);
			CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_DELETE_ENTER, "delete");
		}
			
		return numOfObjectsDeleted;
	}

	//! [in] objects - Object(s) to update
	//! [in] properties - Properties to update with the values specified by the values list
	//! [in] values - Property values to update
  //! [throws] CMException
  public void update(CMStoreQueryResults objects, ArrayList properties, ArrayList values) throws CMException
	{
		CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_UPDATE_ENTER, "update object");
		try
		{
			// The cast throws ClassCastException for results that are not
			// CMDbStoreCacheQueryResults.
			CMDbStoreObjects theObjects = ((CMDbStoreCacheQueryResults)objects).getObjects();
			theObjects.update(properties, values);
		}
		finally
		{
			CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_UPDATE_ENTER, "update object");	
		}
	}

	//! [in] objects - Object(s) to move
	//! [in] parent_objid - ID of the new parent for the object(s)
	//! [in] sNewFileName - New name for the moved object(s)
	//! [ret] Returns a CMDbStoreResults object as an CMStoreQueryResults
  //! [throws] CMException
  public CMStoreQueryResults move(CMStoreQueryResults objects, int parent_objid, String sNewFileName) throws CMException
	{
		CMStoreQueryResults results = null;
		try
		{
			CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_MOVE_ENTER, "move");
			CMDbStoreObjects theObjects = ((CMDbStoreCacheQueryResults)objects).getObjects();
			results = theObjects.move(parent_objid, sNewFileName);
		}
		finally
		{
			CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_MOVE_ENTER, "move");
		}
		return results;
	}

	//! [in] objects - Object(s) to copy
	//! [in] objectCount - Number of objects to copy
	//! [in] parent_objid - ID of the parent where the copy should be placed
	//! [in] sNewFileName - New name for the copy
	//! [in] bRecursive - Whether sub objects are copied as well
	//! [ret] Returns a CMDbStoreResults object representing the copied object(s).
  //! [throws] CMException
  public CMStoreQueryResults copy(CMStoreQueryResults objects, int objectCount, int parent_objid, String sNewFileName, boolean bRecursive,
                                  CMIntList sourceIds, CMIntList targetIds, CMIntList correctOwnerIds) throws CMException
	{
		// Same as the full overload, with that overload's extra flag always set to true.
		return copy(objects, objectCount, parent_objid, sNewFileName, bRecursive, true, sourceIds, targetIds, correctOwnerIds);
	}

  
}
