package com.norbevia.cm.client.enabler;

/**
 * Reads the flag from a JVM system property, for example -DCM.cmViewerEnhancementsEnabled=true.
 */
public class SystemPropertySwitch implements Switch
{
    /**
     * To enable the viewer enhancements you must set the following system 
     * property to true:
     * 
     * CM.cmViewerEnhancementsEnabled
     */
    @Override
    public boolean isEnabled()
    {
        //Note that it will automatically convert the property into a bool based on whether the property is 'true'
        return Boolean.getBoolean(VIEWER_ENHANCEMENT_ENABLED_PROPERTY);
    }

}
