/*
 * Decides whether viewer enhancements are on by asking four switches in turn: the JVM system
 * property, the advanced properties block, the plain configuration setting, then the properties
 * file. The result is true as soon as one reports true, and that switch's class is logged.
 */
package com.norbevia.cm.client.enabler;

import com.norbevia.pogo.pdk.Configuration;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ViewerEnhancementSwitch
{
    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor( ViewerEnhancementSwitch.class.getName() );
    private ViewerEnhancementSwitch(){};
    
    public static boolean isEnhancementsEnabled(Configuration config, String propertyFileName)
    {
      boolean isEnhancementEnabled = false;
   
      // Switches are checked in order; the first enabled one stops the search
      Switch[] switches = new Switch[]{new SystemPropertySwitch(),new AdvancedPropertySwitch(config),new AdvancedSettingSwitch(config),new PropertyFileSwitch(propertyFileName)};
      
      // All four switches are built up front, but isEnabled runs only until one returns true.
      for (int count = 0; isEnhancementEnabled == false && count < switches.length; count++)
      {
          isEnhancementEnabled = switches[count].isEnabled();
          
          if ( isEnhancementEnabled == true )
          {
              logger.info( "Viewer enhancement enabled through '"+ switches[count].getClass()+ "'" );
          }
      }
      
      return isEnhancementEnabled;
    }
}
