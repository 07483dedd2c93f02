/*
 * Renders table column headers as flat buttons with a thin raised edge, titling the property and
 * value columns from localized messages and leaving the others blank. When a title is about as
 * wide as its column, the header also shows it as a tooltip.
 */
package com.norbevia.crconfig;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

class RenderHeader extends JButton implements TableCellRenderer
{
  private int m_iField;
  /**
   * One border shared by all headers: 2, 3, 1, 3 pixels of padding, white lines on the top and
   * left edges and gray on the bottom and right, giving a raised look.
   */
  private static final EmptyBorder m_lineBorder =
      new EmptyBorder(new Insets(2, 3, 1, 3))
      {
        public void paintBorder(Component c, Graphics g,
                                int x, int y, int iWDt, int iHgt )
        {
          g.setColor( Color.white );
          g.drawLine(x, y, x+iWDt-1, y);
          g.drawLine(x, y, x, y+iHgt-1);

          g.setColor( Color.gray );
          g.drawLine(x+iWDt-1, y, x+iWDt-1, y+iHgt-1 );
          g.drawLine(x, y+iHgt-1, x+iWDt-1, y+iHgt-1 );
        }
      };

  public RenderHeader( int iField )
  {
      super("");
    
    m_iField = iField;
    
    setBorder( m_lineBorder );
    setMargin( new Insets(0, 0, 0, 0) );

    // iField is a SwingConstants value; it sets the text position here and the horizontal
    // alignment on each render.
    if( m_iField == SwingConstants.RIGHT )
    {
      setHorizontalTextPosition( SwingConstants.RIGHT );
    }
    else
    {
      setHorizontalTextPosition( SwingConstants.LEFT );
    }
  }

  public Component getTableCellRendererComponent(JTable jTable,
          Object value,
          boolean hasFocus,
          boolean isSelected,
          int iRowIndex,
          int iColumnIndex)
  {
    String szColumnName = "";

    switch (iColumnIndex)
    {
      case CnfgTable.COL_GROUP: szColumnName = "";                                    break;
      case CnfgTable.COL_NAME: szColumnName = CnfgResource.getMessage("Label.property") ;    break;
      case CnfgTable.COL_CUSTOM: szColumnName = "";                                    break;
      case CnfgTable.COL_VALUE: szColumnName = CnfgResource.getMessage("Label.value");        break;
    }

    setHorizontalAlignment( m_iField );
    setText( szColumnName );
    
    if((iColumnIndex == CnfgTable.COL_NAME) || (iColumnIndex == CnfgTable.COL_VALUE))
    {
        FontMetrics fm = CRConfigFrame.getInstance().getGraphics().getFontMetrics(CRConfigFrame.getAdminFont());            
        TableColumn tc = jTable.getColumnModel().getColumn(iColumnIndex);
        int stringWD = SwingUtilities.computeStringWidth(fm, szColumnName);        
        // With 2 pixels of slack, a 100-pixel column gets a tooltip once its title measures 98
        // pixels or more, measured with the frame's admin font on the frame's graphics.
        if (stringWD >= tc.getWidth()-2)
        {            
            this.setToolTipText(szColumnName);                        
        }
        else
            this.setToolTipText(null);
    }    
    
    return( this );
  }
}
