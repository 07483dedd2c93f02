package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgUIDocResource;
import com.norbevia.crconfig.CnfgWizard;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * The content of a wizard page: its parameters (paramRef and parameter elements; those inside
 * an actions element are action parameters), the templated parameters it manages, its overview
 * texts (overView elements with a type - title, description, bottom, about or help - and a label
 * key) and how many parameters fit on it. Pages of the instances of a templated parameter are
 * built from the instance's parameters instead. A page may carry a condition element
 * (paramName, paramValue) on the page it depends on. The action elements of its actions element are
 * what the wizard runs, with the wizard's parameters, when it finishes.
 */
public class WizardPageData extends Constants implements Cloneable
{
	private String m_sName = "";
	private String m_sLabel;
	private String m_sGroup;
	private String m_sComplexPage;
	private boolean m_bIsLast;
	private int m_maxNumOfParam = CnfgWizard.MAX_PARAM_PER_PAGE;
	private int m_actionState;
	private String m_sCondParamName;
	private String m_sCondParamValue;
	private ArrayList m_lWizardParams = new ArrayList();
	private ArrayList m_lWizardTParams = new ArrayList();
	private ArrayList m_lOverView = new ArrayList();
	private ArrayList m_lActions = new ArrayList();
	private String m_sInstLabel;
	private String m_sInstType;
	/**
	 * The templated parameter this page is the entry page or an instance page of.
	 */
	private WizardTemplatedParameterData m_tparam;

	/**
	 * A page described by a wizardPage (or entryPage, actionPage, summaryPage, propertyPage)
	 * element.
	 * @param sComplexPage the complex page it belongs to, or null
	 */
	public WizardPageData(Element elem, String sComplexPage)
	{
		m_sName = elem.attributeValue(ATTRIB_NAME, "");
		m_sLabel = CnfgUIDocResource.getMessage(elem.attributeValue(ATTRIB_LABEL, ""), WIZARD_MSG_BASE_NAME);
		m_sGroup = elem.attributeValue(WIZ_ATTRIB_GROUP);
		m_sComplexPage = sComplexPage;
		// Only "true", in any case, marks the last page; a missing attribute means false.
		m_bIsLast = "true".equalsIgnoreCase(elem.attributeValue(WIZ_ATTRIB_ISLAST));
		String sMax = elem.attributeValue(WIZ_ATTRIB_MAXPARAMPERPAGE);
		if (sMax != null)
			m_maxNumOfParam = Integer.parseInt(sMax);
		Element condition = elem.element(WIZ_ELEM_CONDITION);
		if (condition != null)
		{
			m_sCondParamName = condition.attributeValue(WIZ_ATTRIB_PARAMNAME);
			m_sCondParamValue = condition.attributeValue(WIZ_ATTRIB_PARAMVALUE);
		}
		List overViews = elem.elements(WIZ_ELEM_OVERVIEW);
		for (int i = 0; i < overViews.size(); i++)
		{
			Element overView = (Element) overViews.get(i);
			// Each entry is a two-element array of the type, defaulting to WIZARD_DESC, and the
			// resolved label.
			m_lOverView.add(new String[] { overView.attributeValue(ATTRIB_TYPE, WIZARD_DESC),
				CnfgUIDocResource.getMessage(overView.attributeValue(ATTRIB_LABEL, ""), WIZARD_MSG_BASE_NAME) });
		}
		// Page-level parameters come first, then those of the actions element. Both go into
		// m_lWizardParams and are told apart only by the action flag.
		addParams(elem, false);
		Element actions = elem.element(WIZ_ELEM_ACTIONS);
		if (actions != null)
		{
			addParams(actions, true);
			addActions(actions);
		}
	}

	/**
	 * Builds the actions as those of a templated parameter are built (TemplatedParameter.load).
	 */
	private void addActions(Element actions)
	{
		List actionElems = actions.elements(ELEM_ACTION);
		for (int i = 0; i < actionElems.size(); i++)
		{
			Element actionElem = (Element) actionElems.get(i);
			if (!DataManager.getInstance().isInstalled(actionElem.attributeValue(ATTRIB_DEPENDENCY, "")))
				continue;
			CnfgActionOld action = null;
			String sType = actionElem.attributeValue(ATTRIB_TYPE, CnfgActionOld.ATTRIB_TYPE_EXTPROCESS);
			if (sType.equalsIgnoreCase(CnfgActionOld.ATTRIB_TYPE_EXTPROCESS))
			{
				action = new CnfgActionExternalProcess();
				action.load(actionElem);
			}
			else if (sType.equalsIgnoreCase(CnfgActionOld.ATTRIB_TYPE_CNFG))
				action = DataManager.getInstance().getBuiltinAction(actionElem.attributeValue(ATTRIB_NAME), actionElem);
			if (action != null)
				m_lActions.add(action);
		}
	}

	private void addParams(Element elem, boolean bActionParams)
	{
		List children = elem.elements();
		for (int i = 0; i < children.size(); i++)
		{
			Element child = (Element) children.get(i);
			// Only direct children named paramRef or parameter are read; any other child is
			// ignored.
			if (!child.getName().equals(WIZ_ELEM_PARAMREF) && !child.getName().equals(WIZ_ELEM_PARAM))
				continue;
			// A paramRef naming a templated parameter goes to the templated list; create would
			// return null for it.
			if (child.getName().equals(WIZ_ELEM_PARAMREF) && WizardParameterData.findConfigParam(child) instanceof TemplatedParameter)
			{
				m_lWizardTParams.add(new WizardTemplatedParameterData(child, (TemplatedParameter) WizardParameterData.findConfigParam(child), true));
				continue;
			}
			WizardParameterData param = WizardParameterData.create(child, bActionParams);
			if (param != null)
				m_lWizardParams.add(param);
		}
	}

	/**
	 * The page of an instance of a templated parameter.
	 * @param lParams the WizardParameterData of the instance's parameters
	 */
	WizardPageData(WizardTemplatedParameterData tparam, WizardPageData propertyPage, String sName, String sType, ArrayList lParams, ArrayList lTParams)
	{
		// lParams is adopted, not copied: clones of the property page's action parameters are
		// appended to the caller's list. The overview list is shared with the property page, and
		// m_lActions stays empty.
		m_tparam = tparam;
		m_sName = sName;
		m_sInstLabel = sName;
		m_sInstType = sType;
		m_sLabel = (propertyPage != null && propertyPage.getLabel() != null) ? propertyPage.getLabel() : sName;
		if (propertyPage != null)
		{
			m_maxNumOfParam = propertyPage.getMaxNumOfParam();
			m_lOverView = propertyPage.getOverViewList();
			for (int i = 0; i < propertyPage.getWizardParamList().size(); i++)
			{
				WizardParameterData action = (WizardParameterData) propertyPage.getWizardParamList().get(i);
				if (action.isActionParam())
					lParams.add(action.clone());
			}
		}
		m_lWizardParams = lParams;
		m_lWizardTParams = lTParams;
	}

	/**
	 * A copy of a page (an action or summary page is built from the instance page).
	 */
	public WizardPageData(WizardPageData wp)
	{
		m_sName = wp.m_sName;
		m_sLabel = wp.m_sLabel;
		m_sGroup = wp.m_sGroup;
		m_sComplexPage = wp.m_sComplexPage;
		m_bIsLast = wp.m_bIsLast;
		m_maxNumOfParam = wp.m_maxNumOfParam;
		m_actionState = wp.m_actionState;
		// The copy starts with no parameters. Its templated parameters and overviews are the same
		// lists as the original's. Condition and actions are not copied, so meetsCondition on the
		// copy is always true.
		m_lWizardParams = new ArrayList();
		m_lWizardTParams = wp.m_lWizardTParams;
		m_lOverView = wp.m_lOverView;
		m_sInstLabel = wp.m_sInstLabel;
		m_sInstType = wp.m_sInstType;
		m_tparam = wp.m_tparam;
	}

	/**
	 * Parameters are copied deeply, each with its own edited value. The templated parameter,
	 * overview and action lists stay shared with the original.
	 */
	public Object clone()
	{
		try
		{
			WizardPageData wp = (WizardPageData) super.clone();
			wp.m_lWizardParams = new ArrayList();
			for (int i = 0; i < m_lWizardParams.size(); i++)
				wp.m_lWizardParams.add(((WizardParameterData) m_lWizardParams.get(i)).clone());
			return wp;
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so this is not expected to be reached.
			throw new InternalError(e.toString());
		}
	}

	public String getName() { return m_sName; }
	public String getLabel() { return m_sLabel; }
	public boolean getIsLast() { return m_bIsLast; }
	public ArrayList getWizardParamList() { return m_lWizardParams; }
	public void setWizardParamList(ArrayList list) { m_lWizardParams = list; }
	public ArrayList getWizardTParamList() { return m_lWizardTParams; }
	public int getMaxNumOfParam() { return m_maxNumOfParam; }
	public void setMaxNumOfParam(int max) { m_maxNumOfParam = max; }
	public int getActionState() { return m_actionState; }
	public void setActionState(int state) { m_actionState = state; }
	public String getInstLabel() { return m_sInstLabel; }
	public void setInstLabel(String sLabel) { m_sInstLabel = sLabel; }
	public String getInstType() { return m_sInstType; }
	public void setInstType(String sType) { m_sInstType = sType; }
	public ArrayList getOverViewList() { return m_lOverView; }
	public ArrayList getActions() { return m_lActions; }
	public void setOverViewList(ArrayList list) { m_lOverView = list; }
	void setTemplatedParameter(WizardTemplatedParameterData tparam) { m_tparam = tparam; }

	/**
	 * @return the number of parameters shown on the page (the action parameters are not)
	 */
	public int getNumOfParamsToDisplay()
	{
		int count = 0;
		for (int i = 0; i < m_lWizardParams.size(); i++)
		{
			if (!((WizardParameterData) m_lWizardParams.get(i)).isActionParam())
				count++;
		}
		return count;
	}

	/**
	 * @return true if parameters remain after the page that begins at beginIdx
	 */
	public boolean hasMoreParams(int beginIdx)
	{
		// A maximum of zero or less falls back to the wizard default. The count covers the whole
		// list, action parameters included. For example, max 5 with 7 parameters: beginIdx 0 gives
		// true, and beginIdx 5 gives false.
		int max = (m_maxNumOfParam > 0) ? m_maxNumOfParam : CnfgWizard.MAX_PARAM_PER_PAGE;
		return beginIdx + max < m_lWizardParams.size();
	}

	public boolean hasActionParam()
	{
		for (int i = 0; i < m_lWizardParams.size(); i++)
		{
			if (((WizardParameterData) m_lWizardParams.get(i)).isActionParam())
				return true;
		}
		return false;
	}

	public boolean isActionsOnly()
	{
		// An empty page is not actions-only. The page must hold parameters, all of them action
		// parameters.
		return !m_lWizardParams.isEmpty() && getNumOfParamsToDisplay() == 0;
	}

	/**
	 * Shows the action parameters of another page on this one.
	 */
	public void setActionParams(WizardPageData wp)
	{
		// The list is new but holds the same parameter objects as wp, so edits on either page show
		// on both.
		m_lWizardParams = new ArrayList();
		for (int i = 0; i < wp.getWizardParamList().size(); i++)
		{
			WizardParameterData param = (WizardParameterData) wp.getWizardParamList().get(i);
			if (param.isActionParam())
				m_lWizardParams.add(param);
		}
	}

	/**
	 * @return the value of the page's parameter of that name, or null
	 */
	public Object getParamValue(String sParamName)
	{
		for (int i = 0; i < m_lWizardParams.size(); i++)
		{
			Parameter p = ((WizardParameterData) m_lWizardParams.get(i)).getParam();
			// The first parameter with that name wins, action parameters included.
			if (p.getName().equals(sParamName))
				return p.getValue();
		}
		return null;
	}

	/**
	 * @return true if the page is the one a dependency names
	 */
	public boolean checkWizardPage(String sComplexPage, String sGroup, String sPage)
	{
		// A null argument matches any page, so a dependency naming only a page matches it in any
		// group.
		return (sPage == null || sPage.equals(m_sName))
				&& (sComplexPage == null || sComplexPage.equals(m_sComplexPage))
				&& (sGroup == null || sGroup.equals(m_sGroup));
	}

	/**
	 * @return true if the page has no condition or the dependency page meets it
	 */
	boolean meetsCondition(WizardPageData dependPage)
	{
		if (m_sCondParamName == null)
			return true;
		Object value = dependPage.getParamValue(m_sCondParamName);
		return value != null && value.toString().equals(m_sCondParamValue);
	}

	/**
	 * Starts again from the values of the configuration.
	 */
	public void reloadData()
	{
		for (int i = 0; i < m_lWizardParams.size(); i++)
			((WizardParameterData) m_lWizardParams.get(i)).reloadData();
		for (int i = 0; i < m_lWizardTParams.size(); i++)
			((WizardTemplatedParameterData) m_lWizardTParams.get(i)).resetInstancesList();
	}

	/**
	 * Puts the parameters of the wizard itself back to their defaults.
	 */
	public void resetParameterValues()
	{
		for (int i = 0; i < m_lWizardParams.size(); i++)
		{
			WizardParameterData param = (WizardParameterData) m_lWizardParams.get(i);
			// Only the wizard's own parameters are reset; those backed by the configuration keep
			// their values.
			if (param.getConfigParam() == null)
				param.getParam().setToDefault();
		}
	}

	/**
	 * @return the parameters of the page (as the wizard's actions take them)
	 */
	public ArrayList getConfigParamList()
	{
		ArrayList list = new ArrayList();
		for (int i = 0; i < m_lWizardParams.size(); i++)
			list.add(((WizardParameterData) m_lWizardParams.get(i)).getParam());
		return list;
	}

	/**
	 * Writes what the page edited into the configuration; an entry page applies the instances
	 * created, changed and deleted on its templated parameter.
	 */
	public void setConfigValues()
	{
		for (int i = 0; i < m_lWizardParams.size(); i++)
			((WizardParameterData) m_lWizardParams.get(i)).setConfigValue();
		// Only the entry page itself applies the instance changes. Copies and clones keep m_tparam
		// but are different objects, so this check fails for them and they never apply the
		// instances twice.
		if (m_tparam != null && m_tparam.getEntryPage() == this)
			m_tparam.setConfigValues();
	}
}
