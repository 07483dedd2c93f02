/*
 * Reports whether the viewer enhancement flag is switched on in the advancedProperties block of
 * the viewer configuration. It reads that XML element through the configuration's
 * ICCLConfiguration. It then scans each child for one whose name attribute matches the shared
 * property name, and parses that child's value element as a boolean. A configuration read failure
 * is logged and treated as off.
 */
package com.norbevia.cm.client.enabler;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.Configuration;

import java.util.List;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class AdvancedPropertySwitch implements Switch
{
    public static final String VALUE             = "value";
    public static final String NAME              = "name";
    public static final String ADVANCED_PROPERTIES = "advancedProperties";

    /**
     * Set once by the public constructor and read on every isEnabled call.
     */
    private Configuration config = null;
    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(AdvancedPropertySwitch.class.getName());
    
    private AdvancedPropertySwitch(){};
    /**
     * 
     * @param config the viewer Configuration object
     */
    public AdvancedPropertySwitch(Configuration config)
    {
        this(); 
        this.config = config;
    }

    /**
     * Interrogates the advanced properties for a specific advanced property specified by the VIEWER_ENHANCEMENT_ENABLED_PROPERTY static field.
     * The advanced setting must be specified like:
     * 
     * <pre>
     * <code>
     *   &lt;advancedProperties&gt;
     *      ...
     *      &lt;property name="CM.cmViewerEnhancementsEnabled"&gt;&lt;value&gt;&lt;![CDATA[false]]&gt;&lt;/value&gt;&lt;/property&gt;
     *      ...
     *   &lt;/advancedProperties&gt;
     * </code>
     * </pre>
     * 
     * 
     */
    public boolean isEnabled()
    {
        ICCLConfiguration icclConfig = config.getICCLConfiguration();

        boolean isEnhancementAdvancedPropEnabled = false;

        try
        {
            Element cmAdvancedProperties = icclConfig.getValueElement( ADVANCED_PROPERTIES, false );

            // When the block is absent the scan is skipped and the method returns false.
            if ( cmAdvancedProperties != null )
            {
                List<?> advPropElems = cmAdvancedProperties.elements();

                // The loop does not stop at a match, so if the name appears twice the last
                // element's value decides the result.
                for ( Object elemObj : advPropElems )
                {
                    Element advPropElem = (Element) elemObj;

                    String advAttrNameVal = advPropElem.attributeValue( NAME );

                    if ( Switch.VIEWER_ENHANCEMENT_ENABLED_PROPERTY.equals( advAttrNameVal ) )
                    {
                        String enhancementAdvancedPropVal = advPropElem.elementText( VALUE );
                        // parseBoolean ignores case and returns false for null or any text other
                        // than true, so a missing value child or a value such as yes leaves the
                        // switch off.
                        isEnhancementAdvancedPropEnabled = Boolean.parseBoolean( enhancementAdvancedPropVal );
                    }
                }
            }
        }
        catch ( CCLConfigurationException e )
        {
            e.printStackTrace();
            logger.error("An error occured while trying to read the viewer enhancement advanced property.");
        }

        return isEnhancementAdvancedPropEnabled;
    }

}
