/*
 * Renders the name column and the group column of the parameter table. In the name column the
 * label text is shown in bold for Group rows, and a tooltip is added when the text would not fit.
 * In the group column the cell shows a mandatory icon for required parameters. The border uses the
 * shared group and selection flags to draw the grid, as the other parameter renderers do.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Group;
import com.norbevia.crconfig.data.Parameter;
import com.norbevia.crconfig.data.TemplatedParameter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class RendererParameterLabel
	extends JLabel
	implements TableCellRenderer
{

	protected static Color m_borderColor = Color.black;
	protected boolean m_bIsSelected = false;
	protected boolean m_bIsGroup = false;

	private static javax.swing.Icon[] m_images;
	/**
	 * This is only set by the first constructor. The text constructor leaves it at 0, which makes
	 * column 0 the name column for that instance.
	 */
	private int m_iNameColumn;

	public RendererParameterLabel(int iAlignment, Color borderColor, int iNameCol)
	{
		super();
		m_iNameColumn = iNameCol;
		commonInit(iAlignment, borderColor);
	}

	public RendererParameterLabel(int iAlignment, Color borderColor, String text)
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
		// This is a static, one-entry icon array, loaded once and shared by every instance.
		if (m_images == null)
		{
			m_images = new Icon[1];
			m_images[0] = CnfgImageLoader.loadIcon("parameter_mandatory.gif");
		}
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

		String str = "";
		// A non-Parameter value is turned into text with toString. That text is only applied
		// further down when the column is the name column.
		if (Parameter.class.isInstance(value))
		{
			Parameter p = (Parameter) value;
			if (column == m_iNameColumn)
			{
				if (p.getClass() == Group.class)
				{
					this.setFont(table.getFont().deriveFont(Font.BOLD));
				}
				else
				{
					this.setFont(table.getFont());
				}

				// The check uses an exact class match, so a subclass of TemplatedParameter falls
				// back to getLabel.
				if (value.getClass() == TemplatedParameter.class)
				{
					// this check is done as we want to get the formatted label
					// for templated params.
					str = ((TemplatedParameter) value).getFormattedLabel();
				}
				else
				{
					str = p.getLabel();
				}
			}
			else if (column == CnfgTable.COL_GROUP)
			{
				if (p.isMandatory())
				{
					this.setIcon(m_images[0]);
				}
				else
				{
					this.setIcon(null);
				}
			}
			// The group flag is updated only for Parameter values. Any other value leaves the flag
			// as the previous render set it, and the border reads that flag.
			m_bIsGroup = p.getClass() == Group.class;
		}
		else
		{
			str = value.toString();
		}

		// The tooltip shows the full text when the text is within 2 pixels of the column width or
		// wider. For example, a 98-pixel string in a 100-pixel column meets the condition 98 >=
		// 98, so it gets a tooltip, while a 97-pixel string does not.
		if (str != null && column == m_iNameColumn)
		{
			this.setText(str);
			TableColumn tc = table.getColumnModel().getColumn(column);
			// Font metrics come from the main frame's Graphics object, so
			// CRConfigFrame.getInstance() must already be showing when cells are rendered.
			FontMetrics fm = CRConfigFrame.getInstance().getGraphics().getFontMetrics(this.getFont());
			int stringWD = SwingUtilities.computeStringWidth(fm, str);
			if (stringWD >= (tc.getWidth() - 2))
			{
				this.setToolTipText(str);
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
	 * The bottom inset of 1 keeps a pixel row free for the horizontal grid line. Group rows skip
	 * the vertical line, so adjacent group cells read as one band.
	 */
	private final EmptyBorder m_lineBorder =
		new EmptyBorder(new Insets(0, 3, 1, 0))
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
