package com.norbevia.cm.cmbrowser.ui.table;

import com.norbevia.cm.cmbrowser.constants.PropertyTableConstants;
import com.norbevia.cm.cmtools.core.data.CMProperty;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/** @brief sorter for the property table viewer
 * 
 */
public class PropertyTableSorter extends ViewerSorter 
{
	/** @brief the column that we are currently sorting on (0 = name, 1 = value) */
	public int col;
	public boolean ascending;

	public PropertyTableSorter(int col, boolean ascending)
	{
		this.col = col;
		this.ascending = ascending;
	}

	/**
	 * Null names or values are compared as "", so they sort before any non-empty text.
	 */
	@Override
	public int compare(Viewer viewer, Object o1, Object o2) 
	{
		//Default return value
		int res = 0;
		
		//Cast to CMProperties
		CMProperty prop1 = (CMProperty)o1;
		CMProperty prop2 = (CMProperty)o2;
		
		String s1 = null;
		String s2 = null;
		
		//Sort according to col
		switch(col)
		{
		// Any column other than 0 or 1 leaves both strings null, so every pair compares equal.
		case PropertyTableConstants.COL_INDEX_PROPNAME :
			s1 = prop1.getName(); s2 = prop2.getName();
			break;
		case PropertyTableConstants.COL_INDEX_PROPVALUE :
			s1 = prop1.getValue(); s2 = prop2.getValue();
			break;
		default:
			break;
		}
				
		if( s1 == null ){ s1 = ""; }
		if( s2 == null ){ s2 = ""; }
		// Comparison is case-sensitive, so "Zeta" sorts before "alpha".
		res = s1.compareTo(s2);
		
		//Inverse result for descending
		return (ascending ? res : res * -1);
	}

}
