/*
 * Names the elements and attributes of plugin descriptors: identity attributes, a name and
 * version, a Java class or C library name, search paths, properties, deployment class names,
 * editions and parameters. The class holds only string constants.
 */
package com.norbevia.cm.constants;

/**
 * Class: CMPluginConstants
 * Strings and enumerations pertaining to CM Plugins
 */
public class CMPluginConstants {

    // static Strings

    public static final String ELEM_PLUGINS = "plugins";

    public static final String ELEM_PLUGIN = "plugin";

    /**
     * Constants prefixed ATTR_ are attribute names and those prefixed ELEM_ are element names;
     * ELEM_NAME shares its string with attribute constants in other classes, so the reading
     * context decides which one is meant.
     */
    public static final String ATTR_COMPID = "componentID";

    public static final String ATTR_TYPE = "type";

    public static final String ATTR_CATEGORY = "category";

    public static final String ATTR_IMPORTACTION = "importAction";

    public static final String ATTR_FORCONTENTTASK = "forContentTask";

    public static final String ELEM_NAME = "name";

    public static final String ELEM_VERSION = "version";

    public static final String ELEM_JAVACLASS = "javaclass";

    public static final String ELEM_CLIBNAME = "cLibName";

    public static final String ELEM_SEARCHPATHS = "searchPaths";

    public static final String ELEM_SEARCHPATH = "searchPath";

    public static final String ELEM_PROPERTIES = "properties";

    public static final String ELEM_PROPERTY = "property";

    public static final String ELEM_CLASSNAMES = "classNamesForDeployment";

    public static final String ELEM_CLASSNAME = "className";

    public static final String ELEM_EDITIONS = "editions";

    public static final String ELEM_EDITION = "edition";

    public static final String ELEM_PARAMETER = "parameter";

    public static final String ATTR_FORDEPLOYMENT = "forDeployment";

    public static final String ATTR_USES_NAME_IDS = "usesNameIds";
}
