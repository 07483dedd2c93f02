package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.ICCLConfiguration;

/**
 * A test provider named in the UI document (&lt;action type="cnfg" name="test"&gt;&lt;provider&gt;
 * &lt;javaclass&gt;). It is loaded by class name, initialized once, asked for the tasks that test
 * a node of the configuration and terminated after the tasks ran.
 */
public interface ICnfgTest
{
	/**
	 * @return false if the provider cannot run; its tasks are then not asked for.
	 */
	public boolean initialize(ICCLConfiguration configuration, ICnfgFeedback feedback);

	/**
	 * @param parameterPath the path of the tested node ("section/sub/...") or null for all.
	 */
	public ICnfgTask[] getTasks(String parameterPath, ICnfgFeedback feedback);

	/**
	 * Receives a feedback object just as initialize and getTasks do, so a provider can still
	 * report while shutting down.
	 */
	public void terminate(ICnfgFeedback feedback);
}
