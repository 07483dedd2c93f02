/*
 * Produces one license usage report. A SQL query joins account properties with the object table;
 * each account row is written to a temporary CSV file and counted in a per-level array. execute
 * runs the steps in order: tenant names, then file and header, then read-uncommitted isolation,
 * then query and rows. A successful run records its time. getSummary turns the counts into JSON
 * with license names from LicenseManager, and getDetailedReport streams the CSV back.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.SqlBuilder;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.JsonWriter;
import com.norbevia.cm.util.csv.CSVWriter;
import com.norbevia.cmutils.date.DateUtils;
import com.norbevia.cmutils.tempcache.CMTempFileFactory;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

public class LicenseReport
{
    /**
     * One slot for each level from 0 to maxLevel, plus a last slot for accounts with no level. For
     * example, maxLevel 2 gives length 4, with index 3 for unlicensed accounts.
     */
    private int[] counts;
    /**
     * ISO time of the last successful execute; null until then.
     */
    private String asOfTime;
    /**
     * Temporary CSV file; reset to null when generation fails.
     */
    private File report;
    private String key;

    public LicenseReport(int maxLevel, String key)
    {
        counts = new int[maxLevel + 2];
        this.key = key;
    }

    /**
     * Return timestamp of latest report that was generated, or null if
     * report doesn't exist.  
     */
    public String getCreationTime()
    {
        return asOfTime;
    }
    
    public String getETag() 
    {
        // Differs whenever the generation time or the locale-and-tenant key differs.
        return asOfTime + '$' + key;
    }

    /**
     * Return the summary count data as a json string
     */
    public String getSummary() 
    {
        LicenseManager lm = LicenseManager.getInstance();
        JSONObject obj = new JSONObject();
        JSONArray licenses = new JSONArray();
        obj.put("licenses", licenses);
        for (int i = 0; i < counts.length; i++) {
            // The last slot is reported as level -1 with no name; every other slot uses its index
            // as the level.
            int level = (i == counts.length - 1 ? -1 : i);
            JSONObject license = new JSONObject();
            license.put("level", level);
            license.put("used", counts[i]);
            if (level != -1) {
                license.put("name", lm.getLicenseName(level));
            }
            licenses.add(license);
        }
        obj.put("asOfTime", asOfTime);
        StringWriter sw = new StringWriter();
        JsonWriter jw = new JsonWriter(sw);
        try {
            jw.write(obj);
        } catch (Exception e) {}
        return sw.toString();
    }
    
    /**
     * Return an input stream containing the detailed CSV report.  
     * No report available if null (or IOException).
     */
    public InputStream getDetailedReport() throws IOException
    {
        if (report != null) {
            return CMTempFileFactory.getInstance().getInputStream(report);
        }
        return null;
    }

    /**
     * Delete the report file
     */
    public void delete()
    {
        // A file that cannot be removed now is scheduled for removal when the JVM exits.
        if (! report.delete()) {
            report.deleteOnExit();
        }
    }

    /**
     * Generate the current report
     */
    public boolean execute(CMDbStore store, int tenantId)
    {
        // Returns true only when every row was written and the CSV closed without error. On any
        // exception the file is closed and deleted, the error is logged and false is returned;
        // counts already tallied remain. The finally block closes the JDBC objects and restores
        // the isolation level on every exit.
        int defaultIsolation = -1;
        CMDbConnection con = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        CSVWriter csv = null;
        HashMap<Integer, String> tenantNames = null;
        try {
            tenantNames = initTenantNames(store);
            csv = createReportFile(tenantNames != null);
            con = store.getConnection();
            defaultIsolation = makeReadUncommitted(con);
            stmt = createStatement(con, tenantId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int level = writeRow(rs, csv, tenantNames);
                if (level < 0) {
                    continue; // not a user, skip
                }
                counts[level]++;
            }
            // The CSV write calls throw no checked exception, so an error they met is read back
            // here once, after the loop.
            if (csv.getError() != null) {
                throw csv.getError();
            }
            csv.close();
            // Set only after a clean close, so a failed run never gets a creation time.
            asOfTime = CMDateUtils.getIsoDate();
        }
        catch (Exception e) {
            if (csv != null) {
                csv.close();
            }
            if (report != null) {
                report.delete();
                report = null;
            }
            CMIndications.logException(e);
            return false;
        }
        finally {
            closeResultSet(rs);
            closeStatement(stmt);
            restoreTransactionIsolationLevel(con, defaultIsolation);
        }

        return true;
    }

    /*
     * Record tenant names in memory, keyed by tenant id
     */
    private HashMap<Integer, String> initTenantNames(CMDbStore store) throws CMException
    {
        // Returns null, which leaves out the tenant column, when there is only one tenant or the
        // caller is neither an administrator nor a tenant administrator. Otherwise it maps each
        // tenant under /directory/tenants to its name, maps tenant 0 to an empty name, and reads
        // under store locks that it releases afterwards.
        TenantRegistry tenantRegistry = store.getTenantRegistry();
        if (tenantRegistry.getTenantCount() < 2) {
            // only default tenant -- no need to record tenant info
            return null;
        }
        
        CMExecutionContext ex = CMExecutionContext.get();
        if (!ex.getCurrentUserIsAdministrator() && !ex.isTenantAdministrator()) {
            return null;
        }
        HashMap<Integer, String> tenantNames = new HashMap<Integer, String> ();
        tenantNames.put(0, "");
        
        CMStoreQueryResults rs = null;
        CMStoreXPath path = new CMStoreXPath("/directory/tenants/*");
        store.getLockManager().requestLocks(path);
        
        try {
            rs = store.executeQuery(path, null, null, 0, 512, null);
            while (rs.next()) {
                String name = rs.getName();
                int tenantId = rs.getTenantID();
                tenantNames.put(tenantId, name);
            }
        }
        finally {
            rs.release();
            try {
                store.getLockManager().releaseLocks();
            } catch (CMException e) {
                // ignore
            }
        }
        return tenantNames;
    }

    /*
     * Create the temp file and write out the csv header line
     */
    private CSVWriter createReportFile(boolean includeTenant) throws IOException
    {
        // The field is set before any writing, so execute can delete the file if a later step
        // fails. The header order must match the order in which writeRow writes its values.
        report = CMTempFileFactory.getInstance().createTempFile();
        CSVWriter csv = new CSVWriter(
                CMTempFileFactory.getInstance().getOutputStream(report));
        csv.setLineSeparator("\r\n");
        csv.write("level").write("name").write("userId").write("lastLogon");
        if (includeTenant) {
            csv.write("tenant");
        }
        csv.endRecord();
        return csv;
    }

    /*
     * Write a row of data
     */
    private int writeRow(ResultSet rs, CSVWriter wrt, HashMap<Integer, String> tenantNames)
            throws SQLException
    {
        // Column numbers follow the select order in createStatement: id, name, last login,
        // license, tenant id. A null id or one starting with ':' writes nothing and returns -1.
        // The license is read only when a last-login time exists, so an account that never logged
        // in is counted as unlicensed. The result is the level itself, or the last slot for -1.
        String userId = rs.getString(1);
        if (userId != null && userId.charAt(0) != ':') {
            String userName = rs.getString(2);
            Timestamp ts = rs.getTimestamp(3);

            int licenseLevel = -1;
            String lastLogon = "";
            if (ts != null) {
                lastLogon = CMDateUtils.getIsoDate(ts, DateUtils.getDSTNeutralCalendar());
                licenseLevel = rs.getInt(4);
            }
            wrt.write(licenseLevel).write(userName).write(userId).write(lastLogon);
            if (tenantNames != null) {
                int tenantId = rs.getInt(5);
                String tenantName = tenantNames.get(tenantId);
                // Tenant ids missing from the map are written as <unknown>.
                if (tenantName == null) {
                    tenantName = "<unknown>";
                }
                wrt.write(tenantName);
            }
            wrt.endRecord();
            return (licenseLevel == -1 ? counts.length - 1 : licenseLevel);
        }
        return -1;
    }

    /*
     * Create an SQL statement to join the account properties with the Object table and produce a report
     */
    private PreparedStatement createStatement(CMDbConnection con, int tenantId) throws SQLException
    {
        // Joins the two property tables and CMOBJECTS on CMID and sorts by license, highest first.
        // Tenant -9999 adds no WHERE clause, so every tenant is included.
        SqlBuilder sql = new SqlBuilder(con.getSqlGenerator());
        sql.select()
           .aliasedColumn("p1", "OBJID").separator()
           .aliasedColumn("p33", "NAME").separator()
           .aliasedColumn("p33", "LASTLOGIN").separator()
           .aliasedColumn("p33", "LICENSE").separator()
           .aliasedColumn("o", "TENANTID");
        sql.from().aliasedTable("p33", "CMOBJPROPS33")
                  .innerJoin().aliasedTable("p1", "CMOBJPROPS1")
                      .onJoinConditionEquals("p1", "CMID", "p33", "CMID")
                  .innerJoin().aliasedTable("o", "CMOBJECTS")
                      .onJoinConditionEquals("o", "CMID", "p33", "CMID");
        if (tenantId != -9999) {
            sql.where().aliasedColumn("o", "TENANTID").equalsValue(tenantId);
        }
        sql.orderBy().aliasedColumn("p33", "LICENSE").descending();
        return con.prepareStatement(sql.toString());
    }

    /*
     * Set the transaction isolation level so that we read uncommitted data.  Returns the
     * previous level, or -1 if the level was left unchanged.
     */
    private int makeReadUncommitted(CMDbConnection con) throws SQLException
    {
        // Not applied for DBMS type 2
        if (CMDbConnection.getDbmsInfo().getDbms() != 2) {
            // execute's finally block uses the returned old level to restore it. A -1 makes
            // restoreTransactionIsolationLevel leave the connection alone, which also covers
            // failures before this call.
            int oldLevel = con.getConnection().getTransactionIsolation();
            con.getConnection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            return oldLevel;
        }
        return -1;
    }

    /*
     * Release statement resources
     */
    private void closeStatement(PreparedStatement stmt)
    {
        // Close errors are logged, not thrown, so cleanup in a finally block does not replace the
        // method's result.
        try {
            if (stmt != null) {
                stmt.close();
            }
        }
        catch (SQLException e) {
            CMIndications.logException(e);
        }
    }

    /*
     * Release result set resources
     */
    private void closeResultSet(ResultSet rs)
    {
        try {
            if (rs != null) {
                rs.close();
            }
        }
        catch (SQLException e) {
            CMIndications.logException(e);
        }
    }

    /*
     * Put back the original transaction isolation level
     */
    private void restoreTransactionIsolationLevel(CMDbConnection con, int level)
    {
        if (level != -1) {
            try {
                con.getConnection().setTransactionIsolation(level);
            }
            catch (SQLException e) {
                CMIndications.logException(e);
            }
        }
    }
}
