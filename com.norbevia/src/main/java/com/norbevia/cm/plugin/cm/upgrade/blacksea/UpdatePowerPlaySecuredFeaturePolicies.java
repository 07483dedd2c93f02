/*
 * Gives capability objects whose userCapability value starts with "canOpenPowerPlayIn" a fixed
 * policy set that grants the Directory Administrators account setPolicy and traverse. Before any
 * object is touched, haveDirAdmin looks up that account in the content store, and the answer is
 * cached in a static field for every later call. For objects that come from a deployment, only
 * those with no policies get the new set. Otherwise, only objects whose policies are acquired get
 * it. initialize and terminate do nothing.
 */
package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.util.HashMap;

public class UpdatePowerPlaySecuredFeaturePolicies implements CMUpgradePlugin
{
	/**
	 * A one-item policy array (arrayType bus:policy[1]) for the Directory Administrators CAMID,
	 * granting setPolicy and traverse. It is written as the whole "policies" value, so it replaces
	 * any earlier policies rather than merging with them.
	 */
	private static String policies_ = "<policies xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "
			+ "         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "         xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
			+ "         xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" "
			+ "         xsi:type=\"bus:policyArrayProp\">\n"
			+ "\t<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:policy[1]\">\n"
			+ "\t\t<item xsi:type=\"bus:policy\">\n"
			+ "\t\t\t<securityObject xsi:type=\"bus:baseClass\">\n"
			+ "\t\t\t\t<searchPath xsi:type=\"bus:stringProp\">\n"
			+ "\t\t\t\t\t<value>CAMID(\":Directory Administrators\")</value>\n"
			+ "\t\t\t\t</searchPath>\n"
			+ "\t\t\t</securityObject>\n"
			+ "\t\t\t<permissions xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:permission[]\">\n"
			+ "\t\t\t\t<item xsi:type=\"bus:permission\">\n"
			+ "\t\t\t\t\t<name xsi:type=\"xsd:string\">setPolicy</name>\n"
			+ "\t\t\t\t\t<access xsi:type=\"bus:accessEnum\">grant</access>\n"
			+ "\t\t\t\t</item>\n"
			+ "\t\t\t\t<item xsi:type=\"bus:permission\">\n"
			+ "\t\t\t\t\t<name xsi:type=\"xsd:string\">traverse</name>\n"
			+ "\t\t\t\t\t<access xsi:type=\"bus:accessEnum\">grant</access>\n"
			+ "\t\t\t\t</item>\n"
			+ "\t\t\t</permissions>\n"
			+ "\t\t</item>\n"
			+ "\t</value>\n"
			+ "</policies>\n";

	/**
	 * Static, so the first upgrade call decides it for all instances and for the lifetime of the
	 * class. null means the lookup has not run yet.
	 */
	private static Boolean upgrade_ = null;

	public void initialize(CMPluginDescriptor desc, 
							ICCLConfiguration config) throws Exception
	{
	}

	public void terminate() throws Exception
	{
	}
	
	/**
	 * Runs an admin query for the Directory Administrators search path and asks only for
	 * SEARCHPATH. It returns FALSE when there is no result set or no row, TRUE when there is at
	 * least one row, and TRUE on any exception, so a failed lookup does not block the upgrade.
	 */
	private Boolean haveDirAdmin()
	{
		// return false if no directory admin entry is found.
		
		CMStoreQueryResults results = null;
		try
		{
			CMStoreXPath path = new CMStoreXPath("CAMID(\":Directory Administrators\")");
			CMProperty[] props = new CMProperty[] {CMProperty.SEARCHPATH};
			CMStore store = CMExecutionContext.get().getStore();
			results = store.executeQuery(path, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
			if (results == null || results.next() == false)
			{
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}
		catch(Exception e)
		{
			// any exception - assume we have directory administrators
			return Boolean.TRUE;
		}
		finally
		{
			// Releases the query results on every path, including the early returns and the
			// exception branch.
			if (results != null)
				results.release();
		}
	}

	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		// Nothing to upgrade when there are no Directory Administrators
		if (upgrade_ == null)
			upgrade_ = haveDirAdmin();
		
		// A null result leaves each object unchanged.
		if (upgrade_.booleanValue() == false)
			return null;
		
		String v = CMDataUpgradeUtils.getPropertyValue(data, "userCapability");
		// Prefix match, so any capability name that begins with "canOpenPowerPlayIn" qualifies. A
		// null value is skipped.
		if (v != null && v.startsWith("canOpenPowerPlayIn"))
		{
			String policyXML = (String)data.getPropertyValue("policies");
			
			// In the deployment case, a non-null policies value counts as already secured, even if
			// it is empty.
			if (CMDataUpgradeUtils.getIsFromDeployment(data))
			{
				// only secure if missing a policy
				if (policyXML != null)
					return null;
			}
			else
			{
				// Outside deployment, objects with their own explicit policies keep them, and only
				// acquired ones are overwritten.
				if (CMDataUpgradeUtils.getAreAcquired(data) == false)
					return null;
			}
			
			CMUpgradeResult result = new CMUpgradeResult();
			HashMap<String, String> upgradedData = new HashMap<String, String>();
			
			upgradedData.put("policies", policies_);
			result.setData(upgradedData);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
			result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
			return result;
		}
		return null;
	}
}
