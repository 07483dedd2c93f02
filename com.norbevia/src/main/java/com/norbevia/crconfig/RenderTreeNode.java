/*
 * Draws each tree node as a label with its folder's label text and an icon looked up by the
 * folder's icon key. Icons live in a map shared by all instances, and colors follow hover,
 * selection and focus, with CnfgTree's hover folder taking priority. Painting fills the background
 * itself, starting just right of the icon.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Folder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * A tree node renderer for configuration folders that shows an icon and
 * the folder label.
 * 
 */
public class RenderTreeNode extends JLabel implements TreeCellRenderer
{

  private static Color m_hoverBG;
  private static Color m_hoverFG;

  private static Color m_selectedBG;
  private static Color m_selectedFG;

  /**
   * Keyed by names such as root, resource_start or group; a folder's getIcon value must match one
   * of these keys.
   */
  protected static HashMap m_treeNodeIcons;

  static
  {
    m_treeNodeIcons = new HashMap();
    m_hoverBG = new Color( 0xcc, 0xcc, 0xe3);
    m_hoverFG = new Color( 0x0, 0x0, 0x0);
    m_selectedBG = new Color( 0x0, 0x0, 0x0);
    m_selectedFG = new Color( 0xff, 0xff, 0xff);
  }

  /**
   * Creates the customized rendering component.
   */
  public RenderTreeNode()
  {
    // Only the first instance fills the shared map; later ones see it non-empty and skip loading.
    if ( m_treeNodeIcons.size() == 0 )
    {
      m_treeNodeIcons.put( "root", CnfgImageLoader.loadIcon("icon_computer.gif"));
      m_treeNodeIcons.put( "root_start", CnfgImageLoader.loadIcon("icon_computer_start.gif"));
      m_treeNodeIcons.put( "root_stop", CnfgImageLoader.loadIcon("icon_computer_stop.gif"));
      m_treeNodeIcons.put( "root_mixed", CnfgImageLoader.loadIcon("icon_computer_mixed.gif"));

      m_treeNodeIcons.put( "group", CnfgImageLoader.loadIcon("icon_group.gif"));
      m_treeNodeIcons.put( "component", CnfgImageLoader.loadIcon("icon_component.gif"));
      m_treeNodeIcons.put( "resource", CnfgImageLoader.loadIcon("icon_resource.gif"));
      
      m_treeNodeIcons.put( "resource_start", CnfgImageLoader.loadIcon("icon_resource_start.gif"));
      m_treeNodeIcons.put( "resource_stop", CnfgImageLoader.loadIcon("icon_resource_stop.gif"));
      m_treeNodeIcons.put( "resource_mixed", CnfgImageLoader.loadIcon("icon_resource_mixed.gif"));
    }
  }

  /**
   *  Configures the renderer based on the passed in components.
   *  The icon and text is set, and the color is changed based on
   *  selection and focus states.
   */
  public Component getTreeCellRendererComponent(JTree cTree,
          Object cValue,
          boolean bSelected,
          boolean bExpanded,
          boolean bLeaf,
          int iRow,
          boolean bHasFocus )
  {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)cValue;
    Folder folder = (Folder)node.getUserObject();
    
    setText( folder.getLabel() );

    // Hover is checked by reference against the static hover folder. A hovered node that is also
    // selected uses the fixed selected colors, not the system ones.
    if ( CnfgTree.m_hoverFolder != null && CnfgTree.m_hoverFolder == folder )
    {
      if ( bSelected )
      {
        setBackground( m_selectedBG );
        setForeground( m_selectedFG );
      }
      else
      {
        setBackground( m_hoverBG );
        setForeground( m_hoverFG );
      }
    }
    else if ( bSelected )
    {
      // A selected node shows the system highlight colors only while the tree reports focus, and
      // the plainer control colors otherwise.
      if ( bHasFocus )
      {
        setBackground( SystemColor.textHighlight );
        setForeground( SystemColor.textHighlightText );
      }
      else
      {
        setBackground( SystemColor.control );
        setForeground( SystemColor.controlText );
      }
    }
    else
    {
        // Unselected nodes follow system window colors on Windows and plain white and black
        // elsewhere.
        if (CnfgUtils.isWindowsPlatform())
        {
            setBackground( SystemColor.window );
            setForeground( SystemColor.windowText );
        }
        else
        {
            setBackground( Color.white );
            setForeground( Color.black );
        }
    }

    Icon tIcon = (Icon)m_treeNodeIcons.get( folder.getIcon() );
        
    if (tIcon != null ) 
      setIcon( tIcon );
    
    return(this);
  }
  
  public void paint(Graphics g)
  {      
      Icon currentI = getIcon();
      
      // make sure current background color is used
      Color bColor = getBackground();           
      g.setColor(bColor);
      
      // JLabel leaves its background unpainted unless opaque, so the fill is done here, starting 2
      // pixels past the icon: a 16-pixel icon starts the fill at x 18, leaving the icon area
      // unfilled.
      int iOffset = currentI != null ? currentI.getIconWidth()+2 : 0;
      g.fillRect(iOffset, 0, getWidth()- iOffset , getHeight());
      
      super.paint(g);
    }
}
