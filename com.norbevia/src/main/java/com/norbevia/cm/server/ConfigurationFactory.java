package com.norbevia.cm.server;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

/**
 * ConfigurationFactory provides a way to get configuration.
 *
 */
public class ConfigurationFactory {

    /**
     * Plain static fields with no synchronization. Only getCCLConfig is synchronized, so setting
     * config_ and reading it from other threads are not coordinated.
     */
    private static IConfiguration config_ = null;
    private static ICCLConfiguration cclConfig = null;

    /**
     * Returns the loaded config object.
     * @throws IllegalStateException if no config has been loaded
     */
    public static IConfiguration getConfig() {
        if (config_ == null) {
            throw new IllegalStateException("No configuration has been loaded via ConfigurationFactory.setConfig");
        }
        return config_;
    }
    
    /**
     * If a config object exists, it is returned;
     * if not, a config is created from the given CCL configuration, then returned.
     */
    public static IConfiguration getConfig(ICCLConfiguration iccl) {
        // Only builds a configuration when none is loaded; otherwise the iccl argument is ignored.
        try {
            if (config_ == null) {
                setConfig(new CMConfiguration(iccl));
            }
            return config_;
        }
        catch (CMConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a config with a new ICCLConfiguration, replacing any existing one.
     * @param iccl the CCL configuration to build from
     * @return new config
     */
    public static IConfiguration newConfig(ICCLConfiguration iccl) {
        try {
            // Always replaces the current configuration, even when one is already loaded.
            setConfig(new CMConfiguration(iccl));
            return getConfig();
        }
        catch (CMConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the CCL configuration from CCLConfigurationFactory.getInstance(), initialising it on first use.
     */
    public static synchronized ICCLConfiguration getCCLConfig() {
        // If init fails, cclConfig stays set to the instance that failed to initialise, so later
        // calls return it without retrying init.
        if (cclConfig == null) {
            cclConfig = CCLConfigurationFactory.getInstance();
            try {
                cclConfig.init();
            }
            catch (CCLConfigurationException e) {
                throw new RuntimeException(e.getLocalizedMessage());
            }
        }
        return cclConfig;        
    }

    /**
     * Set the config object to be used in further calls from ConfigurationFactory.getConfig.
     * @param config the config object to use
     */
    public static void setConfig(IConfiguration config) {
        config_ = config;
    }

    /**
     * Revert to no config loaded.
     */
    public static void resetConfig() {
        config_ = null;
    }

    public static void useFakeConfig() {
        // Builds the configuration from the JVM system properties instead of a CCL configuration.
        config_ = new CMConfiguration(System.getProperties());
    }

    /**
     * Returns whether the config has been loaded.
     * @return true/false if the config if loaded
     */
    public static boolean isConfigLoaded() {
        return config_ != null;
    }
}
