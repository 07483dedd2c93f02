package com.norbevia.cm.cmtools.core.config;

/**
 * Interface that should be implemented by UI elements if they want to have
 * changes to the CMTools configuration broadcast to them.
 */
public interface CMToolsConfigurationChangeListener {

    /**
     * Called by the CMToolsConfiguration singleton instance when a setting changes.
     * @param setting Setting (key) that have changed
     * @param newValue New value of the setting
     */
    public void settingChanged(String setting, Object newValue);
    
}
