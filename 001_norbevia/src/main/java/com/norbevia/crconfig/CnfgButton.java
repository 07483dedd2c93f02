package com.norbevia.crconfig;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * The tool's button: the admin button font, a mnemonic, and a fixed size once setDim is called.
 */
public class CnfgButton extends JButton
{
	private Dimension m_dim;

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
		m_dim = dim;
		setMinimumSize(dim);
		setMaximumSize(dim);
		setPreferredSize(dim);
	}

	public Dimension getDim()
	{
		return m_dim;
	}
}
