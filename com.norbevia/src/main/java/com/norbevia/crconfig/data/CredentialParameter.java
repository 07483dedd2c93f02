package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A user name and password (cfg:credential). The value is a credential element with username and
 * password children; it is never shown and is written encrypted when the parameter is.
 */
public class CredentialParameter extends Parameter
{
	public CredentialParameter(String namespace, String dataType)
	{
		super(namespace, dataType);
	}

	/**
	 * Null parts become empty text, so getUsername and getPassword then return "" rather than
	 * null.
	 */
	public static Element buildCredentials(String sUser, String sPassword)
	{
		Element credential = DocumentHelper.createElement(CFG_CRED_ELEM);
		credential.addElement(CFG_CRED_USERNAME_ELEM).setText(sUser == null ? "" : sUser);
		credential.addElement(CFG_CRED_PASSWORD_ELEM).setText(sPassword == null ? "" : sPassword);
		return credential;
	}

	public String getUsername()
	{
		Element credential = (Element) getValue();
		return (credential != null) ? credential.elementText(CFG_CRED_USERNAME_ELEM) : null;
	}

	public String getPassword()
	{
		Element credential = (Element) getValue();
		return (credential != null) ? credential.elementText(CFG_CRED_PASSWORD_ELEM) : null;
	}

	/**
	 * Takes a credential element, or a crn:value element holding one (in clear text or
	 * encrypted).
	 */
	public boolean setValue(Element value_elem)
	{
		clearErrorMsg();
		// Any element other than a bare credential is a wrapping value element: it holds a
		// credential child, encrypted text, or nothing.
		if (!CFG_CRED_ELEM.equals(value_elem.getName()))
		{
			Element credential = value_elem.element(CFG_CRED_ELEM);
			String sCipher = null;
			if (credential == null && SU_VAL_ENCRYPTED_TRUE.equals(value_elem.attributeValue(SU_ATT_ENCRYPTED)))
			{
				sCipher = value_elem.getText();
				String sXML = decrypt(sCipher);
				try
				{
					if (sXML != null)
						credential = DocumentHelper.parseText(sXML).getRootElement();
				}
				catch (DocumentException e)
				{
					CnfgLog.error(e);
				}
			}
			// An unencrypted value with neither a child nor text sets nothing and counts as
			// accepted.
			if (credential == null && sCipher == null && value_elem.getTextTrim().length() == 0)
				return true;
			if (credential == null)
			{
				m_sBadValue = "";
				// a cipher text the keys do not decrypt is kept, as Parameter.setValue(Element)
				// keeps it, for the check of the keys
				m_encryptedValue = sCipher;
				addErrorMsg(CnfgResource.getMessage(sCipher != null ? "CFG_ERR_encrypted_failed" : "Message.errorOnValidation.dataType"));
				return false;
			}
			boolean bRet = setValue(credential);
			// The cipher text is kept only when the decrypted credential was accepted by the
			// recursive call.
			if (bRet && sCipher != null)
				m_encryptedValue = sCipher;
			return bRet;
		}
		// Only a missing username child fails here; an empty username passes.
		if (isMandatory() && value_elem.elementText(CFG_CRED_USERNAME_ELEM) == null)
		{
			m_sBadValue = "";
			addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.mandatory"));
			return false;
		}
		// A detached copy, so later changes to the caller's element do not reach the stored value.
		m_currentValue = value_elem.createCopy();
		return super.setValue((Object) value_elem);
	}

	public boolean setValue(Object value)
	{
		if (value instanceof Element)
			return setValue((Element) value);
		clearErrorMsg();
		// Anything but an Element is rejected, and its text form ("null" included) is kept as the
		// bad value.
		m_sBadValue = String.valueOf(value);
		addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.dataType"));
		return false;
	}

	public boolean isEqual(Object value)
	{
		Object current = getValue();
		if (!(value instanceof Element) || current == null)
			return value == current;
		// Compares the serialized XML, so the same children in another order or with other
		// whitespace count as different.
		return ((Element) current).asXML().equals(((Element) value).asXML());
	}

	public String getDisplayValue()
	{
		return cnfgPasswordLabel;
	}

	protected String toXMLValue()
	{
		Object value = getValue();
		// a credential never set is written empty, so it reads back as a credential
		return ((Element) (value == null ? buildCredentials("", "") : value)).asXML();
	}

	/**
	 * Clear text credentials are written as a credential element, encrypted ones as text.
	 */
	public void write(Element value_elem, boolean bEncrypt, List errors) throws DataManagerException
	{
		super.write(value_elem, bEncrypt, errors);
		if (!SU_VAL_ENCRYPTED_TRUE.equals(value_elem.attributeValue(SU_ATT_ENCRYPTED)))
		{
			value_elem.setText("");
			// A dom4j element can have only one parent, hence the copy; the model's credential
			// stays out of the written document.
			if (getValue() != null)
				value_elem.add(((Element) getValue()).createCopy());
		}
	}
}
