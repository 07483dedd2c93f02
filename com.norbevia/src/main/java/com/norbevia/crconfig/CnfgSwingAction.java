package com.norbevia.crconfig;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action of the menus, the toolbar and the popups. The name identifies the action; the
 * toolbar icon is only used by toolbar buttons, and the user objects carry what the action works
 * on (such as the templated parameter and the tree node of a "new" action).
 */
public abstract class CnfgSwingAction extends AbstractAction
{
	/**
	 * Stays null when the one-argument constructor is used.
	 */
	public Icon toolbarIcon;
	public Object userObject1;
	public Object userObject2;

	public CnfgSwingAction(String sName)
	{
		super(sName);
	}

	public CnfgSwingAction(String sName, Icon toolbarIcon)
	{
		super(sName);
		this.toolbarIcon = toolbarIcon;
	}

	public CnfgSwingAction(String sName, Icon toolbarIcon, Object userObject1, Object userObject2)
	{
		// Chains through the two-argument constructor so the name and toolbar icon are set the
		// same way before the user objects are stored.
		this(sName, toolbarIcon);
		this.userObject1 = userObject1;
		this.userObject2 = userObject2;
	}
}
