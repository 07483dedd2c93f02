/*
 * A top-level window that runs a wizard on its own and ends the program when the wizard ends. The
 * constructor only sets up fonts; loadData must then reload the wizard data, build the panel and
 * install the close handling. Closing the window finishes the wizard on its finish page and
 * otherwise asks for confirmation before terminating. terminate disposes the window, clears the
 * temp directory and exits the program.
 */
package com.norbevia.crconfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * 
 * This class handles the creation of the configuration wizard window.
 *
 */
public class CnfgWizardFrame extends JFrame
{
	/**
	 * Stays empty until loadData runs; used as the title of the quit confirmation.
	 */
	private String 	m_sWizardLabel = "";
	/**
	 * Null until generateUI runs, so refresh and the closing handler depend on loadData having
	 * been called.
	 */
	private CnfgWizardPanel	 m_panel;
	
	// should be big enough to display the right panel.
	private static final int MIN_WIDTH = 500;
	/**
	 * Together with MIN_WIDTH this is the fixed starting size set in generateUI; nothing here
	 * enforces it as a minimum.
	 */
	private static final int MIN_HEIGHT = 510;
        
	private String m_sSubDialogAction;
	
    /**
     * 
     * Noargs constructor for this class.
     *
     */
    public CnfgWizardFrame()
    {
        // Fonts are set before any UI is built so the panel created later picks them up.
        setupFonts();
    }    
	
	public void loadData(CnfgWizard cw)
	{
                
		// Reload the CnfgWizard file. Just in case it has not been loaded.
		cw.reloadData();
		// Now generate the UI.
		generateUI(cw);
		// Must follow generateUI, because that is where m_panel is created.
		m_panel.setButtonFont(CRConfigFrame.getAdminFont());
   	
		m_sWizardLabel = cw.getWizardLabel();
	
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
                            Object[] objMsgs = { new StringBuffer(CnfgResource.getMessage(
                                    "Message.wizard.exit.notification")).append("\n").toString(),
                                CnfgResource.getMessage("Message.wizard.exit.resolution") };	                                                    
                            // default option is "No"; 0 means the user answered "Yes"
                            if (DialogMessage.showDialog(objMsgs, 
                            		m_sWizardLabel,
                                    DialogMessage.ICON_WARNING, 
                                    DialogMessage.OPTS_YESNO, 1) 
                             		   == 0)
                                    m_panel.terminate(false);
                        }
                   }
                });         
	}
	
	
	private void setupFonts()
	{
	    CRConfigFrame.getInstance().setDefaultFont(true);
	    
	    // now update the aspect defaults
	    Font defaultFont = CRConfigFrame.getAdminFont();
	    // The button and bold fonts are both set to the admin font before the UI defaults are
	    // refreshed, so that all three match.
	    CRConfigFrame.getInstance().setAdminButtonFont(defaultFont);
	    CRConfigFrame.getInstance().setAdminBoldFont(defaultFont);
	    CRConfigFrame.getInstance().updateUIDefaults();
	    
	    // need to reset the fonts for the wizard dialogs
	    DialogMessage.updateFont(defaultFont);
	    
	    CRConfigFrame.getInstance().setControlHeight(defaultFont);
	}
	
	private void generateUI(CnfgWizard cw)
	{
		getContentPane().setLayout(new BorderLayout());
		setResizable(true);
    	// Windows gets one icon file and other platforms get a 32-pixel variant.
    	setIconImage(CnfgImageLoader.loadImage(CnfgUtils.isWindowsPlatform() ?
    			"appl_server_cnfg_wizard.gif" : "appl_server_cnfg_wizard_32.gif")); //$NON-NLS-1$ $NON-NLS-2$
		
		if (cw.getWizardModeName().equalsIgnoreCase("genwarwizard"))
		    m_panel = new CnfgGenWarWizardPanel(this, cw);   // CnfgGenWarWizard
		else
		    m_panel = new CnfgWizardPanel(this, cw);
		
		getContentPane().add(m_panel, BorderLayout.CENTER);
	    setSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
	        
        Dimension dim = getSize();
        Dimension bounds = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window on screen: on a 1920x1080 screen the 500x510 window lands at (710,
        // 285).
        setLocation(new Point((bounds.width - dim.width) / 2, (bounds.height - dim.height) / 2));
		validate();
	}
	
	public void refresh(CnfgWizardPage wp)
	{
        if (wp.isTemplatedPage()) 
        	setTitle(wp.getWizardTPageData().getLabel());
        else	
        	setTitle(wp.getWizardPageData().getLabel());
        
        m_panel.refresh(wp);
	}	
	
	/**
	 * Ends the whole process: dispose first, then clear the temp directory, then exit with code 0.
	 */
	public void terminate()
	{	
		// dispose the frame
		dispose();
		

		// final clean up - delete the temp directory
		CRConfigFrame.getInstance().cleanTempDir();		
		
		// exit the program
		CRConfigFrame.getInstance().exit(0);
		 		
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
