/*
 * Defines a fixed set of user-preference options, each holding a name, an option type, a value
 * namespace, a value type and the preference it is stored under. Every constructor call registers
 * the new instance in a static map by name, so find can resolve a name and type pair back to a
 * constant. A separate static helper parses a stored XML value string and returns the text of its
 * value child.
 */
package com.norbevia.cm.constants;

import com.norbevia.cm.properties.CMStringNameValuePair;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;

/**
 * This class contains a finite set of PortalOptionEnum objects. The
 * PortalOptionEnum objects in this class represent A.K.A.
 * "user preferences".
 */

public final class PortalOptionEnum
{	
	/**
	 * This must stay above the constants: static initializers run in text order, and a later
	 * declaration would leave the map null when the constructors call put.
	 */
	private static HashMap allOptions_ = new HashMap();
    
	/**
	 * The option type (here portalOptionInt) and the value type (int, with namespace constant
	 * NS_XMLSCHEMA) are stored together, but find checks only the option type.
	 */
	public static final PortalOptionEnum AUTOMATIC_PAGE_REFRESH =
        new PortalOptionEnum("automaticPageRefresh",
                                "portalOptionInt",
                                CMSOAPConstants.NS_XMLSCHEMA,
                                "int",
                                CMPreference.AUTOMATICPAGEREFRESH);
	public static final PortalOptionEnum LINES_PER_PAGE =
        new PortalOptionEnum("linesPerPage",
                                "portalOptionInt",
                                CMSOAPConstants.NS_XMLSCHEMA,
                                "int",
                                CMPreference.LINESPERPAGE);
	public static final PortalOptionEnum COLUMNS_PER_PAGE =
        new PortalOptionEnum("columnsPerPage",
                                "portalOptionInt",
                                CMSOAPConstants.NS_XMLSCHEMA,
                                "int",
                                CMPreference.COLUMNSPERPAGE);
	public static final PortalOptionEnum DISPLAY_MODE =
        new PortalOptionEnum("displayMode",
                                "portalOptionDisplayMode",
                                CMSOAPConstants.NS_BIBUS,
                                "portalDisplayModeEnum",
                                CMPreference.DISPLAYMODE);
	public static final PortalOptionEnum LIST_VIEW_SEPARATOR =
        new PortalOptionEnum("listViewSeparator",
                                "portalOptionListSeparator",
                                CMSOAPConstants.NS_BIBUS,
                                "portalListSeparatorEnum",
                                CMPreference.LISTVIEWSEPARATOR);
	public static final PortalOptionEnum SHOW_HINTS =
        new PortalOptionEnum("showHints",
                                "portalOptionString",
                                CMSOAPConstants.NS_BIBUS,
                                "string",
                                CMPreference.SHOWHINTS);
	public static final PortalOptionEnum SHOW_OPTION_SUMMARY =
        new PortalOptionEnum("showOptionSummary",
                                "portalOptionBoolean",
                                CMSOAPConstants.NS_XMLSCHEMA,
                                "boolean",
                                CMPreference.SHOWOPTIONSUMMARY);
	public static final PortalOptionEnum SKIN =
        new PortalOptionEnum("skin",
                                "portalOptionSearchPathSingleObject",
                                CMSOAPConstants.NS_BIBUS,
                                "searchPathSingleObject",
                                CMPreference.SKIN);
	public static final PortalOptionEnum SHOW_WELCOME_PAGE =
        new PortalOptionEnum("showWelcomePage",
                                "portalOptionBoolean",
                                CMSOAPConstants.NS_XMLSCHEMA,
                                "boolean",
                                CMPreference.SHOWWELCOMEPAGE);
	public static final PortalOptionEnum SHOW_HIDDEN_OBJECTS =
        new PortalOptionEnum("showHiddenObjects",
                                "portalOptionBoolean",
                                CMSOAPConstants.NS_XMLSCHEMA,
                                "boolean",
                                CMPreference.SHOWHIDDENOBJECTS);
	
	/**
	 * These options use a long identifier string as their name, so find must be given that full
	 * string and not a short form.
	 */
	public static final PortalOptionEnum ACCESSIBILITYFEATURE = 
		new PortalOptionEnum("http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures",
						"genericOptionBoolean",
						CMSOAPConstants.NS_XMLSCHEMA,
						"boolean",
						CMPreference.ACCESSIBILITYFEATURE);

	public static final PortalOptionEnum BIDIRECTIONALFEATURESENABLED =
		new PortalOptionEnum("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled",
							"genericOptionBoolean",	
						CMSOAPConstants.NS_XMLSCHEMA,
						"boolean",
						CMPreference.BIDIRECTIONALFEATURESENABLED);

	/**
	 * Option type and value type differ here: the option is typed genericOptionAnyURI while its
	 * value type is string.
	 */
	public static final PortalOptionEnum BASETEXTDIRECTION =
		new PortalOptionEnum("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection",
							"genericOptionAnyURI",	
						CMSOAPConstants.NS_XMLSCHEMA,
						"string",
						CMPreference.BASETEXTDIRECTION);

	public static final PortalOptionEnum BACKGROUNDSESSIONLOGGING =
        new PortalOptionEnum("backgroundSessionLogging",
                                "genericOptionAnyURI",
							CMSOAPConstants.NS_XMLSCHEMA,
                                "string",
                                CMPreference.BACKGROUNDSESSIONLOGGING);

	public static final PortalOptionEnum IS_TOOLBAR_DOCKED =
        new PortalOptionEnum("isToolbarDocked",
                                "genericOptionBoolean",
							CMSOAPConstants.NS_XMLSCHEMA,
                                "boolean",
                                CMPreference.IS_TOOLBAR_DOCKED);

	
	/**
	 * Returns a constant only when the name is registered and type equals its option type; for
	 * example, find("linesPerPage", "portalOptionInt") yields LINES_PER_PAGE, while the same name
	 * with "portalOptionBoolean" or a null type yields null.
	 */
	public static PortalOptionEnum find (String name, String type)
	{
		PortalOptionEnum opt = (PortalOptionEnum)allOptions_.get(name);
        if (opt != null && type != null && type.equals(opt.type()))
            return opt;
        
        return null;
	}
	
	private final String name_;
	private final String type_;
	private final String valueType_;
	private final CMSOAPConstants.XMLNamespace valueNamespace_;
    private final CMPreference userPreference_;
	
	private PortalOptionEnum(String name,
                                String type,
                                CMSOAPConstants.XMLNamespace valueNamespace,
                                String valueType,
                                CMPreference preference)
	{
		name_ = name;
		type_ = type;
		valueNamespace_ = valueNamespace;
		valueType_ = valueType;
        userPreference_ = preference;
		
		// Registration is keyed by name; a second option with the same name would replace the
		// first in the map, and find would then return the later one.
		allOptions_.put(name, this);
	}

	/**
	 * Returns the name_ field; the class is an ordinary final class with a private constructor,
	 * not a Java enum, so there is no built-in name method being overridden.
	 */
	public String name() 
	{
		return name_;
	}
	public String type() { return type_; }
	
	public String valueType()
	{
		return valueType_;
	}
	
	public CMSOAPConstants.XMLNamespace valueNamespace()
	{
		return valueNamespace_;
	}
    
    /** Returns the column into which the value of this option is
     * stored in the user preferences object */
    public CMPreference getMappedUserPreference() {
        return userPreference_;
    }

    /**
     * Extracts the actual "value" string out of the string.  The value is passed
     * in and stored as xmlString, then the actual "value" is retrieved and returned
     * @param currentValue pair holding the XML value string
     * @return the actual value string
     */
    public static String extractUserPreferenceValueFromCMDbStoreStringNameValuePair(CMStringNameValuePair currentValue) {
        String xmlString = currentValue.getValue();
        if (null == xmlString) {
            return null;
        }

        // actualValue stays null unless parsing yields an element, so the caller gets null for a
        // null stored string, an unparsed element, or any exception thrown while converting or
        // reading the value.
        String actualValue = null;
        XMLElement xmlElement = null;
        try {
            // The stored string is parsed as XML; for example, an element whose value child holds
            // 20 yields the string 20.
            xmlElement = CMXMLUtils.convertXMLString2XMLElement(xmlString);
            if (xmlElement != null) {
                actualValue = xmlElement.getChildValueWithName("value");
            }
        } catch (Exception e) {}
        
        return actualValue;
    }
}
