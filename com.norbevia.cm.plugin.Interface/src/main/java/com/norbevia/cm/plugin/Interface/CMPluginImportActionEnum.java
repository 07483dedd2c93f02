/*
 * Holds two string constants, PreImport and PostImport, naming import action values.
 */
package com.norbevia.cm.plugin.Interface;

public interface CMPluginImportActionEnum {
    public static final String PREIMPORT =  "PreImport";

    public static final String POSTIMPORT = "PostImport";

}
