/*
 * Renders a Parameter's value cell. Plain values are shown with their display text, and a tooltip
 * appears when the text overflows the column. Encrypted values, CredentialParameter and
 * SystemPasswordParameter are masked with a fixed run of asterisks. Read-only non-group rows get a
 * gray background when they are not selected. The border always draws the vertical line, and it
 * draws the bottom line only for unselected rows, based on state left by the latest render call.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CredentialParameter;
import com.norbevia.crconfig.data.Group;
import com.norbevia.crconfig.data.Parameter;
import com.norbevia.crconfig.data.SystemPasswordParameter;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class RendererParameterValue
	extends JLabel
	implements TableCellRenderer
{

	protected boolean m_bIsSelected = false;
	protected boolean m_bIsGroup = false;
	protected static Color m_borderColor = Color.black;
	/**
	 * This is a static background for unselected, read-only, non-group cells. It is shared by all
	 * instances.
	 */
	protected static Color m_readOnlyBColor = new Color(227, 227, 227);
	protected static Color m_readOnlyFColor = Color.black;

	public RendererParameterValue(int iAlignment, Color borderColor)
	{
		super();
		commonInit(iAlignment, borderColor);
	}

	public RendererParameterValue(int iAlignment, Color borderColor, String text)
	{
		super(text);
		commonInit(iAlignment, borderColor);
	}

	protected void commonInit(int iAlignment, Color borderColor)
	{
		m_borderColor = borderColor;
		this.setBorder(m_lineBorder);
		this.setHorizontalAlignment(iAlignment);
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
		if (value == null)
		{
			return this;
		}
		Parameter p = (Parameter) value;
		String str;

		// Both classes are compared exactly, so subclasses of CredentialParameter or
		// SystemPasswordParameter are shown in clear text unless isEncrypted is true.
		if (!p.isEncrypted()
			&& p.getClass() != CredentialParameter.class
			&& p.getClass() != SystemPasswordParameter.class)
		{
			str = p.getDisplayValue();
			this.setText(str);
			if (str != null)
			{
				TableColumn tc = table.getColumnModel().getColumn(column);
				FontMetrics fm = CRConfigFrame.getInstance().getGraphics().getFontMetrics(this.getFont());
				int stringWD = SwingUtilities.computeStringWidth(fm, str);
				// The rule matches the label renderer: text within 2 pixels of the column width
				// gets a tooltip. For example, a 150-pixel value in a 120-pixel column shows its
				// full display value on hover.
				if (stringWD >= (tc.getWidth() - 2))
				{
					this.setToolTipText(p.getDisplayValue());
				}
				else
				{
					this.setToolTipText(null);
				}
			}
			else
			{
				this.setToolTipText(null);
			}
		}
		else
		{
			// The mask is always 15 characters, whatever the value's length, so the real length is
			// not revealed. The tooltip is not set in this branch.
			this.setText("***************");
		}

		m_bIsGroup = p.getClass() == Group.class;

		if (!p.isReadOnly())
		{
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
		}
		else
		{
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
				// Read-only Group rows use the normal window colors instead of gray, so group
				// header rows look the same whether or not they are editable.
				if (!m_bIsGroup)
				{
					this.setBackground(m_readOnlyBColor);
					this.setForeground(m_readOnlyFColor);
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
			}
		}
		return this;
	}

	private final EmptyBorder m_lineBorder =
		new EmptyBorder(new Insets(0, 3, 1, 0))
	{
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			g.setColor(m_borderColor);
			// Unlike the label renderer, this border draws the vertical separator on group rows
			// too.
			g.drawLine(x +width -1, y, x +width -1, y +height -1);
			if (!m_bIsSelected)
			{
				g.drawLine(x, y +height -1, x +width -1, y +height -1);
			}
		}
	};
}
