/*
 * Gathers the connection strings and encrypted sign-on credentials of LOB-capable data sources for
 * one tenant. It then hands them, with a list of deleted user accounts, to the MDSRV connector to
 * delete their data sets. collectLOBDataSources must run before cleanDataSetsRepository, because
 * it fills the two lists the delete uses, and each call appends to them. Lookups go from data
 * source to its dataSourceConnection children, then to each connection's dataSourceSignon.
 * Failures are logged through CMIndications and not rethrown, so a failed lookup only leaves
 * entries out.
 */
package com.norbevia.cm.multitenancy;

import com.norbevia.cm.connectors.MDSRVConnector.MDSRVConnector;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePathFactory;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MyDataSetsRepositoryCleaner
{
	private CMStore store_;
    private CMStorePathFactory pathFactory_;	
	private ICMLockManager lockManager_;
	
    /**
     * Kept parallel with credentials_: entries are added in pairs, so index i in both lists refers
     * to the same connection.
     */
    private List<String> connectionStrings_;
    private List<String> credentials_;
    
	public MyDataSetsRepositoryCleaner(CMStore store, CMStorePathFactory pathFactory)
    {
		store_ = store;
		lockManager_ = store.getLockManager();
		pathFactory_ = pathFactory;
        connectionStrings_ = new ArrayList<String>();
        credentials_ = new ArrayList<String>();
    }
    
    /**
     * Selects data sources matching LOB_DATASOURCE_SEARCHPATH whose tenant ID equals tenantIDStr
     * or is empty, then collects connections for each. A null tenantIDStr throws inside the loop
     * and is logged, leaving nothing collected.
     */
    public void collectLOBDataSources(String tenantIDStr)
    {
    	CMStoreQueryResults dsQueryResults = null;
        List<String> dataSources = new ArrayList<String>();
    	try
    	{
            CMProperty[] props = { CMProperty.SEARCHPATH, CMProperty.TENANTID };
        	CMStoreXPath path = pathFactory_.createCMStoreXPath(LOB_DATASOURCE_SEARCHPATH, 10);
            // Locks are requested for the data source path before the query. The finally block
            // releases them whether or not anything fails.
            lockManager_.requestLocks(path);
            dsQueryResults = store_.executeQuery(path, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

            while (dsQueryResults.next())
            {
                String dataSourceSearchPath = getStringValue(dsQueryResults, 0);
                String tenantID = getStringValue(dsQueryResults, 1);
                if (tenantIDStr.equals(tenantID) || "".equals(tenantID)) 
                {
                	dataSources.add(dataSourceSearchPath);
                }
            }
            // Connections are looked up only after the result set has been fully read.
            // getDataSourceConnections catches its own errors, so one bad data source does not
            // stop the rest.
            for (String ds : dataSources)
    		{
            	getDataSourceConnections(ds, tenantIDStr);
    		}
    	}
    	catch(Exception e)
    	{    	
	    	CMIndications.logException(e);
    	}
    	finally
        {
            if (dsQueryResults != null)
            {
                dsQueryResults.release();
            }
            try
            {
                lockManager_.releaseLocks();
            }
            catch (CMException ex)
            {
                CMIndications.logException(ex, "Failed to release lock manager locks");
            }
        }
    }
    
    public void cleanDataSetsRepository(List<String> deletedUserAccounts)
    {
    	// A null or empty account list returns early without contacting the connector. Otherwise
    	// the gathered lists are passed as they are, even when empty.
    	if (deletedUserAccounts == null || deletedUserAccounts.isEmpty())
        {
    		return;
        }
    	try
    	{
            MDSRVConnector mdsrv = MDSRVConnector.getMDSRVConnector();
            mdsrv.deleteDataSets(deletedUserAccounts, connectionStrings_, credentials_);
            
    	}
        catch (Exception ex)
        {
        	CMIndications.logException(ex);
        }     
    }
    
    /**
     * Applies the same tenant filter to the data source's dataSourceConnection children. Results
     * are keyed by search path, so a repeated path keeps its last connection string, and a pair is
     * added only when a sign-on value is found.
     */
    private void getDataSourceConnections(String dataSourceSearchPath, String tenantIDStr)
    {
    	CMStoreQueryResults dsConnQueryResults = null;
    	String searchPathDSConn = dataSourceSearchPath + "/dataSourceConnection";
        Map<String, String> dsConnections = new HashMap<String, String>(); //dsConnectionSearchPath,dsConnectionString 
    	try
    	{
            CMProperty[] props = { CMProperty.SEARCHPATH, CMProperty.TENANTID, CMProperty.CONNECTIONSTRING };
        	CMStoreXPath path = pathFactory_.createCMStoreXPath(searchPathDSConn, 10);
            dsConnQueryResults = store_.executeQuery(path, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

            while (dsConnQueryResults.next())
            {
                String dsConnectionSearchPath = getStringValue(dsConnQueryResults, 0);
                String tenantID = getStringValue(dsConnQueryResults, 1);
            	String dsConnectionString = getStringValue(dsConnQueryResults, 2);
                if (tenantIDStr.equals(tenantID) || "".equals(tenantID)) 
                {
                	dsConnections.put(dsConnectionSearchPath, dsConnectionString);
                }
            }
            
            for (String dsc : dsConnections.keySet())
        	{
            	String sEncodedEncryptedValue = getDataSourceSignon(dsc);
            	if ( sEncodedEncryptedValue != null)
            	{
            		credentials_.add(sEncodedEncryptedValue);
            		connectionStrings_.add(dsConnections.get(dsc));
            	}
        	}
    	}
    	catch(Exception e)
    	{    	
    		CMIndications.logException(e);
    	}
    	finally
        {
            if (dsConnQueryResults != null)
            {
            	dsConnQueryResults.release();
            }
        }
    }
    
    /**
     * Reads the credentials of the first dataSourceSignon under the connection, parses them as XML
     * and returns the text of the root's encryptedValue child. Any failure, including a missing
     * element, is logged and yields null.
     */
    private String getDataSourceSignon(String dsConnectionSearchPath)
    {
    	String returnValue = null;
    	CMStoreQueryResults dsSignonQueryResults = null;
    	String searchPathDSSignon = dsConnectionSearchPath + "/dataSourceSignon";    	
    	try
    	{
            CMProperty[] props = { CMProperty.CREDENTIALS };
        	CMStoreXPath path = pathFactory_.createCMStoreXPath(searchPathDSSignon, 10);
        	dsSignonQueryResults = store_.executeQuery(path, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

            if (dsSignonQueryResults.next())
            {
                Object credentialsValueObject = dsSignonQueryResults.getValue(0);
                if (credentialsValueObject != null)
                {
                    String sEncodedEncryptedCredentials = RequestHandler.readAnyTypePropertyValueIntoString(
                    		credentialsValueObject);
                    String sEncodedEncryptedData = null;
                    try
                    {
                        // DOCTYPE declarations are refused so no external entities get resolved
                        SAXReader reader = new SAXReader();
                        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        Document doc = reader.read(new StringReader(sEncodedEncryptedCredentials));
                        Element root = doc.getRootElement();
                        Element encryptedValueElem = root.element(ENCRYPTED_VALUE);
                        sEncodedEncryptedData = encryptedValueElem.getText();
                    }
                    catch (Exception e)
                    {
                        throw new CMException(e, "Failed to parse credentials");
                    }                    
                    if (sEncodedEncryptedData != null)
                    {
                    	returnValue = sEncodedEncryptedData;                   
                    }
                }
            }
    	}
    	catch(Exception e)
    	{    	
    		CMIndications.logException(e);
    	}
    	finally
        {
            if (dsSignonQueryResults != null)
            {
            	dsSignonQueryResults.release();
            }
        } 
    	return returnValue;
    }
    
    /**
     * Returns null for a null column value, so a null tenant ID never matches the tenant filters
     * above.
     */
    private final String getStringValue(CMStoreQueryResults rs, int idx)
        throws CMException
    {
        Object value = rs.getValue(idx);
        if (value != null)
        {
            return value.toString();            
        }
        return null;
    }
    
    /**
     * Matches dataSource objects at any depth whose capabilities attribute is the lobData
     * capability URI.
     */
    private static final String LOB_DATASOURCE_SEARCHPATH = "//dataSource[@capabilities='http://developer.norbevia.com/ceba/constants/" +
    		"dataSourceCapabilityEnum#lobData']";
    private static final String ENCRYPTED_VALUE = "encryptedValue";
}
