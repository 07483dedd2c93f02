package com.norbevia.cm.plugin.cm.upgrade.utils;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

/**
 * Matches a search path either through a plain PathMatcher or, when the template starts with
 * CAMID, by the localized names of that CAMID's message ID.
 */
public class PathMatcherWithCAMID extends PathMatcher
{
	/**
	 * Hides the parent's names list; this one holds a single set, used only in the CAMID mode.
	 */
	private ArrayList<HashSet<String>> names; // for match with CAMID Path
	private PathMatcher matcher;
	
	public PathMatcherWithCAMID(String path) throws CMException
    {
	    CMStoreXPath xPath = new CMStoreXPath(path);
	    String camID = extractCAMIDValue(xPath);
	    
	    if (camID == null)
	    {
	    	// paths without a CAMID() element are handled by
	    	// the plain path matcher.
	    	matcher = new PathMatcher(path);
	    }
	    else
	    {
		    names = new ArrayList<HashSet<String>>(); 
		    names.add(getNames(camID));
	    }
    }

	private String extractCAMIDValue(CMStoreXPath xPath) 
	{
		String msgID = xPath.getCAMIDFromFirstStep();
	    // Leading colons are removed, e.g. "::X" becomes "X".
	    return StringUtils.stripStart(msgID, ":");
    }
	
	public boolean match(String searchPath) throws CMException
	{
		CMStoreXPath path = new CMStoreXPath(searchPath);

		// we will pick up the name from searchPath for matching 
		// with template path or CAMID path.
		String name = null; 
		
		if (matcher != null)
		{
			return matcher.matches(path);
		}
		
		String camID = path.getCAMIDFromFirstStep();
		if (camID != null)
		{
			// A bare CAMID(":") with two steps takes its name from step 1; a CAMID starting with
			// ':' on a single step takes the CAMID value itself.
			if (camID.equals(":") && path.size() == 2 )
			{
				// get name at step 1
				name = getNameAtStep1(path);
			}
			else if (camID.charAt(0) == ':' && path.size() == 1)
			{
				name = extractCAMIDValue(path);
			}		
		}
		
		// check if this path contains any of the valid
		// names in "names". This name can come from the
		// step in a searchPath or from a CAMID directly.
		if (name != null)
		{
			for (int i = 0; i < names.size(); i++)
			{
				if (names.get(i).contains(name))
				{
					return true;
				}
			}
		}
		return false;
	}

	private String getNameAtStep1(CMStoreXPath path) 
	{
		CMStoreXPathStep step = (CMStoreXPathStep)path.stepAt(1);
		return step.getName();
	}

	
}
