/*
 * A modal dialog that shows a wizard panel on top of the main frame, another dialog or a wizard
 * frame. Each constructor sets the sub-dialog and task flags, then builds the UI in initUI and
 * positions the dialog relative to its parent. Unless it is a task dialog, closing the window goes
 * through a handler that either finishes the wizard or asks the user to confirm. The wizard ends
 * through terminate, which records whether it finished and disposes the dialog; callers read isOK
 * once the modal dialog returns.
 */
package com.norbevia.crconfig;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class CnfgWizardDialog extends JDialog
{

	private CnfgWizardPanel	 m_panel;	
	private boolean m_bIsSubDialog = false;
	/**
	 * False until terminate(true) runs; isOK reports it after the dialog closes.
	 */
	private boolean m_bOK = false;
	private String m_sSubDialogAction;
	
	/**
	 * When true, initUI installs no closing handler, so the standard JDialog close behaviour
	 * applies.
	 */
	private boolean m_bIsTaskDialog = false;
	
	public CnfgWizardDialog(CRConfigFrame parent, CnfgWizard cw, boolean bIsTaskDialog)
	{
		super(parent, true);
		
		m_bIsSubDialog = false;
		m_bIsTaskDialog = bIsTaskDialog;
		
		initUI(cw);
		
		// make sure it is centered
		if (parent != null)
			setLocationRelativeTo(parent);
	}	
	
	public CnfgWizardDialog(JDialog parent, CnfgWizard cw, boolean bIsTaskDialog)
	{
		super(parent, true);

		m_bIsSubDialog = true;
		m_bIsTaskDialog = bIsTaskDialog;
		
		initUI(cw);
		
		// place it slightly offset from the parent
		if (parent != null)
		{
		    Point loc = parent.getLocationOnScreen();
		    // Offsets the dialog 30 pixels right and down from the parent; getLocationOnScreen
		    // needs the parent to be showing on screen.
		    setLocation(new Point((int)loc.getX()+ 30, (int)loc.getY()+ 30));
		}
	}
	
	/**
	 * This constructor never sets the task flag, so a dialog opened from a wizard frame always
	 * gets the confirm-on-close handler.
	 */
	public CnfgWizardDialog(CnfgWizardFrame parent, CnfgWizard cw)
	{
		super(parent, true);

		m_bIsSubDialog = true;
		
		initUI(cw);

		// place it slightly offset from the parent
		if (parent != null)
		{
		    Point loc = parent.getLocationOnScreen();
		    setLocation(new Point((int)loc.getX()+ 30, (int)loc.getY()+ 30));
		}
	}
	
	private void initUI(CnfgWizard cw)
	{
		getContentPane().setLayout(new BorderLayout());
		
		setResizable(true);
		
		// The mode name is compared ignoring case: "genwarwizard" selects the specialised panel,
		// and any other name gets the plain wizard panel.
		if (cw.getWizardModeName().equalsIgnoreCase("genwarwizard"))
		    m_panel = new CnfgGenWarWizardPanel(this, cw);   // CnfgGenWarWizard
		else
		    m_panel = new CnfgWizardPanel(this, cw);
		
		getContentPane().add(m_panel, BorderLayout.CENTER);

        // Packing after the panel is added lets the dialog size itself to the panel.
        CnfgUtils.pack(this);
	    
	    if (!m_bIsTaskDialog)
        {
            final String sWizardLabel = cw.getWizardLabel();
      
            // Closing the window does nothing by itself, so the listener below decides between
            // finishing and asking to quit.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            
            addWindowListener (
                    new WindowAdapter() 
                    {
                        public void windowClosing(WindowEvent evt)
                        {
                            if (m_panel.isFinishPage())
                            {
                                m_panel.finish();
                            }
                            else
                            {	                          
                                Object[] objMsgs = { new StringBuffer(
                                	CnfgResource.getMessage("Message.wizard.exit.notification")).append(
                                	             "\n").toString(), 
                                        CnfgResource.getMessage("Message.wizard.exit.resolution") };	                                                    
                                // default option is "No"; 0 means the user answered "Yes"
                                if (DialogMessage.showDialog(objMsgs, 
                                		sWizardLabel,
                                        DialogMessage.ICON_WARNING, 
                                        DialogMessage.OPTS_YESNO, 1) 
                             		   == 0)
                                    m_panel.terminate(false);
                             }
                       }
                    });
        }
	}
	
	public boolean isSubDialog()
	{
		return m_bIsSubDialog;
	}
	
	public boolean isOK()
	{
		return m_bOK;
	}
	
	public void refresh(CnfgWizardPage wp)
	{
        if (wp.isTemplatedPage()) 
        	setTitle(wp.getWizardTPageData().getLabel());
        else	
        	setTitle(wp.getWizardPageData().getLabel());
        
        m_panel.refresh(wp);
	}
	
	public void terminate(boolean bFinish)
	{	
		// Set before dispose so isOK already holds the outcome when the modal call returns.
		m_bOK = bFinish;
		dispose();
	}
	
	public void setSubDialogAction(String action)
	{
		m_sSubDialogAction = action;
	}
	
	public String getSubDialogAction()
	{
		return m_sSubDialogAction;
	}	
}
