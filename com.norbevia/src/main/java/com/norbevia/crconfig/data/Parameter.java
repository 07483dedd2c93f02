package com.norbevia.crconfig.data;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.CnfgUIDocResource;
import com.norbevia.crconfig.CnfgUtils;
import com.norbevia.crconfig.data.crypto.IEncryptingSession;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.dom4j.Comment;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A configuration value. The UI document describes it (a parameter element with a type such as
 * "xsd:string" or "cfg:filePath", flags, an optional list of enum values and test actions); the
 * startup configuration holds its value as a crn:parameter element with a crn:value child.
 * Subclasses check and convert the values of their data type.
 */
public abstract class Parameter extends AbstractData implements Cloneable
{
	protected String	m_sNamespace = "";
	protected String	m_sDataType = "";
	/**
	 * Null when there is no default; subclasses such as NumberParameter set it in load.
	 */
	protected Object	m_defaultValue;
	protected Object	m_currentValue;
	/**
	 * The last value that was refused; null when the value is good.
	 */
	protected String	m_sBadValue;
	/**
	 * clearErrorMsg replaces this list rather than emptying it, so a list returned earlier by
	 * getErrorMsg keeps its messages.
	 */
	protected ArrayList	m_lastErrorMsg = new ArrayList();
	protected boolean	m_bFireValueChanged = true;
	/**
	 * The enum values (value to label key), or null when any value is allowed.
	 */
	protected Map		m_values;
	/**
	 * For arrays with enum values: one item per enum value, in document order.
	 */
	protected TreeSet	m_sortedValues;
	/**
	 * For arrays: the type of the items ("xsd:string", "cfg:parameterType", ...).
	 */
	protected String	m_elemType = "";
	/**
	 * The stored cipher text of an encrypted value, as read or last written; null once the value
	 * changed.
	 */
	protected String	m_encryptedValue;
	protected boolean	m_bIsElementParameter;
	protected boolean	m_bMandatory;
	protected boolean	m_bReadOnly;
	protected boolean	m_bEncrypted;
	protected boolean	m_bLocal;
	protected boolean	m_bIsTemplate;
	protected Integer	m_order;
	/**
	 * Unbounded until load reads minOccurs and maxOccurs.
	 */
	protected Integer	m_minOccurs = new Integer(MOCCURS_UNB);
	protected Integer	m_maxOccurs = new Integer(MOCCURS_UNB);

	public Parameter()
	{
		m_bVisible = true;
	}

	public Parameter(String namespace, String dataType)
	{
		this();
		m_sNamespace = namespace;
		m_sDataType = dataType;
	}

	// ==========================
	// Loading
	// ==========================

	/**
	 * Reads the description of the parameter. The parent may be null (items of an array).
	 */
	public boolean load(Folder parentFolder, Element elem)
	{
		m_parentFolder = parentFolder;
		m_sName = elem.attributeValue(ATTRIB_NAME, "");

		String sDependencies = elem.attributeValue(ATTRIB_DEPENDENCY, "");
		// Disabled when its dependencies are not installed or its parent folder is disabled.
		setDisabled(!DataManager.getInstance().isInstalled(sDependencies) || (null != m_parentFolder && m_parentFolder.getDisabled()));
		String sViewList = elem.attributeValue(ATTRIB_VIEWLIST, "");
		// Without a view list the parameter takes its parent's visibility; a parameter with no
		// parent stays visible.
		if (sViewList.length() == 0)
			setVisibility(null == m_parentFolder || m_parentFolder.getVisibility());
		else
			setVisibility(DataManager.getInstance().isInCurrentView(sViewList));

		m_sMsgBase = elem.attributeValue(ATTRIB_MSGBASE, "");
		if (m_sMsgBase.length() == 0 && m_parentFolder != null && m_parentFolder.m_sMsgBase != null)
			m_sMsgBase = m_parentFolder.m_sMsgBase;
		// Set before the label, description and help below are looked up.
		CnfgUIDocResource.setResourceBundle(m_sMsgBase);
		m_sLabel = CnfgUIDocResource.getMessage(elem.attributeValue(ATTRIB_LABEL, ""), m_sMsgBase);
		m_sDesc = CnfgUIDocResource.getMessage(elem.attributeValue(ATTRIB_DESC, ""), m_sMsgBase);
		m_sHelp = CnfgUIDocResource.getMessage(elem.attributeValue(ATTRIB_HELP, ""), m_sMsgBase);
		// A label that cannot be found falls back to the name.
		if (m_sLabel == null)
			m_sLabel = m_sName;

		m_bMandatory = elem.attributeValue(ATTRIB_MANDATORY, "false").equalsIgnoreCase("true");
		m_bEncrypted = elem.attributeValue(ATTRIB_ENCRYPTED, "false").equalsIgnoreCase("true");
		String sOrder = elem.attributeValue(ATTRIB_ORDER, "");
		// A non-numeric order throws NumberFormatException out of load.
		if (sOrder.length() != 0)
			m_order = new Integer(sOrder);
		// Missing, "unbounded" or non-numeric occurs all mean unbounded here; negative numbers are
		// kept as read.
		m_minOccurs = readOccurs(elem.attributeValue(ATTRIB_MINOCCURS, ""));
		m_maxOccurs = readOccurs(elem.attributeValue(ATTRIB_MAXOCCURS, ""));
		m_elemType = elem.attributeValue(CNFG_ITEM_TYPE, "");
		m_bIsElementParameter = m_elemType.endsWith(CFG_PARAMETERTYPE);

		String sRestartOnChange = elem.attributeValue(ATTRIB_RESTARTONCHANGE, "");
		if (sRestartOnChange.length() != 0)
			setRestartServicesList(DataManager.getInstance().getRestartServicesList(sRestartOnChange));
		else if (m_parentFolder != null)
			setRestartServicesList(m_parentFolder.getRestartServicesList());

		// the enum values, in document order
		List lEnums = elem.elements(ELEM_ENUM);
		if (lEnums.size() > 0)
		{
			// Keeps document order; a repeated value keeps its first position but takes the later
			// label.
			m_values = new LinkedHashMap();
			for (int i = 0; i < lEnums.size(); i++)
			{
				Element enumElem = (Element) lEnums.get(i);
				String sValue = enumElem.attributeValue(ATTRIB_VALUE, "");
				m_values.put(sValue, enumElem.attributeValue(ATTRIB_LABEL, sValue));
			}
			if (m_elemType.length() != 0)
			{
				// Each item gets its enum index as order, so the set lists the items in document
				// order.
				m_sortedValues = new TreeSet(new MyOrderComparator());
				Iterator it = m_values.keySet().iterator();
				for (int i = 0; it.hasNext(); i++)
				{
					Parameter item = createParamElement(m_elemType);
					item.setValue(it.next());
					item.setOrder(new Integer(i));
					m_sortedValues.add(item);
				}
			}
		}

		// test actions of this parameter
		List lActions = elem.elements(ELEM_ACTION);
		// Only actions whose type and name match, ignoring case, become test actions; the others
		// are dropped.
		for (int i = 0; i < lActions.size(); i++)
		{
			Element actionElem = (Element) lActions.get(i);
			if (actionElem.attributeValue(ATTRIB_TYPE, "").equalsIgnoreCase(CnfgActionOld.ATTRIB_TYPE_CNFG)
					&& actionElem.attributeValue(ATTRIB_NAME, "").equalsIgnoreCase(CnfgActionOld.ATTRIB_NAME_TEST))
				m_lTestActions.add(new CnfgActionTest(actionElem));
		}
		return true;
	}

	private static Integer readOccurs(String sOccurs)
	{
		if (sOccurs.length() == 0 || sOccurs.equals(ATTRIB_OCCURS_UNB))
			return new Integer(MOCCURS_UNB);
		try
		{
			return new Integer(sOccurs);
		}
		catch (NumberFormatException e)
		{
			return new Integer(MOCCURS_UNB);
		}
	}

	public Object clone()
	{
		try
		{
			Parameter p = (Parameter) super.clone();
			// super.clone is shallow: the error list is copied so a clone's messages stay its own,
			// while other references, the enum map among them, are shared with the original.
			p.m_lastErrorMsg = new ArrayList(m_lastErrorMsg);
			return p;
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen, since the class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Creates an empty parameter of the given type ("prefix:type" or "type").
	 */
	public Parameter createParamElement(String sType)
	{
		return createParamElement(sType, "");
	}

	public Parameter createParamElement(String sType, String sPrefix)
	{
		String sDataType = sType;
		// E.g. "xsd:int" gives prefix "xsd" and type "int"; the sPrefix passed in is kept only
		// when the type has no prefix.
		int idx = sType.indexOf(':');
		if (idx >= 0)
		{
			sPrefix = sType.substring(0, idx);
			sDataType = sType.substring(idx + 1);
		}
		// An empty type, as in "" or "xsd:", becomes the schema string type.
		if (sDataType.length() == 0)
		{
			sPrefix = W3C_SCHEMA_NS_PREFIX;
			sDataType = W3C_STRING;
		}
		// The new parameter takes this parameter's parent folder, message base and encryption
		// flag, so an array item looks up labels and encrypts as its array does.
		Parameter p = DataManager.getInstance().createParameter(null, sPrefix, sDataType);
		p.m_parentFolder = m_parentFolder;
		p.m_sMsgBase = m_sMsgBase;
		p.m_bEncrypted = m_bEncrypted;
		return p;
	}

	// ==========================
	// Values
	// ==========================

	/**
	 * The current value; the default while no value has been set (an empty default is no value).
	 */
	public Object getValue()
	{
		// With an empty-string default, getValue returns null rather than "" while nothing is set.
		if (m_currentValue != null || "".equals(m_defaultValue))
			return m_currentValue;
		return m_defaultValue;
	}

	/**
	 * Sets the value (a String, or a value of the parameter's own type). Subclasses check and store
	 * the value, then call this to clear the error state and notify the listeners.
	 */
	public boolean setValue(Object value)
	{
		// Any accepted value drops the stored cipher text, so write encrypts it anew.
		m_sBadValue = null;
		m_encryptedValue = null;
		if (m_bFireValueChanged)
			DataManager.getInstance().fireValueChanged(new CnfgValueChangedEvent(this));
		return true;
	}

	/**
	 * Sets the value from a crn:value element of a configuration file. An encrypted value is kept
	 * as it is and decrypted for use.
	 */
	public boolean setValue(Element value_elem)
	{
		String sValue = value_elem.getText();
		String sCipher = null;
		// Only the exact SU_VAL_ENCRYPTED_TRUE value marks cipher text; any other attribute value
		// is read as clear text.
		if (SU_VAL_ENCRYPTED_TRUE.equals(value_elem.attributeValue(SU_ATT_ENCRYPTED)))
		{
			sCipher = sValue;
			sValue = decrypt(sCipher);
			// The cipher text is kept so that write can store it back unchanged, and the bad value
			// "" makes isBadValue true.
			if (sValue == null)
			{
				m_encryptedValue = sCipher;
				m_sBadValue = "";
				addErrorMsg(CnfgResource.getMessage("CFG_ERR_encrypted_failed"));
				return false;
			}
		}
		else if (isEncrypted() && !getDisabled())
		{
			// a value of an encrypted parameter stored in clear text gets saved again
			DataManager.getInstance().setConfigDirtyFlag(true, getRestartServicesList());
		}
		// setValue clears the cipher text, so it is set again here; an unchanged value is then
		// written back exactly as read.
		boolean bRet = setValue(sValue);
		if (bRet && sCipher != null)
			m_encryptedValue = sCipher;
		return bRet;
	}

	/**
	 * @return the cleartext of a stored cipher text, or null if it cannot be decrypted
	 */
	protected String decrypt(String sCipher)
	{
		try
		{
			DataManager.getInstance().initializeCAMFactoryFromDisk();
			IEncryptingSession es = DataManager.getInstance().getCryptoEncryptingSession(false);
			if (es == null)
				return null;
			// The cleartext is read as UTF-8, the same encoding encrypt uses.
			return new String(es.decryptData(es.decode(sCipher)), "UTF-8");
		}
		catch (Exception e)
		{
			// Any failure gives null, which setValue(Element) reports as a decryption error.
			CnfgLog.error(e);
			return null;
		}
	}

	/**
	 * Checks a value against the rules every type shares: mandatory and the enum list.
	 */
	public boolean validate(String value)
	{
		// Null or empty fails only a mandatory parameter; otherwise it passes the enum check too.
		if (m_bMandatory && (value == null || value.length() == 0))
		{
			addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.mandatory"));
			return false;
		}
		// The enum match is an exact, case-sensitive key lookup.
		if (m_values != null && value != null && value.length() != 0 && !m_values.containsKey(value))
		{
			addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.notInList"));
			return false;
		}
		return true;
	}

	public boolean isEqual(Object value)
	{
		Object current = getValue();
		// Compares string forms: a BigInteger 5 equals "5", but "05" does not.
		if (value == null || current == null)
			return value == current;
		return current.toString().equals(value.toString());
	}

	public boolean hasDefault()
	{
		return m_defaultValue != null;
	}

	public boolean isDefault()
	{
		if (!hasDefault())
			return false;
		return isEqual(m_defaultValue);
	}

	public void setToDefault()
	{
		// Goes through the subclass's setValue, so the default is checked again and listeners are
		// told.
		if (hasDefault())
			setValue(m_defaultValue);
	}

	/**
	 * The text shown for the value: the label of an enum value, else the value itself.
	 */
	public String getDisplayValue()
	{
		Object value = getValue();
		if (value == null)
			return "";
		// The enum label is a resource key and is translated here.
		if (m_values != null && m_values.get(value.toString()) != null)
			return CnfgUIDocResource.getMessage(m_values.get(value.toString()).toString(), m_sMsgBase);
		return value.toString();
	}

	public Map getValues()
	{
		return m_values;
	}

	/**
	 * The values that may be chosen: for arrays the items, else the enum values.
	 */
	public Collection getAvailableValues()
	{
		// Arrays with enum values give item parameters; all others give value strings, so callers
		// must handle both.
		if (m_sortedValues != null)
			return m_sortedValues;
		// A new empty list when there are no enum values; never null.
		return (m_values != null) ? m_values.keySet() : new ArrayList();
	}

	// ==========================
	// Bad values and errors
	// ==========================

	public boolean isBadValue()
	{
		return getBadValue() != null;
	}

	public String getBadValue()
	{
		return m_sBadValue;
	}

	/**
	 * Sets the bad value as the value held makes it: a value held was accepted, so none (an array
	 * takes that of its items).
	 */
	public void setBadValue()
	{
		m_sBadValue = null;
	}

	public ArrayList getErrorMsg()
	{
		return m_lastErrorMsg;
	}

	public String getErrorMsgString()
	{
		// Messages are returned only while a bad value is held; otherwise null even if messages
		// remain.
		if (!isBadValue())
			return null;
		StringBuffer sb = new StringBuffer();
		ArrayList lErrors = getErrorMsg();
		for (int i = 0; i < lErrors.size(); i++)
		{
			if (i > 0)
				sb.append("\n");
			sb.append(lErrors.get(i));
		}
		return sb.toString();
	}

	public void addErrorMsg(String sMessage)
	{
		m_lastErrorMsg.add(sMessage);
	}

	public void clearErrorMsg()
	{
		m_lastErrorMsg = new ArrayList();
	}

	// ==========================
	// Flags and accessors
	// ==========================

	public boolean isMandatory() { return m_bMandatory; }
	public boolean isReadOnly() { return m_bReadOnly; }
	public void setReadOnly(boolean bReadOnly) { m_bReadOnly = bReadOnly; }
	public boolean isEncrypted() { return m_bEncrypted; }
	public void setEncrypted(boolean bEncrypted) { m_bEncrypted = bEncrypted; }
	public boolean isLocal() { return m_bLocal; }
	public void setLocal(boolean bLocal) { m_bLocal = bLocal; }
	public void setIsTemplate(boolean bIsTemplate) { m_bIsTemplate = bIsTemplate; }
	public void setFireValueChanged(boolean bFire) { m_bFireValueChanged = bFire; }
	public String getEncryptedValue() { return m_encryptedValue; }
	public void setEncryptedValue(String sValue) { m_encryptedValue = sValue; }
	public Integer getOrder() { return m_order; }
	public void setOrder(Integer order) { m_order = order; }
	public String getDataType() { return m_sDataType; }
	public String getElemType() { return m_elemType; }
	public Integer getMinOccurs() { return m_minOccurs; }
	public Integer getMaxOccurs() { return m_maxOccurs; }

	/**
	 * The test actions of this parameter; none while it is disabled.
	 */
	public List getTestActions()
	{
		if (getDisabled())
			return new ArrayList();
		// A copy, so callers cannot change this parameter's list.
		return new ArrayList(m_lTestActions);
	}

	/**
	 * The test actions of this parameter that have the given id.
	 */
	public List getParamTestActions(String refID)
	{
		List tests = new ArrayList();
		for (int i = 0; i < m_lTestActions.size(); i++)
		{
			CnfgActionTest test = (CnfgActionTest) m_lTestActions.get(i);
			if (test.getID().equals(refID))
				tests.add(test);
		}
		return tests;
	}

	// ==========================
	// Writing
	// ==========================

	/**
	 * Writes the parameter as a crn:parameter element with its crn:value into the given element.
	 */
	public void serialize(Element current_element, boolean bEncrypt, List errors, boolean bIncludeDoc, boolean excludeDisabledAndInvisibleItems) throws DataManagerException
	{
		// Checked in this order: excluded disabled or invisible, templated instances, then empty
		// optional values are skipped.
		if ((getDisabled() || !getVisibility()) && excludeDisabledAndInvisibleItems)
			return;
		// the type of an instance is the class attribute of its instance element
		if (this instanceof TemplatedParameter)
			return;
		// an optional parameter (minOccurs 0) left empty is not written
		if (m_minOccurs.intValue() == 0 && "".equals(toXMLValue()))
			return;

		// Doc comments are added to the same parent, just before the parameter element.
		if (bIncludeDoc)
		{
			// The description is prefixed by the name, e.g. "port: The port to listen on".
			addComment(current_element, m_sDesc == null ? null : m_sName + ": " + m_sDesc);
			addComment(current_element, m_sHelp);
		}
		Element parameter_elem = DocumentHelper.createElement(DataManager.getInstance().m_qnParam);
		parameter_elem.add(DocumentHelper.createAttribute(parameter_elem, SU_ATT_NAME, getName()));
		// A disabled parameter is still written, marked disabled="true", unless excluded above.
		if (getDisabled())
			parameter_elem.add(DocumentHelper.createAttribute(parameter_elem, SU_ATT_DISABLED, "true"));
		current_element.add(parameter_elem);
		Element value_elem = DocumentHelper.createElement(DataManager.getInstance().m_qnValue);
		parameter_elem.add(value_elem);
		// E.g. "xsd:int", from this parameter's namespace and data type.
		value_elem.addAttribute("xsi:type", m_sNamespace + ":" + m_sDataType);
		// write may throw when errors is null; the parameter element is already in the parent by
		// then.
		write(value_elem, bEncrypt, errors);
	}

	private static void addComment(Element elem, String sText)
	{
		if (sText == null)
			return;
		StringBuffer sb = new StringBuffer(sText);
		// When the text had to change to fit in an XML comment, a note saying so is appended.
		if (CnfgUtils.escapeXMLComment(sb))
			sb.append(" ").append(CnfgResource.getMessage("Message.saveConfig.modifiedXMLComment"));
		Comment comment = DocumentHelper.createComment(sb.toString());
		elem.add(comment);
	}

	/**
	 * Writes the value into the crn:value element: encrypted (encrypted="true") when the parameter
	 * is encrypted and bEncrypt is set, else in clear text.
	 */
	public void write(Element value_elem, boolean bEncrypt, List errors) throws DataManagerException
	{
		// With an errors list a bad value is reported and still written; toXMLValue gives the last
		// accepted value, not the refused text.
		if (isBadValue())
		{
			Object[] args = { getLabel(), getParent() != null ? getParent().getLabel() : "" };
			String sMessage = CnfgResource.getMessage("Message.errorOnSave.badvalue.resolution", args);
			// Without an errors list the save fails here and nothing is written into the value
			// element.
			if (errors == null)
				throw new DataManagerException(new StringBuffer(CnfgResource.getMessage("Message.saveConfig.failed.notification")).append("\n").append(sMessage).toString());
			errors.add(sMessage);
		}
		String sValue = toXMLValue();
		// A disabled encrypted parameter is written in clear text.
		if (bEncrypt && isEncrypted() && !getDisabled())
		{
			// A cipher text that is still held is reused, so an unchanged value is not encrypted
			// again.
			if (m_encryptedValue == null)
				m_encryptedValue = encrypt(sValue, errors);
			// If encryption gave nothing (no session, or an error collected in errors), the value
			// is written in clear text.
			if (m_encryptedValue != null)
			{
				value_elem.addAttribute(SU_ATT_ENCRYPTED, SU_VAL_ENCRYPTED_TRUE);
				value_elem.setText(m_encryptedValue);
				return;
			}
		}
		value_elem.setText(sValue);
	}

	/**
	 * The value as it is written to a configuration file.
	 */
	protected String toXMLValue()
	{
		Object value = getValue();
		// Null becomes "", which serialize treats as empty for an optional parameter.
		return (value == null) ? "" : value.toString();
	}

	/**
	 * @return the encoded cipher text, or null if there is no crypto session
	 */
	protected String encrypt(String sValue, List errors) throws DataManagerException
	{
		DataManager.getInstance().initializeCAMFactoryFromDisk();
		IEncryptingSession es = DataManager.getInstance().getCryptoEncryptingSession(true);
		if (es == null)
			return null;
		try
		{
			return es.encode(es.encryptData(sValue.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException | CAMCryptoException e)
		{
			CnfgLog.error(e);
			// Without an errors list the failure is thrown; with one it is collected and null is
			// returned.
			if (errors == null)
				throw new DataManagerException(e.getLocalizedMessage());
			errors.add(e.getLocalizedMessage());
		}
		return null;
	}
}
