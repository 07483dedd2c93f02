/*
 * Reports the viewer enhancement flag from a properties file loaded as a classpath resource
 * through the thread context resource loader, returning false when the key is not in the file.
 */
package com.norbevia.cm.client.enabler;

import com.norbevia.cmutils.properties.PropertiesLoader;
import com.norbevia.cmutils.resource.CMResourceLoader;
import com.norbevia.cmutils.resource.ThreadContextResourceLoader;

import java.util.Properties;

public class PropertyFileSwitch implements Switch
{

    private String propertyFileName = null;
    
    private PropertyFileSwitch(){}
    
 
    public PropertyFileSwitch(String propertyFileName)
    {
        this();
     
        this.propertyFileName = propertyFileName;
    }
    
    @Override
    public boolean isEnabled()
    {
        boolean isEnhancementPropertyFileEnabled = false;
        
        CMResourceLoader cmReourceloader = new ThreadContextResourceLoader();
        PropertiesLoader loader = new PropertiesLoader(cmReourceloader);

        String packageName = this.getClass().getPackage().getName();
        // For this package the name becomes com/norbevia/cm/client/enabler, so a file name of
        // viewer.properties resolves to /com/norbevia/cm/client/enabler/viewer.properties;
        // getClass gives the runtime class, so a subclass in another package would look in its own
        // package.
        String packageNameURI = packageName.replaceAll("[.]","/");

        // The property file is looked up next to this class's package
        String propertyFileURI = "/" + packageNameURI + "/" + propertyFileName;
        
        Properties prop = loader.loadProperties(propertyFileURI);

        if(prop.containsKey(VIEWER_ENHANCEMENT_ENABLED_PROPERTY))
        {
            Object viewerEnhancePropObj = prop.get(VIEWER_ENHANCEMENT_ENABLED_PROPERTY);
            
            // String.valueOf turns whatever object is stored into text before parsing, and only
            // true in any case enables.
            String viewerEnhancePropStr = String.valueOf(viewerEnhancePropObj);
            isEnhancementPropertyFileEnabled = Boolean.parseBoolean(viewerEnhancePropStr);
        }
        
        return isEnhancementPropertyFileEnabled;
    }

}
