package com.norbevia.crconfig.data;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * A parameter shown on a wizard page: either a parameter of the configuration (a paramRef
 * element naming it by refID, optionally within a section) or a parameter of the wizard itself (a
 * parameter element, such as the "operation" of an entry page). The page edits a copy of a
 * configuration parameter; setConfigValue writes the copy's value back. The style (text field,
 * radiobutton, checkbox or combobox) comes from the element; the wizard panel keeps
 * the component it shows for the parameter here.
 */
public class WizardParameterData extends Constants implements Cloneable
{
	private Parameter m_configParam;
	private Parameter m_param;
	private String m_sStyle;
	private boolean m_bActionParam;
	private Object m_component;
	private Object m_selectedEditor;

	/**
	 * @param configParam the configuration parameter, or null for a parameter of the wizard
	 * @param param the parameter the page edits
	 */
	public WizardParameterData(Parameter configParam, Parameter param, Element elem, boolean bActionParam)
	{
		m_configParam = configParam;
		m_param = param;
		m_sStyle = elem.attributeValue(WIZ_ATTRIB_STYLE);
		m_bActionParam = bActionParam;
	}

	/**
	 * Builds the parameter data of a paramRef or parameter element.
	 * @return null when the configuration has no such parameter
	 */
	public static WizardParameterData create(Element elem, boolean bActionParam)
	{
		if (elem.getName().equals(WIZ_ELEM_PARAMREF))
		{
			Parameter configParam = findConfigParam(elem);
			// Templated parameters are not wrapped here; the page builds them separately, so null
			// is returned.
			if (configParam == null || configParam instanceof TemplatedParameter)
				return null;
			// The page edits a clone, and the configuration is unchanged until setConfigValue.
			return new WizardParameterData(configParam, (Parameter) configParam.clone(), elem, bActionParam);
		}
		// The element is copied so that adding the message base does not change the loaded
		// document.
		Element paramElem = elem.createCopy();
		if (paramElem.attributeValue(ATTRIB_MSGBASE) == null)
			paramElem.addAttribute(ATTRIB_MSGBASE, WIZARD_MSG_BASE_NAME);
		Parameter param = DataManager.getInstance().createParameter(paramElem, "", "");
		if (param == null || !param.load(null, paramElem))
			return null;
		return new WizardParameterData(null, param, elem, bActionParam);
	}

	/**
	 * The configuration parameter (or templated parameter) a paramRef element names.
	 */
	static Parameter findConfigParam(Element elem)
	{
		Folder folder = DataManager.getInstance().getRootFolder();
		String sSection = elem.attributeValue(WIZ_ATTRIB_SECTION);
		if (folder != null && sSection != null)
			folder = folder.getName().equals(sSection) ? folder : folder.findFolder(sSection, true);
		return (folder != null) ? folder.findWizardParm(elem.attributeValue(WIZ_ATTRIB_REFID, "")) : null;
	}

	public Object clone()
	{
		try
		{
			WizardParameterData data = (WizardParameterData) super.clone();
			// The copy edits its own parameter but writes back to the same configuration
			// parameter. Component and editor are cleared so the copy shares no UI objects with
			// the original.
			data.m_param = (Parameter) m_param.clone();
			data.m_component = null;
			data.m_selectedEditor = null;
			return data;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	public Parameter getParam() { return m_param; }
	public Parameter getConfigParam() { return m_configParam; }
	public String getStyle() { return m_sStyle; }
	public boolean isActionParam() { return m_bActionParam; }
	public Object getComponent() { return m_component; }
	public void setComponent(Object component) { m_component = component; }
	public Object getSelectedEditor() { return m_selectedEditor; }
	public void setSelectedEditor(Object editor) { m_selectedEditor = editor; }

	/**
	 * @return the value of the item at an index of a combobox (the order of the enum values)
	 */
	public String getSelectedValue(int index)
	{
		if (m_param.getValues() == null)
			return null;
		// Index order is the key order of getValues(); an index past the end gives null. For
		// example, keys a, b, c with index 2 give "c".
		Iterator it = m_param.getValues().keySet().iterator();
		for (int i = 0; it.hasNext(); i++)
		{
			Object value = it.next();
			if (i == index)
				return value.toString();
		}
		return null;
	}

	/**
	 * Starts again from the configuration's value (or the default of a wizard parameter).
	 */
	public void reloadData()
	{
		if (m_configParam != null)
			m_param = (Parameter) m_configParam.clone();
		else
			m_param.setToDefault();
	}

	/**
	 * Writes the value edited in the wizard into the configuration.
	 */
	public void setConfigValue()
	{
		// Nothing is written for a parameter of the wizard itself or for a value flagged bad.
		if (m_configParam == null || m_param.isBadValue())
			return;
		copyValue(m_param, m_configParam);
	}

	static void copyValue(Parameter from, Parameter to)
	{
		if (to instanceof ArrayParameter)
		{
			// Array values are written as a new list unless from.isEqual(null). Other values are
			// written only when non-null and different, so unchanged values never call setValue.
			if (!from.isEqual(null))
				to.setValue(new java.util.ArrayList(((ArrayParameter) from).getCurrentValues()));
		}
		else if (from.getValue() != null && !to.isEqual(from.getValue()))
		{
			to.setValue(from.getValue());
		}
	}
}
