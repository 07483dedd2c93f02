package com.norbevia.cm.client.enabler;

/**
 * One source that can turn the viewer enhancements on.
 */
public interface Switch
{
    //The constant for the property name to enable or disable the viewer enhancements
    public static final String VIEWER_ENHANCEMENT_ENABLED_PROPERTY = "CM.cmViewerEnhancementsEnabled";
    
    /**
     * Returns true only when this source explicitly sets the property to true.
     */
    public boolean isEnabled();
}
