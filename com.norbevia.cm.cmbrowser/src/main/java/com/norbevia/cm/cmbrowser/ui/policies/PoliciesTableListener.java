package com.norbevia.cm.cmbrowser.ui.policies;

import com.norbevia.cm.cmbrowser.data.Policies;

/**
 * @brief listen to the events on the PoliciesTable 
 *
 */
public interface PoliciesTableListener 
{
	/**
	 * @brief user wants to edit a policy
	 */
	public void editPolicy(Policies.Policy p);
	
}
