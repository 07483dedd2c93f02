/*
 * Converts a deployment reference array to a semicolon-delimited string and back. serialize writes
 * the reference count, then for each reference its name and object counts followed by each name's
 * locale ID and length-prefixed value. deserialize walks the same text with a cursor, lastPos,
 * that always points just past the last consumed field. It returns null whenever an expected
 * separator is missing, and rebuilds each object array as null entries of the stored count.
 * lobIsNull applies the same emptiness test that makes serialize return null.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreDeploymentReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreDeploymentReferenceArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

/**
 * Serializes an array of deployment references.
 * Each deployment reference is written as its name count, its object count
 * and its localized names; the objects themselves are not written.
 */
class CMDbStoreDeploymentReferenceArraySerializer implements CMDbStoreDataSerializer
{
	public CMDbStoreDeploymentReferenceArraySerializer(CMDbProperty property)
	{
	}

    public final Object serialize(Object input) throws CMException
    {
    	CMDbStoreDeploymentReferenceArray deploymentReferences = (CMDbStoreDeploymentReferenceArray) input;
        // A null or empty array yields null rather than "0;", so null stored data reads back as
        // null.
        if (deploymentReferences == null || deploymentReferences.getSize() == 0)
            return null;

        StringBuffer buffer = new StringBuffer();
    	int refCnt = deploymentReferences.getSize();
        // Example: one reference with one name "Ab" whose locale ID text is L and no objects gives
        // "1;1;0;L;2;Ab".
        buffer.append(refCnt);
        buffer.append(";");
        for (int refIdx = 0; refIdx != refCnt; ++refIdx)
        {
        	CMDbStoreDeploymentReference deplReference = 
        		(CMDbStoreDeploymentReference) deploymentReferences.getItem(refIdx);
        	CMDbStoreLocalizedStringArray names = 
        		(CMDbStoreLocalizedStringArray) deplReference.getName();
        	CMDbStoreBaseClassArray objects = 
        		(CMDbStoreBaseClassArray) deplReference.getObjects();
        	// Missing name or object arrays are written as zero counts, which the reader turns
        	// back into null arrays.
        	int nameCnt = 0;
        	if (names != null)
        		nameCnt = names.getSize();
            buffer.append(nameCnt);
            buffer.append(";");
            int objectCnt = 0;
        	if (objects != null)
        		objectCnt = objects.getSize();
            buffer.append(objectCnt);
        	buffer.append(";");

        	for (int nameIdx = 0; nameIdx != nameCnt; ++nameIdx)
        	{
        		CMDbStoreLocalizedString name = (CMDbStoreLocalizedString) names.getItem(nameIdx);
            	buffer.append(name.getLocale().getLocaleID());
            	buffer.append(";");
            	String nameValue = name.getValue();
		        // The value is preceded by its length and followed by no separator, so it may
		        // contain semicolons; the reader skips it by length, not by searching.
		        buffer.append(nameValue.length());
		        buffer.append(";");
		        buffer.append(nameValue);
        	}
        }
        return buffer.toString();
    }

    /**
     * Accepts a Reader or any object whose toString gives the text; if reading the Reader throws,
     * value stays null and the result is null.
     */
    public final Object deserialize(Object input)
    {
        if (input == null)
            return null;

        String value = null;
        if (input instanceof Reader)
        {
            try
            {
                value = CMStreamUtils.readReaderIntoString((Reader)input);
            }
            catch (IOException e)
            {
            }
        }
        else
        {
            value = input.toString();
        }
        if (value == null || value.length() == 0)
            return null;

        int semiPos = value.indexOf(";");
        // A leading semicolon or no semicolon at all means there is no reference count to read.
        if (semiPos <= 0)
            return null;

        // Integer.parseInt throws NumberFormatException if the count text is not a number.
        int refCount = Integer.parseInt(value.substring(0, semiPos));
        int lastPos = semiPos + 1;
        CMDbStoreDeploymentReferenceArray deploymentReferences = null;
        // A count of zero leaves the array null, so "0;" also deserializes to null.
        if (refCount > 0)
        	deploymentReferences = new CMDbStoreDeploymentReferenceArray();

        for (int refIdx = 0; refIdx != refCount; ++refIdx)
        {
            semiPos = value.indexOf(";", lastPos);
            if (semiPos < 0)
                return null;
            int nameCount = Integer.parseInt(value.substring(lastPos, semiPos));

            lastPos = semiPos + 1;
        	CMDbStoreLocalizedStringArray name = null;
	        // Created only for a positive count, matching how serialize writes a null or empty
	        // name array as zero.
	        if (nameCount > 0)
	        	name = new CMDbStoreLocalizedStringArray();

            semiPos = value.indexOf(";", lastPos);
            if (semiPos < 0)
                return null;
            int objectCount = Integer.parseInt(value.substring(lastPos, semiPos));

            lastPos = semiPos + 1;
        	CMDbStoreBaseClassArray objects = null;
	        if (objectCount > 0)
	        	objects = new CMDbStoreBaseClassArray();

            for (int nameIdx = 0; nameIdx != nameCount; ++nameIdx)
            {
	            semiPos = value.indexOf(";", lastPos);
	            if (semiPos < 0)
	                return null;
	            String localeID = value.substring(lastPos, semiPos);

	            lastPos = semiPos + 1;
	            semiPos = value.indexOf(";", lastPos);
	            if (semiPos < 0)
	                return null;
	            int strLen = Integer.parseInt(value.substring(lastPos, semiPos));

	            lastPos = semiPos + 1;
	            // Takes exactly strLen characters after the length field; the next reference or
	            // name starts right after them.
	            String strValue = value.substring(lastPos, lastPos + strLen);
	            lastPos += strLen;
	            // Only the locale ID text is stored, so both short locale fields are rebuilt as 0.
	            CMDbStoreLocalizedString lStr = new CMDbStoreLocalizedString(
		            new CMDbStoreStringLocale((short) 0, (short) 0, localeID), strValue);
	            name.add(lStr);
            }
            // the objects are not serialized; only empty placeholders are restored.
            for (int objIdx = 0; objIdx != objectCount; ++objIdx)
	        {
		         objects.add(null);
	        }
            
            // References are appended in the order they were written, preserving indexes.
            deploymentReferences.add(new CMDbStoreDeploymentReference(name, objects));
        }
        return deploymentReferences;
    }

    public boolean lobIsNull(Object input)
    {
    	// Null or zero-size input counts as a null LOB, matching the null that serialize returns
    	// for it.
    	CMDbStoreDeploymentReferenceArray deploymentReferences = (CMDbStoreDeploymentReferenceArray) input;
        return 
        	(deploymentReferences == null || 
        	 deploymentReferences.getSize() == 0);        
    }
}
