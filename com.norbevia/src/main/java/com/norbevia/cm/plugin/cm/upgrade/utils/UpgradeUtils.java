/*
 * Static helpers for upgrading XML property values: parseXMLValue wraps a fragment in a root
 * element so dom4j can parse it, updateName rewrites each locale entry's text from a message
 * lookup and drops entries it cannot resolve, and isMidmarket checks the upgrade's target version
 * property. The methods do not call one another and keep no state.
 */
package com.norbevia.cm.plugin.cm.upgrade.utils;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMLocaleUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class UpgradeUtils {

    /**
     * Parse the xml property value.
     * @param xmlValue the property value xml string.
     * @return the dom4j's document object.
     */
    public static Document parseXMLValue(String xmlValue) throws DocumentException {
    	// The text from XMLElement.getCMPrefixes() goes inside the root start tag, so whatever it
    	// supplies applies to the whole fragment, and a value holding several sibling elements
    	// still parses as one document.
    	StringBuffer buf = new StringBuffer();
    	//add root element since dom4j's parsing requires it.
    	buf.append("<root ").append(XMLElement.getCMPrefixes()).append(">").append(xmlValue).append("</root>");
    	SAXReader reader = new SAXReader();
    	return reader.read(new StringReader(buf.toString()));
    }
    
    /**
     * Update the name in the xml string.
     */
    public static String updateName(String xmlValue, String localeProperty) throws CMException {
    	String newXMLValue = null;
    	// The parsed root's first child is the property element, and its value child holds one
    	// entry per locale, each with locale and value children.
    	XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(xmlValue);
    	if(rootEl != null) {
    		XMLElement el = rootEl.getChild(0);
    		if(el != null) {
    			XMLElement valueEl = el.getOptionalChildWithName("value");
    			if(valueEl != null && valueEl.children_ != null) {
    				// Removal goes through the iterator so entries can be dropped from children_
    				// while it is being walked.
    				Iterator<XMLElement> iter = valueEl.children_.iterator();
    				while(iter.hasNext()) {
    					XMLElement entryEl = iter.next();
    					XMLElement childValueEl = entryEl.getOptionalChildWithName("value");
    					XMLElement childLocaleEl = entryEl.getOptionalChildWithName("locale");
    					// Entries lacking a value child, a locale child or locale text are removed
    					// rather than kept unchanged.
    					if(childValueEl != null && childLocaleEl != null && childLocaleEl.value_ != null) {
    						Locale locale = CMLocaleUtils.parseLocale(childLocaleEl.value_);
	    					String value = CMError.getMessage(localeProperty, null, locale);
	    					// A result starting with MSG_NOT_FOUND means no message exists for
	    					// that key and locale, so the entry is dropped instead of keeping its
	    					// old text.
	    					if(value != null && !value.startsWith("MSG_NOT_FOUND")) {
	    						childValueEl.value_ = value;
	    					} else {
	    						iter.remove();
	    					}
    					} else {
    						iter.remove();
    					}
    				}
    			}
    			// Only the property element is serialised, not the parse wrapper; a missing root
    			// or first child leaves the result null.
    			newXMLValue = el.makeXML("", true, false, false);
    		}
    	}
    	return newXMLValue;
    }
    
    /**
     * Returns true if this is for the midmarket installation. 
     */
    public static boolean isMidmarket(CMUpgradeData upgradeData) {
    	// Calling equals on the literal means a null or absent $VERSION_TARGET simply gives false.
    	String targetVersion = (String)upgradeData.getPropertyValue("$VERSION_TARGET");
    	return "Midmarket".equals(targetVersion);
    }
}
