/*
 * Walks the objects matched by a cache query one at a time, loading each object's stored columns,
 * running access checks on it and answering property reads for it. The constructor takes the
 * query's object ids and either opens a SQL result over them or, when the select can be answered
 * from the cache, a simple result set over the ids alone. next() moves the cursor, and the private
 * getValues() then fills the per-row state (values_, policies, owner, class, external values) that
 * getValue() and the security handler read. Callers may exclude() the current object; reset() then
 * trims excluded entries from the query and closes the result. release() frees the query, result
 * set and read transaction.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.cam.azn.AznUtil;
import com.norbevia.cm.dbstore.plugins.PropertyPlugin;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStorePermissions;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.dbstore.properties.CMDbStoreUserCapabilities;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMDescendantModifiedProperty;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ComponentDependentCapabilities;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.ExtendedUserCapabilities;
import com.norbevia.cm.server.profileSettings.SessionProfileSettings;
import com.norbevia.cm.server.routing.RoutingManager;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.util.CMAAAObjectPropertiesDoc;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMIDBasedReferencesUtils;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.date.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An instance owns query_, rs_ and rtHandle_ until release() or reset() runs; the calls go in the
 * order constructor, next() and getValue() for each row, optional exclude(), then reset() or
 * release(). After reset(), getValue(), hasPermission(), hasExternalProperty() and getState()
 * throw IllegalStateException, so all reads must come before it.
 */
public class CMDbStoreCacheComplexObjects extends CMDbStoreObjectsBase
{

    @Deprecated
    private static final int CAMID_LOCALE = 0;
    /**
     * Marker put into a values_ slot by getValues() for array-stored properties that were not read
     * from the row; getValue() spots it by identity and loads the array on first read.
     */
    public static final Object UNSET = new Object();
    public static final int IDX_SETPOLICY = 0;
    public static final int IDX_WRITE = 1;
    public static final int IDX_EXECUTE = 2;
    public static final int IDX_TRAVERSE = 3;
    public static final int IDX_READ = 4;
    /**
     * Index meaning "before the first entry", so the next step lands on index 0; reset() and
     * rewind() set it, and next() checks it to reuse the row the result set is still on.
     */
    private static final int REWIND_POSITION = -1;

    /**
     * When true, getSearchPath() returns the cache's security reference in place of the search
     * path if one exists; setIsMembershipQuery() and setIsCAMInternal() set it.
     */
    private boolean bReturnReferencesAsSearchPath_ = false;

    // Attributes
    boolean wasAcquired_;
    /**
     * Count of further slots in selectedObjects_ that logicalNext() may still serve from the row
     * already loaded into values_; each step decrements it until it reaches zero.
     */
    int currReferenceCount_;
    int currObjectID_;
    /**
     * Position of the current object within selectedObjects_ and objectsSelected_; getValues()
     * sets it by binary search on the object id, and the cache branch of next() advances it by
     * one.
     */
    int currObjectIndex_ = 0;
    /**
     * Policy bytes of the current row, filled by setPersistedValue(); logicalNext() uses whether
     * it is set to decide between copying the previous slot's selection and running the access
     * checks again.
     */
    byte[] currPolicies_;
    byte[] currUCPolicies_;
    CMDbStoreObjectReference currOwner_;
    int currObjectState_;
    Date currCreationTime_;
    CMDbObjectClass currObjectClass_;
    /**
     * Set by exclude() so that logicalNext() does not pass the excluded slot's selection on to the
     * slots that follow; logicalNext() clears it on return.
     */
    boolean lastObjectExcluded_;
    /**
     * One bit per slot of selectedObjects_, set when an object passes the access checks and
     * cleared by exclude(); trim() reads it to find the slots to drop and then sets it to null.
     */
    BitSet objectsSelected_;
    /**
     * Per-row values indexed by property position, sized to the DB property count; a slot may hold
     * UNSET, a value read from a column, an acquired value or an external value.
     */
    Object[] values_;
    /**
     * Parallel to values_: bit i is set when values_[i] came from acquisition rather than from the
     * object itself, and getValue() copies it into wasAcquired_.
     */
    BitSet wasAcquiredSet_;
    ResultSet rs_;
    /**
     * Object ids of the query result in slot order; calculateReferences() binary-searches it, so
     * it must stay sorted ascending, and trim() replaces it with the query's result after
     * trimming.
     */
    int[] selectedObjects_;
    CMDbStoreSecurityHandler securityHandler_;
    CMAAAObjectPropertiesDoc currExternalProps_;
    CMDbStoreAcquiredPropertiesHandler acquiredProperties_;
    int queryOptions_;
    CMCacheQueryInstance query_;
    CMDbStore store_;
    CMDbStoreSelectDef selectStmt_;
    CMDbStore.ReadTransactionHandle rtHandle_;
    boolean retrievingDefaultOutput_;
    boolean bTrimmed_ = false;
    /**
     * Slot in values_ that holds the PARAMETERS value of an account row, recorded by getValues()
     * and read by getValue() and populateValues(); -1 means no such slot has been seen.
     */
    int parametersIdx = -1;
    /**
     * Set only by reset(); the public readers check it and throw IllegalStateException so no one
     * reads values after the result set is closed.
     */
    boolean bReset_ = false;
    CMDbStoreUserCapabilities userCapabilities_ = null;
    /**
     * Caches userCapabilities_ for the current row; getValues() clears both, and
     * calculateUserCapabilitiesOnObj() sets the flag only when a result array came back.
     */
    boolean userCapabilitiesCalculated_ = false;
    /**
     * Name returned by the external lookup for the current row; when set, it takes the place of
     * the cache's names for NAME and DEFAULTNAME.
     */
    private CMDbStoreString accManName;
    private CMDbPropertyHandlerProvider propertyHandlerProvider;

    /**
     * performs selection of list of objects in the store.
     */
    public CMDbStoreCacheComplexObjects(CMDbStore store, CMDbStoreSelectDef selectStmt,
            List<String> permissions, int[] filterPermissions, List<String> otherPermissions,
            int queryOptions, CMCacheQueryInstance query, int[] useObjectIDs) throws CMException
    {
        // The base class gets the selected properties first; the fields below are set before the
        // query is read so that release() can free the query even if reading it throws.
        super(selectStmt.getProperties());

        query_ = query;
        store_ = store;
        selectStmt_ = selectStmt;
        queryOptions_ = queryOptions;
        propertyHandlerProvider = new CMDbPropertyHandlerProvider(store_);

        try
        {
            // Result ids are read once here; trim() is the only other place that refreshes them
            // from the query.
            selectedObjects_ = query.resultObjects();
        }
        catch (CMCacheException e)
        {
            throw new CMStoreUnexpected(e,"cmStoreUnexpectedCacheQuery");
        }

        // With no ids, the security handler, selection bits and result set stay null; next() then
        // takes the cache branch, moves the index from 0 to 1 and returns false at once.
        if (selectedObjects_.length == 0)
        {
            return;
        }

        securityHandler_ = new CMDbStoreSecurityHandler(permissions,
                filterPermissions, otherPermissions, queryOptions);
        // One selection bit per id slot, all clear until the access checks keep an object.
        objectsSelected_ = new BitSet(selectedObjects_.length);
        CMDbConnection con = null;
        try
        {
            // A select that the cache can answer wraps just the ids in a simple result set, so no
            // connection is taken; otherwise SQL runs over either useObjectIDs, when given, or the
            // query's ids.
            if (selectStmt.resolvableInCache())
            {
                rs_ = new CMDbStoreSimpleResultSet(useObjectIDs == null ? selectedObjects_ : useObjectIDs);
            }
            else
            {
                con = store_.getConnection();

                // LOB columns are read inside a read transaction that stays open until release()
                // or reset() frees rtHandle_.
                if (selectStmt.retrievingLobs())
                {
                    rtHandle_ = store_.beginReadTransaction();
                }

                rs_ = selectStmt.execute(con, useObjectIDs == null ? selectedObjects_ : useObjectIDs);
            }
        }
        catch (SQLException e)
        {
            CMDbStoreExceptionUtil.handleSQLException(con, e,
                    "cmUnexpectedResultProcessingFailure");
        }

        // retrievingDefaultOutput_ becomes true if any selected property carries the
        // default-output-format meaning; the return only ends the scan once the first one is
        // found.
        CMProperty[] props = selectStmt.getProperties();
        if (props != null)
        {
            for (int propIdx = 0; propIdx != props.length; propIdx++)
            {
                if (props[propIdx].hasMeaning(CMPropertyMeaning.DEFAULTOUTPUTFORMAT))
                {
                    retrievingDefaultOutput_ = true;
                    return;
                }
            }
        }
    }

    public void finalize() throws Throwable
    {
        // Runs the same cleanup as an explicit release() when the object is collected.
        release();
    }

    public void release()
    {
        try
        {
            // Query release errors are swallowed so that the result set and transaction below are
            // still freed.
            if (query_ != null)
            {
                try
                {
                    query_.release();
                }
                catch (CMCacheException e)
                {
                    // Ignore... no throws in release
                }
            }

            // force closure of the resultset
            CMDbStoreUtil.safeCloseStatementViaResultSet(rs_ );
            // The read transaction is released after the result set is closed, since the result
            // may still be reading LOBs inside it.
            CMDbStore.releaseReadTransaction(rtHandle_);
        }
        finally
        {
            // Clearing the fields in the finally block drops the references even if closing the
            // result set or the transaction throws.
            query_ = null;
            rs_ = null;
            rtHandle_ = null;
        }
    }

    /**
     * This is a wrapper around next(). It will step through the records of the
     * record set, until it finds one that is valid. If there are no more
     * records it will return false.
     * 
     * @return True if there are more valid records, false otherwise.
     * @throws CMException
     */
    private boolean logicalNext() throws CMException
    {
        // Serves further slots that reuse the row already loaded: each pass uses up one pending
        // reference and moves one slot on. With policies present, a slot is kept only when the
        // previous slot was selected and not just excluded; without policies the access checks run
        // again for this slot. It returns true at the first kept slot.
        boolean result = false;

        while (currReferenceCount_ != 0)
        {
            currReferenceCount_--;
            currObjectIndex_++;

            if (currPolicies_ != null)
            {
                if (!lastObjectExcluded_)
                {
                    // This is a known recordSetObject
                    if (objectsSelected_.get((currObjectIndex_ - 1)))
                    {
                        // The selection of the earlier slot carries over, because both slots share
                        // the same loaded row and therefore the same policy outcome.
                        objectsSelected_.set(currObjectIndex_);
                        result = true;
                        break;
                    }
                }
            }
            else
            { // check for filter permissions
                // Without policy bytes the outcome cannot be copied, so the security handler
                // judges this slot on its own index.
                if (securityHandler_.keepObjectAfterAccessChecks(store_,
                        currObjectClass_, currOwner_, query_, currPolicies_,
                        currObjectID_, currObjectIndex_, retrievingDefaultOutput_))
                {
                    objectsSelected_.set(currObjectIndex_);
                    result = true;
                    break;
                }
            }
        }
        // The exclusion flag applies only to the slot that exclude() was called on, so it is
        // cleared whatever the loop found.
        lastObjectExcluded_ = false;
        return result;

    }

    /**
     * Goes to the next valid object in the record set.
     * 
     * @return true if processing should continue, false otherwise.
     */
    public boolean next() throws CMException
    {
        // Advances to the next object that passes the checks. First it tries logicalNext() for
        // pending slots of the current row; otherwise it reads rows until one is kept. The
        // do-while repeats the whole step while the object found has the deleted-object class, so
        // deleted objects are never returned.
        boolean bReturn = false;
        boolean more = false;
        boolean bLoaded;

        // The loop ends when no object remains or the object found is not of the deleted-object
        // class.
        do
        {
            bLoaded = false;
            bReturn = false;

            if (rs_ != null)
            {

                if (logicalNext() == false)
                {
                     try
                     {
                         // rows are not truly rewound since can not reset
                         // forward-only result set
                         if (REWIND_POSITION == currObjectIndex_ && rs_.getRow() == 1)
                         {
                             // After rewind() the cursor may still sit on row 1 and cannot move
                             // back, so that row is used again instead of calling rs_.next().
                             more = true;
                         }
                         else
                         {
                             more = rs_.next();
                         }

                         // Each row is loaded by getValues() before the check, because the check
                         // needs that row's class, owner and policies.
                         while (more)
                         {
                             getValues();
                             // Check object security
                             if (securityHandler_.keepObjectAfterAccessChecks(store_,
                                     currObjectClass_, currOwner_, query_,
                                     currPolicies_, currObjectID_,
                                     currObjectIndex_,
                                     retrievingDefaultOutput_))
                             {
                                 objectsSelected_.set(currObjectIndex_);

                                 break;
                             }
                             else if (currReferenceCount_ != 0 &&
                                     logicalNext())
                             { // Object was excluded
                                 // The row itself was rejected but one of its later slots passed,
                                 // so that slot becomes the current object without reading another
                                 // row.
                                 bLoaded = true;
                                 bReturn = true;
                                 break;
                             }

                             more = rs_.next();
                         }

                         // When the loop ends without a later slot, the result is whether a kept
                         // row is current: true after the break on a kept row, false when rows ran
                         // out.
                         if (!bLoaded)
                         {
                             bReturn = more;
                         }

                     }
                     catch (SQLException e)
                     {
                         // A row read failure is handed to the shared SQL error handling, and
                         // iteration reports no further objects.
                         CMDbStoreExceptionUtil.handleSQLException(store_.getConnection(), e,
                         "cmUnexpectedResultProcessingFailure");

                         return false;
                     }
                }
                else
                {
                    bReturn = true;
                }

            }
            else
            { // Cached or new objects
                // Cache branch, used when rs_ is null after reset(), release() or an empty result:
                // the index steps through selectedObjects_ and only the class is looked up, with
                // no columns.
                currObjectIndex_++;
                if (currObjectIndex_ < selectedObjects_.length)
                {
                    currObjectID_ = selectedObjects_[currObjectIndex_];

                    try
                    {
                        int classID = store_.getCache().CMCacheGetClass(currObjectID_);
                        this.currObjectClass_ = (CMDbObjectClass) CMDbStoreFactory.objectClasses_.getClassByID(classID);
                    }
                    catch (CMCacheException classEx)
                    {
                        throw new CMStoreUnexpected(classEx,"cmStoreUnexpectedNoObjectClass");
                    }
                }

                // Past the last slot the index stays one beyond the end and next() returns false.
                bReturn = (currObjectIndex_ < selectedObjects_.length);
            }

        }
        while (bReturn && currObjectClass_ == CMObjectClass._DELETEDOBJECT);

        return bReturn;
    }

    /**
     * Sums the char values of the path and reduces the sum modulo 65535, giving a value from 0 to
     * 65534. For example "/a" gives 47 + 97 = 144. Different paths with the same sum get the same
     * value.
     */
    public static long hashPathForURL(String path)
    {
        long val       = 0;
        int      hash_len = path.length();

        for (int hash_i=0; hash_i<hash_len; hash_i++)
        {
            val += (long) path.charAt(hash_i);
        }

        return (val % 65535);
    }

    /**
     * Returns the value of a selected property for the current object.
     */
    public Object getValue(int index) throws CMException
    {
        // Answers one selected property for the current object. A property with a column slot is
        // served from values_, loading arrays, acquired policies or sub-property arrays on demand;
        // other properties are computed from the cache, the configuration or the execution
        // context. Read-access and set-policy denials return null before any lookup.
        int dbPropCount = selectStmt_.getDbPropertyCount();

        selectStmt_.getDbPropertyMap();

        int[] propertyColumnMap = selectStmt_.getPropertyDBColumnMap();

        CMProperty[] properties = selectStmt_.getProperties();

        wasAcquired_ = false;

        // Reading is invalid after reset(), or when the select has DB properties but there is no
        // result set to have filled values_.
        if (((dbPropCount != 0) && (rs_ == null)) || bReset_)
        {
            throw new IllegalStateException();
        }

        if (properties != null)
        {
            if (index < properties.length && index >= 0)
            {
                CMDbProperty prop = (CMDbProperty)properties[index];

                // Denials come from the checks run on the current row, so a denied property gives
                // null rather than an error.
                if (securityHandler_.readAccessDenied() && prop.requiresReadAccess())
                {
                    return null;
                }

                if (securityHandler_.setPolicyAccessDenied() && prop == CMProperty.POLICIES)
                {
                    return null;
                }

                // dbPropCount stands for "no column slot"; a negative entry in the column map
                // leaves it so.
                int i = dbPropCount;

                if (propertyColumnMap[index] >= 0)
                {
                    i = propertyColumnMap[index];
                }

                // Cached properties skip the column slot even if they have one and fall through to
                // the cache branch below.
                if (i != dbPropCount && !prop.isCached())
                {
                    wasAcquired_ = wasAcquiredSet_.get(i);

                    // A POLICIES slot that the row left empty is filled once from the query's
                    // acquired policy and marked acquired, so a later read returns the stored
                    // value without another query call.
                    if (prop == CMProperty.POLICIES &&
                        values_[i] == null &&
                        !wasAcquired_)
                    {
                        try
                        {
                            values_[i] = query_.getAcquiredPolicy(currObjectIndex_, 1);
                            wasAcquiredSet_.set(i);
                            wasAcquired_ = true;
                        }
                        catch (CMCacheException ex)
                        {
                            throw new CMStoreUnexpected(ex,"cmStoreUnexpectedErrAquirePolicy");
                        }
                    }

                    // Array properties were left as UNSET by getValues(); the first read loads
                    // them and stores the result, so later reads return it directly.
                    if (values_[i] == UNSET && prop.isStoredAsArray())
                    {
                        values_[i] = getArrayValue(prop);
                    }

                    // Account parameters are taken from the slot recorded while reading the row
                    if (prop == CMProperty.PARAMETERS && currObjectClass_ == CMObjectClass.ACCOUNT)
                    {
                        // For accounts the PARAMETERS value is copied from the slot recorded while
                        // reading the row, possibly filled by the external lookup, and is always
                        // reported as acquired.
                        values_[i] = values_[parametersIdx];
                        wasAcquiredSet_.set(i);
                        wasAcquired_ = true;
                    }

                    // Each array-stored sub-property is read from the database and merged into the
                    // slot's value, changing values_[i] for later reads as well.
                    if (prop.hasSubproperties())
                    {
                        for (int subpropertyIdx = 0; subpropertyIdx < prop.getSubproperties().size(); subpropertyIdx++)
                        {

                            CMDbProperty currentProperty = (CMDbProperty) prop.getSubproperties().get(subpropertyIdx);

                            if (currentProperty.isStoredAsArray())
                            {
                                values_[i] = CMIDBasedReferencesUtils.mergeComplexType(values_[i],
                                    CMDbStoreUtil.getArray(store_.getConnection(), currentProperty, currObjectID_, true));
                            }
                        }
                    }

                    // For the shown meaning the stored value is treated as a hidden flag: a value
                    // whose text is "true" means hidden. The result is true when the user may see
                    // hidden objects or the object is not hidden, so a hidden object is false only
                    // for users without that right.
                    if (prop.getMeaning() == CMPropertyMeaning.SHOWN)
                    {
                        // Users allowed to see hidden objects see all objects
                        boolean showHiddenObjects = CMExecutionContext.get().currentUserCanSeeHiddenObjects();

                        boolean hidden = (null == values_[i]) ?
                                false : Boolean.valueOf(values_[i].toString()).booleanValue();

                        return showHiddenObjects || !hidden;
                    }
                    else
                    {
                        return values_[i];
                    }
                }

                // Properties without a column slot are answered only if the object's class defines
                // them; otherwise null is returned further down.
                if (currObjectClass_.hasProperty(prop))
                {
                    try
                    {
                        if (prop == CMProperty.ANCESTORS)
                        {
                            // Ancestors are resolved with the cache search locales, the same
                            // locales used for names and search paths below.
                            return store_.getCache().getAncestors(currObjectID_, CMDbStoreCacheUtil.getCacheSearchLocales());
                        }
                        else if (prop == CMProperty.NAME)
                        {
                            // The cache, or the externally fetched name when there is one, fills
                            // two parallel lists, and each position becomes one localized string
                            // with its locale and default flag.
                            List<String> values = new ArrayList<>();
                            List<Integer> locales = new ArrayList<>();
                            populateNames(values, locales);
                            CMDbStoreLocalizedStringArray names = new CMDbStoreLocalizedStringArray();
                            int nameCount = values.size();
                            for (int nameIdx = 0; nameIdx != nameCount; nameIdx++)
                            {
                                names.add(createLocalizedString(values, locales, nameIdx));
                            }
                            return names;
                        }
                        else if (prop == CMProperty.OBJECTCLASS)
                        {
                            return currObjectClass_;
                        }
                        else if (prop == CMProperty.STOREID)
                        {
                            String storeId = getStoreID();
                            return storeId == null ? null : new CMDbStoreString(storeId);
                        }
                        else if (prop == CMProperty.SEARCHPATH)
                        {
                            return new CMDbStoreString(getSearchPath());
                        }
                        else if (prop == CMProperty.SEARCHPATHFORURL)
                        {
                            CMCache cache = store_.getCache();
                            // The URL id is built from "objectId:creationTimeUTC:pathHash", where
                            // the path is the name-only path in the server locale, and is returned
                            // Base64-encoded inside URLID("..."). currCreationTime_ must have been
                            // set from the CREATIONTIME column while reading the row.
                            CMDbStoreStringLocale sysLocale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(ConfigurationFactory.getConfig().getServerLocale().toString());
                            StringBuffer urlBuf = new StringBuffer(30);

                            urlBuf.append(Integer.toString(currObjectID_));
                            urlBuf.append(":");
                            urlBuf.append(Long.toString(DateUtils.getUTCTime(this.currCreationTime_)));
                            urlBuf.append(":");
                            urlBuf.append(Long.toString(hashPathForURL(cache.CMCacheGetNameOnlyPath(currObjectID_,new int[] {sysLocale.getInternalID(), sysLocale.getMappedID()}))));

                            return new CMDbStoreString("URLID(\"" +Base64.encode(urlBuf.toString().getBytes())+ "\")");
                        }
                        else if (prop == CMProperty.DEFAULTNAME)
                        {
                            // A name from the external lookup takes priority over the cache's
                            // name.
                            if (accManName != null)
                            {
                                return accManName;
                            }
                            else
                            {
                                return new CMDbStoreString(store_.getCache().CMCacheGetName(currObjectID_, CMDbStoreCacheUtil.getCacheSearchLocales()));
                            }
                        }
                        else if (prop == CMProperty.DISABLED)
                        {
                            // Integer cache property 6 decides the value unless it is 0: 1 gives
                            // true and any other nonzero value gives false. For 0, the cache
                            // computes the disabled state and the value is reported as acquired.
                            int value = store_.getCache().CMCacheGetIntegerProperty(currObjectID_, 6);
                            boolean disabledValue = false;

                            if (value == 0)
                            {
                                disabledValue = store_.getCache().CMCacheIsObjectDisabled(currObjectID_);
                                wasAcquired_ = true;
                            }
                            else
                            {
                                disabledValue = (value == 1);
                            }

                            return new CMDbStoreString(CMXMLUtils.getBooleanXMLValue(disabledValue));
                        }
                        else if (prop == CMProperty.ID)
                        {
                            // The name stored under locale CAMID_LOCALE is returned as the ID;
                            // null is returned if the cache holds none.
                            String idValue = store_.getCache().CMCacheGetName(currObjectID_, new int[]{CAMID_LOCALE});
                            if (idValue != null)
                            {
                                return new CMDbStoreString(idValue);
                            }
                            else
                            {
                                return null;
                            }
                        }
                        else if (prop == CMProperty.PARENT)
                        {
                            // Object id 0 gets no parent; any other object gets a one-element
                            // array holding a reference with the parent's id, class, search path
                            // and store id.
                            if (currObjectID_ == 0)
                            {
                                return null;
                            }
                            else
                            {
                                // The parent is taken from the query by slot index, not from the
                                // cache's integer properties.
                                int parentID = query_.objectParent(currObjectIndex_);
                                String parentSearchPath = store_.getCache().CMCacheGetSearchPath(parentID, CMDbStoreCacheUtil.getCacheSearchLocales());
                                String parentStoreID = store_.getObjectStoreID(parentID);

                                CMDbStoreBaseClassArray value = new CMDbStoreBaseClassArray();
                                CMDbStoreObjectReference reference = new CMDbStoreObjectReference(parentID,
                                        store_.getObjectClass(parentID), parentSearchPath);

                                reference.setStoreID(parentStoreID);
                                value.add(reference);

                                return value;
                            }
                        }
                        else if (prop.getBehaviourName() == "parameterString")
                        {
                            // The first behaviour parameter names a configuration property; an
                            // unset property gives null rather than an empty string.
                            String parameterName = prop.getBehaviourParms().get(0).toString();
                            String confValue = ConfigurationFactory.getConfig().getNorbeviaProp(parameterName);

                            if (confValue == null)
                            {
                                return null;
                            }
                            return new CMDbStoreString(confValue);
                        }
                        else if (prop.getBehaviourName() == "parameterBoolean")
                        {
                            String parameterName = prop.getBehaviourParms().get(0).toString();
                            String confValue = ConfigurationFactory.getConfig().getNorbeviaProp(parameterName);
                            if (confValue == null)
                            {
                                return null;
                            }
                            // The configured text is parsed as a boolean and written back in the
                            // XML boolean form, so any accepted spelling comes out in one form.
                            return new CMDbStoreString(CMXMLUtils.getBooleanXMLValue(CMXMLUtils.parseBooleanAttribute(confValue)));
                        }
                        else if (prop.getBehaviourName() == "parameterPropertyValue")
                        {
                            String parameterName = prop.getBehaviourParms().get(0).toString();
                            return ConfigurationFactory.getConfig().getObject(parameterName);
                        }
                        else if ((prop.hasMeaning(CMPropertyMeaning.USERCAPABILITIES)) ||
                                 (prop.hasMeaning(CMPropertyMeaning.EFFECTIVEUSERCAPABILITIES)))
                        {
                            // The count of enum values only sizes the effective-capabilities
                            // result; both meanings first compute the row's capability list once.
                            int size = prop.getSupportedEnumValues().size();

                            calculateUserCapabilitiesOnObj(prop);
                            if (prop.hasMeaning(CMPropertyMeaning.EFFECTIVEUSERCAPABILITIES))
                            {
                                return calculateEffectiveCapabilities(size);
                            }
                            else
                            {
                                return userCapabilities_;
                            }
                        }
                        else if (prop == CMProperty.LASTCONFIGURATIONMODIFICATIONTIME)
                        {
                            // This value does not depend on the current object.
                            return CMDescendantModifiedProperty.get();
                        }
                        else if (prop == CMProperty._HASRECIPIENTS)
                        {
                            // Boolean cache properties 15 and 16 answer these two properties
                            // directly.
                            return store_.getCache().CMCacheGetBooleanProperty(currObjectID_, 15);
                        }
                        else if (prop == CMProperty._HASRECIPIENTSEMAIL)
                        {
                            return store_.getCache().CMCacheGetBooleanProperty(currObjectID_, 16);
                        }
                        else if (prop == CMProperty.COMMONSYMMETRICKEY)
                        {
                            // Both values come from the execution context and are the same for
                            // every object in the result.
                            return CMExecutionContext.get().getCommonSymmetricKey();
                        }
                        else if (prop == CMProperty.CACHEDCACERTIFICATES)
                        {
                            return CMExecutionContext.get().getCACertificates();
                        }
                        else if (prop.hasMeaning(CMPropertyMeaning.DEFAULTOUTPUTFORMAT))
                        {
                            return CMDbStoreDefaultOutput.
                                    getDefaultOutputFormat(store_, query_, getSearchPath(),
                                        securityHandler_.getGrantedPermissions(), currObjectIndex_);
                        }
                        else if (prop == CMProperty.DISPATCHERPATH)
                        {
                            // Read the same way as ID: the name under locale CAMID_LOCALE, or null
                            // if there is none.
                            String dpValue = store_.getCache().CMCacheGetName(currObjectID_, new int[]{CAMID_LOCALE});
                            if (dpValue != null)
                            {
                                return new CMDbStoreString(dpValue);
                            }
                            else
                            {
                                return null;
                            }
                        }
                        else if (prop == CMProperty.TASKID || prop == CMProperty.EVENTID || prop == CMProperty.DOCUMENTID)
                        {
                            // These ids use the cache's exact-name lookup for the single locale
                            // CAMID_LOCALE, not the list form used for ID.
                            String dpValue = store_.getCache().CMCacheGetExactName(currObjectID_, CAMID_LOCALE);
                            if (dpValue != null)
                            {
                                return new CMDbStoreString(dpValue);
                            }
                            else
                            {
                                return null;
                            }
                        }
                        else if (prop == CMProperty.HASCHILDREN)
                        {
                            return new CMDbStoreString(store_.getCache().CMCacheGetHasChildren(currObjectID_) ? "true" : "false" );
                        }
                        else if (prop == CMProperty.IDENTITY)
                        {
                            // Each reference in the current user's identity list is copied into a
                            // new array.
                            ArrayList<CMObjectReference> userMembership = CMExecutionContext.get().getCurrentUserIdentity();

                            CMDbStoreBaseClassArray anonymousIdentities = new CMDbStoreBaseClassArray();

                            for (int iIdent = 0; iIdent < userMembership.size(); iIdent++)
                            {
                                anonymousIdentities.add(userMembership.get(iIdent));
                            }

                            return anonymousIdentities;
                        }
                        else if (prop == CMProperty.PACKAGEBASE)
                        {
                            // Find the package
                            CMAncestors propValue = null;
                            // Ancestors are searched from the last entry back to the first, so the
                            // package closest in that order wins; without one, "/" is returned.
                            propValue = store_.getCache().getAncestors(currObjectID_,CMDbStoreCacheUtil.getCacheSearchLocales());
                            for (int ancestor = propValue.getSize() - 1; ancestor >= 0; --ancestor)
                            {
                                String sClassName = propValue.getObjectClass(ancestor);
                                if (sClassName.equalsIgnoreCase(CMObjectClass.PACKAGE.getName()))
                                {
                                    return new CMDbStoreString(propValue.getSearchPath(ancestor));
                                }
                            }

                            // If we fell through to here, then return a CM generic root package
                            return new CMDbStoreString("/");
                        }
                        else if (prop == CMProperty.PERMISSIONS)
                        {
                            // Permissions and check results run in parallel by position; a
                            // permission is listed when its result is 0, the same granted code
                            // used for capabilities.
                            CMDbStorePermissions value = new CMDbStorePermissions();
                            int[] policyCheckResults = securityHandler_.getPolicyCheckResults();
                            List<String> permissions = securityHandler_.getPermissions();

                            for (int j = 0; j < policyCheckResults.length; j++)
                            {
                                if (policyCheckResults[j] == 0)
                                {
                                    value.add(permissions.get(j));
                                }
                            }

                            return value;
                        }
                        else if (prop == CMProperty.POLICIES)
                        {
                            // Without a column slot, policies come only from the query's acquired
                            // policy, and any non-null result is reported as acquired.
                            byte[] value = null;
                            try
                            {
                                value = query_.getAcquiredPolicy(currObjectIndex_,1);
                                if(value != null){
                                    wasAcquired_ = true;
                                }

                            }
                            catch (CMCacheException ex)
                            {
                                throw new CMStoreUnexpected(ex,"cmStoreUnexpectedErrAquirePolicy");
                            }

                            return value;
                        }
                        else if (prop == CMProperty.ROUTINGSERVERGROUP)
                        {
                            return RoutingManager.getInstance().determineRouting(currObjectID_);
                        }
                        else if (prop == CMProperty.ROUTINGSERVERGROUPEDITION)
                        {
                            return new CMDbStoreString("");
                        }
                        else if (prop == CMProperty.TENANTID)
                        {
                            // The cache stores tenants as ints, and the store's tenant registry
                            // turns the int into its string form.
                            int tenantID = store_.getCache().CMCacheGetTenantID(currObjectID_);
                            return new CMDbStoreString(store_.getTenantRegistry().getTenantIdStringFromInt(tenantID));
                        }
                        else if (prop == CMProperty.VERSION)
                        {
                            int version = store_.getCache().getVersionNumber(currObjectID_);
                            return new CMDbStoreString (Integer.toString(version));
                        }
                        else if (this.currObjectClass_ == CMObjectClass.SESSION)
                        {
                            // Session objects expose settings of the current user taken from the
                            // execution context; an unmatched session property falls through to
                            // null.
                            if ("profileRole".equals(prop.getName()))
                            {
                                // The profile role associated with the current user
                                CMDbStoreBaseClassArray bca = new CMDbStoreBaseClassArray();
                                CMObjectReference ref = CMExecutionContext.get().getSessionProfileRole();
                                if (ref != null)
                                {
                                    bca.add(ref);
                                }
                                return bca;
                            }
                            else if ("userProfileSettings".equals(prop.getName()))
                            {
                                // The profile settings of the current user, or null if there are none
                                SessionProfileSettings ps = CMExecutionContext.get().getCurrentUserProfileSettings();
                                return ps != null ? new CMDbStoreString(ps.toString()) : null;
                            }
                            else if (prop == CMProperty.EFFECTIVEGLOBALPARAMETERS)
                            {
                                SessionProfileSettings ps = CMExecutionContext.get().getCurrentUserProfileSettings();
                                return ps != null ? ps.getEffectiveGlobalParameters() : null;
                            }
                        }

                        // Properties the class defines but no branch above handles give null.
                        return null;

                    }
                    catch (CMCacheException e)
                    {
                        // An error occurred trying to get a value from the cache.
                        // Log it and go on to the next value
                        CMException cmex = new CMException(e, "cmErrCache");
                        // A cache failure for one property is logged and gives null, so other
                        // properties of the same object can still be read.
                        CMIndications.logException(cmex);
                        return null;
                    }
                }
                else
                {
                    // The class does not define this property, so there is no value.
                    return null;
                }
            }
            else
            {
                // An index outside the selected properties, or a select with no properties, is a
                // caller error.
                throw new ArrayIndexOutOfBoundsException(index);
            }
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    /**
     * Builds one localized name from the two parallel lists; the default flag comes from the
     * locale id.
     */
    private static CMDbStoreLocalizedString createLocalizedString(List<String> values, List<Integer> locales, int index)
    {
        short localeId = locales.get(index).shortValue();
        CMStringLocale locale = CMDbStoreStringLocales.findLocale(localeId);
        String value = values.get(index);
        boolean isDefault = CMDbStoreStringLocales.isDefaultLocale(localeId);
        return new CMDbStoreLocalizedString(locale,value, isDefault, false);
    }

    private Object getArrayValue(CMDbProperty prop) throws CMException
    {
        // A property plugin registered under the property's name takes precedence over the generic
        // database array read.
        PropertyPlugin propFunc = store_.getPropertyFunction(prop.getName());
        return propFunc != null ? propFunc.getArrayValue(store_, currObjectID_) : CMDbStoreUtil.getArray(store_.getConnection(), prop, currObjectID_);
    }

    private void populateNames(List<String> values, List<Integer> locales) throws CMCacheException
    {
        // Externally fetched names are packaged into the same list shape as cache names, so the
        // NAME branch handles both the same way.
        if (accManName == null)
        {
            store_.getCache().CMCacheGetAllNames(currObjectID_,values, locales);
        }
        else
        {
            store_.getCache().packageAccManName(currObjectID_, accManName.getValue(), values, locales);
        }
    }

    /**
     * flag for an acquired reference.
     * 
     * @return true if a reference was acquired.
     */
    public boolean wasAcquired()
    {
        // Reflects only the last getValue() call or external population, since getValue() clears
        // it at the start.
        return wasAcquired_;
    }

    public int getObjectID()
    {
        return currObjectID_;
    }

    public int[] getObjectIDs()
    {
        // After trim() this is the query's trimmed result, not the original list.
        return selectedObjects_;
    }

    public boolean hasChildren()
    {
        try
        {
            // A cache failure is logged and reported as no children.
            return store_.getCache().CMCacheGetHasChildren(currObjectID_);
        }
        catch (CMCacheException e)
        {
            CMException cmex = new CMException(e, "cmErrCacheAddRollBack",
                new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.hasChildren") });
            CMIndications.logException(cmex);
            return false;
        }

    }

    public String getPath()
    {
        try
        {
            // The path is asked of the query by slot index, so it is undefined before the first
            // next() or after the result ends.
            return query_.objectPath(currObjectIndex_, CMDbStoreCacheUtil.getCacheSearchLocales());
        }
        catch (CMCacheException e)
        {
            CMException cmex = new CMException(e, "cmErrCacheAddRollBack",
                new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.getPath") });
            CMIndications.logException(cmex);
        }
        catch (CMException e)
        {
            CMIndications.logException(e);
        }

        return null;
    }

    public String getSearchPath()
    {

        // Security references are used only when the flag is set and the cache has one; otherwise
        // the normal search path is returned.
        if (bReturnReferencesAsSearchPath_ == true)
        {
            String sp = getSecurityReference();
            if (sp != null)
            {
                return sp;
            }
        }
        try
        {
            return store_.getCache().CMCacheGetSearchPath(currObjectID_, CMDbStoreCacheUtil.getCacheSearchLocales());
        }
        catch (CMCacheException e)
        {
            CMException cmex = new CMException(e, "cmErrCacheIn",
                new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.getSearchPath") });
            CMIndications.logException(cmex);
        }
        catch (CMException e)
        {
            // Not logging this one
        }

        return null;
    }

    /**
     * Get the internal store Id cached for this <code>CMCacheObjects</code>
     * object's current row
     */
    public InternalStoreId getInternalStoreID()
    {
        return store_.getInternalStoreId(currObjectID_);
    }

    /**
     * Get the store Id cached for this <code>CMCacheObjects</code> object's
     * current row
     */
    public String getStoreID()
    {
        try
        {
            return store_.getObjectStoreID(currObjectID_);
        }
        catch (CMException e)
        {
            CMIndications.logException(e);
        }

        return null;
    }

    /**
     * Get the parent object id cached for this <code>CMCacheObjects</code>
     * object's current row
     */
    public int getParentObjectID()
    {
        // Integer cache property 5 of the current object is returned as is.
        return store_.getCache().CMCacheGetIntegerProperty(currObjectID_, 5);
    }

    /**
     * Get the parent's search path cached for this
     * <code>CMCacheObjects<code> object's current row
     */
    public String getParentSearchPath()
    {
        try
        {
            // Integer cache property 5 is used as an object id, and that object's search path is
            // resolved in the cache search locales.
            int parentID = store_.getCache().CMCacheGetIntegerProperty(currObjectID_, 5);
            return store_.getCache().CMCacheGetSearchPath(parentID, CMDbStoreCacheUtil.getCacheSearchLocales());
        }
        catch (CMCacheException e)
        {
            CMException cmex = new CMException(e, "cmErrCacheAddRollBack",
                new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.getSearchPath") });
            CMIndications.logException(cmex);
        }
        catch (CMException e)
        {
            CMIndications.logException(e);
        }

        return null;
    }

    public int getTenantID()
    {
        return store_.getCache().CMCacheGetTenantID(currObjectID_);
    }

    public int getVersion()
    {
        return store_.getCache().getVersionNumber(currObjectID_);
    }

    /**
     * Get the security reference for this object
     */

    public String getSecurityReference()
    {
        try
        {
            // Failures are logged and give null, which makes getSearchPath() fall back to the
            // normal path.
            return store_.getCache().CMCacheGetSecurityReference(currObjectID_);
        }
        catch (CMCacheException e)
        {
            CMException cmex = new CMException(e, "cmErrCacheAddRollBack",
                new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.getSearchPath") });

            CMIndications.logException(cmex);
            return null;
        }
    }

    public String getName()
    {
        try
        {
            return store_.getCache().CMCacheGetName(currObjectID_, CMDbStoreCacheUtil.getCacheSearchLocales());
        }
        catch (CMCacheException e)
        {
            CMException cmex = new CMException(e, "cmErrCacheAddRollBack",
                new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.getName") });
            CMIndications.logException(cmex);
        }
        catch (CMException e)
        {
            CMIndications.logException(e);
        }

        return null;
    }

    public void exclude()
    {
        // Only the current slot is cleared; the flag keeps logicalNext() from copying this slot's
        // selection onto the same row's later slots.
        objectsSelected_.clear(currObjectIndex_);
        lastObjectExcluded_ = true;
    }

    public void reset()
    {
        // Closing the result set and transaction comes before trim(), which needs only the query
        // and the selection bits.
        CMDbStoreUtil.safeCloseStatementViaResultSet(rs_ );
        rs_ = null;
        CMDbStore.releaseReadTransaction(rtHandle_);
        rtHandle_ = null;
        trim();
        // From here the reader can only iterate cached ids: rs_ is null, so next() takes the cache
        // branch starting at index 0, and value reads throw.
        currObjectIndex_ = REWIND_POSITION;
        bReset_ = true;
    }

    /**
     * Reset the query results to remove all rows that have been excluded.
     */
    private void trim()
    {
        // Trimming runs at most once; a second call would find objectsSelected_ already null.
        if (bTrimmed_ == true)
        {
            return;
        }

        bTrimmed_ = true;

        // Scans slots from the last to the first and, for each run of unselected slots, calls
        // trimObjects with the run's lowest and highest index. With five slots where 0, 1 and 4
        // are selected, the scan finds slots 3 and 2 unselected and calls trimObjects(2, 3).
        for (int i = selectedObjects_.length; i > 0; i--)
        {
            if (objectsSelected_ == null)
            {
                break;
            }

            if (!objectsSelected_.get(i - 1))
            {
                // maxIdx marks the top of the run; the inner loop moves i down to the run's lowest
                // unselected slot.
                int maxIdx = i - 1;

                while (i > 0 && !objectsSelected_.get(i - 1))
                {
                    i--;
                }

                try
                {
                    // A failed trim of one run is logged, and the scan goes on with the lower
                    // runs.
                    query_.trimObjects(i, maxIdx);
                }
                catch (CMCacheException e)
                {
                    // Ignore, but log
                    CMException cmex = new CMException(e, "cmErrResetResultSet");
                    CMIndications.logException(cmex);
                }

                // A run that reached slot 0 leaves nothing below it to scan.
                if (i == 0)
                {
                    break;
                }
            }
        }

        try
        {
            // The ids are read again so that getObjectIDs() and the cache branch of next() see the
            // trimmed result.
            selectedObjects_ = query_.resultObjects();
        }
        catch (CMCacheException e)
        {
            // Ignore, but log
            CMException cmex = new CMException(e, "cmErrResetResultSet");
            CMIndications.logException(cmex);
        }

        // Dropping the bits ends selection tracking; any later use of logicalNext() or exclude()
        // would have no bit set to work on.
        objectsSelected_ = null;
    }

    /**
     * Move back to before the first record in resultset
     * 
     * @exception com.norbevia.cm.server.CMException
     */
    public void rewind() throws CMException
    {
        try
        {
            // A cursor still on row 1 is not moved back; next() sees REWIND_POSITION with row 1
            // and reuses that row, which also serves forward-only results.
            if (rs_ != null && rs_.getRow() != 1)
            {
                rs_.beforeFirst();
            }

            currObjectIndex_ = REWIND_POSITION;
        }
        catch (SQLException e)
        {
            CMException cmex = new CMException(e, "cmErrResetResultSet");
            throw cmex;
        }
    }

    /**
     * Deletes objects
     */
    public int delete(boolean clearInvalidReferences) throws CMException
    {
        // The store drives the deletion through this reader, using its ids and current state.
        return store_.delete(this, clearInvalidReferences);
    }

    /**
     * Deletes objects
     */
    public int delete2(boolean clearInvalidReferences, Integer maxObjsInTransaction)
        throws CMException
    {
        return store_.delete2(this, clearInvalidReferences, maxObjsInTransaction);
    }

    public void update(List<CMProperty> props, List<Object> values, Map<String, Object> additionalParameters)
        throws CMException
    {
        store_.update(this, props, values, additionalParameters);
    }

    private void getValues() throws CMException
    {
        // Loads the current result row into values_ and the per-row fields. Column 1 holds the
        // object id; property columns start at 2 and are placed by a running offset. After the
        // columns, acquired values and external values fill slots the row left empty.
        int dbPropCount = selectStmt_.getDbPropertyCount();

        int[] columnMap = selectStmt_.getDbPropertyMap();

        CMProperty[] properties = selectStmt_.getProperties();

        if (values_ == null)
        {
            if (dbPropCount > 0)
            {
                values_ = new Object[dbPropCount];
                wasAcquiredSet_ = new BitSet(dbPropCount);
            }
        }
        else
        {
            // Reused arrays are cleared so that no value from the previous row leaks into this
            // one; xor with itself clears every bit.
            for (int i = 0; i < values_.length; i++)
            {
                values_[i] = null;
            }
            wasAcquiredSet_.xor(wasAcquiredSet_);
        }

        try
        {
            // Column 1 is the object id, which fixes the slot index through calculateReferences()
            // before anything else is stored.
            currObjectID_ = rs_.getInt(1);

            calculateReferences();

            /* reset data */
            currPolicies_ = null;
            currUCPolicies_ = null;
            currObjectClass_ = null;
            currExternalProps_ = null;
            currOwner_ = null;
            accManName = null;
            currCreationTime_ = null;
            // State starts at 1 for each row; handleExternalProps() may add bit 2.
            currObjectState_ = 1;
            userCapabilities_ = null;
            userCapabilitiesCalculated_ = false;

            try
            {
                // The class must be known before the columns are read, because the property
                // handlers and the account and namespace rules depend on it.
                int classID = store_.getCache().CMCacheGetClass(currObjectID_);
                currObjectClass_ = (CMDbObjectClass) store_.getObjectClasses().getClassByID(classID);
            }
            catch (CMCacheException classEx)
            {
                throw new CMStoreUnexpected(classEx,"cmStoreUnexpectedNoObjectClass");
            }

            // i is the offset between the property index and its column: column = idx + i. It
            // drops by one for a property that uses no column and grows by columnCount - 1 for one
            // that uses several. For properties A (one column), B (array), C (three columns) and
            // D: A reads column 2, B none, C columns 3 to 5, and D column 6.
            int i = 2;
            String externalID = null;
            int contentLocaleIdx = -1;
            int productLocaleIdx = -1;
            boolean needsName = false;

            int propsize = (properties == null) ? 0 : properties.length;

            for (int idx = 0; idx < propsize; idx++)
            {
                // A name is requested from the external lookup for any NAME or DEFAULTNAME
                // property, except on namespace objects.
                if (propertyIsName(properties[idx]) && currObjectClass_ != CMObjectClass.NAMESPACE)
                {
                    needsName = true;
                }

                if (idx < dbPropCount)
                {
                    // The column map gives the property for this position, and its value is stored
                    // at position idx in values_.
                    CMDbProperty prop = (CMDbProperty) properties[columnMap[idx]];

                    if (prop.columnCount() > 0)
                    {
                        /*
                         * If this property is stored in the DB, as an array then
                         * just pretend its empty for now.
                         */
                        if (prop.isStoredAsArray() &&
                            (!prop.isStoreIDBased() || prop.getMaxOccurs() != 1))
                        {
                            // Arrays are left for getValue() to load later; NAME stays null
                            // because names come from the cache or the external lookup, not from
                            // values_.
                            if (currObjectClass_ != CMObjectClass.ACCOUNT || prop != CMProperty.PARAMETERS)
                            {
                                if (prop != CMProperty.NAME)
                                {
                                    values_[idx] = UNSET;
                                }
                                i--;
                                continue;
                            }

                            /*
                             * Member instances for parameters need to be
                             * retrieved.
                             * 
                             * Do nothing here; do the work later down.
                             */
                            parametersIdx = idx;
                            i--;
                        }
                        else
                        {
                            // The handler reads its columns starting at idx + i and reports
                            // whether the value was acquired, which sets the slot's bit.
                            CMPropertyHandler handler = getPropertyHandler(prop);
                            values_[idx] = handler.getValue(idx + i, rs_);

                            if (handler.isValueAcquired())
                            {
                                wasAcquiredSet_.set(idx);
                            }
                        }

                        // The locale slots are remembered so that handleExternalProps() can
                        // request missing locales from the external source.
                        if (prop == CMProperty.PRODUCTLOCALE)
                        {
                            productLocaleIdx = idx;
                        }
                        else if (prop == CMProperty.CONTENTLOCALE)
                        {
                            contentLocaleIdx = idx;
                        }
                        else if (prop == CMProperty.PARAMETERS && currObjectClass_ == CMObjectClass.ACCOUNT)
                        {
                            parametersIdx = idx;
                            i--;
                        }

                        // Default multilingual properties do not push later columns further,
                        // whatever their column count.
                        if (!prop.isDefaultMultilingualProperty())
                        {
                            i += (prop.columnCount() - 1);
                        }
                    }
                    else
                    {

                        // Properties without columns get a value only for the evalDBPredicate
                        // behaviour, which reads the column at the current offset; any other such
                        // property takes no column.
                        if (prop.getBehaviourName() == "evalDBPredicate")
                        {
                            values_[idx] = CMDbStorePropertySerialization.getColumnByProperty(rs_, (idx + i), prop);
                        }
                        else
                        {
                            values_[idx] = null;
                            i--;
                        }

                    }

                    // Policies, owner and creation time are copied into fields so that the access
                    // checks and URL building can use them without looking up the slot.
                    setPersistedValue(prop, values_[idx]);

                    // Check for external
                    if (prop == CMProperty.ID)
                    {
                        if (values_[idx] != null)
                        {
                            externalID = values_[idx].toString();
                        }
                    }
                }
            }

            // Acquired values are merged after all columns are read, so they can fill slots the
            // row left empty and update policies or owner before the access check in next().
            handleAcquiredProps();

            // The external lookup runs last because it requests only the locales still missing
            // after acquisition and uses the ID read above.
            handleExternalProps(externalID, productLocaleIdx, contentLocaleIdx, needsName );

        }
        catch (SQLException e)
        {
            CMDbStoreExceptionUtil.handleSQLException(store_.getConnection(), e,
                "cmUnexpectedResultProcessingFailure");
        }
    }

    private CMPropertyHandler getPropertyHandler(CMDbProperty prop) throws CMException
    {
        // The acquired-properties handler is created on the first handler request, so
        // handleAcquiredProps() does nothing for results that never asked for one.
        initAcquiredPropertiesHandler();
        return propertyHandlerProvider.getHandler(this.currObjectClass_, prop, this.currObjectID_, this.selectStmt_, this.acquiredProperties_);
    }

    private void initAcquiredPropertiesHandler()
    {
        if (this.acquiredProperties_ == null)
        {
            this.acquiredProperties_ = new CMDbStoreAcquiredPropertiesHandler(this.store_, this.selectStmt_);
        }
    }

    private boolean propertyIsName(CMProperty property)
    {
        return property == CMProperty.NAME || property == CMProperty.DEFAULTNAME;
    }

    /**
     * Fills in the values of external properties for the current object.
     */
    private void handleExternalProps(String externalID, int productLocaleIdx, int contentLocaleIdx, boolean needsName) throws CMException
    {
        // For objects whose class is external and whose id counts as external, asks the external
        // source in one request for the external properties plus any missing locales, account
        // parameters and default name, then copies the answers into values_. Non-external
        // namespaces get a fixed capability list instead.
        int[] columnMap = selectStmt_.getDbPropertyMap();
        CMProperty[] properties = selectStmt_.getProperties();
        int externalPropCount = selectStmt_.getExternalPropertyCount();
        int[] externalProps = selectStmt_.getExternalPropertyMap();

        // If its external (or should be), then make the call to AAA
        if (currObjectClass_.isExternal() == true)
        {
            // Calculate the CAMID
            if (externalID == null)
            {
                // Without an ID column value, the id is derived from the object's search path; if
                // that yields null, nothing further is done.
                externalID = CMCAMIDHelper.CAMIDFromSearchPath(getSearchPath());
            }

            // If that called worked, then externalize
            if (externalID != null && CMCAMIDHelper.CAMIDIsExternal(externalID) == true)
            {
                // Bit 2 in the state marks the object as externalized; getState() exposes it.
                currObjectState_ |= 2;

                if ((CMCAMIDHelper.isOpenIDNamespaceObject(externalID))  &&
                    (currObjectClass_ != CMObjectClass.NAMESPACE))
                {
                    /*
                     * For openID we will make the call to lookup that user, but
                     * not for the namespace
                     */

                    if (externalID.equals(CMExecutionContext.get().getCurrentUser()) == false)
                    {
                        return;
                    }
                }

                // Account parameters come from the external source only when the row recorded a
                // parameters slot.
                boolean needParamFromExt = parametersIdx != -1 && currObjectClass_ == CMObjectClass.ACCOUNT;

                // The lookup is skipped when there is nothing to request: no external properties,
                // no missing locale and no parameters slot.
                if (externalPropCount > 0 || needLocales(productLocaleIdx, contentLocaleIdx) || parametersIdx != -1)
                {
                    // getNumberSearchProps(), getExternProps() and populateValues() must use the
                    // same conditions in the same order: external properties, product locale,
                    // content locale, parameters, name. Reply positions are matched by index, so a
                    // change in one must be made in all three.
                    int numSearchProps = getNumberSearchProps(productLocaleIdx, contentLocaleIdx, needsName, externalPropCount, needParamFromExt);

                    CMProperty[] externProps = getExternProps(productLocaleIdx, contentLocaleIdx, needsName, columnMap, properties, externalPropCount, externalProps, needParamFromExt, numSearchProps);

                    // Building the document performs the external request, and populateValues()
                    // reads its answers by position.
                    currExternalProps_ = new CMAAAObjectPropertiesDoc(currObjectClass_, externalID, externProps);
                    populateValues(productLocaleIdx, contentLocaleIdx, needsName, externalPropCount, externalProps, needParamFromExt);
                }
            }
            else if (externalID != null)
            {

                /*
                 * Not external. This will rarely happen, except for default
                 * dirs
                 */

                if (currObjectClass_ == CMObjectClass.NAMESPACE)
                {
                    // Capabilities for such a namespace are a fixed list of four operations; other
                    // external properties stay as the row left them.
                    if (externalPropCount > 0)
                    {
                        CMProperty[] externProps = new CMProperty[externalPropCount];

                        for (int k = 0; k < externalPropCount; k++)
                        {
                            externProps[k] = properties[columnMap[externalProps[k] ]];

                            if (externProps[k] == CMProperty.CAPABILITIES)
                            {
                                CMDbStoreStringArray cogCaps = new CMDbStoreStringArray();

                                cogCaps.add("contains");
                                cogCaps.add("equals");
                                cogCaps.add("startsWith");
                                cogCaps.add("sort");

                                values_[externalProps[k] ] = cogCaps;
                            }
                        }
                    }
                }
            }
        }

    }

    private CMProperty[] getExternProps(int productLocaleIdx, int contentLocaleIdx, boolean needsName, int[] columnMap, CMProperty[] properties, int externalPropCount, int[] externalProps, boolean needParamFromExt, int numSearchProps)
    {
        int j;
        // Example: two external properties, a missing product locale and a needed name give four
        // entries: the two properties, then PRODUCTLOCALE, then DEFAULTNAME.
        CMProperty[] externProps = new CMProperty[numSearchProps];

        for (j = 0; j < externalPropCount; j++)
        {
            externProps[j] = properties[columnMap[externalProps[j] ]];
        }

        // A locale is requested only when its slot exists and neither the row nor acquisition
        // filled it.
        if (productLocaleIdx != -1 && values_[productLocaleIdx] == null)
            externProps[j++] = CMProperty.PRODUCTLOCALE;

        if (contentLocaleIdx != -1 && values_[contentLocaleIdx] == null)
            externProps[j++] = CMProperty.CONTENTLOCALE;

        if (needParamFromExt == true)
            externProps[j++] = CMProperty.PARAMETERS;

        if (needsName == true)
            externProps[j++] = CMProperty.DEFAULTNAME;

        return externProps;
    }

    private boolean needLocales(int productLocaleIdx, int contentLocaleIdx)
    {
        // True when either locale slot exists and is still empty.
        boolean needLocales = false;

        if ((productLocaleIdx != -1 && values_[productLocaleIdx] == null) ||
                (contentLocaleIdx != -1 && values_[contentLocaleIdx] == null))
        {
            needLocales = true;
        }
        return needLocales;
    }

    private void populateValues(int productLocaleIdx, int contentLocaleIdx, boolean needsName, int externalPropCount, int[] externalProps, boolean needParamFromExt)
    {
        int j1;
        // External answers that are present overwrite the row's values unless the property is
        // marked modifiable.
        for (j1 = 0; j1 < externalPropCount; j1++)
        {
            if (currExternalProps_.hasProperty(j1) == true)
            {
                if (currExternalProps_.isModifyableProperty(j1) == false)
                    values_[externalProps[j1] ] = currExternalProps_.getValue(j1);
            }
        }

        // j1 continues from the last external property, following the order in which
        // getExternProps() appended the extra requests.
        if (productLocaleIdx != -1 && values_[productLocaleIdx] == null)
        {
            values_[productLocaleIdx] = currExternalProps_.getValue(j1++);
            wasAcquiredSet_.set(productLocaleIdx);
            wasAcquired_ = true;
        }

        if (contentLocaleIdx != -1 && values_[contentLocaleIdx] == null)
        {
            values_[contentLocaleIdx] = currExternalProps_.getValue(j1++);
            wasAcquiredSet_.set(contentLocaleIdx);
            wasAcquired_ = true;
        }

        if (needParamFromExt == true)
        {
            values_[parametersIdx] = currExternalProps_.getValue(j1++);
        }

        if (needsName == true)
        {
            // The name is kept aside in accManName rather than stored in values_, since NAME and
            // DEFAULTNAME read it there.
            accManName = (CMDbStoreString) currExternalProps_.getValue(j1++);
        }
    }

    private int getNumberSearchProps(int productLocaleIdx, int contentLocaleIdx, boolean needsName, int externalPropCount, boolean needParamFromExt)
    {
        // Counts the external properties plus one for each extra request that getExternProps()
        // will append.
        int numSearchProps = externalPropCount;

        if (productLocaleIdx != -1 && values_[productLocaleIdx] == null)
            numSearchProps++;

        if (contentLocaleIdx != -1 && values_[contentLocaleIdx] == null)
            numSearchProps++;

        if (needParamFromExt == true)
            numSearchProps++;

        if (needsName == true)
            numSearchProps++;

        return numSearchProps;
    }

    private void handleAcquiredProps() throws CMException, CMStoreUnexpected
    {
        // No handler was created while reading the row, so there is nothing to acquire.
        if (this.acquiredProperties_ == null)
        {
            return;
        }
        // The handler fills values_ and wasAcquiredSet_ for this object and returns the acquired
        // values by property, which then update policies, owner or creation time.
        HashMap<CMProperty,CMDbStoreAcquiredValue> props = this.acquiredProperties_.
            populateAcquiredValues(this.currObjectID_, this.values_, this.wasAcquiredSet_);
        if (props != null)
        {
            Iterator<CMProperty> iter = props.keySet().iterator();
            while (iter.hasNext())
            {
                CMProperty prop = iter.next();
                this.setPersistedValue(prop, props.get(prop).getValue());

            }
        }
    }

    /**
     * Keeps the policies, owner and creation time of the current object.
     */
    private void setPersistedValue(CMProperty prop, Object value) throws CMStoreUnexpected
    {
        // Null values leave the earlier field contents in place; getValues() has already reset
        // those fields for the row.
        if (value == null)
        {
            return;
        }

        if (prop == CMProperty.USERCAPABILITYPOLICIES)
        {
            currUCPolicies_ = (byte[]) value;
        }
        else if (prop == CMProperty.POLICIES)
        {
            currPolicies_ = (byte[]) value;
        }
        else if (prop == CMProperty.OWNER)
        {
            CMBaseClassArray arr = (CMBaseClassArray) value;
            // Only the first owner reference is kept.
            currOwner_ = (CMDbStoreObjectReference) arr.getItem(0);
        }
        else if (prop == CMProperty.CREATIONTIME)
        {
            String dateString = value.toString();
            try
            {
                // A creation time that cannot be parsed fails the row with the class and property
                // named in the error.
                currCreationTime_ = DateUtils.parse(dateString);
            }
            catch (Exception ex)
            {
                throw new CMStoreUnexpected(new CMException(new CMException(ex, "cmBadDateProp",
                    new CMException.Parm[] { new CMException.Parm("Value", dateString) }), "cmFailReadProp",
                    new CMException.Parm[] {
                    new CMException.Parm("Class",
                        currObjectClass_ == null ? "Unknown Class" : currObjectClass_
                            .getName()),
                    new CMException.Parm("Property", CMProperty.CREATIONTIME.getName()) }),
                    "cmUnexpectedResultProcessingFailure");
            }
        }
    }

    public boolean hasPermission(String permission)
    {
        // Permission results belong to the last checked row and are not available after reset().
        if (bReset_)
        {
            throw new IllegalStateException();
        }

        return securityHandler_.hasPermission(permission);
    }

    /**
     * Returns true if the external property exists
     */
    public boolean hasExternalProperty(CMProperty property)
    {
        if (bReset_)
        {
            throw new IllegalStateException();
        }

        int[] columnMap = selectStmt_.getDbPropertyMap();
        CMProperty[] properties = selectStmt_.getProperties();
        int externalPropCount = selectStmt_.getExternalPropertyCount();
        int[] externalProperties = selectStmt_.getExternalPropertyMap();

        // Check its indeed external
        if (property.isExternal() == false)
        {
            throw new IllegalStateException("hasExternalProperty called for a non external property");
        }

        // Figure out the index
        int i;
        // Finds the property's position in the external request; that position is also its index
        // in currExternalProps_.
        for (i = 0; i < externalPropCount; i++)
        {
            if (properties[columnMap[externalProperties[i]]] == property) break;
        }

        // Made the call yet?
        if (i == externalPropCount || currExternalProps_ == null)
        {
            // A property that was not requested, or a row with no external lookup, counts as
            // absent.
            return false;
        }

        return (currExternalProps_.getValue(i) != null);
    }

    /**
     * Returns the objects current state
     */
    public int getState()
    {
        if (bReset_)
        {
            throw new IllegalStateException();
        }

        return currObjectState_;
    }

    /**
     * Internally get the ID's references
     */
    private void calculateReferences()
    {
        // binarySearch requires selectedObjects_ sorted ascending; an id that is not present gives
        // a negative index.
        currObjectIndex_ = Arrays.binarySearch(selectedObjects_, currObjectID_);
    }

    public CMStoreQueryResults move(int parent_objid, String sNewFileName) throws CMException
    {
        // The move works on the whole query, not just the current object.
        return store_.move(query_, parent_objid, sNewFileName);
    }

    public CMCacheQueryInstance getQuery()
    {
        return query_;
    }

    public CMCacheQueryInstance getQuery(boolean remove)
    {
        // Hands the query to the caller: with query_ null, release() no longer releases it, so the
        // caller owns it from then on.
        CMCacheQueryInstance ret = query_;
        query_ = null;
        return ret;
    }

    public CMObjectClass getObjectClass()
    {
        return currObjectClass_;
    }

    public void setIsMembershipQuery()
    {
        // References become search paths only while a static request is executing.
        this.bReturnReferencesAsSearchPath_ = CMExecutionContext.get().executingStaticRequest();
    }

    public void setIsCAMInternal(boolean camInternal)
    {
        this.bReturnReferencesAsSearchPath_ = camInternal;
    }

    private void calculateUserCapabilitiesOnObj(CMProperty prop)
    {
        // Computed once per row; getValues() clears the flag for each new row.
        if (userCapabilitiesCalculated_)
        {
            return;
        }

        // Only capabilities whose component is supported are checked, so result positions match
        // this list, not the property's full enum list.
        ArrayList<String> capabilities = new ArrayList<>();
        for (String capability: prop.getSupportedEnumValues())
        {
            if (ComponentDependentCapabilities.isCapabilitySupported(capability))
                capabilities.add(capability);
        }

        int[] ucPoliciesResult = null;
        CMExecutionContext context = CMExecutionContext.get();

        // Static requests, administrators, owners of the object and objects in the user's own
        // folder get every capability without a policy check.
        boolean bGrantAll = context.executingStaticRequest() || context.getCurrentUserIsAdministrator();

        if (!bGrantAll) bGrantAll = securityHandler_.isCurrentUserOwnerOf(currObjectID_);

        if (!bGrantAll) bGrantAll = isMyFolders(context);

        if (bGrantAll)
        {
            // Without grant-all, capabilities are checked against the row's capability policies;
            // with no such policies, the list stays empty.
            ucPoliciesResult = AznUtil.getAllGrantedResults(capabilities);
        }
        else if (currUCPolicies_ != null)
        {
            try
            {
                AznUtil azn = new AznUtil(store_.getAAA(), context.getAccManPassportID(), context.getCAMAdditionalInfo());
                // A failed check is logged, and the user gets no capabilities for this object.
                ucPoliciesResult = azn.bulkCheckAccess(currUCPolicies_, capabilities, false);
            }
            catch (AAAException ex)
            {
                CMIndications.logException(ex);
            }
        }

        // Example: capabilities [a, b, c] with results [0, 1, 0] give a and c.
        userCapabilities_ = new CMDbStoreUserCapabilities(capabilities.size());

        // ucPoliciesResult holds one result per capability; keep only the granted ones (0)
        if (ucPoliciesResult != null)
        {
            for (int j = 0; j < ucPoliciesResult.length; j++)
            {
                if (ucPoliciesResult[j] == 0)
                {
                    userCapabilities_.add(capabilities.get(j));
                }
            }
            // The flag is set only when results exist, so an empty outcome is computed again on
            // the next read.
            userCapabilitiesCalculated_ = true;
        }
    }

    /**
     * Checks that the object is in the <user>/My folders directory.
     * @return True if My Folders, False otherwise
     */
    private boolean isMyFolders(CMExecutionContext context)
    {
        try
        {
            // Objects with two or fewer ancestors can never qualify.
            CMAncestors ancestors = store_.getCache().getAncestors(currObjectID_);

            if (ancestors == null || ancestors.getSize() <= 2)
            {
                return false;
            }

            // first object class will be a directory
            if (!"directory".equals(ancestors.getObjectClass(0)))
            {
                return false;
            }

            // Only the first account ancestor is compared with the current user's search path; any
            // later account is ignored.
            for (int i=1; i<ancestors.getSize(); i++)
            {
                // go looking for the first account
                if ("account".equals(ancestors.getObjectClass(i)))
                {
                    // and see if it is my search path
                    return ancestors.getSearchPath(i).equals(context.getCurrentUserSearchPath());
                }
            }
        }
        catch (CMException e)
        {
            CMIndications.logException(e);
        }

        // didn't find the current user in the ancestor anywhere
        return false;
    }

    private CMDbStoreUserCapabilities calculateEffectiveCapabilities(int size) throws CMException
    {
        // The result is the row's capabilities that the current user also holds; with none on the
        // row, an empty set of the given size is returned.
        CMDbStoreUserCapabilities ret = new CMDbStoreUserCapabilities(size);

        if (userCapabilities_ == null || userCapabilities_.getSize() == 0)
        {
            return ret;
        }

        ExtendedUserCapabilities userCaps = CMExecutionContext.get().getUserCapabilities();

        for (String s : userCapabilities_.items())
        {
            if (userCaps.hasCapability(s))
            {
                ret.add(s);
            }
        }
        return ret;
    }

    public int getDefaultOutput(int[] supportedFormats) throws CMException
    {
        // Uses the permissions granted on the last checked row and the current slot index.
        return CMDbStoreDefaultOutput.getDefaultOutput(query_,
                securityHandler_.getGrantedPermissions(), currObjectIndex_, supportedFormats);
    }

    @Override
    public CMStore getStore() {
        return store_;
    }
}
