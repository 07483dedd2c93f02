package com.norbevia.cm.plugin.Interface;

/**
 * Interface for the upgrade plug-in.
 *
 */
public interface CMUpgradePlugin extends CMPlugin {
	/**
	 * Upgrades the resource described by the name/value pairs in the
	 * passed data.
	 * 
	 * @param data - contains the name and value pair data strucuture
	 * @return Result set in the CMUpgradeResult interface
	 * @exception Exception
	 */
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception;
}
