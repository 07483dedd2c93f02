package com.norbevia.cm.dbstore;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMAAAObjectPropertiesDoc;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMQueryUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is the CMStore implementation backed by the database store. Object lookups go through the
 * cache, and searches go through executeQuery.
 */
public class CMDbStore implements CMStore
{
    private boolean bInitialized_;

    /**
     *  Copies account portal page settings from one account object to another.
     *
     *  @param  srcAccountPath its a path to an account.
     *  @param  destAccountPath its a path to an account.
     *
     *  @exception CMException
     */
    public void copyAccountPortalPages(CMStorePath srcAccountPath, CMStorePath destAccountPath)
        throws CMException
    {
        // The source read and the destination update share this one transaction. The rollback in
        // the finally block ends it on every path that does not reach the commit, including the
        // early return when there are no portal pages.
        beginTransaction();

        // initialize query results
        CMStoreQueryResults accountSrcQuery = null;
        CMStoreQueryResults accountDestQuery = null;

        try
        {
            // query the properties that need to be copied (only portal pages)
            accountSrcQuery = executeQuery(srcAccountPath,
                                           new CMProperty[]{ CMProperty.PORTALPAGES },
                                           null,
                                           0,
                                           512,
                                           null);
            // get portal pages
            if (accountSrcQuery == null || !accountSrcQuery.next())
            {  // request didnt return or no portalPages were set
                // Nothing has been written yet. The open transaction is rolled back in the finally
                // block.
                return;
            }

            // fix references to the portal pages for this account
            CMDbStoreBaseClassArray updatedPortalPages = new CMDbStoreBaseClassArray();

            // check each portal page reference properly
            CMDbStoreBaseClassArray portalPages = (CMDbStoreBaseClassArray) accountSrcQuery.getValue(0);
            if(portalPages != null)
            for (int i = 0; i < portalPages.getSize(); ++i)
            {
                // Every entry in the array is cast to an object reference, so any other item type
                // makes the cast fail.
                CMDbStoreObjectReference ref = (CMDbStoreObjectReference) portalPages.getItem(i);
                // get the search path to the pp
                String searchPath = ref.getSearchPath();
                // check if it needs to be fixed
                if (searchPath.startsWith("/configuration/account") || searchPath.startsWith("CAMID("))
                {
                    CMStoreXPath path = new CMStoreXPath(searchPath);
                    String portalPageSearchPath = null;
                    // The steps of the path below its first two are appended to the destination
                    // account's path, which re-roots the reference under the destination. The size
                    // check makes sure such steps exist. A CAMID path is re-rooted the same way,
                    // below its first step.
                    if (searchPath.startsWith("/configuration/account") && (path.size() > 2))
                    {
                        // correct the search path substituting in the new account
                        portalPageSearchPath = destAccountPath.toString() + path.getDescendantSubpath(2);
                    }
                    else if (searchPath.startsWith("CAMID(") && (path.size() > 1))
                    {
                        // correct the search path substituting in the new account
                        portalPageSearchPath = destAccountPath.toString() + path.getDescendantSubpath(1);
                    }
                    // A path with nothing below the account stays null, and that reference is not
                    // copied.
                    if (portalPageSearchPath != null)
                    {
                        CMStoreQueryResults refResults = null;
                        try
                        {
                           // check if the path is valid
                           refResults = executeQuery(new CMStoreXPath(portalPageSearchPath),
                                                        null,
                                                        null,
                                                        0,
                                                        512,
                                                        null);
                           // Only references whose re-rooted path exists under the destination are
                           // kept, as the destination object's id and class. All others are
                           // dropped.
                           if(refResults != null && refResults.next())
                            {
                               updatedPortalPages.add(new CMDbStoreObjectReference(refResults.getObjectID(),refResults.getObjectClass(),null));
                            }
                        }
                        finally
                        {
                            if (refResults != null)
                            {                                
                                refResults.release();
                            }
                        }
                    }
                }
                else
                {
                     // References to objects outside any account are copied unchanged, so both
                     // accounts then point at the same objects.
                     updatedPortalPages.add(ref);
                }
            }

            ArrayList updateProps = new ArrayList();
            ArrayList updateValues = new ArrayList();
            updateProps.add(CMProperty.PORTALPAGES);
            updateValues.add(updatedPortalPages);

            // set the updated property reference on the destination

            // execute a query to get the destination account
            accountDestQuery = executeQuery(destAccountPath,
                                            null,
                                            null,
                                            7,
                                            512,
                                            null);

            // If the destination account is not found, nothing is updated, but the commit still
            // runs.
            if (accountDestQuery.next())
            {
                update(accountDestQuery, updateProps, updateValues);
            }

            commitTransaction();
        }
        finally
        {
            if (accountSrcQuery != null)
            {
                accountSrcQuery.release();
            }
            if (accountDestQuery != null)
            {
                accountDestQuery.release();
            }
            // A failed rollback is swallowed, so the exception that caused it is the one that
            // propagates.
            if (inTransaction())
            {
                try
                {
                    rollbackTransaction();
                }
                catch(Exception ignoredException)
                {
                    // cancelling unexpectedly failed
                }
            }
        }
    }

     /**
      * Returns the Cm store object id of the user account represented by the supplied CAMID
      *
      * @param sCamID the camid of the account of interest
      *
      * @return the cmobjectid of the account (cm store)
      *
      * @exception CMException
      */
    public int getUserAccountObjID(String sCamID) throws CMException
    {
        // A null CAMID gives -1, the same result as an account that is not found.
        if (sCamID == null)
        {
            return -1;
        }

        // construct the user account path
        String sUserAccountPath = "/directory//*[@id='" + CMStoreXPath.attributeEncodeString(sCamID, '\'') + "']";
        // The CAMID above is escaped for a single-quoted XPath attribute, so quotes inside it
        // cannot close the predicate. The search covers every level below /directory.
        CMStoreXPath userAccountPath =
             new CMStoreXPath(null, sUserAccountPath, false, 10);

        CMStoreQueryResults qresults = null;
        CMProperty[] props =
        {
            CMProperty.ID,
            CMProperty.ANCESTORS,
        };
        qresults = executeQuery(userAccountPath,
                                props,
                                null,
                                0,  // no paging data
                                512,
                                null);

        // execute the query
        int accountObjectID = -1;
        try
        {
            // Only the first match is used. When there is no match, the result is -1.
            if (qresults.next())
            {
                accountObjectID = qresults.getObjectID();
            }
        }
        finally
        {
            if (qresults != null)
            {
                qresults.release();
            }
        }
        return accountObjectID;
    }

     /**
      *  This function creates a security proxy in the CM store
      *  for the security object passed in.
      *
      *  @param sCamID is the CAMID of the security object.
      *  @return the object id of the proxy, or -1 if none is created.
      *
      *  @exception CMException
      */
    public int createSecurityProxyObject(String sCamID)
        throws CMException
    {
        return createSecurityProxyObject(sCamID, null, null, false, true);
    }

     /**
      *  This function creates a security proxy in the CM store
      *  for the security object passed in.  CAM internal path to
      *  the security object is passed in as the second parameter.
      *
      *  @param sCamID is the CAMID of the security object.
      *  @param arrAncestors is a Array of CAM Internal Paths to the ancestors of the specified object
      *  @param clsObject is the class of the object
      *  @return the object id of the proxy, or -1 if none is created.
      *
      *  @exception CMException
      */
    public int createSecurityProxyObject(String sCamID, List arrAncestors, CMObjectClass clsObject)
        throws CMException
    {
        return createSecurityProxyObject(sCamID, arrAncestors, clsObject, false, true);
    }

    /**
      *  This function creates a security proxy in the CM store
      *  for the security object passed in.  CAM internal path to
      *  the security object is passed in as the second parameter.
      *
      *  @param sCamID is the CAMID of the security object.
      *  @param arrAncestors is a Array of CAM Internal Paths to the ancestors of the specified object
      *  @param clsObject is the class of the object
      *  @param createUpdateLock is a boolean flag determines whether this method needs to create a 
      *         update lock (true:create lock, false:do not create lock)
      *  @param createMyDefaults is a boolean flag which determines whether account default object 
      *         should be created when the search path is invalid (true:create objects, false:do not create objects)
      *
      *  @return the object id of the proxy, or -1 if none is created.
      *
      *  @exception CMException
      */
    public int createSecurityProxyObject(String sCamID, List arrAncestors, CMObjectClass clsObject, boolean createUpdateLock, boolean createMyDefaults)
        throws CMException
    {
        // CAMIDs starting with ':' and static requests never get a proxy. The caller gets -1 here,
        // the same value as when nothing is created.
        if (sCamID == null || sCamID.startsWith(":") || CMExecutionContext.get().executingStaticRequest())
        {
            // these never get created in the CM Store
            return -1;
        }

        // Transactions are begun and committed here only when the caller has none open. Otherwise
        // the owner update joins the caller's transaction and the caller decides whether to
        // commit.
        boolean useTransactions = !inTransaction(); // this function may be used on its own
        String sProxyPath;

        // the last ancestor is the path of the object itself
        if (arrAncestors != null)
        {
            // When ancestors are given, the list must be non-empty and its last element must be
            // the object's own internal path.
            sProxyPath = (String) arrAncestors.get(arrAncestors.size() - 1);
        }
        else
        {
            // this was an original request, check if the proxy exists in cm
            sProxyPath = "/directory//*[@id='" + CMStoreXPath.attributeEncodeString(sCamID, '\'') + "']";
        }

        CMStoreXPath proxyPath = new CMStoreXPath(null, sProxyPath, false);

        CMStoreQueryResults qresults = null;
        int retObjID = -1;
        boolean bAccountExisted = false;

        try
        {
            // get retobjid in case it exists
            proxyPath.setLockManagerUsageFlag(10);
            // The object is locked before the lookup. This lock is released as soon as the lookup
            // is done, so the wider locks needed for creation can be requested below.
            getLockManager().requestLocks(proxyPath);

            qresults = executeQuery(proxyPath,
                                    null,
                                    null,
                                    0,  // no paging data
                                    512,
                                    null);

            if (qresults .next())
            {
                // get first element returned
                retObjID = qresults .getObjectID();
                // For an existing object, the stored class replaces whatever class the caller
                // passed.
                clsObject = qresults.getObjectClass();

                // To prevent from doing this check on every query, we only verify existing account objects.
                // If an account misses a child, we then create it if necessary
                if( clsObject == CMObjectClass.ACCOUNT )
                {
                    // objects exist, no need to do anything else
                    if( verifyAccountChildren( sProxyPath, null ) )
                    {
                        // An existing account that has all its children needs no default objects.
                        // If a child is missing, createMyDefaults keeps the caller's value and the
                        // template is copied at the end.
                        createMyDefaults = false;
                    }
                }
            }
            qresults .release();

            getLockManager().releaseLocks();
            proxyPath.clearLocksHaveBeenObtained();    

            // dont get lock if it is not required
            if (retObjID >= 0 && createMyDefaults == false)
            {
                // only request to retain lock when asked to create it
                if (createUpdateLock)
                {
                    // check retrieve only while retaining update
                    proxyPath.setLockManagerUsageFlag(13);
                    // This lock is not released here; it stays held for the caller when the id is
                    // returned.
                    getLockManager().requestLocks(proxyPath);
                }

                return retObjID;
            }

            // This records whether the account existed before creation, so the template copy below
            // checks name uniqueness only for an account that was already there.
            bAccountExisted = (retObjID >= 0);

            String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID(sCamID);
            CMStoreXPath directoryPath = new CMStoreXPath("/directory/namespace[@id='" + CMStoreXPath.attributeEncodeString(namespaceID) + "']");
            directoryPath.setLockManagerUsageFlag(11);

            CMStoreXPath templateSrcPath = new CMStoreXPath("/configuration/account/*", 16);
            // An account, or an object whose class is still unknown, also locks the account
            // template area, because account proxies and default objects are filled from it.
            if ((clsObject != CMObjectClass.ACCOUNT) && (clsObject != null))
            {
                getLockManager().requestLocks(directoryPath);
            }
            else
            {
                // only requesting 2 locks
                ArrayList locks = new ArrayList(2);
                locks.add(directoryPath);
                locks.add(templateSrcPath);

                getLockManager().requestLocks(locks);
                locks = null;
            }

            // create proxies only if it is enabled
            if (CMExecutionContext.get().proxyCreationEnabled())
            {
                // if we have no ancestor information, obtain it from the access manager
                if (arrAncestors == null)
                {
                    // acquire security tokens
                    try
                    {                        
                        // For the current user, the ancestors come from the execution context
                        // instead of a call to the access manager.
                        if (sCamID.equalsIgnoreCase(CMExecutionContext.get().getCurrentUser()))
                        {
                            arrAncestors = CMExecutionContext.get().getCurrentUserAncestors();
                        }
                        else
                        {
                            // When the class is unknown, the access manager is asked to add it as
                            // an extra last element.
                            arrAncestors = AccMan.getAncestorsAndSelf(sCamID, (clsObject == null));
                            if (arrAncestors == null)
                            {
                                // A null lineage means the CAMID could not be resolved, so no
                                // proxy can be built.
                                throw new CMException("cmSearchErrCreateProxy", new CMException.Parm("Account", sCamID));
                            }
                            if (clsObject == null)             // need to determine class from objectinfo
                            {
                                // The class is taken off the end of the list, so that the list
                                // again holds only paths and its last element is the object's own
                                // path.
                                clsObject = (CMObjectClass) arrAncestors.get(arrAncestors.size() - 1);
                                arrAncestors.remove(arrAncestors.size() - 1);
                            }
                        }
                    }
                    catch (AAAException ex)
                    {
                        CMException cmex = new CMException(ex, "cmErrAddUserPolicy");
                        throw (cmex);
                    }
                }

                // set up the new proxies
                createSecurityProxies(arrAncestors, clsObject);

                // check the results
                CMStoreQueryResults resultsTarget = null;
                CMProperty[] targetprops = new CMProperty[1];
                targetprops[0] = CMProperty.OBJECTCLASS;
                try
                {
                    resultsTarget = executeQuery(proxyPath,
                                                 targetprops,
                                                 null,
                                                 5, // writable
                                                 512,
                                                 null);
                    // If the object still cannot be found after creation, retObjID keeps its
                    // earlier value, which is -1 for an object that did not exist before.
                    if (resultsTarget .next())
                    {
                        // get the objectid of the last proxy
                        retObjID = resultsTarget.getObjectID();
                    }

                    // Default empty 'owner' fields might need to be patched, if missing
                    resultsTarget .reset();  // rewind results to first item
                    // The anonymous account keeps the empty owner it was created with. Every other
                    // account gets itself as owner, by object id and by the search path
                    // CAMID("<camid>").
                    if (clsObject == CMObjectClass.ACCOUNT && !sCamID.equals("::Anonymous"))
                    {
                        ArrayList names = new ArrayList();
                        ArrayList values = new ArrayList();

                        names.add(CMProperty.OWNER);

                        CMDbStoreBaseClassArray owner = new CMDbStoreBaseClassArray();
                        owner.add(new CMDbStoreObjectReference(retObjID,
                                                               clsObject,
                                                               "CAMID(\"" + sCamID + "\")"));
                        values.add(owner);

                        if (useTransactions)
                        {
                            beginTransaction();
                        }

                        update(resultsTarget, names, values);

                        if (useTransactions)
                        {
                            commitTransaction();
                        }
                    }
                }
                finally
                {
                    // This undoes only a transaction opened in this method, and only when the
                    // owner update did not reach its commit.
                    if (useTransactions && inTransaction())
                    {
                        try
                        {
                            rollbackTransaction();
                        }
                        catch(Exception ignoreOp)
                        {
                            // cancelling unexpectedly failed
                        }
                    }
                    if (resultsTarget != null)
                    {
                        resultsTarget.release();
                    }
                }
            }
        }
        finally
        {
            CMQueryUtils.safeQueryResultsRelease(qresults);
        }
        // Default objects are copied only after all the lookup results have been released.
        if (clsObject == CMObjectClass.ACCOUNT && createMyDefaults )
        {
            // check if the account already existed using the value of bAccountExisted previously set
            boolean checkNameUniqueness = bAccountExisted;

            copyUserAccountTemplate(sCamID, null, checkNameUniqueness);
        }

        return retObjID;
    }

    /**
     * Builds any missing proxies along a lineage of internal paths. Entry 0 is never read, and
     * entry 1 must already exist in the store, because it is the first parent looked up. Each
     * later entry is created under the one before it. For a lineage [a, b, c, d], the first pass
     * looks up b and checks c, and the second looks up c and checks d. The list needs at least
     * three entries, or the loop does nothing.
     */
    private void createSecurityProxies(List proxyLineage, CMObjectClass classHint)
        throws CMException
    {
        // build up the proxies for camlineage.
        CMStoreQueryResults qresults = null;

        try
        {
           int parentID = -1;
           CMStorePath parentPath = new CMStoreXPath((String)proxyLineage.get(1), 10);

           for (int idx = 2; idx < proxyLineage.size(); idx++)
           {
              // rotate out previous query and start new one
              if (qresults != null)
              {
                 qresults.release();
              }

              qresults = executeQuery(parentPath,
                                       null,
                                       null,
                                       0,  // no paging data
                                       512,
                                       null);

              if (qresults.next())
              {
                 // get the objectid of the parent
                 parentID = qresults.getObjectID();
              }
              else
              {
                  // A parent that cannot be found aborts the whole lineage. Proxies created in
                  // earlier passes stay in place when their own transaction has already been
                  // committed.
                  throw new CMException("cmSearchErrCreateProxy", new CMException.Parm("Account", parentPath.toString()));
              }

              // check if the current path exists
              String sPath = (String)proxyLineage.get(idx);
              if (CMIndicationGlobals.bDebugLogEnabled)
              {
                  CMIndications.CMDebugTrace("proxy["+idx+"]: parentID="+parentID+", path="+sPath);
              }

              // The current entry becomes the parent for the next pass, so a proxy created in this
              // pass is the one looked up as parent next time.
              CMStorePath path = parentPath = new CMStoreXPath(null, sPath, false, 10);

              qresults .release();
              qresults = executeQuery(path,
                                       null,
                                       null,
                                       0,  // no paging data
                                       512,
                                       null);

              if (!qresults.next())
              {
                 if (CMIndicationGlobals.bDebugLogEnabled)
                 {
                     CMIndications.CMDebugTrace("\tproxy["+idx+"] does not exist!");
                 }

                 // the path does not exist, therefore need to create it
                 // get the camid from the path
                 String sCamPath = (String)proxyLineage.get(idx);
                 String sCamID = CMCAMIDHelper.getCAMIDFromInternalPath(sCamPath, false);

                 CMObjectClass cls = null;
                 // The caller's class hint applies only to the last entry, which is the target
                 // object. Every intermediate entry gets its class resolved from its CAMID.
                 if (idx == proxyLineage.size()-1 && classHint != null)
                 {
                    cls = classHint;
                 }
                 if ( cls == null )
                 {
                     // need to get object info
                     String sCamIDFunc = CMCAMIDHelper.getCAMIDFromInternalPath(sCamPath, true);
                     cls = CMCAMIDHelper.getClassFromCAMID(this,sCamIDFunc);
                 }

                 boolean useTransactions = !inTransaction();
                 ArrayList names = null;
                 ArrayList values = null;

                 // The default proxy name is the current time as an ISO date string. Accounts
                 // other than anonymous keep it, and clashes are handled by the retry loop below.
                 String objName = CMDateUtils.getIsoDate(new Date());

                 names = new ArrayList();
                 values = new ArrayList();

                 if (cls == CMObjectClass.ACCOUNT)
                 {
                     boolean isAnonymous = false;

                     if (sCamID.equals("::Anonymous"))
                     {
                         // anonymous user gets special name
                         objName = CMError.getMessage("cmInitAnonymous", null, null);
                         isAnonymous = true;
                     }

                     // we need to set up the user account policies from the template
                     ArrayList accountProps = new ArrayList();
                     // Only updateable, non-data account properties are taken from the template.
                     // ID, NAME, OWNER and PARAMETERS are left out, because they are set
                     // separately or not at all.
                     CMProperty[] allAccountProps = CMObjectClass.ACCOUNT.getProperties();

                     // pick the writable properties
                     for (int i=0; i < allAccountProps.length; i++)
                     {
                         CMProperty prop = allAccountProps[i];
                         if (prop != CMProperty.OBJECTCLASS
                             && !prop.hasMeaning(CMPropertyMeaning.DATA)
                             && prop != CMProperty.OBJECTCLASS
                             && prop != CMProperty.NAME
                             && prop != CMProperty.OWNER
                             && prop != CMProperty.ID
                             && prop != CMProperty.PARAMETERS
                             && CMObjectClass.ACCOUNT.hasProperty(prop)
                             && prop.isUpdateable()
                             )
                         {
                             accountProps.add(prop);
                         }
                     }

                     // temporarily set up values
                     CMProperty[] props = null;

                     // convert to array
                     props = new CMProperty[accountProps.size()];
                     // The array keeps the order of accountProps, so getValue(i) from the template
                     // query below lines up with accountProps.get(i).
                     accountProps.toArray(props);

                     CMStoreQueryResults templateSrcQry = null;

                     try
                     {
                         CMStoreXPath templateSrcPath = new CMStoreXPath("/configuration/account", 16);
                         templateSrcQry = executeQuery(templateSrcPath, props, null, 0, 512, null);

                         // If no template object is found, the account is created with only the
                         // ID, owner and name values added below.
                         if (templateSrcQry.next())
                         {
                             for (int i=0; i < accountProps.size(); i++)
                             {
                                 Object value = templateSrcQry.getValue(i);

                                 if (accountProps.get(i) == CMProperty.POLICIES)
                                 {
                                     // A failure to build the policy is only logged and the
                                     // account is still created. In that case value still holds
                                     // what the template returned, and that value is stored.
                                     try
                                     {
                                         // create the new policy
                                         value = AccMan.createUserAccountPolicyFromTemplate(sCamID, (byte[])value, sCamID.startsWith("::"));
                                     }
                                     catch (AAAException ex)
                                     {
                                         CMException cmex = new CMException(ex, "cmErrAddUserPolicy");
                                         CMIndications.logException(cmex);
                                     }
                                     catch (Exception ex)
                                     {
                                         CMException cmex = new CMException(ex, "cmErrAddUserPolicy");
                                         CMIndications.logException(cmex);
                                     }
                                 }

                                 // only non-null values get added
                                 if (value != null)
                                 {
                                     names.add(accountProps.get(i));
                                     values.add(value);
                                 }
                             }
                         }
                     }
                     finally
                     {
                         CMQueryUtils.safeQueryResultsRelease(templateSrcQry);
                     }

                     accountProps = null;

                     // set the id and an empty owner
                     names.add(CMProperty.ID);
                     // The proxy's id is its CAMID. The owner starts empty, and
                     // createSecurityProxyObject fills it in later for an account.
                     values.add(sCamID);

                     names.add(CMProperty.OWNER);
                     values.add(null);

                     if (isAnonymous)
                     {
                         // the anonymous account gets its localized name as user name
                         CMObjectClass accountClass = CMExecutionContext.get().getStore().getObjectClasses().getClassByName("account");
                         // The anonymous user name is set only if the account class defines a
                         // userName property.
                         CMProperty prop = accountClass.getProperty("userName");
                         if (prop != null)
                         {
                             names.add(prop);
                             values.add(objName);
                         }
                     }
                     else
                     {
                         // determine the name of the user with that camid
                         String sDefaultName = null;

                         String sCurrentUserSearchPath = CMExecutionContext.get().getCurrentUserSearchPath();
                         // For the current user, the display name comes from the execution context
                         // and no lookup is made.
                         if ( CMCAMIDHelper.CAMIDFromSearchPath(sCurrentUserSearchPath).equals(sCamID))
                         {
                             // this is a proxy object for the current user
                             sDefaultName = CMExecutionContext.get().getCurrentUserDisplayName();
                         }
                         else
                         {
                             // obtain default name from account
                             CMProperty[] prop = {CMProperty.DEFAULTNAME};
                             try
                             {
                                 CMAAAObjectPropertiesDoc aaaDoc = new CMAAAObjectPropertiesDoc(CMObjectClass.ACCOUNT, sCamID, prop);
                                 Object defaultName = aaaDoc.getValue(0);
                                 if ( defaultName != null)
                                 {
                                     sDefaultName = defaultName.toString();
                                 }
                             }
                             catch(CMException cmEx)
                             {
                                 // A failed name lookup is only logged, and the account is created
                                 // without a first-logon name.
                                 CMIndications.logException(cmEx);
                             }
                         }

                         // set any default name we found
                         if (sDefaultName != null && sDefaultName.length() > 0)
                         {
                             // Empty or missing names are not stored.
                             names.add(CMProperty._FIRSTLOGONNAME);
                             values.add(sDefaultName);
                         }
                     }
                 }
                 else if (cls == CMObjectClass.NAMESPACE)
                 {
                    // Namespaces, like the folder, group, role and distribution list classes
                    // below, get only an id and an empty owner. Any other class gets empty lists
                    // and is created with just its name.
                    names = new ArrayList();
                    values = new ArrayList();

                    // add the id
                    names.add(CMProperty.ID);
                    values.add(sCamID);

                    // add the owner
                    names.add(CMProperty.OWNER);
                    values.add(null);
                 }
                 else if ((cls == CMObjectClass.NAMESPACEFOLDER) ||
                          (cls == CMObjectClass.GROUP) ||
                          (cls == CMObjectClass.ROLE) ||
                          (cls == CMObjectClass.DISTRIBUTIONLIST))
                 {
                     names = new ArrayList();
                     values = new ArrayList();

                     // add the id
                     names.add(CMProperty.ID);
                     values.add(sCamID);

                     // add the owner
                     names.add(CMProperty.OWNER);
                     values.add(null);
                 }

                 // try and create the new proxy
                 boolean bDuplicate = true;
                 int iDuplicate = 0;
                 String newName = objName;

                 // Each duplicate-name failure retries with a numeric suffix, counting from 0. A
                 // base name "N" becomes "N0", then "N1", and so on. The loop ends only on success
                 // or on an exception other than a duplicate.
                 while (bDuplicate)
                 {
                     try
                     {
                         bDuplicate = false;

                         if (useTransactions )
                         {
                            beginTransaction();
                         }

                         CMStoreQueryResults createResults = createObject(parentID, new CMDbStoreString(newName), cls, names, values);

                         // we need to iterate over these results to actually execute the create
                         // the objectID returned is ignored
                         while(createResults.next())
                         {
                             if (CMIndicationGlobals.bDebugLogEnabled)
                             {
                                 CMIndications.CMDebugTrace("\tproxy["+idx+"] created: (parentId="+parentID+") "+createResults.getSearchPath());
                             }
                         }

                         // release the query
                         createResults.release();

                         if (useTransactions)
                         {
                            commitTransaction();
                         }
                     }
                     catch(CMStoreDuplicateObject ex)
                     {
                         bDuplicate = true;
                         newName = objName + Integer.toString(iDuplicate++);
                     }
                     finally
                     {
                         // This rolls back only a transaction opened here, so every retry starts a
                         // fresh one. When the caller's transaction is in use, it is left for the
                         // caller to end.
                         if (useTransactions && inTransaction())
                         {
                            // something has gone wrong. release the transaction
                            try
                            {
                               rollbackTransaction();
                            }
                            catch(Exception ignoreOp)
                            {
                               // ignore a cancel transaction error here because something else went horribly wrong
                            }
                         }
                    }
                }
            }
              if (qresults != null)
              {
                 qresults.release();
              }
           }
        }
        finally
        {
            if (qresults != null)
            {
                qresults.release();
            }
        }
    }

    /**
     *  This function returns the name of a specified object.
     *
     *  @param objectID is the CM id of the object who's name is requested.
     *
     *  @return string name of the specified object.
     *
     *  @exception CMException
     *
     *  @see #getAllObjectNames(int)
     */
    public String getObjectName(int objectID)
        throws CMException
    {
        try
        {
            // Names are resolved by the cache in the cache search locales. Any cache failure
            // becomes a CMException with "cmErrCache", as in the other cache lookups below.
            String name = getCache().CMCacheGetName(objectID, CMDbStoreCacheUtil.getCacheSearchLocales());
            return name;
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }
    }

    /**
     *  This returns a collection of names for the specified object.
     * 
     *  @param objectID This is the CM id of the object who's name is requested.
     * 
     *  @return collection of localized strings containing the names
     * 
     *  @exception CMException
     * 
     *  @see #getObjectName(int)
     */
    public CMDbStoreLocalizedStringArray getAllObjectNames(int objectID) 
        throws CMException
    {
        ArrayList values = new ArrayList();
        ArrayList locales = new ArrayList();
        try
        {
            // The cache fills both lists in parallel, so index i of values pairs with index i of
            // locales.
            getCache().CMCacheGetAllNames(objectID, values, locales);
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");      
        }

        // combine and return the output
        CMDbStoreLocalizedStringArray names = new CMDbStoreLocalizedStringArray();
        for (int nameIdx=0, nameCount=values.size(); nameIdx!=nameCount; nameIdx++)
        {
            // Locale ids arrive as Integer and are narrowed to short before the lookup.
            names.add(new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale((short)(((Integer)locales.get(nameIdx)).intValue())), (String)values.get(nameIdx)));
        }

        return names;
    }

    /**
     *  This function retrieves the search path to an object.
     *
     *  @param objectID is the CM id of the object who's search path is requested.
     *
     *  @return string search path of the specified object.
     *
     *  @exception CMException
     */
    public String getObjectSearchPath(int objectID)
        throws CMException
    {
        try
        {
            String searchPath = getCache().CMCacheGetSearchPath(objectID, CMDbStoreCacheUtil.getCacheSearchLocales());
            return searchPath;
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }
    }

    /**
     *  This function looks up an object in the CM Store and returns its
     *  StoreID value.
     *
     *  @param objectID the Object whose StoreID is requested.
     *
     *  @return the StoreID value of the Object.
     *
     *  @exception CMException
     */
    public String getObjectStoreID(int objectID)
        throws CMException
    {
        String searchPath;

        // Retrieve the StoreID of the full blown object
        try
        {
            searchPath = getCache().CMCacheGetStoreId(objectID, false);
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }

        // Return the normalized StoreID
        return CMCAMIDHelper.normalizeStoreID(searchPath);
    }

    /**
     * Returns the security search path of a given object.
     *
     *  @param objectID the Object whose Security Reference is requested.
     *
     * @return returns a search path which may be used to lock an object who's security also needs locking.
     *
     * @exception CMException
     */
    public String getObjectSecurityReference(int objectID)
        throws CMException
    {
        try
        {
            String searchPath = getCache().CMCacheGetSecurityReference(objectID);
            return searchPath;
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }
    }

    /**
     * Returns the class associated with an object given its object id.
     *
     * @param objectID the Object whose class is requested.
     *
     * @return the object class
     *
     * @exception CMException
     */
    public CMObjectClass getObjectClass(int objectID)
        throws CMException
    {
        try
        {
            int classID = getCache().CMCacheGetClass(objectID);
            // The cached numeric class id is mapped to a class through the factory's class table.
            CMObjectClass objectClass = CMDbStoreFactory.objectClasses_.getClassByID(classID);
            return objectClass;
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }
    }

    /**
     * Checks an id and returns whether its a valid object or not.
     *
     * @param objectID the Object who may or may not be valid.
     *
     * @return Valid id
     *
     * @exception CMException
     */
    public boolean isObjectIDValid(int objectID)
        throws CMException
    {
        try
        {
            return getCache().CMCacheIsObjectValid(objectID);
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }
    }

    public boolean isInitialized()
    {
        return bInitialized_;
    }
}
