/*
 * Abstract base for configuration data that is read from and written to dom4j XML. A subclass's
 * load reads its element under a parent folder, and serialize writes its values into a given
 * element. The base holds the shared descriptive state: name, label, description, help text,
 * visibility, disabled flag and message base. It also keeps lists of actions and of services to
 * restart on change.
 */
package com.norbevia.crconfig.data;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public abstract class AbstractData extends Constants
{
	public abstract boolean load(Folder parentFolder, Element elem);
	public abstract void serialize(Element value_elem, boolean bEncrypt, List errors, boolean bForceWrite, boolean bSkipDefault) throws DataManagerException;

	public String getDesc() { return m_sDesc; }
	public boolean getDisabled() { return m_bDisabled; }
	public String getHelp() { return m_sHelp; }
	public String getLabel() { return m_sLabel; }
	public String getName() { return m_sName; }
	public Folder getParent() { return m_parentFolder; }
	public boolean getVisibility() { return m_bVisible; }
	public String getMsgBase() { return m_sMsgBase; }
	/**
	 * The list getters return the held lists themselves, so a caller that changes them changes
	 * this object.
	 */
	public ArrayList getActions() { return m_lActions; }
	public ArrayList getRestartServicesList() { return m_lRestartServicesOnChange; }

	public void setDisabled(boolean bDisabled) { m_bDisabled = bDisabled; }
	public void setVisibility(boolean bVisible) { m_bVisible = bVisible; }
	public void setParent(Folder newParentFolder) { m_parentFolder = newParentFolder; }
	public void setActions(ArrayList actions) { m_lActions = actions; }
	public void setLabel(String sLabel) { m_sLabel = sLabel; }
	public void setName(String sName) { m_sName = sName; }
	public void setRestartServicesList(ArrayList lRestartServices) { m_lRestartServicesOnChange = lRestartServices; }

	/**
	 * Shows the label, which stays null until setLabel or a subclass sets it.
	 */
	public String toString() { return m_sLabel; }

	protected String m_sName;
	protected String m_sLabel;
	protected String m_sDesc;
	protected String m_sHelp;
	protected boolean m_bVisible;
	protected Folder m_parentFolder;
	protected boolean m_bDisabled;
	protected String m_sMsgBase;
	/**
	 * The lists start empty, so the getters return null only after a setter has been given null.
	 */
	protected ArrayList m_lActions					= new ArrayList();
	protected ArrayList m_lTestActions				= new ArrayList();
	protected ArrayList m_lRestartServicesOnChange	= new ArrayList();
}
