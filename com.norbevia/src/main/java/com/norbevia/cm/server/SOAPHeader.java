package com.norbevia.cm.server;

import com.norbevia.cm.constants.CMSOAPConstants;

import java.util.List;
import java.util.ListIterator;

/******************************************************************************
 * Class/Interface declaration
 ******************************************************************************/
public class SOAPHeader implements Header
{
	/**************************************************************************
	 * Constants
	 **************************************************************************/
	private XMLElement	xmlBiBusHeader;

	public static final String	BIBUS_TYPE_HDRSESSION	= "hdrSession"; //$NON-NLS-1$
	public static final String	BIBUS_TYPE_SETCOOKIEVAR	= "setCookieVar"; //$NON-NLS-1$
	public static final String	BIBUS_ELEM_SETCOOKIEVARS	= "setCookieVars"; //$NON-NLS-1$
	
	public static final String	BIBUS_TYPE_USERPREFERENCEVAR	= "userPreferenceVar"; //$NON-NLS-1$
 
	public static final String	BIBUS_ELEM_CAMPROTECT	= "CAMProtect"; //$NON-NLS-1$
	
	public static final String	BIBUS_ELEM_PROVIDERS	= "providers"; //$NON-NLS-1$

	public static final String	BIBUS_ELEM_USERPREFERENCE	= "userPreferenceVars"; //$NON-NLS-1$

	/******************************************************************************
	 * Methods
	 ******************************************************************************/

	/**************************************************************************
	 * The given XMLElement is set to be the BiBus-specific header.
	 **************************************************************************/
	public void setHeader(XMLElement newBiBusHeader)
	{
		this.xmlBiBusHeader = newBiBusHeader;
	}

	/**************************************************************************
	 * Returns the BiBus-specific header.
	 **************************************************************************/
	public XMLElement getHeader()
	{
		return xmlBiBusHeader;
	}
	
	/**************************************************************************
	 * Removes the item matching the given item name from the BiBus header
	 **************************************************************************/
	void removeElementFromBiBusHeader(String itemName)
	{
		// Without a header there is nothing to remove, so the call is a no-op.
		if (xmlBiBusHeader == null)
		{
			return;
		}
		xmlBiBusHeader.deleteChildWithName(itemName);		
	}
	
	/**************************************************************************
	 * Removes the item matching the given name from the BiBus header session 
	 * section.
	 **************************************************************************/
	void removeHeaderSessionSectionItemNamed(String sessionSectionType, String itemToRemove)
	{
		XMLElement hdrSessionElem = getSection(BIBUS_TYPE_HDRSESSION);
		if (null != hdrSessionElem)
		{
			XMLElement sectionElement = hdrSessionElem.getOptionalChildWithName(sessionSectionType);
			removeElementFromSection(itemToRemove, sectionElement);
		}
	}
	
	/**************************************************************************
	 * Removes the item matching the given name from the given section 
	 * element
	 **************************************************************************/
	private void removeElementFromSection(String itemToRemove,
			XMLElement sectionElement)
	{
		if (null == sectionElement || null == sectionElement.children_)
		{
			return;
		}

		// The loop stops right after the removal, so the enhanced for loop never advances past a
		// modified list; only the first item whose name matches is removed.
		for (XMLElement element : sectionElement.children_)
		{
			XMLElement itemNameElement = element.getOptionalChildWithName("name"); 
			if (null != itemNameElement 
					&& null != itemNameElement.value_
					&& itemNameElement.value_.equals(itemToRemove))
			{
				// Name comparison here is case-sensitive, unlike the lookup in setHeaderValue.
				sectionElement.children_.remove(element);
				break;
			}
		}
	}

	XMLElement getSection(String sectionName)
	{
		// Unlike the other accessors, this does not check for a missing header and throws
		// NullPointerException if setHeader was never given one.
		return xmlBiBusHeader.getOptionalChildWithName(sectionName);
	}

	String getValueWithName(String section, String subSection, String nameToFind)
	{
		XMLElement xmlEl = getItemWithName(section, subSection, nameToFind);

		if (xmlEl != null)
		{
			XMLElement valueEl = xmlEl.getOptionalChildWithName("value");
			if (valueEl != null)
				return valueEl.value_ == null ? "" : valueEl.value_; //$NON-NLS-1$
		}
		return null;
	}

	XMLElement getItemWithName(String section, String subSection, String name)
	{
		if (xmlBiBusHeader == null)
			return null;
		XMLElement xmlEl = xmlBiBusHeader.getOptionalChildWithName(section);
		if (xmlEl == null)
			return null;
		if (subSection != null)
		{
			xmlEl = xmlEl.getOptionalChildWithName(subSection);
			if (xmlEl == null)
				return null;
		}
		// An empty section is reported as no match rather than iterated.
		if (!xmlEl.hasChildren())
			return null;
		for (XMLElement child : xmlEl.children_)
		{
			String childName = child.getOptionalChildValueWithName("name");
			if (childName != null && childName.equals(name))
				// We found the cookie item
				return child;
		}

		return null;
	}

	// Set a value on an existing header value at sections other than the 'item'
	// level
	private void setOtherValueInHeaderValue(String headerSection, String sessionSection, String valueName, String otherTagType, String otherTagName, String theValue,
			boolean onlySetIfEmpty)
	{
		XMLElement xmlEl = getItemWithName(headerSection, sessionSection, valueName);
		// If the named item does not exist, nothing is created, so a max-age can only be set after
		// the cookie item exists.
		if (xmlEl == null)
			// The named item could not be found, so just ignore the
			// setting of the value.
			return;
		XMLElement elValue = xmlEl.getOptionalChildWithName(otherTagName);
		// When onlySetIfEmpty is true, any existing child blocks the write, even one holding an
		// empty string or no value.
		if (elValue != null)
		{
			// We have already set the value, let's just change it!
			if (!onlySetIfEmpty)
				elValue.value_ = theValue;
		}
		else
			// We need to add the value
			xmlEl.addChild((CMSOAPConstants.XMLNamespace) null, otherTagName, CMSOAPConstants.NS_XMLSCHEMA, otherTagType, theValue);
	}

	/**
	 * Sets the named user preference value in the "userPreferenceVars" section.
	 * 
	 * @param name name of the preference item
	 * @param value value to set inside the item
	 */
	@Override
	public void setUserPreferenceValue(String name, String value)
	{
		setHeaderValue(BIBUS_ELEM_USERPREFERENCE, BIBUS_TYPE_USERPREFERENCEVAR, null, null, name, value);
	}

	/**
	 * Sets the "item" under the section described by headerSection that has a name of headerSection
	 * 
	 * If the "item" exists, then it's 'value' entry will be overwritten
	 * if the "item" doesn't exist will be created
	 * This will also make sure the section exists, and will create it if needed
	 * 
	 * @param headerSection tag name of the outter section "hdrSession" section
	 * @param headerSectionType tag type of headSection override (defaults to the same value as headerSection)
	 * @param sessionSection tag name of the inner section (if null, will just go direct to the item section)
	 * @param sessionSectionType tag type of the sessionSection override
	 * @param valueName given name to give this "item"
	 * @param theValue value to set inside the item
	 *
	 */
	private void setHeaderValue(String headerSection, String headerSectionType, String sessionSection, String sessionSectionType, String valueName, String theValue)
	{
		if (xmlBiBusHeader == null)
			// No header to speak of
			return;
		// We may find that we need to add an item entry, if we do find that we need to add one,
		// then what type do we want the array to be? set the default to the headerSectionType,
		// then embedded logic will reset this appropriately
		String arrayItemType = headerSectionType;
		// A section marked nil is deleted and rebuilt, so a value is never written under an
		// element that will be serialized as nil.
		XMLElement varContainerEL = xmlBiBusHeader.getOptionalChildWithNameEvenIfNil(headerSection);
		if (varContainerEL != null && varContainerEL.isNil_)
		{
			xmlBiBusHeader.deleteChildWithName(headerSection);
			varContainerEL = null;
		}

		if (varContainerEL == null)
		{
			varContainerEL = xmlBiBusHeader.addChild((CMSOAPConstants.XMLNamespace) null, headerSection, CMSOAPConstants.NS_BIBUS, headerSectionType);
			// With no inner section the items sit directly in this container, so it must be
			// flagged as an array.
			if (sessionSection == null)
				// The item entries are contained directly within this container
				// element, so indicate this as an array
				varContainerEL.isArray_ = true;
		}

		if (sessionSection != null)
		{
			// Items created below the inner section take its type, not the outer section's type.
			arrayItemType = sessionSectionType;

			XMLElement headerSectionEl = varContainerEL;

			varContainerEL = headerSectionEl.getOptionalChildWithNameEvenIfNil(sessionSection);
			if (varContainerEL != null && varContainerEL.isNil_)
			{
				headerSectionEl.deleteChildWithName(sessionSection);
				varContainerEL = null;
			}

			if (varContainerEL == null)
			{
				varContainerEL = headerSectionEl.addChild((CMSOAPConstants.XMLNamespace) null, sessionSection, CMSOAPConstants.NS_BIBUS, arrayItemType);
				varContainerEL.isArray_ = true;
			}
		}

		// Now look for the item entry within the container we found to do all of the work at that level
		List<XMLElement> childList = varContainerEL.getChildren();
		XMLElement xmlElChild = null;
		if (childList != null)
		{
			ListIterator<XMLElement> iter = childList.listIterator();
			while (iter.hasNext())
			{
				xmlElChild = iter.next();

				String name = xmlElChild.getOptionalChildValueWithName("name");
				// Matching is case-insensitive, so "Foo" and "foo" address the same item;
				// getItemWithName matches case-sensitively, so a value stored under one case may
				// not be found by getCookie under another.
				if (name != null && name.equalsIgnoreCase(valueName))
				{
					// Found the entry we would like to work with
					XMLElement elValue = xmlElChild.getOptionalChildWithName("value");
					// An existing item with no "value" child is left unchanged and no new item is
					// added, so the set is silently skipped.
					if (elValue != null)
						// We had already added the cookie, but wanted to change the value in it.
						// We will assume they want to set it, even if one already exists
						elValue.value_ = theValue;

					// We are done setting the cookie value, so just return
					return;
				}
			}
		}

		// If we get here, then it means we need to create a new item element to be able to set the cookie contents.
		// Knowing where we should be creating this element based on all of the above processing
		// Let's create the parts and build the entry puting the name and value details in
		createCookieItem(valueName, theValue, arrayItemType, varContainerEL);
	}

	/********************************************************************************************
	 * METHODS TO SUPPORT THE 'biBusHeader' section to read and write the cookie value details.
	 ********************************************************************************************/
	/*********************************************************************
	 * Designed to set the value of the cookie in CAM's set-cookie var.
	 * 
	 * @param cookieName name of the cookie
	 * @param cookieValue value that will be set in the cookie
	 * @param maxAge - 'max-age' of the cookie
	 */
	@Override
	public void setCookie(String cookieName, String cookieValue, String maxAge)
	{
		setHeaderValue(BIBUS_TYPE_HDRSESSION, BIBUS_TYPE_HDRSESSION, BIBUS_ELEM_SETCOOKIEVARS, BIBUS_TYPE_SETCOOKIEVAR, cookieName, cookieValue);
		// Order matters: the cookie item must be created first, or the max-age lookup finds
		// nothing and is dropped.
		setMaxAgeForCookie(cookieName, maxAge);
	}
	
	/*********************************************************************
	 * Designed to set the value of the cookie in CAM's set-cookie var.
	 * 
	 * @param cookieName name of the cookie
	 * @param cookieValue value that will be set in the cookie
	 * @param maxAge - 'max-age' of the cookie
	 * @param onlySetMaxAgeIfEmpty - If true, we will only set the cookie's max age if the Max-Age doesn't already have a value (including empty string)
	 */
	@Override
	public void setCookie(String cookieName, String cookieValue, String maxAge, boolean onlySetMaxAgeIfEmpty)
	{
		setHeaderValue(BIBUS_TYPE_HDRSESSION, BIBUS_TYPE_HDRSESSION, BIBUS_ELEM_SETCOOKIEVARS, BIBUS_TYPE_SETCOOKIEVAR, cookieName, cookieValue);
		setMaxAgeForCookie(cookieName, maxAge, onlySetMaxAgeIfEmpty);
	}

	@Override
	public void setMaxAgeForCookie(String cookieName, String maxAge)
	{
		setMaxAgeForCookie(cookieName, maxAge, false);
	}

	@Override
	public String getCookie(String cookieName)
	{
		return getValueWithName(BIBUS_TYPE_HDRSESSION, BIBUS_ELEM_SETCOOKIEVARS, cookieName);
	}

	public Integer	getCookieMaxAge(String cookieName)
	{
		XMLElement elCookie = getItemWithName(BIBUS_TYPE_HDRSESSION, BIBUS_ELEM_SETCOOKIEVARS, cookieName);
		if (elCookie == null)
			// We don't have this cookie yet?!
			return null;
		XMLElement elMaxAge = elCookie.getOptionalChildWithName("maxAge");
		if (elMaxAge != null && elMaxAge.value_ != null)
			try
			{
				// A non-numeric max-age is treated the same as a missing one and yields null.
				return new Integer(elMaxAge.value_);
			}
			catch (NumberFormatException ex)
			{
			}
		return null;
	}

	private void setMaxAgeForCookie(String cookieName, String maxAge, boolean onlySetIfEmpty)
	{
		setOtherValueInHeaderValue(BIBUS_TYPE_HDRSESSION, BIBUS_ELEM_SETCOOKIEVARS, cookieName, "int", "maxAge", maxAge, onlySetIfEmpty);
	}

	private void createCookieItem(String valueName, String theValue, String arrayItemType, XMLElement varContainerEL)
	{
		// Each item gets a string "name" and "value" child; lookups elsewhere depend on these
		// exact tag names.
		XMLElement xmlElChild = varContainerEL.addChild((CMSOAPConstants.XMLNamespace) null, "item", CMSOAPConstants.NS_BIBUS, arrayItemType);
		xmlElChild.addChild((CMSOAPConstants.XMLNamespace) null, "name", CMSOAPConstants.NS_XMLSCHEMA, "string", valueName);
		xmlElChild.addChild((CMSOAPConstants.XMLNamespace) null, "value", CMSOAPConstants.NS_XMLSCHEMA, "string", theValue);
	}

	/********************************************************************************************
	 * END 'biBusHeader' section
	 ********************************************************************************************/

	void ensureBiBusHeaderExists(XMLDoc requestDoc)
	{
		XMLElement xmlEl = requestDoc.getRootXMLElement();
		XMLElement xmlElSOAPHeader = xmlEl.getOptionalChildWithName(CMSOAPConstants.NS_SOAP_ENV, "Header");
		if (xmlElSOAPHeader == null)
		{
			// This header could not be found, so just add it
			xmlElSOAPHeader = xmlEl.addChild(CMSOAPConstants.NS_SOAP_ENV, "Header", null, null);
		}
		// An existing biBusHeader is reused; one is only added when none is found.
		setHeader(xmlElSOAPHeader.getOptionalChildWithName(CMSOAPConstants.NS_BIBUS, "biBusHeader"));

		if (xmlBiBusHeader == null)
		{
			setHeader(xmlElSOAPHeader.addChild(CMSOAPConstants.NS_BIBUS, "biBusHeader", CMSOAPConstants.NS_BIBUS, "biBusHeader"));
		}
		// Name, namespace and xsi type are forced even on a reused element, and its attributes are
		// dropped, so the header always serializes as a biBusHeader.
		xmlBiBusHeader.name_ = "biBusHeader";
		xmlBiBusHeader.xmlNamespace_ = CMSOAPConstants.NS_BIBUS;
		xmlBiBusHeader.attributes_ = null;
		xmlBiBusHeader.xsiTypeNs_ = CMSOAPConstants.NS_BIBUS;
		xmlBiBusHeader.xsiType_ = "biBusHeader";
	}

}
