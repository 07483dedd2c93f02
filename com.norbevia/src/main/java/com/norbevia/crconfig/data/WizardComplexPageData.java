package com.norbevia.crconfig.data;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * A complex wizard page (a complexWizardPage element): pages shown only after the page it depends
 * on (a dependency element naming the page, and the complex page and group the page belongs to).
 * Its pages are either cases (wizCase elements holding wizOption elements), of which the first one
 * matching the values of that page applies, or plain wizard pages with their own conditions.
 */
public class WizardComplexPageData extends Constants
{
	private String m_sDependencyPage;
	private String m_sDependencyComplexPage;
	private String m_sDependencyGroup;
	private ArrayList m_lCases = new ArrayList();
	private ArrayList m_lWizardPages = new ArrayList();

	public WizardComplexPageData(Element elem)
	{
		String sName = elem.attributeValue(ATTRIB_NAME, "");
		// Without a dependency element the three dependency fields stay null. checkWizardPage
		// treats a null as matching any page.
		Element dependency = elem.element(WIZ_ELEM_DEPENDENCY);
		if (dependency != null)
		{
			m_sDependencyPage = dependency.attributeValue(WIZ_ATTRIB_PAGE);
			m_sDependencyComplexPage = dependency.attributeValue(WIZ_ATTRIB_COMPLEXPAGE);
			m_sDependencyGroup = dependency.attributeValue(WIZ_ATTRIB_GROUP);
		}
		List cases = elem.elements(WIZ_ELEM_CASE);
		// Cases are flattened: every wizOption of every wizCase becomes one entry, in document
		// order. The case boundaries are lost, and the startIdx of getValidWizardCase indexes this
		// flat list.
		for (int i = 0; i < cases.size(); i++)
		{
			List options = ((Element) cases.get(i)).elements(WIZ_ELEM_OPTION);
			for (int j = 0; j < options.size(); j++)
				m_lCases.add(new WizardOption((Element) options.get(j), sName));
		}
		List pages = elem.elements(WIX_ELEM_WIZARD_PAGE);
		for (int i = 0; i < pages.size(); i++)
		{
			Element page = (Element) pages.get(i);
			// Pages whose dependency is not installed are dropped here, once, and never
			// reconsidered.
			if (DataManager.getInstance().isInstalled(page.attributeValue(ATTRIB_DEPENDENCY, "")))
				m_lWizardPages.add(new WizardPageData(page, sName));
		}
	}

	public String getDependencyPage() { return m_sDependencyPage; }
	public String getDependencyComplexPage() { return m_sDependencyComplexPage; }
	public String getDependencyGroup() { return m_sDependencyGroup; }
	public boolean hasCases() { return !m_lCases.isEmpty(); }
	public ArrayList getCasesList() { return m_lCases; }

	/**
	 * @return the first case from index startIdx on that applies to the values of the dependency
	 *         page, or null
	 */
	public WizardOption getValidWizardCase(WizardPageData dependPage, int startIdx)
	{
		for (int i = startIdx; i < m_lCases.size(); i++)
		{
			WizardOption wc = (WizardOption) m_lCases.get(i);
			// A matching case that has no installed pages is passed over, and the search goes on
			// to the next one.
			if (wc.matches(dependPage) && !wc.getWizardPageList().isEmpty())
				return wc;
		}
		return null;
	}

	/**
	 * @return the pages whose condition the values of the dependency page meet, or null if none
	 */
	public ArrayList getValidWizardPages(WizardPageData dependPage)
	{
		ArrayList list = new ArrayList();
		for (int i = 0; i < m_lWizardPages.size(); i++)
		{
			WizardPageData page = (WizardPageData) m_lWizardPages.get(i);
			if (page.meetsCondition(dependPage))
				list.add(page);
		}
		// Callers get null, not an empty list, when no page applies.
		return list.isEmpty() ? null : list;
	}

	public void reloadData()
	{
		for (int i = 0; i < m_lCases.size(); i++)
			((WizardOption) m_lCases.get(i)).reloadData();
		for (int i = 0; i < m_lWizardPages.size(); i++)
			((WizardPageData) m_lWizardPages.get(i)).reloadData();
	}
}
