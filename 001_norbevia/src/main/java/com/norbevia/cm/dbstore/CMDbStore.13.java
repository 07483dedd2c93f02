package com.norbevia.cm.dbstore;

import com.norbevia.CAM.AAA_Interface;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotification;
import com.norbevia.cm.dbstore.plugins.Plugin;
import com.norbevia.cm.dbstore.plugins.PluginFactory;
import com.norbevia.cm.dbstore.plugins.PropertyPlugin;
import com.norbevia.cm.locking.CMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMNotification.EventNotificationManager;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMObjectID;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMStreamUtils;
import com.norbevia.cm.util.CMUUIDGenerator;

import java.io.IOException;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class CMDbStore implements CMStore {

	/**
	 * Whether read transactions of the CMDbStore are debugged.
	 * Set once from the CM.debugReadTrans system property; false by default.
	 */
	private static boolean dbgGetReadTransStackTrace_;
    
    /**
     * A cached local value of the store id of the /directory object.
     * Not synchronized.
     */
    private static String m_directoryStoreID = null; 
    
    private CMStoreMetadata       metadata_;
    private PluginFactory         pluginFactory_;
    private CMDbConnection        connection_;
    
	private ArrayList getDispatcherPaths(int[] objectIds) throws CMException
	{	
	   ArrayList dispatcherPaths = new ArrayList();
       CMProperty[] properties = { CMProperty.DISPATCHERPATH };
	   CMStoreQueryResults queryResults = executeQuery(objectIds,properties,null,0,512,null);
	   
	   if (queryResults != null)
	   {
	   	  while (queryResults.next())
	   	  {	   	      	  	
	   	  	 Object valueObject = queryResults.getValue(0);
	   	  	 
	   	  	 String dispatcherPathValue = null;
	   	  	 if (valueObject != null)
	   	  	 {
	   	  	   if (valueObject instanceof java.io.Reader)
	   	  	   {
	   	  	 	  Reader stream = null;
	   	  	 	  stream = (Reader)valueObject;
	   	  	 	  
		          try
		          {
		          	// A read failure is swallowed and leaves the value null, so that row is
		          	// skipped rather than failing the whole call.
		          	dispatcherPathValue = CMStreamUtils.readReaderIntoString(stream);
		          	((Reader)stream).close();
		          	// Cleared after a successful close so the finally block does not close the
		          	// reader a second time.
		          	stream = null;
		          }
		          catch (IOException ex)
		          {} 
		          finally
		          { 
		          	 if (stream != null)
		             {
		                try
		                {
		                	stream.close();
		                }
		                catch (IOException exTemp)
		                {}
		             }			 	
		          }
	   	  	   }
	   	  	   else
	   	  	   {
	   	  	   	   dispatcherPathValue = valueObject.toString();
	   	  	   }
	   	  	   
	   	  	   if (dispatcherPathValue != null)
	   	  	   {
                  dispatcherPaths.add(dispatcherPathValue);       	  	   	
	   	  	   }
	   	  	 }
	   	  }  		   			
	   }
	   
	   return dispatcherPaths;
	}
		

  
   public void updatedDefaultActiveCMProperty(int[] objectIds) throws CMException
   {
   	  CMDbConnection con = getConnection();
   	  
   	  for (int i=0; i<objectIds.length; i++)
      {
	      String contentManagerServicePathString = getObjectSearchPath(objectIds[i]);
	                
	      // Determine the owner via the parent search path.
	      if (contentManagerServicePathString != null)
	      { 
	      	// The dispatcher path is read from the parent of the content manager service object,
	      	// not from the object itself.
	      	CMStorePath dispatcherPath = new CMStoreXPath(contentManagerServicePathString + "/..");
	      	
	      	CMProperty[] properties = { CMProperty.DISPATCHERPATH };
	      	CMStoreQueryResults cmQresults = null;
	      	cmQresults = executeQuery(dispatcherPath,properties,null,0,512,null);
	      	
	      	// Only the first row is used. Ids without a search path or without a parent dispatcher
	      	// path are silently skipped.
	      	if ((cmQresults != null) && (cmQresults.next()))
	        {	        	
	      	   Object valueObject = cmQresults.getValue(0);
	      	   String dispatcherPathValue = null;
	      	   if (valueObject != null)
	           {
	      	   	 if (valueObject instanceof java.io.Reader)
	           	 {
	           	 	Reader stream = null;
	           	 	stream = (Reader)valueObject;
		          
                    try
		            {
	           	 	   dispatcherPathValue = CMStreamUtils.readReaderIntoString(stream);
		          	   ((Reader)stream).close();
		          	   // Cleared after close so the finally block skips a second close.
		          	   stream = null;
		            }
		            catch (IOException ex)
		            {} 
		            finally
		             { 
		          	    if (stream != null)
		                {
		                  try
		                  {
		          	        stream.close();
		                  }
		                  catch (IOException exTemp)
		                  {}
		                }			 	
		             }
	           	 }
	           	 else
            	 {
	           	    dispatcherPathValue = valueObject.toString();
            	 }
            	   
            	 if (dispatcherPathValue != null)
            	 {
            	   	CMDbStoreMultipleCMsUtil.makeUniqueDefaultContentManagerService(con, objectIds[i], dispatcherPathValue); 
            	 }
	      	   }
	        }
	      }
      }  
   }
   
   public static String generateStoreId() throws CMException {
	  return CMUUIDGenerator.getInstance().generateRandomBasedUUID().toStoreID();
   }
   
   public String getDirectoryStoreID() throws CMException
   {
   	  // The cache is static, so it is shared by every store instance. Concurrent first calls may
   	  // each run the query, and the last write wins. A missing /directory leaves it null, so the
   	  // query repeats on every call.
   	  if( null == m_directoryStoreID ){
   	    CMStoreQueryResults results = null;
   	    try
        {
           CMStoreXPath xpath = new CMStoreXPath("/directory"); 
           results = executeQuery(xpath,null,null,0,512,null);
            
           if (results.next())
           {
             m_directoryStoreID = getObjectStoreID(results.getObjectID());
           }
    	} finally {
    	  // Releases the results even when the lookup throws.
    	  CMQueryUtils.safeQueryResultsRelease( results );
    	}
   	  }
      return m_directoryStoreID;
   } 
   
  
   /*
    *  This method is responsible for analyzing the exception
    *  and returns the appropriate CMException object
    *  @param ex
    *  @return CMException
    */
   public CMException analyzeException( Exception ex )
   {
     if ( ex instanceof CMException )
     {
        // A CMException passes through unchanged. If analysing an SQLException itself throws a
        // CMException, that one is returned in place of the analysed one.
        return (CMException) ex;
     }
     if ( ex instanceof SQLException )
     {
       try
       {
         CMException e = CMDbStoreExceptionUtil.analyzeSQLException( getConnection(), (SQLException)ex, "cmUnexpectedError" );
         return e;
       }
       catch(CMException cmex)
       {
          return cmex;
       }
     }
          
     // Any other exception is wrapped, with the original kept as the cause.
     return new CMStoreUnexpected(ex, "cmUnexpectedError");
   }
   
   /*
    *  This method is responsible for reordering the addDefs
    *  The CMOBJECTS def is always first
    *  The rest are sorted by table name
    *  @param  addDefs definitions of DML
    *  @return CMDbStoreDMLDef CMOBJECTS def
    */
   private CMDbStoreDMLDef sortUpdateDefs(CMDbStoreDMLDef[] addDefs)
   {
   	  // Sized to the input, so null entries are dropped and the tail is refilled with nulls. For
   	  // example, [null, B, CMOBJECTS, A] becomes [CMOBJECTS, A, B, null].
   	  Object[] addDefsSorted = new Object[addDefs.length];
   	  int count = 0;
   	  final String sql="CMOBJECTS";
   	  CMDbStoreDMLDef CMOBJECTSDef = null;
   	  
      for(int i=0; i<addDefs.length; i++)
      {
         if( addDefs[i] != null && addDefs[i].getTableName().equalsIgnoreCase(sql) )
         {
         	addDefsSorted[count] = addDefs[i];
         	count++;
         	// If several defs name CMOBJECTS, all are kept at the front in input order, but only
         	// the last one is returned.
         	CMOBJECTSDef = addDefs[i];
         }
      }
      
      //Add from the rest
      int startSortFrom = count;
      for(int i=0; i<addDefs.length; i++)
      {
      	 if( addDefs[i] != null && !addDefs[i].getTableName().equalsIgnoreCase(sql) )
      	 {
      	    addDefsSorted[count] = addDefs[i];
      	    count++;
      	 }
      }
      
      int i = startSortFrom;
      int t = 1;
      
      //Sort starting from startSortFrom
      while( i < count - 1)
      {
      	 for(int j=startSortFrom; j < count - t; j++)
      	 {
      	 	// Pairs are compared case-sensitively with String.compareTo, while CMOBJECTS is
      	 	// matched ignoring case. Each pass bubbles the largest remaining name to the end, so
      	 	// the inner bound shrinks by one per pass.
      	 	if(((CMDbStoreDMLDef)addDefsSorted[j+1]).getTableName().compareTo(((CMDbStoreDMLDef)addDefsSorted[j]).getTableName()) <0)
      	 	{
      	 		Object tmp = addDefsSorted[j+1];
      	 		addDefsSorted[j+1] = addDefsSorted[j];
      	 		addDefsSorted[j] = tmp;
      	 	}
      	 }
      	 
      	 i++;
      	 t++;
      }
      
      // Writes the result back into the caller's array. The caller sees the new order, not just
      // the returned def.
      for(int i1=0; i1<addDefs.length; i1++)
      {
      	addDefs[i1] = (CMDbStoreDMLDef)(addDefsSorted[i1]);
      }
            
      return CMOBJECTSDef;
   }
   
   /**
    * This method gathers scheduling notification objects for deleted Schedule objects
    * @param scheduleObjectIDs
    * @return the notifications, or null if there are none
    * @throws CMException
    */
   private ArrayList getDeletedScheduleNotifications(CMIntList scheduleObjectIDs) throws CMException
   {
      CMStoreQueryResults scheduleResults = null;
      String storeID, taskID;
      ArrayList notifications = null;
      
      try
      {
    	  scheduleResults = executeQuery(          		
          		scheduleObjectIDs.toArray(),
          		new CMProperty[] {CMProperty.STOREID, CMProperty.TASKID},
          		null, 
          		0, 
          		512, 
          		null);
    	   
         // The first next() is done here so that do/while handles every row, including the first.
         if (scheduleResults != null && scheduleResults.next())
         {           
        	 do
            {
        	   storeID = null;
        	   Object value = scheduleResults.getValue(0);
        	   if (value != null)
        	   {
        	      storeID = value.toString();
        	   }        
        	   
        	   taskID = null;
        	   value = scheduleResults.getValue(1);
        	   if (value != null)
        	   {
        		   taskID = value.toString();
        	   }
        	    
        	   // A schedule row missing either id, or holding an empty string for one, produces no
        	   // notification.
        	   if (storeID != null && storeID.length() > 0 && taskID != null && taskID.length() > 0)
        	   {
        	      HashMap propValues = new HashMap();
        	      propValues.put(CMProperty.TASKID, taskID);
        	      
        	      CMDbStoreNotification notification = new CMDbStoreNotification(
        	            storeID,
        	            CMObjectClass.SCHEDULE,
        	            2,
        	            propValues);
        	   
        	      if (notifications == null)
        	      {
        	         notifications = new ArrayList();      
        	      }
        	      
        	      notifications.add(notification);   
        	   }             
            }
         	while (scheduleResults.next());
         }     
      }
      finally
      {
         if (scheduleResults != null)
         {
            // Released on every path, including an exception from the query or from building a
            // notification.
            scheduleResults.release();
         }
      }
      
      // Null, not an empty list, when no row qualified. Callers must check for null.
      return notifications;
   }
   
   
   public ArrayList getIDs( final CMStorePathStep firstStep, OrderByField[] orderByFields) throws CMException
   {
  	  final ArrayList IDList = new ArrayList();
  	  ResultSet rs = null;
  	  
  	  try
      {  		        
	  	   CMProperty[] props = { CMProperty.STOREID };
	  	   // Generate the SQL definition
	  	   CMDbStoreSelectDef descendantQuery = 
	  	   	new CMDbStoreSelectDef( firstStep, props, orderByFields, false, false, null, false, null, null, true );
	  	   // Execute the query
	  	  rs = descendantQuery.execute(getConnection());
	    		  			
  		  while (rs.next())
  		  {  		  	
  		  	 // Column 1 is read as the integer id and column 2 as its string counterpart, matching
  		  	 // the select built above.
  		  	 CMObjectID idObj = new CMObjectID( rs.getInt(1), rs.getString(2) );
  		  	 
  		  	 //Add to the list
  		  	 IDList.add(idObj);
  		  }  		  			
      }
      catch (SQLException ex)
      {
         CMDbStoreExceptionUtil.handleSQLException(
            getConnection(), ex, "cmUnexpectedResultProcessingFailure");
      }
  	  finally
      {
         // Closing through the result set also closes the statement that produced it.
         CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
      }

  	  return IDList;
  }
  
   
   private void lockBaseTable() throws SQLException
   {
      // Unchecked exception rather than CMException. Callers are expected to open the transaction
      // first.
      if( inTransaction() == false )
         throw new IllegalStateException("The lockBaseTable() method must be called within a transaction");
      
      if( baseTableLock_ == false )
      {      
         String lockTableStr = null;
         
         // Only this dbms_ value issues a lock statement. For every other value the method only
         // sets the flag.
         if( CMDbConnection.dbms_ == 5 )
         {
            lockTableStr = "lock table CMOBJECTS in exclusive mode";
         }
         
         if( lockTableStr != null )
         {
            PreparedStatement lockStmt = null;
            try
            {
               lockStmt = connection_.prepareStatement(lockTableStr);
               lockStmt.execute();
            }
            finally
            {
               CMDbStoreUtil.safeCloseStatement(lockStmt);
            }
         }
         
         // Set even when no statement ran, so later calls in this instance skip the work entirely.
         baseTableLock_ = true;
      }
   }
   
   public void lockObjectsInDatabase(int[] objectIds) throws CMException
   {  
	   final String msg = "The lockObjectsInDatabase method must be called within a transaction";
	   		  
      // Unchecked exception when no transaction is open. Only SQL failures are turned into
      // CMException.
      if( inTransaction() == false )
         throw new IllegalStateException(msg);     
        
	   try
      {
         CMDbStoreUtil.lockObjectsInDatabase(connection_, objectIds);
      }
	   catch (SQLException ex)
      {
         CMException cmex = CMDbStoreExceptionUtil.analyzeSQLException(connection_, ex, "cmStoreUnexpected");
         throw cmex;
      }      
   }
   
   public CMStoreMetadata getMetadata()   
   {
   	  // Fetched lazily and retried on each call until the factory returns a value, then kept for
   	  // this instance.
   	  if( metadata_ == null )   		  		     	                
   	     metadata_ = CMDbStoreFactory.getMetadata();
      if( metadata_ == null )
         throw new IllegalStateException("CMStoreMetadata has not been initialized");
      return metadata_;
   }
   

   public CMDbProperty getDbProperty(CMProperty prop)
   {
   	  // Plain cast: a property that is not a CMDbProperty throws ClassCastException.
   	  return (CMDbProperty)prop;
   }

   public Plugin getSearchPathFunction(String funcName)           	
   {
      Plugin function = pluginFactory_.getSearchPathFunction(this,funcName); 
      return function;
   }
   
   public PropertyPlugin getPropertyFunction(String propName)
   {
   	  PropertyPlugin function = pluginFactory_.getPropertyFunction(this,propName);
      return function;
   } 
   

   public CMProperty getProperty( String propName, CMObjectClass objectClass )
   {
   	return CMDbStoreFactory.propertySets_.getPropertySet().getProperty( propName, objectClass );
   }

   /* (non-Javadoc)
    * @see com.norbevia.cm.store.CMStore#getAAA()
    */
   public AAA_Interface getAAA() {
      return CMServlet.AAA_2;
   }

   /* (non-Javadoc)
    * @see com.norbevia.cm.store.CMStore#getLockManager()
    */
   public CMLockManager getLockManager() {
      return getCache().getLockManager();
   }
   
   private ArrayList transactionActions_ = new ArrayList();
   private int readTransactionCount_;
   
   private EventNotificationManager eventMgr_ = EventNotificationManager.getInstance();
   
   private boolean baseTableLock_ = false;

   private static boolean g_bDoneStaticInit = false;
   private static boolean g_bUseCacheProxy_ = false;
   private static boolean g_bLogExecuteCalls_ = false;
   private static int norbeviaNSId_ = -1;
   private static String selectOwnerStatement_;
   
   static
   {
   	  //Check the system property once to decide whether read transactions are debugged
	  Properties sysProps = System.getProperties();
	  // Only the presence of the key counts, so any value, even "false", turns read transaction
	  // debugging on.
	  if (sysProps.containsKey("CM.debugReadTrans"))
	  {
		  dbgGetReadTransStackTrace_ = true;
	  }
	  else
	  {
		  dbgGetReadTransStackTrace_ = false;
	  }
   }
}
