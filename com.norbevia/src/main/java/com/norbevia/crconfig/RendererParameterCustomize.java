/*
 * Renders the status icon column for a Parameter row: a blank icon, a "customized" icon when the
 * value differs from its default, or an error icon when the value is bad. Read-only parameters
 * always get the blank icon. Colors follow the row selection and whether the table has focus. The
 * anonymous border draws grid lines from the selection and group flags left by the latest render
 * call, so it relies on the table painting the label right after configuring it.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Group;
import com.norbevia.crconfig.data.Parameter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class RendererParameterCustomize
	extends JLabel
	implements TableCellRenderer
{

	protected boolean m_bIsSelected;
	protected boolean m_bIsGroup;
	protected static Color m_borderColor = Color.black;

	private static javax.swing.Icon[] m_images;

	public RendererParameterCustomize(Color borderColor)
	{
		super();
		if (m_images == null)
		{
			// The icon array is static and is loaded only by the first instance. Index 0 is blank,
			// 1 is customized and 2 is error, and the render method picks icons by these indexes.
			m_images = new Icon[3];
			m_images[0] = CnfgImageLoader.loadIcon("mnu_null.gif");
			m_images[1] = CnfgImageLoader.loadIcon("parameter_customized.gif");
			m_images[2] = CnfgImageLoader.loadIcon("parameter_error.gif");
		}
		this.setHorizontalAlignment(JLabel.LEFT);
		this.setVerticalAlignment(JLabel.TOP);
		// m_lineBorder is an instance field initializer, so it already exists here even though it
		// is declared at the end of the class. The border color is static, so each new renderer
		// changes the color that every instance paints with.
		commonInit(borderColor);
	}

	protected void commonInit(Color borderColor)
	{
		m_borderColor = borderColor;
		this.setBorder(m_lineBorder);
		this.setOpaque(true);
	}

	public Component getTableCellRendererComponent(
		final JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int column)
	{
		m_bIsSelected = isSelected;
		// A null value returns the label unchanged, so it keeps the icon and colors from the
		// previous cell it rendered.
		if (value == null)
		{
			return this;
		}
		Parameter p = (Parameter) value;
		// The exact class comparison means only Group itself, not a subclass of it, suppresses the
		// vertical grid line.
		m_bIsGroup = p.getClass() == Group.class;
		if (!p.isReadOnly())
		{
			// A bad value is checked before the default state, so an invalid customized value
			// shows the error icon rather than the customized one.
			if (p.isBadValue())
			{
				this.setIcon(m_images[2]);
			}
			else if (p.hasDefault())
			{
				if (p.isDefault())
				{
					this.setIcon(m_images[0]);
				}
				else
				{
					this.setIcon(m_images[1]);
				}
			}
			else
			{
				this.setIcon(m_images[0]);
			}
		}
		else
		{
			this.setIcon(m_images[0]);
		}
		if (m_bIsSelected)
		{
			if (table.hasFocus())
			{
				this.setBackground(SystemColor.textHighlight);
				this.setForeground(SystemColor.textHighlightText);
			}
			else
			{
				this.setBackground(SystemColor.control);
				this.setForeground(SystemColor.controlText);
			}
		}
		else
		{
			if (CnfgUtils.isWindowsPlatform())
			{
				this.setBackground(SystemColor.window);
				this.setForeground(SystemColor.windowText);
			}
			else
			{
				this.setBackground(Color.white);
				this.setForeground(Color.black);
			}
		}
		return this;
	}

	/**
	 * The bottom inset is 0, so the horizontal line is drawn over the last pixel row of the cell
	 * content. Only the right edge and the bottom edge are painted.
	 */
	private final EmptyBorder m_lineBorder =
		new EmptyBorder(new Insets(0, 3, 0, 0))
	{
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			g.setColor(m_borderColor);
			if (!m_bIsGroup)
			{
				//draws the vertical line separating columns if
				// not a group row
				g.drawLine(x +width -1, y, x +width -1, y +height -1);
			}

			if (!m_bIsSelected)
			{
				//draws the horizontal line if the row isn't
				// selected
				g.drawLine(x, y +height -1, x +width -1, y +height -1);
			}
		}
	};
}
