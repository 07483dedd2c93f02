package com.norbevia.cm.util;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreDeploymentReferenceArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreNavigationPathArray;
import com.norbevia.cm.dbstore.properties.CMNamedReference;
import com.norbevia.cm.dbstore.properties.CMNamedReferenceArray;
import com.norbevia.cm.properties.CMBaseClassArray;

/**
 * CMIDBasedReferencesUtils
 *
 * Provides utility methods for splitting and merging lists of references
 * (i.e., CMNamedReferenceArrays).
 *
 * This is really just a set of convenience methods to make things more
 * readable in specific places.
 * 
 */
public class CMIDBasedReferencesUtils
{
    /**
     * Flattens the objects of all references into one array. A reference with no objects adds one
     * null, so for sizes [2,0,1] the result holds 2 objects, a null, and 1 object.
     */
    public static Object getComplexTypeSubpropertyValue(Object value)
    {
    	Object returnValue = value;
    	
        if(value instanceof CMNamedReferenceArray)
        {
        	CMNamedReferenceArray namedReferences = (CMNamedReferenceArray) value;
            CMDbStoreBaseClassArray allObjects = new CMDbStoreBaseClassArray();
            for(int i = 0; i < namedReferences.getSize(); i++)
            {
            	CMBaseClassArray objects = namedReferences.getReference(i).getObjects();
                if(objects != null && objects.getSize() > 0)
                {
                    for(int j = 0; j < objects.getSize(); j++)
                    	allObjects.add(objects.getReference(j));
                }
                else
                {
                	allObjects.add(null);
                }
            }

            returnValue = allObjects;
        }
        return returnValue;
    }

    public static Object mergeComplexType(Object input, Object subtypeInput)
    {
    	// If input is a navigation path
    	// then subtypeInput should be an array of references, each element corresponds
    	// to each navigation path
    	
    	// If input is an array of references
    	// then subtypeInput is an array of objects, these objects should be
    	// assigned to references. 
    	
    	Object returnValue = input;
        // Targets are matched to paths by index. Paths beyond the number of targets get a null
        // target, so 3 paths with 2 targets give the last path [null].
        if(input instanceof CMDbStoreNavigationPathArray)
        {
        
        	CMDbStoreNavigationPathArray paths = (CMDbStoreNavigationPathArray)input;
        	CMDbStoreBaseClassArray targets = (CMDbStoreBaseClassArray)subtypeInput;

        	// An empty input array becomes null, whatever subtypeInput holds.
        	if (paths.getSize()==0)
        	{
        		returnValue = null;
        	}
        	else if (targets == null)
        	{
        		returnValue = paths;
        	}
        	else
        	{
            	// navigation path will always have only one reference
                // but we want to preserve indicies
        		int targetsSize = targets.getSize();
        		
        		CMDbStoreNavigationPathArray newPaths = new CMDbStoreNavigationPathArray();
            	for(int pathIdx=0; pathIdx!=paths.getSize(); ++pathIdx)
            	{
            		CMNamedReference path = (CMNamedReference)paths.getItem(pathIdx);
            		CMDbStoreLocalizedStringArray name = (CMDbStoreLocalizedStringArray)path.getName();
            		
            		CMDbStoreBaseClassArray target = new CMDbStoreBaseClassArray();
            		if (pathIdx<targetsSize)
            			target.add(targets.getReference(pathIdx));
            		else
                		target.add(null);
            		
            		CMNamedReference newPath = new CMNamedReference(name, target);
            		newPaths.add(newPath);
            	}
            	returnValue = newPaths;
        	}
        } 
        else if(input instanceof CMDbStoreDeploymentReferenceArray)
        {
        	CMDbStoreDeploymentReferenceArray refs = (CMDbStoreDeploymentReferenceArray)input;
        	CMDbStoreBaseClassArray allObjects = (CMDbStoreBaseClassArray)subtypeInput;

        	if (refs.getSize()==0)
        	{
        		returnValue = null;
        	}
        	else if (allObjects == null)
        	{
        		returnValue = refs;
        	}
        	else
        	{
	        	// Objects are used in order across references, each taking as many as it had
	        	// before. For counts [2,null,1] with 4 objects, the first gets 0-1, the null
	        	// reference uses slot 2, and the last gets 3.
	        	int allObjectsSize = allObjects.getSize();
	    		int allObjectsIndex = 0;
        		
	    		CMDbStoreDeploymentReferenceArray newRefs = new CMDbStoreDeploymentReferenceArray();
	        	for(int refIdx=0; refIdx!=refs.getSize(); ++refIdx)
	        	{
	        		CMNamedReference ref = (CMNamedReference)refs.getItem(refIdx);
	        		CMDbStoreLocalizedStringArray name = (CMDbStoreLocalizedStringArray)ref.getName();
	        		CMDbStoreBaseClassArray objects = (CMDbStoreBaseClassArray)ref.getObjects();
	        		
	        		CMDbStoreBaseClassArray newObjects = null;

	        		if (objects!=null)
	        		{
	        			int objectsCnt = objects.getSize();
	        			newObjects = new CMDbStoreBaseClassArray();
	        			if (objectsCnt==0)
	        				allObjectsIndex++;
		        			
		        		for (int j=0; j<objectsCnt; ++j)
		        		{
		        			// When allObjects runs short, the remaining references receive fewer
		        			// objects than before instead of failing.
		        			if (allObjectsIndex<allObjectsSize)
		        			{
		        				newObjects.add(allObjects.getReference(allObjectsIndex));
		        				allObjectsIndex++;
		        			}
		        		}
	        		}
	        		else
	        		{
	        			// This keeps the slot that getComplexTypeSubpropertyValue added as null
	        			// for a reference without objects.
	        			allObjectsIndex++;
	        			//we dont have a null/empty case here that we can use up allObjects index,
	        			//so we need to advance a slot.
	        		}
	        		
	        		CMNamedReference newRef = new CMNamedReference(name, newObjects);
	        		newRefs.add(newRef);
	        	}
	        	returnValue = newRefs;
        	}
        }
        return returnValue;
    }
}
