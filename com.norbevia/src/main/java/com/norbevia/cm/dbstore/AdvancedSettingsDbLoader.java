/*
 * Reads the advancedSettings value of the contentManagerService under the dispatcher named by the
 * externalDispatcher configuration property. load turns that URL into a dispatcher path. It then
 * either queries through the execution context's store or, in the other branch, builds raw SQL
 * against the property tables on an admin connection. Both branches take only the first matching
 * row and turn a Reader value into a string. No matching row gives null.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.UrlUtils;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AdvancedSettingsDbLoader 
{
    /**
     * Property definitions parsed by CMDbProperty in the standalone branch; only the table and
     * name of their first column are used to build the SQL.
     */
    private static final String advSettingsPropertyDef = "<property name='advancedSettings' table='CMOBJPROPS16' column='ADVSETTINGS' type='xs:anyType'/>";
    private static final String dispatcherPathPropertyDef = "<property name='dispatcherPath' table='CMOBJPROPS6' column='DISPATCHERPATH' type='xs:anyURI'/>";
	
	/**
	 * Loads the advancedSetting property value for the cmService object on this dispatcher
	 */
	public String load() throws CMException
	{
	    String advancedSettings = null;

	    String dispatcherPath = determineDispatcherPath();
	    // The branch depends on whether the static CMProperty.DISPATCHERPATH is set, not on the
	    // locally computed path, which is passed to either branch.
	    if ( CMProperty.DISPATCHERPATH != null ) {
    		advancedSettings = loadWhenUnderDispatcher(dispatcherPath);    	    
    	} else {
    		advancedSettings = loadInStandAlone(dispatcherPath);
        }
    	    
		return advancedSettings;
	}
	
	/**
	 * Determine the dispatcher path to use to find our data
	 * @return dispatcher path
	 * @throws CMException
	 */
	private String determineDispatcherPath() throws CMException
	{
        // Get the path of this dispatcher so we can match entries in CMOBJPROPS6 
        IConfiguration config = ConfigurationFactory.getConfig();
        String dispatcherURL = config.getNorbeviaProp("externalDispatcher");
        if (dispatcherURL == null) {
            // Without the externalDispatcher property there is no path to match.
            return null;
        }
        return UrlUtils.convertURItoDispatcherPath(dispatcherURL, false);
	}
	
	private String loadWhenUnderDispatcher(String dispatcherPath) throws CMException
	{
	    String advancedSettings;
	    CMStoreQueryResults qresults = null;
	    //if we were started under the dispatcher do a regular store query
        try
        {
            CMStore store = CMExecutionContext.get().getStore();
            qresults = queryForCmServiceAdvancedProperties(store, dispatcherPath);
            advancedSettings = readAdvancedSettingProperty(qresults);
        }
        finally
        {
            // Results are released even when reading the value throws.
            if (qresults != null)
            {
                qresults.release();
            }
        }

	    
	    return advancedSettings;
	}
	
	private CMStoreQueryResults queryForCmServiceAdvancedProperties(CMStore store,String dispatcherPath) throws CMStoreParseException, CMException
	{
                // Create the path to this dispatcher for the query
        CMStorePath servicePath = createCMServicePath(dispatcherPath);

        // Only one property is requested, so index 0 in the results is the advanced settings
        // value.
        CMProperty[] props = {CMProperty.ADVANCEDSETTINGS};
        // Execute query using store
        return store.executeQuery(servicePath, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
   
	}
	
	private CMStorePath createCMServicePath(String dispatcherPath) throws CMStoreParseException
	{
	    // For a path p this yields /configuration//dispatcher[@N='p']/contentManagerService, where
	    // N is the DISPATCHERPATH property name; the path is inserted as given.
	    String cmServicePath = "/configuration//dispatcher[@"+ 
                                    CMProperty.DISPATCHERPATH.getName() + "='" + dispatcherPath + "']"+
                                "/contentManagerService";
	                                           
	    return new CMStoreXPath(null, cmServicePath, false);
	}
	
	private String readAdvancedSettingProperty(CMStoreQueryResults qresults) throws CMException
	{
	    String advancedSettings = null;
        // Only the first row is read; null results or no rows return null.
        if ((qresults != null) && (qresults.next() == true)) {
            Object valueObj = qresults.getValue(0);
            if (valueObj != null)
            {
                if (valueObj instanceof Reader)
                {
                    Reader stream = null;
                    stream = (Reader)valueObj;
                    try
                    {
                        // If reading fails, the IOException is caught and the value stays null;
                        // stream is cleared after a successful close so the finally block does not
                        // close it again.
                        advancedSettings = CMStreamUtils.readReaderIntoString(stream);
                        stream.close();
                        stream = null;
                    }
                    catch (IOException e){}
                    finally {
                        CMStreamUtils.quietClose(stream);
                    }
                }
                else
                {
                    advancedSettings = qresults.getValue(0).toString();
                }
            }
        }   
        
        return advancedSettings;
	}
	
    private String loadInStandAlone(String dispatcherPath) throws CMException
    {
        // Returns before opening a connection; buildQueryString also needs a non-null path because
        // it calls replace on it.
        if (dispatcherPath == null) {
            return null;
        }
        String advancedSettings = null;
        CMDbConnection con = CMDbStoreFactory.getAdminConnection();
        Statement stmt = null;

        // running standalone: query the database directly
        try {
            CMDbProperty advSettingsProperty = new CMDbProperty(con.getConnection(), advSettingsPropertyDef);
            CMDbProperty dispPathProperty = new CMDbProperty(con.getConnection(), dispatcherPathPropertyDef);
            stmt = con.createStatement();
            // On DB2 the read runs in an explicit transaction, which cleanupResources commits.
            if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2){
                con.beginTransaction();
            }
            String queryString = buildQueryString(dispatcherPath, advSettingsProperty, dispPathProperty);
                
            ResultSet rs = stmt.executeQuery(queryString);
            
            advancedSettings = getAdvancedSettings(advSettingsProperty, rs);
        }
        catch (SQLException ex)
        {
            // SQL errors are translated into a CMException through CMDbStoreExceptionUtil, using
            // the connection and the cmStoreUnexpected key.
            CMException cmex = CMDbStoreExceptionUtil.analyzeSQLException(con, ex, "cmStoreUnexpected");
            throw cmex;
        }
        catch (Exception ex)
        {
        }
        finally   // cleanup 
        {
            // Runs on every exit path, so the statement is closed and the connection returned to
            // the pool even after an exception.
            cleanupResources(con, stmt);            
        }

        return advancedSettings;
    }

    /**
     * Selects the advanced settings column for objects with CLASSID 47 whose parent's dispatcher
     * path equals the given one; the two closing parentheses end both subqueries. Quotes are
     * doubled for the SQL literal, so a'b becomes 'a''b'.
     */
    private String buildQueryString(String dispatcherPath, CMDbProperty advSettingsProperty, CMDbProperty dispPathProperty) 
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("select ");
        buffer.append(advSettingsProperty.getColumn(0).getName());
        buffer.append(" from ");
        buffer.append(advSettingsProperty.getColumn(0).getTable());
        buffer.append(" where CMID in (select CMID from CMOBJECTS where CLASSID=47 and PCMID in (select CMID from ");
        buffer.append(dispPathProperty.getColumn(0).getTable());
        buffer.append(" where ");
        buffer.append(dispPathProperty.getColumn(0).getName());
        buffer.append("='");
        // escape quotes in the literal
        buffer.append(dispatcherPath.replace("'", "''"));
        buffer.append("'");
        buffer.append("))");
        return buffer.toString();
    }

    private String getAdvancedSettings(CMDbProperty advSettingsProperty,
            ResultSet rs) throws SQLException 
    {
        String advancedSettings = null;
        if (rs.next()) {
            // Column 1 is read through the property's serialization rules, which may give a
            // Reader, read fully, or another object, converted with toString.
            Object valueObj = CMDbStorePropertySerialization.getColumnByProperty(rs, 1, advSettingsProperty);
            if (valueObj != null)
            {
                if (valueObj instanceof Reader)
                {
                    Reader stream =  (Reader) valueObj;
                    advancedSettings = readAdvancedSettings(advancedSettings, stream);
                }
                else
                {
                    advancedSettings = valueObj.toString();
                }
            }
        }
        return advancedSettings;
    }

    /**
     * The incoming advancedSettings is returned unchanged when reading throws IOException; the
     * only caller passes null.
     */
    private String readAdvancedSettings(String advancedSettings, Reader stream) 
    {
        try
        {
            advancedSettings = CMStreamUtils.readReaderIntoString(stream);
            stream.close();
            stream = null;
        }
        catch (IOException e){}
        finally {
            CMStreamUtils.quietClose(stream);
        }
        return advancedSettings;
    }
    
    private void cleanupResources(CMDbConnection con, Statement stmt) 
    {
        CMDbStoreUtil.safeCloseStatement(stmt);
        // Commits the transaction begun for DB2 before the connection goes back to the pool; a
        // commit failure is ignored.
        if( con != null && CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2)
        {
            try {
                con.commitTransaction();
            }
            catch (Exception e) {
                // This was a read only transaction the commit should not fail.
            }
        }
        // return connection to the pool
        if (con != null) {
            CMDbStoreFactory.releaseConnection(con);
        }
    }  
}
