/*
 * Holds two string constants naming a plug-in category: mandatory or optional.
 */
package com.norbevia.cm.plugin.Interface;

public interface CMPluginCategoryEnum {
    public static final String MANDATORY = "Mandatory";

    public static final String OPTIONAL  = "Optional";
}
