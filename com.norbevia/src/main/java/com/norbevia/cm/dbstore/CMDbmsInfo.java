package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.IConfiguration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Provides information for the classes of this package
 *  about the dbms being used.
 */
public class CMDbmsInfo
{
    /**
     * Major version only; stays 0 when neither the driver nor parsing of the version string yields
     * a number.
     */
    private int        dbmsVer_;                        // e.g. 7
    /**
     * Codes set by load: 1 SQL Server, 2 Oracle, 3 DB2, 4 Sybase, 5 Derby, 8 IDS; 0 for anything
     * else.
     */
    private int        dbms_;                           // dbms type code, 0 if unknown
    private String     dbmsName_               ;        // e.g. "Microsoft SQL Server"
    private String     dbmsShortName_          ;        // e.g. "MSSQL"
    private String     dbmsVersion_            ;        // Entire version string
    private String     dbmsDriverName_         ;        // name of the JDBC driver
    private String     dbmsDriverVersion_      ;        // version of the JDBC driver
    private String     dbName_                 ;        // name of the database
    private String     dbUserName_             ;        // name of the database user
    private String     dbSchema_               ;        // name of the database schema
    private String     characterCodeStmt_      ;        // sql statement to retrieve db character set
    private boolean    useTextPtr_             ;
    private boolean    isThinDriver_;
    private boolean    dbmsIsCaseSensitive_    ;        // true if the dbms is case sensitive
    private boolean    dbmsReplaceNotExistsWithCount_; // Replace NOT EXISTS with count for this dbms
    private boolean    dbmsReplaceExistsWithCount_; // Replace EXISTS with count for this dbms
    private boolean    namesAreInLowerCase_    = false; // True for case sensitive databases in which you have to use lower case names. See INFORMIX
    private boolean    lobLengthQuerySupported_ = true; // false if the database has no length function for LOBs
    private boolean    schemaHasParentFK_      = false; 
    private boolean    isEmdeddedDerbyCS_;      // Set if we have derby embedded
    private int        dbmsMaxStatementLength_ = 0; // Set to max allowed statement length or 0 if none
    /**
     * Equals dbms_ except for DB2, where 6 marks z/OS and 7 Linux/Unix/Windows.
     */
    private int        dbmsSubtype_            ;        // used to identify differences in the dbs of the one "type"
	private int        dbmsDriverType_         = CMDbmsInfo.DRIVER_TYPE_JSQL;
	private IConfiguration configuration;
    private boolean readLOBinTransaction_       = false;      // set if you need to read lob data in a transaction, e.g. DB2 and Derby
    
    // Mapping of generic aggregate SQL function names to the functions used for this database
	public final String GENERIC_AGREGATED_SQL_FUNCTION_MAX = "max"; 
	/**
	 * Instance constants, not static, so they are reached through a CMDbmsInfo object.
	 */
	public final String GENERIC_AGREGATED_SQL_FUNCTION_MIN = "min"; 
	public final String GENERIC_AGREGATED_SQL_FUNCTION_COUNT = "count"; 
	private String agregated_SQL_max_ = GENERIC_AGREGATED_SQL_FUNCTION_MAX; // Map max to "max" as default translation
	private String agregated_SQL_min_ = GENERIC_AGREGATED_SQL_FUNCTION_MIN; // Map min to "min" as default translation
	private String agregated_SQL_count_ = GENERIC_AGREGATED_SQL_FUNCTION_COUNT; // Map count to "count" as default translation

    // SQL Server JDBC driver types 
    public static final int DRIVER_TYPE_MS = 0;
    public static final int DRIVER_TYPE_JSQL = 1;

    
    /**
     * Set the configuration
     *
     * @param config The configuration.
     */
    public void setConfiguration( IConfiguration config )
    {
        configuration = config;
    }

    protected IConfiguration getConfiguration()
    {
        return configuration;
    }

    
    /**
     * Query Database major version
     *
     * @return Major version
     */
    public int getDbmsVer()
    {
        return dbmsVer_;
    }

    public int getDbms()
    {
        return dbms_;
    }
    
    public String getDbmsName()
    {
        return dbmsName_;
    }

    public String getDbmsShortName()
    {
        return dbmsShortName_;
    }

    public String getDbmsVersion(){
        return dbmsVersion_;
    }
    
    /**
     * @return Returns the server driver name.
     */
    public String getDbmsDriverName()
    {
        return dbmsDriverName_;
    }

    /**
     * @return Returns the dbms driver version.
     */
    public String getDbmsDriverVersion()
    {
        return dbmsDriverVersion_;
    }

    /**
     * @return Returns the dbms driver type.
     */
    public int getDbmsDriverType()
    {
        return dbmsDriverType_;
    }
    
    /**
     * @return Returns the dbName.
     */
    public String getDbName()
    {
        return dbName_;
    }

    /**
     * @return Returns the dbUserName.
     */
    public String getDbUserName()
    {
        return dbUserName_;
    }

    /**
     * @return Returns the schema.
     */
    public String getDbSchema()
    {
    	return dbSchema_;
    }


    public String getCharacterCodeStmt()
    {
    	return characterCodeStmt_;
    }


    public boolean getUseTextPtr()
    {
    	return useTextPtr_;
    }
    
    /**
     * @return Returns the isThinDriver.
     */
    public boolean getIsThinDriver()
    {
        return isThinDriver_;
    }

    /**
     * @return Returns the information if database is case sensitive.
     */
    public boolean getDbmsIsCaseSensitive()
    {
    	return dbmsIsCaseSensitive_;
    }

    public boolean getDbmsReplaceNotExistsWithCount()
    {
    	return dbmsReplaceNotExistsWithCount_;
    }

    public boolean getDbmsReplaceExistsWithCount()
    {
    	return dbmsReplaceExistsWithCount_;
    }

    public boolean getNamesAreInLowerCase()
    {
        return namesAreInLowerCase_;
    }

    public boolean getLobLengthQuerySupported()
    {
        return lobLengthQuerySupported_;
    }

    public boolean getSchemaHasParentFK()
    {
        return schemaHasParentFK_;
    }
    
    /**
     * @return Returns true if the embedded Derby driver is used
     */
    public boolean getIsEmdeddedDerbyCS()
    {
        return isEmdeddedDerbyCS_;
    }


    /**
     * @return Returns the max statement to use or 0 for it is unlimited
     */
    public int getDbmsMaxStatementLength()
    {
    	return dbmsMaxStatementLength_;
    }

    /**
     * @return Returns the database subtype.
     */
    public int getDbmsSubtype()
    {
    	return dbmsSubtype_;
    }
        
    /**
     * Load the information from the database and prepare any
     *  neccessary auxiliary information.
     *
     * @param  con  The connection to the database
     * @param  connectString  The JDBC connection URL
     *
     * @throws  SQLException
     */
    public void load( Connection con, String connectString )
        throws SQLException
    {
        dbName_ = con.getCatalog();

        DatabaseMetaData dbInfo = con.getMetaData();
        
        dbmsName_ = dbInfo.getDatabaseProductName();
        dbmsVersion_ = dbInfo.getDatabaseProductVersion();
        
        // Defaults
        characterCodeStmt_ = null;
        
        // getDatabaseMajorVersion may or may not be implemented for different drivers
        try
        {
            // Older drivers may lack this method, so any Throwable falls back to parsing the
            // version string.
            dbmsVer_ = dbInfo.getDatabaseMajorVersion();
        }
        catch( Throwable tr )  // Can throw many runtime exceptions (like AbstractMethodError)
        {
            // Try to parse database version from the dbmsVersion_ string

            StringTokenizer verInfo = new StringTokenizer( dbmsVersion_, "." );  // Splits the string according to .
            if ( verInfo.hasMoreTokens() )
            {
                // For a version string like "Product 12.1.0" the first token is "Product 12", and
                // the text after the last space gives 12.
                String tok = verInfo.nextToken();    // take the first token, which is expected to be version
                int spacePos = -1;
                if ( dbmsName_.equalsIgnoreCase( "Adaptive Server Enterprise" ) )
                {
                    // For Adaptive Server Enterprise the version follows the last slash, e.g.
                    // "Adaptive Server Enterprise/15" gives 15.
                    spacePos = tok.lastIndexOf( '/' );    // If dbmsName is "Adaptive Server Enterprise", then get substring after the last /
                }
                else
                {
                    spacePos = tok.lastIndexOf( ' ' );    // Other dbs have version after the last space
                }
                if ( spacePos < 0 )    // if / or space not found, then the whole token is expected to be version
                {
                    spacePos = -1;
                }
                
                    
                // With no separator found, spacePos is -1 and the whole token is parsed.
                tok = tok.substring( spacePos+1 );
                try
                {
                    dbmsVer_ = Integer.parseInt( tok );
                }
                catch( NumberFormatException e )
                {
                    if ( CMIndicationGlobals.bDebugLogEnabled )
                    {
                       CMIndications.CMDebugTrace( "Failed parse the database version number: " + dbmsVersion_ );
                    }
                }
            }
            else
            {
                if ( CMIndicationGlobals.bDebugLogEnabled )
                {
                    CMIndications.CMDebugTrace( "JDBC driver did not provide a version number");
                }
            }
        }

        // Some DB2 drivers report an empty product name; setting "DB2/" lets the DB2 branch below
        // match through startsWith.
        if ( dbmsName_.length() == 0 )
        {
            if ( dbInfo.getDriverName().startsWith( "IBM DB2" ) )
            {                    
                dbmsName_ = "DB2/";
            }
        }
        
        if( dbmsName_.equalsIgnoreCase( "Microsoft SQL Server" ) )   
        {
            dbms_ = CMDbConnection.DBMS_MSSQLSERVER;
            dbmsSubtype_ = dbms_;
            dbmsShortName_ = "MSSQL";
            dbmsDriverType_ = CMDbmsInfo.DRIVER_TYPE_JSQL;
            schemaHasParentFK_ = false; 
            useTextPtr_= true;
            // A configured driver class starting with "com.microsoft" switches to the MS driver
            // type and turns off text pointers.
            String driverType = getConfiguration().getInternalProp( "CMDbDriverMicrosoft" );
            if ( driverType.startsWith( "com.microsoft" ) )
            {
                dbmsDriverType_ = CMDbmsInfo.DRIVER_TYPE_MS;
                useTextPtr_ = false;
            }       
            
            String schemaQuery;
            // Versions below 9 look the schema up by catalog; newer versions ask the server
            // directly.
            if( dbmsVer_ < 9 )
            {
                schemaQuery = "select SCHEMA_NAME from INFORMATION_SCHEMA.SCHEMATA where CATALOG_NAME = '" + dbName_ + "'";
            }
            else
            {
                schemaQuery = "select SCHEMA_NAME()";
            }
            
            Statement stmt = con.createStatement();
            try
            {
                ResultSet rs = stmt.executeQuery( schemaQuery );
                if( rs.next() )
                {
                    dbSchema_ = rs.getString( 1 );
                }
            }
            finally
            {
                CMDbStoreUtil.safeCloseStatement( stmt );
            }
        }
        else if ( dbmsName_.equalsIgnoreCase( "oracle" ) )
        {
            dbms_ = CMDbConnection.DBMS_ORACLE;
            dbmsSubtype_ = dbms_;
            dbmsShortName_ = "ORA"; 
            dbmsIsCaseSensitive_ = true;   // Oracle dbms is case sensitive
            schemaHasParentFK_ = true; 
            characterCodeStmt_ = "select VALUE from NLS_DATABASE_PARAMETERS where PARAMETER = 'NLS_CHARACTERSET'";
            
            if (dbmsVer_ < 10)
            {
                dbmsReplaceNotExistsWithCount_ = true;
            }

            // The thin driver flag enables the temporary LOB path for Oracle updates.
            if( connectString.startsWith("jdbc:oracle:thin:") )
            {
                isThinDriver_=true;
            }
        }
        else if ( dbmsName_.startsWith( "DB2" ) )
        {
            dbms_ = CMDbConnection.DBMS_DB2;
            dbmsSubtype_ = dbms_;
            dbmsShortName_ = "DB2";
            dbmsIsCaseSensitive_ = true;   // DB2 dbms is case sensitive
            // Set replacing exists with count
            dbmsReplaceExistsWithCount_ = true;
            schemaHasParentFK_ = false; 
            readLOBinTransaction_ = true;
            characterCodeStmt_ = "select codepage from syscat.columns where tabname='CMOBJNAMES' and colname='NAME'";

            String db2zOSIdentifier = getConfiguration().getInternalProp( "DB2zOSIdentifier" );
            // Subtype 6 is DB2 on z/OS, 7 is DB2 on Linux/Unix/Windows
            if( dbmsVersion_.startsWith( db2zOSIdentifier ) )
            {
                dbmsSubtype_=CMDbConnection.DBMSSUBTYPE_DB2ZOS;
            }
            else
            {
                dbmsSubtype_=CMDbConnection.DBMSSUBTYPE_DB2LUW;
            }
            Statement stmt = con.createStatement(); 
            try
            {
                ResultSet rs = null;
                if( dbmsSubtype_ == CMDbConnection.DBMSSUBTYPE_DB2ZOS )
                {
                   rs = stmt.executeQuery( "SELECT CURRENT SCHEMA FROM SYSIBM.SYSDUMMY1" );
                }
                else
                {
                	rs = stmt.executeQuery( "values CURRENT SCHEMA" );                    
                }

                if( rs.next() )
                {
                    // Any failure while reading the schema leaves dbSchema_ null, so it falls back
                    // to the user name at the end of load.
                    dbSchema_ = rs.getString( 1 ).trim();
                }
            }
            catch( Throwable tr )
            {
                dbSchema_ = null;
            }
            finally
            {
                CMDbStoreUtil.safeCloseStatement( stmt );
            }
        }
        else if ( dbmsName_.equalsIgnoreCase( "Adaptive Server Enterprise" ) )
        {
            dbms_ = CMDbConnection.DBMS_SYBASE;
            dbmsSubtype_ = dbms_;
            dbmsShortName_ = "SYB";
            dbmsIsCaseSensitive_ = true;   // Sybase dbms is case sensitive
            schemaHasParentFK_ = true; 
        }
        else if ( dbmsName_.equalsIgnoreCase( "Apache Derby" ) )
        {
            dbms_ = CMDbConnection.DBMS_DERBY;
            dbmsSubtype_ = dbms_;
            dbmsShortName_ = "DBY";
            dbmsIsCaseSensitive_ = true; 
            // Set replacing exists with count
            dbmsReplaceExistsWithCount_ = true;
            schemaHasParentFK_ = false; 
            readLOBinTransaction_ = true;
            
            Statement stmt = con.createStatement(); 
            try
            {
                ResultSet rs = stmt.executeQuery( "values CURRENT SCHEMA" );
                if( rs.next() )
                {
                    dbSchema_ = rs.getString( 1 );
                }
            }
            finally
            {
                CMDbStoreUtil.safeCloseStatement( stmt );
            }
            
            
            // Derby may report no catalog, so the configured database name is used instead.
            if (dbName_ == null) {
                dbName_ = getConfiguration().getDatabaseProp( "databaseName" );                              
            }
            
            String derbyDriverClass = getConfiguration().getInternalProp( "CMDbDriverDerby" );
            if ( derbyDriverClass.equals( "org.apache.derby.jdbc.EmbeddedDriver" ) )
            {
                isEmdeddedDerbyCS_ = true;
            }
        }
        else if ( dbmsName_.startsWith( "IDS" ) )
        {
            dbms_ = CMDbConnection.DBMS_INFORMIX;
            dbmsSubtype_ = dbms_;
            dbmsShortName_ = "IDS";
            dbmsIsCaseSensitive_ = true; 
            // Set replacing exists with count
            dbmsReplaceExistsWithCount_ = true;
            schemaHasParentFK_ = false; 
            characterCodeStmt_ = "select site from informix.systables where tabname = ' GL_COLLATE'";
            namesAreInLowerCase_ = true; // Database is case sensitive and schema is lower case
            lobLengthQuerySupported_ = false; // No length function available for lobs on Informix
            readLOBinTransaction_ = true;
        }
        else
        {
            dbms_ = CMDbConnection.DBMS_UNKNOWN;
            dbmsSubtype_ = dbms_;
            return; 
        }
        
        dbmsDriverName_ = dbInfo.getDriverName();
        dbmsDriverVersion_ = dbInfo.getDriverVersion();
        
        // 0 from the driver means no limit.
        dbmsMaxStatementLength_ = dbInfo.getMaxStatementLength();
        
        dbUserName_ = dbInfo.getUserName();
        // When no schema was found the user name is used as the schema.
        if( dbSchema_ == null ){
            dbSchema_=dbUserName_;
        }
    }


    public boolean readLOBinTransaction() {
        return readLOBinTransaction_;
    }


    /**
     * Case-insensitive lookup of "max", "min" or "count"; any other name returns null.
     */
    public String getAgregatedSQLFunction( String function ) {
      if( function.equalsIgnoreCase( GENERIC_AGREGATED_SQL_FUNCTION_MAX ) ){
          return agregated_SQL_max_;
      } else if (  function.equalsIgnoreCase( GENERIC_AGREGATED_SQL_FUNCTION_MIN ) ){
          return agregated_SQL_min_;
      }else if( function.equalsIgnoreCase( GENERIC_AGREGATED_SQL_FUNCTION_COUNT ) ){
          return agregated_SQL_count_;
      }
      return null;
    }

}
