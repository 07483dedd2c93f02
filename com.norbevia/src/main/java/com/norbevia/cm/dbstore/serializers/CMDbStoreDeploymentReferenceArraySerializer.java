/*
 * Converts an array of named deployment references to and from one semicolon-delimited string.
 * serialize writes the reference count, then for each reference its name count and object count,
 * then each name as locale ID, value length and value. The objects themselves are never written,
 * only their count. deserialize walks the same layout with a moving position, rebuilding the names
 * and filling each object array with null placeholders. lobIsNull applies the same null-or-empty
 * test under which serialize returns null.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreDeploymentReferenceArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMNamedReference;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

public class CMDbStoreDeploymentReferenceArraySerializer implements CMDbStoreDataSerializer
{
  public CMDbStoreDeploymentReferenceArraySerializer(CMDbProperty property)
  {
  }

  public final Object serialize(Object input) throws CMException
  { // serialize DeploymentReference array into string
    CMDbStoreDeploymentReferenceArray deploymentReferences = (CMDbStoreDeploymentReferenceArray)input;

    // An empty array yields null rather than "0;", so text produced here always starts with a
    // positive count.
    if (deploymentReferences == null || deploymentReferences.getSize() == 0)
      return null;

    StringBuffer buffer = new StringBuffer();
    int refCnt = deploymentReferences.getSize();

    buffer.append(refCnt);
    buffer.append(";");

    for (int refIdx =0; !(refIdx == refCnt); refIdx++) 
    { 
      CMNamedReference deplReference = (CMNamedReference)deploymentReferences.getItem(refIdx);

      CMDbStoreLocalizedStringArray names = (CMDbStoreLocalizedStringArray)deplReference.getName();
      CMDbStoreBaseClassArray       objects = (CMDbStoreBaseClassArray)deplReference.getObjects();

      // A null name or object array is written as a count of 0, which deserialize turns back into
      // a null array, not an empty one.
      int nameCnt = 0;
      if (names != null) {
        nameCnt = names.getSize();
      }
      buffer.append(nameCnt);
      buffer.append(";");
      int objectCnt = 0;
      if (objects != null) {
        objectCnt = objects.getSize();
      }
      buffer.append(objectCnt);
      buffer.append(";");
      
      // serialize localized string array; object references are only counted
      //
      for (int nameIdx = 0; !(nameIdx == nameCnt); nameIdx++) {
        CMDbStoreLocalizedString name = (CMDbStoreLocalizedString)names.getItem(nameIdx);

        buffer.append(name.getLocale().getLocaleID());
        buffer.append(";");

        String nameValue = name.getValue();
        // The value is length-prefixed because it may itself contain ';'. One reference with name
        // "a;b" in locale "en" and two objects gives "1;1;2;en;3;a;b".
        buffer.append(nameValue.length());
        buffer.append(";");

        buffer.append(nameValue);
      }
    }
    return buffer.toString(); 
  }
  public final Object deserialize(Object input)
  {
    if (input==null)
      return null;

    String  value = null;

    // A Reader is drained into a string. If reading fails, the IOException is swallowed, value
    // stays null and the method returns null.
    if(input instanceof Reader){
      try{
        value = CMStreamUtils.readReaderIntoString((Reader)input);
      } 
      catch (IOException ioe) { /* do nothing */ }
    } 
    else {
      value = input.toString();
    } 

    if (value == null || value.length() == 0)
      return null;

    int semiPos = value.indexOf(";");

    // A missing ';', or one at position 0, means there is no count prefix, so null is returned.
    // Text before it that isn't a number throws NumberFormatException.
    if (semiPos >0) { // parse the labeled reference array
      int refCount = Integer.parseInt(value.substring(0, semiPos));
      int lastPos = semiPos+1;

      CMDbStoreDeploymentReferenceArray deploymentReferences = null;
      // With a count of 0 the array stays null, and since the loop does not run, null is returned.
      if (refCount > 0) 
      {
        deploymentReferences = new CMDbStoreDeploymentReferenceArray();
      }

      for (int refIdx =0; !(refIdx == refCount); refIdx++) {
        // get names array
        //
        semiPos = value.indexOf(";", lastPos);
        // A missing delimiter means the text is truncated; the partly built result is dropped and
        // null is returned.
        if (semiPos < 0) {
          return null;
        }
        int nameCount = Integer.parseInt(value.substring(lastPos, semiPos));
        lastPos = semiPos+1;

        CMDbStoreLocalizedStringArray name = null;
        if (nameCount > 0) 
        {
          name = new CMDbStoreLocalizedStringArray();
        }

        // get objects array
        //
        semiPos = value.indexOf(";", lastPos);
        if (semiPos < 0) {
          return null;
        }
        int objectCount = Integer.parseInt(value.substring(lastPos, semiPos));
        lastPos = semiPos+1;

        CMDbStoreBaseClassArray objects = null;
        if (objectCount > 0) 
        {
          objects = new CMDbStoreBaseClassArray();
        }

        // parse names array first
        //
        for (int nameIdx =0; !(nameIdx == nameCount); nameIdx++) {

          // find ';' delimiters for locale id
          semiPos = value.indexOf(";", lastPos);
          if (semiPos < 0) {
            return null;
          }
          String localeID = value.substring(lastPos, semiPos);
          lastPos = semiPos+1;

          // find ';' delimiters for name value length
          semiPos = value.indexOf(";", lastPos);
          if (semiPos < 0) {
            return null;
          }

          int    strLen   = Integer.parseInt(value.substring(lastPos, semiPos));  
          lastPos = semiPos+1;

          // Exactly strLen characters are taken even if they contain ';', and the position then
          // skips past them; for "...en;3;a;b" this yields "a;b".
          String strValue = value.substring(lastPos, lastPos+strLen);
          lastPos += strLen;

          // Only the locale ID string survives the round trip; the two short arguments are passed
          // as 0.
          CMDbStoreLocalizedString lStr = new CMDbStoreLocalizedString(new CMDbStoreStringLocale((short) 0, (short) 0, localeID), strValue);
          name.add(lStr);
        }

        // object references are not serialized; only placeholders are created
        //
        for (int objIdx=0; !(objIdx == objectCount); objIdx++) {
          // The nulls keep the object array the same size as the stored count.
          objects.add(null);
        }

        deploymentReferences.add(new CMNamedReference(name, objects));
      }

      return deploymentReferences;
    } 
    else
    {
      return null;
    }
  }
  public boolean lobIsNull(Object input)
  {
    CMDbStoreDeploymentReferenceArray deploymentReferences = (CMDbStoreDeploymentReferenceArray)input;

    return (deploymentReferences == null || deploymentReferences.getSize()==0);
  }
}
