/*
 * Gives the property table viewer its cell texts from CMProperty objects, and no images.
 */
package com.norbevia.cm.cmbrowser.ui.table;

import com.norbevia.cm.cmbrowser.constants.PropertyTableConstants;
import com.norbevia.cm.cmtools.core.data.CMProperty;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/** @brief label provider for CMProperties for the table viewer (0 = name, 1 = value)
 * 
 */
public class PropertyTableLabelProvider extends LabelProvider implements ITableLabelProvider
{
	public Image getColumnImage(Object element, int columnIndex)
	{
		return null;
	}

	public String getColumnText(Object element, int columnIndex)
	{
		CMProperty property = (CMProperty)element;
		// Every index other than the name column falls to the value, so any extra column would
		// repeat the value.
		return columnIndex == PropertyTableConstants.COL_INDEX_PROPNAME ? property.getName() : property.getValue();
	}
}
