/*
 * Reads JSON profile settings from the store's configuration role objects, normalizes them against
 * ProfileDescriptions, caches them, and gathers the settings that apply to one session.
 * updateSystemDefaultSettings locks the system-level role, whose tenantID is empty, and reads its
 * USERPROFILESETTINGS property. It drops unknown keys and fills in missing defaults, writes the
 * value back inside a transaction only when something changed, and caches the result under tenant
 * 0. createSessionProfileSettings hands off to the nested SessionBuilder, which resolves the
 * system, tenant, role and account levels in that order and passes them to SessionProfileSettings.
 * The ProfileCache held by the singleton is shared with SessionProfileSettings and
 * ProfilesNotificationsObserver.
 */
package com.norbevia.cm.server.profileSettings;

import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.CMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cmutils.path.SearchPathEncoder;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ProfilesManager {
    
    /**
     * Created eagerly; its cache is the same one that ProfilesNotificationsObserver and
     * SessionProfileSettings reach through getInstance.
     */
    private static ProfilesManager instance = new ProfilesManager();
    /**
     * Looked up both by tenant number (get(0), get(tenantId)) and by internal store id
     * (get(storeId)), so one entry can be found by either key.
     */
    ProfileCache profilesCache = new ProfileCache();
    
    public static ProfilesManager getInstance() {
        return instance;
    }
    
    ProfilesManager() {
    }
    
    /**
     * Always true; ProfilesNotificationsObserver reads this only once, in its constructor.
     */
    public boolean isEnabled() { 
        return true; 
    }
    
    ProfileCache getProfilesCache() {
        return profilesCache;
    }

    /**
     * Returns true once the locked block finishes, even when no system role row exists, and
     * returns false after logging a CMException. With loadDescriptions false, the caller must
     * already have loaded ProfileDescriptions, because applyDefaultSettings iterates over them.
     */
    public boolean updateSystemDefaultSettings(CMStore store, boolean loadDescriptions)
    {
        try
        {
            if (loadDescriptions)
                ProfileDescriptions.load();
            
            CMStorePath path = CMStoreXPath.parse("/configuration/role[@tenantID='']"); //$NON-NLS-1$
            // Locks are taken before the transaction begins and are released in the finally block
            // on every path.
            store.getLockManager().requestLocks(path);
            
            CMStoreQueryResults rs = null;
            CMProperty[] props = { CMProperty.USERPROFILESETTINGS };
            try {
                store.beginTransaction();
                // OP_UPDATE is needed because the same results are later passed to store.update.
                rs = store.executeQuery(path, props, null, CMStore.OP_UPDATE, CMStore.PERM_ADMINQUERY, null);
                if (rs.next())
                {
                    int cmid = rs.getObjectID();
                    InternalStoreId storeId = store.getInternalStoreId(cmid);
                    
                    // Column 0 is USERPROFILESETTINGS, the only property requested in props.
                    JSONObject systemSettings = readPropfileSettings(rs);
                    
                    // The store is written only when keys were removed or defaults were added. The
                    // cache is refreshed in both cases.
                    if (applyDefaultSettings(systemSettings))
                    {
                        rs.reset();
                        updateRoleSettings(store, rs, systemSettings);
                    }
                    
                    // Cached under tenant 0, which is the key
                    // SessionBuilder.createTenantedEntry(0) and updateAccountSettings look up.
                    profilesCache.put(new ProfileCacheEntry(storeId, 0, systemSettings));
                }
                rs.release();
                // Nulling rs after release stops the finally block from releasing it a second
                // time.
                rs = null;
                store.commitTransaction();
            }
            finally {
                CMQueryUtils.safeQueryResultsRelease(rs);            
                try {
                    // On the success path this runs after the commit. If an exception was thrown,
                    // it undoes the update. Its own CMException is swallowed so that the locks are
                    // still released.
                    store.rollbackOpenTransaction();
                }
                catch(CMException e) {
                }
                releaseLocks(store);
            }
            return true;
        }
        catch(CMException e) {
            CMIndications.logException(e);
            return false;
        }        
    }
    
    /**
     * Stores the whole JSON object as one string in USERPROFILESETTINGS of the row rs is
     * positioned on.
     */
    private void updateRoleSettings(CMStore store, CMStoreQueryResults rs, JSONObject json)
        throws CMException
    {
        List<CMProperty> props = Collections.singletonList(CMProperty.USERPROFILESETTINGS);
        String value = json.toString();
        List<Object> values = new ArrayList<>(1);
        values.add(value);
        store.update(rs, props, values);
    }
    
    /**
     * Returns true if any key was removed or any description key was added. Example: settings
     * {"a":1,"x":2} with descriptions a and b, where b has default "[1]" of type JSON. x is
     * removed, a keeps 1, b becomes the parsed JSONArray [1], and the result is true.
     */
    boolean applyDefaultSettings(JSONObject settings) throws CMException 
    {
        boolean updated = removeObsoleteEntries(settings);
        
        ProfileDescriptions descriptions = ProfileDescriptions.getInstance();
        for(ProfileDescriptionEntry entry : descriptions)  {
            Object value = settings.get(entry.getName());
            // Only keys with a missing or null value get defaults; existing values are never
            // overwritten.
            if (value != null) 
                continue;
            value = entry.getDefaultValue();
            if (value != null && entry.getType() == ProfileDescriptionEntry.EntryType.JSON) {
                String s = (String)value;
                // An empty JSON default is stored as null. Text that starts with neither '[' nor
                // '{' stays a plain string.
                if (!s.isEmpty()) {
                    char ch = s.charAt(0);
                    try {
                        if(ch == '[') {            
                            value = JSONArray.parse(s);                    
                        } else if(ch == '{') {            
                            value = JSONObject.parse(s);   
                        }
                    }
                    catch(IOException ie) {
                        // A default that cannot be parsed is reported as a read failure of
                        // USERPROFILESETTINGS.
                        throw new CMException(ie, "cmPropReadFail",  //$NON-NLS-1$
                                new CMException.Parm[] {
                                        new CMException.Parm("Prop", CMProperty.USERPROFILESETTINGS.getName()) }); //$NON-NLS-1$
                    }
                }
                else {
                    value = null;
                }
            }
            settings.put(entry.getName(), value);
            updated = true;
        }
        return updated;
    }

    /**
     * Uses Iterator.remove so keys can be dropped while iterating the key set without a
     * ConcurrentModificationException.
     */
    private boolean removeObsoleteEntries(JSONObject settings)
    {
        boolean updated = false;
        ProfileDescriptions descriptions = ProfileDescriptions.getInstance();
        Iterator<String> it = settings.keySet().iterator();
        while(it.hasNext()){
            if (!descriptions.contains(it.next())) {
                it.remove();
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Any exception is logged instead of thrown, so a failed release does not replace the outcome
     * of the try block.
     */
    private void releaseLocks(CMStore store ) {
        try {
            store.getLockManager().releaseLocks();
        }
        catch(Exception e) {
            CMIndications.logException(e);
        }
    }
    
    /**
     * The value may arrive as a Reader or as another object that is read through toString. A null
     * value yields an empty JSONObject. The reader is closed whether parsing succeeds or not.
     */
    static JSONObject readPropfileSettings(CMStoreQueryResults qresults) throws CMException
    {
        Object valueObj = qresults.getValue(0);
        JSONObject result;
        if (valueObj != null) {
            Reader reader = null;
            if (valueObj instanceof Reader) {
                reader = (Reader)valueObj;
            }
            else {
                String strValue = valueObj.toString();
                reader = new StringReader(strValue);
            }
            try {
                result = JSONObject.parse(reader);
            }
            catch(IOException ie) {
                throw new CMException(ie, "cmPropReadFail",  //$NON-NLS-1$
                        new CMException.Parm[] {
                                new CMException.Parm("Prop", CMProperty.USERPROFILESETTINGS.getName()) }); //$NON-NLS-1$
            }
            finally {
                IOUtils.closeQuietly(reader);
            }
        }
        else {
            result = new JSONObject();
        }
        return result;
    }
    
    /**
     * Returns null only when SessionBuilder's constructor throws; build logs failures per level
     * and continues.
     */
    public SessionProfileSettings createSessionProfileSettings(CMExecutionContext ctx)
    {
        try {
            SessionBuilder builder = new SessionBuilder(ctx);
            return builder.build();
        } 
        catch (CMException e) {
            CMIndications.logException(e);
            return null;
        }
    }
    
    /**
     * Used once per session. profileRole is set as a side effect of initRoleSettings, which build
     * calls before it constructs SessionProfileSettings.
     */
    private static class SessionBuilder {
        
        private CMExecutionContext ctx;
        private CMStore store;
        private ProfileCache cache;
        private CMProperty[] props = { CMProperty.USERPROFILESETTINGS };
        private CMLockManager lockMgr;
        private boolean useLocks;
        private CMObjectReference profileRole;
        
        SessionBuilder(CMExecutionContext ctx) throws CMException
        {
            this.ctx = ctx;
            this.store = ctx.getStore();
            this.cache = ProfilesManager.getInstance().getProfilesCache();
            this.lockMgr = (CMLockManager)store.getLockManager();
            // If the context already holds locks, this builder neither requests nor releases any,
            // so the caller's locks stay intact.
            this.useLocks = !lockMgr.hasLocks();
        }
        
        SessionProfileSettings build()
        {
            ProfileCacheEntry system = createTenantedEntry(0);
            int tenantId = ctx.getCurrentUserTenantId();
            ProfileCacheEntry tenant = null;
            // Tenant ids of zero or less get no tenant level.
            if (tenantId > 0)
                tenant = createTenantedEntry(tenantId);
            ProfileCacheEntry role = initRoleSettings();
            ProfileCacheEntry account = initAccountSettings();
            return new SessionProfileSettings(profileRole, system, tenant, role, account);
        }
        
        private void lock(CMStorePath path) throws CMException
        {
            if (useLocks)
                lockMgr.requestLocks(path);
        }
        
        private void releaseLocks()
        {
            if (useLocks) {
                try {
                    lockMgr.releaseLocks();
                }
                catch(CMException e) {
                }
            }
        }
        
        /**
         * Checks the cache by tenant number before any lock or query. On a miss it queries that
         * tenant's configuration role. It returns null when there is no row, and also after
         * logging an error.
         */
        private ProfileCacheEntry createTenantedEntry(int tenantId)
        {
            ProfileCacheEntry result = cache.get(tenantId);
            if (result == null) {
                CMStoreQueryResults rs = null;
                CMProperty[] props = { CMProperty.USERPROFILESETTINGS };
                try {
                    CMStoreXPath path = buildTenantedProfilesPath(store, tenantId);
                    lock(path);
                    rs = store.executeQuery(path, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                    if (rs.next()) {
                        result = createCacheEntry(rs, tenantId);
                    }
                }
                catch(CMException e) {
                    CMIndications.logException(e);
                }
                finally {
                    CMQueryUtils.safeQueryResultsRelease(rs);
                    releaseLocks();
                }
            }
            return result;
        }

        /**
         * A second lookup by store id reuses an entry already cached for that row, so the JSON is
         * parsed only on a miss.
         */
        private ProfileCacheEntry createCacheEntry(CMStoreQueryResults rs, int tenantId) throws CMException {
            int cmid = rs.getObjectID();
            InternalStoreId storeId = store.getInternalStoreId(cmid);
            ProfileCacheEntry entry = cache.get(storeId);
            if (entry == null) {
                JSONObject json = readPropfileSettings(rs);
                entry = cache.put(new ProfileCacheEntry(storeId, tenantId, json));
            }
            return entry;
        }
        
        private CMStoreXPath buildTenantedProfilesPath(CMStore store, int tenantId) throws CMStoreParseException
        {
            // Tenant 0 maps to an empty string, which matches the system path used in
            // updateSystemDefaultSettings. quoteString escapes the tenant text for the path.
            String tenant = (tenantId == 0) ? "" : store.getTenantRegistry().getTenantIdStringFromInt(tenantId);
            StringBuilder buf = new StringBuilder();
            buf.append("/configuration/role") //$NON-NLS-1$
                .append("[@tenantID=")
                .append(SearchPathEncoder.quoteString(tenant))
                .append(']');
            return new CMStoreXPath(buf.toString());
        }
        
        /**
         * Queries every Norbevia role of the user in one union path, sorted by profileRank and
         * then by creation time. Only the first row is used. Returns null when the user has no
         * such role, no row comes back, or an error is logged.
         */
        private ProfileCacheEntry initRoleSettings()
        {
            ArrayList<CMObjectReference> roles = getNorbeviaRoles();
            if (roles.isEmpty())
                return null;
            OrderByField[] orderBy = {
                    new OrderByField(true, CMObjectClass.ROLE.getProperty("profileRank")),  //$NON-NLS-1$
                    new OrderByField(false, CMProperty.CREATIONTIME)
            };
            CMStoreQueryResults rs = null;
            try {
                CMStoreXPath path = createUnionPath(roles);
                lock(path);
                rs = store.executeQuery(path, props, orderBy, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                if (!rs.next())
                    return null;
                // profileRole is set only when a row exists, so it stays null in every other case.
                profileRole = createObjectReference(rs);
                // Role entries are cached with the same -9999 tenant value that account entries
                // are built with.
                return createCacheEntry(rs, -9999);
            }
            catch(CMException e) {
                CMIndications.logException(e);
            }
            finally {
                CMQueryUtils.safeQueryResultsRelease(rs);
                releaseLocks();
            }
            return null;
        }

        /**
         * The store id is normalized from the same search path that the reference is built from.
         */
        private CMObjectReference createObjectReference(CMStoreQueryResults rs) throws CMException
        {
            String secRef = rs.getSecurityReference();
            String path = rs.getSearchPath();
            CMDbStoreObjectReference result = new CMDbStoreObjectReference(CMObjectClass.ROLE, path, secRef);
            String storeId = CMCAMIDHelper.normalizeStoreID(path);
            result.setStoreID(storeId);
            return result;
        }

        private ArrayList<CMObjectReference> getNorbeviaRoles() {
            ArrayList<CMObjectReference> result = new ArrayList<>();
            if (ctx.getCurrentUserIdentity() != null) {
                for (CMObjectReference ref: ctx.getCurrentUserIdentity()) {
                    if (isNorbeviaRole(ref)) {
                        result.add(ref);
                    }
                }
            }
            return result;
        }
        
        /**
         * Accepts only ROLE references whose non-null security reference CMCAMIDHelper places in
         * the Norbevia namespace.
         */
        private boolean isNorbeviaRole(CMObjectReference ref) {
            if (ref.getObjectClass() != CMObjectClass.ROLE) {
                return false;
            }
            String path = ref.getSecurityReference();
            if (path != null && CMCAMIDHelper.isNorbeviaNamespace(path)) {
                return true;
            }
            return false;
        }

        /**
         * Joins the search paths with "|". For roles with paths p1 and p2 it builds "p1|p2";
         * because sep starts empty, there is no leading bar.
         */
        private CMStoreXPath createUnionPath(ArrayList<CMObjectReference> roles) throws CMException {
            StringBuilder buf = new StringBuilder();
            String sep = "";
            for (CMObjectReference ref: roles) {
                buf.append(sep);
                sep = "|";
                buf.append(ref.getSearchPath());
            }
            return new CMStoreXPath(buf.toString());
        }
        
        /**
         * Returns null when the user has no search path, no row is found, or an error is logged.
         */
        private ProfileCacheEntry initAccountSettings()
        {
            String spath = ctx.getCurrentUserSearchPath();
            if (spath == null)
                return null;
            CMStoreQueryResults rs = null;
            try {
                CMStoreXPath path = new CMStoreXPath(spath);
                lock(path);
                rs = store.executeQuery(path, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                if (!rs.next())
                    return null;
                int cmid = rs.getObjectID();
                InternalStoreId storeId = store.getInternalStoreId(cmid);
                JSONObject json = readPropfileSettings(rs);
                
                // This entry is not put into the cache, so each session owns an account entry that
                // SessionProfileSettings can change through setValue.
                return new ProfileCacheEntry(storeId, -9999, json);
            }
            catch(CMException e) {
                CMIndications.logException(e);
            }
            finally {
                CMQueryUtils.safeQueryResultsRelease(rs);
                releaseLocks();
            }
            return null;
        }
    }
}
