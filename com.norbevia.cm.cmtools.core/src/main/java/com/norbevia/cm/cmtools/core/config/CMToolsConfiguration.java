package com.norbevia.cm.cmtools.core.config;

import java.util.ArrayList;
import java.util.HashMap;

// TODO: Make configuration values persistent 
public class CMToolsConfiguration {

    /**
     * The field is public and not final, so it can be reassigned even though the constructor is
     * private.
     */
    public static CMToolsConfiguration INSTANCE = new CMToolsConfiguration();
    
    public static final String SETTING_DEV_MODE = "com.norbevia.cm.cmtools.devmode";

    /**
     * Maps each setting key to the listeners interested in it; a listener registered under several
     * keys appears in several lists.
     */
    private HashMap<String, ArrayList<CMToolsConfigurationChangeListener>> listeners = new HashMap<String, ArrayList<CMToolsConfigurationChangeListener>>();

    /**
     * Data store for CMTools configuration settings.
     * @return Configuration structure for CMTools
     */
    public static CMToolsConfiguration getConfig() {
        return INSTANCE;
    }
    
    
    /**
     * Private constructor.
     * Ensures that only one CMToolsConfiguration instance ever gets around.
     */
    private CMToolsConfiguration() {
    	
    }

    //
    // Configuration settings
    //
    
    /** True if dev mode is enabled */
    private boolean devMode = false;
    
    /** Enables dev mode */
    public void enableDevMode() {
        // Notifies only on the first enable, so repeated calls send no duplicate event.
        if (this.devMode == false) {
            this.devMode = true;
            notifyListeners(SETTING_DEV_MODE, new Boolean(true));
        }
    }
    
    
    /** @return True if dev mode has been enabled */
    public boolean isDevModeEnabled() {
        return devMode;
    }
    
    
    //
    // Configuration change listener interface
    //
    
    /**
     * Registers for CMTools configuration changes.
     * @param listener Object that will be notified of a change
     * @param settings Settings that the object is interested in
     */
    public void registerListener(CMToolsConfigurationChangeListener listener,
            String... settings)
    {
        // Passing no settings registers nothing; registering the same listener twice for a key
        // makes it notified twice.
        for (String setting : settings) {
            ArrayList<CMToolsConfigurationChangeListener> list = listeners.get(setting);
            if (list == null) {
                list = new ArrayList<CMToolsConfigurationChangeListener>();
                listeners.put(setting, list);
            }
            list.add(listener);
        }
    }
    
    
    /**
     * Unregisters from CMTools configuration changes.
     * @param listener Object that was registered
     * @param settings Settings that the object was registered for
     */
    public void unregisterListener(CMToolsConfigurationChangeListener listener,
            String... settings)
    {
        for (String setting : settings) {
            ArrayList<CMToolsConfigurationChangeListener> list = listeners.get(setting);
            if (list != null) {
                list.remove(listener);
            }
        }
    }
    
    
    /**
     * Notifies all listeners to the CMTools configuration that a setting has changed.
     * @param setting Configuration setting that has changed.
     * @param newValue Object representing the new value of the setting
     */
    private void notifyListeners(String setting, Object newValue) {
        ArrayList<CMToolsConfigurationChangeListener> interestedListeners = listeners
                .get(setting);
        // A setting nobody registered for has no list and is skipped.
        if (interestedListeners != null) {
            for (CMToolsConfigurationChangeListener listener : interestedListeners) {
                listener.settingChanged(setting, newValue);
            }
        }
    }
}
