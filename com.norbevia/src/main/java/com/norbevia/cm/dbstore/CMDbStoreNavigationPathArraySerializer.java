/*
 * Writes an array of navigation paths into one length-prefixed text string and parses it back.
 * Each count and length is followed by a semicolon. The string holds the path count, then for each
 * path its name count and each name as locale ID, length and text. The target search path follows
 * as length and text only when the property is set and has no subproperties. Text is read by its
 * stored length rather than up to a delimiter, so names may contain semicolons. serialize and
 * deserialize must be given the same property so that the target sections line up.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreNavigationPath;
import com.norbevia.cm.dbstore.properties.CMDbStoreNavigationPathArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

class CMDbStoreNavigationPathArraySerializer implements CMDbStoreDataSerializer
{
	/**
	 * Decides whether each path carries a target section; when it is null, no target is written or
	 * read.
	 */
	private CMDbProperty property_ = null;


  public CMDbStoreNavigationPathArraySerializer(CMDbProperty property)
  {
	property_ = property;
  }


  public final Object serialize(Object input)
    throws CMException
  {
	StringBuffer buffer = new StringBuffer();
	
	CMDbStoreNavigationPathArray paths = (CMDbStoreNavigationPathArray)input;

	// An empty array is stored as null, not as a string with a count of zero.
	if ((paths == null) || (paths.getSize() == 0))
	  return null;


	int pathCnt = paths.getSize();

	buffer.append(pathCnt);
	buffer.append(";");

	for (int pathIdx = 0; pathIdx != pathCnt; pathIdx++)
	{
	  CMDbStoreNavigationPath path = (CMDbStoreNavigationPath)paths.getItem(pathIdx);
	
	  CMDbStoreLocalizedStringArray names = (CMDbStoreLocalizedStringArray)path.getName();
	  int nameCnt = names.getSize();

	  buffer.append(nameCnt);
	  buffer.append(";");

	  for (int nameIdx = 0; nameIdx != nameCnt; nameIdx++)
	  {
		CMDbStoreLocalizedString name = (CMDbStoreLocalizedString)names.getItem(nameIdx);
		
		// For one path with one name in locale en with value Home, and target /a, the result is
		// 1;1;en;4;Home2;/a.
		buffer.append(name.getLocale().getLocaleID());				
        buffer.append(";");
	
		String nameValue = name.getValue();

        buffer.append(nameValue.length());
		buffer.append(";");

        buffer.append(nameValue);
	  }

	  CMDbStoreBaseClassArray target = (CMDbStoreBaseClassArray)path.getTarget();
	  String targetPath = null;
	  // Only the first target reference is written; an empty array or a null first item gives
	  // length 0.
	  if (target != null && target.getSize() > 0 && target.getItem(0) != null)
	  {
		CMObjectReference targetReference = target.getReference(0);
		targetPath = targetReference.getSearchPath();
	  }

	  if ( (property_ != null) && !property_.hasSubproperties() ) 
	  {
		buffer.append(targetPath == null ? 0 : targetPath.length());
		buffer.append(";");
		if (targetPath != null) buffer.append(targetPath);
	  }
	}

	return buffer.toString();
  }



  public final Object deserialize(Object input)
  {
	if (input == null) return null;

	String value = null;
	if (input instanceof Reader) 
	{
	  try 
	  {
		value = CMStreamUtils.readReaderIntoString((Reader)input);
	  }
	  catch (IOException ex) 
	  {
	  }
	}
	else
	  value = input.toString();


	// An empty input, or a reader that fails, gives null.
	if (value == null || value.length() == 0)
	  return null;

	if (value != null && value.length() != 0)
	{
	  int semiPos = value.indexOf(";");
	  // A missing semicolon, or one at position zero, means there is no path count, so null is
	  // returned.
	  if (semiPos <= 0) return null;

	  int pathCount = Integer.parseInt(value.substring(0,semiPos));
	  int lastPos = semiPos + 1;

	  CMDbStoreNavigationPathArray paths = null;

	  if (pathCount > 0)
		paths = new CMDbStoreNavigationPathArray();

	  for (int pathIdx = 0; pathIdx != pathCount; pathIdx++)
	  {
		semiPos = value.indexOf(";", lastPos);
		int nameCount = 0;
		if (semiPos < 0) return null;
		nameCount = Integer.parseInt(value.substring(lastPos, semiPos));
		lastPos = semiPos + 1;

		CMDbStoreLocalizedStringArray name = null;
		if (nameCount > 0)
		  name = new CMDbStoreLocalizedStringArray();

		for (int nameIdx = 0; nameIdx != nameCount; nameIdx++)
		{
		  semiPos = value.indexOf(";", lastPos);
		  if (semiPos < 0) return null;
		  String localeID = value.substring(lastPos, semiPos);
		  lastPos = semiPos + 1;

		  semiPos = value.indexOf(";", lastPos);
		  if (semiPos < 0) return null;
		  int strLen = Integer.parseInt(value.substring(lastPos, semiPos));
		  lastPos = semiPos + 1;

		  String strValue = value.substring(lastPos, lastPos + strLen);
		  lastPos += strLen;					

		  // The locale is rebuilt from its ID alone, with both numeric fields set to zero.
		  CMDbStoreLocalizedString lStr =
			new CMDbStoreLocalizedString(new CMDbStoreStringLocale((short)0, (short)0, localeID), strValue);
	
		  name.add(lStr);
		}

		CMDbStoreBaseClassArray target = null;

		if ( (property_ != null) && !property_.hasSubproperties() ) 
		{
		  semiPos = value.indexOf(";", lastPos);
		  if (semiPos < 0) return null;
		  int targetLen = Integer.parseInt(value.substring(lastPos, semiPos));
		  lastPos = semiPos + 1;
		  // A target length of 0 leaves the path with a null target.
		  if (targetLen > 0) 
		  {
			target = new CMDbStoreBaseClassArray();
			target.add(new CMDbStoreObjectReference(value.substring(lastPos, lastPos+targetLen)));
			lastPos += targetLen;
		  }

		}

		paths.add(new CMDbStoreNavigationPath(name, target));
	  }

	  return paths;
	}

	return null;
  }

  public boolean lobIsNull(Object input)
  {
	CMDbStoreNavigationPathArray paths = (CMDbStoreNavigationPathArray)input;

	if ((paths==null) || (paths.getSize()==0))
	  return true;

	return false;
  }

  
}
