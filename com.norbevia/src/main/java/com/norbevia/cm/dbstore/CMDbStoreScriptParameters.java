package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Simple class for holding parameters (name-value pairs) that are to be used
 * with the content store custom script feature, with replacement of
 * parameters within the script files.
 */
public class CMDbStoreScriptParameters {

    /**
     * Holds all of the parameters, as key-value pairs.  All keys
     * start with "CMSCRIPT_".
     */
    private final Properties parameters = new Properties();


    /**
     * The configuration argument is not used; parameters are read from
     * ConfigurationFactory when loading.
     */
    public CMDbStoreScriptParameters(IConfiguration configuration) {
    }

    /**
     * Load and store all of the "CMSCRIPT_" parameters of the configuration.
     */
    protected void loadFromConfiguration() throws Exception {
        // Reads the global configuration, not the one passed to the constructor.
        IConfiguration config = ConfigurationFactory.getConfig();

        Properties allSettings = config.getProperties();

        Iterator settings = allSettings.entrySet().iterator();

        while (settings.hasNext()) {
            Map.Entry entry = (Map.Entry)settings.next();
            String name  = (String)entry.getKey();

            // The prefix match is case-sensitive.
            if (name.startsWith("CMSCRIPT_")) {
                // we want to keep the parameter, so add to the parameter list
                parameters.put(entry.getKey(), entry.getValue());
            }
        }
    }


    /**
     * Call the internal method to do the actual work of loading.
     */
    public void initialize() throws Exception {
        // Adds to existing parameters without clearing them, so calling it again only overwrites
        // keys it finds again.
        this.loadFromConfiguration();
    }


    /**
     * Retrieve the value of the specified parameter, as a string.
     * @param parameterName is the key/name of parameter
     * @return the value of the specified parameter, or null if not specified
     */
    public String getParameter(String parameterName) {
        return parameters.getProperty(parameterName);
    }
    
    /**
     * Retrieve the value of the specified parameter, as a string.
     * @param parameterName is the key/name of parameter
     * @return the value of the specified parameter, or defaultValue if not specified
     */
    public String getParameter(String parameterName, String defaultValue) {
    	final String parameterValue = parameters.getProperty(parameterName); 
		return parameterValue != null ? parameterValue : defaultValue;
    }

    /**
     * Replaces all of the parameters (using their key/name) that
     * occur in the input line.  Each parameter is replaced by the value
     * of the parameter.  Input line is assumed to be a line within an
     * overall script file.
     * @param line is one line from a script file
     * @return the updated line, if it contains any parameters
     */
    public String replaceAllParameters(String line) {
        // short-cut
        if (line.indexOf("CMSCRIPT_") < 0)
            return line;

        // Iteration order is unspecified, so when one name is a prefix of another, for example
        // CMSCRIPT_A and CMSCRIPT_AB, the result depends on which is replaced first.
        Iterator it = parameters.keySet().iterator();

        while (it.hasNext()) {
            String parameterName = (String)it.next();
            String parameterValue = (String)parameters.get(parameterName);

            // Every occurrence is replaced literally, with no regular-expression handling.
            line = line.replace(parameterName, parameterValue);
        }

        return line;
    }

}
