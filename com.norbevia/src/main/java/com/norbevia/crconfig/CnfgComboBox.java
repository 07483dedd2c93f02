package com.norbevia.crconfig;

import javax.swing.JComboBox;

/**
 * A combo box in the admin font, for values chosen from a list.
 */
public class CnfgComboBox extends JComboBox
{
	public CnfgComboBox()
	{
		super();
		// Without an admin font, the look-and-feel font stays.
		if (CRConfigFrame.getAdminFont() != null)
			setFont(CRConfigFrame.getAdminFont());
	}
}
