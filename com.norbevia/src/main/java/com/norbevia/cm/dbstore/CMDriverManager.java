package com.norbevia.cm.dbstore;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * JDBC Driver manager class. Initialized the JDBC driver. 
 * Retrieves and creates JDBC connection
 *
 */
public class CMDriverManager {

    private static final String PROP_PASSWORD = "password";
    private static final String PROP_USER = "user";
    private static Driver driver = null;
    
    /**
     * Initialized the JDBC driver. 
     * 
     * @param cfg CMConfiguration object
     * @throws CMConfigurationException
     */
    public static void init(IConfiguration cfg)  throws CMConfigurationException {

        // Resolved before the DriverManager check so a missing or unloadable driver class always
        // fails init.
        Class<Driver> drvClass = getDriverClass(cfg);
                                                 
        String s = cfg.getDatabaseProp( "useDriverManger" );
        if ( s != null ){
            // An empty value, "true" or "1" leaves driver null, so getConnection uses
            // DriverManager.
            if ( s.length() == 0 || s.equals("true") || s.equals("1")) {
                // Don't use driver instance, get connection from DriverManager
                return ;
            }            
        }
        try {
            // If instantiation fails only an audit message is written and driver stays null, which
            // makes getConnection fall back to DriverManager.
            driver = drvClass.newInstance();
        } catch (Exception e) {
            // Use DirverManager as a fall back
            CMIndications.Audit_Message("Unable to load jdbc driver, will use DriverManager for establishing database connections. Caused by: " + e.getMessage());
        }     
    }
    
    /**
     * Find the JDBC driver class for the configured database type.
     * @param config CMConfiguration object
     * @return Class the the JDBC driver class
     * @throws CMConfigurationException
     */
    @SuppressWarnings("unchecked")
    private static Class<Driver> getDriverClass( IConfiguration config )  throws CMConfigurationException   {
        Class<Driver> driverClass = null;
        String dbType = config.getDatabaseType();
        
        // A missing database type is a configuration error, raised before any driver lookup.
        if( dbType == null || dbType.length() == 0 ) {
            throw new CMConfigurationException( "cmMissingCSParm", 
                                                 new CMException.Parm( "ParmName", "databaseType" ) );            
        }
        
        String driver = getJDBCDriverString(config, dbType);        
        if( driver == null || driver.length() == 0 ) {
            throw new CMConfigurationException( "cmBadDBType", new CMException.Parm( "Type", dbType ) );
        }

        try {
            driverClass = (Class<Driver>) Class.forName( driver );
            return driverClass;
        } catch (ClassNotFoundException e) {
            // For Sybase, try the JDBC4 variant of the driver
            if( dbType.equalsIgnoreCase( "Sybase" ) ) {
                dbType = new String(dbType + "JDBC4");
                driver = getJDBCDriverString(config, dbType);
                if( driver == null || driver.length() == 0 ) {
                   throw new CMConfigurationException( "cmBadDBType", new CMException.Parm( "Type", dbType ) );                 
                }
                
                try {
                    driverClass = (Class<Driver>) Class.forName( driver );
                    return driverClass;
                } catch (ClassNotFoundException e1) {
                    throw new CMConfigurationException( e1, "cmErrCSDriver", new CMException.Parm("Driver", driver) );                 
                }               
            }
            
            throw new CMConfigurationException( e, "cmErrCSDriver", new CMException.Parm("Driver", driver) ); 
        }
    }

    /**
     * Find the JDBC driver class string. The system property 
     * com.norbevia.cm.dbstore.CMDbStoreFactory.CMDbDriver[dbType] is checked first, 
     * followed by the internal property CMDbDriver[dbType].
     * 
     * @param config CMConfiguration object
     * @param dbType string type of database
     * @return String the the JDBC driver class string 
     */
    private static String getJDBCDriverString( IConfiguration config, String dbType ) {

        String driverParm = "CMDbDriver" + dbType;
        // The system property overrides the internal property, e.g.
        // com.norbevia.cm.dbstore.CMDbStoreFactory.CMDbDriverOracle for type "Oracle".
        return System.getProperty( "com.norbevia.cm.dbstore.CMDbStoreFactory."+driverParm,config.getInternalProp( driverParm ) );
    }

    /**get the physical connection from the driver
     * @param url
     * @return connection
     * @throws SQLException 
     */
	public static Connection getConnection(String url) throws SQLException {
		return getConnection(url, new Properties());
	}

	/**get the physical connection from the driver
	 * The driver instance is used if loaded, otherwise DriverManager is used.
     * @param url
     * @param props connection properties
     * @return connection
	 * @throws SQLException 
     */
	private static Connection getConnection(String url, Properties props) throws SQLException {

        // Driver is null when init chose DriverManager, when instantiation failed, or when init
        // has not run.
        if (driver == null) {
            return DriverManager.getConnection(url, props);
        } else {
            return driver.connect(url, props);
        }		
    }

	public static Connection getConnection(ICMDbConnectionParameters connectionParams)
			throws SQLException, CAMCryptoException {
		String connectionURL = connectionParams.getConnectionURL();
		Properties connProps=new Properties();
		// Advanced parameters go in first, so a non-empty user name or password below replaces any
		// same-named entry; an empty one (a credential left empty) leaves the driver's default.
		connProps.putAll( connectionParams.getConnectionAdvancedParameters() );
		String dbUserName = connectionParams.getUserName();
		if (dbUserName != null && dbUserName.length() > 0) {
		    connProps.put( PROP_USER, dbUserName );
		}

		String dbPassword = connectionParams.getPassword();
		if (dbPassword != null && dbPassword.length() > 0) {
		    connProps.put( PROP_PASSWORD, dbPassword );
		}
		
		return getConnection( connectionURL, connProps );
	}
}
