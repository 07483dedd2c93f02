package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.indications.CMPerfIndications;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIPFData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class CMDbStore implements CMStore
{

    /**
     * When true, every ReadTransactionHandle records the stack text of its creation in readTrans_.
     * beginTransaction reports these texts.
     */
    private static boolean dbgGetReadTransStackTrace_ = false;
  
    private HashMap                readTrans_ = null;

    //
    // Helper class to used in debugging to get information on which
    // function opened another read transaction.
    // (which started this release handle)
    final class ReadTransactionHandle
    {
        /**
         * The map is created lazily by the first handle and only when the debug flag is on.
         */
        ReadTransactionHandle()
        {
            if ( dbgGetReadTransStackTrace_ )
            {
                if ( readTrans_ == null )
                    readTrans_ = new HashMap();
                
                readTrans_.put(this,CMIndications.getStacktraceText_Trimmed());
            }
        }
        
        /**
         * Ends the read transaction at most once per handle. released_ is set even when
         * endReadTransaction throws, so a second release never retries it. The debug map entry is
         * removed only when release completes without an exception.
         */
        public void release() throws CMException, SQLException
        {
            try
            {
                if ( released_ == false )
                    endReadTransaction();
            }
            finally
            {
                released_ = true;
            }
            if ( dbgGetReadTransStackTrace_ )
            {
                readTrans_.remove(this);
            }
        }
        
        private boolean released_;
    }
    private CMDbConnection         connection_;

    // History of transaction related API calls.
    // These will be inspected at transaction end to take approiate action required for
    // committed or rolledback actions.
    private ArrayList              transactionActions_ = new ArrayList();

    // # read transactions started within a start/end transaction, -1 if a transaction is active.
    // 0, no active transactions
    // n > 0, indicates number of read transactions that have started within explicit read transaction
    private int                    readTransactionCount_;

    // Set to true after a base table was locked (within a transaction); reset at transaction end.
    private boolean                baseTableLock_ = false;
    
  
    /**
	 * Get the children of an object from the cache.
	 * 
	 * @param obj_idParent Parent Id 
	 * @return A ResultSet containing 8 columns:
	 * <ul>
	 * 		<li>object id
	 * 		<li>parent id
	 * 		<li>name
	 * 		<li>class id
	 * 		<li>empty string
	 * 		<li>1 if the object has policies, otherwise 0
	 * 		<li>0
	 * 		<li>disabled flag
	 * </ul>
	 */
   public ResultSet getCacheObjectChildren(int obj_idParent) throws CMStoreNotAvailable,  CMException, CMConfigurationException
   {
    
      try
      {
        CMDbConnection con = getConnection();
        // The UNION splits on whether POLICIES is NULL, giving 0 or 1 in column 6. Objects with no
        // CMPOLICIES row match neither join and are left out.
        PreparedStatement stmt = con.prepareStatement(
                                                       "select b.CMID, b.PCMID, b.NAME, b.CLASSID,'', 0, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p WHERE b.CMID=p.CMID and p.POLICIES IS NULL AND b.PCMID = ? "
                                                       + "UNION select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 1, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p WHERE b.CMID=p.CMID and p.POLICIES IS NOT NULL AND b.PCMID = ? ORDER BY b.CMID"   
                                                       );

        // Both halves of the UNION use the same parent id.
        stmt.setInt(1, obj_idParent);
        stmt.setInt(2, obj_idParent);

        // A cancelled or timed-out request stops here, before the query runs.
        CMExecutionContext.checkCancelOrTimeOut();

        ResultSet rs = stmt.executeQuery();

        return rs;
      }
      catch (SQLException e)
      {
        // The failure is logged first. Only CMStoreNotAvailable propagates as analysed; any other
        // failure is rethrown as a CMConfigurationException wrapping the logged exception.
        CMException configE = new CMException(e, "cmErrCacheOnLoad");
        CMIndications.logException(configE);

        CMException ex = CMDbStoreExceptionUtil.analyzeSQLException(connection_,e,"cmErrCacheOnLoad");
        if (ex instanceof CMStoreNotAvailable )
          throw ex;
        else
        {
          throw new CMConfigurationException(configE, "cmNoCache");
        }
      }
    }

    /**
     * Get a set of cm objects from the cache.
     * 
     * @param obj_idStart starting id of object set (inclusive)
     * @param obj_idEnd last id of object set (inclusive)
     * 
     * @return A ResultSet containing 8 columns:
     * <ul>
     * 		<li>object id
     * 		<li>parent id
     * 		<li>name
     * 		<li>class id
     * 		<li>empty string
     * 		<li>1 if the object has policies, otherwise 0
     * 		<li>0
     * 		<li>disabled flag
     * </ul>
     */
    public ResultSet getCacheObjects(int  obj_idStart,int obj_idEnd) throws CMStoreNotAvailable,  CMException, CMConfigurationException
    {
      try
      {
        CMDbConnection con = getConnection();
        PreparedStatement stmt = con.prepareStatement(
                                                       "select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 0, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p WHERE b.CMID=p.CMID and p.POLICIES IS NULL AND b.CMID >= ? AND b.CMID <= ?"
                                                       + " UNION select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 1, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p WHERE b.CMID=p.CMID and p.POLICIES IS NOT NULL  AND b.CMID >= ? AND b.CMID <= ? ORDER BY b.CMID"
                                                       );

        // Both bounds are inclusive and bound twice, once per UNION half. Start 10 and end 20
        // return CMIDs 10 through 20.
        stmt.setInt(1, obj_idStart);
        stmt.setInt(2, obj_idEnd);
        stmt.setInt(3, obj_idStart);
        stmt.setInt(4, obj_idEnd);
        
        ResultSet rs = stmt.executeQuery();

        return rs;
      }
      catch (SQLException e)
      {
        CMException configE = new CMException(e, "cmErrCacheOnLoad");
        CMIndications.logException(configE);
        
        CMException ex = CMDbStoreExceptionUtil.analyzeSQLException(connection_,e,"cmNoCache");
        if (ex instanceof CMStoreNotAvailable )
          throw ex;
        else
        {
          throw new CMConfigurationException(configE, "cmNoCache");
        }
      }
    }
  
    public void beginTransaction() throws CMException
    {
    	// Requires readTransactionCount_ == 0. -1 means an explicit transaction is already open; n
    	// > 0 means read transactions are still open. With the debug flag on, the message lists
    	// where each open handle was created.
    	if ( readTransactionCount_ != 0)
    	{
	        if (  readTransactionCount_ == -1 )
	        	throw new IllegalStateException("Transaction already started");
	        else
	        {
		        String msg = "In a read transaction";
				if (dbgGetReadTransStackTrace_ && readTrans_!=null )
				{
					Collection col = readTrans_.values();
					if ( col != null )
					{
					    Iterator iter = col.iterator();
					    while ( iter.hasNext() )
					    {
							msg = msg +"Read transaction started at -\n"+(String)iter.next()+"\n";
					    }
					    
						msg = msg + "End of read transaction list\n";
					}
				}
	    		throw new IllegalStateException(msg);
	        }
    	}
        try
        {
          getConnection().beginTransaction();
          // Set only after the connection began the transaction. A failure before this point
          // leaves the count at 0.
          readTransactionCount_ = -1; // mark beginTransaction centric state
        }
        catch (SQLException e)
        {
            CMDbStoreExceptionUtil.handleSQLException(connection_,e,"cmUnexpectedTransactionFailure");
        }

	     // the counter is stopped in commitTransaction or rollbackTransaction
	    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_TRANSACTION_ENTER, "begin transaction");
	    
    }
    public void commitTransaction() throws CMException
    {
	    // The counter started in beginTransaction is stopped before the state check. A call
	    // outside a transaction therefore still stops it and then throws.
	    CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_TRANSACTION_ENTER, "commit transaction");
        if ( ! inTransaction())
            throw new IllegalStateException("Not in a transaction");
        
        try
        {
		    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_COMMIT_ENTER, "commit transaction");
          // Actions are committed only after the database commit succeeds. On an SQLException they
          // are rolled back instead.
          connection_.commitTransaction();
          commitActions();
        }
        catch (SQLException e)
        {
          rollbackActions();
          CMDbStoreExceptionUtil.handleSQLException(connection_,e,"cmUnexpectedTransactionFailure");
        }
        finally
        {
            // Resets state on every outcome, failure included, so a new beginTransaction is
            // allowed afterwards and recorded actions never run twice.
            readTransactionCount_ = 0;
            transactionActions_.clear();
            baseTableLock_ = false;
            CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_COMMIT_ENTER, "commit transaction");
        }
    }
    
    public void rollbackTransaction() throws CMException
    {
	    CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_TRANSACTION_ENTER, "rollback transaction");
	    if ( ! inTransaction())
	        throw new IllegalStateException("Not in a transaction");
	    
        try
        {
		    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_ROLLBACK_ENTER, "rollback transaction");
	          // Actions are rolled back before the connection. If the connection rollback then
	          // fails, the actions are already undone.
	          rollbackActions();
		      connection_.rollbackTransaction();
        }
        catch (SQLException e)
        {
            CMDbStoreExceptionUtil.handleSQLException(connection_,e,"cmUnexpectedTransactionFailure");
        }
        finally
        {
            readTransactionCount_ = 0;
            transactionActions_.clear();
            baseTableLock_ = false;
            CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_ROLLBACK_ENTER, "rollback transaction");
        }
    }
    
    public boolean inTransaction()
    {
        // Only -1 counts as a transaction. Open read transactions (n > 0) do not.
        return (readTransactionCount_==-1) ? true : false;
    }
    
    /**
     * Actions are kept in call order until the transaction ends.
     */
    void addTransactionAction(CMDbStoreTransactionAction action)
    {
        transactionActions_.add(action);
    }
    private void commitActions()
    {
        for ( int i =0; i < transactionActions_.size(); i++)
            ((CMDbStoreTransactionAction)transactionActions_.get(i)).commit();
    }

    private void rollbackActions()
    {
        // Rolls actions back in reverse order of registration. For actions A, B, C the order is C,
        // B, A. Commit runs in registration order.
        for ( int i = transactionActions_.size();  i-- >0 ;)
            ((CMDbStoreTransactionAction)transactionActions_.get(i)).rollback();
    
    }
    
    /**
     * Swallows every Throwable from release, Errors included, and accepts a null handle. This is
     * so that cleanup in a finally block never replaces an exception that is already propagating.
     */
    static void releaseReadTransaction(ReadTransactionHandle handle)
    {
        try
        {
            if ( handle !=null)
                handle.release();
        }
        catch (Throwable ex)
        {
            // ignore exception
        }
    }
    
    public byte[] getPolicy(int obj_id) {
        Integer objectID = new Integer(obj_id);
    	// Without cache boolean property 4, null is returned without touching the database.
    	if ( !getCache().CMCacheGetBooleanProperty(obj_id, 4)) 
        {
            return null;
    	}

        // Only non-null policies are ever cached, so an object whose stored policy decodes to null
        // is read from the database on every call.
        byte[] policy = (byte[]) CMDbStoreFactory.policyCache_.get(objectID);
    	
        if (policy != null) 
        {
        	return policy;
        }
        
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ReadTransactionHandle rtHandle = null;
        
        try
        {
            rtHandle = beginReadTransaction();

            CMDbConnection con = getConnection();
            stmt = con.prepareStatement("select CMID, POLICIES from CMPOLICIES WHERE CMID IN (?)");
            stmt.setInt(1, obj_id);
            rs = stmt.executeQuery();
            // Only the first row is read. IN with a single bind variable matches one CMID.
            if (rs.next())
            {
                policy = (byte[]) CMDbStorePropertySerialization.getColumnByProperty(rs, 2, CMProperty.POLICIES);
                if (policy != null)
                	CMDbStoreFactory.policyCache_.add(objectID, policy);
            }
        }

    	catch (Exception e)
    	{
    	}
    	finally
    	{
    	    // Closing the statement also closes its ResultSet, as JDBC specifies.
    	    CMDbStoreUtil.safeCloseStatement(stmt);
            releaseReadTransaction(rtHandle);
        }
    	return policy;
    }  
    
    
    public ResultSet getPolicies(int[] obj_ids) throws Exception
    {
        // An empty id array yields null, not an empty result set.
        if (obj_ids.length == 0)
            return null;

        CMDbStorePolicyResultSet policyRS = new CMDbStorePolicyResultSet();

        // do a cache look up to see which objects already have their policies cached.
        int[] noCachedPolicyObjectIDs = new int[obj_ids.length];
        // Only the first noCachedPolicyObjectIDsCount entries of the array are valid. The array is
        // sized for the worst case, where no id is cached.
        int noCachedPolicyObjectIDsCount = 0;
        for ( int i=0; i<obj_ids.length; i++)
        {
            Integer objectID = new Integer(obj_ids[i]);

            // Objects without cache boolean property 4 are skipped and never appear in the result.
            if ( !getCache().CMCacheGetBooleanProperty(obj_ids[i], 4)) 
            {
                continue;
            }

            byte[] policy = (byte[]) CMDbStoreFactory.policyCache_.get(objectID);

            if ( policy == null )
                noCachedPolicyObjectIDs[noCachedPolicyObjectIDsCount++] = obj_ids[i];
            else
                policyRS.addEntry(objectID, policy);
        }
        
        ResultSet rs = null;
        ReadTransactionHandle rtHandle = null;
        PreparedStatement stmt = null;

        try
        {
            rtHandle = beginReadTransaction();
            // -1 matches no real group size, so the first group always prepares a statement.
            int previousBindObjectIDsNumber = -1;
            StringBuffer command = new StringBuffer();
            final int maxObjectsInGroup = CMDbConnection.getMaxObjectsInline();
            for (int j = 0; j < noCachedPolicyObjectIDsCount; j+=maxObjectsInGroup )
            {
                int maxObjectIndex = Math.min(noCachedPolicyObjectIDsCount, j+maxObjectsInGroup);
                int bindObjectIDsNumber = maxObjectIndex - j;
                // Re-prepares only when the group size changes, which can happen only for the
                // last, shorter group. Example: 250 uncached ids with a limit of 100 give groups
                // of 100, 100, 50, so there are two prepares.
                if ( bindObjectIDsNumber != previousBindObjectIDsNumber )
                {
                    CMDbStoreDMLDef.constructStatementWithCMIDBindVariables(command, "select CMID, POLICIES from CMPOLICIES WHERE ", bindObjectIDsNumber);

                    previousBindObjectIDsNumber = bindObjectIDsNumber;
                    // The previous statement is closed before its replacement is prepared.
                    CMDbStoreUtil.safeCloseStatement(stmt);

                    stmt = getConnection().prepareStatement(command.toString());
                }
                // Binds this group's slice of the uncached ids, starting at parameter 1.
                CMDbStoreDMLDef.bindCMIDs(1,stmt, noCachedPolicyObjectIDs,j,maxObjectIndex);
                
                // Re-executing the statement closes the ResultSet from the previous group, as JDBC
                // specifies.
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    Integer objectID = new Integer(rs.getInt(1));
                    byte[] policy = (byte[]) CMDbStorePropertySerialization.getColumnByProperty(rs, 2, CMProperty.POLICIES);
                    if (policy != null)
                    {
                        CMDbStoreFactory.policyCache_.add(objectID, policy);
                        policyRS.addEntry(objectID, policy);
                    }
                }
            }
        }
        catch (SQLException ex)
        {
            CMDbConnection con = getConnection();
            CMException exception = CMDbStoreExceptionUtil.analyzeSQLException(con, ex, "cmStoreUnexpectedErrAquirePolicy");
            
            // When the store is unavailable the connection is handed back to the factory and
            // dropped from this store. The exception is rethrown in every case.
            if ( exception instanceof CMStoreNotAvailable)
            {
                CMDbStoreFactory.releaseConnection(con);
                connection_ = null;
            }
            
            throw exception;
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            releaseReadTransaction(rtHandle);
        }
        // May hold fewer entries than requested ids: skipped objects and null policies are left
        // out.
        return policyRS;
      }
    
   /**
     * Get the path for the specified object.
     */    
       public String getPathUsingId(int id) throws CMException {

           try {
               CMCache cache = getCache();
               String cpath = cache.CMCacheGetNameOnlyPath(id, CMDbStoreCacheUtil.getCacheSearchLocales());
               return cpath;
           } catch (CMCacheException ex) {
               throw new CMStoreUnexpected(ex, "cache exception");
           }
       }

       
 /**
  * Determines whether the credential path refers to a credential object or an account object and then determines whether
  * the credential can be accessed by the current user.
  * 
  * @param credentialPath Path to a credential object or to an account object.
  * @param pathIsAccount If true, the credentialPath parameter refers to an account object.  If false,
  *   the credential parameter refers to a credential object.
  * @return Whether or not the credential can be accessed by the current user.
  * 
  * @throws CMException
  */
       public boolean currentUserCanAccessCredential(String credentialPath, boolean pathIsAccount) throws CMException
       {
           boolean bFoundCredential = false;
           CMStoreQueryResults credentialresults = null;
           try
           {
               if(pathIsAccount)
               {
                   // An account path is redirected to its credential child.
                   credentialPath += "/credential";
               }
               
               // The predicate keeps only objects the user may read or execute, so an empty result
               // means no access.
               CMStoreXPath credentialContext = new CMStoreXPath(credentialPath + "[permission(\"read\") or permission(\"execute\")]",
                                                                 10);
               CMProperty[] props = new CMProperty[1];
               props[0] = CMProperty.CREDENTIALS;
               credentialresults = this.executeQuery(credentialContext, props, null, 0, 16384,
                                                     null);
               if(credentialresults!=null)
               {
                   // Only the first result is checked. Access also requires a non-null CREDENTIALS
                   // value.
                   if (credentialresults.next()) 
                   {
                       Object credentialValueObject = credentialresults.getValue(0);
                       if(credentialValueObject!=null)
                           bFoundCredential = true;
                   }
               }
           }
           finally
           {
               if(credentialresults!=null)
               {
                   credentialresults.release();
               }
           }
           
           return bFoundCredential;
       }

       /**
        * Get the ancestor objects for a store path.
        * 
        * @param storePath Store path for which ancestors are to be found
        * 
        * @return Object ids of ancestors.
        */
           public int[] getAncestorObjects(CMStorePath storePath) throws CMException
           {
               int[] ancestors = null;
               CMCacheQueryInstance cachQinst = null;

               try 
               {
                   cachQinst = getCache().executeQuery(storePath, 0, null, (String)null);
                   // Returns null when the path matches nothing. With several matches, only the
                   // first result's ancestors are returned.
                   if(cachQinst.count() <= 0)
                   {
                       return ancestors;
                   }
                   else
                   {
                       ancestors = cachQinst.getAncestorObjects(0);
                       return ancestors;
                   }
               } catch (CMCacheException ex) {
                   throw new CMStoreUnexpected(ex, "cache exception");
               }
               catch (CMCacheAccessDenied exad)
               {
                   throw new CMStoreUnexpected(exad, "cache denial exception");
               }
               finally
               {
                   // A failure while releasing is ignored, so it cannot replace the return value
                   // or a propagating exception.
                   try
                   {
                       if ( cachQinst != null )
                       {
                           cachQinst.release();
                       }
                   }
                   catch (CMCacheException rele)
                   {
                   }
               }
           }

           /**
            * Determines whether the first store path is a descendant or self of the second store path.
            * 
            * @param storePathA Candidate descendant or self-instance store path.
            * @param storePathB Ancestor store path.
            * 
            * @return true if A is a descendant or self instance of B.
            * 
            * @throws CMException
            */
           public boolean isDescendantOrSelf(CMStorePath storePathA, CMStorePath storePathB) throws CMException
           {
               CMCacheQueryInstance cachQinst = null;
               int objectBId = 0;
               try
               {
                   // get the CMID id from path B
                   cachQinst = getCache().executeQuery(storePathB, 0, null, (String)null);
                   // Path B must resolve to exactly one object; otherwise the answer is false.
                   if(cachQinst.count() != 1)
                   {
                           return false;
                   }
                   else
                   {
                       objectBId = cachQinst.resultObjects()[0];
                   }
               }
               catch (CMCacheException ex)
               {
                   throw new CMStoreUnexpected(ex, "cache exception");
               }
               catch (CMCacheAccessDenied exad)
               {
                   throw new CMStoreUnexpected(exad, "cache denial exception");
               }
               finally
               {
                   try
                   {
                       if(cachQinst != null)
                       {
                           cachQinst.release();
                       }
                   }
                   catch (CMCacheException rele)
                   {
                   }
               }

               // now get path A
               try
               {
                   // The first query instance was already released in the finally block above, so
                   // the variable is reused.
                   cachQinst = getCache().executeQuery(storePathA, 0, null, (String)null);
                   if(cachQinst.count() != 1)
                   {
                           return false;
                   }
                   int objectAId = cachQinst.resultObjects()[0];
            
                   // Id 0 never counts as a self match.
                   if(objectAId != 0 && objectAId == objectBId)
                   {
                           // B and A are the same
                           return true;
                   }
                
                   // look if the id of B is in the ancestor list of A
                   int [] ancestors = cachQinst.getAncestorObjects(0);
                   if(ancestors != null)
                   {
                       for (int i = 0 ; i < ancestors.length ; i ++)
                       {
                           if (ancestors[i] == objectBId)
                           {
                               return true;
                           }
                       }
                   }
               }
               catch (CMCacheException ex)
               {
                   throw new CMStoreUnexpected(ex, "cache exception");
               }
               catch (CMCacheAccessDenied exad)
               {
                   throw new CMStoreUnexpected(exad, "cache denial exception");
               }
               finally
               {
                   try
                   {
                       if(cachQinst != null)
                       {
                           cachQinst.release();
                       }
                   }
                   catch (CMCacheException rele)
                   {
                   }
               }
               return false;
           }
    
           
           // CMStore method for getting the display path for an object specified by its search path
           public String getDisplayPathFromSearchPath(CMStorePath storePath) throws CMException
           {
               CMIPFData data = getIPFDataFromSearchPath(storePath);
               // Null when the cache yields no data for the path.
               if(data == null)
               {
                   return null;
               }
               else 
               {
                   return data.getIPFDisplayPath();
               }
           }
    
           // get a data object which holds several pieces of information with a search path as input
           public CMIPFData getIPFDataFromSearchPath(CMStorePath storePath) throws CMException
           {
               try
               {
                   CMIPFData data = getCache().getIPFDataFromSearchPath(storePath, CMDbStoreCacheUtil.getCacheSearchLocales());
                   return data;
               }
               catch (CMCacheAccessDenied e)
               {
                   // If the conversion returns without throwing, the caller sees null.
                   CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
                   return null;
               }
           }
        
           public void terminate() throws CMException
           {
               // Terminates through the static factory, not just this store.
               CMDbStoreFactory.terminate();
           }
           
           public String getRunningContentStoreName() throws CMException
           {
               return CMDbStoreMultipleCMsUtil.getRunningContentStoreName();
           }

           public void addedContentManagerService(int obj_id, Object dispatcherPath, Object dispatcherCapacity) throws CMException
           {
               // A null dispatcher path records nothing.
               if (dispatcherPath != null)
               {
                   final String path = dispatcherPath.toString();
                   final CMDbConnection con = getConnection();
      	        CMDbStoreMultipleCMsUtil.addedContententManagerService(con, obj_id, path, dispatcherCapacity);
               }
           }

           public void updatedCapacityProperty(int[] objectIds, Double capacity) throws CMException
           {
               for(int i = 0; i < objectIds.length; i ++)
               {
                   String searchPath = this.getObjectSearchPath(objectIds[i]);
    		   
                   // get a list of the dispatcher path property values of all dispatchers below the one having the new capacity
    		   CMStorePath p = new CMStoreXPath(searchPath);
                   // Selects the object itself and all dispatchers below it.
                   CMStorePath descendantQuery = new CMStoreXPath(p, "descendant-or-self::*[@objectClass = 'dispatcher']", false);
    	       
                   int operation = 0;
                   int permissions = 512;
                   CMProperty[] properties = { CMProperty.DISPATCHERPATH, CMProperty.CAPACITY };
                   CMStoreQueryResults descendantResults = this.executeQuery(descendantQuery, properties, null,
                               operation, permissions, null);
    	   			
                   // for each dispatcher path, update the capacity
                   CMDbConnection con = getConnection();
                   PreparedStatement updateStmt = null;
                   try
                   {
                       // One update statement is created per object id and closed after its
                       // dispatchers are done.
                       updateStmt = CMDbStoreMultipleCMsUtil.createUpdateCapacityStatement(con);
                       while (descendantResults.next()) 
                       {
                           Object dispatcherPathObject = descendantResults.getValue(0);
                           // Dispatchers without a dispatcher path are skipped.
                           if(dispatcherPathObject != null)
                           {
                               Object dispatcherCapacityObject = descendantResults.getValue(1);
                               // A dispatcher with its own capacity keeps it; one without takes
                               // the new value. Example: new capacity 2.0, a child with 3 is
                               // written as 3.0, and a child with none is written as 2.0. A
                               // non-numeric value throws NumberFormatException.
                               Double dispatcherCapacity = (dispatcherCapacityObject == null) ? capacity : new Double(dispatcherCapacityObject.toString());
    					
                               CMDbStoreMultipleCMsUtil.executeUpdateCapacityStatement(updateStmt, dispatcherPathObject.toString(), dispatcherCapacity);
                           }
                       }
                   }
                   finally
                   {
                        // release the result set and statement
                       CMDbStoreUtil.safeCloseStatement(updateStmt);
                       // The results are released even when an update fails.
                       descendantResults.release();
                   }
               }
           }

           public void updatedDispatcherPathProperty(ArrayList oldDispatcherPathes, Object newDispatcherPathObject) throws CMException
           {
               CMDbConnection con = getConnection();
               // Every old path is mapped to the same new path. Each element must be a String. A
               // null new path fails only when the list is not empty.
               for(int i = 0; i < oldDispatcherPathes.size(); i ++)
               {
                   CMDbStoreMultipleCMsUtil.updatedDispatcherPath(con, (String)oldDispatcherPathes.get(i), newDispatcherPathObject.toString());
               }
           }
       }
