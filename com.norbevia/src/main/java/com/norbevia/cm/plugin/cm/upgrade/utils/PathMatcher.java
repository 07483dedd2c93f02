/*
 * Matches store search paths against a template path whose step names are message IDs, accepting
 * any localized text of each message. Building the template records, per step, the set of allowed
 * names, and the object class from the last step's class predicate. matches then compares length,
 * axis, class predicate, predicate count and name step by step.
 */
package com.norbevia.cm.plugin.cm.upgrade.utils;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;
import com.norbevia.cm.util.CMLocaleUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class PathMatcher 
{

	private CMStoreXPath template;
	private ArrayList<HashSet<String>> names;
	private String className;

	/**
	 * Leaves the template unset; pathMatcher must be called before matches or getObjectClass.
	 */
	public PathMatcher() {}
	
	public PathMatcher(String path) throws CMException
	{
		pathMatcher(path);
	}
	
	public void pathMatcher(String path) throws CMException 
	{
		template = new CMStoreXPath(path);
		className = ((CMStoreXPathStep)template.stepAt(template.size()-1)).classpredicate_.getName();

		// A template step without a name only accepts path steps whose name is also null.
		HashSet<String> nulSet = new HashSet<String>();
		nulSet.add(null);
		
		int n = template.size();
		this.names = new ArrayList<HashSet<String>>(n);
		
		for (int i = 0; i < n; i++)
		{
			CMStoreXPathStep step = (CMStoreXPathStep)template.stepAt(i);
			String msgId = step.getName();
			this.names.add(msgId == null ? nulSet : getNames(msgId));
					
		}
	}

	public String getObjectClass()
	{
		return className;
	}
	
	protected HashSet<String> getNames(String msgId) throws CMException 
	{
		HashSet<String> set = new HashSet<String>();
		CMLocalizedStringArray mls = CMLocaleUtils.getLocalizedStringsForMessageID(msgId);
		for (int i = 0; i < mls.getSize(); i++)
			set.add(mls.get(i).getValue());		
		return set;
	}
	
	public boolean matches(CMStoreXPath path) 
	{
		if( path.size() != template.size() ) return false;
		
		for (int i = 0; i < path.size(); i++)
		{
			CMStoreXPathStep tstep = (CMStoreXPathStep)template.stepAt(i);
			CMStoreXPathStep pstep = (CMStoreXPathStep)path.stepAt(i);
			
			if (tstep.getAxis() != pstep.getAxis())
				return false;
				
			if (tstep.classpredicate_ != pstep.classpredicate_)
    				return false;
     			
			int n = tstep.numPredicates();
			if( n != pstep.numPredicates() ) return false;
			// At the second step the node-set functions must match, and a shared non-null function
			// skips the name check.
			if (i == 1) 
			{
    				CMConstants.FunctionDef func = tstep.getNodeSetFunction();
    				if( pstep.getNodeSetFunction() != func  ) return false;
    				if( func != null ) continue;
			}
			
			String name = pstep.getName();
			if (!(names.get(i).contains(name)))
				return false;
		}
		return true;
	}
}
