package com.norbevia.cm.server;

/**
 * AdvancedSettingsObserver must be implemented if using the AdvancedSettings class. It's used to
 * notify implementing classes of changes to the settings.
 * 
 */
public interface AdvancedSettingsObserver
{
    /**
     * Contains the logic to update the static values in AdvancedSettings.
     */
    public void updateSettings();
}
