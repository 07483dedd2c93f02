/*
 * Turns the database type held in a CMDbmsInfo into the folder and file name of an initialization
 * SQL script under a schemas directory, and checks that the file exists.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;

import java.io.File;

/** Locates the SQL script files used to initialize the db content store.
 *
 * The scripts for different databases are in different folders and files;
 * the filenames are suffixed with the short DBMS description.
 */
public class CMDbStoreScriptManager {

    private File cmSchemasDir;


    public CMDbStoreScriptManager(
            File cmSchemasDir
    ) {
        this.cmSchemasDir = cmSchemasDir;
    }



    /**
     * Maps the DBMS to the suffix used in script file names; DB2 on z/OS gets db2zOS, and any DBMS
     * not listed here throws IllegalStateException.
     */
    protected String getDefaultDbScriptSuffix(CMDbmsInfo dbmsInfo) {
        int dbms = dbmsInfo.getDbms();
        if (dbms == CMDbConnection.DBMS_MSSQLSERVER) {
            return "mssqlserver";
        } else if (dbms == CMDbConnection.DBMS_ORACLE) {
            return "oracle";
        } else if (dbms == CMDbConnection.DBMS_DB2) {
            // DB2 on z/OS has its own scripts
            if (dbmsInfo.getDbmsSubtype()== CMDbConnection.DBMSSUBTYPE_DB2ZOS)
                return "db2zOS";
            else
                return "db2";
        } else if (dbms == CMDbConnection.DBMS_SYBASE){
            return "sybase";
        } else if (dbms == CMDbConnection.DBMS_DERBY){
            return "derby";
        } else if (dbms == CMDbConnection.DBMS_INFORMIX){
            return "informix";
        } else {
            throw new IllegalStateException("Unexpected dbms value "+dbms);
        }
    }

    /**
     * The folder is named after the suffix, except for SQL Server, whose suffix mssqlserver maps
     * to the sqlserver folder.
     */
    public File getScriptFolder(CMDbmsInfo dbmsInfo){
        String dbmsName = getDefaultDbScriptSuffix(dbmsInfo);
        // special case, the mssqlserver scripts live in the sqlserver folder
        if (dbmsName.equals("mssqlserver"))
            dbmsName = "sqlserver";
        return new File(cmSchemasDir, dbmsName);
    }

    /**
     * Appends base, underscore and suffix to the given buffer and returns its whole content; a
     * null base yields just an underscore plus the suffix.
     */
    protected String appendDbFileName(StringBuffer fileName, String fileNameBase, CMDbmsInfo dbmsInfo){
        if (fileNameBase != null){
            fileName.append(fileNameBase);
        }
        String dbmsName = getDefaultDbScriptSuffix(dbmsInfo);
        fileName.append("_");
        fileName.append(dbmsName);
        return fileName.toString();
    }


    /**
     * For base init on Oracle this resolves to oracle/init_oracle.sql under the schemas directory,
     * and on SQL Server to sqlserver/init_mssqlserver.sql; a missing file raises cmNoCSInitScript
     * with its absolute path.
     */
    public File getScriptFile(String fileNameBase, CMDbmsInfo dbmsInfo) throws CMConfigurationException{
        StringBuffer fileName= new StringBuffer();
        this.appendDbFileName(fileName, fileNameBase, dbmsInfo);
        fileName.append(".sql");
        File scriptFolder = getScriptFolder(dbmsInfo);
        File scriptFile = new File(scriptFolder, fileName.toString());
        if (!scriptFile.exists()){
            throw new CMConfigurationException("cmNoCSInitScript", new CMException.Parm("FileName", scriptFile.getAbsolutePath()));
        }
        return scriptFile;
    }
}
