/*
 * Holds one string constant, the type value for upgrade plug-ins.
 */
package com.norbevia.cm.plugin.Interface;

public interface CMPluginTypeEnum {
    public static final String UPGRADE_PLUGIN = "Upgrade";

}
