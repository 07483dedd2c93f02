/*
 * Header texts and zero-based column positions for a two-column table of property names and
 * values.
 */
package com.norbevia.cm.cmbrowser.constants;

public class PropertyTableConstants
{
	public static final String COL_NAME_PROPNAME = "Property";
	public static final String COL_NAME_PROPVALUE = "Value";
	
	// Property Name
	public static final int COL_INDEX_PROPNAME = 0;
	
	// Property Value
	public static final int COL_INDEX_PROPVALUE = 1;

	public static final int COLUMN_COUNT = 2;
}
