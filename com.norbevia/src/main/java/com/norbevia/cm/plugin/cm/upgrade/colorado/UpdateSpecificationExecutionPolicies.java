/*
 * Grants traverse and execute on the canUseSpecifications capability to the three financial roles
 * in ROLES. It builds a role-to-actions map in the constructor and registers it with the base
 * class, which applies it.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cm.plugin.cm.upgrade.utils.AbstractEnterpriseAddPoliciesToCapabilitiesPlugin;

import java.util.HashMap;

/**
 * Adds the following policies to the capabilities canUseSpecifications:
 * 
 * Financial Administrators: Traverse, Execute
 * Financial Modelers: Traverse, Execute
 * Financial Users: Traverse, Execute
 *
 */
public class UpdateSpecificationExecutionPolicies extends AbstractEnterpriseAddPoliciesToCapabilitiesPlugin
{
    public static final String[] ROLES = new String[]
    {
        "Financial Administrators",
        "Financial Modelers",
        "Financial Users"
    };
    
    public static final String CAPABILITY_SPECIFICATION_EXECUTION = "canUseSpecifications"; 
    /**
     * The same array instance is shared by every role entry and is neither final nor copied, so
     * changing it alters all three grants.
     */
    public static String[] ACTIONS_TX = { "traverse", "execute" };
    
	public UpdateSpecificationExecutionPolicies ()
    {
        HashMap<String, String[]> rolesToActions = new HashMap<String, String[]>();
        
        // Duplicate role names would collapse into one map key.
        for (String role : ROLES) {
            rolesToActions.put(role, ACTIONS_TX);
        }
        
        addCapability(CAPABILITY_SPECIFICATION_EXECUTION, rolesToActions);
    }

}
