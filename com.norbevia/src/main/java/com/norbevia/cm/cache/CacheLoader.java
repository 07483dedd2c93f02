/*
 * Builds the in-memory cache from the database in one pass. Each inner TableLoader pairs a SELECT
 * with a row handler that reads its columns in the order the SELECT lists them. load() runs the
 * beforeLink loaders in array order, then linkEntries() turns each stored PCMID into a
 * parent-child link, then runs the afterLink loaders. CMOBJECTS_Loader creates the entries and
 * must come first, because every later loader finds its entry by the CMID in column 1 and treats
 * an unknown CMID as an error. An SQLException aborts the whole load, while any other failure on a
 * row is logged, sets hasErrors and skips only that row.
 */
package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.dbstore.statement.BaseDialect;
import com.norbevia.cm.dbstore.statement.StatementFormatter;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.store.CMCache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads database and populates the cache
 *  
 */
public class CacheLoader {

    /**
     * Base class for table-specific loaders. Defines column order in each
     * SELECT statement. All derived classes must process query columns in the
     * order defined by the corresponding statement.
     * 
     */
    abstract class TableLoader {
        /**
         * SQL text, or a dialect template when isTemplate is set; column 1 must be CMID for
         * loaders that call getCacheEntry.
         */
        String  statement;
        /**
         * When true, getStatement passes the text through the dialect formatter to expand
         * placeholders such as $lobNotNull{...} before it is executed.
         */
        boolean isTemplate;

        TableLoader( String statement ) {
            this(statement, false);
        }

        TableLoader( String statement, boolean template ) {
            this.statement = statement;
            this.isTemplate = template;
        }

        /**
         * Reads CMID column from the result set and locates corresponding
         * CacheEntry in the cache
         * 
         * @return Cache entry that corresponds to CMID stored in the current row
         */
        CacheEntry getCacheEntry( ResultSet rs ) throws SQLException {
            // Every statement here selects CMID first, so column 1 identifies the entry for the
            // current row.
            int cmid = rs.getInt(1);

            CacheEntry entry = cache.getObjectWithId(cmid);
            if( entry == null ) {
                String msg = String.format(
                    "Table %s contains invalid CMID: %d",
                    getTableNameFromClass(), Integer.valueOf(cmid));
                throw new CacheException(msg);
            }
            return entry;
        }

        /**
         * The name is cut at the first '_' after the last '.', so it relies on the loader class
         * name containing an underscore; without one, indexOf returns -1 and substring throws.
         */
        private String getTableNameFromClass() {
            // Derive table name from the class name:
            // text after the last '.' up to the first '_'
            String tableName = this.getClass().getName();
            int start = tableName.lastIndexOf('.') + 1;
            int end = tableName.indexOf('_', start);

            return tableName.substring(start, end);
        }

        abstract void processResult( ResultSet rs ) throws SQLException;
    }

    class CMOBJECTS_Loader extends TableLoader {
        CMOBJECTS_Loader() {
            super("select CMID, PCMID, VERSION, CLASSID, DISABLED, TENANTID"
                + " from CMOBJECTS order by CMID");
        }

        /**
         * Creates entries, so it cannot use getCacheEntry; the PCMID is kept as the owner until
         * linkEntries() reads it.
         */
        void processResult( ResultSet rs ) throws SQLException {
            int cmid = rs.getInt(1);
            int pcmid = rs.getInt(2);
            int version = rs.getInt(3);
            int classid = rs.getInt(4);
            Boolean disabled = null;
            // getBoolean returns false for SQL NULL, so wasNull() is what keeps a NULL DISABLED as
            // a null Boolean instead of false.
            boolean bvalue = rs.getBoolean(5);
            if( !rs.wasNull() )
              disabled = bvalue;
            int tenantid = rs.getInt(6);

            CacheEntry entry = cache.createEntry(tenantid, cmid, classid);
            entry.freeNames();
            entry.setDisabled( disabled );
            entry.setVersionNumber( version );
            // Holds the raw PCMID only; linkChain reads it and builds the real parent link.
            entry.setOwner( pcmid );
            // Every entry starts with the null output format; CMOBJPROPS54_Loader later sets a
            // real one, but only for OUTPUT entries.
            entry.setOutputFormat(CMCache.OUTPUTFORMAT_NULL);
        }
    }

    class CMSTOREIDS_Loader extends TableLoader {
        CMSTOREIDS_Loader() {
            super("select CMID, STOREID from CMSTOREIDS");
        }

        void processResult( ResultSet rs ) throws SQLException {
            int cmid = rs.getInt(1);
            // get storeID exactly how it's in the store
            String storeId = rs.getString(2);

            // A false return means the store id is already taken, and the row fails as a
            // duplicate.
            if( !cache.setStoreId(cmid, storeId) ) {
                throw new CacheException("Duplicate storeID: " + storeId);
            }
        }
    }

    class CMOBJNAMES_Loader extends TableLoader {
        CMOBJNAMES_Loader() {
            super(
                "select CMID, NAME, LOCALEID, ISDEFAULT, "
                    + "MAPDLOCALEID from CMOBJNAMES");
        }

        void processResult( ResultSet rs ) throws SQLException {
            CacheEntry entry = getCacheEntry(rs);

            String name = rs.getString(2);
            // The wasNull() check runs first, so a NULL name never reaches length(); a NULL or
            // empty name becomes a diagnostic text that is still added, so the entry keeps a name
            // while the error is logged.
            if( rs.wasNull() || name.length() == 0 ) {
                StringBuilder buf = new StringBuilder();
                 buf
                     .append("Missing object name (CMID=")
                    .append(entry.getObjectId())
                    .append(")");
                name = buf.toString();
                error(name);
                hasErrors = true;
            }

            int localeid = rs.getInt(3);

            // A NULL ISDEFAULT reads as false, so the locale is not marked as the default.
            boolean isDefault = rs.getBoolean(4);
            if( isDefault ) {
                // mark the default locale
                localeid |= 1;
            }

            int mappedLocaleId = rs.getInt(5);
            if( !rs.wasNull() ) {
                // Packs the mapped locale into the upper 16 bits. Example: locale 10, default,
                // mapped 5 gives 10|1 = 11, then 11 | (5<<16) = 327691.
                localeid |= (mappedLocaleId << 16);
            }

            entry.addName(name, localeid);
        }
    }

    class CMPOLICIES_Loader extends TableLoader {
        CMPOLICIES_Loader() {
            // The template filters in SQL, so only entries whose POLICIES LOB is non-null return a
            // row, and each row just sets the flag.
            super(
                "select CMID from CMPOLICIES "
                    + "where $lobNotNull{POLICIES}",
                true);
        }

        void processResult( ResultSet rs ) throws SQLException {
            CacheEntry entry = getCacheEntry(rs);
            entry.setHasSecurity(true);            
        }
    }

    class CMOBJPROPS25_Loader extends TableLoader {

        CMOBJPROPS25_Loader() {
            // The CASE turns the LOB into a 0/1 flag in the database, so the MESSAGE content
            // itself is never fetched.
            super(
                "select CMID, (case when $lobIsNull{MESSAGE} then 0 else 1 end), DEPLOYOBJUSAGE "
                + "from CMOBJPROPS25",
                true );
        }

        /* (non-Javadoc)
         * @see com.norbevia.cm.cache.CacheLoader.TableLoader#processResult(java.sql.ResultSet)
         */
        void processResult( ResultSet rs ) throws SQLException {
            CacheEntry entry = getCacheEntry( rs );
            int hasMessage = rs.getInt(2);
            // A NULL DEPLOYOBJUSAGE reads as 0 through getInt.
            int usage = rs.getInt(3);
            
            entry.setHasMessage( hasMessage != 0 );
            entry.setDeploymentObjectUsage( usage );
        }
        
    }
    
    
    class CMOBJPROPS14_Loader extends TableLoader {
        CMOBJPROPS14_Loader() {
            super(
                "select CMID from CMOBJPROPS14 " + "where $lobNotNull{RECIPSEMAIL}",
                true);
        }

        void processResult( ResultSet rs ) throws SQLException {
            CacheEntry entry = getCacheEntry(rs);
            entry.setHasRecipientsEmail(true);
        }
    }

    class CMREFORD1_Loader extends TableLoader {
        CMREFORD1_Loader() {
            super("select CMID from CMREFORD1 where PROPID=26");
        }

        void processResult( ResultSet rs ) throws SQLException {
            CacheEntry entry = getCacheEntry(rs);
            entry.setHasRecipients(true);
        }
    }

    class CMREFNOORD2_Loader extends TableLoader {
        CMREFNOORD2_Loader() {
            super("select CMID, REFCMID from CMREFNOORD2");
        }

        void processResult( ResultSet rs ) throws SQLException {
            // Runs from afterLink, after linkEntries(), so the owner written here is not read when
            // the links are built.
            CacheEntry entry = getCacheEntry(rs);
            
            // Overwrite the parent if CacheEntry has associated CMREFNOORD2
            // record.
            // In most cases the sequence is as follows:
            // 1. Entry created in CMOBJECTS
            // 2. Entry re-linked in CMREFNOORD2
            int owner = rs.getInt(2);
            entry.setOwner(owner);
        }
    }

    class CMREFNOORD1_Loader extends TableLoader {
        CMREFNOORD1_Loader() {
            super(
                "select CMID from CMREFNOORD1 where PROPID=9");
        }

        void processResult( ResultSet rs ) throws SQLException {
            CacheEntry entry = getCacheEntry(rs);
            entry.setHasCredNamespace(true);
        }
    }

    class CMOBJPROPS1_Loader extends TableLoader {
        CMOBJPROPS1_Loader() {
            super("select CMID, OBJID from CMOBJPROPS1 where OBJID is not null");
        }

        void processResult( ResultSet rs ) throws SQLException {
            CacheEntry entry = getCacheEntry(rs);
            // Stored for every entry type; the CachedPropertyLoader subclasses run later in
            // beforeLink and call the same setter for entries of their own class.
            String camid = rs.getString(2);

            entry.setCachedPropertyValue(camid);

            if( !CacheUtils.isTimeBasedCamId(camid) ) {
                entry.setHasExID(true);
            }
        }
    }

    class CMOBJPROPS54_Loader extends TableLoader {
        CMOBJPROPS54_Loader() {
            super("select CMID, FORMAT, OLOCALEID from CMOBJPROPS54");
        }

        /* (non-Javadoc)
         * @see com.norbevia.cm.cache.CacheLoader.TableLoader#processResult(java.sql.ResultSet)
         */
        void processResult( ResultSet rs ) throws SQLException {
            CacheEntry entry = getCacheEntry( rs );

            // Only OUTPUT entries take the format; getInt returns 0 for NULL, so wasNull() maps a
            // NULL to OUTPUTFORMAT_NULL instead.
            if( CMObjectClass.OUTPUT.getID() == entry.getType() ) {
                int format = rs.getInt(2);
                if( rs.wasNull() ) {
                    format = CMCache.OUTPUTFORMAT_NULL;
                }
                entry.setOutputFormat( format );
            }

            int localeid = rs.getInt(3);
            // A NULL or zero locale leaves the entry's locale unchanged.
            if ( rs.wasNull() || localeid==0 )
              return;

            // The id is cast to short, so the lookup uses only its low 16 bits.
            CMStringLocale sLocale = CMDbStoreStringLocales.findLocale((short)localeid);
            if( sLocale != null ) {
                // Uses the same packing as names: the mapped id goes into the upper 16 bits, and a
                // locale the lookup cannot find is skipped silently.
                localeid |= (((CMDbStoreStringLocale)sLocale).getMappedID() << 16);
                entry.setLocale(localeid);
            }
        }
    }

    /**
     * Loads properties stored in dedicated tables
     *  
     */
    abstract class CachedPropertyLoader extends TableLoader {

        /**
         * Rows for entries of any other class are read but ignored without error.
         */
        int clsID;

        /**
         * Creates Cache Entry Property loader.
         * 
         * @param table - table to read from
         * @param column - column that stores property value
         * @param cls - cache entries with this type will be affected 
         */
        CachedPropertyLoader( String table, String column, CMObjectClass cls ) {
            super(
                String.format("select CMID, %2$s from %1$s where %2$s is not null", 
                    table, 
                    column ));
            this.clsID = cls.getID();
        }

        void processResult( ResultSet rs ) throws SQLException {
            CacheEntry entry = getCacheEntry(rs);

            if( entry.getType() == this.clsID ) {
                String value = rs.getString(2);
                entry.setCachedPropertyValue(value);
            }
        }
    }

    class CMOBJPROPS11_Loader extends CachedPropertyLoader {
        CMOBJPROPS11_Loader() {
            super("CMOBJPROPS11", "EVENTID", CMObjectClass.HISTORY);
        }
    }

    class CMOBJPROPS6_Loader extends CachedPropertyLoader {
        CMOBJPROPS6_Loader() {
            super("CMOBJPROPS6", "DISPATCHERPATH", CMObjectClass.DISPATCHER);
        }
    }

    class CMOBJPROPS2_Loader extends CachedPropertyLoader {
        CMOBJPROPS2_Loader() {
            super("CMOBJPROPS2", "TASKID", CMObjectClass.SCHEDULE);
        }
    }
    
    class CMOBJPROPS89_Loader extends CachedPropertyLoader {
        CMOBJPROPS89_Loader() {
            super("CMOBJPROPS89", "DOCID", CMObjectClass.GENERICDOCUMENT);
        }
    }

    /**
     * Order in which CACHE population should be done. 
     */
    private TableLoader[] beforeLink = {
        new CMOBJECTS_Loader(),
        new CMSTOREIDS_Loader(),
        new CMOBJNAMES_Loader(),
        new CMOBJPROPS1_Loader(),
        new CMOBJPROPS54_Loader(),
        new CMPOLICIES_Loader(),
        new CMOBJPROPS25_Loader(),
        new CMOBJPROPS14_Loader(),
        new CMOBJPROPS11_Loader(),
        new CMOBJPROPS6_Loader(),
        new CMOBJPROPS2_Loader(),
        new CMREFORD1_Loader(),
        new CMREFNOORD1_Loader(),
        new CMOBJPROPS89_Loader()
    };

    /**
     * Runs after linking, so changes made here do not affect the parent-child links.
     */
    private TableLoader[] afterLink = {
        new CMREFNOORD2_Loader(),
    };

    /**
     * Cache to load
     * 
     * @see #load()              
     */
    private final Cache   cache;
    private final CMDbConnection            connection;
    private final StatementFormatter              formatter;
    /**
     * Set by failed rows, missing names and invalid entries; load() then logs one summary message.
     */
    private boolean                         hasErrors = false;
    /**
     * -1 means no fetch size was configured; only a positive value is passed to a statement.
     */
    private int                             fetchSize = -1;

    /**
     * Create cache loader.
     * @param cache
     */
    public CacheLoader(Cache cache, CMDbConnection con) {
        this.cache = cache;
        this.connection = con;
        // The dialect comes from the static DBMS info and is used only to expand template
        // statements.
        BaseDialect dialect = BaseDialect.getDialect(CMDbConnection.getDbmsInfo());
        this.formatter = new StatementFormatter(dialect);
        getFetchSize();
    }

    /**
     * Populates in-memory cache with the DB values.
     * This is a one-time operation that must be called right after cache is
     * created 
     */
    public int load() {
        // Returns the count from linkEntries(), which is 0 when the root entry is missing;
        // afterLink still runs in that case.
        int count = 0;
        
        try {
            loadTables(beforeLink);            
            count = linkEntries();
            loadTables(afterLink);
        } catch (SQLException e) {
            throw new CacheException("Cache initialization failed", e);
        }

        if( hasErrors ) {
            error("Cache errors detected. Please run consistency check");
        }

        return count;
    }

    private void loadTables( TableLoader[] loader ) throws SQLException {
        for (TableLoader tl : loader) {
            // One statement per loader, closed in the finally block even when the query or a row
            // fails; closing it also closes its ResultSet under JDBC rules.
            Statement st = connection.createStatement();
            setFetchSize(st);
            ResultSet rs = null;
            try {
                String statement = getStatement(tl);
                rs = st.executeQuery(statement);
                processResult(tl, rs);
            } finally {
                CMDbStoreUtil.safeCloseStatement(st);
            }
        }
    }

    /**
     * If the driver rejects the fetch size, the error is logged and the query still runs with the
     * driver's default.
     */
    private void setFetchSize( Statement st ) {
        if( fetchSize > 0 ) {
            try {
                st.setFetchSize(fetchSize);
            }
            catch (SQLException e) {
                error("Unable to set statement fetch size: " +  e.getMessage());
            }
        }
    }

    /**
     * Reads the cmcacheFetchSize system property once, at construction. For example, "500" gives a
     * fetch size of 500. An empty value is ignored, and a non-numeric value is logged and leaves
     * -1. Zero or negative values are stored but never applied.
     */
    private void getFetchSize() {
        
        String fetchsizeOpt = System.getProperty("cmcacheFetchSize");
        
        if( fetchsizeOpt != null && "".equalsIgnoreCase(fetchsizeOpt)==false)
        {
            try {
                fetchSize = Integer.valueOf(fetchsizeOpt);
            }
            catch( NumberFormatException e )
            {
                error("System property cmcacheFetchSize has invalid value:" + fetchsizeOpt);
            }
        }
    }
    
    private String getStatement( TableLoader tl )
    {
        String statement = tl.statement;
        if( tl.isTemplate ) {
            statement = formatter.format(statement);
        }
        return statement;
    }

    private void processResult( TableLoader tl, ResultSet rs )
        throws SQLException {
        // Loop through all qualifying rows                
        while (rs.next()) {
            // Row errors are handled here so that one bad row does not stop the rest of the table
            // from loading.
            try {
                tl.processResult(rs);
            }
            // Database errors are propagated to the caller
            catch (SQLException sqle) {
                // Rethrown without logging; load() wraps it in a CacheException and the whole load
                // fails.
                throw sqle;
            }
            // Data-specific error, just log it
            catch (Exception e) {
                hasErrors = true;
                error( e.getMessage() );                
            }
        }
    }

    /**
     * Creates parent-children relationship. This must be called
     * before any calls to any public methods are made
     */
    int linkEntries() {

        // Uses CMIDs as indexes into the cache, checking ids 1 to size-1 after the root id 0. For
        // example, with size 4 and entries at 0, 1 and 2 only, the count is 3.
        int size = cache.cacheIndex.size();
        CacheEntry entry;
        entry = cache.getObjectWithId(0);
        if( entry == null ) {
            error( "Can't locate root entry!" );
            return 0;
        }
        // root object has -1 as parent
        entry.setOwner(-1);

        int count = 1;
        for (int i = 1; i < size; i++) {
            entry = cache.getObjectWithId(i);
            if( entry != null ) {

                ++count;

                // An entry already linked as an ancestor during an earlier chain no longer has an
                // UNSET parent, so it is skipped here.
                if( entry.getParent() == CacheTypes.UNSET ) {
                    if( linkChain(entry) ) {
                        // Only runs when the chain reached a linked entry or the root.
                        validateEntry(entry);
                    }
                }

            }
        }

        return count;
    }

    /**
     * Recursively traverses parents until it hits
     * (A) already linked node
     * (B) root node (CMID=0)
     * 
     * @param entry Node to link
     * @return true if chain is valid; false otherwise
     */
    private boolean linkChain( CacheEntry entry )
    {
        // Recursion depth equals the number of unlinked ancestors above this entry.
        int cmid = entry.getObjectId(); 
        int pcmid = entry.getOwner(); // PCMID
        boolean result = true;

        // Temporarily keep track of recursive call, that is 
        // used as sign of loop detection
        entry.setOwner( -1 );

        // -1 comes either from the marker above, shown by the lock flag set while recursing, or
        // from a PCMID stored as -1.
        if (pcmid == -1) {
            if (entry.getHasExclusiveLock()) {
                logInvalidEntry(cmid, "loop detected");
            } else {
                logInvalidEntry(cmid, "parent is missing");
            }
            result = false;
        }
        else {
            CacheEntry parent = cache.getObjectWithId(pcmid);
            if( parent == null ) {
                logInvalidEntry(cmid,  "invalid parent (PCMID=" + pcmid + ")");
                result = false;
            }
            else {
                // Run recursively unless parent is the root (CMID=0)
                if( pcmid != 0 && parent.getParent() == CacheTypes.UNSET) {
                    entry.setHasExclusiveLock(true);                    
                    result = linkChain(parent);
                    entry.setHasExclusiveLock(false);
                }
                
                // On failure nothing is linked at any level of the chain, and this entry's owner
                // stays -1.
                if( result ) {
                    // We hit linked entry in the chain; stop recursion
                    parent.linkChild(entry);
                }
                
            }
        }

        return result;

    }
    private boolean validateEntry(CacheEntry entry )
    {
        boolean isValid = true;
        // Store ids come from CMSTOREIDS_Loader and names from CMOBJNAMES_Loader; each missing
        // item is logged separately, so one entry can log both.
        if( entry.getStoreId2() == null ) {
            logInvalidEntry(entry.getObjectId(), "storeID is missing");
            isValid = false;
        } 

        MLProp name = entry.getMLProp();
        if( name == null || name.size() == 0)
        {
            logInvalidEntry(entry.getObjectId(), "name is missing");
            isValid = false;
        }
        return isValid;
    }
    
    private void error( String message )
    {
        // All diagnostics in this loader are sent to the audit message channel.
        CMIndications.Audit_Message( message );
    }

    protected void logInvalidEntry(int cmid, String reason)
    {
        // For example, CMID 42 with reason "name is missing" gives "Invalid entry (CMID=42): name
        // is missing".
        String msg = String.format("Invalid entry (CMID=%d): %s",Integer.valueOf(cmid),reason);
        error(msg);
        hasErrors = true;
    }
    
}
