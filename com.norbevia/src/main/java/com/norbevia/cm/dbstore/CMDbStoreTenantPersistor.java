package com.norbevia.cm.dbstore;

import com.norbevia.cm.multitenancy.Tenant;
import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Used by {@link CMDbStoreTenantRegistry CMDbStoreTenantRegistry} to modify
 * and retrieve data from the CMTENANTID table.
 */
public class CMDbStoreTenantPersistor {

    /**
     * Loads all tenants from the CMTENANTID table into the given list.
     * @return The next available tenant int ID.
     */
    public int loadTenants(List<Tenant> tenants) throws CMException {        
        // A table with no rows returns 0, so the first tenant created gets int ID 0.
        int maxTenantId = 0;
        Statement stmt = null;
        CMDbConnection connection = null; 
        try { 
            connection = CMDbStoreFactory.getAdminConnection();
            stmt = connection.createStatement();                                    // Create Statement
            ResultSet rs = stmt.executeQuery("select TENANTID,TENANTNAME from CMTENANTID");    // Query
            maxTenantId = loadMappings(rs,tenants);                                    // load Mapping records
            // The result set is closed only on success; the finally block still closes the
            // statement and releases the connection.
            rs.close();                                                             // Close ResultSet
        }
        catch (SQLException ex) {
            // The error is passed to the shared handler. If that handler returns instead of
            // throwing, the method returns the running value, 0.
            CMDbStoreExceptionUtil.handleSQLException(connection, ex,"cmStoreUnexpected");
        }
        finally {
            // Always make sure statements are closed, and the connection is returned to the pool
            CMDbStoreUtil.safeCloseStatement(stmt);
            if (connection != null)
            {
              CMDbStoreFactory.releaseConnection(connection);
            }
        }
        return maxTenantId;
    }

    /**
     * Loads all tenant mappings into the given list and returns the 
     * maximum int ID + 1. The passed in resultSet contains two columns: 
     * TENANTID,TENANTNAME in that order.
     * 
     * @param resultSet
     */
    protected int loadMappings(ResultSet resultSet, List<Tenant> tenantList) throws SQLException {
        // The result is max(TENANTID)+1 whatever the row order, for example IDs 0, 4, 2 give 5.
        int maxTenantId = 0;
        //---------------------------------------------------------------+
        //  Scroll through all the tenant mappings queried from Database |
        //  and add them to the list.                                    |
        //---------------------------------------------------------------+
        while (resultSet.next()) {
            // get the current tenant mapping entries
            int intValue = resultSet.getInt(1);
            String stringValue = resultSet.getString(2);
            // load the entry and update the next tenant ID
            if (0 == intValue) stringValue = "";
            if (intValue >= maxTenantId)
                maxTenantId = intValue+1;
            Tenant newTenant = new Tenant(stringValue, intValue);
            tenantList.add(newTenant);
        }
        return maxTenantId;
    }

    /**
     * Adds a newly created tenant mapping to the database.
     * @param newTenant
     * @throws CMException
     */
    public void addTenant(Tenant newTenant) throws CMException {
        CMDbConnection connection = null; 
        PreparedStatement stmt = null;
        try {
            // Uses the regular connection, while load and delete use the admin connection.
            connection = CMDbStoreFactory.getConnection();
            stmt = connection.prepareStatement("INSERT INTO CMTENANTID (TENANTID,TENANTNAME) VALUES (?,?)");
            stmt.setString(2,newTenant.getStringId());
            stmt.setInt(1,newTenant.getIntId());
            stmt.executeUpdate();      
        }
        catch (SQLException ex) {
            CMDbStoreExceptionUtil.handleSQLException(connection, ex,"cmStoreUnexpected");
        }
        finally {
            // Always make sure statements are closed, and the connection is returned to the pool
            CMDbStoreUtil.safeCloseStatement(stmt);
            if (connection != null)
            {
              CMDbStoreFactory.releaseConnection(connection);
            }
        }
    }

    /**
     * This method will delete the tenant from the CMTENANTID table.  
     * Note that we are removing the row from the CMTENANTID table and 
     * not replacing its TENANTID with the NULL TENANTID.
     * 
     * @param tenantId - The TenantID that needs to be deleted.
     */
    public void deleteTenant(Integer tenantId) throws CMException 
    {
        CMDbConnection connection = null; 
        Statement stmt = null;
        try 
        {
            connection = CMDbStoreFactory.getAdminConnection();
            stmt = connection.createStatement();
            //delete requested tenantID from table
            StringBuffer buffer = new StringBuffer();
            // The value goes into the SQL text directly; the parameter type Integer keeps it to
            // digits or the text null.
            buffer.append("delete from CMTENANTID where TENANTID in (");
            buffer.append(tenantId);
            buffer.append(")");
            stmt.executeUpdate(buffer.toString());
        }
        catch (SQLException ex) 
        {
            CMDbStoreExceptionUtil.handleSQLException(connection, ex,"cmStoreUnexpected");
        }
        finally 
        {
            // Always make sure statements are closed, and the connection is returned to the pool
            CMDbStoreUtil.safeCloseStatement(stmt);
            if (connection != null)
            {
              CMDbStoreFactory.releaseConnection(connection);
            }
        }
    }
}
