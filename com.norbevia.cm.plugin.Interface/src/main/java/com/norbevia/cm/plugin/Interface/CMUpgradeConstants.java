package com.norbevia.cm.plugin.Interface;

/**
 * Constants to be used by upgrade plugin.
 *
 */
public class CMUpgradeConstants {
    //////////////////////////////////////////////////////////////
    // This enum defines the possible upgrade status of the plugin
    //////////////////////////////////////////////////////////////
    public static final int UPGRADE_STATUS_ENUM_NOT_REQUIRED    = 0;  // Upgrade not required
    /**
     * Status codes are plain ints, and nothing checks that a plug-in returns one of these values.
     */
    public static final int UPGRADE_STATUS_ENUM_UPGRADED        = 1;  // Upgrade succeeded
    public static final int UPGRADE_STATUS_ENUM_NOT_UPGRADED    = 2;  // Upgrade did not happen
    /**
     * DELETE and SKIP_IMPORT share the value 3, so the two cannot be told apart once returned.
     */
    public static final int UPGRADE_STATUS_ENUM_DELETE          = 3;  // Object should be deleted
    public static final int UPGRADE_STATUS_ENUM_SKIP_IMPORT     = 3;  // Same as delete

    //////////////////////////////////////////////////////////////
    // This enum defines the next action content manager should take
    //////////////////////////////////////////////////////////////
    public static final int UPGRADE_NEXT_ACTION_ENUM_CONTINUE   = 1;  // continue working

    /**
     * Next-action codes start at 1, so 0 is not a defined action.
     */
    public static final int UPGRADE_NEXT_ACTION_ENUM_ABORT      = 2;  // abort import processing
        
    //////////////////////////////////////////////////////////////
    // These UPGRADE key are used when plugin should get the data.
    //////////////////////////////////////////////////////////////    
    
    // Package report lineage key. This data might contain lineage information of each report available in package.
    @Deprecated
    public static final String UPGRADE_V4_SPEC = "UPGRADE_V4_SPEC";
    
    // Report specification for XML based report.
    @Deprecated
    public static final String UPGRADE_V5_SPEC = "UPGRADE_V5_SPEC";
    
    // upgrade report. Set to "Yes" if report should be upgrade if plugin supports the upgrade for report.
    public static final String UPGRADE_REPORT  = "UPGRADE_REPORT";
    
    // This key can be used to set an upgrade plugin version number on an individual report.
    public static final String PLUGIN_VERSION  = "PLUGIN_VERSION";
    
    // upgrade form version
    public static final String UPGRADE_FROM    = "UPGRADE_FROM";   
    
    // database type
    public static final String DB              = "DB";

    // deployment type
    public static final String DEPLOYMENT      = "DEPLOYMENT";
    
    // source version
    public static final String VERSION_SOURCE    = "$VERSION_SOURCE";
    
    // target version
    public static final String VERSION_TARGET    = "$VERSION_TARGET";

    // enterprise version
    public static final String ENTERPRISE_VERSION    = "Enterprise";

    // midmarket version
    public static final String MIDMARKET_VERSION    = "Midmarket";

    
    ////////////////////////////////////////////////////////////////////////////
    // These keys are used when plug-in should write the updated result.
    ////////////////////////////////////////////////////////////////////////////
    public static final String UPGRADE_ERROR           = "UPGRADE_ERROR";
    
    /**
     * Unlike the other keys, this key's string value differs from the constant name.
     */
    public static final String FM_UPGRADE_OPTIONS      = "FMUpgrade_Options";

    public static final String POLICIES_ACQUIRED       = "POLICIES_ACQUIRED";
    
    //////////////////////////////////////////////////////////////////////////////////
    // These set key are used when plug-in should set updated result.
    //////////////////////////////////////////////////////////////////////////////////
    
    // fatal severity
    public static final int SEVERITY_FATAL             = 50000;
    
    // error severity     
    public static final int SEVERITY_ERROR             = 40000;
    
    // warning severity
    public static final int SEVERITY_WARNING           = 30000;
    
    // informational severity
    public static final int SEVERITY_INFO              = 20000;    
    
    // debug severity
    public static final int SEVERITY_DEBUG             = 10000;
    
    //////////////////////////////////////////////////////////////////////////////////
    // These data keys are used to access the data being exchanged between Query Upgrade plugins and the Import process.
    //////////////////////////////////////////////////////////////////////////////////
    public static final String PROP_SPECIFICATION       = "specification";
    /**
     * These data keys are lower-case property names, unlike the upper-case upgrade keys above.
     */
    public static final String PROP_MODEL               = "model";
    public static final String PROP_DATABLOCKS          = "dataBlocks";

}
