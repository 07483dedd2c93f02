/*
 * Shows a navigation caption naming the current folder and what kind of node it is. Selection and
 * rename events both pass their source, which must be a Folder, to a private setText(Folder) that
 * formats the caption from localized messages.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CnfgNodeRenamedEvent;
import com.norbevia.crconfig.data.CnfgNodeRenamedListener;
import com.norbevia.crconfig.data.CnfgSelectionEvent;
import com.norbevia.crconfig.data.CnfgSelectionListener;
import com.norbevia.crconfig.data.Folder;
import com.norbevia.crconfig.data.TemplatedParameter;

import javax.swing.JLabel;

public class NavigationLabel
extends JLabel
implements CnfgSelectionListener, CnfgNodeRenamedListener
{
  public NavigationLabel(String szLabel)
  {
    super(szLabel);
  }

  public NavigationLabel(String szLabel, int nAlign)
  {
    super(szLabel, nAlign);
  }

  public void selectionChanged(CnfgSelectionEvent e)
  {
    setText( (Folder)e.getSource() );
  }

  public void nodeRenamed(CnfgNodeRenamedEvent e)
  {
    setText( (Folder)e.getSource() );
  }

  /**
   * Kind is chosen as: no parent means computer, instance folder means resource, opaque means
   * component, anything else group. Only an instance folder with a templated parameter adds that
   * parameter's label, switching to the three-argument message.
   */
  private void setText(Folder folder)
  {
      String sTypeProperty;
      String sTPName = null;

      if(folder.getParent() == null)
      {
          sTypeProperty = CnfgResource.getMessage("Label.navigationComputer.Properties");
      }
      else if(folder.isInstanceFolder())
      {
          sTypeProperty = CnfgResource.getMessage("Label.navigationResource.Properties");

          TemplatedParameter tp = folder.getTemplatedParameter();
          if(tp != null)
          {
              sTPName = tp.getLabel();
          }
      }
      else
      {
          if(folder.getOpaque())
          {
              sTypeProperty = CnfgResource.getMessage("Label.navigationComponent.Properties");
          }
          else
          {
              sTypeProperty = CnfgResource.getMessage("Label.navigationGroup.Properties");
          }
      }
      
      if(sTPName == null)
      {
          Object[] args = {
            folder.getLabel(),
            sTypeProperty
          };

          // A String argument calls JLabel's setText, not the Folder overload.
          setText( CnfgResource.getMessage("Label.navigationPrefix", args) );
      }
      else
      {
          Object[] args = {
            folder.getLabel(),
            sTPName,
            sTypeProperty
          };

          setText( CnfgResource.getMessage("Label.navigationPrefixWithType",
            args));
      }
  }
}
