/*
 * Enumerates the content task options and pairs each one with the name of its value type. Option
 * names are resolved to constants through a map that is filled once when the enum class loads.
 */
package com.norbevia.cm.constants;

import com.norbevia.cm.util.CMMap;

/**
 * All ContentTask options.
 *
 * Maps each option name to its type and provides name to
 * enum value mapping.
 */
public enum ContentTaskOption {
	checkSecurityReferences("contentTaskOptionBoolean"),
	repairSecurityReferences("contentTaskOptionBoolean"),
	securityReferencesContext("contentTaskOptionSearchPathSingleObjectArray"),
	upgradeClasses("contentTaskOptionClassEnumArray"),
	upgradeClassesContext("contentTaskOptionSearchPathSingleObjectArray"),
	upgradeClassesReferenceContext("contentTaskOptionSearchPathSingleObjectArray"),
	checkInternalInconsistencies("contentTaskOptionBoolean"),
	repairInternalInconsistencies("contentTaskOptionBoolean"),
	cleanupContent("contentTaskOptionBoolean"),
	cleanupContentContext("contentTaskOptionSearchPathSingleObjectArray"),
	cleanupContentRetentionRules("contentTaskOptionRetentionRuleArray"),
	cleanupContentAuditLevel("contentTaskOptionAuditLevelEnum"),
	cleanupContentDoNotWriteToRepository("contentTaskOptionBoolean"),
	cleanupContentUpdateContextObjects("contentTaskOptionBoolean"),
	createContentStoreUtilizationInfo("contentTaskOptionCSUtilizationConfiguration");

    /**
     * Value type name, for example checkSecurityReferences maps to contentTaskOptionBoolean;
     * several constants share one type.
     */
    private String optionType;

    ContentTaskOption(String optionType) {
        this.optionType = optionType;
    }
    
    public String getOptionType() {
        return optionType;
    }
 
    /**
     * The map is sized to the number of constants, and the static block fills it once, keyed by
     * each constant's declared name.
     */
    private static CMMap<ContentTaskOption> values = new CMMap<ContentTaskOption>(ContentTaskOption.values().length);
    static {
        for (ContentTaskOption pref : ContentTaskOption.values()) {
            values.put(pref.name(), pref);
        }
    }
    
    /**
     * Lookup uses the exact constant name, so forString("cleanupContent") returns cleanupContent;
     * isValidOption treats a null result as an unknown option.
     */
    public static ContentTaskOption forString(String value) {
        return values.get(value);
    }
    
    public static boolean isValidOption(String value) {
    	return ContentTaskOption.forString(value) != null;
    }

}
