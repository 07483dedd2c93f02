package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import javax.swing.JFileChooser;

/**
 * A file chooser in the admin font; a start folder is a path of the installation.
 */
public class CnfgFileChooser extends JFileChooser
{
	public CnfgFileChooser()
	{
		super();
		if (CRConfigFrame.getAdminFont() != null)
			setFont(CRConfigFrame.getAdminFont());
	}

	public CnfgFileChooser(String sFolder)
	{
		// The folder goes through resolveEffectivePath before the chooser opens there.
		super(CCLConfigurationFactory.getInstance().resolveEffectivePath(sFolder));
		if (CRConfigFrame.getAdminFont() != null)
			setFont(CRConfigFrame.getAdminFont());
	}
}
