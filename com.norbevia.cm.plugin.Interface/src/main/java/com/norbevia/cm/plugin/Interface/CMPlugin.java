package com.norbevia.cm.plugin.Interface;

import com.norbevia.cclcfgapi.ICCLConfiguration;

/**
 * Interface for Generic Plug-ins such as Encryption.
 *
 */
public interface CMPlugin {
/**
 * Called at Content Manager start up time
 * @param pluginDescriptor {@link CMPluginDescriptor} the plug-in descriptor
 * @param configuration {@link ICCLConfiguration}
 * @throws Exception
 */
	public void initialize(CMPluginDescriptor pluginDescriptor, ICCLConfiguration configuration) throws Exception;

/**
 * Called at Content Manager shut down time
 * @throws Exception
 */
	public void terminate() throws Exception;
}
