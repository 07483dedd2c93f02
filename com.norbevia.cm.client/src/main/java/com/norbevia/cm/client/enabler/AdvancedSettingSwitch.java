/*
 * Reads the viewer enhancement flag as a plain configuration setting via getValue and parses it as
 * a boolean, so a missing or non-true value means off.
 */
package com.norbevia.cm.client.enabler;

import com.norbevia.pogo.pdk.Configuration;

public class AdvancedSettingSwitch implements Switch
{
    private Configuration config = null;
    
    private AdvancedSettingSwitch(){}
    
    public AdvancedSettingSwitch(Configuration config)
    {
        this();
     
        this.config = config;
    }

    @Override
    public boolean isEnabled()
    {
        String enhancementAdvancedSettingVal = config.getValue(VIEWER_ENHANCEMENT_ENABLED_PROPERTY);
        return Boolean.parseBoolean(enhancementAdvancedSettingVal);
    }

}
