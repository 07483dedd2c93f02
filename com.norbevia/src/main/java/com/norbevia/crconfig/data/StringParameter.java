package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgResource;

import org.dom4j.Element;

/**
 * This parameter is for string args.
 */
public class StringParameter extends Parameter
{
// Attributes -----------------------------------------------------------------

	protected Integer	m_inTotalLen;	// Internal representation of total length
	/**
	 * The minimum and maximum limits are only set when no total length is given.
	 */
	protected Integer	m_inMnLen;		// Internal rep of minimum length allowed
	protected Integer	m_inMxLen;		// Internal rep of maximum length allowed


// Construction ---------------------------------------------------------------

	public StringParameter(String namespace, String dataType)
	{
		super(namespace, dataType);
	}


// Methods --------------------------------------------------------------------

	/**
	 * Load this StringParameter from the DOM Element.
	 *
	 * @param parentFolder		The Folder being built that will own this parameter.
	 * @param elem				The element to be used to define our String parameter.
	 * @return boolean			TRUE if success FALSE if failure
	 */
	public boolean load(Folder parentFolder, Element elem)
	{
		boolean bSuccess = super.load(parentFolder,elem);
		if (!bSuccess)
		{
			return false;
		}

		// Do we have a total length?
		String sLength = elem.attributeValue("length", "");
		if (sLength.length() != 0)
		{
			// A non-numeric length attribute throws NumberFormatException out of load.
			m_inTotalLen = new Integer(sLength);
		}
		else	// No total length, so look for min and max lengths.
		{
			String sMinLength = elem.attributeValue("minLength", "");
			if (sMinLength.length() != 0)
			{
				m_inMnLen = new Integer(sMinLength);
			}
			String sMaxLength = elem.attributeValue("maxLength", "");
			if (sMaxLength.length() != 0)
			{
				m_inMxLen = new Integer(sMaxLength);
			}

            // If the minLength is greater than the maxLength
            // both limits are discarded.
			if ((m_inMnLen != null) && (m_inMxLen != null))
			{
				// For example, minLength 10 with maxLength 5 leaves the value with no length limit
				// at all.
				if(m_inMnLen.compareTo(m_inMxLen) > 0)
				{
					m_inMnLen = null;
					m_inMxLen = null;
				}
			}
		}

		String sDefaultValue = elem.attributeValue("default", "");
		// A default that fails the length rules is dropped to null instead of failing the load.
		// The empty default "" is also checked, so a minLength or length above zero rejects it.
		if (validate(sDefaultValue))
		{
			m_defaultValue = sDefaultValue;
		}
		else
		{
			m_defaultValue = null;
		}
		return true;
	}


	/*
	 * Set the current value of this parameter.
	 *
	 * @param Object
	 * @return boolean
	 */
	public boolean setValue(Object value)
	{
        clearErrorMsg();
		// A null value throws NullPointerException here.
		String sValue = value.toString();
		if (validate(sValue) == true)
		{
        	m_currentValue = sValue;

        	return super.setValue(value);
    	}

        // A rejected string is kept in m_sBadValue while the current value stays unchanged.
        m_sBadValue = sValue;

    	return false;
	}

	/**
	 * Validate the specified string against the current ranges.
	 *
	 * @param value		The string value to check.
	 * @return boolean			TRUE if it's inside the range else FALSE.
	 */
	public boolean validate(String value)
	{
	    boolean bRetVal = true;

        // Is there a length value?
        if (m_inTotalLen != null)
        {
            // Each failing rule adds its own message, so one value can report several errors
            // before returning false.
            if (value.length() != m_inTotalLen.intValue())
            {
                Object[] args = { m_inTotalLen };
                addErrorMsg(CnfgResource.getMessage(
                            "Message.errorOnValidation.totalLength", args));

                bRetVal = false;
            }
        }

        // Is there a minimum length value?
        if (m_inMnLen != null)
        {
            if (value.length() < m_inMnLen.intValue())
            {
                Object[] args = { m_inMnLen };
                addErrorMsg(CnfgResource.getMessage(
                            "Message.errorOnValidation.minLength", args));
                bRetVal = false;
            }
        }

        // Is there a maximum length value?
        if (m_inMxLen != null)
        {
            if (value.length() > m_inMxLen.intValue())
            {
                Object[] args = { m_inMxLen };
                addErrorMsg(CnfgResource.getMessage(
                            "Message.errorOnValidation.maxLength", args));
                bRetVal = false;
            }
        }
        // The superclass check runs only after the length rules pass.
        if (true == bRetVal)
		{
            bRetVal = super.validate(value);
		}

	    return (bRetVal);
	}
}
