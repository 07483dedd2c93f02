package com.norbevia.cm.cmbrowser.ui.table;

import com.norbevia.cm.cmtools.core.data.CMProperty;

/** @brief listen to the events on the PropertyTable 
 *
 */
public interface PropertyTableListener 
{
	/*
	 * @brief the user requested a refresh (F5)
	 */
	public void refreshRequested();

	/*
	 * @brief a property was selected
	 */
	public void propertySelected(CMProperty property);

	/*
	 * @brief no property (anymore) is selected
	 */
	public void propertyUnselected();

	/*
	 * @brief a property needs to be edited
	 */
	public void editProperty(CMProperty property);
	
}
