package com.norbevia.cm.plugin.Interface;

import java.util.List;

/**
 * This class holds the information about a plugin.
 * 
 */

public class CMPluginInfo {

    /**
     * Holds the values for one plug-in as recorded for an archive. The property list is stored by
     * reference.
     */
    public CMPluginInfo(String pluginID, String pluginVersionInArchive,
            List<String> propList, boolean isPostImport,
            boolean isReportQueryPlugin, boolean setReportUpgradeFlag,
            boolean setPluginVersion) {
        pluginID_ = pluginID;
        pluginVersionInArchive_ = pluginVersionInArchive;
        propList_ = propList;
        isPostImport_ = isPostImport;
        isReportQueryPlugin_ = isReportQueryPlugin;
        setReportUpgradeFlag_ = setReportUpgradeFlag;
        setPluginVersion_ = setPluginVersion;
    }

    /*
     * the plugin ID
     */
    public String getPluginID() {
        return pluginID_;
    }

    /*
     * the list of property names PropertySpec
     */
    public List<String> getPropList() {
        return propList_;
    }

    /*
     * Whether the plugin is for import or upgrade.
     */
    public boolean isPostImport() {
        return isPostImport_;
    }

    /*
     * Whether the plugin is queryUpgrade plugin.
     */
    public boolean isReportQueryPlugin() {
        return isReportQueryPlugin_;
    }

    /*
     * Whether the report upgrade flag like isUpgraded or version is set.
     */
    public boolean getReportUpgradeFlag() {
        // Returns the value passed as setReportUpgradeFlag. The "get" prefix is part of this
        // class's accessor naming.
        return setReportUpgradeFlag_;
    }

    /*
     * Whether the report plugin version flag is set.
     */
    public boolean getPluginVersionFlag() {
        return setPluginVersion_;
    }

    /**
     * Returns the version recorded in the archive, not the running plug-in version.
     */
    public String getPluginVersion() {
        return pluginVersionInArchive_;
    }

    private String pluginID_;
    private String pluginVersionInArchive_;

    private boolean isPostImport_;
    private boolean isReportQueryPlugin_;
    private boolean setReportUpgradeFlag_;
    private boolean setPluginVersion_;
    private List<String> propList_;

}
