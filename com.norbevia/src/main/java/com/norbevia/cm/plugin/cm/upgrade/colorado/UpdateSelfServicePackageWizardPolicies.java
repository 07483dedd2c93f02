/*
 * Registers the execute action for the Directory Administrators role on the
 * canUseSelfServicePackageWizard capability; the applying is done by the base class.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cm.plugin.cm.upgrade.utils.AbstractEnterpriseAddPoliciesToCapabilitiesPlugin;

import java.util.HashMap;

public class UpdateSelfServicePackageWizardPolicies extends
		AbstractEnterpriseAddPoliciesToCapabilitiesPlugin {

	private static final String DIRECTORY_ADMINISTRATORS = "Directory Administrators";
	private static final String CAPABILITY_SELF_SERVICE_PACKAGE_WIZARD = "canUseSelfServicePackageWizard";
	private static String[] ACTIONS_EXECUTE = { "execute" };

    /**
     * The capability and role map are registered once, at construction, before the base class runs
     * the upgrade.
     */
    public UpdateSelfServicePackageWizardPolicies()
	{
		HashMap<String, String[]> rolesToActions = new HashMap<String, String[]>();		
		rolesToActions.put(DIRECTORY_ADMINISTRATORS, ACTIONS_EXECUTE);
		addCapability(CAPABILITY_SELF_SERVICE_PACKAGE_WIZARD, rolesToActions);
	}
}
