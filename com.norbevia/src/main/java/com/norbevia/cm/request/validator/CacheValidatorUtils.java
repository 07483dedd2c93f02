package com.norbevia.cm.request.validator;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.AdvancedSettings;

public class CacheValidatorUtils {

  /**
   * Determines the first character to use: 'X' for attachments of static
   * classes when the static prefix is enabled, otherwise 'Z'.
   */
  public static char getFirstCharacter(CMObjectClass objClass, boolean isAttachment){
    
      
    // The static prefix also requires the setting to be enabled; non-attachments always get 'Z'.
    if(isAttachment && AdvancedSettings.CACHEVALIDATORSTATICPREFIXENABLED){
      if(isStaticClass(objClass)){
        return 'X';
      }else{
        return 'Z';
      }
    }else{
      return 'Z';
    }
  }

  /**
   * Returns true for graphic or output objects
   */
  private static boolean isStaticClass(CMObjectClass objClass){
    return objClass == CMObjectClass.GRAPHIC || objClass == CMObjectClass.OUTPUT;
  }
  
}
