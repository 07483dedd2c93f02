package com.norbevia.cm.util;

import java.util.ArrayList;

/**
 * This is a bunch of utilities to use when manipulating ArrayList
 */
public class CMStringArrayListUtils {
    	
    	/**
    	 * This method adds a String to a <code>ArrayList</code> only if the String does not
    	 * already exist in the <code>ArrayList</code>
    	 * @param strList <code>ArrayList</code> : list of <code>String</code>
    	 * @param stringNew <code>String</code> : string to add
    	 */
    	public static void addIfUnique(ArrayList<String> strList, String stringNew) {    		
    		// a null list or string is ignored
    		if ((null == strList)||(null == stringNew)) {
    			return;
    		}
    		// if a string already exists, the entry is not added
    		int nSize = strList.size();
    		for (int i = 0; i < nSize ; i++) {
    			// Comparison is by equals, so the check is case-sensitive and each add takes time
    			// linear in the list size.
    			String str = strList.get(i);
    			// A null element in the list would throw a NullPointerException here.
    			if (str.equals(stringNew)) {
    				return;
    			}    			
    		}
    		// if the string does not exist, it is added
    		strList.add(stringNew);
    	}
    	
}
