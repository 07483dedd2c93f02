/*
 * Defines a fixed set of named user preferences as static constants, each with a default value and
 * the name of a `CMProperty` field it maps to. Every constructor call registers the instance in a
 * name-keyed map and an ordered list, so `find` and `getAllPreferences` see each constant created
 * during class initialization. The mapped property is resolved by reflection on first use and
 * cached. Subclasses take their defaults from the loaded configuration (server time zone, server
 * locale) or normalize incoming locale values through it, so `ConfigurationFactory` must hold a
 * configuration before those methods run, or `getConfig` throws `IllegalStateException`.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.properties.CMProperty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a user's Norbevia preference.
 *
 */
public class CMPreference {

    /**
     * These two collections must stay declared above the preference constants. Static initializers
     * run in textual order, and the constructor adds to both, so moving them below would leave
     * them null during construction. The map keeps one entry per name, with a later duplicate
     * overwriting an earlier one; the list keeps every instance in declaration order.
     */
    static public HashMap<String, CMPreference> allPreferences = new HashMap<String, CMPreference>();
    private static List<CMPreference> prefsList = new ArrayList<CMPreference>();
    private String          name;
    private String          defaultValue;
    /**
     * Names a static field on `CMProperty`, looked up by reflection. Several preferences share the
     * same field name.
     */
    private String          propName;
    /**
     * Cache filled by `getMappedProperty`. It stays null when the lookup fails, so the lookup is
     * repeated on the next call.
     */
    private CMProperty      prop;
    /**
     * Set only through the four-argument constructor; otherwise it is false.
     */
    private boolean         optional;

    //  Norbevia preferences
    public static final CMPreference PRODUCTLOCALE = new ProductLocalePreference("productLocale", null, "PRODUCTLOCALE");

    /**
     * A null default here is not what callers see, because `LocalePreference` overrides
     * `getDefaultValue`.
     */
    public static final CMPreference CONTENTLOCALE = new ContentLocalePreference("contentLocale", null, "CONTENTLOCALE");

    /**
     * Its default likewise comes from `TimeZonePreference.getDefaultValue`, not from the null
     * passed here.
     */
    public static final CMPreference TIMEZONEID = new TimeZonePreference("timeZoneID", null, "TIMEZONEID");

    public static final CMPreference FORMAT = new CMPreference("format", "HTML", "FORMAT");

    public static final CMPreference SKIN = new CMPreference("skin", "corporate", "OPTIONS");

    public static final CMPreference LISTVIEWSEPARATOR = new CMPreference("listViewSeparator", "none", "OPTIONS");

    public static final CMPreference AUTOMATICPAGEREFRESH = new CMPreference("automaticPageRefresh", "30", "OPTIONS");

    public static final CMPreference SHOWOPTIONSUMMARY = new CMPreference("showOptionSummary", "true", "OPTIONS");

    public static final CMPreference LINESPERPAGE = new CMPreference("linesPerPage", "15", "OPTIONS");

    public static final CMPreference DISPLAYMODE = new CMPreference("displayMode", "list", "OPTIONS");

    public static final CMPreference SHOWHINTS = new CMPreference("showHints", "showAll", "OPTIONS");

    public static final CMPreference COLUMNSPERPAGE = new CMPreference("columnsPerPage", "3", "OPTIONS");

    public static final CMPreference SHOWWELCOMEPAGE = new CMPreference("showWelcomePage", "true", "OPTIONS");

    public static final CMPreference SHOWHIDDENOBJECTS = new CMPreference("showHiddenObjects", "false", "OPTIONS");

    /**
     * The full URI, fragment included, is used unchanged as the registry key, so `find` needs the
     * exact string.
     */
    public static final CMPreference ACCESSIBILITYFEATURE = new CMPreference(
            "http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures", "false", "OPTIONS");

    /**
     * This instance is read by the cookie check of `BASETEXTDIRECTION`.
     */
    public static CMPreference BIDIRECTIONALFEATURESENABLED = new CMPreference(
            "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled", "false", "OPTIONS");

    // Only sent in the cookie when bidirectional features are enabled
    public static CMPreference BASETEXTDIRECTION = new CMPreference(
            "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection", 
            "http://developer.norbevia.com/ceba/constants/baseTextDirectionEnum#Auto", "OPTIONS")
    {
        @Override
        public boolean isIncludedInCookie() {
            // Without an execution context the preference is left out of the cookie.
            boolean result = false;
            CMExecutionContext cmec = CMExecutionContext.get();
            if( null != cmec ) {
                // `Boolean.valueOf(String)` is true only for "true" in any letter case, and false
                // for null. For example, "TRUE" includes it, while "1" or "yes" do not.
                result = Boolean.valueOf(cmec.getPreference(BIDIRECTIONALFEATURESENABLED));
            }
            return result;
        } 
    };

    public static CMPreference BACKGROUNDSESSIONLOGGING = new CMPreference(
            "backgroundSessionLogging", "1970-01-01 00:00:00", "OPTIONS");

    public static final CMPreference IS_TOOLBAR_DOCKED = new CMPreference("isToolbarDocked", "true", "OPTIONS");

    /**
     * Returns null for a name that was never registered. Matching is exact and case-sensitive.
     */
    public static CMPreference find(String name) {
        return allPreferences.get(name);
    }

    private CMPreference(String name, String defaultValue, String propName) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.propName = propName;

        // Registration happens in the constructor, so subclass and anonymous-subclass instances
        // are recorded too.
        allPreferences.put(name, this);
        prefsList.add(this);
    }

    private CMPreference(String name, String defaultValue, String propName, boolean optional) {
        this(name, defaultValue, propName);
        this.optional = optional;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns a list of all defined preferences.
     * @return a list of all defined preferences.
     */
    public static List<CMPreference> getAllPreferences() {
        // Returns the registry list itself rather than a copy, so changes made through it affect
        // later callers.
        return prefsList;
    }

    public CMProperty getMappedProperty() {
        // Reflection runs only when a field name was given and nothing is cached yet.
        if (propName != null && prop == null) {
            try {
                // `getDeclaredField` sees only fields declared directly on `CMProperty`.
                // `f.get(null)` works only for a static field. A missing field, a non-static field
                // or a failed cast all end in the catch and leave `prop` null.
                Field f = CMProperty.class.getDeclaredField(propName);
                prop = (CMProperty) f.get(null);
            }
            catch (Exception e) {
                // no matching property; leave unmapped
            }
        }

        return prop;
    }

    /**
     * Normalize the value of this preference setting.
     */
    public String mapValue(String val) {
        // The base version passes every value through unchanged, null included.
        return val;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isIncludedInCookie() {
        return true;
    }

    private static class TimeZonePreference extends CMPreference {

        TimeZonePreference(String name, String defaultValue, String propName) {
            super(name, defaultValue, propName);
        }

        @Override
        public String getDefaultValue() {

            // A configured server time zone takes precedence over the JVM default.
            String timeZone = ConfigurationFactory.getConfig().getNorbeviaProp("serverTimeZoneID");

            // If the time zone is not set, set it to the server time zone
            if (timeZone == null) {
                // `Calendar.getInstance()` uses the JVM's default time zone, so the result depends
                // on the host settings.
                timeZone = Calendar.getInstance().getTimeZone().getID();
            }

            return timeZone;
        }
    }

    private static class LocalePreference extends CMPreference {

        LocalePreference(String name, String defaultValue, String propName) {
            super(name, defaultValue, propName);
        }

        @Override
        public String getDefaultValue() {
            // Reads the configuration on every call, so a replaced configuration changes the
            // default.
            return ConfigurationFactory.getConfig().getServerLocale().toString();
        }
    }

    private static class ProductLocalePreference extends LocalePreference {

        ProductLocalePreference(String name, String defaultValue, String propName) {
            super(name, defaultValue, propName);
        }

        @Override
        public String mapValue(String val) {

            // Null is returned untouched, without consulting the configuration.
            if (val != null) {
                try {
                    IConfiguration config = ConfigurationFactory.getConfig();
                    // If a later step throws, `val` keeps this normalized form. If normalization
                    // itself throws, the caller's original value is returned.
                    val = config.normalizeLocale(val);
                    // Here, we validate the product locale. If not validated, call mapProductLocale. If
                    // no mapping found, val remains unchanged.
                    if (!config.validateProductLocale(val)) {
                        val = config.mapProductLocale(val, false);
                    }
                }
                catch (CMConfigurationException e) {
                }
            }
            return val;
        }
    }

    private static class ContentLocalePreference extends LocalePreference {

        ContentLocalePreference(String name, String defaultValue, String propName) {
            super(name, defaultValue, propName);
        }

        @Override
        public String mapValue(String val) {

            // Same flow as the product locale, but using the content-locale validation and
            // mapping.
            if (val != null) {
                try {
                    IConfiguration config = ConfigurationFactory.getConfig();
                    val = config.normalizeLocale(val);
                    // Here, we validate the content locale. If not validated, call mapContentLocale. If
                    // no mapping found, val remains unchanged.
                    if (!config.validateContentLocale(val)) {
                        val = config.mapContentLocale(val, false);
                    }
                }
                catch (CMConfigurationException e) {
                }
            }

            return val;
        }
    }
}
