package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMFactory;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreConnectionProblemReporter;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDeferredInitActionUtils;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMMethodInvoker;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.BitSet;

public class CMDbStore
    implements
        CMStore
{

    private CMDbTempTableId tempTableId; // Id of temporary table

    private CMDbConnection connection_; // Current connection

    private CMCache cache_; // Store's cache

    private static boolean g_bUseCacheProxy_;

    private static boolean g_bLogExecuteCalls_;

    /**
     * Local function to update internal CAMID in database.
     * 
     * @param sCAMID
     *            internal CAMID to be set in database
     * @param objectID
     *            ID of object
     */
    private void updateInternalCAMIDInDB(String sCAMID, int objectID)
            throws SQLException, CMException
    {
        CMDbProperty prop = (CMDbProperty) CMProperty.ID;
        CMDbStoreUpdateDef updateDef = new CMDbStoreUpdateDef(prop.getColumn(0)
                .getTable());
        updateDef.addColumn(prop, sCAMID);
        updateDef.execute(connection_, objectID);
    }

    /**
     * Create a copy of an object with the same properties under the given
     * parent. If newname is not null, the copy gets that name; otherwise the
     * names of the source object are copied. Returns the ID of the new object,
     * or -1 if the SQL error handling does not throw.
     */
    int createCopyObject(int srcID, int parentID,
            CMDbStoreLocalizedStringArray newname, boolean checkNameUniqueness,
            boolean lockParent
    ) throws CMException
    {
        CMDbStorePrepStmtCache stmtCache = connection_.stmtCache_;
        PreparedStatement stmt = null;
        Statement stmt2 = null;
        int objectID = -1;
        boolean successful = false;
        CMCache cache = null;
        String searchPath = null;
        CMDbObjectClasses classes = (CMDbObjectClasses) getObjectClasses();
        try
        {
            cache = getCache();
            CMObjectClass srcObjectClass = getObjectClasses().getClassByID(
                    cache.CMCacheGetClass(srcID));

            // create the new object
            objectID = cache.CMCacheDuplicateObject(srcID, null);

            PreparedStatement copyBaseStmt = stmtCache
                    .getPreparedStatement(2);

            // Parameter order is new object id, parent id, source id. The base row is copied from
            // the source but placed under the new parent.
            copyBaseStmt.setInt(1, objectID);
            copyBaseStmt.setInt(2, parentID);
            copyBaseStmt.setInt(3, srcID);
            CMDbConnection.executeUpdate(copyBaseStmt);

            if (newname != null)
            {
                CMDbStoreArrayTableUpdateDef newName = new CMDbStoreArrayTableUpdateDef(
                        "CMOBJNAMES");
                newName.addColumn((CMDbProperty) CMProperty.NAME, newname);
                newName.execute(connection_, objectID);
            }
            else
            {
                PreparedStatement copyNameStmt = stmtCache
                        .getPreparedStatement(1);
                copyNameStmt.setInt(1, objectID);
                copyNameStmt.setInt(2, srcID);
                CMDbConnection.executeUpdate(copyNameStmt);
            }

            // Runs after the names are written, so the check sees the copy's own names in the
            // target parent.
            if (checkNameUniqueness)
            {
                if (newname != null)
                {
                    CMDbStoreUtil.checkObjectNameUniqueness(connection_,
                            objectID, newname, parentID);
                }
                else
                {
                    CMDbStoreUtil.checkObjectsNameUniqueness(connection_,
                            new int[] { objectID }, parentID);
                }
            }

            // The property copy below follows the source's class, so only tables in that class's
            // table mask get rows for the copy.
            CMDbObjectClass currentObjectClass = (CMDbObjectClass) classes
                    .getClassByID(cache.CMCacheGetClass(srcID));
            BitSet tableMask = currentObjectClass.getTableMask();

            int i;
            // copy property values (actual SQL issuing)
            for (i = 0; i < stmtCache
                    .getStmtArraySize(1001); i++)
            {
                // The statement is fetched for every index, but it is only bound and run when its
                // table is in the mask.
                PreparedStatement copyStmt = stmtCache
                        .getPreparedStatement(
                                1001, i);

                // only tables used by the object's class
                if (tableMask.get(stmtCache.getTableIndex(i)))
                {
                    copyStmt.setInt(1, objectID);
                    copyStmt.setInt(2, srcID);
                    CMDbConnection.executeUpdate(copyStmt);
                }
            }

            String storeId = null;
            // generate store ids until the cache accepts one
            do
            {
                storeId = CMDbStore.generateStoreId();
            } while (!cache.CMCacheSetStoreId(objectID, storeId));
            CMDbProperty storeIdProp = (CMDbProperty) CMProperty.STOREID;
            CMDbStoreUpdateDef updateIdDef = new CMDbStoreUpdateDef(storeIdProp
                    .getColumn(0).getTable());
            updateIdDef.addColumn(storeIdProp, storeId);
            updateIdDef.execute(connection_, objectID);

            // The copied CAMID is rewritten only for internal objects whose class needs a
            // namespace CAMID. A null result leaves the value copied from the source.
            if (!cache.CMCacheIsObjectExternal(srcID)
                    && srcObjectClass.needNorbeviaNSCAMID())
            {
                String srcCAMID = CMCAMIDHelper
                        .CAMIDFromSearchPath(cache.CMCacheGetSecurityReference(srcID));

                String targetCAMID = CMCAMIDHelper
                        .replaceObjIDInInternalCAMID(objectID, srcCAMID);
                if (targetCAMID != null)
                {
                    updateInternalCAMIDInDB(targetCAMID, objectID);
                }
            }

            // Set only after every row, the store id and the CAMID are written; the finally block
            // reads a false value as "undo the cache entry".
            successful = true;

            return objectID;
        }
        catch (SQLException e)
        {
            // Builds a path only for the error message. With no new name it is the source's path,
            // otherwise the parent's path plus "/" plus the default-locale new name. A cache
            // failure here leaves it null.
            try
            {
                if (newname == null)
                {
                    searchPath = cache.CMCacheGetNameOnlyPath(srcID,
                            CMDbStoreCacheUtil.getCacheSearchLocales());
                }
                else
                {
                    searchPath = cache.CMCacheGetNameOnlyPath(parentID,
                            CMDbStoreCacheUtil.getCacheSearchLocales())
                            + "/"
                            + newname
                                    .getDefault(CMExecutionContext.get()
                                            .getCurrentUserContentLocale());
                }
            }
            catch (CMCacheException exx)
            {
                // nothing to do.
            }

            CMDbStoreExceptionUtil.handleSQLExceptionForNewObject(
                    connection_, e, "cmStoreUnexpectedNoCopyNoParent", true,
                    objectID, searchPath, "cmFailedToRollbackAdd");
            return -1;
        }
        catch (CMCacheException e)
        {
            // Cache errors are logged under this method's name, then rethrown wrapped. The finally
            // block still removes any partly created object.
            CMException cmex = new CMException("cmErrCacheIn",
                    new CMException.Parm("Location", "createCopyObject"));

            CMIndications.logException(cmex);

            throw new CMStoreUnexpected(e, "cmStoreUnexpectedCreateObj");
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            CMDbStoreUtil.safeCloseStatement(stmt2);
            // objectID stays -1 when the cache never created the object, so nothing is deleted
            // then. This also runs when the SQL error handler returns without throwing, because
            // the -1 return leaves the flag false.
            if (!successful && objectID > 0)
            {
                // remove the object from the cache
                try
                {
                    cache.CMCacheDeleteObject(objectID);
                }
                catch (CMCacheException e)
                {
                    // No Op
                }
            }
        }
    }

    public void copyReferencesInGroup(Object groupsSet, int group,
            CMIntList sourceIdsList, CMIntList targetIdsList,
            CMIntList correctOwnerIdsList, CMStorePath ownerUser)
            throws CMException
    {
        CMDbConnection con = getConnection();
        int[] sourceIds = sourceIdsList.toArray();
        int[] targetIds = targetIdsList.toArray();
        int[] correctOwnerIds = correctOwnerIdsList.toArray();

        try
        {

            // Maps each source id to its target id for this group in the temp table. The reference
            // copy below reads this mapping, so it must come first.
            CMDbStoreCopyDef.insertCopyCMIDs(con, group, sourceIds, targetIds,
                    getTempTableId());

            CMDbPropertySets propSets = getDbPropertySets();
            int tableCount = propSets.getUpdateOnCopyTableCount();
            String[] tables = propSets.getUpdateOnCopyTables();

            CMDbProperty ownerProperty = (CMDbProperty) CMProperty.OWNER;
            CMDbProperty otherrecipientsProperty = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
            // Owner and other-recipients are left out of the generic reference copy because they
            // are rewritten below. Counting first sizes the array to only the properties that have
            // ids, from 0 to 2.
            int numExclude = 0;
            if (ownerProperty.hasPropertyID())
                numExclude++;
            if (otherrecipientsProperty.hasPropertyID())
                numExclude++;
            int[] excludePROPIDs = new int[numExclude];
            numExclude = 0;
            if (ownerProperty.hasPropertyID())
                excludePROPIDs[numExclude++] = ownerProperty.getPropertyID();
            if (otherrecipientsProperty.hasPropertyID())
                excludePROPIDs[numExclude++] = otherrecipientsProperty
                        .getPropertyID();

            int i;

            for (i = 0; i < tableCount; i++)
            {
                CMDbStoreCopyDef copyDef = new CMDbStoreCopyDef(tables[i]);
                copyDef.copyCorrectedReferences(con, group, null, excludePROPIDs,
                        getTempTableId());
            }

            // Set the corrected owner properties; ownerUser may be null
            int objID = 0;
            // Read before the path is trimmed, so it comes from the full owner path.
            String currentUser; // CAMID of the user who becomes the owner
            if (ownerUser != null)
            {
                int size = ownerUser.size();
                currentUser = ownerUser.getCAMIDFromFirstStep();
                // Trims the path down to its first step. With size 3, steps 2 and 1 are removed
                // and step 0 is kept.
                for (; size > 1; size--)
                {
                    // Keep only the first step of the path
                    ownerUser = ownerUser.removeStep(size - 1);
                }

                CMStorePath internalPath = CMCAMIDHelper
                    .getInternalPathFromCAMID(ownerUser);
                objID = getObjectID(internalPath);
            }
            else
            {
                // With no explicit owner the current user becomes the owner. If there is none,
                // objID stays 0 and the owner update below is skipped.
                currentUser = CMExecutionContext.get().getCurrentUser();
                if (currentUser != null)
                {
                    objID = CMExecutionContext.get()
                            .getCurrentUserAccountObjectID();
                }
            }

            // Only when there is an owner to set
            if (correctOwnerIds.length > 0 && currentUser != null)
            {
                // Refresh the owner to recreate a refreshed internal CAMID
                CMDbStoreBaseClassArray owner = new CMDbStoreBaseClassArray();
                CMObjectClass objClass = CMExecutionContext.get().getStore()
                        .getObjectClass(objID);

                // One shared reference is written as owner of every listed object, and it is
                // reused below as their other recipient.
                owner.add(new CMDbStoreObjectReference(objID, // ID of the user
                        objClass, // the object class
                        CMCAMIDHelper.SelectFromCAMID(currentUser)));
                CMDbProperty prop = (CMDbProperty) CMProperty.OWNER;
                CMDbStoreArrayTableUpdateDef updater = new CMDbStoreArrayTableUpdateDef(
                        prop.getColumn(0).getTable());
                updater.addColumn(prop, owner);
                updater.execute(connection_, correctOwnerIds);

                // Process also recipients to refresh the internal CAMIDs
                // First collect the targets whose source has bursting enabled
                int[] tempBurstOutputs = new int[targetIds.length];
                int burstCount = 0;
                // sourceIds and targetIds are read with the same index, so the two lists must be
                // parallel and the same length.
                for (i = 0; i < targetIds.length; i++)
                {
                    if (correctOwnerIdsList.contains(targetIds[i]))
                    {
                        // The flag is read from the source object, not from the copy.
                        boolean isBurst = getCache()
                                .CMCacheGetBooleanProperty(sourceIds[i],
                                        1);
                        if (isBurst)
                            tempBurstOutputs[burstCount++] = targetIds[i];
                    }
                }
                if (burstCount > 0) // Update the recipient
                {
                    // Trimmed to the matches found, so only copies whose source has the flag get
                    // their recipients updated.
                    int[] burstOutputs = new int[burstCount];
                    System
                            .arraycopy(tempBurstOutputs, 0, burstOutputs, 0,
                                    burstCount);
                    CMDbProperty recipProp = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
                    CMDbStoreArrayTableUpdateDef updateDef = new CMDbStoreArrayTableUpdateDef(
                            recipProp.getColumn(0).getTable());
                    updateDef.addColumn(recipProp, owner);
                    updateDef.execute(connection_, burstOutputs);
                }
            }
        }
        catch (SQLException ex)
        {
            throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
        }
    }

    /**
     * Same owner and recipient exclusion as the group copy, but applied through the temp-table
     * mapping of all groups at once.
     */
    public void updateReferencesBetweenGroups(Object groupsSet)
            throws CMException
    {
        CMDbConnection con = getConnection();

        try
        {
            CMDbPropertySets propSets = getDbPropertySets();
            int tableCount = propSets.getUpdateOnCopyTableCount();
            String[] tables = propSets.getUpdateOnCopyTables();

            CMDbProperty ownerProperty = (CMDbProperty) CMProperty.OWNER;
            CMDbProperty otherrecipientsProperty = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
            int numExclude = 0;
            if (ownerProperty.hasPropertyID())
                numExclude++;
            if (otherrecipientsProperty.hasPropertyID())
                numExclude++;
            int[] excludePROPIDs = new int[numExclude];
            numExclude = 0;
            if (ownerProperty.hasPropertyID())
                excludePROPIDs[numExclude++] = ownerProperty.getPropertyID();
            if (otherrecipientsProperty.hasPropertyID())
                excludePROPIDs[numExclude++] = otherrecipientsProperty
                        .getPropertyID();

            int i;

            for (i = 0; i < tableCount; i++)
            {
                CMDbStoreCopyDef copyDef = new CMDbStoreCopyDef(tables[i]);
                copyDef.updateCorrectedReferences(con, null, excludePROPIDs,
                        getTempTableId());
            }
        }
        catch (SQLException ex)
        {
            throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
        }
    }

    /**
     * Clears the temp-table id mapping that the copy and update steps read. Call it only after
     * they are done.
     */
    public void cleanReferenceGroups() throws CMException
    {
        CMDbConnection con = getConnection();

        try
        {
            CMDbStoreCopyDef.deleteCopyCMIDs(con, getTempTableId());
        }
        catch (SQLException ex)
        {
            throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
        }
    }

    /**
     * Opened on first use and then reused for the life of this store.
     */
    public CMDbConnection getConnection() throws CMException
    {
        if (connection_ == null)
        {
            connection_ = CMDbStoreFactory.getConnection();
        }

        return connection_;
    }

    /**
     * Obtained once from the connection and cached, so later calls skip getConnection.
     */
    public CMDbTempTableId getTempTableId() throws CMException
    {
        if (tempTableId == null)
        {
            tempTableId = getConnection().getTmpTableId();
        }

        return tempTableId;
    }

    public CMCache getCache()
    {
        if (cache_ == null)
        {
            // Construct an SDK Cache proxy layer if we need it.
            CMFactory cmFactory = getMetadata().getFactory();
            // The proxy wraps the cache created here. Callers only ever see the wrapped object
            // when the proxy flag is set.
            cache_ = cmFactory.newCache(this);

            if (g_bUseCacheProxy_)
            {
                cache_ = getProxyCMCache(cache_);
            }
        }
        return cache_;
    }

     /**
      * Any failure to build the proxy is printed and the real cache is returned, so getCache
      * always yields a usable cache.
      */
     private synchronized CMCache getProxyCMCache(CMCache realCMCache)
     {
         CMCache proxyCMCache = realCMCache;

         try
         {
         CMFactory cmFactory = getMetadata().getFactory();
         proxyCMCache = cmFactory.newCacheProxy(realCMCache);
         }
         catch (Exception ex)
         {
         System.out
         .println("CM INTERNAL ERROR: Unable to create proxy for CMCache object. Will use original object.  Execution continues.");
         ex.printStackTrace(System.out);
         }

         return proxyCMCache;
     }    

    String getRootObjectPath(CMObjectClass objectClass) throws CMException
    {
        try
        {
            CMCache cache = getCache();
            int objectID = cache
                    .CMCacheGetConfigurationObject(objectClass.getID());
            String name = cache.CMCacheGetName(objectID,
                    CMDbStoreCacheUtil.getCacheSearchLocales());
            // Builds a one-step path from the configuration object's name. For example "Foo"
            // becomes "/Foo".
            return "/" + name;
        }
        catch (CMCacheException ex)
        {
            throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
        }
    }

    public void initializeContentIndependentBeforeLock() throws CMException
    {
        // Runs only once per process through the factory flag. The initial connection is used only
        // to set up the system property table and is then closed.
        if (!CMDbStoreFactory.initedContentIndependentBeforeLock_)
        {
            java.sql.Connection con = CMDbStoreFactory
                    .initContentIndependentBeforeLock();
            CMDbStoreSysProperties.initializeSysPropTable(con);
            CMDbStoreFactory.closeInitialConnection(con);
        }

        // Only ever switched on here, never off.
        if (CMIndications.CMMessageEnabled("cmTrcExecuteQuery"))
            g_bLogExecuteCalls_ = true;
    }

    public void initializeContentIndependentAfterLock(boolean readOnly,
            CMStoreConnectionProblemReporter connectionProblemReporter)
            throws CMException
    {
        if (!CMDbStoreFactory.initedContentIndependentAfterLock_)
            CMDbStoreFactory.initContentIndependentAfterLock(readOnly,
                    connectionProblemReporter);

        // Content-dependent setup is passed true here, whatever value readOnly has.
        if (!CMDbStoreFactory.initedContentDependent_)
            CMDbStoreFactory.initContentDependent(true);

        if (AdvancedSettings.PROTOTYPE_ENABLESTANDBYREADERS)
        {
            try
            {
                // A failure to register the select-definition init is ignored, so the pre-cache
                // actions just run without it.
                CMDeferredInitActionUtils
                        .addDeferredAction(
                                new CMDbStoreUtil.CMDbStoreMethodInvoker(
                                        CMDbStoreSelectDef.class,
                                        CMDbStoreSelectDef.class
                                                .getDeclaredMethod("init",
                                                        null), null),
                                "PRECACHEINITACTIONS", null);
            }
            catch (Exception ex)
            { /*
                 * ignored
                 */
            }

            CMDeferredInitActionUtils.executeDeferredInitActions(
                    getConnection(), "PRECACHEINITACTIONS");

            // Pre-cache actions must run before the cache is built, and membership initialisation
            // only after it.
            initializeCache();

            try
            {
                CMDeferredInitActionUtils.addDeferredAction(
                        new CMMethodInvoker(null, CMDbStoreMembership.class
                                .getDeclaredMethod("initialize", null), null),
                        "POSTINITACTIONS", null);
            }
            catch (Exception ex)
            {
                // Unlike the select init, failing to register membership initialisation aborts
                // startup.
                throw new CMStoreUnexpected(ex, "cmUnexpectedError");
            }

            CMDeferredInitActionUtils.executeDeferredInitActions(
                    getConnection(), "POSTINITACTIONS");
        }

        if (CMIndications.CMMessageEnabled("cmTrcExecuteQuery"))
            g_bLogExecuteCalls_ = true;
    }

    /**
     * Same one-time guards as the two methods above, so this may be called whether or not they
     * already ran.
     */
    public int initializeContentDependent(boolean readOnly,
            CMStoreConnectionProblemReporter connectionProblemReporter)
            throws CMException
    {
        if (!CMDbStoreFactory.initedContentIndependentBeforeLock_)
        {
            java.sql.Connection con = CMDbStoreFactory
                    .initContentIndependentBeforeLock();
            CMDbStoreSysProperties.initializeSysPropTable(con);
            CMDbStoreFactory.closeInitialConnection(con);
        }

        if (!CMDbStoreFactory.initedContentIndependentAfterLock_)
            CMDbStoreFactory.initContentIndependentAfterLock(readOnly,
                    connectionProblemReporter);

        if (!CMDbStoreFactory.initedContentDependent_)
            CMDbStoreFactory.initContentDependent(readOnly);

        if (CMIndications.CMMessageEnabled("cmTrcExecuteQuery"))
            g_bLogExecuteCalls_ = true;

        try
        {
            CMDeferredInitActionUtils
                    .addDeferredAction(
                            new CMDbStoreUtil.CMDbStoreMethodInvoker(
                                    CMDbStoreSelectDef.class,
                                    CMDbStoreSelectDef.class.getDeclaredMethod(
                                            "init", null), null),
                            "PRECACHEINITACTIONS", null);
        }
        catch (Exception ex)
        { /*
             * ignored
             */
        }
        CMDeferredInitActionUtils.executeDeferredInitActions(getConnection(),
                "PRECACHEINITACTIONS");

        // The startup check runs before the cache is built, except in initialization state 2. In
        // that state the upgrade check runs after the post-init actions instead.
        if (CMDbStoreFactory.dbInitializationState_ != 2)
        {
            CMDbConnection con = getConnection();
            CMDbStoreConsistency consistency = new CMDbStoreConsistency(con);
            consistency.performConsistencyCheckAtStartup();
        }

        initializeCache();

        try
        {
            CMDeferredInitActionUtils.addDeferredAction(new CMMethodInvoker(
                    null, CMDbStoreMembership.class
                            .getDeclaredMethod("initialize", null), null),
                    "POSTINITACTIONS", null);
        }
        catch (Exception ex)
        {
            throw new CMStoreUnexpected(ex, "cmUnexpectedError");
        }
        CMDeferredInitActionUtils.executeDeferredInitActions(getConnection(),
                "POSTINITACTIONS");

        // perform consistency check
        if (CMDbStoreFactory.dbInitializationState_ == 2)
        {
            CMDbConnection con = getConnection();
            CMDbStoreConsistency consistency = new CMDbStoreConsistency(con);
            consistency.performConsistencyCheckAtUpgrade();
        }

        // The factory's initialization state is returned so callers can tell which consistency
        // path ran.
        return CMDbStoreFactory.dbInitializationState_;
    }

}
