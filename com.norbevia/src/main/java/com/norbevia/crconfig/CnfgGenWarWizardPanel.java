/*
 * Lets a user choose, on a welcome page, which of the disp, gateway and dsnet outputs to generate,
 * then set each one's file type, location and context root on its own page. refresh binds the
 * Swing components of the page being shown into fields, looking each one up by parameter name.
 * itemStateChanged keeps related checkboxes in step and turns Next on or off. actionPerformed
 * reacts to the file-type radio buttons by setting default locations and browse filters.
 * actionNext adds the archive extension to the location, rejects a location already used by an
 * earlier page, and asks before overwriting an existing file. The fields carry state between
 * pages, and a refresh of the welcome page clears the per-page fields.
 */
package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.data.PathParameter;
import com.norbevia.crconfig.data.WizardPageData;
import com.norbevia.crconfig.data.WizardParameterData;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public class CnfgGenWarWizardPanel extends CnfgWizardPanel implements
		ItemListener
{

	/**
	 * Compared with the current page's data name to decide which page's rules apply.
	 */
	static public final String WELCOME_PAGE_NAME = "welcome";
	static public final String DISP_PAGE_NAME = "dispatcher";
	static public final String GATEWAY_PAGE_NAME = "gateway";
	static public final String DSNET_PAGE_NAME = "dsnet";
	
	/**
	 * These values also appear at the end of radio-button action commands, which actionPerformed
	 * tests with endsWith, and the literals "disp", "gateway" and "dsnet" prefixed to "_filetype",
	 * "_location" and "_contextroot" match them.
	 */
	static public final String DISP_PARAM_NAME = "disp";
	static public final String GATEWAY_PARAM_NAME = "gateway";
	static public final String DSNET_PARAM_NAME = "dsnet";
	
	static public final String INCLUDEWEB_PARAM_NAME = "webcontent";
	static public final String INCLUDEDOCSAMPLES_PARAM_NAME = "docsamples";
	static public final String INCLUDEGATDOCSAMPLES_PARAM_NAME = "gatdocsamples";

	static public final String FILETYPE_PARAM_NAME = "filetype";
	static public final String LOCATION_PARAM_NAME = "location";
	static public final String CONTEXTROOT_PARAM_NAME = "contextroot";

	/**
	 * Radio-button action commands start with one of these. For example, a command starting
	 * "2_war" and ending "gateway" selects a WAR file for the gateway page.
	 */
	static public final String EAR_OPTION_NAME = "1_ear";
	static public final String WAR_OPTION_NAME = "2_war";
	static public final String EXPAND_OPTION_NAME = "3_expand";

	static public final String APPSERVER_PARAM_NAME = "appservertype";


	/**
	 * Checkbox fields are bound by refresh from the page's parameter components and stay null
	 * until a page that holds that parameter has been refreshed.
	 */
	JCheckBox m_dispFileCB;
	JCheckBox m_servletGatewayFileCB;
	JCheckBox m_includeWebcontentCB;
	JCheckBox m_includeDOCSamplesCB;
	JCheckBox m_includeGATDOCSamplesCB;
    
	JCheckBox m_dsnetFileCB;
	
	ButtonGroup m_appServerTypeBG;

	ButtonGroup m_dispFileTypeBG;
	EditorPathParameter m_dispLocationPathEditor;
	CnfgField m_dispContextRootField;

	ButtonGroup m_servletFileTypeBG;
	EditorPathParameter m_servletLocationPathEditor;
	CnfgField m_servletContextRootField;

	ButtonGroup m_dsnetFileTypeBG;
	EditorPathParameter m_dsnetLocationPathEditor;
	
	/**
	 * Location parameter of the most recently refreshed page that has a location; actionPerformed
	 * and actionNext change or read its PathParameter. The welcome-page reset does not clear it.
	 */
	WizardParameterData m_locationParam;
	
	public CnfgGenWarWizardPanel(CnfgWizardFrame parent, CnfgWizard cw)
	{
		super(parent, cw);
	}
	public CnfgGenWarWizardPanel(CnfgWizardDialog parent, CnfgWizard cw)
	{
		super (parent, cw);
		
	}


	/* (non-Javadoc)
	 * @see com.norbevia.crconfig.CnfgWizardPanel#refresh(com.norbevia.crconfig.CnfgWizardPage)
	 */
	@SuppressWarnings("unchecked")
	public void refresh(CnfgWizardPage wp)
	{
		super.refresh(wp);
		
		ArrayList paramList =  wp.getWizardPageData().getWizardParamList();

		WizardParameterData wParam;

		// Matching is by parameter name, so list order matters: a page's filetype group must come
		// before its location and contextroot entries, or setFileFilters and the context-root
		// check see a null or stale group from another visit.
		for (int i = 0; i < paramList.size(); i++)
		{
			wParam = (WizardParameterData)paramList.get(i);
			if ( wParam.getParam().getName().equals(DISP_PARAM_NAME) )
			{
				m_dispFileCB = (JCheckBox) wParam.getComponent();
				// A disabled parameter forces its checkbox both unchecked and non-editable, so it
				// never counts as a chosen output below.
				if ( wParam.getParam().getDisabled() && m_dispFileCB != null )
				{
					m_dispFileCB.setEnabled(false);
					m_dispFileCB.setSelected(false);
				}
			}
			else if ( wParam.getParam().getName().equals(GATEWAY_PARAM_NAME) )
			{
				m_servletGatewayFileCB = (JCheckBox) wParam.getComponent();
				if ( wParam.getParam().getDisabled() && m_servletGatewayFileCB != null )
				{
					m_servletGatewayFileCB.setEnabled(false);
					m_servletGatewayFileCB.setSelected(false);
				}
			}
			else if ( wParam.getParam().getName().equals(DSNET_PARAM_NAME) )
			{
				m_dsnetFileCB = (JCheckBox) wParam.getComponent();
				if ( wParam.getParam().getDisabled() && m_dsnetFileCB != null)
				{
					m_dsnetFileCB.setEnabled(false);
					m_dsnetFileCB.setSelected(false);
				}
			}
			else if ( wParam.getParam().getName().equals(INCLUDEWEB_PARAM_NAME) )
			{
				m_includeWebcontentCB = (JCheckBox) wParam.getComponent();
				if ( wParam.getParam().getDisabled() && m_includeWebcontentCB != null)
				{
					m_includeWebcontentCB.setEnabled(false);
					m_includeWebcontentCB.setSelected(false);
				}
			}
			else if ( wParam.getParam().getName().equals(INCLUDEDOCSAMPLES_PARAM_NAME) )
			{
				m_includeDOCSamplesCB = (JCheckBox) wParam.getComponent();
				if ( wParam.getParam().getDisabled() && m_includeDOCSamplesCB != null)
				{
					m_includeDOCSamplesCB.setEnabled(false);
					m_includeDOCSamplesCB.setSelected(false);
				}
			}
			else if ( wParam.getParam().getName().equals(INCLUDEGATDOCSAMPLES_PARAM_NAME) )
			{
				m_includeGATDOCSamplesCB = (JCheckBox) wParam.getComponent();
				if ( wParam.getParam().getDisabled() && m_includeGATDOCSamplesCB != null)
				{
					m_includeGATDOCSamplesCB.setEnabled(false);
					m_includeGATDOCSamplesCB.setSelected(false);
				}
			}
			else if ( wParam.getParam().getName().equals("disp" + "_" + FILETYPE_PARAM_NAME) )
			{
				m_dispFileTypeBG = (ButtonGroup) wParam.getComponent();
			}
			else if ( wParam.getParam().getName().equals("disp" + "_" + LOCATION_PARAM_NAME) )
			{
				m_dispLocationPathEditor = (EditorPathParameter) wParam.getComponent();
				m_locationParam = wParam;
				setFileFilters(m_dispFileTypeBG, (PathParameter)wParam.getParam());
			}
			else if ( wParam.getParam().getName().equals("disp" + "_" + CONTEXTROOT_PARAM_NAME) )
			{
				m_dispContextRootField = (CnfgField) wParam.getComponent();
				// The context-root row, meaning the field's parent container, is shown only when
				// the selected file type's action command starts with "1_ear".
				if ( m_dispFileTypeBG != null && !m_dispFileTypeBG.getSelection().getActionCommand().startsWith(EAR_OPTION_NAME) )
					m_dispContextRootField.getParent().setVisible(false);
			}
			else if ( wParam.getParam().getName().equals("gateway" + "_" + FILETYPE_PARAM_NAME) )
			{
				m_servletFileTypeBG = (ButtonGroup) wParam.getComponent();
			}
			else if ( wParam.getParam().getName().equals("gateway" + "_" + LOCATION_PARAM_NAME) )
			{
				m_servletLocationPathEditor = (EditorPathParameter) wParam.getComponent();
				m_locationParam = wParam;
				setFileFilters(m_servletFileTypeBG, (PathParameter)wParam.getParam());
			}
			else if ( wParam.getParam().getName().equals("gateway" + "_" + CONTEXTROOT_PARAM_NAME) )
			{
				m_servletContextRootField = (CnfgField) wParam.getComponent();
				if ( m_servletFileTypeBG != null && !m_servletFileTypeBG.getSelection().getActionCommand().startsWith(EAR_OPTION_NAME) )
					m_servletContextRootField.getParent().setVisible(false);
			}
			else if ( wParam.getParam().getName().equals("dsnet" + "_" + FILETYPE_PARAM_NAME) )
			{
				m_dsnetFileTypeBG = (ButtonGroup) wParam.getComponent();
			}
			else if ( wParam.getParam().getName().equals("dsnet" + "_" + LOCATION_PARAM_NAME) )
			{
				m_dsnetLocationPathEditor = (EditorPathParameter) wParam.getComponent();
				m_locationParam = wParam;
				setFileFilters(m_dsnetFileTypeBG, (PathParameter)wParam.getParam());
			}
			else if ( wParam.getParam().getName().equals(APPSERVER_PARAM_NAME) )
			{
				m_appServerTypeBG = (ButtonGroup) wParam.getComponent();
			
			}

		}
		
		// Steps for the welcome page only. If disp cannot be chosen, gateway is checked instead,
		// or dsnet if gateway cannot be chosen either, so that one available output starts
		// selected.
		if ( wp.getWizardPageData().getName().equals(CnfgGenWarWizardPanel.WELCOME_PAGE_NAME))
		{
			if ( m_dispFileCB == null || !m_dispFileCB.isEnabled() )
			{
				if ( m_servletGatewayFileCB != null && m_servletGatewayFileCB.isEnabled() )
					m_servletGatewayFileCB.setSelected(true);
				else if ( m_dsnetFileCB != null && m_dsnetFileCB.isEnabled() )
						m_dsnetFileCB.setSelected(true);
			}
			// An output counts as off when its checkbox is absent, disabled or unchecked, since
			// getSelectedObjects returns null for an unchecked box. Next is disabled only when all
			// three are off.
			boolean bDispDisabled = (m_dispFileCB == null ||
					(m_dispFileCB != null && (!m_dispFileCB.isEnabled() || m_dispFileCB.getSelectedObjects() == null) ) );
			boolean bGatewayDisabled = (m_servletGatewayFileCB == null || 
				(m_servletGatewayFileCB != null && (!m_servletGatewayFileCB.isEnabled() || m_servletGatewayFileCB.getSelectedObjects() == null) ) );
			boolean bDSNETDisabled = (m_dsnetFileCB == null ||
					(m_dsnetFileCB != null && (!m_dsnetFileCB.isEnabled() || m_dsnetFileCB.getSelectedObjects() == null) ) );
			if ( bDispDisabled && bGatewayDisabled && bDSNETDisabled )
				m_buttonNext.setEnabled(false);
			
			// These per-page fields are dropped so later pages bind them afresh. Until the disp
			// page is refreshed again, actionNext on a later page has no disp path to compare
			// against.
			m_appServerTypeBG = null;
			m_dispFileTypeBG = null;
			m_dispLocationPathEditor = null;
			m_dispContextRootField = null;
			
			m_servletFileTypeBG = null;
			m_servletLocationPathEditor = null;
			m_servletContextRootField = null;

			m_dsnetFileTypeBG = null;
			m_dsnetLocationPathEditor = null;
		}
		
	}

	/**
	 * Limits the location browser to "ear" or "war" according to the group's selected action
	 * command, with a label from the resources. With no group, or any other option such as
	 * "3_expand", the filter is cleared.
	 */
	private void setFileFilters(ButtonGroup fileTypeBG, PathParameter param)
	{
		ArrayList lExt = new ArrayList();
		if (fileTypeBG != null && fileTypeBG.getSelection().getActionCommand().startsWith(CnfgGenWarWizardPanel.EAR_OPTION_NAME))
		{
			lExt.add("ear");
			param.setFileFilterExt(lExt, CnfgResource.getMessage("Label.DialogGenWarWizard.EAR"));
		}
		else if (fileTypeBG != null && fileTypeBG.getSelection().getActionCommand().startsWith(CnfgGenWarWizardPanel.WAR_OPTION_NAME))
		{
			lExt.add("war");
			param.setFileFilterExt(lExt, CnfgResource.getMessage("Label.DialogGenWarWizard.WAR"));
		}
		else {
			// no archive file type selected: clear the file filter
			param.setFileFilterExt(null,null);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// Reacts only on the welcome page. Because setSelected fires a new item event only when
		// the state actually changes, the linked updates below cascade once and then stop.
		super.itemStateChanged(e);
		Object source = e.getItemSelectable(); 
		WizardPageData wpd = getWizard().getCurrentWizardPage().getWizardPageData();
		if ( wpd.getName().equals(WELCOME_PAGE_NAME) )
		{
			// Any newly checked box enables Next. The check at the end of this method may turn it
			// off again.
			if ( e.getStateChange() == ItemEvent.SELECTED )
				m_buttonNext.setEnabled(true);
			
			// Web content and doc samples pull each other in, and either one also checks disp.
			// Gateway and its doc samples pull each other in.
			if ( e.getStateChange() == ItemEvent.SELECTED && source == m_includeWebcontentCB )
			{
				m_dispFileCB.setSelected(true);
				if ( m_includeDOCSamplesCB != null )
					m_includeDOCSamplesCB.setSelected(true);
			}
			else if ( e.getStateChange() == ItemEvent.SELECTED && source == m_includeDOCSamplesCB )
			{
				m_dispFileCB.setSelected(true);
				if ( m_includeWebcontentCB != null )
					m_includeWebcontentCB.setSelected(true);
			}
			else if ( e.getStateChange() == ItemEvent.SELECTED && source == m_servletGatewayFileCB )
			{
				if ( m_includeGATDOCSamplesCB != null )
					m_includeGATDOCSamplesCB.setSelected(true);
			}
			else if ( e.getStateChange() == ItemEvent.SELECTED && source == m_includeGATDOCSamplesCB )
			{
				if ( m_servletGatewayFileCB != null )
					m_servletGatewayFileCB.setSelected(true);
			}
			else if ( e.getStateChange() == ItemEvent.DESELECTED && source == m_dispFileCB )
			{
				if ( m_includeWebcontentCB != null )
					m_includeWebcontentCB.setSelected(false);
				if ( m_includeDOCSamplesCB != null )
					m_includeDOCSamplesCB.setSelected(false);
				}
			else if ( e.getStateChange() == ItemEvent.DESELECTED && source == m_includeWebcontentCB )
			{
				if ( m_includeDOCSamplesCB != null )
					m_includeDOCSamplesCB.setSelected(false);
			}
			else if ( e.getStateChange() == ItemEvent.DESELECTED && source == m_servletGatewayFileCB )
			{
				if ( m_includeGATDOCSamplesCB != null )
					m_includeGATDOCSamplesCB.setSelected(false);
			}
			
			// Recomputed after the linked changes so that Next matches the final state of the
			// boxes. Nested events run this same check as well.
			boolean bDispDisabled = (m_dispFileCB == null ||
					(m_dispFileCB != null && (!m_dispFileCB.isEnabled() || m_dispFileCB.getSelectedObjects() == null) ) );
			boolean bGatewayDisabled = (m_servletGatewayFileCB == null || 
				(m_servletGatewayFileCB != null && (!m_servletGatewayFileCB.isEnabled() || m_servletGatewayFileCB.getSelectedObjects() == null) ) );
			boolean bDSNETDisabled = (m_dsnetFileCB == null ||
					(m_dsnetFileCB != null && (!m_dsnetFileCB.isEnabled() || m_dsnetFileCB.getSelectedObjects() == null) ) );
			if ( bDispDisabled && bGatewayDisabled && bDSNETDisabled )
				m_buttonNext.setEnabled(false);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		// The getClass comparison handles only plain JRadioButton sources, not subclasses; every
		// other source goes to the base handler.
		if ( e.getSource().getClass() == JRadioButton.class)
		{
			String name = e.getActionCommand();
			ArrayList lExt = new ArrayList();
			// An EAR choice shows the context-root row and puts a default ".ear" location in the
			// matching editor. For example, a command ending "disp" sets "../p2pd.ear". The
			// location is then marked as a file with an "ear" filter.
			if ( name.startsWith(EAR_OPTION_NAME) )
			{
				if (name.endsWith(DISP_PARAM_NAME))
				{
					m_dispContextRootField.getParent().setVisible(true);
					m_dispLocationPathEditor.setPathEditorValue("../p2pd.ear");
				}
				if (name.endsWith(GATEWAY_PARAM_NAME))
				{
					m_servletContextRootField.getParent().setVisible(true);
					m_servletLocationPathEditor.setPathEditorValue("../ServletGateway.ear");
				}
				if (name.endsWith(DSNET_PARAM_NAME))
				{
				    m_dsnetLocationPathEditor.setPathEditorValue("../dsnet.ear");
				}
				
				((PathParameter)m_locationParam.getParam()).setFilePath(true);
				lExt.add("ear");
				((PathParameter)m_locationParam.getParam()).setFileFilterExt(lExt, CnfgResource.getMessage("Label.DialogGenWarWizard.EAR"));
			}
			else if ( name.startsWith(WAR_OPTION_NAME) )
			{
				// WAR and expanded choices hide the context-root row. If the field is empty they
				// fill in a default ("p2pd" or "ServletGateway"), so the hidden field keeps a
				// value.
				if (name.endsWith(DISP_PARAM_NAME))
				{
					m_dispContextRootField.getParent().setVisible(false);
					m_dispLocationPathEditor.setPathEditorValue("../p2pd.war");
					if ( m_dispContextRootField.getText().length() == 0 )
						m_dispContextRootField.setText("p2pd");
				}
				if (name.endsWith(GATEWAY_PARAM_NAME))
				{
					m_servletContextRootField.getParent().setVisible(false);
					m_servletLocationPathEditor.setPathEditorValue("../ServletGateway.war");
					if ( m_servletContextRootField.getText().length() == 0 )
						m_servletContextRootField.setText("ServletGateway");
				}
				if (name.endsWith(DSNET_PARAM_NAME))
				{
				    m_dsnetLocationPathEditor.setPathEditorValue("../dsnet.war");
				}
				
				((PathParameter)m_locationParam.getParam()).setFilePath(true);				
				lExt.add("war");
				((PathParameter)m_locationParam.getParam()).setFileFilterExt(lExt, CnfgResource.getMessage("Label.DialogGenWarWizard.WAR"));

			}
			else if ( name.startsWith(EXPAND_OPTION_NAME) )
			{
				if (name.endsWith(DISP_PARAM_NAME))
				{
					m_dispContextRootField.getParent().setVisible(false);
					m_dispLocationPathEditor.setPathEditorValue("");
					if ( m_dispContextRootField.getText().length() == 0 )
						m_dispContextRootField.setText("p2pd");
				}
				if (name.endsWith(GATEWAY_PARAM_NAME))
				{
					m_servletContextRootField.getParent().setVisible(false);
					m_servletLocationPathEditor.setPathEditorValue("");
					if ( m_servletContextRootField.getText().length() == 0 )
						m_servletContextRootField.setText("ServletGateway");
				}
				if (name.endsWith(DSNET_PARAM_NAME))
				{
				    m_dsnetLocationPathEditor.setPathEditorValue("");
				}
				
				((PathParameter)m_locationParam.getParam()).setFilePath(false);
				((PathParameter)m_locationParam.getParam()).setFileFilterExt(null, null);
			}
			
		}
		else
			super.actionPerformed(e);
	}
	
	/**
	 * Resolves the location through the configuration factory. If the file's extension is missing
	 * or differs (ignoring case) from destExtension, it returns the absolute path plus "." and the
	 * lower-cased extension; otherwise it returns the resolved path as is. For example, "out/p2pd"
	 * with "war" gives "<absolute>/out/p2pd.war", and "x.ear" with "war" gives
	 * "<absolute>/x.ear.war". A null or empty extension returns the resolved path.
	 */
	private String updateFileExtension(String destExtension, String sLocation)
	{
		String filepath = CCLConfigurationFactory.getInstance().resolveEffectivePath(sLocation);
		
        if (destExtension != null && destExtension.length() != 0)
    	{
        	String newLocation = filepath;
    		File f = new File(filepath);
            String sExt = CnfgUtils.getFileExtension(f);
            
            if ( sExt == null || !sExt.equalsIgnoreCase(destExtension) )
            {
            	newLocation = f.getAbsolutePath() + "." + destExtension.toLowerCase();
            }
            return newLocation;
        } else 
        {
        	return filepath;
        }
	}
	
	
	/**
	 * On each location page this completes the path and blocks duplicates before advancing. A
	 * gateway path is compared with the disp path, and a dsnet path with both disp and gateway.
	 * When no location page has been refreshed yet, it goes straight to the base actionNext.
	 */
	public void actionNext()
	{
		if ( m_locationParam != null )
		{
			PathParameter pParam =  (PathParameter)m_locationParam.getParam();

			String sPath = "";
			String sDispPath = ""; // disp param path resolved for a unique check across the two paths
			String sGatewayPath = ""; // gateway param path resolved for a unique check across the two paths
			WizardPageData wpd = getWizard().getCurrentWizardPage().getWizardPageData();
			if ( wpd.getName().equals(DISP_PAGE_NAME) && m_dispLocationPathEditor != null )
			{
				sPath = m_dispLocationPathEditor.getCellEditorValue().toString();
				// The filter list is null in expanded mode, so folder paths never get an
				// extension. Only the first listed extension is used.
				if ( sPath != null && sPath.length() > 0 && pParam.getFileFilterExtList() != null )
				{
					sPath = updateFileExtension((String)pParam.getFileFilterExtList().get(0), sPath);
					// The completed path is written back to the editor so the user sees what will
					// be used.
					m_dispLocationPathEditor.setPathEditorValue(sPath);
				}
			}
			else if ( wpd.getName().equals(GATEWAY_PAGE_NAME) && m_servletLocationPathEditor != null )
			{
				sPath = m_servletLocationPathEditor.getCellEditorValue().toString();
				if ( sPath != null && sPath.length() > 0 && pParam.getFileFilterExtList() != null )
				{
					sPath = updateFileExtension((String)pParam.getFileFilterExtList().get(0), sPath);
					m_servletLocationPathEditor.setPathEditorValue(sPath);
				}
				
				if ( m_dispLocationPathEditor != null )
					sDispPath = CCLConfigurationFactory.getInstance().resolveEffectivePath(m_dispLocationPathEditor.getCellEditorValue().toString());
			}
			else if ( wpd.getName().equals(DSNET_PAGE_NAME) && m_dsnetLocationPathEditor != null )
			{
				sPath = m_dsnetLocationPathEditor.getCellEditorValue().toString();
				if ( sPath != null && sPath.length() > 0 && pParam.getFileFilterExtList() != null )
				{
					sPath = updateFileExtension((String)pParam.getFileFilterExtList().get(0), sPath);
				    m_dsnetLocationPathEditor.setPathEditorValue(sPath);
				}
				
				if ( m_dispLocationPathEditor != null )
					sDispPath = CCLConfigurationFactory.getInstance().resolveEffectivePath(m_dispLocationPathEditor.getCellEditorValue().toString());

				if ( m_servletLocationPathEditor != null )
					sGatewayPath = CCLConfigurationFactory.getInstance().resolveEffectivePath(m_servletLocationPathEditor.getCellEditorValue().toString());
			}

			if (sPath != null && sPath.length() > 0)
			{
				String sResolvedPath = CCLConfigurationFactory.getInstance().resolveEffectivePath(sPath);
				File curFile = new File(sResolvedPath);
				
				Object[] args = { sResolvedPath};
				
				// The comparison ignores case, so paths that differ only in letter case count as
				// the same location. An empty comparison path matches only an empty resolved path.
				if (sResolvedPath.equalsIgnoreCase(sDispPath) || sResolvedPath.equalsIgnoreCase(sGatewayPath))
				{
					Object[] oMsg = new Object[2];
					if ( pParam.isFilePath() )
					{
						oMsg[0] =  new StringBuffer(CnfgResource.getMessage("Message.errorOnGenWarWizard.filenamedup.notification", args)).append("\n").toString();
						oMsg[1] =  CnfgResource.getMessage("Message.errorOnGenWarWizard.filenamedup.resolution");
					}
					else if ( pParam.isFolderPath() )
					{
						oMsg[0] =  new StringBuffer(CnfgResource.getMessage("Message.errorOnGenWarWizard.pathnamedup.notification", args)).append("\n").toString();
						oMsg[1] =  CnfgResource.getMessage("Message.errorOnGenWarWizard.pathnamedup.resolution");
					}
					// The duplicate warning offers only OK, and the return keeps the wizard on
					// this page.
					DialogMessage.showDialog(oMsg, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING, DialogMessage.OPTS_OK, 1);
					return;
				}
				else
				{
					if (curFile.exists())
					{
						Object[] oMsg = new Object[2];
						if ( pParam.isFilePath() )
						{
							oMsg[0] =  new StringBuffer(CnfgResource.getMessage("Message.errorOnGenWarWizard.fileduplicate.notification", args)).append("\n").toString();
							oMsg[1] =  CnfgResource.getMessage("Message.errorOnGenWarWizard.fileduplicate.resolution");
						}
						else if ( pParam.isFolderPath() )
						{
							oMsg[0] =  new StringBuffer(CnfgResource.getMessage("Message.errorOnGenWarWizard.pathduplicate.notification", args)).append("\n").toString();
							oMsg[1] =  CnfgResource.getMessage("Message.errorOnGenWarWizard.pathduplicate.resolution");
						}						

						// An existing file or folder triggers a yes/no dialog. A result of 1 keeps
						// the wizard here; any other result falls through to the base actionNext.
						if ( 1 == DialogMessage.showDialog(oMsg, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING,
										DialogMessage.OPTS_YESNO, 1 ) )
							return; // Do not overwrite any existing files				
					}
				}
			}
		}
		super.actionNext();
	}
	
}
