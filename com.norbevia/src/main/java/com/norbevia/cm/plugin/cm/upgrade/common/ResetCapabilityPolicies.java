package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;

/**
 * Resets the policies for the given capability
 */
public class ResetCapabilityPolicies extends AddPolicies {

	/**
	 * Plugin param
	 */
	private String capability;

	/**
	 * Init with plugin param
	 */
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
		capability = desc.getParameters().get("capability");

		// The capability is read before the parent initializes, so it is set before any upgrade
		// call.
		super.initialize( desc, config );
	}

	/**
     * Overridden upgrade result if it applies to the capability
	 */
    protected CMUpgradeResult getUpgradeResult(CMUpgradeData cmupgradedata) throws Exception {
        String userCapVal = CMDataUpgradeUtils.getPropertyValue(cmupgradedata, "userCapability");
        // Only objects of the configured capability are handed on to the parent's logic; a null
        // parameter throws here.
        if (!capability.equals(userCapVal)) {
            return null;
        }
        return super.getUpgradeResult(cmupgradedata);
    }

	/**
     * Called for each found policy
	 */
	@Override
	boolean updatePolicies(String prop_value, XMLElement elPolicyArray, Policy... policies) {
		// get rid of existing policies if any
		elPolicyArray.children_.clear();
		// add to XML policies array
		for (Policy policy : policies) {
            // Each policy is added under its new role search path.
            String searchPath = policy.getNewRoleSearchPath();

            CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, searchPath, policy.getPermissions());

		}
		return true;
	}

}
