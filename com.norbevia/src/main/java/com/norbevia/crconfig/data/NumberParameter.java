/*
 * Checks and converts values of XML Schema number types. The constructor sets inclusive bounds
 * from the data type, and load lets any facet in the UI document replace them before it reads the
 * default. validate parses the value and tests it against each bound, adding error messages to the
 * inherited list. setValue stores the parsed number only when validate accepts it.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgResource;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.dom4j.Element;

/**
 * A parameter of one of the XML Schema number types. Integer types hold a BigInteger and are
 * limited to the range of their type; float, double and decimal hold a BigDecimal. The UI
 * document may narrow the range with minInclusive, maxInclusive, minExclusive and maxExclusive.
 */
public class NumberParameter extends Parameter
{
	/**
	 * Bounds are compared with compareTo, so scale does not matter (1.0 equals 1); null means no
	 * limit on that side.
	 */
	private BigDecimal m_minIncl;
	private BigDecimal m_maxIncl;
	private BigDecimal m_minExcl;
	private BigDecimal m_maxExcl;

	public NumberParameter(String namespace, String dataType)
	{
		super(namespace, dataType);
		// Types not listed here start with no bounds; unsignedLong and nonNegativeInteger get only
		// a lower bound.
		if (dataType.equals(W3C_BYTE))
			setRange(Byte.MIN_VALUE, Byte.MAX_VALUE);
		else if (dataType.equals(W3C_UB))
			setRange(0, 255);
		else if (dataType.equals(W3C_SHORT))
			setRange(Short.MIN_VALUE, Short.MAX_VALUE);
		else if (dataType.equals(W3C_US))
			setRange(0, 65535);
		else if (dataType.equals(W3C_INT))
			setRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
		else if (dataType.equals(W3C_UI))
			setRange(0, 4294967295L);
		else if (dataType.equals(W3C_LONG))
			setRange(Long.MIN_VALUE, Long.MAX_VALUE);
		else if (dataType.equals(W3C_UL) || dataType.equals(W3C_NNI))
			m_minIncl = BigDecimal.ZERO;
		else if (dataType.equals(W3C_PI))
			m_minIncl = BigDecimal.ONE;
		else if (dataType.equals(W3C_NPI))
			m_maxIncl = BigDecimal.ZERO;
		else if (dataType.equals(W3C_NI))
			m_maxIncl = BigDecimal.ONE.negate();
	}

	private void setRange(long min, long max)
	{
		m_minIncl = BigDecimal.valueOf(min);
		m_maxIncl = BigDecimal.valueOf(max);
	}

	private boolean isDecimal()
	{
		return m_sDataType.equals(W3C_FLOAT) || m_sDataType.equals(W3C_DOUBLE) || m_sDataType.equals(W3C_DECIMAL);
	}

	public boolean load(Folder parentFolder, Element elem)
	{
		if (!super.load(parentFolder, elem))
			return false;
		// A facet attribute that is present replaces the type's bound; for example, an xsd:byte
		// with maxInclusive 100 is then checked against 100, not 127. A facet that is not a number
		// makes new BigDecimal throw NumberFormatException out of load.
		m_minIncl = readFacet(elem, ATTRIB_MININCL, m_minIncl);
		m_maxIncl = readFacet(elem, ATTRIB_MAXINCL, m_maxIncl);
		m_minExcl = readFacet(elem, ATTRIB_MINEXCL, m_minExcl);
		m_maxExcl = readFacet(elem, ATTRIB_MAXEXCL, m_maxExcl);
		String sDefault = elem.attributeValue(ATTRIB_DEFAULT_VALUE, "");
		// A default that fails validation becomes null, so hasDefault is false; clearErrorMsg then
		// drops the messages that check added.
		m_defaultValue = (sDefault.length() != 0 && validate(sDefault)) ? toNumber(sDefault) : null;
		clearErrorMsg();
		return true;
	}

	private static BigDecimal readFacet(Element elem, String sAttrib, BigDecimal current)
	{
		String s = elem.attributeValue(sAttrib, "");
		return (s.length() != 0) ? new BigDecimal(s) : current;
	}

	private Object toNumber(String s)
	{
		// Integer types parse with BigInteger, so "1.5" for xsd:int throws NumberFormatException,
		// which validate reports as a data type error.
		return isDecimal() ? (Object) new BigDecimal(s.trim()) : (Object) new BigInteger(s.trim());
	}

	public boolean validate(String value)
	{
		if (!super.validate(value))
			return false;
		if (value.length() == 0)
			return true;
		BigDecimal number;
		try
		{
			// Both kinds are turned into a BigDecimal so that one comparison serves all types;
			// "300" for unsignedByte fails maxInclusive, and the message shows 255.
			number = new BigDecimal(toNumber(value).toString());
		}
		catch (NumberFormatException e)
		{
			addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.dataType"));
			return false;
		}
		if (m_minIncl != null && number.compareTo(m_minIncl) < 0)
			return rangeError("Message.errorOnValidation.minIncl", m_minIncl);
		if (m_maxIncl != null && number.compareTo(m_maxIncl) > 0)
			return rangeError("Message.errorOnValidation.maxIncl", m_maxIncl);
		if (m_minExcl != null && number.compareTo(m_minExcl) <= 0)
			return rangeError("Message.errorOnValidation.minExcl", m_minExcl);
		if (m_maxExcl != null && number.compareTo(m_maxExcl) >= 0)
			return rangeError("Message.errorOnValidation.maxExcl", m_maxExcl);
		return true;
	}

	private boolean rangeError(String sKey, BigDecimal limit)
	{
		Object[] args = { limit.toPlainString() };
		addErrorMsg(CnfgResource.getMessage(sKey, args));
		return false;
	}

	public boolean setValue(Object value)
	{
		clearErrorMsg();
		// An empty string stores null, so getValue falls back to the default.
		String sValue = value.toString().trim();
		if (!validate(sValue))
		{
			// The current value stays unchanged.
			m_sBadValue = sValue;
			return false;
		}
		m_currentValue = (sValue.length() != 0) ? toNumber(sValue) : null;
		return super.setValue(value);
	}
}
