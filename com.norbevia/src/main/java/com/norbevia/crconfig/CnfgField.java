package com.norbevia.crconfig;

import javax.swing.JTextField;

/**
 * A text field of the wizard pages, in the admin font.
 */
public class CnfgField extends JTextField
{
	public CnfgField()
	{
		super();
		if (CRConfigFrame.getAdminFont() != null)
			setFont(CRConfigFrame.getAdminFont());
	}

	public CnfgField(String sText)
	{
		// Goes through the no-argument constructor, so the admin font is set before the text.
		this();
		setText(sText);
	}
}
