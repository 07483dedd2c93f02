/*
 * Keeps the frame's menu and toolbar actions, and the tree's right-click popup menu, in step with
 * what the user has selected or focused. Tree selection and tree focus lead to
 * processLogic(Folder), which rebuilds the popup only for a folder other than m_currentFolder and
 * otherwise just refreshes which shared actions are enabled. Table selection and table focus lead
 * to processLogic(Parameter), which only toggles enablement. Every path writes to actions and
 * menus owned by the CRConfigFrame passed in, so the frame must have built them before events
 * arrive.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CnfgAction;
import com.norbevia.crconfig.data.CnfgActionOld;
import com.norbevia.crconfig.data.CnfgNodeDeletedEvent;
import com.norbevia.crconfig.data.CnfgNodeDeletedListener;
import com.norbevia.crconfig.data.CnfgNodeInsertedEvent;
import com.norbevia.crconfig.data.CnfgNodeInsertedListener;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.Folder;
import com.norbevia.crconfig.data.Parameter;
import com.norbevia.crconfig.data.ServiceFolder;
import com.norbevia.crconfig.data.ServiceManager;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class MenuToolbarLogicListener implements
  ListSelectionListener,
  TreeSelectionListener,
  FocusListener,
  CnfgNodeInsertedListener,
  CnfgNodeDeletedListener
{
  private CRConfigFrame m_parent;
  /**
   * Used to map a selected row index to its Parameter.
   */
  private CnfgTable m_table;
  private CnfgTableModel m_tableModel;
  
  /**
   * Folder whose popup was last built, compared by reference so reselecting the same Folder object
   * skips the rebuild. Table handling never changes it, so returning to the tree on the same
   * folder only refreshes enablement.
   */
  Folder m_currentFolder = null;

  /**
   * Reads the table and model from the frame's own fields, which must already be assigned when
   * this runs.
   */
  public MenuToolbarLogicListener(CRConfigFrame parent)
  {
    m_parent = parent;
    m_table = parent.cCnfgTable;
    m_tableModel = parent.cCnfgTableModel ;
  }

  public MenuToolbarLogicListener(CRConfigFrame parent, CnfgTable table, CnfgTableModel tableModel)
  {
    m_parent = parent;
    m_table = table;
    m_tableModel = tableModel;
  }
  
  /*
   * TreeSelectionListener implementation.
   */
  public synchronized void valueChanged(TreeSelectionEvent e)
  {
      // Reads the selection from the frame's tree rather than the event; a null path, as when the
      // selection is cleared, changes nothing.
      if(m_parent.cCnfgTree.getSelectionPath() != null)
      {
          DefaultMutableTreeNode cNode = (DefaultMutableTreeNode)(m_parent.cCnfgTree.getSelectionPath()).getLastPathComponent();
          // Every tree node's user object must be a Folder or this cast throws.
          Folder f = (Folder)cNode.getUserObject();

          processLogic(f);          
      }
  }
  
  private void processLogic(Folder f)
  {
      // A newly selected folder gets its popup rebuilt from scratch by a builder chosen by kind:
      // no parent means root, then instance folder, then any other folder.
      if(m_currentFolder != f)
      {
          if(f.getParent() == null)
          {
              setRootOptions();
          }
          else if(f.isInstanceFolder())
          {
              setInstanceFolderOptions( f );
          }
          else
          {
              setFolderOptions(f);
          }
          m_currentFolder = f;
      }
      else
      {
          // Same folder again: the popup stays as built and only enablement is recomputed, passing
          // false so no items are added twice.
          boolean bIsServiceFolder = false;
          setActionTestOption(f, false);
          
          if(f.getParent() == null)
          {
              resetRootOptions();
          }
          else if(f.isInstanceFolder())
          {
              bIsServiceFolder = setUserDefinedActions(f, false);
              resetInstanceFolderOptions(!bIsServiceFolder);
          }
          else
          {
              bIsServiceFolder = setUserDefinedActions(f, false);
              resetFolderOptions(!bIsServiceFolder);
          }
      }
  }
  
  private void resetRootOptions()
  {
      m_parent.m_actionFileSave.setEnabled(true);
      m_parent.m_actionEditRename.setEnabled(false);
      m_parent.m_actionEditDelete.setEnabled(false);
      m_parent.m_actionEditResetToDefault.setEnabled(true);
      m_parent.updateRunningActions();
  }

  /**
   * Instance folders are the only kind that enable rename and delete. With bUpdateRunningOptions
   * false the frame's updateRunningActions is not called, leaving the start, stop and restart
   * states that setUserDefinedActions took from ServiceFolder.isRunning.
   */
  private void resetInstanceFolderOptions(boolean bUpdateRunningOptions)
  {
      m_parent.m_actionFileSave.setEnabled(true);
      m_parent.m_actionEditRename.setEnabled(true);
      m_parent.m_actionEditDelete.setEnabled(true);
      m_parent.m_actionEditResetToDefault.setEnabled(true);
      
      if(bUpdateRunningOptions)
          m_parent.updateRunningActions();
  }

  private void resetFolderOptions( boolean bUpdateRunningOptions)
  {
      m_parent.m_actionFileSave.setEnabled(true);
      m_parent.m_actionEditRename.setEnabled(false);
      m_parent.m_actionEditDelete.setEnabled(false);
      m_parent.m_actionEditResetToDefault.setEnabled(true);
      
      if(bUpdateRunningOptions)
          m_parent.updateRunningActions();
  }
  
  /**
   * Root popup: start, stop and restart only when BTSV is installed or other services are, then
   * reset to default, then a test item if the root has test actions.
   */
  private void setRootOptions()
  {
      // Setup tree mouse-clicked popup menu
      m_parent.treePopupMenu.removeAll();

      if( DataManager.getInstance().isBTSVInstalled() || ServiceManager.hasOtherServicesInstalled())
      {
          CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, CnfgResource.getMessage("Menu.actions.start.no.mnemonic"), false, m_parent.m_actionActionsStart);
          CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, CnfgResource.getMessage("Menu.actions.stop.no.mnemonic"), false, m_parent.m_actionActionsStop);
          CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, CnfgResource.getMessage("Menu.actions.restart.no.mnemonic"), false, m_parent.m_actionActionsRestart);
          m_parent.treePopupMenu.addSeparator();
      }

      CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, CnfgResource.getMessage("Menu.edit.resetToDefault.no.mnemonic"), false, m_parent.m_actionEditResetToDefault);
      
      // The test option uses the folder found under the name root, not a passed folder.
      Folder f = DataManager.getInstance().findFolder("root", false);
      setActionTestOption(f, true);
      
      resetRootOptions();
  }

  /**
   * Popup order: reset, separator, the New submenu only when templates exist, rename, delete, test
   * item, then a separator and the folder's own actions when it has any.
   */
  private void setInstanceFolderOptions(Folder f)
  {
      // Setup tree mouse-clicked popup menu
      m_parent.treePopupMenu.removeAll();
      
      CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, CnfgResource.getMessage("Menu.edit.resetToDefault.no.mnemonic"), false, m_parent.m_actionEditResetToDefault);
      m_parent.treePopupMenu.addSeparator();
      if(!f.getAvailableTemplates().isEmpty())
      {
          m_parent.treePopupMenu.add(m_parent.m_menuEditNew_popup);
      }
      CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, CnfgResource.getMessage("Menu.edit.rename.no.mnemonic"), false, m_parent.m_actionEditRename);
      CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, CnfgResource.getMessage("Menu.edit.delete.no.mnemonic"), false, m_parent.m_actionEditDelete);
      
      setActionTestOption(f, true);

      if(f.getActions().size() > 0 )
          m_parent.treePopupMenu.addSeparator();

      boolean isServiceFolder = setUserDefinedActions(f, true);
      
      resetInstanceFolderOptions(!isServiceFolder);
  }
  
  private void setFolderOptions( Folder f)
  {
      // Opaque folders get reset plus, when templates exist, a separator and the New submenu;
      // other folders get reset alone.
      if(f.getOpaque() == true)
      {
          m_parent.treePopupMenu.removeAll();

          CnfgMenu.addMenuItem(m_parent.treePopupMenu, null,
            CnfgResource.getMessage("Menu.edit.resetToDefault.no.mnemonic"), false,
            m_parent.m_actionEditResetToDefault);

          if(!f.getAvailableTemplates().isEmpty())
          {
              m_parent.treePopupMenu.addSeparator();
              m_parent.treePopupMenu.add(m_parent.m_menuEditNew_popup);
          }
      }
      else {
          m_parent.treePopupMenu.removeAll();
          CnfgMenu.addMenuItem(m_parent.treePopupMenu,
            null,
            CnfgResource.getMessage("Menu.edit.resetToDefault.no.mnemonic"), false,
            m_parent.m_actionEditResetToDefault);
      }

      setActionTestOption(f, true);
      if(f.getActions().size() > 0 )
          m_parent.treePopupMenu.addSeparator();

      boolean bIsServiceFolder = setUserDefinedActions(f, true);
      resetFolderOptions(!bIsServiceFolder);
  }
  
  /**
   * Walks the folder's actions, skipping silent ones, and returns whether the folder's class is
   * exactly ServiceFolder, so subclasses give false. With bAddMenuItem false it only updates
   * enablement and adds nothing to the popup.
   */
  private boolean setUserDefinedActions(Folder f, boolean bAddMenuItem)
  {
      boolean bIsServiceFolder = f.getClass() == ServiceFolder.class;
      
      List alist = f.getActions();
      for(int i=0 ; i < alist.size(); i++)
      {
          CnfgActionOld action = (CnfgActionOld)alist.get(i);
          if( action.isSilent() == false)
          {
              if(bIsServiceFolder)
              {
                  // In a service folder, actions named start, stop or restart in any case map onto
                  // the frame's shared actions. Start is enabled only while stopped, stop and
                  // restart only while running: a running service gives start off, stop and
                  // restart on.
                  if(action.getName().equalsIgnoreCase("start"))
                  {
                      boolean isEnabled = !(( ServiceFolder)f).isRunning();
                      
                      if(bAddMenuItem)
                      {
                          String sLabel = "";
                          // Type cnfg uses the built-in localized label; any other type shows the
                          // action's own label.
                          if( action.getType().equalsIgnoreCase("cnfg") )
                          {
                              sLabel = CnfgResource.getMessage("Menu.actions.start.no.mnemonic");
                          }
                          else
                          {
                              sLabel = action.getLabel();
                          }
                          CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, sLabel, false, m_parent.m_actionActionsStart);
                      }
                      m_parent.m_actionActionsStart.setEnabled(isEnabled);
                  }
                  else if(action.getName().equalsIgnoreCase("stop"))
                  {
                      boolean isEnabled = (( ServiceFolder)f).isRunning();
                      if(bAddMenuItem)
                      {
                          String sLabel = "";
                          if( action.getType().equalsIgnoreCase("cnfg") )
                          {
                              sLabel = CnfgResource.getMessage("Menu.actions.stop.no.mnemonic");
                          }
                          else
                          {
                              sLabel = action.getLabel();
                          }
                          CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, sLabel, false, m_parent.m_actionActionsStop);
                      }
                      m_parent.m_actionActionsStop.setEnabled(isEnabled);
                  }
                  else if(action.getName().equalsIgnoreCase("restart"))
                  {
                      boolean isEnabled = (( ServiceFolder)f).isRunning();
                      if(bAddMenuItem)
                      {
                          String sLabel = "";
                          if( action.getType().equalsIgnoreCase("cnfg"))
                          {
                              sLabel = CnfgResource.getMessage("Menu.actions.restart.no.mnemonic");
                          }
                          else
                          {
                              sLabel = action.getLabel();
                          }
                          CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, sLabel, false, m_parent.m_actionActionsRestart);
                      }
                      m_parent.m_actionActionsRestart.setEnabled(isEnabled);
                  }
                  else
                  {
                      if(bAddMenuItem)
                      {
                          // Any other action gets a fresh Swing action that hands the frame a
                          // CnfgAction whose tasks are built from this action only when the item
                          // is clicked.
                          CnfgSwingAction cAction = new CnfgSwingAction("action")
                          {
                               public void actionPerformed(ActionEvent e)
                              {
                                   m_parent.runAction(new CnfgAction()
                                  {
                                       
                                       @Override
                                       public ICnfgTask[] getTasks()
                                      {
                                           return action.getTasks(null, new CnfgTaskFeedback());
                                      }
                                  });
                              }
                          };

                          CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, action.getLabel(),
                            true, cAction);
                      }
                  }
              }
              else
              {
                  // Outside service folders every non-silent action becomes its own popup item,
                  // with no enablement tracking.
                  if(bAddMenuItem)
                  {
                      CnfgSwingAction cAction = new CnfgSwingAction("action")
                      {
                          public void actionPerformed(ActionEvent e)
                          {
                              m_parent.runAction(new CnfgAction()
                              {
                                  @Override
                                  public ICnfgTask[] getTasks()
                                  {
                                      return action.getTasks(null, new CnfgTaskFeedback());
                                  }
                              });
                          }
                      };

                      CnfgMenu.addMenuItem(m_parent.treePopupMenu, null, action.getLabel(), true, cAction);
                  }
              }
          }
      }
      
      return bIsServiceFolder;
  }

  private void setActionTestOption(Folder f, boolean bAdd)
  {
      // The frame's test action is enabled exactly when the folder has test actions; with bAdd
      // true a popup item calling runTestAction for this folder is appended too.
      List list = f.getTestActions();
      if(0 < list.size())
      {
          if(bAdd)
          {
              CnfgSwingAction cAction = new CnfgSwingAction("XXX")
              {
                  public void actionPerformed(ActionEvent e)
                  {
                      m_parent.runTestAction(f);
                  }
              };

              CnfgMenu.addMenuItem(m_parent.treePopupMenu, null,
                CnfgResource.getMessage("Message.actiontest.actionlabel"),
                true, cAction);
          }
          m_parent.m_actionActionsTest.setEnabled(true);
      }
      else
      {
          m_parent.m_actionActionsTest.setEnabled(false);
      }
  }
  /*
   * ListSelectionListener implementation.
   */
  public void valueChanged(ListSelectionEvent e)
  {
    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
    // Returns -1 when nothing is selected, so an empty selection changes nothing; with several
    // rows selected the lowest drives the logic.
    int idx = lsm.getMinSelectionIndex();

    if ( idx != -1 )
    {
      Parameter parm = m_tableModel.getItem(idx);
      if ( parm != null )
      {
        processLogic( parm );
      }
    }
  }

  private void processLogic(Parameter parm)
  {
    // For a table row save is on and rename, delete and test are off. Reset to default is on only
    // when the parameter has a default and differs from it: hasDefault true with isDefault false
    // enables it; no default, or a value at its default, disables it.
    m_parent.m_actionFileSave.setEnabled(true);
    m_parent.m_actionEditRename.setEnabled(false);
    m_parent.m_actionEditDelete.setEnabled(false);
    m_parent.m_actionActionsTest.setEnabled(false);
    
    if( parm.hasDefault() )
    {
      if( parm.isDefault() )
      {
        m_parent.m_actionEditResetToDefault.setEnabled( false );
      }
      else
      {
        m_parent.m_actionEditResetToDefault.setEnabled( true );
      }
    }
    else
    {
      m_parent.m_actionEditResetToDefault.setEnabled( false );
    }
  }

  /*
   * FocusListener implementation.
   */
  public void focusGained(FocusEvent focusEvent)
  {
    // Replays the focused component's selection logic so the shared actions match it when focus
    // moves between tree and table.
    Object obj = focusEvent.getSource();
    if ( obj != null )
    {
      // Exact class comparison, so subclasses of CnfgTree or CnfgTable are ignored.
      if ( obj.getClass() == CnfgTree.class )
      {
        if(m_parent.cCnfgTree.getSelectionPath() != null)
        {
            DefaultMutableTreeNode cNode = (DefaultMutableTreeNode)(m_parent.cCnfgTree.getSelectionPath()).getLastPathComponent();
            Folder f = (Folder)cNode.getUserObject();
            processLogic(f);
        }
      }
      else if ( obj.getClass() == CnfgTable.class )
      {
        // Uses the table given to the constructor, with the same -1 and null guards as the list
        // listener.
        int row =   m_table.getSelectionModel().getMinSelectionIndex();
        if ( row != -1 )
        {
          Parameter parm = m_tableModel.getItem( row );
          if ( parm != null )
          {
            processLogic( parm );
          }
        }
      }
    }
  }

  public void focusLost(FocusEvent focusEvent)
  {
  }

  public void nodeInserted(CnfgNodeInsertedEvent e)
  {
  }

  public void nodeDeleted(CnfgNodeDeletedEvent e)
  {
  }
}
