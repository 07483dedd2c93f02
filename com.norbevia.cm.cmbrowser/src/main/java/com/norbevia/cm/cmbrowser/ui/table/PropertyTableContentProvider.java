/*
 * Turns the viewer's input, expected to be a List of CMProperty, into the array of rows the table
 * shows.
 */
package com.norbevia.cm.cmbrowser.ui.table;

import com.norbevia.cm.cmtools.core.data.CMProperty;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/** @brief content provider for CMProperties for the table viewer 
 * 
 */
public class PropertyTableContentProvider  implements IStructuredContentProvider  
{
	@Override
	public Object[] getElements(Object inputElement)
	{

		@SuppressWarnings("unchecked")
		List<CMProperty> properties = (List<CMProperty> )inputElement;
		// Sizes the array to the list so toArray fills it in place; a null input fails at size()
		// and a non-List input fails at the cast.
		CMProperty[] propertyArray = new CMProperty[properties.size()];
		properties.toArray(propertyArray);
		return propertyArray;

	}
	public void dispose() {}
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

	

}
