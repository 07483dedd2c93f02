/*
 * Encodes an array of navigation paths as one semicolon-delimited string and parses it back. Each
 * path carries its localized names. It also carries the search path of its first referenced
 * object, but only when the configured property is non-null and has no subproperties. Serialize
 * and deserialize test that same condition, so both must be built with the same property or the
 * fields fall out of step. Every free-text value is written with a length prefix, which lets names
 * and search paths contain semicolons.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreNavigationPathArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMNamedReference;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

public class CMDbStoreNavigationPathArraySerializer implements CMDbStoreDataSerializer
{
    /**
     * Decides whether a search path is written and read for each path; when it is null, none is.
     */
    private CMDbProperty property_;

    public CMDbStoreNavigationPathArraySerializer(CMDbProperty prop) 
    {
        property_ = prop;
    }

    /* Here is the format:
     * NN (number of paths); then for each path i:
     *  NNi (name count for path i); then for each name j: locale;NNi.j (value length);value
     *  NNi (searchpath length for reference of path i);searchPath (only when the property has no subproperties)
     */
    public final Object serialize(Object value) throws CMException
    {
        // Example: one path named "Home" in locale "en" that refers to "/content", with a property
        // that has no subproperties, gives "1;1;en;4;Home8;/content". The value is not followed by
        // a semicolon, because its length already marks where it ends.
        CMDbStoreNavigationPathArray nvPaths = (CMDbStoreNavigationPathArray)value;
        if(nvPaths == null || nvPaths.getSize() == 0)
            return null;
        StringBuffer output = new StringBuffer();
        int pathCnt = nvPaths.getSize();
        output.append(pathCnt);
        output.append(";");
        for(int i = 0; i!=pathCnt;i++)
        {
            CMNamedReference nvPath = (CMNamedReference)nvPaths.getItem(i);
            CMDbStoreLocalizedStringArray namePairs = (CMDbStoreLocalizedStringArray)nvPath.getName();
            int nameCnt = namePairs.getSize();
            output.append(nameCnt);
            output.append(";");
            for(int j = 0;j!=nameCnt;j++)
            {
                CMDbStoreLocalizedString namePair = (CMDbStoreLocalizedString)namePairs.getItem(j);
                // Only the locale ID is written; deserialize rebuilds the locale from this ID
                // alone and passes zero for its two short fields.
                output.append(namePair.getLocale().getLocaleID());
                output.append(";");
                String name = namePair.getValue();
                output.append(name.length());
                output.append(";");
                output.append(name);
            }
            CMDbStoreBaseClassArray objects = (CMDbStoreBaseClassArray)nvPath.getObjects();
            String searchPath = null;
            //If there is an object and the array has items and the reference is not null,
            //take the search path of the first reference.
            if( objects != null && objects.getSize() > 0 && objects.getItem(0) != null)
            {
                CMObjectReference cmRef = objects.getReference(0);
                searchPath = cmRef.getSearchPath();
            }
            // When the property is null or has subproperties, no length or search path is written,
            // so the next path's name count follows directly after this path's last name value.
            if(property_ == null || property_.hasSubproperties())
                continue;
            // A missing search path is written as length 0 with nothing after the semicolon.
            output.append(searchPath == null ? 0 : searchPath.length());
            output.append(";");
            if(searchPath != null)
                output.append(searchPath);
        }
        return output.toString();
    }
    
    public final Object deserialize(Object value)
    {
        if(value == null)
            return null;
        
        String strValue = null;
        // The encoded text may arrive as a character Reader or as any object whose toString gives
        // it; a read failure yields null.
        if(value instanceof java.io.Reader)
        {
            try
            {
                strValue = CMStreamUtils.readReaderIntoString((java.io.Reader)value);
            }
            catch(IOException e)
            {
                return null;
            }
        }
        else
            strValue = value.toString();
        
        if(strValue == null || strValue.length() == 0)
            return null;

        int pathCnt = 0;
        int start = 0;
        int end = 0;
        end = strValue.indexOf(";");
        // If the text starts with a semicolon or has none at all (end of 0 or -1), no path count
        // can be read and null is returned.
        if(end > 0)
        {
            pathCnt = Integer.parseInt(strValue.substring(start,end));
            
            //Retrieve the name/value pairs
            start = end+1;
            CMDbStoreNavigationPathArray nvPaths = null;
            // With a count of 0 the array stays null, so "0;" deserializes to null, just as
            // serialize writes null for an empty array.
            if(pathCnt > 0)
            {
                nvPaths = new CMDbStoreNavigationPathArray();
            }
            for(int i = 0; i!= pathCnt;i++)
            {
                end = strValue.indexOf(";",start);
                int nameCount = 0;
                // A missing delimiter means the text is truncated, so the whole result is
                // discarded as null rather than returned as a partial array.
                if(end < 0)
                    return null;
                nameCount = Integer.parseInt(strValue.substring(start,end));

                start = end+1;
                CMDbStoreLocalizedStringArray namePairs = null;
                if(nameCount > 0)
                    namePairs = new CMDbStoreLocalizedStringArray();
                
                for(int j = 0; j!=nameCount;j++)
                {
                    end = strValue.indexOf(";",start);
                    if(end < 0)
                        return null;
                    String local = strValue.substring(start,end);
                    start = end+1;

                    end = strValue.indexOf(";",start);
                    if(end < 0)
                        return null;
                    int strLen = Integer.parseInt(strValue.substring(start,end));
                    start = end+1;

                    // The value is cut out by its length rather than by searching for a semicolon,
                    // so a name that contains ';' is read back intact.
                    String namePair = strValue.substring(start,start+strLen);
                    start += strLen;
                    CMDbStoreLocalizedString lStr = new CMDbStoreLocalizedString(new CMDbStoreStringLocale((short)0, (short)0, local), namePair);
                    namePairs.add(lStr);
                }

                CMDbStoreBaseClassArray objects = null;
                // Must use the same condition as serialize; otherwise this step would read the
                // next path's name count as a search-path length.
                if(property_ != null && !property_.hasSubproperties())
                {
                    end = strValue.indexOf(";",start);
                    if(end  < 0)
                        return null;
                    int refLen = Integer.parseInt(strValue.substring(start,end));
                    start = end+1;
                    // A zero length means the path had no reference, and objects stays null.
                    if(refLen > 0)
                    {
                        objects = new CMDbStoreBaseClassArray();
                        objects.add(new CMDbStoreObjectReference(strValue.substring(start, start + refLen)));
                        start += refLen;
                    }
                }
                nvPaths.add(new CMNamedReference(namePairs, objects));
            }
            return nvPaths;
        }
        return null;
    }
    
    public boolean lobIsNull(Object value)
    {
        CMDbStoreNavigationPathArray nvPaths = (CMDbStoreNavigationPathArray)value;
        return (nvPaths == null) || (nvPaths.getSize() == 0);
    }
}
