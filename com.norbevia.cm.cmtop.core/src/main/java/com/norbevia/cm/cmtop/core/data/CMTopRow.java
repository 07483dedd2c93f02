package com.norbevia.cm.cmtop.core.data;

import java.util.HashMap;
import java.util.Map;

/**
 * CMTopRow is a basic hash map of String, Object pairs.  Currently, no restrictions are placed 
 * on the entries; if the attribute is not specified, the function will return null, the logical 
 * equivalent
 * 
 * /rowTable			:	CMTopTable
 * 		/row			:	CMTopRow( i.e. watchpointUtilizations )
 * 			/entry		:	Object( i.e. requestID )
 */

public class CMTopRow 
{
	/**
	 * HashMap allows a null value, so getEntry returning null cannot tell a missing column from
	 * one stored as null.
	 */
	private Map<String, Object> entries = new HashMap<String, Object>();
	
	public CMTopRow()
	{
		
	}
		
	/**
	 * gets the object indicated by the String attribute or null if non existent
	 * 
	 * @param columnName 
	 * @return 
	 */
	public Object getEntry( String columnName )
	{
		return entries.get( columnName );
	}
	
	/**
	 * nothing fancy, puts the attribute value pair into the hash map where it can be obtained 
	 * later.
	 * 
	 * @param columnName 
	 * @param value 
	 */
	public void putEntry( String columnName, Object value )
	{
		entries.put( columnName, value );
	}
}
