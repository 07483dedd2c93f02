package com.norbevia.cm.dbstore;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePredicateStringLiteral;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMLocaleUtils;
import com.norbevia.cm.util.CMMD5;
import com.norbevia.cm.util.CMQueryUtils;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class CMDbStore implements CMStore
{
    public int createUserAccount (String sCamID, List arrAncestors, String trustedCredentials)
        throws CMException
    {
        CMExecutionContext.UserAccountInfo userAccountInfo = CMExecutionContext.get()
                .getCurrentUserAccountInfo();
        int accountObjectID = userAccountInfo.accountObjId;
        // A null CAMID creates nothing and returns the current user's account ID as it stands. The
        // account info is released here because the finally below is not reached.
        if (sCamID == null)
        {
            userAccountInfo.release ();
            return accountObjectID;
        }

        // Only a transaction started here is committed or rolled back here. If the caller already
        // holds one, it stays in the caller's control.
        boolean useTransactions = !inTransaction();
        boolean newAccountCreated = false;
        try
        {
            if (accountObjectID > 0)
            {
                // Check that the proxy account is still at its expected location and
                // repair its ancestors if it is not.
                int internalObjID = verifyProxyAccount (userAccountInfo, arrAncestors, trustedCredentials);
                // The proxy is repaired only for external CAMIDs. Repair happens when nothing is
                // found at the internal search path (-1) or a different object is found there.
                if ((internalObjID < 0 || internalObjID != accountObjectID)
                        && CMCAMIDHelper.CAMIDIsExternal (sCamID))
                {
                    repairAccountAncestors (userAccountInfo, arrAncestors, trustedCredentials);
                }

                // For the current user, go create the user's default directories.
                String sCurrentUserCAMID = CMExecutionContext.get().getCurrentUser();
                if (sCamID.equals (sCurrentUserCAMID))
                {
                    // Make sure user folder (i.e. MY FOLDER,etc...) account children exist.
                    verifyAndCreateMyDefaults (sCamID);
                }
            }
            else
            {
                // Create proxy account under internal namespace.
                accountObjectID = createSecurityProxyObject(sCamID, arrAncestors, CMObjectClass.ACCOUNT,
                        (trustedCredentials != null), true);
                newAccountCreated = true;
            }
            // account exists to create credential
            if (trustedCredentials != null && accountObjectID != -1)
            {
                // A newly created account skips this lock request; an existing account is locked
                // with usage 11 before its credential is read and written.
                if (!newAccountCreated)
                {
                    int[] lockObj = new int[1];
                    lockObj[0] = accountObjectID;
                    getLockManager().requestLocksToObjects(lockObj, 11);
                }
                CMCacheQueryInstance credentialObject = null;
                try
                {
                    // attempt to read the credential object
                    int[] accountObjects = new int[1];
                    accountObjects[0] = accountObjectID;
                    CMStoreXPath newPath = new CMStoreXPath ("/*/credential");
                    credentialObject = (getCache().executeQuery(accountObjects,
                            1, newPath,
                            0, null, (ArrayList )null));
                    ArrayList names = new ArrayList();
                    ArrayList values = new ArrayList();
                    names.add (CMProperty.CREDENTIALS);
                    values.add (trustedCredentials);
                    names.add (CMProperty.NAME);
                    values.add (CMLocaleUtils.getLocalizedStringsForMessageID("cmNameCredential"));
                    // create the transaction
                    if (useTransactions)
                        beginTransaction();
                    // An existing credential child is updated in place; otherwise a new one is
                    // created under the account, named in the request's content locale.
                    if (credentialObject.count() > 0)
                    {
                        CMDbStoreCacheQueryResults updateObjs = new CMDbStoreCacheQueryResults(this,
                            credentialObject.resultObjects (), null, null, null,
                            0,
                            512, null, null);
                        update(updateObjs, names, values);
                    }
                    else
                    {
                        String credentialNameStr = CMError.getMessage("cmNameCredential",
                                null,
                                CMExecutionContext.get().getRequestLocale("contentLocale")
                                        .toLocale());
                        createObject(accountObjectID, new CMDbStoreString (credentialNameStr),
                                CMObjectClass.CREDENTIAL, names, values).release();
                    }
                    if (useTransactions)
                        commitTransaction();
                }
                catch (CMCacheException e)
                {
                    throw new CMStoreUnexpected(e,
                            "cmStoreUnexpectedCacheQuery");
                }
                finally
                {
                    // The transaction is still open only if commit was not reached, so this rolls
                    // back failed work. It never touches a transaction the caller started.
                    if (useTransactions && inTransaction())
                    {
                        try
                        {
                            rollbackTransaction();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    if (credentialObject != null)
                    {
                        try
                        {
                            credentialObject.release();
                        }
                        catch (CMCacheException e)
                        {
                            throw new CMStoreUnexpected(e,
                                    "cmStoreUnexpectedCacheQuery");
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Every failure, including CMStoreUnexpected from the block above, reaches the caller
            // as cmSearchErrCreateProxy for this account.
            throw new CMException (e, "cmSearchErrCreateProxy",
                    new CMException.Parm ("Account", userAccountInfo.sCAMID));
        }
        finally
        {
            // Locks and the account info are released on every path past the null check above.
            getLockManager().releaseLocks();
            userAccountInfo.release ();
        }
        return accountObjectID;
    }

    // Called from CMDbStore.createUserAccount().
    // Looks up the object found at the account's internal search path.
    // Returns that object's id, else -1 if no object is found there.
    private int verifyProxyAccount (CMExecutionContext.UserAccountInfo userAccountInfo, List camAncestors, String trustedCredentials) throws Exception
    {
        int accountObjectID = userAccountInfo.accountObjId;
        // A non-positive account ID is returned unchanged without any lookup.
        if (accountObjectID < 0)
        {
            return accountObjectID;
        }

        String internalPathStr = userAccountInfo.getInternalSearchPath();
        if (internalPathStr == null)
        {
            // Prevents an NPE on "new CMStoreXPath"
            return -1;
        }

        CMStoreXPath internalPath = new CMStoreXPath (internalPathStr);

        CMStoreQueryResults qresults = null;

        // Obtain locks.
        getLockManager().requestLocks(internalPath);

        qresults = executeQuery (internalPath, null, null, 0,
                                 512, null);

        int internalObjID = -1;
        try
        {
            // Should only be one row, so we don't need to loop.
            if (qresults.next())
            {
                // Only the first row is read; any further rows are ignored.
                internalObjID = qresults.getObjectID();
            }
        }
        finally
        {
            // Release locks.
                getLockManager().releaseLocks();

            if (qresults != null)
                qresults.release();
        }

        return internalObjID;
    }

    // Called from CMDbStore.createUserAccount().
    // Move the account object with all of its children under the account's proxy parent.
    private void repairAccountAncestors (CMExecutionContext.UserAccountInfo userAccountInfo, List camAncestors, String trustedCredentials) throws Exception
    {
        int accountObjectID = userAccountInfo.accountObjId;

        CMIndications.CMDebugTrace("verifyProxyAccount: proxy account ancestors have changed: " + userAccountInfo.sCAMID);

        CMCacheQueryInstance cacheQuery = null;
        try
        {
            // Create the proxy (ancestors) of the userAccountInfo if they do not yet exist.
            String parentCAMID = userAccountInfo.getParentCAMID();
            // The last ancestor is dropped so that the remaining list describes the account's
            // parent. An empty list makes subList throw, and the catch below wraps that as
            // cmSearchErrCreateProxy.
            List parentAncestors = camAncestors.subList(0, camAncestors.size() - 1);
            int parentObjectID = createSecurityProxyObject (parentCAMID, parentAncestors, CMObjectClass.NAMESPACEFOLDER,
                    (trustedCredentials != null), true);

            // Move account object to the new proxy (under parentObjectID).
            int[] targetObjects = {accountObjectID};

            CMStoreXPath path = new CMStoreXPath ("/*");
            String cacheQueryPath = path.getCacheQueryPath();

            CMExecutionContext.checkCancelOrTimeOut();
            // The account is locked with usage 13, matching the lock usage derived from action 4
            // in the query below, before it is moved.
            getLockManager().requestLocksToObjects (targetObjects, 13);

            // Get a handle to the account object
            cacheQuery =
                    getCache().executeQuery (targetObjects, targetObjects.length, cacheQueryPath,
                                             4, null, null, CMDbStoreLockUtil.getLockUsageFromAction(4), true);

            int[] resultObjects = cacheQuery.resultObjects();
            int numResults = resultObjects.length;
            // The account ID no longer resolves to an object. The details are logged before the
            // generic proxy error is thrown.
            if (numResults <= 0)
            {
                String internalPathStr = userAccountInfo.getInternalSearchPath();

                IllegalStateException state = new IllegalStateException("CAMID=" + userAccountInfo.sCAMID
                        + ", internalPathStr=" + internalPathStr
                        + ", numResults<=0, parentObjectID=" + parentObjectID);
                CMIndications.logException(state);
                throw new CMException("cmSearchErrCreateProxy",
                                      new CMException.Parm("Account", userAccountInfo.sCAMID));
            }

            beginTransaction();

            move(cacheQuery, parentObjectID, null);

            commitTransaction();

            CMIndications.CMDebugTrace("verifyProxyAccount: account ("+accountObjectID+") moved to new proxy location ("+parentObjectID+")");
        }
        catch (Throwable t)
        {
            CMIndications.logException(t);
            throw new CMException (t, "cmSearchErrCreateProxy",
                    new CMException.Parm ("Account", userAccountInfo.sCAMID));
        }
        finally
        {
            getLockManager().releaseLocks();

            // close cacheQuery
            if (cacheQuery != null)
                cacheQuery.release();
        }
    }

    public void verifyAndCreateMyDefaults (String sCamID)
            throws CMException
    {
        List listObjToCreate = new ArrayList();
        // The CAMID is attribute-encoded against single quotes so that a quote inside the ID
        // cannot end the predicate literal early.
        String sProxyPath = "/directory//*[@id='" + CMStoreXPath.attributeEncodeString(sCamID, '\'') + "']";
        // verifyAccountChildren returns false when any of the three folder classes is missing, and
        // listObjToCreate then holds exactly those classes.
        boolean bNeedCreateChildren = !(verifyAccountChildren(sProxyPath, listObjToCreate));
        if (bNeedCreateChildren)
        {
            copyUserAccountTemplate(sCamID, listObjToCreate);
        }
    }

    private boolean verifyAccountChildren (String sProxyPath, List listObjToCreate)
            throws CMException
    {
        if (sProxyPath == null
            || sProxyPath.length() == 0)
            return false;
        // A null list is replaced by a local one, so that caller sees none of the missing classes.
        if (listObjToCreate == null)
            listObjToCreate = new ArrayList();
        CMStoreXPath userAccountDescendantsPath =
                (CMStoreXPath)CMStoreXPath.parse (sProxyPath
                                                                                          + "/*"
                                                                                          + "[@objectClass='folder' or @objectClass='mruFolder' or @objectClass='subscriptionFolder']");
        // -----------------------------------------------------------------
        // Verify that the folders exist required by account
        // -----------------------------------------------------------------
        userAccountDescendantsPath.setLockManagerUsageFlag (10);
        getLockManager().requestLocks(userAccountDescendantsPath);
        CMStoreQueryResults qresults = null;
        try
        {
            CMExecutionContext.checkCancelOrTimeOut();

            qresults = executeQuery(userAccountDescendantsPath, null, null, 0, 512, null);

        // The three classes are appended, not substituted. Any entries the caller already put in
        // the list remain in it and make the result false.
        listObjToCreate.add(CMObjectClass.FOLDER);
        listObjToCreate.add(CMObjectClass.MRUFOLDER);
        listObjToCreate.add(CMObjectClass.SUBSCRIPTIONFOLDER);

        // The loop stops as soon as every required class has been seen. Each match removes only
        // the first occurrence of its class.
        while (qresults != null
               && listObjToCreate.size() > 0
               && qresults.next())
        {
            if (qresults.getObjectClass() == CMObjectClass.FOLDER)
            {
                listObjToCreate.remove(CMObjectClass.FOLDER);
            }
            else
            if (qresults.getObjectClass() == CMObjectClass.MRUFOLDER)
            {
                listObjToCreate.remove(CMObjectClass.MRUFOLDER);
            }
            else
            if (qresults.getObjectClass() == CMObjectClass.SUBSCRIPTIONFOLDER)
            {
                listObjToCreate.remove(CMObjectClass.SUBSCRIPTIONFOLDER);
            }
        }
        if (listObjToCreate.size() == 0)
        {
            // No folders to create
            return true;
        }
        }
        finally
        {
            if (qresults != null)
                qresults.release();
        }
        return false;
    }

    public void createSessionStorage() throws CMException
    {
        CMExecutionContext ctx = CMExecutionContext.get();
        String passportID = ctx.getAccManPassportID();
        boolean  bCreateSessionsFolder = false;
        boolean  bupdatePolicy = false;
        CMStoreQueryResults qresults = null;
        String sCAMID = ctx.getCurrentUser();
        // This method begins and commits its own transactions, so it must not run inside a
        // caller's transaction.
        if (inTransaction())
            throw new IllegalStateException ("createSessionStorage CANNOT be called from within a transaction");

        try
        {
          CMStoreXPath sessionFolderPath = new CMStoreXPath ("~~", 10);
          try
          {
            getLockManager().requestLocks(sessionFolderPath);

            CMProperty[] props = new CMProperty[]{CMProperty.OBJECTCLASS,CMProperty.POLICIES};
            // Retrieve the sessions folder and its policy
            qresults = executeQuery(sessionFolderPath, props, null, 2, 512, null);
            // Get the first row
            if (!qresults.next())
            {
                bCreateSessionsFolder = true;
            }
            else {
                ctx.setCurrentUserSessionObjectID(qresults.getObjectID());
                // Index 1 is POLICIES, the second entry in props. The policy is rewritten when it
                // is missing or the row reports wasAcquired, but never for the anonymous user.
                if (qresults.getValue(1) == null || qresults.wasAcquired())
                    if(!sCAMID.equals("::Anonymous"))
                        bupdatePolicy = true;
            }
          }
          finally
          {
            if (qresults != null)
                qresults.reset();
            getLockManager().releaseLocks();
          }

          CMCacheQueryInstance cacheQuery = null;
          byte[] userSessionPolicy = null;
          if (bCreateSessionsFolder || bupdatePolicy)
            try
            {
                CMStoreXPath path = new CMStoreXPath("/configuration/account");
                cacheQuery = getCache().executeQuery(path,
                                                     0, null,
                                                     (ArrayList )null);
                if (cacheQuery.count() > 0)
                {
                    byte[] AccountPolicy = getPolicy(cacheQuery.resultObjects()[0]);
                    if (AccountPolicy != null)
                        userSessionPolicy = AccMan.createUserSessionPolicyFromTemplate(sCAMID, AccountPolicy);
                }
            }
            catch (CMCacheAccessDenied e){}
            catch (AAAException e2)
            {
                CMException cmex = new CMException(e2, "cmErrAddUserPolicy");
                CMIndications.logException(cmex);
            }
            catch (CMCacheException e3) {
                CMException ce = new CMException(e3,"cmErrCache");
                CMIndications.logException(ce);}
            catch(Exception e) {
                CMException ce = new CMException(e, "cmErrAddUserPolicy");
                CMIndications.logException(ce);}
            finally
            {
                try
                {
                    // cacheQuery is still null here when executeQuery threw. The resulting
                    // exception is absorbed by the catch below, so the lock release still runs.
                    cacheQuery.release();
                }
                catch (Throwable t) {}
                getLockManager().releaseLocks();
            }

          if (bCreateSessionsFolder)
          {
            CMStoreQueryResults addResults = null;
            try
            {
                ArrayList names = new ArrayList();
                ArrayList values = new ArrayList();
                names.add(CMProperty.POLICIES);
                values.add(userSessionPolicy);
                names.add(CMProperty.OWNER);
                values.add(null);
                CMStoreXPath userFolderPath =
                        new CMStoreXPath(null, ctx.getCurrentUserInternalPath(), true, 11);
                getLockManager().requestLocks(userFolderPath);
                beginTransaction();
                addResults =
                        addObject(userFolderPath, new CMDbStoreString(
                                CMMD5.md5(passportID)),
                                CMObjectClass.SESSION, names, values);
                addResults.next();
                ctx.setCurrentUserSessionObjectID(
                        addResults.getObjectID());
                commitTransaction();
            }
            catch (CMStoreDuplicateObject ex)
            {
                // The session object already exists
            }
            catch (NoSuchAlgorithmException e)
            {
            }
            finally
            {
                if (inTransaction())
                {
                    try
                    {
                        rollbackTransaction();
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (addResults != null)
                    addResults.release();
                getLockManager().releaseLocks();
            }
          }
          else if(bupdatePolicy)
          {
             try
             {
               // The session folder path was already locked for reading with usage 10. Clearing
               // the obtained flag lets the same path be locked again with usage 13 before the
               // policy is written.
               sessionFolderPath.clearLocksHaveBeenObtained();
               sessionFolderPath.setLockManagerUsageFlag(13);
               getLockManager().requestLocks(sessionFolderPath);
               ArrayList addProps = new ArrayList(1);
               ArrayList addValues = new ArrayList(1);
               addProps.add(CMProperty.POLICIES);
               addValues.add(null);
               beginTransaction();
               addValues.set(0, userSessionPolicy);
               update(qresults, addProps, addValues);
               commitTransaction();
            }
            finally
            {
               if (inTransaction())
               {
                   try
                   {
                       rollbackTransaction();
                   }
                   catch (Exception e)
                   {
                   }
               }
            }
          }

        }
        finally
        {
            if (qresults != null)
                qresults.release();
        }
    }

    /*Internal use only, do not add to CMStore Interface*/
    private int getObjectID (CMStorePath name) throws CMException
    {
        // An empty path resolves to 0 without querying the cache.
        if (name.size() == 0)
            return 0;

        int numObjects;
        CMCacheQueryInstance query = null;
        try
        {
            query = getCache().executeQuery(name, 0,
                                            null, (ArrayList )null);
            numObjects = query.count();
            // Exactly one match is required; zero or several matches both throw object-not-found.
            if (numObjects != 1)
                throw new CMStoreObjectNotFound(CMQueryUtils.getPath(this,
                                                                     name));
            else
                return query.resultObjects()[0];
        }
        catch (CMCacheException e){
            throw new CMStoreUnexpected(e, "cmStoreUnexpectedCacheQuery");}
        catch(CMCacheAccessDenied e) {
            CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(),
                    e);
            // This is reached only if the access-denied conversion returns instead of throwing.
            return 0;
        }
        finally
        {
         try
         {
             if (query != null)
                 query.release();
         }
         catch (CMCacheException e)
         {
             // Should never happen
         }
        }
    }

    private CMStoreQueryResults executeURLIDFunction (CMStorePathPredicateFunction parsedFunc,
                                                         CMStorePath context,
                                                         CMProperty[] properties,
                                                         OrderByField[] orderBy, int operation,
                                                         int permissions,
                                                         ArrayList extraPermission, int skipObjects,
                                                         int maxObjects) throws CMException
    {
        CMExecutionContext.checkCancelOrTimeOut();
        String sURLID = null;
        // Only the first predicate of the first argument is read. With no arguments sURLID stays
        // null and the result is empty.
        if (parsedFunc.args.size() > 0)
        {
           CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)parsedFunc.args.get(0);
           CMStorePredicateStringLiteral urlIDLiteral = (CMStorePredicateStringLiteral)arg.PredicateExpressions.get(0);
           sURLID = urlIDLiteral.literal;
        }

        boolean bValidPath = false;

        int iObjID = -1;

        if (sURLID != null) {

            CMDbStoreStringLocale sysLocale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(CMServlet.getServerLocale().toString());

            // The decoded bytes are turned into text with the platform default charset.
            byte[] data = Base64.decode(sURLID);
            String urlPath = new String (data);
            // For a path-based ID, everything after the first colon is a search path. For example,
            // "+1:/content/x" yields "/content/x".
            if (urlPath.startsWith("+1")) {
                // this is a path based url id
                int iColon = urlPath.indexOf(":");
                CMStoreXPath path = new CMStoreXPath (urlPath.substring(iColon+1));
                return new CMDbStoreSecurityQueryResults(this, path, properties,
                                                         orderBy, operation, permissions,
                                                         CMExecutionContext.get().getAccManPassportID(),
                                                         extraPermission);
            }
            else {
                // Otherwise the decoded text is "objectID:creationMillis:pathHash", e.g.
                // "1234:1000:-42" gives object 1234, creation time 1000 ms and hash -42. A missing
                // colon or a non-numeric part throws from substring or parse, uncaught here.
                int iColon = urlPath.indexOf(":");
                iObjID   = Integer.parseInt(urlPath.substring(0, iColon));

                // An invalid object ID returns null, not an empty result set.
                if( !isObjectIDValid(iObjID) ) {
                    return null;
                }

                int iColon2 = urlPath.indexOf(":", iColon+1);

                long creationTime = Long.parseLong(urlPath.substring(iColon+1, iColon2));
                long pathHash   = Long.parseLong(urlPath.substring(iColon2+1));

                // the object could have been deleted and re-created, so ensure that the
                // hash of its name path is the same as well as its creation time

                String cachePath =  getCache().CMCacheGetNameOnlyPath(iObjID, new int[]{sysLocale.getInternalID()});
                // The hash is taken over the object's name path in the server locale. A re-created
                // or moved object therefore fails even when its ID matches.
                bValidPath = (CMDbStoreCacheComplexObjects.hashPathForURL(cachePath) == pathHash);

                // check that the object with this id still has the same creation time
                if (bValidPath)
                {
                    PreparedStatement stmt = null;
                    try
                    {
                        stmt = getConnection().prepareStatement("select CMID from CMOBJECTS where CMID=? and CREATED=?");
                        stmt.setInt(1, iObjID);
                        // The stored creation time must equal this millisecond value exactly.
                        stmt.setTimestamp(2, new java.sql.Timestamp(creationTime));
                        ResultSet rs = stmt.executeQuery();
                        if (!rs.next())
                            bValidPath = false;
                    }
                    catch (SQLException ex)
                    {
                        CMDbStoreExceptionUtil.handleSQLException(getConnection(), ex, "failed to read URLID object");
                    }
                    finally
                    {
                        CMDbStoreUtil.safeCloseStatement(stmt);
                    }
                }

            }
        }

        try
        {
            // A failed check yields an empty result with no store attached.
            if (!bValidPath || iObjID < 0) {
                return new CMDbStoreCacheQueryResults(null, (CMStorePath)null, null,
                                                      null, operation,
                                                      permissions, null, null);
            }
            else {
                int[] initialObject = new int[1];
                initialObject[0] = iObjID;

                boolean bInNorbeviaNS = this.objectInNorbeviaNamespace(iObjID);
                boolean bIsExternal = getCache().CMCacheIsObjectExternal(iObjID);

                CMExecutionContext.checkCancelOrTimeOut();

                // External objects outside the Norbevia namespace are resolved through a security
                // query on their search path rather than from the cache.
                if (bIsExternal && !bInNorbeviaNS)
                {
                    String cachePath = getObjectSearchPath(iObjID);
                    CMStoreXPath path = new CMStoreXPath(cachePath);
                    return new CMDbStoreSecurityQueryResults(this,path, properties,
                                                             orderBy, operation, permissions,
                                                             CMExecutionContext.get().getAccManPassportID(),
                                                             extraPermission);
                }
                else {
                    return new CMDbStoreCacheQueryResults(this, initialObject, context,
                                                          properties, orderBy,
                                                          operation,
                                                          permissions, CMExecutionContext.get().getAccManPassportID(),
                                                          extraPermission);
                }
            }

        }
        catch (CMCacheException e)
        {
            throw new CMStoreUnexpected(e, "cmStoreUnexpected");
        }
        catch (CMException ex)
        {
            throw new CMException(ex, "cmFuncInvocationFailure",
                                              new CMException.Parm("Function",
                                                                   parsedFunc.getName()));
        }
        catch(CMCacheAccessDenied e) {
            CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(),
                    e);
            return null;
        }
    }
    private CMDbStoreAddDef getAddDef (String table, CMDbStoreAddDef[] addDefs)
    {
        int tableIdx = 0;
        // The scan stops at the first null slot. null is then returned both when every slot is
        // filled without a match and when a null slot is reached first.
        while (tableIdx<addDefs.length && addDefs[tableIdx]!=null && !table.equals(addDefs[tableIdx].getTableName()))
            tableIdx++;
        if (tableIdx==addDefs.length)
            return null;
        return addDefs[tableIdx];
    }

    CMStoreQueryResults createObject (int parentID,
            CMBasePropertyValue name,
            CMObjectClass objectClass,
            ArrayList properties,
            ArrayList propValues)
    throws CMException
    {
        return createObject (parentID, -1, name, objectClass, properties, propValues, true);
    }

}
