package com.norbevia.cm.constants;

import com.norbevia.cm.util.CMMap;

import java.lang.reflect.Field;
import java.util.Map;

/**
  This class is used to store the various options that can be passed 
  to the content manager when running a content task.  For each option,
  a flag that'll be used to specify the option is provided.
  Additionally, a String constant is also provided that's used to provide
  a qualified name to be used to identify the option in the environment.
*/
public final class ContentTaskOptions
{
   // -----------------------
   // Various task options
   // -----------------------
   public static final String CHECK_SECURITY_REFERENCES = "checkSecurityReferences";
   /**
    * Option names are matched as keys of supportedOptions_, so each must stay unique and appear in
    * the static block below.
    */
   public static final String REPAIR_SECURITY_REFERENCES = "repairSecurityReferences";
   public static final String SECURITY_REFERENCES_CONTEXT = "securityReferencesContext";
   public static final String UPGRADE_CLASSES = "upgradeClasses";
   public static final String UPGRADE_CONTEXT = "upgradeClassesContext";
   public static final String UPGRADE_REFERENCES_CONTEXT = "upgradeClassesReferenceContext";
   public static final String CHECK_INTERNAL_CONSISTENCY = "checkInternalInconsistencies";
   public static final String REPAIR_INTERNAL_CONSISTENCY = "repairInternalInconsistencies";

   // -----------------------
   // Various environment constants related to options
   // -----------------------
   public static final String OPTION_ENUM_NAME = "contentTaskOptionEnum";
   public static final String OPTION_TYPE = "contentTaskOption";

   // -----------------------
   // Identifiers for specific options
   // -----------------------
   public static final int OPTION_NONE = 0;

   /**
    * Each flag is a distinct bit so options can be combined with OR, e.g. check plus fix = 1 | 2 =
    * 3.
    */
   public static final int OPTION_EXTSECREF_CHECK = 1;

   public static final int OPTION_EXTSECREF_FIX = 1 << 1;
   public static final int OPTION_EXTSECREF_CONTEXT = 1 << 2;

   public static final int OPTION_UPGRADE_CLASSES = 1 << 3;
   public static final int OPTION_UPGRADE_CONTEXT = 1 << 4;
   public static final int OPTION_UPGRADEREF_CONTEXT = 1 << 5;

   public static final int OPTION_INTERNAL_CHECK = 1 << 6;
   public static final int OPTION_INTERNAL_FIX   = 1 << 7;

   // -----------------------
   // Local data / internal structures
   // -----------------------
   private static final Map supportedOptions_ = new CMMap();
   /**
    * Maps each option name to its bit flag; an option missing here is reported as unsupported and
    * gets OPTION_NONE.
    */
   static
   {
      supportedOptions_.put(CHECK_SECURITY_REFERENCES, new Integer (OPTION_EXTSECREF_CHECK));
      supportedOptions_.put(REPAIR_SECURITY_REFERENCES, new Integer (OPTION_EXTSECREF_FIX));
      supportedOptions_.put(SECURITY_REFERENCES_CONTEXT, new Integer (OPTION_EXTSECREF_CONTEXT));

      supportedOptions_.put(UPGRADE_CLASSES, new Integer (OPTION_UPGRADE_CLASSES));
      supportedOptions_.put(UPGRADE_CONTEXT, new Integer (OPTION_UPGRADE_CONTEXT));
      supportedOptions_.put(UPGRADE_REFERENCES_CONTEXT, new Integer (OPTION_UPGRADEREF_CONTEXT));      

      supportedOptions_.put(CHECK_INTERNAL_CONSISTENCY, new Integer (OPTION_INTERNAL_CHECK));      
      supportedOptions_.put(REPAIR_INTERNAL_CONSISTENCY, new Integer (OPTION_INTERNAL_FIX));      
   }

   /**
     Used to check if a given option, whose name is provided as an argument,
     is supported.
     @param optionName the name of the option that's to be checked
     @return true if the option is supported, false otherwise
   */
   public static boolean isSupportedOption (final String optionName)
   {
      return supportedOptions_.containsKey (optionName);
   }

   /**
     Used to retrieve the flag value that's associated with a given option,
     whose name is provided as an argument.
     @param optionName the name of the option whose flag value is to be retrieved
     @return the value of the option's internal flag (can be OPTION_NONE
             if no flag value is found)
   */
   public static int getOptionFlag (final String optionName)
   {
      Integer flag = (Integer) supportedOptions_.get (optionName);

      // An unknown or null name yields OPTION_NONE (0), which sets no bits when combined.
      return flag == null ? OPTION_NONE : flag.intValue();
   }

   /**
    * Returns the declared String constant that equals optionName ignoring case, or optionName
    * unchanged if none matches; the first matching field in reflection order wins.
    */
   public static String getOptionNameWithOrigCase( String optionName)
   {
      Field[] optionFields;
      String fieldValue;
 
      String sOptName = optionName;
 
      optionFields = ContentTaskOptions.class.getDeclaredFields(); 
 
      for (int i=0; i<optionFields.length; i++)
      {
         if (optionFields[i].getType() == String.class)
         {
            try 
            {
               // The fields are static, so the object passed to get is ignored.
               fieldValue = optionFields[i].get(optionFields[i].getName()).toString();
            }
            catch (Exception e) 
            {
               continue;
            }
            if (fieldValue.equalsIgnoreCase(optionName))
            {
               sOptName = fieldValue;
               break;
            }
         }
      }
 
      return sOptName;
   }

}
