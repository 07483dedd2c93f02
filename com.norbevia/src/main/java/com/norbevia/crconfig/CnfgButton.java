package com.norbevia.crconfig;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * The tool's button: the admin button font, a mnemonic, and a fixed size once setDim is called.
 */
public class CnfgButton extends JButton
{
	public CnfgButton(Icon icon)
	{
		super(icon);
		init();
	}

	public CnfgButton(String sLabel)
	{
		super(sLabel);
		init();
	}

	public CnfgButton(String sLabel, char mnemonic)
	{
		super(sLabel);
		init();
		setMnemonic(mnemonic);
	}

	/**
	 * @return a button labelled with the message of the key, with its mnemonic, that runs the
	 *         listener
	 */
	public static CnfgButton create(String sKey, ActionListener l)
	{
		// Java evaluates arguments left to right, so getLastAccelerator reads the mnemonic that
		// this getMessage call just stored.
		CnfgButton b = new CnfgButton(CnfgResource.getMessage(sKey), CnfgResource.getLastAccelerator());
		b.addActionListener(l);
		return b;
	}

	private void init()
	{
		if (CRConfigFrame.getAdminButtonFont() != null)
			setFont(CRConfigFrame.getAdminButtonFont());
	}

	/**
	 * Fixes the size of the button.
	 */
	public void setDim(Dimension dim)
	{
		// All three are set so that any layout, whichever size it honours, keeps the button at
		// this size.
		setMinimumSize(dim);
		setMaximumSize(dim);
		setPreferredSize(dim);
	}
}
