package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMConfigurationException;

import java.io.File;

/**
 * <br/> 
 * This class will pass into it a script name (for example DBUpgrade-4.5-to-5.0_DB2.sql,
 * or DBUpgrade-3.0-to-4.5_ORACLE.sql) NOTE: it does _NOT_ take in to account multiple
 * steps in the file, that is handled by CMScriptStep.
 * 
<br/>
 * 
 * The version numbers are used to allow for sorting of the files to run. The Step
 * number is used as a tie breaker/ordered execution when there is more than one
 * upgrade script accomplishing the same versions numbers. (ie: 4.5 -> 5.0 )
 * 
 * 
 */
class CMUpgradeFile
{
    /**
     * A version string that is not a number becomes 0, so such files sort before real versions.
     */
    public CMUpgradeFile(File file, String fromVersion, String toVersion)
    {
        file_ = file;
        try {
            fromVersionNumber_ = Float.parseFloat(fromVersion);
        } catch (java.lang.NumberFormatException nfe) {
            fromVersionNumber_ = 0f;
        }
        
        try {
            toVersionNumber_   = Float.parseFloat(toVersion);
        } catch (java.lang.NumberFormatException nfe) {
            toVersionNumber_ = 0f;
        }
    }

    /**
     * The file is resolved in the script folder for the current DBMS.
     */
    public CMUpgradeFile(String fileName, float versionFrom, float versionTo)
    {
        // create a file object in the script folder
        File scriptFolder = CMDbStoreFactory.getScriptManager().getScriptFolder(CMDbConnection.getDbmsInfo());
        file_    = new File(scriptFolder, fileName);
        
        fromVersionNumber_ = versionFrom;
        toVersionNumber_   = versionTo;
    }

    /**
     * Returns {from, to}; e.g. "DBUpgrade-4.5-to-5.0_S.sql", with "S" as the DBMS suffix, gives
     * {4.5f, 5.0f}. Any missing part or bad number throws CMConfigurationException("cmNoVersion").
     */
    public static float[] getVersionFromTo(String fileName) throws CMConfigurationException
    {
        float[] versions = new float[2];
        String connector = "-to-";
        
        // The suffix depends on the current DBMS, so a file for another DBMS fails the suffix
        // check below.
        String suffix = "_" + CMDbStoreFactory.getScriptManager().getDefaultDbScriptSuffix(CMDbConnection.getDbmsInfo()) + ".sql";
                
        // the version starts right after the 'dbupgrade' prefix
        int versionIndex = -1;
        if (fileName.toLowerCase().startsWith("dbupgrade"))
        {
            versionIndex = "dbupgrade".length();
        } else {
            // did not find the prefix
            throw new CMConfigurationException("cmNoVersion");
        }
        
        // Matching is case-insensitive, but the substrings are cut from the original name; this
        // works because the indices are the same.
        int connectorIndex = fileName.toLowerCase().indexOf(connector);
        // The connector must come after the prefix, so the 'from' text is never empty.
        if (connectorIndex < 0 || connectorIndex <= versionIndex)
        {
            // did not find the connector
            throw new CMConfigurationException("cmNoVersion");
        }
        
        String fromVersion = CMDbStoreFactory.versionFromFileNameVersion(fileName.substring(versionIndex, connectorIndex));
        
        try {
            versions[0] = Float.parseFloat(fromVersion);
        } catch (java.lang.NumberFormatException nfe) {
            // The string is invalid.
            throw new CMConfigurationException("cmNoVersion");
        }
        
        // moving up the pointer to determine the 'to' version.
        versionIndex = connectorIndex + connector.length();
        // lastIndexOf takes the final suffix match, and it must lie after the connector.
        int suffixIndex = fileName.toLowerCase().lastIndexOf(suffix.toLowerCase());
        if (suffixIndex < 0 || suffixIndex <= versionIndex)
        {
            // did not find the suffix
            throw new CMConfigurationException("cmNoVersion");
        }
        
        String toVersion = CMDbStoreFactory.versionFromFileNameVersion(fileName.substring(versionIndex, suffixIndex));
        try {
            versions[1] = Float.parseFloat(toVersion);
        } catch (java.lang.NumberFormatException nfe) {
            // The string is invalid.
            throw new CMConfigurationException("cmNoVersion");
        }
        
        return versions;
    }
    
    public File file_;
    public float fromVersionNumber_ = 0f;
    public float toVersionNumber_   = 0f;
}
