/*
 * Two fixed lists of property names: six named properties, and the "*" wildcard together with
 * objectClass.
 */
package com.norbevia.cm.cmbrowser.constants;

public class CMBrowserConstants
{
	public static final String[] MINIMAL_PROPS = 
	{
		"defaultName", 
		"searchPath", 
		"hasChildren",
		"objectClass",
		"permissions",
		"storeID"
	};
	
	public static final String[] ALL_PROPS =
	{
		"*",
		"objectClass"
	};
}
