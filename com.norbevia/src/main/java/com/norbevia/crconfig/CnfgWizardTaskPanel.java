package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CnfgActionEngine;
import com.norbevia.crconfig.data.ICnfgAction;
import com.norbevia.i18n.ui.I18NTextArea;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Progress page shown while a wizard action runs. The action engine reports each task's status
 * here, and the status is drawn as one labelled line per task.
 */
public class CnfgWizardTaskPanel extends CnfgWizardPanel implements ICnfgActionClient
{
   CnfgWizardDialog m_wizardDialog;
   CnfgWizardFrame m_wizardFrame;
    
   private CnfgActionEngine m_engine;
   private CnfgTaskFeedback m_feedback;
   
   // instance variables
   private ICnfgAction m_currentAction;
   private CnfgTaskLabel m_currentTask;
   private List m_taskList = new ArrayList();

   // gui objects 
   private JLabel m_icon;
   private JPanel m_detailsPanel;
   private I18NTextArea m_detailsView;
   private JPanel m_taskPanel;
   private Font m_normalFont = CRConfigFrame.getAdminFont();
   private Font m_boldFont = CRConfigFrame.getAdminBoldFont();
   private JLabel m_message;
   private boolean m_cancellable;
   private boolean m_bIsCancelled;
   private boolean m_bIsLastPage;
   
   /*
   * Constructor 
   */
   public CnfgWizardTaskPanel(CnfgWizardFrame parent, CnfgWizard cw)
   {
      super(parent, cw);
      initUI();
      
      //Show this panel in the wizard container
      parent.setContentPane(this);
   } 
   
  /*
   * Constructor 
   */
   public CnfgWizardTaskPanel(CnfgWizardDialog parent, CnfgWizard cw)
   {
      super(parent, cw);
      initUI();
      
      //Show this panel in the wizard container
      parent.setContentPane(this);
   } 
   
   /**
    * @see com.norbevia.crconfig.ICnfgActionClient#setEngine(CnfgActionEngine)
    */
   public void setEngine(CnfgActionEngine engine)
   {
      this.m_engine = engine;
   }
   
   /**
     * Set the wizard frame and dialog 
     */
   public void setWizardContainer(CnfgWizardFrame wizFrame, CnfgWizardDialog wizDialog)
   {
      m_wizardFrame = wizFrame;
      m_wizardDialog = wizDialog;
   }

    /**
     * Set the current page as a last page in the case 
     */
    public void setLast(boolean bIsLast)
    {
        m_bIsLastPage = bIsLast;
    }
   
   // initialize the UI layout of the dialog
   private void initUI()
   {
      // Replaces whatever the base panel put into the content area with the icon, message, task
      // list and details layout.
      this.m_contentPanel.removeAll();
      this.m_contentPanel.setLayout(new GridBagLayout());
     
      // provide whitespace to the icon and size it to the graphic size
      m_icon = new JLabel()
      {
         // Fixes the icon cell at 68 by 68, which is large enough for the graphic plus the
         // 10-pixel border on each side.
         public Dimension getPreferredSize()
         {
            return new Dimension(68, 68);
         }
      };
      m_icon.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
      this.m_contentPanel.add(m_icon, new GridBagConstraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));      
 
      // provide a heading label concerning save
      JLabel messageLabel = new JLabel( CnfgResource.getMessage("Label.DialogSave.message") );
      m_message = messageLabel;
      messageLabel.setBorder( new EmptyBorder( 10, 0, 10, 10 ) );
      this.m_contentPanel.add( messageLabel, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 10 ), 0, 0 ) );
      
      // provide the task display panel within which the task lines will be added
      m_taskPanel = new JPanel(new GridBagLayout());
      this.m_contentPanel.add(m_taskPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
      
      // provide a details panel 
      m_detailsPanel = new JPanel(new BorderLayout());
      m_detailsPanel.setVisible(true);
      m_detailsView = new I18NTextArea( 8, 0, CnfgResource.getLocale() );
      m_detailsView.setLineWrap(true);
      m_detailsView.setWrapStyleWord(true);
      m_detailsView.setEditable(false);
      JScrollPane detailsScrollPane = new JScrollPane( m_detailsView );
      m_detailsPanel.add( detailsScrollPane, BorderLayout.CENTER );
      this.m_contentPanel.add(m_detailsPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 50, 10, 10, 10 ),0,0));
      
      // handle closing of the window here instead of the default close operation
      m_parentDialog.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
      m_parentDialog.addWindowListener(
         new WindowAdapter()
         {
            public void windowClosing( WindowEvent e )
            {
               if(isFinishPage())
                  finish();
               else
                  actionCancel();
            }
         }
      );
   }
   
   /**
    * @see com.norbevia.crconfig.CnfgWizardPanel#begin()
    */
   public void begin()
   {
      // enable and disable buttons
      this.m_buttonNext.setEnabled(false);      
      this.m_buttonFinish.setEnabled(false);
      this.m_buttonBack.setEnabled(false);
      this.m_buttonCancel.setEnabled(true);
      if (!m_cancellable){
          this.m_buttonCancel.setEnabled(false);
      }

      // set icon to progress
      m_icon.setIcon((Icon)CnfgTaskLabel.getIconMap().get("progress.gif"));
      
      //hide the dialog
      if(m_wizardFrame != null)
         m_wizardFrame.setVisible(false);
      else if(m_wizardDialog != null)
         m_wizardDialog.setVisible(false);
      
      this.m_bIsCancelled = false;  
      // show progress panel
      m_parentDialog.show();
   }
   
   /**
    * @see com.norbevia.crconfig.CnfgWizardPanel#end()
    */
   public void end()
   {
      // After a cancel, the dialog is closed without reading the action status, and the flag is
      // cleared so that reuse starts fresh.
      if (m_bIsCancelled)
      {
         this.m_bIsCancelled = false;
         m_parentDialog.dispose();
         return;
      }
      
      // read the action status 
      int actionStatus = this.m_currentAction.getStatus();

      // updates the icon on success or failure and enables selected buttons
      if (CnfgActionEngine.TASK_STATUS_FAILED == actionStatus) 
      {
         m_icon.setIcon((Icon)CnfgTaskLabel.getIconMap().get("dialog.failed"));
         m_buttonNext.setEnabled(false);
         m_buttonBack.setEnabled(true);
      } 
      else 
      {
         m_icon.setIcon((Icon)CnfgTaskLabel.getIconMap().get("dialog.information"));
         m_buttonBack.setEnabled(false);
         m_buttonNext.setEnabled(true);
         
      }
      m_buttonCancel.setEnabled(true);
      
      // enable the finish button if on the last page of the wizard
      if (m_bIsLastPage) 
      {
         m_buttonFinish.setEnabled(true);
         m_buttonNext.setEnabled(false);
         m_buttonCancel.setEnabled(false);
      }
      else 
      {
         m_buttonFinish.setEnabled(false);
      }
      // When a failed action cannot be cancelled, Next stays disabled, even on the last page.
      if (!m_cancellable && CnfgActionEngine.TASK_STATUS_FAILED == actionStatus)
          m_buttonNext.setEnabled(false);

      updateUI();
      grabFocus();
   }
   
   /**
    * @see com.norbevia.crconfig.CnfgWizardPanel#cancel()
    */
   public void cancel()
   {
      this.m_bIsCancelled = true;
   }
 
   // find the tasklabel in the list 
   private CnfgTaskLabel findTaskLabel(ICnfgTask task)
   {
      CnfgTaskLabel tl;
      
      if (null != task)
      {
         for (int i = 0; i < m_taskList.size(); i++)
         {
            tl = (CnfgTaskLabel)m_taskList.get(i);
            if (task.equals(tl.m_task))
            {
               return tl;
            }
         }
      }
      
      return null;
   }
 
   /**
    * @see com.norbevia.crconfig.ICnfgActionClient#updateTaskStatus(ICnfgTask, int)
    */
   public void updateTaskStatus(ICnfgTask task, int status)
   {
      CnfgTaskLabel tl;
      
      tl = findTaskLabel(task);
      if (null != tl)
      {
         if (CnfgActionEngine.TASK_STATUS_FAILED == status)
         {
            tl.setIcon((Icon)CnfgTaskLabel.getIconMap().get("symbol_error.gif"));
            tl.setFont(m_normalFont);
            if (m_currentTask == tl)
            {
               m_currentTask = null;
            }
         }
         else if (CnfgActionEngine.TASK_STATUS_COMPLETED == status)
         {
            tl.setIcon((Icon)CnfgTaskLabel.getIconMap().get("symbol_success.gif"));
            tl.setFont(m_normalFont);
            if (m_currentTask == tl)
            {
               m_currentTask = null;
            }
         }
         else if (CnfgActionEngine.TASK_STATUS_CURRENT == status) 
         {
            tl.setIcon((Icon)CnfgTaskLabel.getIconMap().get("current.gif"));
            tl.setFont(m_boldFont);
            m_currentTask = tl;
         }
         else if (CnfgActionEngine.TASK_STATUS_CANCELLED == status) 
         {
            tl.setIcon((Icon)CnfgTaskLabel.getIconMap().get("cancelled.gif"));
            tl.setFont(m_boldFont);
            m_currentTask = tl;
         }
         else
         {
            tl.setIcon((Icon)CnfgTaskLabel.getIconMap().get("none.gif"));
            tl.setFont(m_normalFont);
            if (m_currentTask == tl)
            {
               m_currentTask = null;
            }
         }
      }
   }   
    
   void updateFonts()
   {
      this.m_normalFont = CRConfigFrame.getAdminFont();
      this.m_boldFont = CRConfigFrame.getAdminBoldFont();
      
      this.setFont(m_normalFont);
      this.m_message.setFont(m_normalFont);
      this.m_detailsView.setFont(m_normalFont);
      this.m_buttonCancel.setFont(m_normalFont);
      this.m_buttonBack.setFont(m_normalFont);
      this.m_buttonNext.setFont(m_normalFont);
      this.m_buttonFinish.setFont(m_normalFont);
   }   

   /**
    * @see com.norbevia.crconfig.ICnfgActionClient#initialize(ICnfgAction, ICnfgTask[])
    */
   public boolean initialize(ICnfgAction action, ICnfgTask[] tasks)
   {
      // clear existing task list and panel
      m_taskList.clear();
      m_taskPanel.removeAll();
      m_detailsView.setText(null);
      
      // create task label
      if (null != action)
      {
         CnfgTaskLabel tl;
         
         // store action for later frontend requirements 
         this.m_currentAction = action;
         
         // initialize the list and add components with gridbag constraints to 
         // provide for a list oriented ui 
         if (null != tasks)
         {
            for (int i = 0; i < tasks.length; i++)
            {
               // add the task to the list and the panel 
               tl = new CnfgTaskLabel(tasks[i]);
               m_taskList.add(tl);
               // Each task goes into its own grid row, in array order, so the grid row matches the
               // index in m_taskList.
               m_taskPanel.add(tl, new GridBagConstraints(0, i, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,0,0,0), 0, 0));
            }
            
            // refresh the panel 
            this.validate();
         }
      }
      
      return true;
   }
   
    /**
    * @see com.norbevia.crconfig.ICnfgActionClient#getFeedback()
    */
   public ICnfgFeedback getFeedback()
   {
      // One feedback object is created lazily and reused. Every call refreshes it with the current
      // task, the task list and the details view.
      if (null == m_feedback)
      {
         m_feedback = new CnfgTaskFeedback();
      }
      
      // set values from values cached in this class
      m_feedback.setValues(m_currentTask, (ArrayList)m_taskList, m_detailsView, null);
      
      return m_feedback;
   }   
     

   /**
    * @see com.norbevia.crconfig.ICnfgActionClient#setCancellable(boolean)
    */
   public void setCancellable(boolean cancellable)
   {
      this.m_cancellable = cancellable;
   }
   
   /**
    * @see com.norbevia.crconfig.CnfgWizardPanel#actionCancel()
    */
   public void actionCancel()
   {
      Object[] objMsgs = {new StringBuffer((CnfgResource.getMessage("Message.wizard.exit.notification"))).append("\n").toString(), (CnfgResource.getMessage("Message.wizard.exit.resolution"))};
      
      //If the cancellable flag is turned off, do nothing until the action has finished
      if (!m_cancellable && m_currentAction != null){
          if (m_currentAction.getStatus() <= CnfgActionEngine.TASK_STATUS_CURRENT)
             return;
      }
      //If the action is running, ask for confirmation to cancel the action
      else if(m_currentAction != null && (m_currentAction.getStatus() == CnfgActionEngine.TASK_STATUS_CURRENT)){
         if (m_bIsCancelled) //If the cancel button has been clicked already, do nothing
            return;
         else if (DialogMessage.showDialog(objMsgs, this.getWizard().getWizardLabel(), DialogMessage.ICON_WARNING, DialogMessage.OPTS_YESNO, 1) != 0)
            return;
         else{
            exit("cancelTask");
            this.m_buttonCancel.setEnabled(false);
            // The dialog stays open. end() then sees m_bIsCancelled, which the engine presumably
            // sets through cancel(), and disposes it.
            m_engine.cancel();
            return;
         }
      }
      
      if (DialogMessage.showDialog(objMsgs, this.getWizard().getWizardLabel(), DialogMessage.ICON_WARNING, DialogMessage.OPTS_YESNO, 1) != 0)
         return;
      else
         exit("cancel");
   } 
   
   // Exit the wizard with an action
   private void exit(String action)
   {
     if(m_wizardFrame != null)
         m_wizardFrame.setSubDialogAction(action.equals("cancelTask")?"cancel":action);
      else if(m_wizardDialog != null)
         m_wizardDialog.setSubDialogAction(action.equals("cancelTask")?"cancel":action);
      if (!action.equalsIgnoreCase("cancelTask"))
          m_parentDialog.dispose();
   }
   
   public void actionNext()
   {
      exit("next");
   }

    // Back
    public void actionBack()
   {
      exit("back");
   }
     
    // Finish 
    public void finish()
   {
      exit("finish");
   }   
   
}
