package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgUIDocResource;

import java.util.List;

import org.dom4j.Element;

/**
 * The Group class is used to collect together parameters. It provides a form of encapsulation for simple parameters
 */

public class Group extends Parameter
{
	// ==========================
	// Constructors, loaders
	// ==========================
	public Group()
    {
    	super();
        // make the object read only
        setReadOnly(true);
    }

    
	@Override
	public boolean load(Folder parentFolder, Element elem)
	{
    	// set the parent folder
    	m_parentFolder = parentFolder;

    	// set the name
        m_sName = elem.attributeValue("name");
        //  Disabled if its dependencies are not installed or the parent folder is disabled
        String sDependencies = elem.attributeValue("dependency", "");
        // The group is disabled if its dependency is not installed or its parent is disabled.
        // Either condition is enough.
        boolean disabled = !DataManager.getInstance().isInstalled(sDependencies) || (null != m_parentFolder && m_parentFolder.getDisabled());
        setDisabled(disabled);
        boolean bIsVisible = true;
        String sViewList = elem.attributeValue("viewList", "");
        // Without a viewList the parent's visibility is inherited. With one, the current view
        // alone decides, even inside a hidden parent.
        if(0 == sViewList.length())
        {
            if(null != m_parentFolder)
            {
                bIsVisible = m_parentFolder.getVisibility();
            }
        }
        else
        {
            // Determine if the parameter has visibility in the current view
            bIsVisible = DataManager.getInstance().isInCurrentView(sViewList);
        }
        setVisibility(bIsVisible);
        
        m_sMsgBase =     elem.attributeValue("msgBase","");
        
        // An own msgBase wins; otherwise a non-empty one is taken from the parent folder.
        if(m_sMsgBase.length() == 0 && m_parentFolder != null && m_parentFolder.m_sMsgBase != null && m_parentFolder.m_sMsgBase.length() != 0) {
            // If the msgbase for this group has not been set, then take the msgbase from the parent folder
            m_sMsgBase = m_parentFolder.m_sMsgBase;
        }

        // The bundle is set before the lookups below so that label, description and help resolve
        // against this msgBase.
        CnfgUIDocResource.setResourceBundle(m_sMsgBase);
        
        m_sLabel =       CnfgUIDocResource.getMessage(elem.attributeValue("label", ""), m_sMsgBase);

    	m_sDesc = CnfgUIDocResource.getMessage(elem.attributeValue("description", ""), m_sMsgBase);
    	m_sHelp = CnfgUIDocResource.getMessage(elem.attributeValue("help", ""), m_sMsgBase);

    	return true;
	}


	// ==========================
	// Overrides
	// ==========================
	@Override
	public Object getValue()
	{
		return null;
	}

	// hasDefault
	@Override
	public boolean hasDefault()
	{
		// Groups don't actually have values so this would not make sense
		return false;
	}

	// isDefault - a group is never at a default value
	@Override
	public boolean isDefault()
	{
		return false;
	}

	// setToDefault - nothing to reset for a group
	@Override
	public void setToDefault()
	{
	}
	
	// serialize - groups write nothing
	@Override
	public void serialize(Element current_element, boolean bEncrypt, List errors, boolean bIncludeDocs, boolean ignoreDisabledAndhidden ) throws DataManagerException
	{

	}
}
