package com.norbevia.crconfig;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.EmptyBorder;

/**
 * The sunken one-pixel frame of the tool's panes (gray top and left, white right and bottom),
 * with optional extra insets.
 */
public class CnfgBorder extends EmptyBorder
{
	public CnfgBorder()
	{
		super(1, 1, 1, 1);
	}

	public CnfgBorder(Insets insets)
	{
		super(insets);
	}

	/**
	 * Lines are drawn inside the one-pixel insets; the -1 keeps them within the area, e.g. the
	 * right edge of width 100 is at x + 99.
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(Color.gray);
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y, x, y + height - 1);
		g.setColor(Color.white);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	}
}
