package com.norbevia.crconfig.data;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * One case of a complex wizard page (a wizOption element): the pages shown when the parameter
 * paramName of the page the complex page depends on has the value paramValue.
 */
public class WizardOption extends Constants
{
	private String m_sParamName;
	private String m_sParamValue;
	private ArrayList m_lWizardPages = new ArrayList();

	public WizardOption(Element elem, String sComplexPage)
	{
		// Either attribute may be absent and left null.
		m_sParamName = elem.attributeValue(WIZ_ATTRIB_PARAMNAME);
		m_sParamValue = elem.attributeValue(WIZ_ATTRIB_PARAMVALUE);
		List pages = elem.elements(WIX_ELEM_WIZARD_PAGE);
		for (int i = 0; i < pages.size(); i++)
		{
			Element page = (Element) pages.get(i);
			if (DataManager.getInstance().isInstalled(page.attributeValue(ATTRIB_DEPENDENCY, "")))
				m_lWizardPages.add(new WizardPageData(page, sComplexPage));
		}
	}

	public ArrayList getWizardPageList()
	{
		return m_lWizardPages;
	}

	/**
	 * @return true if the page has the value this case is for (a case without a condition always
	 *         applies)
	 */
	public boolean matches(WizardPageData page)
	{
		// Without a parameter name the case always applies, whatever paramValue is.
		if (m_sParamName == null)
			return true;
		Object value = page.getParamValue(m_sParamName);
		// The comparison uses the value's toString, so an Integer 5 matches "5". A missing value
		// never matches, even when paramValue is absent too.
		return value != null && value.toString().equals(m_sParamValue);
	}

	void reloadData()
	{
		for (int i = 0; i < m_lWizardPages.size(); i++)
			((WizardPageData) m_lWizardPages.get(i)).reloadData();
	}
}
