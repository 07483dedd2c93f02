package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cm.plugin.cm.upgrade.utils.AbstractEnterpriseAddPoliciesToCapabilitiesPlugin;

import java.util.HashMap;

/**
 * 
 * This plugin adds policies for the Statistics Authors role to the
 * canUseDescriptiveStatistics capability.
 * 
 *
 */
public class UpdateDescriptiveStatisticsPolicies extends AbstractEnterpriseAddPoliciesToCapabilitiesPlugin 
{
    public static final String STATISTICS_AAUTHORS = "Statistics Authors";
    public static final String CAPABILITY_DESCRIPTIVE_STATISTICS = "canUseDescriptiveStatistics";
    /**
     * Public and mutable; a change to this array changes the actions added by every new instance.
     */
    public static String[] ACTIONS_TX = new String[] { "traverse", "execute" };

    public UpdateDescriptiveStatisticsPolicies()
    {
        HashMap<String, String []>rolesToActions = new HashMap<String, String []>();
        // Statistics Authors gets traverse and execute on canUseDescriptiveStatistics.
        rolesToActions.put( STATISTICS_AAUTHORS, ACTIONS_TX ); 

        // Add policy for canUseDescriptiveStatistics security function 
        addCapability( CAPABILITY_DESCRIPTIVE_STATISTICS, rolesToActions );
    }
}
