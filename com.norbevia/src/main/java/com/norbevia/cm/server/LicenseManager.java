/*
 * Reads license definitions from licenses.json once, when the instance is built, into a
 * capability-to-level map and a level-to-message-id list. updateUserLicenseLevel uses the map to
 * find the caller's highest level, then writes that level, the capability list and a timestamp
 * onto the caller's account. getReport builds or reuses a LicenseReport for each product locale
 * and tenant, caching it in a map that only the synchronized getReport touches. getInstance
 * returns null until initialize has run.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.resource.CMResourceLoader;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Manages licensing capability for Content Manager
 */
public class LicenseManager
{
    private static final String LICENSES_JSON = "licenses.json";
    private static LicenseManager instance = null;
    /**
     * Message ids indexed by license level; levels that were never defined hold an empty id.
     */
    private ArrayList<String> licenseNames;
    /**
     * When a capability is listed under several licenses, the last one read wins. Null when no
     * definitions file was loaded.
     */
    private HashMap<String, Integer> licenceCaps;
    /**
     * Highest defined level, or -1 when there is none; LicenseReport sizes its count array from
     * it.
     */
    private int maxLevel = -1;
    private HashMap<String, LicenseReport> reports = new HashMap<String, LicenseReport> ();

    public static void initialize(CMStore store) 
    {
        instance = new LicenseManager(store);
    }
    
    public static LicenseManager getInstance()
    {
        return instance;
    }
    
    private LicenseManager(CMStore store)
    {
        processLicenseDefinitions();
    }

    /**
     * @return maxLevel
     */
    public int getMaxLicenseLevel()
    {
        return maxLevel;
    }

    /**
     * With a single tenant this returns 0. An admin with unfiltered access gets the requested
     * tenant, or -9999 when none is given, which createStatement treats as no tenant filter. A
     * tenant or capability admin gets the requested tenant only if it is one of their readable
     * tenants. Every other case falls back to the caller's own tenant.
     */
    private int getCurrentUserTenantId(String tenant)
    throws CMException
    {
        CMExecutionContext ex = CMExecutionContext.get();
        TenantRegistry registry = ex.getStore().getTenantRegistry();
        
        int tenantId = -9999;
        if (tenant != null) {
            tenantId = registry.getTenantIdIntFromString(tenant, false);
        }
        
        if (registry.getTenantCount() < 2) {
            // only default tenant
            return 0;
        }
        
        if (ex.hasUnfilteredAdminAccess()) {
            return tenantId;
        }
        
        if (tenant != null && ex.hasReadTenantFilter() &&
                (ex.isTenantAdministrator() || ex.getCurrentUserIsAdministrator()))
        {
            // If the user is a tenant admin/cap admin, allow user to specify any tenant
            // they can see users in
            int[] tenants = ex.getReadTenantIds();
            for (int t : tenants) {
                if (t == tenantId) {
                    return tenantId;
                }
            }
        }
        return ex.getCurrentUserTenantId();
    }
    
    /**
     * Return the current license report.  If refresh is set to true, generate a new report
     * regardless of whether there is a report available (and delete the old report).
     * Get the report for the supplied tenant, or the current users tenant 
     */
    public synchronized LicenseReport getReport(String tenant, boolean refresh) throws CMException
    {
        int tenantId = getCurrentUserTenantId(tenant);
        String key = getReportLookupKey(tenantId);
        // Refresh removes the cached report and deletes its file before a new report is built
        // below.
        if (refresh) {
            LicenseReport report = reports.remove(key);
            if (report != null) {
                report.delete();
            }
        }
        LicenseReport report = reports.get(key);
        // A report whose execute fails is returned but not cached, so the next call tries again.
        if (report == null) {
            report = new LicenseReport(maxLevel, key);
            if (report.execute((CMDbStore) CMExecutionContext.get().getStore(), tenantId)) {
                reports.put(key, report);
            }
        }
        return report;
    }
    
    private String getReportLookupKey(int tenantId) 
    {
        // For example, a locale preference that prints as en with tenant 3 gives the key en$3.
        return getProductLocale().toString() + '$' + tenantId;
    }

    /**
     * Update the current user's license information on their account
     */
    public void updateUserLicenseLevel()
    {
        CMExecutionContext ctx = CMExecutionContext.get();
        if (ctx.getContext().getCurrentUserSession().isAnonymousUser()) {
            return; // no-op if anonymous user
        }
        // Any Exception is logged rather than thrown, so the caller carries on either way.
        try {
            int level = getLicenceLevel(ctx);
            String capabilities = getCapabilitiesString(ctx);
            Timestamp loginTime = getLoginTime();
            
            updateAccountLicenceInfo(ctx, level, capabilities, loginTime);
        }
        catch (Exception e) {
            CMIndications.logException(e);
        }
    }

    /**
     * Get the name for the specific license level.   If name doesn't exist for the level,
     * return null
     */
    public String getLicenseName(int level)
    {
        // Levels above the highest defined one return null; otherwise the message id is resolved
        // in the product locale.
        if (level >= licenseNames.size()) {
            return null;
        }
        String id = licenseNames.get(level);
        Locale locale = getProductLocale().toLocale();
        return CMError.getRLMessage(id, locale);
    }

    private CMLocalePreference getProductLocale()
    {
        return CMExecutionContext.get().getRequestLocale("productLocale");
    }

    /**
     * store.update pairs properties and values by position, so the two lists must keep the same
     * order: _license with level, lastLogin with time, _capabilities with the string. Locks are
     * taken before the transaction begins. The finally block rolls back anything left uncommitted
     * and releases the locks, even on failure.
     */
    private void updateAccountLicenceInfo(CMExecutionContext ctx, int level, String capabilities, Timestamp loginTime) throws CMException
    {
        CMStore store = ctx.getStore();
        CMStoreQueryResults rs = null;
        try {
            List<CMProperty> props = getProperties(store, "account", "_license", "lastLogin", "_capabilities");
            List<Object> values = Arrays.asList(level, loginTime, capabilities);
            String path = ctx.getCurrentUserInternalPath();
            CMStoreXPath xpath = new CMStoreXPath(path, 13);
            store.getLockManager().requestLocks(xpath);
            store.beginTransaction();
            rs = store.executeQuery(xpath, null, null, 7, 512, null);
            // The update runs only when the account row exists; reset rewinds past the row that
            // next consumed.
            if (rs.next()) {
                rs.reset();
                store.update(rs, props, values);
                rs.release();
                rs = null;
            }
            store.commitTransaction();
        }
        finally {
            CMQueryUtils.safeQueryResultsRelease(rs);
            try {
                store.rollbackOpenTransaction();
            } catch (CMException e) {}
            store.getLockManager().releaseLocks();
        }
    }

    /**
     * Returns the properties in the order of the given names, so a parallel value list can match
     * them.
     */
    private List<CMProperty> getProperties(CMStore store, String className, String ... properties)
    {
        CMObjectClass cls = store.getObjectClasses().getClassByName(className);
        ArrayList<CMProperty> result = new ArrayList<CMProperty> (properties.length);
        for (String prop : properties) {
            result.add(cls.getProperty(prop));
        }
        return result;
    }

    private int getLicenceLevel(CMExecutionContext ctx) throws CMException
    {
        ExtendedUserCapabilities caps = ctx.getUserCapabilities();
        // Returns -1 when none of the user's capabilities grants a license; with several matches
        // the highest level wins. Without licenses.json no capability grants one.
        int maxLevel = -1;
        if (licenceCaps == null) {
            return maxLevel;
        }
        for (String s : caps.getCapabilities()) {
            Integer level = licenceCaps.get(s);
            if (level != null) {
                maxLevel = Math.max(maxLevel, level);
            }
        }
        return maxLevel;
    }
    
    /**
     * Takes the part of the cookie before the first %26 and turns each %3B into ';'. For example,
     * a%3Bb%26x gives a;b.
     */
    private String getCapabilitiesString(CMExecutionContext ctx) throws CMException
    {
        ExtendedUserCapabilities caps = ctx.getUserCapabilities();
        String cookie = caps.getCookieValue();
        int n = cookie.indexOf("%26");
        return cookie.substring(0, n).replace("%3B", ";");
    }
    
    private Timestamp getLoginTime()
    {
        // The flag is true only when the dbms_ code is 5.
        boolean isDerby = CMDbConnection.dbms_ == 5;
        return CMDateUtils.getTimestamp(isDerby);
    }
    
    /**
     * Returns null without logging when the resource is absent. It also returns null when reading
     * fails, after logging a configuration exception that names the file.
     */
    public JSONObject loadLicenseDefinitions() 
    {
        CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
        InputStream is = null;
        String fileName = "/WEB-INF/cm/" + LICENSES_JSON;

        try {
            is = resourceLoader.getResourceInputStream(fileName);
            if (is == null) {
                return null;
            }
            return JSONObject.parse(is);
        } catch (IOException e) {
            IOUtils.closeQuietly(is);
            Exception ee = new CMConfigurationException("cmNoConfigFile",
                        new CMException.Parm("File", fileName));
            CMIndications.logException(ee);
        }
        return null;
    }

    /* If licenses.json exists, read it and save the data */
    private void processLicenseDefinitions()
    {
        // The maps are created only when the file loads; otherwise they stay null and maxLevel
        // stays -1.
        JSONObject defs = loadLicenseDefinitions();
        if (defs != null) {
            licenceCaps = new HashMap<String, Integer>();
            licenseNames = new ArrayList<String> ();
            JSONArray licenses = (JSONArray) defs.get("licenses");
            for (Object o : licenses) {
                maxLevel = Math.max(maxLevel,  processLicenseInfo((JSONObject) o));
            }
        }
    }

    /**
     * An entry at level 3 read into an empty list adds empty slots 0 to 3 and then sets slot 3. A
     * later entry with the same level replaces that name.
     */
    private int processLicenseInfo(JSONObject item)
    {
        int level = ((Number) item.get("level")).intValue();
        for (String capability : (List<String>) item.get("capabilities")) {
            licenceCaps.put(capability, level);
        }
        String name = (String) item.get("name");
        while (licenseNames.size() <= level) {
            licenseNames.add("");
        }
        licenseNames.set(level, name);
        return level;
    }
}
