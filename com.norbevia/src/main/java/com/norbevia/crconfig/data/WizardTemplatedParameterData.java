package com.norbevia.crconfig.data;

import java.util.ArrayList;

import org.dom4j.Element;

/**
 * A templated parameter managed by a wizard (a paramRef element naming it): its instances are
 * created, edited, deleted or switched to another type through an entry page (entryPage element,
 * holding the "operation" parameter), a property page per instance (propertyPage element), an
 * action page (actionPage) and a summary page (summaryPage). The changes are kept in the lists
 * of existing, new and deleted instances until the entry page writes them into the configuration.
 */
public class WizardTemplatedParameterData extends Constants
{
	private TemplatedParameter m_tp;
	private boolean m_bTopLevel;
	private WizardPageData m_entryPage;
	private WizardPageData m_actionPage;
	private WizardPageData m_summaryPage;
	private WizardPageData m_propertyPage;
	private String m_sPropertyPageTitle;
	private ArrayList m_lInstances = new ArrayList();
	private ArrayList m_lNewInstances = new ArrayList();
	private ArrayList m_lDeletedInstances = new ArrayList();
	/**
	 * The instance folder of each existing instance page.
	 */
	private java.util.Map m_instanceFolders = new java.util.HashMap();

	/**
	 * @param bTopLevel true when a wizard page names it, false for the templated parameters of an
	 *        instance
	 */
	public WizardTemplatedParameterData(Element elem, TemplatedParameter tp, boolean bTopLevel)
	{
		m_tp = tp;
		m_bTopLevel = bTopLevel;
		m_entryPage = readPage(elem, WIZ_ELEM_WIZARD_ENTRY_PAGE);
		// Without an entryPage element, the paramRef element itself serves as the entry page, and
		// with no element at all an empty page named after the parameter does, so the entry page
		// is never null.
		if (m_entryPage == null)
			m_entryPage = (elem != null) ? new WizardPageData(elem, null) : new WizardPageData(this, null, tp.getName(), null, new ArrayList(), new ArrayList());
		// The entry page is tied to this object whichever of the three ways it was built.
		m_entryPage.setTemplatedParameter(this);
		m_actionPage = readPage(elem, WIZ_ELEM_WIZARD_ACTION_PAGE);
		m_summaryPage = readPage(elem, WIZ_ELEM_WIZARD_SUMMARY_PAGE);
		m_propertyPage = readPage(elem, WIZ_ELEM_WIZARD_PROPERTY_PAGE);
		// Must run last: it reads m_tp and fills the folder map that the pages depend on.
		resetInstancesList();
	}

	private static WizardPageData readPage(Element elem, String sName)
	{
		// A null element, as for the templated parameters of an instance, leaves the action,
		// summary and property pages null.
		Element page = (elem != null) ? elem.element(sName) : null;
		return (page != null) ? new WizardPageData(page, null) : null;
	}

	public boolean isTopLevel() { return m_bTopLevel; }
	public WizardPageData getEntryPage() { return m_entryPage; }
	public WizardPageData getActionPage() { return m_actionPage; }
	public WizardPageData getSummaryPage() { return m_summaryPage; }
	public TemplatedParameter getTemplatedParameter() { return m_tp; }
	public void setPropertyPageTitle(String sTitle) { m_sPropertyPageTitle = sTitle; }
	public ArrayList getInstancesList() { return m_lInstances; }
	public void setInstancesList(ArrayList list) { m_lInstances = list; }
	public ArrayList getNewInstancesList() { return m_lNewInstances; }
	public void setNewInstancesList(ArrayList list) { m_lNewInstances = list; }
	public ArrayList getDeletedInstancesList() { return m_lDeletedInstances; }
	public void setDeletedInstancesList(ArrayList list) { m_lDeletedInstances = list; }

	/**
	 * Builds the page of an instance from its parameters (copies) and templated parameters.
	 */
	private WizardPageData createInstancePage(String sName, String sType, ArrayList lParms, ArrayList lTParms, Folder folder)
	{
		ArrayList lParams = new ArrayList();
		for (int i = 0; i < lParms.size(); i++)
		{
			Parameter p = (Parameter) lParms.get(i);
			// Templated parameters, plain groups (exact class Group, so subclasses are kept), and
			// disabled or invisible parameters get no field on the page.
			if (p instanceof TemplatedParameter || p.getClass() == Group.class || p.getDisabled() || !p.getVisibility())
				continue;
			// Only an existing instance keeps its configuration parameter next to the clone; a new
			// instance has only the clone.
			Parameter configParam = (folder != null) ? p : null;
			lParams.add(new WizardParameterData(configParam, (Parameter) p.clone(), DocumentHelperHolder.EMPTY, false));
		}
		ArrayList lTParams = new ArrayList();
		for (int i = 0; lTParms != null && i < lTParms.size(); i++)
			lTParams.add(new WizardTemplatedParameterData(null, (TemplatedParameter) lTParms.get(i), false));
		WizardPageData page = new WizardPageData(this, m_propertyPage, sName, sType, lParams, lTParams);
		// Only existing instances get a folder entry. revalidateInstancesList drops pages without
		// one, and setConfigValues skips deleted pages without one.
		if (folder != null)
			m_instanceFolders.put(page, folder);
		return page;
	}

	/**
	 * Reads the instances again from the configuration, dropping the changes not written.
	 */
	public void resetInstancesList()
	{
		// New list objects rather than clear(), so lists handed out earlier or saved through
		// cloneInstances keep their contents.
		m_lInstances = new ArrayList();
		m_lNewInstances = new ArrayList();
		m_lDeletedInstances = new ArrayList();
		// Folder entries of all earlier pages go, copies from cloneInstances included.
		m_instanceFolders.clear();
		Folder parent = m_tp.getParent();
		for (int i = 0; parent != null && i < parent.getFolders().size(); i++)
		{
			Folder f = (Folder) parent.getFolders().get(i);
			TemplatedParameter ftp = f.getTemplatedParameter();
			// An instance is a folder of the parent whose templated parameter has the same name;
			// its type is that parameter's value as text. Disabled folders are not listed.
			if (ftp == null || !ftp.getName().equals(m_tp.getName()) || f.getDisabled())
				continue;
			m_lInstances.add(createInstancePage(f.getName(), String.valueOf(ftp.getValue()), f.getParameters(), f.getTParameters(), f));
		}
	}

	/**
	 * Drops the instances whose folder is no longer in the configuration.
	 */
	public void revalidateInstancesList()
	{
		Folder parent = m_tp.getParent();
		// Walks backwards so remove(i) never shifts an entry still to be visited.
		for (int i = m_lInstances.size() - 1; i >= 0; i--)
		{
			Folder f = (Folder) m_instanceFolders.get(m_lInstances.get(i));
			// Only the existing list is checked; the new and deleted lists are left as they are.
			if (parent == null || f == null || !parent.getFolders().contains(f))
				m_lInstances.remove(i);
		}
	}

	/**
	 * Nothing of the instance edited last is kept apart from the lists.
	 */
	public void resetCurInstance()
	{
		m_sPropertyPageTitle = null;
	}

	/**
	 * @return copies of instance pages, to restore the lists when a wizard dialog is cancelled
	 */
	public ArrayList cloneInstances(ArrayList list)
	{
		ArrayList copies = new ArrayList();
		for (int i = 0; i < list.size(); i++)
		{
			WizardPageData page = (WizardPageData) list.get(i);
			WizardPageData copy = (WizardPageData) page.clone();
			// The copy maps to the same folder as the original, which keeps its own entry, so
			// either list can still be written.
			if (m_instanceFolders.containsKey(page))
				m_instanceFolders.put(copy, m_instanceFolders.get(page));
			copies.add(copy);
		}
		return copies;
	}

	/**
	 * @return the page of a new instance of the given type (an option of the templated
	 *         parameter), or null if the type has no room
	 */
	public WizardPageData addNewInstance(String sName, String sType)
	{
		// A null name or type, or a type that is not an option, adds nothing and gives null.
		if (sName == null || sType == null || m_tp.getOption(sType) == null)
			return null;
		ArrayList lParms = m_tp.cloneParms(sType);
		WizardPageData page = createInstancePage(sName, sType, lParms, m_tp.getOption(sType).cloneTParms(), null);
		// A new page sits only in the new list until setConfigValues writes it and reloads.
		m_lNewInstances.add(page);
		return page;
	}

	/**
	 * Deletes an instance (a new one is just dropped).
	 * @param bSwitch the instance is replaced by one of another type
	 */
	public void deleteInstance(WizardPageData page, boolean bSwitch)
	{
		if (page == null)
			return;
		// The new list is checked first, so deleting an unwritten instance leaves no trace. A page
		// in neither list is ignored.
		if (m_lNewInstances.remove(page))
			return;
		if (m_lInstances.remove(page))
			m_lDeletedInstances.add(page);
	}

	/**
	 * Writes the changes into the configuration: deleted instances are removed, new ones created
	 * and the values of the others set. The tree is rebuilt by whoever ends the wizard.
	 */
	void setConfigValues()
	{
		Folder parent = m_tp.getParent();
		DataManager dm = DataManager.getInstance();
		for (int i = 0; i < m_lDeletedInstances.size(); i++)
		{
			Folder f = (Folder) m_instanceFolders.get(m_lDeletedInstances.get(i));
			// The dirty flag is set only when the folder was really removed.
			if (f != null && parent.remove(f))
				dm.setConfigDirtyFlag(true, f.getRestartServicesList());
		}
		for (int i = 0; i < m_lInstances.size(); i++)
		{
			WizardPageData page = (WizardPageData) m_lInstances.get(i);
			page.setConfigValues();
		}
		for (int i = 0; i < m_lNewInstances.size(); i++)
		{
			WizardPageData page = (WizardPageData) m_lNewInstances.get(i);
			// A null folder means the instance was not created, and the edits on its page are
			// dropped.
			Folder f = parent.addInstanceFolder(m_tp, page.getInstType(), page.getInstLabel(), page.getInstLabel());
			if (f == null)
				continue;
			for (int j = 0; j < page.getWizardParamList().size(); j++)
			{
				Parameter edited = ((WizardParameterData) page.getWizardParamList().get(j)).getParam();
				Parameter p = f.findParm(edited.getName());
				// Copies each edited value into the matching parameter of the created folder,
				// skipping the same object and templated parameters.
				if (p != null && p != edited && !(p instanceof TemplatedParameter))
					WizardParameterData.copyValue(edited, p);
			}
			dm.setConfigDirtyFlag(true, f.getRestartServicesList());
		}
		// Reloads, so the written new instances come back as existing pages with folders.
		resetInstancesList();
	}

	/**
	 * The element parameter pages of instances are described by.
	 */
	private static class DocumentHelperHolder
	{
		/**
		 * One shared empty paramRef element, built when the holder class is first used, describes
		 * every instance parameter.
		 */
		static final Element EMPTY = org.dom4j.DocumentHelper.createElement(WIZ_ELEM_PARAMREF);
	}
}
