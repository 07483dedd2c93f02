/*
 * Keeps an in-memory tree of content-store objects, one CacheEntry per integer id, and answers
 * lookups, names, search paths, property reads and property updates from it. The init methods
 * rebuild the tree from the database, either from one ordered result set or through CacheLoader,
 * and then mark the Norbevia namespace subtree. Type checks read the CLSID fields that
 * initClassesTable fills, and rows in locale 0 use the locales set by initSystemLocales, so both
 * feed the load. Entries link to their parents by id, with stub entries standing in for parents
 * not yet loaded. The free list, the store-id map and the quick-lookup property caches index the
 * same entries by other keys. Names of external objects can come from AccMan through a SOAP
 * search, and path queries get integer handles that are allocated and released under readSync.
 */
package com.norbevia.cm.cache;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.cache.entry.AbstractCacheEntry;
import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.cache.entry.CacheEntryFactory;
import com.norbevia.cm.cache.entry.StubCacheEntry;
import com.norbevia.cm.cache.query.CacheEntryFilter;
import com.norbevia.cm.cache.query.CacheQueryCache;
import com.norbevia.cm.cache.query.ICacheQuery;
import com.norbevia.cm.cache.query.QueryObjectID_List;
import com.norbevia.cm.cache.query.QueryPathStep;
import com.norbevia.cm.cache.storeid.CacheStoreId;
import com.norbevia.cm.cache.storeid.StoreIDMap;
import com.norbevia.cm.cam.AAAProvider;
import com.norbevia.cm.cam.AAAProvider_OpenIDProxy;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.CMLockManager;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.locking.LockHandlerJavaImpl;
import com.norbevia.cm.multitenancy.MultiTenancyUtils;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheCallbacks;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMEnvironment;
import com.norbevia.cm.util.StringUtils;
import com.norbevia.cm.util.csv.CSVWriter;
import com.norbevia.cmutils.collections.TraverseOrder;
import com.norbevia.cmutils.date.DateUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the default implementation for ICache. This class maintains
 * information in memory for the various cm objects in the db. This is intended
 * to make it easier for us to perform various high level operations.
 */
public class Cache implements ICache
{
    /**
     * JDBC column positions, counted from 1, read by initClassesTable: the class id is in column 1
     * and the class name in column 2.
     */
    private static final int CLASSES_RESULTSET_COLUMN_ID = 1;
    private static final int CLASSES_RESULTSET_COLUMN_NAME = 2;

    /**
     * Column positions, counted from 1, of the object result set read by init(CMCacheCallbacks,
     * ResultSet). Each row carries one name and its locale together with the object-wide
     * attributes, so an object with several names spans several consecutive rows.
     */
    public static final int INIT_RESULTSET_COLUMN_CMID = 1;
    public static final int INIT_RESULTSET_COLUMN_PCMID = 2;
    public static final int INIT_RESULTSET_COLUMN_NAME = 3;
    public static final int INIT_RESULTSET_COLUMN_LOCALEID = 4;
    public static final int INIT_RESULTSET_COLUMN_CLASSID = 5;
    public static final int INIT_RESULTSET_COLUMN_SHORTCUT = 6;
    public static final int INIT_RESULTSET_COLUMN_HASSECURITY = 7;
    public static final int INIT_RESULTSET_COLUMN_HASRECIPIENTS = 8;
    public static final int INIT_RESULTSET_COLUMN_DISABLED = 9;
    public static final int INIT_RESULTSET_COLUMN_CAMID = 10;
    public static final int INIT_RESULTSET_COLUMN_HASCREDNAMSPACES = 11;
    public static final int INIT_RESULTSET_COLUMN_LOCALE = 12;
    public static final int INIT_RESULTSET_COLUMN_FORMAT = 13;
    public static final int INIT_RESULTSET_COLUMN_HASMESSAGE = 14;
    public static final int INIT_RESULTSET_COLUMN_DEPLOYMENTUSAGE = 15;
    public static final int INIT_RESULTSET_COLUMN_HASRECIPIENTSEMAIL = 16;
    public static final int INIT_RESULTSET_COLUMN_STOREID = 17;
    public static final int INIT_RESULTSET_COLUMN_OWNER = 18;
    public static final int INIT_RESULTSET_COLUMN_VERSION = 19;
    public static final int INIT_RESULTSET_COLUMN_TENANTID = 20;

    // ----------------------------------------------------------------------
    // clsid
    // ----------------------------------------------------------------------
    public static class CLSID
    {
        /**
         * Filled through reflection by addClassMapping. A class-table row whose name exactly
         * equals a field name, such as account, writes that row's id into the field. Until
         * initClassesTable has run, every field holds the int default 0, so entryTypeMatches and
         * the other type tests compare entry types against 0.
         */
        public static int account;
        public static int dispatcher;
        public static int schedule;
        public static int history;
        public static int genericDocument;
        public static int namespace;
        public static int dataSource;
        public static int dataSourceCredential;
        public static int group;
        public static int role;
        public static int distributionList;
        public static int contact;
        public static int output;
        public static int deploymentDetail;
        public static int dataSourceSignon;
        public static int credential;
        public static int dataSourceConnection;
    }

    /**
     * The quick-lookup value that marks the Norbevia namespace entry. It can be replaced through
     * setNorbeviaNSGuid, and the replacement is static, so it applies to every Cache instance.
     */
    private static String symNorbeviaNSGuid = ":";

    /**
     * Set by either init method when a non-null callbacks object is passed, or by
     * setCMCacheCallbacks. The owner check, the last-function lookup and the AccMan passport
     * lookup all go through it, so those paths need it to be set.
     */
    private CMCacheCallbacks cmCallbacks;

    /**
     * Maps integer query handles to query objects. Allocation and release run under readSync, and
     * initData replaces this with a fresh instance on every reload, which drops all handles issued
     * before.
     */
    private CacheQueryCache queryCache;

    // map of StoreID to CacheEntry- updated internally by SetStoreID and
    // DeleteObject
    private final StoreIDMap storeIdMap;

    // allows us to examine looked-up entries to determine if the entry is the
    // last child of a parent
    private LastEntryCache lastEntryCache;

    // used as a sync object to guard the allocation of the query handle
    private final Object readSync = new Object();

    // identifies which ids are in use
    private CacheFreeList freeList;

    /**
     * Filled together with classNameToId by addClassMapping and cleared by initClassesTable.
     * getClassName reads this map and returns null for an unknown id.
     */
    private Map<Integer, String> classIdToName;

    /**
     * Reverse of classIdToName, read by getSpecialClassId, which returns -1 for a name it does not
     * hold.
     */
    private Map<String, Integer> classNameToId;

    /*
     * Localization related data
     */
    /** internal format name and char format for the default locale. */
    public final int[] defaultLocale = new int[2];

    /**
     * Named ids such as "NorbeviaNamespaceID" and "CAMLocaleID". A missing name reads back as -1
     * through getSpecialId.
     */
    private final Map<String, Integer> specialIDs = new HashMap<String, Integer>();

    /** Handle to acting access man. */
    private AAAProvider aaa;

    /**
     * Built once in the constructor and handed out by getLockManager. Unlike the index and the
     * free list, initData does not replace it on a reload.
     */
    private final ICMLockManager lockManager;

    /**
     * One lookup table per CachedProperty. setQuickLookupValue creates a table on first use and
     * quickLookup reads from it. Reloads leave these tables in place.
     */
    private final Map<CachedProperty, PropertyCache> propertyCaches = new HashMap<CachedProperty, PropertyCache>();

    /**
     * Maps an object id to its entry, and a slot set to null means the id is gone. Package-private
     * so other classes in this package can reach it directly. initData replaces it with a new
     * index sized 1000 on each load.
     */
    CacheIndex cacheIndex;

    /**
     * Returned unchanged by getLockCounts; nothing in this class resets or updates it.
     */
    private CacheLockCounts lockCounts_ = new CacheLockCounts();

    /**
     * Builds both full and stub entries for this cache. initData creates and initializes a new
     * factory before each load.
     */
    CacheEntryFactory entryFactory;

    /**
     * True only while a load runs: each init method sets it from the multitenancy setting at the
     * start and clears it after the Norbevia namespace pass. ignoreInvalidTenantContainment reads
     * it together with the execution context's repair flag.
     */
    private boolean ignoreInvalidTenantContainment;
    
    /**
     * A single generator per cache, returned as is by getUniqueNameGenerator.
     */
    private UniqueNameGenerator uniqueNameGenerator;
    
    // map of CacheEntry properties to pluggable implementations
    private Map<Integer, CachedProperty> cachedPropertyMap = createCachedPropertyMap();
    
    /**
     * Creates empty structures only, with a free list capacity of 10000000 and a store-id map
     * capacity of 1024. The AccMan provider is taken from the static CMServlet.AAA at this point.
     * No entries exist until an init method runs, and init swaps the index, free list, query cache
     * and entry factory for new instances through initData.
     */
    public Cache()
    {
        classIdToName = new HashMap<Integer, String>();
        classNameToId = new HashMap<String, Integer>();

        cacheIndex = new CacheIndex();

        queryCache = new CacheQueryCache( AdvancedSettings.CMCACHE_QUERYCACHE_FREELIST_SIZE );

        freeList = new CacheFreeList(10000000l);

        storeIdMap = new StoreIDMap(1024);
        lastEntryCache = new LastEntryCache();

        aaa = CMServlet.AAA;
        lockManager = new CMLockManager( new LockHandlerJavaImpl() );

        entryFactory = new CacheEntryFactory( this );
        uniqueNameGenerator = new UniqueNameGenerator();
    }

    /**
     * Puts the entry into the slot for its own id and replaces whatever was there, including a
     * stub that was waiting for the same id.
     */
    private void addCacheEntry( CacheEntry entry )
    {
        cacheIndex.set( entry.getObjectId(), entry );
    }

    @Override
    public CMCacheCallbacks getCMCallbacks()
    {
        return cmCallbacks;
    }

    /**
     * Overload for tenant 0, used where no tenant is known.
     */
    protected CacheEntry createObjectWithId( String objName, int defaultLocale,
            int id, int type )
    {
        return createObjectWithId( 0, objName, defaultLocale, id, type );
    }

    /**
     * Builds an entry through the factory with one name in the given locale and indexes it under
     * id. Marking the id as used in the free list and linking the entry to a parent are left to
     * the callers.
     */
    public CacheEntry createObjectWithId( int tenantId, String objName,
            int defaultLocale, int id, int type )
    {
        CacheEntry e = entryFactory.createCacheEntry( tenantId, id, type,
                new CacheEntryFactory.CacheEntryName( objName, defaultLocale ) );
        addCacheEntry( e );
        return e;
    }

    /**
     * Creates and places this entry in the data structures (cacheIndex,
     * parents, etc).
     *
     * @return the new entry
     */
    CacheEntry createEntry( int tenantId, int id, int type )
    {
        // Marks this exact id as used before the entry exists, so the free list and the index
        // agree on which ids are taken. The entry starts with an empty name in locale 0.
        freeList.allocateBlock( id );
        return createObjectWithId( tenantId, "", 0, id, type );
    }

    /**
     * A stub holds the place of a parent that has not been loaded yet. linkObject creates one when
     * a child arrives first. addObject later replaces the stub with the real entry and moves the
     * stub's children across.
     */
    public CacheEntry createStubObjectWithId( int id )
    {
        CacheEntry e = entryFactory.createStubCacheEntry( this, id );
        addCacheEntry( e );
        return e;
    }

    /**
     * Moves an entry to a new slot. The old slot is cleared unless oldId is -1, and the entry is
     * then stored under its current getObjectId(), so the entry must already carry its new id when
     * this is called.
     */
    @Override
    public void changeEntryId( int oldId, CacheEntry entry )
    {
        if ( oldId != -1 )
        {
            cacheIndex.set( oldId, null );
        }
        addCacheEntry( entry );
    }

    /**
     * Called for each row of a load that starts an object. The id is taken exactly as given, and
     * one of three cases follows. With no entry yet, a new one is created. If a stub was left by
     * an earlier child, a real entry replaces it and adopts the stub's children. If a full entry
     * exists, it only gains another name in this locale.
     */
    protected CacheEntry addObject( int tenantId, int symbol, int parent, String name,
            int locale, boolean recips, int objClass, boolean hasSecurity,
            Boolean disabled, String shortcut, boolean credNamespaceExist,
            int outputLocale, int outputFormat, boolean hasRecipientsEmail )
    {
        CCacheLog.getGlobalCCacheLog().logJavaMsg2IntsAndString(
                "cmCacheAddObject", "ID", symbol, "ParentID", parent, "Name",
                name );

        freeList.allocateBlock( symbol );
        CacheEntry entry = getObjectWithId( symbol );

        if ( entry == null )
        {
            entry = createObjectWithId( tenantId, name, locale, symbol, objClass );
        }
        else if ( entry instanceof StubCacheEntry )
        {
            CacheEntry stubParent = entry;

            entry = createObjectWithId( tenantId, name, locale, symbol, objClass );
            entry.adoptChildren( stubParent );
        }
        else
        {
            entry.addName( name, locale );
        }

        // A non-null shortcut becomes the entry's quick-lookup value. Entries of the four listed
        // classes, and entries whose CAMID CacheUtils reports as time based, keep hasExID false,
        // so their names are never fetched from AccMan.
        if ( null != shortcut )
        {
            entry.setCachedPropertyValue( shortcut );

            // Norbevia namespaces and universally unique objects don't have an external
            // ID (or quicklookup string).  Only set the external ID flag for those that don't match.
            if ( !entryTypeMatches( entry, CLSID.dispatcher, CLSID.schedule,
                    CLSID.history, CLSID.genericDocument )
                    && !CacheUtils.isTimeBasedCamId( shortcut ) )
                entry.setHasExID( true );

            // if this entry is the NS namespace, mark the CacheID and set the 
            // NS attributes
            if ( entry.matchesQuickLookupProperty( symNorbeviaNSGuid ) )
            {
                entry.setInNorbeviaNS( true );
                putSpecialId( "NorbeviaNamespaceID", symbol );
            }
        }

        entry.setHasRecipients(recips);
        entry.setHasRecipientsEmail(hasRecipientsEmail);
        entry.setDisabled( disabled );
        entry.setHasSecurity( hasSecurity );
        entry.setHasCredNamespace( credNamespaceExist );
        
      //If we are here, its cmlocale. So set the specific output locale if it exist. Otherwise cmlocale is ok too.
        entry.setOutputFormat(outputFormat);
        // An output locale of 0 means none was stored for this object, so the locale the entry
        // already has is kept.
        if( 0 != outputLocale )
        {
            entry.setLocale(outputLocale);
        }
        
        // Id 0 is the root and is never linked under a parent. Every other entry goes through
        // linkObject, which creates a stub parent when needed and then derives the namespace flag
        // and the group or role security reference from the new parent.
        if ( 0 != symbol )
            linkObject( symbol, parent, false, shortcut );

        CCacheLog.getGlobalCCacheLog().logJavaMsgInt( "cmCacheEndAddObject",
                "ID", symbol );

        return entry;
    }

    /**
     * readSync guards both allocateQuery here and the free and delete in releaseQueryHandle, so
     * the query cache's handle table is never changed by two threads at once. The handle is logged
     * after the lock is released.
     */
    @Override
    public int allocateQueryHandle()
    {
        int handle = -1;
        CCacheLog.getGlobalCCacheLog().logJavaMsg( "cmCacheAllocateQuery" );
        synchronized ( readSync )
        {
            // allocate a handle and fetch a query
            handle = queryCache.allocateQuery();
        }

        CCacheLog.getGlobalCCacheLog().logJavaMsgInt(
                "cmCacheEndAllocateQuery", "Handle", handle );

        return handle;
    }

    /**
     * A read session is just a query handle. endCacheRead does nothing, and the handle is freed
     * through releaseQueryHandle.
     */
    @Override
    public int beginCacheRead()
    {
        return allocateQueryHandle();
    }

    /**
     * Builds "::" + id + ":" + hex timestamp in upper case. ~0 is the int -1, which widens to a
     * long with all bits set, so the mask keeps every bit and the int cast alone keeps the low 32
     * bits. The high word is written only when it is positive. Example: id 7 and creationTime
     * 0x0000_0001_0000_002A give hi32 1 and low32 0x2A, so the result is "::7:12A". Neither word
     * is zero-padded.
     */
    @Override
    public String createSecurityRef( int id, long creationTime )
    {
        StringBuffer buffer = new StringBuffer();

        int hi32 = (int) (creationTime >> 32);
        int low32 = (int) (creationTime & ~0);

        buffer.append( "::" );
        buffer.append( id );
        buffer.append( ":" );

        if ( 0 < hi32 )
            buffer.append( Integer.toHexString( hi32 ).toUpperCase() );

        buffer.append( Integer.toHexString( low32 ).toUpperCase() );

        return buffer.toString();
    }

    /**
     * Empties the index and the free list in place. Both init methods call initData right after
     * this, which swaps in new instances anyway and also clears the store-id map.
     */
    @Override
    public void clearData()
    {
        cacheIndex.clear();
        freeList.clear();
    }

    /**
     * Replaces the structures that belong to one load: a new index, a free list sized
     * Integer.MAX_VALUE, the cleared store-id map, a new query cache, and a new entry factory that
     * is initialized here. Special ids, the class maps, the property caches, the last-entry cache
     * and the lock manager are kept as they were.
     */
    protected void initData()
    {
        cacheIndex = new CacheIndex( 1000 );
        freeList = new CacheFreeList( 2147483647L );
        storeIdMap.clear();
        
        queryCache = new CacheQueryCache( AdvancedSettings.CMCACHE_QUERYCACHE_FREELIST_SIZE );

        entryFactory = new CacheEntryFactory( this );
        entryFactory.initialize();
    }

    /**
     * Linear scan over the given class ids. It returns false when no types are given. Before the
     * class table is loaded, every CLSID value is 0.
     */
    private boolean entryTypeMatches( CacheEntry entry, int... currentTypes )
    {
        int entryType = entry.getType();
        for ( int i = 0; i < currentTypes.length; i++ )
        {
            if ( entryType == currentTypes[i] )
                return true;
        }
        return false;
    }

    /**
     * Allocates the next free id, creates an entry there and returns the id. The entry is not
     * linked to any parent here. All of the work runs under getLockMutex, so the id allocation and
     * the indexing happen as one step for every other holder of that mutex, such as dump.
     */
    @Override
    public int createObject( int tenantId, String name, int defaultLocale,
            boolean hasRecipients, int objClass, boolean hasSecurity,
            Boolean disabled, String shortcut, boolean credNamespaceExists,
            int outputLocale, int outputFormat, boolean hasRecipientsEmail,
            boolean isInNorbeviaNS )
    {
        CCacheLog.getGlobalCCacheLog().logJavaMsgString( "cmCacheCreateObjectBegin",
                "ObjectName", name );

        int symbol;

        synchronized ( getLockMutex() )
        {
            symbol = freeList.allocateBlock();
            CCacheLog.getGlobalCCacheLog().logJavaMsgInt( "cmCacheAllocateID",
                    "ObjectID", symbol );

            CCacheLog.getGlobalCCacheLog().logJavaMsg( "cmCacheObtainedSymbol" );

            CacheEntry entry = createObjectWithId( tenantId, name, defaultLocale, symbol, objClass );

            CCacheLog.getGlobalCCacheLog().logJavaMsgInt( "cmCacheSetEntryType",
                    "Type", objClass );

            if ( null != shortcut )
            {
                // set the CAMID if provided

                entry.setCachedPropertyValue( shortcut );
                if ( !entryTypeMatches( entry, CLSID.dispatcher, CLSID.schedule,
                        CLSID.history, CLSID.genericDocument )
                        && !CacheUtils.isTimeBasedCamId( shortcut ) )
                    entry.setHasExID( true );
                // The Norbevia namespace check here compares strings ignoring case. addObject
                // instead asks the entry to match its quick-lookup value.
                if ( shortcut.equalsIgnoreCase( symNorbeviaNSGuid ) )
                {
                    entry.setInNorbeviaNS( true );

                    putSpecialId( "NorbeviaNamespaceID", symbol );
                }
            }

            entry.setHasRecipients( hasRecipients );
            entry.setHasRecipientsEmail( hasRecipientsEmail );
            entry.setDisabled( disabled );
            
            CCacheLog.getGlobalCCacheLog().logJavaMsgString(
                    "cmCacheSetHasSecurity", "HasSecurity",
                    hasSecurity ? "TRUE" : "FALSE" );
            
            entry.setHasSecurity(hasSecurity);
            entry.setHasCredNamespace(credNamespaceExists);
            
            entry.setOutputFormat(outputFormat);
            if( 0 != outputLocale )
            {
                entry.setLocale(outputLocale);
            }
            
            // This parameter can only set the namespace flag and never clears a flag already set
            // by the CAMID match above.
            if ( isInNorbeviaNS )
            {
                entry.setInNorbeviaNS(true);
            }
            // A new object starts with owner -2, which differs from the -1 that init stores when a
            // row has no owner. It also starts with no policy child and no burst children.
            entry.setOwner( -2 );
            entry.setHasChildWithPolicy(false);
            entry.setHasBurstChildren(false);
            entry.setHasBurstChildrenOnly(false);

            CCacheLog.getGlobalCCacheLog().logJavaMsgStringAndInt(
                    "cmCacheCreateObjectEnd", "Name", name, "ID", symbol );
        }

        return symbol;
    }

    /**
     * Delegates to the callbacks. A checked CMException is rethrown unchecked, so callers such as
     * hasTraverseAccess need no throws clause.
     */
    @Override
    public boolean currentUserIsObjectOwner( int id )
    {
        try
        {
            return cmCallbacks.CurrentUserIsObjectOwner( id );
        }
        catch ( CMException ex )
        {
            throw new RuntimeException( ex );
        }
    }

    /**
     * Delete all the children of a parent.
     *
     * @param parent
     */
    protected void deleteChildren( CacheEntry parent )
    {
        // The next sibling is read before each child is deleted, so the walk continues from the
        // saved reference. Each deleteObject call recurses into that child's own children, so the
        // whole subtree is removed. Children are not unlinked one by one because, when this is
        // called from deleteObject, the parent is being removed as well.
        CacheEntry sibling = parent.getFirstChild();

        CCacheLog.getGlobalCCacheLog().logJavaMsgString( "cmCacheDeleteChildren",
                "ParentName", parent.getName( defaultLocale ) );

        ArrayList<Integer> deletedIDs = new ArrayList<Integer>();

        while ( sibling != CacheTypes.UNSET )
        {
            CacheEntry entryToDelete = sibling;
            sibling = sibling.getSibling();

            // needed in order to free the objectID
            deletedIDs.add( new Integer( entryToDelete.getObjectId() ) );
            deleteObject( entryToDelete, false, false );
        }

        // Ids at this level are freed in one batch. Deeper levels are freed by their own
        // deleteChildren call, and the parent's own id is freed by deleteObject only when its
        // caller asks for it.
        freeList.freeBlocks( deletedIDs );

        CCacheLog.getGlobalCCacheLog().logJavaMsgString( "cmCacheEndDeleteChildren",
                "ParentName", parent.getName( defaultLocale ) );

    }

    /**
     * The root, id 0, can never be deleted. The steps run in this order: free the id if asked,
     * delete the subtree, drop held locks, clear the names, drop the store-id mapping, clear the
     * last-entry record, unlink from the parent if asked, and finally clear the index slot. Any
     * failure is wrapped in a RuntimeException, and the steps already done stay done.
     */
    @Override
    public int deleteObject( CacheEntry entry, boolean unlinkRequired,
            boolean freeObjectIdInFreeList )
    {
        if ( entry.getObjectId() == 0 )
        {
            throw new com.norbevia.cm.cache.CacheException( "Cache.DeleteObject",
                    "Illegal attempt to delete the cache root object." );
        }

        CCacheLog.getGlobalCCacheLog().logJavaMsgInt( "cmCacheDelete", "ID",
                entry.getObjectId() );

        try
        {
            if ( freeObjectIdInFreeList )
            {
                freeList.freeBlock( entry.getObjectId() );
            }
            deleteChildren( entry );

            // Remove held locks, if any, before this entry is deleted. No locks can be held on children at this point.
            CacheLockHandlerJavaImpl.getGlobalLockHandler().removeHeldLocksBeforeDelete( entry.getObjectId() );

            // Drop the names; an entry without names is no longer valid
            entry.setMLProp( null );

            // Once the names are null, getObjectWithId throws for this id and isObjectValid
            // returns false, even though the slot is still set until the end of this method.
            if ( null != entry.getStoreId2() )
            {
                storeIdMap.remove( entry.getStoreId2() );
            }

            CacheEntry parentEntry = entry.getParent();

            // clear the last entry
            if ( entry.getIsLast() )
            {
                // Removes this entry's record in the last-entry cache for its parent, class and
                // tenant, so executeLastFunction cannot return the deleted id from the cache.
                getLastEntryCache().clearLastEntryOfClass( parentEntry,
                        entry.getType(), entry.getTenantId());
            }

            if ( unlinkRequired && parentEntry != CacheTypes.UNSET )
            {
                parentEntry.unlinkChild( entry );
            }

            // get rid of references to the entry
            cacheIndex.set( entry.getObjectId(), null );
        }
        catch ( Throwable th )
        {
            throw new RuntimeException( th );
        }

        CCacheLog.getGlobalCCacheLog().logJavaMsgInt( "cmCacheEndDelete", "ID",
                entry.getObjectId() );

        // Returns the deleted entry's id. The entry object still reports it after deletion.
        return entry.getObjectId();
    }

    /**
     * Copies an entry's flags, type, locale, format and version into a new unlinked entry and
     * returns the new id, or -1 if the source id is unknown. The CAMID shortcut is not passed to
     * createObject, so the copy never gets an external id from the source.
     */
    @Override
    public int duplicateObject( int symbol, String name, int tenantId )
    {
        int newSymbol = -1;

        CacheEntry srcEntry = getObjectWithId( symbol );
        String tmpName = null;
        int locale = defaultLocale[0];    // default
        // With no name given, the source's first stored name and its locale seed the new entry.
        // Otherwise the new entry gets the given name in the first default locale.
        if ( null == name && null != srcEntry && null != srcEntry.getMLProp() )
        {
            // not so space-efficient, but this will be an outrageously rare case
            MLEntry firstEntry = srcEntry.getMLProp().getFirst();
            if ( null != firstEntry )
            {
                tmpName = firstEntry.getValue();
                locale = firstEntry.getLocaleCode();
            }
        }

        if ( null != srcEntry )
        {
            // just assume we don't want CAM ID (shortcut)
            newSymbol = createObject( tenantId,
                    (null != name) ? name : tmpName, locale,
                    srcEntry.getHasRecipients(), srcEntry.getType(),
                    srcEntry.getHasSecurity(), srcEntry.getDisabled(), null,
                    srcEntry.getHasCredNamespace(), srcEntry.getLocale(), srcEntry.getOutputFormat(),
                    srcEntry.getHasRecipientsEmail(), srcEntry.getInNorbeviaNS());

            // Only objects inside the Norbevia namespace that have no external id carry their
            // internal CAMID over to the copy.
            boolean bCopyCAMID = srcEntry.getInNorbeviaNS()
                    && !srcEntry.getHasExID();

            CacheEntry destEntry = getObjectWithId( newSymbol );
            if ( bCopyCAMID )
            {
                destEntry.setCachedPropertyValue( srcEntry.getQuickLookupProperty() );
            }
            
            // copy the version number
            destEntry.setVersionNumber( srcEntry.getVersionNumber() );
            
            // if they specified a name, only use that for now.  Otherwise,
            // copy all.
            if ( null == name && -1 != newSymbol )
            {
                // With no name given, all of the source's names and locales are copied onto the
                // copy, on top of the seed name that createObject gave it.
                MLProp destStrings = destEntry.getMLProp();
                if ( null != srcEntry.getMLProp() )
                {
                    List<String> values = new ArrayList<String>();
                    List<Integer> locales = new ArrayList<Integer>();
                    srcEntry.getMLProp().getAll( values, locales );
                    destStrings.setAll( values, locales );
                }
            }
        }

        return newSymbol;
    }

    @Override
    public void endCacheRead()
    {
    }

    /**
     * Execute last function.
     *
     * @param parentId
     * @param classId
     * @return Object Id or -1 if not found.
     */
    @Override
    public int executeLastFunction( int parentId, int classId )
    {
        // With no children the result is -1 at once, and a single child is answered from its own
        // type without any caching. With more children, the last-entry cache is consulted when
        // canBeCached allows it. On a miss the callbacks compute the id, and only a positive
        // result is stored back. Example: a parent has children of classes 3 and 5, classId is 5,
        // and the cache misses. If the callbacks return 42, entry 42 is recorded as the parent's
        // last child of class 5.
        CacheEntry parentEntry = getObjectWithId( parentId );
        CacheEntry childEntry = parentEntry.getFirstChild();
        if ( childEntry == CacheTypes.UNSET )
            return -1;
        if ( childEntry.getSibling() == CacheTypes.UNSET )
        {
            // just one child, so no need to cache
            if ( childEntry.getType() == classId )
                return childEntry.getObjectId();
            else
                return -1;
        }

        boolean bUseCache = getLastEntryCache().canBeCached( parentEntry );
        if ( bUseCache )
        {
            CacheEntry lastEntry = getLastEntryCache().getLastEntry( parentEntry, classId );
            if ( null != lastEntry )
            {
                return lastEntry.getObjectId();
            }
        }

        int lastObjectId = -1;

        try
        {
            lastObjectId = cmCallbacks.executeLastFunction( parentId, classId );
        }
        catch ( CMException ex )
        {
            throw new RuntimeException( "Cache.executeLastFunction", ex );
        }

        if ( bUseCache && lastObjectId > 0 )
        {
            CacheEntry entry = getObjectWithId( lastObjectId );
            getLastEntryCache().setLastEntry( parentEntry, entry );
        }
        return lastObjectId;
    }

    /**
     * If the entry has an exID, retrieve the name from AccMan.
     *
     * @param camId
     * @return the default name, an empty string if it is not set, or null if
     *         nothing was found.
     */
    protected String getAccmanName( String camId )
    {
        // Builds a SOAP query that asks AccMan for the defaultName of the object with this CAMID
        // and sends it with the caller's passport. The value is cut out of the reply by string
        // search, not by an XML parser. The header info from the callbacks goes between the first
        // and second fragments, and the CAMID is XML-escaped because it sits inside the search
        // text.
        String nameQuery1 = new StringBuilder().append(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(
                AAAProvider_OpenIDProxy.AAA_PASSTHROUGH_TAG).append(
                "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" ").append(
                "xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" ").append(
                "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" ").append(
                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ").append(
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">").append(
                "<SOAP-ENV:Header><bus:biBusHeader xsi:type=\"bus:biBusHeader\">").toString();   // headerinfo needed here
        String nameQuery2 = "</bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body><bus:query><search>CAMID(&quot;";
        String nameQuery3 = "&quot;)</search><properties xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[1]\"><item xsi:type=\"cm:propEnum\">defaultName</item></properties></bus:query></SOAP-ENV:Body></SOAP-ENV:Envelope>";

        String[] passport = new String[1];
        String[] headerInfo = new String[1];
        getAccmanSecurityContext( passport, headerInfo );

        // Without a passport, AccMan is not called at all. The null return makes callers fall back
        // to the stored names.
        if ( null == passport[0] || 0 == passport[0].length() )
            return null;

        String camIdEncoded = XMLUtils.escape( camId );

        StringBuffer query = new StringBuffer();
        query.append( nameQuery1 );
        query.append( headerInfo[0] );
        query.append( nameQuery2 );
        query.append( camIdEncoded );
        query.append( nameQuery3 );

        String result = null;

        try
        {
            result = aaa.Search( passport[0], query.toString() );
        }
        catch ( AAAException ex )
        {
            throw new RuntimeException( "Cache.getAccmanName", ex );
        }

        if ( null == result || 0 == result.length() )
        {
            return null;
        }
        
        // A result count of zero or less also returns null. That includes -1, which
        // GetQueryResultSize returns when it finds no baseClass array marker.
        int result_size = GetQueryResultSize( result );

        if ( result_size <= 0 )
        {
            // Return null when the result is empty.
            return null;
        }
        int startName = result.indexOf( "<defaultName" );
        if ( -1 == startName )
        {
            String errorMsg = "Unexpected error parsing the document returned from accman Search API."
                    + "Couldn't parse to property start tag<defaultName>"
                    + " Query to AAA was: " + query
                    + " Return document was: " + result;
            throw new CacheException( "Cache.getAccmanName", errorMsg );
        }

        // The first value tag after defaultName holds the name. If that tag is at the same
        // position as the document's first empty or self-closed value element, the name is unset
        // and an empty string comes back. Callers such as getExactName treat that empty string as
        // a name, not as absent.
        int startValue = result.indexOf( "<value", startName );

        if ( startValue == result.indexOf( "<value/>" ) ||
                startValue == result.indexOf( "<value></value>" ) )
        {
            // return empty string if the default name field is not set.
            return new String();
        }
        int endValue = result.indexOf( "</value>", startValue );
        // startValue moves to the '>' that closes the opening tag, which skips any attributes.
        // Example: <value xsi:type="xsd:string">Sales</value> yields Sales, and entities such as
        // &amp; are then unescaped.
        startValue = result.indexOf( ">", startValue + "<value".length() );

        String name = result.substring( startValue + 1, endValue );

        // name may be a entity encoded, decode the string
        return XMLUtils.unescape( name );
    }

    /**
     * Reads the array length from the reply's baseClass[n] marker, so baseClass[3] gives 3. A
     * reply without a queryResult element throws a CacheException. A missing marker or closing
     * bracket gives -1, and a non-numeric length makes Integer.valueOf throw
     * NumberFormatException.
     */
    private int GetQueryResultSize( String result )
    {
        int size = -1;
        String arrayStartStr = "baseClass[";
        int resultOffsetStart = result.indexOf( "<queryResult" );
        if ( resultOffsetStart == -1 )
        {
            String errorMsg = "Unexpected error parsing the document returned from accman Search API."
                    + "Couldn't parse to get CAM queryResult start tag<queryResult>"
                    + " CAM return document was: " + result;
            throw new CacheException( "Cache.getAccmanName", errorMsg );
        }
        int arrayStart = result.indexOf( "baseClass[" );
        if ( arrayStart == -1 )
        {
            return size;
        }
        int arrayStop = result.indexOf( "]", arrayStart );
        if ( arrayStop == -1 )
        {
            return size;
        }
        String sizeStr = result.substring( arrayStart + arrayStartStr.length(), arrayStop );
        size = Integer.valueOf( sizeStr );
        return size;
    }

    /**
     * The callbacks fill a list whose first element is the passport and whose second is the header
     * info. Both are handed back through one-element arrays. A list with fewer than two elements
     * makes ArrayList.get throw.
     */
    protected void getAccmanSecurityContext( String[] passport,
            String[] headerInfo )
    {
        ArrayList<String> passportAndAdditionalInfo = new ArrayList<String>();
        cmCallbacks.getAccmanInfo( passportAndAdditionalInfo );
        passport[0] = passportAndAdditionalInfo.get( 0 );
        headerInfo[0] = passportAndAdditionalInfo.get( 1 );
    }

    /**
     * Get all the names for an object.
     *
     * @param entry
     * @param name
     * @param locale
     */
    @Override
    public void getAllNames( CacheEntry entry, List<String> name,
            List<Integer> locale )
    {
        // AccMan is asked only for external objects outside the Norbevia namespace that are
        // neither namespaces nor Open ID namespace objects. The locale list is always filled from
        // the stored names. When an AccMan name exists, it replaces every stored text and is added
        // once per stored locale. Example: with both lists empty, stored en and fr names and the
        // AccMan name Bob give names [Bob, Bob].
        String accmanName = null;
        if ( entry.getHasExID()
                && !entry.getInNorbeviaNS()
                && entry.getType() != CLSID.namespace
                && !isOpenIdNamespaceObject( entry ) )
        {
            accmanName = getAccmanName( entry.getQuickLookupProperty() );
        }

        ArrayList<String> tmpNames = new ArrayList<String>();
        entry.getMLProp().getAll( tmpNames, locale );
        if ( accmanName == null )
            name.addAll( tmpNames );
        else
        {
            int i;
            for ( i = 0; i < locale.size(); i++ )
                name.add( accmanName );
        }
    }

    /**
     * True only for entries with an external id whose CAMID CMCAMIDHelper reports as belonging to
     * an Open ID namespace. The callers use it to skip the AccMan name lookup.
     */
    private boolean isOpenIdNamespaceObject( CacheEntry entry )
    {
        if ( entry.getHasExID() )
        {
            String camid = entry.getQuickLookupProperty();
            if ( CMCAMIDHelper.isOpenIDNamespaceObject( camid ) )
                return true;
        }

        return false;
    }

    /**
     * Here DISABLED is the effective value, inherited from the nearest ancestor that sets it.
     * getIntegerProperty returns the entry's own three-state setting instead. Burst output is true
     * when either recipients flag is set, and any other property throws a CacheException.
     */
    public boolean getBooleanProperty( CacheEntry entry, int property )
    {
        switch ( property )
        {
        case CMCache.QPROPERTY_ISBURSTOUTPUT:
            return entry.getHasRecipients() || entry.getHasRecipientsEmail();

        case CMCache.QPROPERTY_HASSECURITY:
            return entry.getHasSecurity();

        case CMCache.QPROPERTY_DISABLED:
            return isObjectDisabled( entry.getObjectId() );

        case CMCache.QPROPERTY_HASCREDNAMESPACES:
            return entry.getHasCredNamespace();

        case CMCache.QPROPERTY_HASMESSAGE:
            return entry.getHasMessage();
            
        case CMCache.QPROPERTY_HASRECIPIENTS:
            return entry.getHasRecipients();
        
        case CMCache.QPROPERTY_HASRECIPIENTSEMAIL:
            return entry.getHasRecipientsEmail();
            
        default:
        {
            throw new CacheException( "Cache.getBooleanProperty",
                    "Invalid property specified: " + property );
        }
        }
    }

    @Override
    public boolean getBooleanProperty( int id, int property )
    {
        CacheEntry entry = getObjectWithId( id );
        return getBooleanProperty( entry, property );
    }

    @Override
    public int getDefaultNameLocale( int symbol, int[] defaultLocale )
    {
        CacheEntry entry = getObjectWithId( symbol );
        return entry.getDefaultNameLocale( defaultLocale );
    }

    /**
     * Uses the same AccMan conditions as getAllNames. A null from AccMan, for example when there
     * is no passport or no result, falls back to the stored name for the exact locale, while an
     * empty string from AccMan is returned as is.
     */
    @Override
    public String getExactName( int symbol, int locale )
    {
        CacheEntry entry = getObjectWithId( symbol );
        if ( entry.getHasExID()
                && !entry.getInNorbeviaNS()
                && entry.getType() != CLSID.namespace
                && !isOpenIdNamespaceObject( entry ) )
        {
            // the name from accman is used regardless of the requested locale
            String accmanName = getAccmanName( entry.getQuickLookupProperty() );
            if ( null != accmanName )
                return accmanName;
        }

        return entry.getExactName( locale );
    }

    /**
     * Returns the entry's quick-lookup value, which addObject and createObject set from the CAMID
     * shortcut.
     */
    @Override
    public String getCachedProperty( int symbol )
    {
        return getObjectWithId( symbol ).getQuickLookupProperty();
    }
    
    /**
     * True when the entry has a first child; stubs and loaded entries are treated alike.
     */
    @Override
    public boolean getHasChildren( int symbol )
    {
        return getObjectWithId( symbol ).getFirstChild() != CacheTypes.UNSET;
    }

    /**
     * Boolean flags come back as 1 or 0. DISABLED maps the entry's own null, true or false to
     * CMCache's inherited, true or false codes without walking up the tree. PARENT reads the
     * parent's id directly, and any other property throws.
     */
    @Override
    public int getIntegerProperty( int id, int property )
    {
        CacheEntry entry = getObjectWithId( id );
        switch ( property )
        {
        case CMCache.QPROPERTY_ISBURSTOUTPUT:
            return entry.getHasRecipients() || entry.getHasRecipientsEmail() ? 1 : 0;

        case CMCache.QPROPERTY_CLASS:
        {
            return entry.getType();
        }

        case CMCache.QPROPERTY_HASSECURITY:
            return entry.getHasSecurity() ? 1 : 0;

        case CMCache.QPROPERTY_PARENT:
            return entry.getParent().getObjectId();

        case CMCache.QPROPERTY_DISABLED:
        {
            Boolean disabled = entry.getDisabled();
            if ( null == disabled )
                return CMCache.DISABLEDVALUE_INHERITED;
            else
                return disabled ? CMCache.DISABLEDVALUE_TRUE : CMCache.DISABLEDVALUE_FALSE;
        }

        case CMCache.QPROPERTY_HASCREDNAMESPACES:
            return entry.getHasCredNamespace() ? 1 : 0;

        case CMCache.QPROPERTY_OWNER:
        {
            return entry.getOwner();
        }

        case CMCache.QPROPERTY_LOCALE:
            return entry.getLocale();

        case CMCache.QPROPERTY_FORMAT:
            return entry.getOutputFormat();
            
        case CMCache.QPROPERTY_DEPLOYEDOBJECTUSAGE:
            return entry.getDeploymentObjectUsage();
            
        case CMCache.QPROPERTY_HASRECIPIENTS:
            return entry.getHasRecipients() ? 1 : 0;
            
        case CMCache.QPROPERTY_HASRECIPIENTSEMAIL:
            return entry.getHasRecipientsEmail() ? 1 : 0;
        
        default:
            throw new CacheException( "Cache.getIntegerProperty",
                    "Invalid property specified: " + property );
        }
    }

    @Override
    public String getName( int symbol, int[] localeList )
    {
        return getName( getObjectWithId( symbol ), localeList, false );
    }

    @Override
    public String getName( CacheEntry entry, int[] localeList )
    {
        return getName( entry, localeList, false );
    }

    /**
     * A null or empty locale list means the default locale pair. For entries that hasAccmanName
     * accepts, the CAMID itself is the name in CAMID context, and otherwise AccMan is asked,
     * except for Open ID namespace objects. Any null result, including one from AccMan, falls back
     * to the stored name for the locale list.
     */
    String getName( CacheEntry entry, int[] localeList, boolean inUseCAMIDContext )
    {
        String name = null;

        if ( null == localeList || 0 == localeList.length )
        {
            localeList = defaultLocale;
        }

        if ( hasAccmanName( entry ) )
        {
            if ( inUseCAMIDContext )
            {
                name = entry.getQuickLookupProperty();
            }
            else if ( !isOpenIdNamespaceObject( entry ))
            {
                name = getAccmanName( entry.getQuickLookupProperty() );
            }
        }

        if ( name == null )
        {
            name = entry.getName( localeList );
        }
        return name;
    }


    /**
     * When the audit setting is "camid", getNameOnlyPath shows CAMIDs in place of names for
     * entries that hasAccmanName accepts.
     */
    private boolean useCAMIDForName()
    {
        return AdvancedSettings.IPF_AUDIT_SECURITY_OBJECTS.equals( "camid" );
    }

    /**
     * Uses isExternalSecurityObject, unlike getAllNames and getExactName, which test hasExID, the
     * namespace flag and Open ID membership.
     */
    private boolean hasAccmanName( CacheEntry entry )
    {
        return (entry.getType() != CLSID.namespace)
                && entry.isExternalSecurityObject();
    }


    @Override
    public List<CacheEntry> getParents( int objectId )
    {
        return getParents( getObjectWithId( objectId ) );
    }


    /**
     * Returns the ancestors nearest first, ending with the root, and returns an empty list for the
     * root itself. A second pair of pointers moves two parents per step while entry moves one, so
     * a cycle in the parent links brings them onto the same entry. The walk then throws a
     * CMRuntimeException listing the ids gathered so far instead of looping forever.
     */
    @Override
    public List<CacheEntry> getParents( CacheEntry entry )
    {
        List<CacheEntry> results = new ArrayList<CacheEntry>();
        if ( entry.isRoot() )
            return results;

        // use a fastnode/slownode to check for malicious loops in
        // the cache parent list
        CacheEntry fastNode1 = entry.getParent();
        CacheEntry fastNode2 = entry.getParent();

        while ( !entry.isRoot() )
        {
            entry = entry.getParent();
            if (  fastNode2 != CacheTypes.UNSET )
            {
                fastNode1 = fastNode2.getParent();
            }
            if ( fastNode1 != CacheTypes.UNSET )
            {
                fastNode2 = fastNode1.getParent();
            }

            // check for loop condition, throw a CM exception if they've messed
            // something up in the cache.
            if ( isLoopCondition( entry, fastNode1, fastNode2 ) )
            {
                throw new CMRuntimeException( new CMException( "cmFoundCircularCMIDsInCache", new CMException.Parm[]
                    {
                        new CMException.Parm( "display",
                                getLoopedIDsForDisplay( results ) )
                    } ), "cmFoundCircularCMIDsInCache" );
            }
            results.add( entry );
        }
        return results;
    }

    /**
     * Formats the ids gathered so far. Example: ids 12 and 40 give "{ 12, 40}".
     */
    private String getLoopedIDsForDisplay( List<CacheEntry> results )
    {
        StringBuffer loopedIDs = new StringBuffer();
        loopedIDs.append( "{ " );
        CacheEntry e = results.get( 0 );
        loopedIDs.append( e.getObjectId() );
        for ( int i = 1; i < results.size(); i ++ )
        {
            loopedIDs.append( ", " );
            loopedIDs.append( results.get( i ).getObjectId() );
        }
        loopedIDs.append( "}" );
        return loopedIDs.toString();
    }

    /**
     * Equality counts only while entry is not the root, so reaching the root, where the fast
     * pointers may already have stopped, is not reported as a loop.
     */
    private boolean isLoopCondition( CacheEntry entry,
            CacheEntry fastNode1, CacheEntry fastNode2 )
    {
        return !entry.isRoot() && ((entry == fastNode1) || (entry == fastNode2));
    }

    /**
     * Appends the ancestors root first and nearest last. The entry itself is not included.
     */
    @Override
    public void getParentsPath( int symbol, List<CacheEntry> path )
    {
        List<CacheEntry> parentList =
                getParents( getObjectWithId( symbol ) );
        
        for ( int i = parentList.size() - 1; i >= 0; i-- )
        {
            path.add( parentList.get( i ) );
        }
    }

    /**
     * Collects names from the entry upward, then writes them top-down with a '/' before each.
     * Example: report r in folder f under the root gives "/f/r", and the root itself gives "/".
     * Unless the setting asks for the full path, the walk stops after the first external security
     * object, so the path starts at that object. The current user's account is replaced by the
     * name and ancestors from the execution context.
     */
    @Override
    public String getNameOnlyPath( int symbol, int[] locales )
    {
        ArrayList<String> symPath = new ArrayList<String>();

        CacheEntry entry = getObjectWithId( symbol );
        boolean doFullNameOnlyPath = doFullNameOnlyPath();
        while ( !entry.isRoot() )
        {
            if( isCurrentUser( entry ) && appendCurrentUserNameOnlyPath( symPath ) )
            {
                break;
            }

            String name = getName( entry, locales, useCAMIDForName() );
            symPath.add( name );
            if ( !doFullNameOnlyPath && entry.isExternalSecurityObject() )
            {
                break;
            }
            entry = entry.getParent();
        }

        StringBuffer buffer = new StringBuffer();

        int numPaths = symPath.size();

        if ( numPaths <= 0 )
        {
            buffer.append( '/' );
        }
        else
        {
            for ( int i = numPaths - 1; i >= 0; i-- )
            {
                buffer.append( '/' );
                buffer.append( symPath.get( i ) );
            }
        }

        return buffer.toString();
    }

    /**
     * Only account entries are compared with the context's account id. A CMException from the
     * context counts as not the current user.
     */
    private boolean isCurrentUser( CacheEntry entry )
    {
        if( entry.getType() == CLSID.account )
        {
            try
            {
                return entry.getObjectId() == CMExecutionContext.get().getCurrentUserAccountObjectID();
            }
            catch( CMException e )
            {
                return false;
            }
        }

        return false;
    }

    /**
     * The ancestor list is expected top-first: ancestors [a, b] with display name u end up as
     * "/a/b/u" after getNameOnlyPath reverses the collected names. If either the display name or
     * the ancestor list is missing, nothing is added and false makes the caller use the account's
     * own stored name.
     */
    private boolean appendCurrentUserNameOnlyPath( ArrayList<String> path )
    {
        CMExecutionContext ctx = CMExecutionContext.get();
        String name = ctx.getCurrentUserDisplayName();
        List<String> ancestors = ctx.getCurrentUserAncestorNames();

        if( name != null && ancestors != null )
        {
            path.add( name );
            for( int i=ancestors.size()-1; i>=0; i-- )
            {
                path.add( ancestors.get( i ) );
            }
            return true;
        }

        return false;
    }

    /**
     * When the setting is "namesOnlyPath", the name walk goes all the way to the root.
     */
    private boolean doFullNameOnlyPath()
    {
        return AdvancedSettings.IPF_AUDIT_SECURITY_OBJECTS.equals( "namesOnlyPath" );
    }

    /**
     * Return id of enclosing policy.
     *
     * @param id
     * @return Object ID of enclosing policy
     */
    @Override
    public int getPolicyObject( int id )
    {
        // Walks up from the entry and stops at the first entry that has security. The root is
        // never tested, but the loop ends on it, so the root's id is returned when no entry below
        // it has security.
        CacheEntry entry = getObjectWithId( id );
        do
        {
            if ( entry.getHasSecurity() )
            {
                break;
            }
            entry = entry.getParent();
        }
        while ( !entry.isRoot() );

        return entry.getObjectId();
    }

    /**
     * Looks the handle up in the current query cache. Handles from before a reload belong to the
     * replaced cache.
     */
    @Override
    public ICacheQuery getQuery( int queryHandle )
    {
        return queryCache.QUERY_IDToPtr( queryHandle );
    }

    /**
     * External objects resolve to CAMID("..."). Norbevia groups and roles resolve to an internal
     * CAMID built from their namespace path. Everything else gets a class-and-name path from the
     * root.
     */
    @Override
    public String getSearchPath( int id, int[] locales )
    {
        String path = null;
        CacheEntry entryPath = getObjectWithId( id );

        if ( entryPath.getHasExID() )
        {
            path = getExternalPath( entryPath );
        }
        else if ( isNorbeviaGroupOrRole( entryPath ) )
        {
            path = getNorbeviaGroupsOrRolesPath( entryPath );
        }
        else
        {
            path = getStandardPath( locales, entryPath );
        }

        return path;
    }

    /**
     * entries holds the object followed by its ancestors up to the root. A size of 1 means the
     * object is the root, whose path is "/".
     */
    private String getStandardPath( int[] locales, CacheEntry entryPath )
    {
        String path;
        List<CacheEntry> entries = new ArrayList<CacheEntry>();
        entries.add( entryPath );
        entries.addAll( getParents( entryPath ) );

        if ( entries.size() <= 1 )
        {
            path = "/";
        }
        else
        {
            path = getStandardPath( locales, entries );
        }
        return path;
    }

    private String getStandardPath( int[] locales, List<CacheEntry> entries )
    {
        StringBuffer buffer = new StringBuffer();

        for ( int iPath = entries.size() - 1; iPath >= 0; iPath-- )
        {
            CacheEntry entry = entries.get( iPath );
            if ( !entry.isRoot() )
            {
                if ( entry.getHasExID() )
                {
                    // an external object restarts the path from its CAMID,
                    // using the cached property data
                    buffer = new StringBuffer();
                    buffer.append( getExternalPath( entry ) );
                }
                else
                {
                    buffer.append ( "/" );

                    appendClassNameToSearchPath( buffer, entry );
                    appendNameToSearchPath( locales, buffer, entry );
                }
            }
        }
        return buffer.toString();
    }

    private void appendNameToSearchPath( int[] locales, StringBuffer buffer,
            CacheEntry entry )
    {
        // Entries directly under the root are written by class alone; deeper entries also get
        // their name, looked up through getName in the given locales.
        if ( !entry.getParent().isRoot() )
        {
            String name = getName( entry.getObjectId(), locales );
            buffer.append( "[@name=" );
            StringUtils.strAppendQuoted( buffer, name, '\0' );
            buffer.append( ']' );
        }
    }

    /**
     * A class id with no name in the class table throws rather than producing a path step without
     * a class.
     */
    private void appendClassNameToSearchPath( StringBuffer buffer, CacheEntry entry )
    {
        String className = getClassName( entry.getType() );
        if ( null == className )
        {
            throw new CacheException( "Cache.getSearchPath",
                    "Installation error. Unknown class type." );
        }

        buffer.append( className );
    }

    /**
     * Wraps the inner part built from the entry and its ancestors as CAMID("..."). This is the
     * form getSearchPath and getStoreId give for Norbevia groups and roles.
     */
    private String getNorbeviaGroupsOrRolesPath( CacheEntry entryPath )
    {
        String path;
        List<CacheEntry> entries = new ArrayList<CacheEntry>();
        entries.add( entryPath );
        entries.addAll( getParents( entryPath ) );
        StringBuffer path_temp = new StringBuffer();
        path_temp.append( "CAMID(\"" );

        buildCAMIDInnerForSearchPath( entries, path_temp );

        path_temp.append( "\")" );
        path = path_temp.toString();
        return path;
    }

    /**
     * Walks from the top of the path down, writing only entries inside the Norbevia namespace. The
     * namespace entry itself becomes a single ':'. Each name is written with ':' and '"' doubled,
     * and names are joined by ':'. For example, folder "a:b" above role "r" gives "::a::b:r".
     */
    private void buildCAMIDInnerForSearchPath( List<CacheEntry> entries,
            StringBuffer path_temp )
    {
        for ( int iPath = entries.size() - 1; iPath >= 0; iPath-- )
        {
            CacheEntry entry = entries.get( iPath );

            if ( entry.getInNorbeviaNS() )
            {
                // Compared by id with the special NorbeviaNamespaceID, which is -1 until the
                // namespace has been found. Until then no entry takes the ':' branch.
                if ( entry.getObjectId() == getSpecialId( "NorbeviaNamespaceID" ) )
                {
                    path_temp.append( ':' ); // use the NS entry instead of its name 
                }
                else
                {
                    // note, this might be slow
                    String name = entry.getName( defaultLocale );

                    // Append subfolder names to CAMID, with CAMID colon separators
                    //  fix any colons and quotes in name fields
                    for ( int i = 0; i < name.length(); i++ )
                    {
                        if ( name.charAt( i ) == ':' )
                        {
                            path_temp.append( ':' );
                        }
                        else if ( name.charAt( i ) == '\"' )
                        {
                            path_temp.append( '\"' );
                        }                        
                        path_temp.append( name.charAt( i ) );
                    }
                 
                    if ( iPath > 0 ) 
                    {
                        // don't want to add a : if the last elt.,
                        // the group/role name, is next
                        path_temp.append( ':' );
                    }
                }
            }
        }        
    }

    /**
     * Inserts the stored quick-lookup value between CAMID(" and ") exactly as it is.
     */
    private String getExternalPath( CacheEntry entry )
    {
        String path;
        String camId = entry.getQuickLookupProperty();
        path = "CAMID(\"" + camId + "\")";        
        return path;
    }

    /**
     * Returns null for an unknown or deleted id, and for objects without a CAMID. A Norbevia group
     * or role must always have a CAMID, so a missing one throws.
     */
    @Override
    public String getSecurityReference( int symbol )
    {
        // isObjectValid already rejects negative, unknown, deleted and stub ids, so the lookup
        // below cannot throw for them.
        if ( !isObjectValid( symbol ) )
            return null;

        CacheEntry entry = getObjectWithId( symbol );

        if ( entry.getHasExID() || entry.getInNorbeviaNS() )
        {
            String camId = entry.getQuickLookupProperty();
            if ( null == camId && isNorbeviaGroupOrRole( entry ) )
            {
                throw new com.norbevia.cm.cache.CacheException(
                        "CacheEntry.getSecurityReference",
                        "Illegal call to getSecurityReference. Object is missing CAMID." );
            }
            if ( null != camId )
                return "CAMID(\"" + camId + "\")";
        }

        return null;
    }

    /**
     * Adds every direct child with the parent's policy, without filtering and without access
     * checks.
     */
    @Override
    public void getAllChildrenOf( int parentObjectId, QueryObjectID_List objectList,
            PolicyCacheEntry parentPolicy )
    {
        CCacheLog.getGlobalCCacheLog().logJavaMsgInt( "cmCacheGetAllChildren", "ID",
                parentObjectId );

        CacheEntry parentEntry = getObjectWithId( parentObjectId );
        CacheEntry childEntry = parentEntry.getFirstChild();

        int numRetrieved = 0;
        for ( ; childEntry != CacheTypes.UNSET; childEntry = childEntry.getSibling() )
        {
            // add in the child
            PolicyCacheEntry policyEntry = parentPolicy;
            objectList.add( childEntry, policyEntry );
            numRetrieved++;
        }

        CCacheLog.getGlobalCCacheLog().logJavaMsg2Ints( "cmCacheRetrievedChildren",
                "Parent", parentObjectId, "NUM", numRetrieved );
    }

    /**
     * Reads the special id that initSystemLocales records, and returns -1 until then.
     */
    @Override
    public int getCamIdLocale()
    {
        return getSpecialId( "CAMLocaleID" );
    }

    /**
     * Walks the direct children in sibling order and keeps those that the step's test accepts,
     * adding each one with the inherited policy. The result is true when at least one kept child
     * has no security of its own, that is, when policy inheritance reaches below this level.
     */
    @Override
    public boolean getChildrenOf( ICacheQuery query, int parentObjectId,
            QueryObjectID_List objectList, QueryPathStep step,
            PolicyCacheEntry inheritedPolicy )
    {
        if ( step.m_bWildcard )
            CCacheLog.getGlobalCCacheLog().logJavaMsgInt( "cmCacheGetAllChildren",
                    "ID", parentObjectId );
        else
            CCacheLog.getGlobalCCacheLog().logJavaMsgStringAndInt(
                    "cmCacheGetAllChildren1", "Name", step.stepnametest_, "ID",
                    parentObjectId );

        int numRetrieved = 0;

        CacheEntry parentEntry = getObjectWithId( parentObjectId );
        CacheEntry childEntry = parentEntry.getFirstChild();

        boolean inherits = false;

        for ( ; childEntry != CacheTypes.UNSET; childEntry = childEntry.getSibling() )
        {
            PolicyCacheEntry policyEntry = inheritedPolicy;

            if ( step.TestCacheEntry( childEntry.getObjectId(),
                    query, childEntry, new MutableReference(policyEntry), false ) )
            {
                inherits |= !childEntry.getHasSecurity();

                // add in the child
                objectList.add( childEntry, inheritedPolicy );
                numRetrieved++;

                // a simple step that matches at most one entry stops at the
                // first match
                if ( step.isSimple() && step.getCardinality() == QueryPathStep.Cardinality.ZERO_OR_ONE )
                    break;
            }
        }

        if ( step.m_bWildcard )
            CCacheLog.getGlobalCCacheLog().logJavaMsg2Ints( "cmCacheRetrievedChildren",
                    "Parent", parentObjectId, "NUM", numRetrieved );
        else
            CCacheLog.getGlobalCCacheLog().logJavaMsg2IntsAndString(
                    "cmCacheRetrievedChildren1", "Parent", parentObjectId, "NUM",
                    numRetrieved, "Name", step.stepnametest_ );

        return inherits;
    }

    /**
     * Returns null for an id that is not in the class table.
     */
    @Override
    public String getClassName(int classId)
    {
        return classIdToName.get(classId);
    }

    /**
     * Searches only the direct children of the root. The first child of the class wins, and -1
     * means there is none.
     */
    @Override
    public int getConfigurationObject( int classId )
    {
        int foundId = -1;

        CacheEntry childEntry = getObjectWithId( CacheTypes.OBJECT_ID_ROOT ).getFirstChild();

        for ( ; childEntry != CacheTypes.UNSET; childEntry = childEntry.getSibling() )
        {
            if ( childEntry.getType() == classId )
            {
                foundId = childEntry.getObjectId();

                break;
            }
        }

        return foundId;
    }

    /**
     * Needs traverse access on the parent, and the check can tighten the policy held in the
     * reference. Children of the signon, connection or credential classes that also pass the
     * execute check are added and then searched recursively with the policy their own check
     * produced. Children of any other class are skipped together with their subtrees.
     */
    private void getDataSourceObjects( CacheEntry parent, QueryObjectID_List objectList,
            ICacheAccessMan accessMan, PolicyCacheEntry parentPolicy )
    {
        MutableReference parentPolicyRef = new MutableReference(parentPolicy);
        if ( !hasTraverseAccess( parent, accessMan, parentPolicyRef ) )
        {
            return;
        }

        for ( CacheEntry child = parent.getFirstChild(); child != CacheTypes.UNSET; child = child.getSibling() )
        {
            // Each child gets its own reference seeded from the parent's policy, so the policy one
            // child's check records does not carry over to its siblings.
            MutableReference childPolicyRef = new MutableReference(parentPolicyRef.getReference());
            if ( isDataSourceSignonRelatedObject( child )
                    && hasExecuteAccess( child, accessMan, childPolicyRef ) )
            {
                PolicyCacheEntry childPolicy = (PolicyCacheEntry) childPolicyRef.getReference();
                objectList.add( child, childPolicy );
                if ( child.hasChildren() )
                {
                    getDataSourceObjects( child, objectList, accessMan, childPolicy );
                }
            }
        }
    }

    private boolean isDataSourceSignonRelatedObject( CacheEntry entry )
    {
        return entryTypeMatches( entry, CLSID.dataSourceSignon,
                CLSID.dataSourceConnection, CLSID.credential );
    }

    /**
     * Only the first id is used. An empty array, or an id that is not a data source, adds nothing
     * and raises no error.
     */
    @Override
    public void getDataSources( int[] objectIds, QueryObjectID_List objectList,
            ICacheAccessMan accessMan, PolicyCacheEntry parentPolicy )
    {
        int parentObjectId = 0;

        if ( 0 < objectIds.length )
        {
            parentObjectId = objectIds[0];

            CacheEntry parentEntry = getObjectWithId( parentObjectId );

            // If the specified object isn't a data source, then we don't do anything (not an error).
            if ( parentEntry.getType() == CLSID.dataSource )
            {
                getDataSourceObjects( parentEntry, objectList, accessMan, parentPolicy );
            }
        }

        return;
    }

    /**
     * Parent 0 means the Norbevia namespace. Only the first data source with a matching name that
     * passes the filter is expanded.
     */
    @Override
    public void getDataSources( String dataSourceName, int parentObject,
            QueryObjectID_List objectList, ICacheAccessMan accessMan,
            PolicyCacheEntry parentPolicy )
    {
        // Currently expects top-level parent to be the NS
        if ( 0 == parentObject )
        {
            parentObject = getSpecialId( "NorbeviaNamespaceID" );
        }

        CacheEntry parent = getObjectWithId( parentObject );

        MutableReference parentPolicyRef = new MutableReference(parentPolicy);
        if ( !hasTraverseAccess( parent, accessMan, parentPolicyRef ) )
        {
            return;
        }

        //Do not descend if ancestors do not have traverse permission
        parentPolicy = (PolicyCacheEntry) parentPolicyRef.getReference();

        // With no access manager nothing is filtered. Otherwise the manager's filter decides which
        // data sources are visible before any name test.
        CacheEntryFilter filter = (accessMan != null ) ? accessMan.getFilter() : CacheEntryFilter.NO_FILTERING;
        for ( CacheEntry child = parent.getFirstChild(); child != CacheTypes.UNSET; child = child.getSibling() )
        {
            if ( child.getType() == CLSID.dataSource
                && filter.accept(child) && child.hasName( dataSourceName ) )
            {
                // Will be 0 or 1 matching, no need to do more work
                getDataSourceObjects( child, objectList, accessMan, parentPolicy );
                return;
            }
        }
    }

    /**
     * Short-circuits in this order: no access manager, entry without security, the manager's
     * traverse check, and finally object ownership through the callbacks. The policy reference is
     * updated only when the manager is actually asked.
     */
    private boolean hasTraverseAccess( CacheEntry entry,
            ICacheAccessMan accessMan, MutableReference policy )
    {
        return (accessMan == null) ||
                !entry.getHasSecurity() ||
                accessMan.checkTraverseAccessObject( entry.getObjectId(), policy ) ||
                currentUserIsObjectOwner( entry.getObjectId() );
    }

    /**
     * Unlike traverse, execute is asked of the access manager even for entries without security.
     * Only a null access manager skips the check.
     */
    private boolean hasExecuteAccess( CacheEntry entry,
            ICacheAccessMan accessMan, MutableReference policy )
    {
        return (accessMan == null) ||
                accessMan.checkPermissionAccess( entry.getObjectId(), "execute", policy );
    }

    /**
     * Adds the current user's data source credentials, the direct children of the user's account
     * entry of the credential class, with the caller's policy. Nothing is added when the user
     * lacks the capability or the context throws a CMException. The name and id parameters do not
     * affect the result.
     */
    @Override
    public void getPersonalDataSources( String dataSourceName, int dataSourceObjId,
            QueryObjectID_List objects, ICacheAccessMan cacheAccessMan,
            PolicyCacheEntry parentPolicy )
    {
        CacheEntry userAccountObj = null;
        CMExecutionContext execContext = CMExecutionContext.get();

        // Check to make sure user has necessary capibilities and also
        // obtain user account object id for subsequent cache query.
        try
        {
            if ( !execContext.hasCapability( "canUsePersonalDataSourceCredentials" ) )
            {
                return;
            }

            int accountId = execContext.getCurrentUserAccountObjectID();
            userAccountObj = getObjectWithId( accountId );
        }
        catch ( CMException e )
        {
            return;
        }

        // If any object already in the list has credential namespaces, no personal credentials are
        // added at all.
        if ( containsSSOAwareDataSource( objects ) )
        {
            return;
        }

        for ( CacheEntry userAccountChildEntry = userAccountObj.getFirstChild();
              userAccountChildEntry != CacheTypes.UNSET;
              userAccountChildEntry = userAccountChildEntry.getSibling() )
        {
            if ( userAccountChildEntry.getType() == CLSID.dataSourceCredential )
                objects.add(userAccountChildEntry, parentPolicy);
        }
    }

    private boolean containsSSOAwareDataSource( QueryObjectID_List objects )
    {
        for (int i=0; i< objects.size(); i++)
        {
            CacheEntry e = objects.entryAt( i );

            if ( getBooleanProperty( e, CMCache.QPROPERTY_HASCREDNAMESPACES ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only NAME and SEARCHPATH are served as strings; any other property throws a CacheException.
     */
    @Override
    public String getStringProperty( int id, int property, int[] locales )
    {
        if ( property == CMCache.QPROPERTY_NAME )
        {
            return getName( id, locales );
        }
        else if ( property == CMCache.QPROPERTY_SEARCHPATH )
        {
            return getSearchPath( id, locales );
        }
        else
        {
            throw new CacheException( "Cache.GetObjectStringProperty",
                    "Invalid property specified: " + property );
        }
    }

    /**
     * Burst-only is tested before burst-mixed, so an entry that has both flags set reports
     * burst-only.
     */
    @Override
    public int getTypeOfChildren( int id )
    {
        CacheEntry entry = getObjectWithId( id );
        if ( entry.getFirstChild() == CacheTypes.UNSET )
        {
            return CMCache.CHILDREN_NONE;
        }
        else if ( entry.getHasBurstChildrenOnly() )
        {
            return CMCache.CHILDREN_BURST_ONLY;
        }
        else if ( entry.getHasBurstChildren() )
        {
            return CMCache.CHILDREN_BURST_MIXED;
        }
        else
        {
            return CMCache.CHILDREN_NONBURST;
        }
    }

    /**
     * Reloads the whole cache through CacheLoader. Containment errors across tenants are ignored
     * only for the length of the load. The Norbevia namespace flags are set after every entry is
     * present.
     */
    @Override
    public int init( CMDbConnection con, CMCacheCallbacks callbacks )
    {
        // Null callbacks keep the ones set earlier. The flag is read before the old data is
        // cleared, so it already applies while the loader adds entries.
        if ( null != callbacks )
            cmCallbacks = callbacks;

        ignoreInvalidTenantContainment = MultiTenancyUtils.get().ignoreInvalidContainmentOnStartup();

        clearData();
        initData();

        CacheLoader loader = new CacheLoader( this, con );

        int numObjects = loader.load();

        initNorbeviaNS();
        ignoreInvalidTenantContainment = false;

        // Boolean.getBoolean reads a JVM system property, so starting with
        // -Dcom.norbevia.cm.cache.dumpCache=true writes a CSV dump after every load.
        if ( Boolean.getBoolean( "com.norbevia.cm.cache.dumpCache" ) )
        {
            dump();
        }

        return numObjects;
    }

    /**
     * Rows must arrive grouped by object id. The first row of an id creates the object through
     * addObject, and further rows only add names. Before moving to a new id, the previous object
     * is finished: a Norbevia group or role without an external CAMID gets its internal security
     * reference. Each new object must have a store id that no other object uses, or loading stops
     * with a CacheException.
     */
    @Override
    public int init( CMCacheCallbacks callbacks, ResultSet rsObjects )
    {
        ignoreInvalidTenantContainment =
            MultiTenancyUtils.get().ignoreInvalidContainmentOnStartup();

        if ( null != callbacks )
            cmCallbacks = callbacks;

        CCacheLog.getGlobalCCacheLog().logJavaMsg( "cmCacheBeginInit" );
        int numObjectsRead = 0;

        CacheEntry entry = null;

        try
        {
            clearData();
            initData();

            // assume that this rs is ordered by symbol, locale; a select distinct
            // would also be safe in this regard
            int lastObjectId = -1;
            int lastObjectClassId = 0;
            boolean hasExternalCamId = false;
            String camId = null;

            while ( rsObjects.next() )
            {
                int currentObjectId = rsObjects.getInt( INIT_RESULTSET_COLUMN_CMID );
                int tenantId = rsObjects.getInt( INIT_RESULTSET_COLUMN_TENANTID );
                String name = rsObjects.getString( INIT_RESULTSET_COLUMN_NAME );
                int localeId = rsObjects.getInt( INIT_RESULTSET_COLUMN_LOCALEID );
                lastObjectClassId = rsObjects.getInt( INIT_RESULTSET_COLUMN_CLASSID );
                int parentObjectId = rsObjects.getInt( INIT_RESULTSET_COLUMN_PCMID );
                String storeId = rsObjects.getString( INIT_RESULTSET_COLUMN_STOREID );
                // Locale 0 on a row means the first default locale, so this relies on
                // initSystemLocales having set it.
                if ( 0 == localeId )
                {
                    localeId = defaultLocale[0];
                }

                // An empty or null name is replaced and logged rather than rejected. Example:
                // object 17 becomes "Missing object name (CMID = 17)".
                if ( ( null == name ) || ( 0 == name.length() ) )
                {
                    String assignedName = "Missing object name";
                    assignedName += " (CMID = ";
                    assignedName += currentObjectId;
                    assignedName += ")";

                    // Log the invalid name
                    CMException.Parm[] msgParms = new CMException.Parm[]
                        {
                            new CMException.Parm( "OldObjectName", name ),
                            new CMException.Parm( "AssignedObjectName", assignedName ),
                            new CMException.Parm( "CMID", Integer.valueOf( currentObjectId ) ),
                            new CMException.Parm( "PCMID", Integer.valueOf( parentObjectId ) ),
                            new CMException.Parm( "ObjectClass", Integer.valueOf( lastObjectClassId ) ),
                            new CMException.Parm( "StoreID", storeId )
                        };
                    CMException cmEx = new CMException( "cmObjectInvalidName",
                            msgParms );
                    CMIndications.logException( cmEx );
                    
                    // Change the name used by CM to repair the problem
                    name = assignedName;
                }

                // A new id finishes the previous object. A Norbevia group or role with no external
                // CAMID gets its internal security reference only now, once all of its rows have
                // been seen.
                if ( lastObjectId != currentObjectId )
                {
                    if ( ( lastObjectId != -1 ) && !hasExternalCamId )
                    {
                        entry = getObjectWithId( lastObjectId );
                        if ( !entry.getInNorbeviaNS() && isNorbeviaGroupOrRole( entry ) && null != camId )
                        {
                            entry.addInternalSecurityReference( lastObjectId, camId );
                        }
                    }

                    // new obj
                    hasExternalCamId = false;

                    rsObjects.getString( INIT_RESULTSET_COLUMN_SHORTCUT );
                    camId = rsObjects.getString( INIT_RESULTSET_COLUMN_CAMID );

                    // A null CAMID, or one that CacheUtils reports as time based, does not count
                    // as external.
                    if ( ( null != camId )
                            && !CacheUtils.isTimeBasedCamId( camId ) )
                    {
                        hasExternalCamId = true;
                    }

                    Boolean disabled = null;
                    // getBoolean returns false for SQL NULL, so only wasNull tells an unset flag,
                    // stored as null and meaning inherit, from an explicit false.
                    boolean disabledValue = rsObjects.getBoolean( INIT_RESULTSET_COLUMN_DISABLED );
                    if ( !rsObjects.wasNull() )
                    {
                        disabled = disabledValue;
                    }
                    
                    int outputLocale = rsObjects.getInt(INIT_RESULTSET_COLUMN_LOCALE);
                    int outputFormat = rsObjects.getInt( INIT_RESULTSET_COLUMN_FORMAT );

                    entry = addObject( tenantId, currentObjectId, parentObjectId,
                            name, localeId,
                            rsObjects.getBoolean( INIT_RESULTSET_COLUMN_HASRECIPIENTS ),
                            lastObjectClassId, rsObjects.getInt( INIT_RESULTSET_COLUMN_HASSECURITY ) == 1, 
                            disabled,
                            camId, rsObjects.getBoolean( INIT_RESULTSET_COLUMN_HASCREDNAMSPACES ),
                            outputLocale, outputFormat,
                            rsObjects.getBoolean( INIT_RESULTSET_COLUMN_HASRECIPIENTSEMAIL ) );

                    // The owner column may be NULL, and getInt then returns 0. wasNull keeps that
                    // from being taken as owner 0.
                    int owner = rsObjects.getInt( INIT_RESULTSET_COLUMN_OWNER );
                    if(rsObjects.wasNull())
                    {
                        // Unable to lookup owner.  Save the owner as CMID -1 allowing us to try again later.
                        entry.setOwner( -1 );
                    }
                    else
                    {
                        entry.setOwner( owner );
                    }

                    int version = rsObjects.getInt( INIT_RESULTSET_COLUMN_VERSION );
                    entry.setVersionNumber( version );

                    // Only deployment detail objects read the message and usage columns; for other
                    // classes those values are ignored.
                    if ( lastObjectClassId == CLSID.deploymentDetail )
                    {
                        entry.setHasMessage( 0 != rsObjects.getInt( INIT_RESULTSET_COLUMN_HASMESSAGE ) );
                        entry.setDeploymentObjectUsage( rsObjects.getInt( INIT_RESULTSET_COLUMN_DEPLOYMENTUSAGE ) );
                    }

                    if ( null == storeId )
                    {
                        throw new CacheException( "Cache.Init", "Invalid storeID." );
                    }

                    // setStoreId returns false when the store id is already mapped, and the load
                    // treats that as a duplicate.
                    if ( !setStoreId( currentObjectId, storeId ) )
                    {
                        throw new CacheException( "Cache.Init", "Duplicate storeID." );
                    }

                    lastObjectId = currentObjectId;
                    numObjectsRead++;
                }
                else
                {
                    entry = getObjectWithId( currentObjectId );
                    entry.addName( name, localeId );
                }

                // encountered a memento from AccMan
                if ( localeId == getCamIdLocale() )
                {
                    // A row in the CAM locale marks the current object as external, so no internal
                    // security reference is added when the object is finished.
                    hasExternalCamId = true;  // already handled, note
                }
            }

            // The last object has no following id to trigger its finishing step, so it is finished
            // here after the loop.
            if ( ( lastObjectId != -1 ) && !hasExternalCamId )
            {
                entry = getObjectWithId( lastObjectId );
                if ( !entry.getInNorbeviaNS() && isNorbeviaGroupOrRole( entry ) )
                    entry.addInternalSecurityReference( lastObjectId, camId );
            }

            CCacheLog.getGlobalCCacheLog().logJavaMsg( "cmCacheEndInit" );
        }
        catch ( SQLException th )
        {
            // SQL errors are rethrown unchecked. CacheException from the store-id checks passes
            // through untouched.
            throw new RuntimeException( th );
        }
        initNorbeviaNS();
        ignoreInvalidTenantContainment = false;

        if ( Boolean.getBoolean( "com.norbevia.cm.cache.dumpCache" ) )
        {
            dump();
        }

        return numObjectsRead;
    }

    /**
     * Looks for the Norbevia namespace only among the namespaces under the first directory child of
     * the root.
     */
    private CacheEntry findNorbeviaNS()
    {
        CacheEntry directory = CacheTypes.UNSET;
        CacheEntry root = getObjectWithId( CacheTypes.OBJECT_ID_ROOT );
        for ( CacheEntry entry : root.children() )
        {
            if ( entry.getType() == CMObjectClass.DIRECTORY.getID() )
            {
                directory = entry;
                break;
            }
        }

        if ( directory != CacheTypes.UNSET )
        {
            for ( CacheEntry entry : directory.children() )
            {
                if ( entry.getType() == CMObjectClass.NAMESPACE.getID() )
                {
                    if ( entry.matchesQuickLookupProperty( symNorbeviaNSGuid ) )
                    {
                        return entry;
                    }
                }
            }
        }

        return CacheTypes.UNSET;
    }

    /**
     * Marks the namespace and every descendant as inside the Norbevia namespace, and records the
     * namespace's id. If the namespace is absent, nothing changes.
     */
    private void initNorbeviaNS()
    {
        CacheEntry norbeviaNs = findNorbeviaNS();
        if ( norbeviaNs == CacheTypes.UNSET )
            return;
        
        putSpecialId( "NorbeviaNamespaceID", norbeviaNs.getObjectId() );

        // Preorder visits the namespace first and then each descendant, setting the flag on every
        // entry in the subtree.
        for ( CacheEntry e : norbeviaNs.descendantsOrSelf( TraverseOrder.preorder ) )
        {
            e.setInNorbeviaNS( true );
        }
    }
    
    /**
     * True while a load runs, or whenever the current execution context asks for invalid
     * containment to be repaired.
     */
    @Override
    public boolean ignoreInvalidTenantContainment() {
        return ignoreInvalidTenantContainment ||
                CMExecutionContext.get().repairInvalidContainment();
    }
    
    /**
     * Both maps are cleared first, but the CLSID fields keep their values until a row with the
     * same name rewrites them. Returns the number of distinct class ids loaded, and SQL errors are
     * rethrown unchecked.
     */
    @Override
    public int initClassesTable( ResultSet rsClasses )
    {
        classIdToName.clear();
        classNameToId.clear();
        try
        {
            while ( rsClasses.next() )
            {
                int classId = rsClasses.getInt( CLASSES_RESULTSET_COLUMN_ID );
                String className = rsClasses.getString( CLASSES_RESULTSET_COLUMN_NAME );
                addClassMapping( classId, className );
            }
        }
        catch ( SQLException th )
        {
            throw new RuntimeException( "Cache::InitClassesTable", th );
        }
        return classIdToName.size();
    }

    /**
     * A later row with the same name or the same id overwrites the earlier one in its map.
     * Reflection sets a CLSID field only on an exact, case-sensitive name match. A missing field
     * is ignored, and any other reflection failure is rethrown unchecked.
     */
    void addClassMapping( int id, String name )
    {
        classNameToId.put( name, id );
        classIdToName.put( id, name );

        try
        {
            Field field = CLSID.class.getField( name );
            field.setInt( null, id );
        }
        catch ( NoSuchFieldException e )
        {
            // no-op
            // we don't have a static field for this classname; most likely
            // it's dynamic.
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * defaultLocale[0] fills in for locale 0 on loaded rows and is the default locale for
     * duplicates. The whole pair is the locale list getName falls back to when none is given.
     */
    @Override
    public void initSystemLocales( int systemLocale, int mappedSystemLocale,
            int camLocale )
    {
        defaultLocale[0] = systemLocale;
        defaultLocale[1] = mappedSystemLocale;
        putSpecialId( "CAMLocaleID", camLocale );
    }

    /**
     * An id counts as its own ancestor. Otherwise each parent up the chain is compared with
     * parentId until the chain reaches UNSET.
     */
    @Override
    public boolean isAncestor( int childId, int parentId )
    {
        if ( childId == parentId )
            return true;

        CacheEntry entry = getObjectWithId( childId );
        while ( entry != CacheTypes.UNSET )
        {
            if ( entry.getParent().getObjectId() == parentId )
            {
                return true;
            }
            entry = entry.getParent();
        }
        return false;
    }

    /**
     * Tests the entry itself and each ancestor below the root; the root's class is not tested.
     */
    @Override
    public boolean isChildOfClass( int id, int classId )
    {
        CacheEntry entry = getObjectWithId( id );

        while ( !(entry.isRoot()) )
        {
            if ( entry.getType() == (byte) classId )
            {
                return true;
            }
            entry = entry.getParent();
        }
        return false;
    }

    /**
     * True only for roles, groups, distribution lists and contacts inside the Norbevia namespace
     * that have no external id.
     */
    @Override
    public boolean isNorbeviaGroupOrRole( CacheEntry entry )
    {
        if ( !entry.getHasExID()
                   && entry.getInNorbeviaNS() )
        {
            if ( entryTypeMatches( entry, CLSID.role, CLSID.group,
                    CLSID.distributionList, CLSID.contact ) )
                return true;
        }

        return false;
    }

    @Override
    public boolean isNorbeviaGroupOrRole( int id )
    {
        return isNorbeviaGroupOrRole( getObjectWithId( id ) );
    }


    /**
     * The nearest explicit value on the entry, or on an ancestor below the root, wins, and with
     * none set the object is enabled. Example: a disabled folder holding a report whose own value
     * is null makes the report disabled.
     */
    @Override
    public boolean isObjectDisabled( int symbol )
    {
        CacheEntry entry = getObjectWithId( symbol );
        do
        {
            if ( null != entry.getDisabled() )
            {
                return entry.getDisabled();
            }
            entry = entry.getParent();
        }
        while ( !entry.isRoot() );

        return false;
    }
    
    /**
     * Reports the hasExID flag only; it says nothing about the Norbevia namespace.
     */
    @Override
    public boolean isObjectExternal( int symbol )
    {
        return getObjectWithId( symbol ).getHasExID();
    }

    /**
     * A negative id gives false here instead of the exception getObjectWithId throws. A stub also
     * counts as invalid because it has no names yet.
     */
    @Override
    public boolean isObjectValid( int symbol )
    {
        CacheEntry entry = null;

        if ( symbol < 0 )
        {
            return false;
        }

        entry = cacheIndex.get( symbol );

        return isObjectValid( entry );
    }

    /**
     * There are a few spots in the code that get pointers directly from the
     * symbol table instead of going through OBJECT_IDToPtr. This allows for
     * checking to make sure things are valid.
     *
     * @param entry
     * @return boolean
     */
    @Override
    public boolean isObjectValid( CacheEntry entry )
    {
        if ( null == entry )
        {
            return false;
        }

        if ( null == entry.getMLProp() )
        {
            return false;
        }
        return true;
    }

    /**
     * Moves or links the entry under the given parent. A parent not yet loaded is created as a
     * stub. The Norbevia namespace flag is then taken from the new parent, and group or role
     * security references are set.
     */
    @Override
    public void linkObject( int symbolId, int destParentSymbolID,
            boolean isUnlinkRequired, String camid )
    {
        CCacheLog.getGlobalCCacheLog().logJavaMsg2Ints( "cmCacheBeginLinkObject",
                 "ID", symbolId, "ParentID", destParentSymbolID );

        // A null or UNSET old parent means the entry was not linked, so only the new link is made.
        CacheEntry entry = getObjectWithId( symbolId );

        if ( isUnlinkRequired )
        {
            CacheEntry oldParentEntry = entry.getParent();

            if ( null != oldParentEntry && oldParentEntry != CacheTypes.UNSET )
            {
                oldParentEntry.unlinkChild( entry );
            }
        }

        // getObjectWithId returns null for a parent that is not loaded yet. The stub created here
        // keeps the child reachable until addObject replaces the stub with the real entry.
        CacheEntry parentEntry = getObjectWithId( destParentSymbolID );

        if ( parentEntry == null )
        {
            parentEntry = createStubObjectWithId( destParentSymbolID );
        }

        parentEntry.linkChild( entry );

        // Runs after linking, because the namespace flag is read from the new parent.
        configureSecurityContext( camid, entry );

        CCacheLog.getGlobalCCacheLog().logJavaMsg2Ints( "cmCacheEndLinkObject",
                "ID", symbolId, "ParentID", destParentSymbolID );
    }

    /**
     * The namespace flag is recomputed on every link, so a move out of the namespace clears it.
     * Only this entry is updated here, not its descendants.
     */
    private void configureSecurityContext( String camid, CacheEntry entry )
    {
        // the Norbevia namespace
        if ( entry.matchesQuickLookupProperty( symNorbeviaNSGuid ) )
        {
            entry.setInNorbeviaNS( true );
        }
        else
        {
            entry.setInNorbeviaNS( entry.getParent().getInNorbeviaNS() );
        }

        if ( isNorbeviaGroupOrRole( entry ) )
        {
            // When camid is given, the internal reference is built from it. Otherwise the entry's
            // existing quick-lookup value is registered, and a group or role that has neither
            // throws.
            int newEntry = entry.getObjectId();

            // note, camid is only set internally in memory, not saved to db
            if ( null != camid )
            {
                entry.addInternalSecurityReference( newEntry, camid );
            }
            else
            {
                String stringEntry = entry.getQuickLookupProperty();
                if ( null == stringEntry )
                {
                    throw new com.norbevia.cm.cache.CacheException(
                            "CacheEntry.LinkObject",
                            "Illegal call to LinkObject. Missing internal CAMID." );
                }
                entry.addSecurityReference( newEntry, stringEntry );
            }
        }
    }

    /**
     * Negative ids throw. Unknown ids return null. A deleted entry, whose names are null, throws; a
     * stub, which has no names yet, is returned.
     */
    @Override
    public CacheEntry getObjectWithId(int symbol)
    {
        CacheEntry entry = null;

        if ( symbol < 0 )
        {
            throw new CacheException( "Cache.OBJECT_IDToPtr",
                    "Error accessing a non-existent object id." );
        }

        entry = cacheIndex.get( symbol );

        if ( null != entry && null == entry.getMLProp() && !( entry instanceof StubCacheEntry ) )
        {
            throw new CacheException( "Cache.OBJECT_IDToPtr",
                    "Error accessing a non-existent object id with a NULL name: "
                    + Long.toHexString( symbol ) );
        }
        return entry;
    }

    /**
     * Returns null for a store id that has no mapping.
     */
    @Override
    public CacheEntry getObjectWithStoreId( InternalStoreId storeId )
    {
         return storeIdMap.get( storeId );
    }

    /**
     * A string that InternalStoreId cannot parse gives null rather than an exception.
     */
    @Override
    public CacheEntry getObjectWithStoreId( String storeId )
    {
        InternalStoreId sID = InternalStoreId.fromString( storeId );

        if( sID == null )
            return null;

        return getObjectWithStoreId( sID );
    }

    /**
     * Accepts only paths that start with '/' or 'F', and an empty string fails on charAt. The path
     * itself is not stored here; the query only receives the action, the lock info and the access
     * manager. If setting these fails, the handle is released before the exception is rethrown, so
     * it does not stay allocated.
     */
    @Override
    public int query( String pathStr, int forAction, int lockHandle,
            int lockType, ICacheAccessMan accMan )
    {
        if ( pathStr.charAt( 0 ) == '/' || pathStr.charAt( 0 ) == 'F' )
        {
            int queryHandle = beginCacheRead();
            try
            {
                ICacheQuery query = queryCache.QUERY_IDToPtr( queryHandle );
                query.setAction( forAction );
                query.setLockManagerInfo( lockHandle, lockType );
                query.setAccMan( accMan );
                return queryHandle;
            }
            catch ( Exception e )
            {
                releaseQueryHandle( queryHandle );
                throw e;
            }
        }

        throw new CacheException( "Cache.Query",
                "Invalid path, relative paths not supported, path must start with '/'." );
    }

    /**
     * Frees the query's memory and then its slot, both under readSync. Any exception is logged and
     * swallowed, so callers never see a failed release.
     */
    @Override
    public void releaseQueryHandle( int queryHandle )
    {
        CCacheLog.getGlobalCCacheLog().logJavaMsgInt( "cmCacheReleaseQuery",
                "Handle", queryHandle );

        try
        {
            synchronized ( readSync )
            {
                ICacheQuery query = queryCache.QUERY_IDToPtr( queryHandle );
                query.freeMem();
                queryCache.deleteQuery( queryHandle );
            }
        }
        catch ( Exception e )
        {
            CMIndications.logException( e );
        }

    }

    /**
     * Replaces the names through the entry. An unknown id fails because the entry is not
     * null-checked.
     */
    @Override
    public void setAllNames( int symbol, List<String> names, List<Integer> locales )
    {
        CacheEntry entry = getObjectWithId( symbol );
        entry.setAllNames( names, locales );
    }

    /**
     * Turns an unknown id into a CacheException that names it. Negative and deleted ids already
     * throw inside getObjectWithId.
     */
    private CacheEntry resolveCMID( int objectId )
    {
        CacheEntry entry = getObjectWithId( objectId );
        if ( entry == null )
        {
            throw new CacheException( "Cache.resolveCMID - invalid CMID: " + objectId );
        }
        return entry;
    }

    /**
     * A store id string in the wrong format becomes a CacheException, with the parse error as its
     * cause.
     */
    private CacheStoreId createStoreId( String storeId )
    {
        try
        {
            return new CacheStoreId( storeId );
        }
        catch ( IllegalArgumentException e )
        {
            throw new CacheException( "Cache.createStoreId - Invalid storeID format: "
                    + storeId, e );
        }
    }

    /**
     * Only when the new mapping is accepted is the entry's previous store id unmapped and
     * replaced. A refused put leaves the entry's own store id unchanged, and init treats the false
     * return as a duplicate.
     */
    @Override
    public boolean setStoreId( int nSymbol, String storeId )
    {
        CacheEntry entry = resolveCMID( nSymbol );
        CacheStoreId sID = createStoreId( storeId );
        if ( storeIdMap.put( sID, entry ) )
        {
            InternalStoreId oldStoreId = entry.getStoreId2();
            if ( null != oldStoreId )
            {
                // remove the old non-null storeID
                storeIdMap.remove( oldStoreId );
            }
            entry.setStoreId2( sID );
            return true;
        }
        return false;
    }

    /**
     * Maps the store id to the entry without making it the entry's own, so getInternalStoreId and
     * getStoreId keep reporting the old one until updateStoreId runs. releaseStoreId removes such
     * a reservation.
     */
    @Override
    public boolean reserveStoreId( int nSymbol, String storeId )
    {
        CacheEntry entry = resolveCMID( nSymbol );
        CacheStoreId sID = createStoreId( storeId );
        return storeIdMap.put( sID, entry );
    }

    /**
     * Requires the new store id to be mapped to this entry already, for example by reserveStoreId.
     * It then becomes the entry's store id, and the old one is unmapped.
     */
    @Override
    public void updateStoreId( int nSymbol, String storeId )
    {
        CacheEntry entry = resolveCMID( nSymbol );
        CacheStoreId sID = createStoreId( storeId );
        if ( storeIdMap.get( sID ) != entry )
        {
            throw new CacheException( "Cache.updateStoreId - invalid target" );
        }
        InternalStoreId oldSID = entry.getStoreId2();

        entry.setStoreId2( sID );
        storeIdMap.remove( oldSID );
    }

    /**
     * Removes only a mapping that points at this entry. The entry's own store id field is not
     * changed.
     */
    @Override
    public void releaseStoreId( int nSymbol, String storeId )
    {
        CacheEntry entry = resolveCMID( nSymbol );
        InternalStoreId sID = createStoreId( storeId );
        if ( storeIdMap.get( sID ) != entry )
        {
            throw new CacheException( "Cache.releseStoreId - invalid target" );
        }
        storeIdMap.remove( sID );
    }

    /**
     * Unknown, deleted and stub entries are skipped, and the array is trimmed to the hits.
     * Example: three store ids whose second is unknown give a two-element array with the first and
     * third object ids, in input order.
     */
    @Override
    public int[] resolveStoreIDs( Collection<InternalStoreId> storeIds )
    {
        int[] result = new int[storeIds.size()];
        int n = 0;
        for ( InternalStoreId id : storeIds )
        {
            CacheEntry entry = storeIdMap.get( id );

            if ( !isObjectValid( entry ) )
            {
                continue;
            }
            result[n++] = entry.getObjectId();
         }
        if ( n < storeIds.size() )
        {
            // the caller did not pass valid storeIDs...
            int[] tmp = new int[n];
            System.arraycopy( result, 0, tmp, 0, n );
            result = tmp;
        }
        return result;
    }

    /**
     * Returns the entry's store id only while the map still points it back at this entry, and null
     * otherwise.
     */
    @Override
    public InternalStoreId getInternalStoreId( int nSymbol )
    {
        CacheEntry entry = resolveCMID( nSymbol );
        InternalStoreId storeId = entry.getStoreId2();
        if ( storeId != null && storeIdMap.get( storeId ) == entry )
        {
            return storeId;
        }
        return null;
    }

    /**
     * Only the five listed flags can be updated; any other property throws a CacheException.
     */
    @Override
    public void updateBooleanProperty( int id, int property, boolean value )
    {
        CacheEntry entry = getObjectWithId( id );
        switch ( property )
        {
        case CMCache.QPROPERTY_HASSECURITY:
            entry.setHasSecurity( value );
            break;

        case CMCache.QPROPERTY_HASCREDNAMESPACES:
            entry.setHasCredNamespace( value );
            break;

        case CMCache.QPROPERTY_HASMESSAGE:
            entry.setHasMessage( value );
            break;
            
        case CMCache.QPROPERTY_HASRECIPIENTS:
            entry.setHasRecipients( value );
            break;
            
        case CMCache.QPROPERTY_HASRECIPIENTSEMAIL:
            entry.setHasRecipientsEmail( value );
            break;
            
        default:
            throw new CacheException( "Cache.UpdateBooleanProperty",
                    "Invalid property specified." );
        }
    }


    /**
     * PARENT moves the entry by relinking it with unlinking, which also recomputes its namespace
     * flag. DISABLED maps CMCache's inherited code to null and other values to true only when they
     * equal the true code. FORMAT applies only to output objects and usage only to deployment
     * details; for other classes those updates are ignored without error.
     */
    @Override
    public void updateIntProperty( int id, int property, int value )
    {
        if ( property == CMCache.QPROPERTY_PARENT )
        {
            linkObject( id, value, true, null );
        }
        else if ( property == CMCache.QPROPERTY_DISABLED )
        {
            CacheEntry entry = getObjectWithId( id );
            Boolean disabled = null;
            if ( CMCache.DISABLEDVALUE_INHERITED != value )
            {
                disabled = CMCache.DISABLEDVALUE_TRUE == value;
            }
            entry.setDisabled( disabled );
        }
        else if ( property == CMCache.QPROPERTY_FORMAT )
        {
            CacheEntry entry = getObjectWithId( id );
            if ( entry.getType() == CLSID.output )
            {
                entry.setOutputFormat( value );
            }            
        }
        else if ( property == CMCache.QPROPERTY_LOCALE )
        {
            CacheEntry entry = getObjectWithId( id );
            entry.setLocale(value);
        }
        else if ( property == CMCache.QPROPERTY_DEPLOYEDOBJECTUSAGE )
        {
            CacheEntry entry = getObjectWithId( id );
            if ( entry.getType() == CLSID.deploymentDetail )
            {
                entry.setDeploymentObjectUsage( value );
            }
        }
        else if ( property == CMCache.QPROPERTY_OWNER )
        {
            CacheEntry entry = getObjectWithId( id );
            entry.setOwner( value );
        }
        else if ( property == CMCache.QPROPERTY_TENANTID )
        {
            CacheEntry entry = getObjectWithId( id );
            entry.setTenantId( value );
        }
        else
        {
            throw new CacheException( "Cache.UpdateIntProperty",
                    "Invalid property specified." );
        }
    }

    /**
     * An unknown id is ignored without error. Only names can be updated, each call adding the name
     * for one locale through addName.
     */
    @Override
    public void updateStringProperty( int id, int property, String value, int locale )
    {
        CacheEntry entry = getObjectWithId( id );

        if ( null != entry )
        {
            switch ( property )
            {
            case CMCache.QPROPERTY_NAME:
                entry.addName( value, locale );
                break;

            default:
                throw new RuntimeException( "Cache.UpdateStringProperty: Invalid property specified." );
            }
        }
    }

    /**
     * Sets the format on the parent of the given entry, whatever the parent's class.
     */
    @Override
    public void updateParentFormat(int cmid, int format)
    {
        CacheEntry entry = getObjectWithId( cmid );
        CacheEntry parentEntry = entry.getParent();
        parentEntry.setOutputFormat( format );
    }
    
    @Override
    public int getSpecialClassId(String className)
    {
        Integer classId = classNameToId.get(className);
        return classId != null ? classId.intValue() : -1;      
    }
    
    /**
     * Returns -1 for a name that was never stored.
     */
    @Override
    public int getSpecialId( String name )
    {
        Integer value = specialIDs.get( name );

        if ( null != value )
        {
            return value.intValue();
        }
        return -1;
    }

    private void putSpecialId( String name, int value )
    {
        specialIDs.put( name, new Integer( value ) );
    }

    /**
     * The value is static, so the change applies to every Cache instance and to all later
     * namespace matches.
     */
    void setNorbeviaNSGuid( String guid )
    {
        symNorbeviaNSGuid = guid;
    }
    
    void setCMCacheCallbacks( CMCacheCallbacks cmCallbacks )
    {
        this.cmCallbacks = cmCallbacks;
    }

    /**
     * Replaces the AccMan provider that the constructor took from CMServlet.AAA; getAccmanName and
     * getAAAProvider use this one.
     */
    void setAAA( AAAProvider aaa )
    {
        this.aaa = aaa;
    }

    /**
     * Package-private entry point to the same map that putSpecialId writes.
     */
    void setSpecialId( String name, int id )
    {
        specialIDs.put( name, new Integer( id ) );
    }

	@Override
	public void setUseAccessMan(boolean value) {
		// Not used by this implementation.
	}

    @Override
	public ICMLockManager getLockManager()
    {
        return lockManager;
    }

    @Override
	public String getSearchPath( int symbol )
    {
        return getSearchPath( symbol, defaultLocale );
    }

    /**
     * For callers outside the internal query path, external objects and Norbevia groups and roles
     * are identified by their CAMID search path. Every other case returns the stored store id as a
     * string, or null when none is set.
     */
    @Override
	public String getStoreId( CacheEntry entry, boolean internalQuery )
    {
        if ( !internalQuery &&
                ( entry.getHasExID() || isNorbeviaGroupOrRole( entry ) ) )
        {
            return getSearchPath( entry.getObjectId() );
        }
        else
        {
            if ( entry.getStoreId2() == null )
            {
                return null;
            }
            else
            {
                return entry.getStoreId2().stringValue();
            }
        }
    }

    /**
     * Returns null when no value has ever been stored for this property.
     */
    @Override
    public CacheEntry quickLookup( CachedProperty property, String key )
    {
        PropertyCache propertyCache = propertyCaches.get( property );

        if ( null == propertyCache )
        {
            return null;
        }
        return propertyCache.getEntry( key );
    }

    /**
     * The first value stored for a property decides whether its table compares keys
     * case-sensitively. Later values do not change that.
     */
    @Override
    public void setQuickLookupValue( CachedProperty property, String key, CacheEntry value )
    {
        PropertyCache propertyCache = propertyCaches.get( property );

        if ( null == propertyCache )
        {
            propertyCache = new PropertyCache( value.isCachedPropertyCaseSensitive() );
            propertyCaches.put( property, propertyCache );
        }

        propertyCache.putEntry( key, value );
    }

    /**
     * The shared lock handler object also serves as the mutex for createObject and dump, so those
     * never run at the same time as any other code that synchronizes on it.
     */
    @Override
    public Object getLockMutex()
    {
        return CMLockManager.getLockHandler();
    }


    @Override
	public CacheLockCounts getLockCounts()
    {
        return(lockCounts_);
    }


    /**
     * Delegates to the entry. An unknown id fails because the entry is not null-checked.
     */
    @Override
	public String generateUniqueName( int symbolId )
    {
        return getObjectWithId( symbolId ).generateUniqueName();
    }

    /**
     * The locale list is filled from the entry's stored names, and accmanName is then added once
     * for every element of that list. Example: with both lists empty and two stored locales, name
     * becomes [n, n].
     */
    @Override
    public void buildNameFromCAMDefaultName( CacheEntry entry, 
            String accmanName, List<String> name, List<Integer> locale )
    {
        ArrayList<String> tmpNames = new ArrayList<String>();
        entry.getMLProp().getAll( tmpNames, locale );
        int i;
        for (i = 0; i < locale.size(); i++)
        {
            name.add(accmanName);
        }
    }

    @Override
    public LastEntryCache getLastEntryCache()
    {
        return lastEntryCache;
    }
  
    /**
     * Writes a header, then one record per indexed AbstractCacheEntry in id order. The work runs
     * under the lock mutex, so it does not interleave with createObject.
     */
    public void dump( CSVWriter csv )
    {
        AbstractCacheEntry.dumpHeader( csv );
        synchronized ( getLockMutex() )
        {
            for ( int i = 0; i < cacheIndex.size(); i++ )
            {
                CacheEntry entry = cacheIndex.get( i );
                if ( entry != null && entry instanceof AbstractCacheEntry )
                {
                    ((AbstractCacheEntry) entry).dump( csv );
                    csv.endRecord();
                }
            }
        }
    }

    /**
     * ':' and '-' are removed from the timestamp and '.' becomes '_', keeping the file name valid.
     * When a file with that name already exists no dump is written, and I/O errors are ignored.
     */
    public void dump()
    {
        File logDir = CMEnvironment.getCRNLogsDir();
        String name = "cmcache_dump_" + DateUtils.getIsoDate( DateUtils.getDSTNeutralCalendar() );
        name = name.replace( ":", "" ).replace( "-", "" ).replace( '.', '_' );
        File f = new File( logDir, name + ".csv" );
        try
        {
            if ( f.createNewFile() )
            {
                FileOutputStream fos = new FileOutputStream( f );
                CSVWriter csv = new CSVWriter( new OutputStreamWriter( fos, "utf-8" ) );
                dump( csv );
                csv.close();
            }
        }
        catch ( IOException e )
        {
            // Just don't dump the cache.
        }
    }

	@Override
	public UniqueNameGenerator getUniqueNameGenerator() {
		return uniqueNameGenerator;
	}
	
	/**
	 * Returns null for any property id that is not in the map.
	 */
	@Override
	public CachedProperty getCachedPropertyType(int property) {
		return cachedPropertyMap.get(new Integer(property));
	}

	/**
	 * Runs from the field initializer, before the constructor body. Each predicate gets its own
	 * CachedProperty object, which then serves as the key of that predicate's PropertyCache.
	 */
	Map<Integer, CachedProperty> createCachedPropertyMap() {
		Map<Integer, CachedProperty> map = new HashMap<Integer, CachedProperty>();
		map.put(new Integer(CMCache.QPPREDICATE_ID), new CachedProperty());
		map.put(new Integer(CMCache.QPPREDICATE_EVENTID), new CachedProperty());
    	map.put(new Integer(CMCache.QPPREDICATE_DISPATCHERPATH), new CachedProperty());
    	map.put(new Integer(CMCache.QPPREDICATE_TASKID), new CachedProperty());
    	map.put(new Integer(CMCache.QPPREDICATE_DOCUMENTID), new CachedProperty());
		

		return map;
	}

	@Override
	public AAAProvider getAAAProvider() {
		return aaa;
	}

}
