/*
 * Holds the shared constants for the configuration tool as static final fields: relative file
 * paths, XML namespace URIs with their prefixes, element and attribute names for the startup, UI
 * and wizard documents, server connector attribute names, XML Schema datatype names, component and
 * parameter names, and the header text for the configuration file. The class has no methods, so
 * callers read the values by class name or through a subclass. The protected fields are visible
 * only inside this package and to subclasses, while the public ones are open to any caller. Every
 * field is set from literals or from other constants, so Java treats each as a compile-time
 * constant and copies its value into every class that reads it. A changed value therefore reaches
 * those classes only when they are recompiled.
 */
package com.norbevia.crconfig.data;

/**
 * Being abstract stops direct instantiation with new, but it declares no constructor, so a
 * subclass can still be created and inherits access to the protected fields.
 */
public abstract class Constants {
    /**
     * CNFG_ID and CNFG_MSG_BASE_NAME hold the same text but are separate fields, so changing one
     * leaves the other as it was, and comparing a string against them cannot tell which was meant.
     */
    public static final String CNFG_ID = "cogconfig";
    public static final String CNFG_MSG_BASE_NAME = "cogconfig";
    public static final String MCF_MSG_BASE_NAME = "config";
    public static final String WIZARD_MSG_BASE_NAME = "config_wizard";

    // files and directories
    protected static final String UI_DOC_FILENAME = "/config/config_su_ui.xml";
    /**
     * Each backup path names the same file as its ../configuration counterpart further down,
     * cogstartup.xml or coglocale.xml, so renaming either document means changing both constants.
     */
    protected static final String BACKUP_STARTUP_DOC_FILENAME = "/config/cogstartup.xml";
    protected static final String BACKUP_LOCALE_DOC_FILENAME = "/config/coglocale.xml";
    /**
     * These paths are relative, so the file they reach depends on the base directory they are
     * resolved against. They repeat the text of CONFIGURATION_DIRECTORY rather than being built
     * from it, so moving that directory means editing each of them and STARTUP_LOCK_FILENAME as
     * well.
     */
    protected static final String STARTUP_DOC_FILENAME = "../configuration/cogstartup.xml";
    protected static final String LOCALE_DOC_FILENAME = "../configuration/coglocale.xml";
    protected static final String TOMCAT_CONF_FILENAME = "../tomcat4.1.27/conf/server.xml";
    protected static final String MDM_TOMCAT_CONF_FILENAME = "../tomcat/conf/server.xml";
    protected static final String CMPLST_FILENAME = "../cmplst.txt";
    protected static final String WIZARD_UI_DOC_FILENAME = "/config/wizard_ui_doc.xml";
    /**
     * Unlike the other file constants this one carries no directory part, so it resolves against
     * whatever location the reading code supplies.
     */
    protected static final String CONFIG_SCHEMA_FILENAME = "cogstartup.xsd";

    public static final String HELP_DOCS_DIRECTORY = "../webcontent/documentation";
    /**
     * The lock file sits beside the startup document and shares its base name, differing only in
     * the .lock extension.
     */
    public static final String STARTUP_LOCK_FILENAME = "../configuration/cogstartup.lock";
    public static final String CONFIGURATION_DIRECTORY = "../configuration";
    protected static final String CRN_GLOBALCONFIG_LOCAL_PARM = "local";
    protected static final int BUFFERSIZE = 4096;

    // namespaces and their prefixes
    protected static final String W3C_SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";
    /**
     * Each namespace URI is followed by its prefix, and only that order pairs them; nothing in the
     * code links a prefix to its URI, so renaming one leaves the other as it was.
     */
    public static final String W3C_SCHEMA_NS_PREFIX = "xsd";
    protected static final String CONFIG_SCHEMA_NS = "http://developer.norbevia.com/schemas/configparams/XMLSchema/1/";
    protected static final String CONFIG_SCHEMA_NS_PREFIX = "cfg";
    protected static final String W3C_SCHEMA_INST_NS = "http://www.w3.org/2001/XMLSchema-instance";
    protected static final String W3C_SCHEMA_INST_NS_PREFIX = "xsi";
    public static final String CNFG_VERSION_NS = "http://developer.norbevia.com/schemas/crconfig/1/";
    public static final String CNFG_VERSION_NS_PREFIX = "crn";
    public static final String CREDENTIAL_NS = "";

    // version attributes/values
    protected static final String CNFG_VERSION_TAG = "version";
    /**
     * Under the XML Schema instance standard, schemaLocation belongs to the namespace bound to the
     * xsi prefix declared above, so it is written with that prefix.
     */
    protected static final String CNFG_SCHEMA_LOC_TAG = "schemaLocation";

    // strings used to denote special values
    public static final String W3C_STRING = "string";
    protected static final String W3C_BOOLEAN = "boolean";
    protected static final String CNFG_ITEM_TYPE = "arrayType";
    /**
     * CNFG_ITEM_ORDER and ATTRIB_ORDER share the value order, so an attribute named order matches
     * both, and only the context it is read in separates them.
     */
    protected static final String CNFG_ITEM_ORDER = "order";
    /**
     * String.equals is case-sensitive, so a value of none or None does not equal this constant
     * unless the comparison ignores case.
     */
    protected static final String CNFG_SERVICES_NONE = "NONE";

    // INFO: Tomcat parsing
    // Default value for shutdown port.
    protected static final int TOMCAT_SHUTDOWN_PORT_DEFAULT = 9399;
    protected static final int TOMCAT5_SHUTDOWN_PORT_DEFAULT = 9489;

    // Tomcat options/attributes/elements
    protected static final String TOMCAT_PORT_ATTR = "port";
    protected static final String TOMCAT_REDIRECT_ATTR = "redirectPort";
    protected static final String TOMCAT_CLASSNAME_ATTR = "className";
    protected static final String TOMCAT_SHUTDOWN_ATTR = "shutdown";
    protected static final String TOMCAT_PROTOCOL_ATTR = "protocol";
    protected static final String TOMCAT_SECURE_ATTR = "secure";
    /**
     * XML attribute names are case-sensitive, so the mixed-case spellings SSLEnabled and
     * SSLImplementation must match the server's configuration file exactly, or a lookup finds
     * nothing.
     */
    protected static final String TOMCAT_SSLENABLED_ATTR = "SSLEnabled";
    protected static final String TOMCAT_SSLIMPLEMENTATION_ATTR = "SSLImplementation";
    protected static final String TOMCAT_SCHEME_ATTR = "scheme";
    protected static final String TOMCAT_ADDRESS_ATTR = "address";
    protected static final String TOMCAT_MINPROCESSOR_ATTR = "minProcessors";
    protected static final String TOMCAT_MAXPROCESSOR_ATTR = "maxProcessors";
    protected static final String TOMCAT_ENABLELOOCKUPS_ATTR = "enableLookups";
    protected static final String TOMCAT_ACCEPTCOUNT_ATTR = "acceptCount";
    protected static final String TOMCAT_DEBUG_ATTR = "debug";
    protected static final String TOMCAT_CONNECTIONTIMEOUT_ATTR = "connectionTimeout";
    protected static final String TOMCAT_USEURIVALIDATIONHACK_ATTR = "useURIValidationHack";
    protected static final String TOMCAT_DISABLEUPLOADTIMEOUT_ATTR = "disableUploadTimeout";
    protected static final String TOMCAT_CONNECTOR_ELEM = "Connector";
    protected static final String CHECKSSL_URI_SCHEME_SECURE = "https://";
    protected static final String CHECKSSL_URI_SCHEME_NONSECURE = "http://";

    // INFO: attribute fields
    // general
    public static final String ATTRIB_NAME = "name";
    protected static final String ATTRIB_TYPE = "type";
    protected static final String ATTRIB_DEFAULT_VALUE = "default";
    protected static final String ATTRIB_MANDATORY = "mandatory";
    protected static final String ATTRIB_ENCRYPTED = "encrypted";
    protected static final String ATTRIB_LABEL = "label";
    protected static final String ATTRIB_DESC = "description";
    protected static final String ATTRIB_HELP = "help";
    protected static final String ATTRIB_VALUE = "value";
    protected static final String ATTRIB_ORDER = "order";
    protected static final String ATTRIB_DEPENDENCY = "dependency";
    protected static final String ATTRIB_INVOKEMETHOD = "invokeMethod";
    protected static final String ATTRIB_USELABEL = "useLabel";

    // specific
    protected static final String ATTRIB_UNITS = "units";
    protected static final String ATTRIB_MODE = "mode";
    protected static final String ATTRIB_FILEEXISTS = "pathExists";
    protected static final String ATTRIB_PATH = "path";
    protected static final String ATTRIB_RESTARTONCHANGE = "restartOnChange";
    protected static final String ATTRIB_SERVICE = "service";
    protected static final String ATTRIB_LENGTH = "length";
    protected static final String ATTRIB_MINLENGTH = "minLength";
    protected static final String ATTRIB_MAXLENGTH = "maxLength";
    protected static final String ATTRIB_MININCL = "minInclusive";
    protected static final String ATTRIB_MAXINCL = "maxInclusive";
    protected static final String ATTRIB_MINEXCL = "minExclusive";
    protected static final String ATTRIB_MAXEXCL = "maxExclusive";
    protected static final String ATTRIB_MINOCCURS = "minOccurs";
    protected static final String ATTRIB_MAXOCCURS = "maxOccurs";
    protected static final String ATTRIB_OCCURS_UNB = "unbounded";
    /**
     * Real occurrence counts are never negative, so -1 cannot collide with one. A numeric test
     * such as count <= max fails against -1, though, so the sentinel has to be checked before any
     * range comparison.
     */
    protected static final int MOCCURS_UNB = -1;  // used for unbounded maxOccurs attribute

    // WIZARD_UI_DOC and GENERAL
    protected static final String ATTRIB_OPAQUE = "opaque";
    protected static final String ATTRIB_VIEWLIST = "viewList";
    protected static final String ATTRIB_MSGBASE = "msgBase";
    protected static final String ATTRIB_ADDBLANKLINE = "addBlankLine";

    // INFO: element fields
    // UI_DOC elements
    protected static final String ELEM_SECTION = "section";
    protected static final String ELEM_OPTION = "option";
    protected static final String ELEM_GROUP = "group";
    protected static final String ELEM_ENUM = "enum";
    protected static final String ELEM_ACTION = "action";
    protected static final String ELEM_PARAGRAPH = "paragraph";
    protected static final String ELEM_CONFIRMATION = "confirmation";
    /**
     * ELEM_DEFAULT, ATTRIB_DEFAULT_VALUE and INVALID_INST_NAME_DEFAULT all hold default, so
     * whether an element, an attribute or an instance name is meant depends on where the string is
     * compared.
     */
    protected static final String ELEM_DEFAULT = "default";
    protected static final String ELEM_TYPE = "type";
    protected static final String ELEM_CAPTION = "caption";
    protected static final String ELEM_DIALOGTYPE = "dialogType";

    //INFO: Wizard description attributes
    protected static final String WIZ_ATTRIB_COMPLEXPAGE = "complexPage";
    /**
     * The text group is both this attribute name and the element name in WIZ_ELEM_GROUP and
     * ELEM_GROUP, so only the kind of XML node tells them apart.
     */
    protected static final String WIZ_ATTRIB_GROUP = "group";
    protected static final String WIZ_ATTRIB_STYLE = "style";                         //input style
    protected static final String WIZ_ATTRIB_LAYOUT = "layout";                         //layout style
    protected static final String WIZ_ATTRIB_PAGE = "page";
    protected static final String WIZ_ATTRIB_ISLAST = "isLast";
    protected static final String WIZ_ATTRIB_PARAMNAME = "paramName";
    protected static final String WIZ_ATTRIB_PARAMVALUE = "paramValue";
    protected static final String WIZ_ATTRIB_MAXPARAMPERPAGE = "maxParamPerPage";
    protected static final String WIZ_ATTRIB_TEMPLPARAM = "templParam";
    protected static final String WIZ_ATTRIB_OPTION = "option";
    protected static final String WIZ_ATTRIB_SECTION = "section";
    protected static final String WIZ_ATTRIB_MODE = "mode";
    protected static final String WIZ_ATTRIB_REFID = "refID";
    protected static final String WIZ_ATTRIB_HELPFILE = "helpFile";
    protected static final String WIZ_ATTRIB_REFERENCE = "reference";



    //INFO: Wizard description elements
    protected static final String WIZ_ELEM_PARAM = "parameter";
    protected static final String WIZ_ELEM_GROUP = "group";
    protected static final String WIZ_ELEM_WIZARD = "wizard";
    protected static final String WIZ_ELEM_PARAMREF = "paramRef";
    protected static final String WIX_ELEM_WIZARD_PAGE = "wizardPage";
    protected static final String WIZ_ELEM_COMPLEX_WIZARD_PAGE = "complexWizardPage";
    protected static final String WIZ_ELEM_OVERVIEW = "overView";
    protected static final String WIZ_ELEM_DEPENDENCY = "dependency";
    protected static final String WIZ_ELEM_CONDITION = "condition";
    protected static final String WIZ_ELEM_CASE = "wizCase";
    protected static final String WIZ_ELEM_OPTION = "wizOption";
    protected static final String WIZ_ELEM_ACTIONS = "actions";
    protected static final String WIZ_ELEM_TARGET = "target";
    protected static final String WIZ_ELEM_WIZARD_ENTRY_PAGE = "entryPage";
    protected static final String WIZ_ELEM_WIZARD_ACTION_PAGE = "actionPage";
    protected static final String WIZ_ELEM_WIZARD_SUMMARY_PAGE = "summaryPage";
    protected static final String WIZ_ELEM_WIZARD_PROPERTY_PAGE = "propertyPage";

    public static final String WIZARD_TITLE = "title";
    public static final String WIZARD_DESC = "description";
    public static final String WIZARD_BOTTOM = "bottom";
    public static final String WIZARD_ABOUT = "about";
    public static final String WIZARD_HELP = "help";
    public static final String WIZARD_RADIOBUTTON = "radiobutton";
    public static final String WIZARD_CHECKBOX = "checkbox";
    public static final String WIZARD_COMBOBOX = "combobox";

    public static final String WIZARD_PARAM_OP = "operation";
    public static final String WIZARD_PARAM_EDIT = "edit";          // 'operation' parameter choices
    public static final String WIZARD_PARAM_CREATE = "create";
    public static final String WIZARD_PARAM_DELETE = "delete";
    public static final String WIZARD_PARAM_EXIT = "exit";
    public static final String WIZARD_PARAM_SWITCH = "switch";

    public static final String WIZARD_PARAM_NEWNAME = "newName";
    public static final String WIZARD_PARAM_NEWTYPE = "newType";
    public static final String WIZARD_PARAM_DELNAME = "delName";
    public static final String WIZARD_PARAM_EDITNAME = "editName";

    public static final String WIZARD_MODE_CONFIG = "config";
    public static final String WIZARD_TYPE_CNFG = "cnfg";


    // INFO: various strings (W3C and Config)
    // W3C datatypes

    protected static final String W3C_LANGUAGE = "language";

    /**
     * In XML Schema, byte spans -128 to 127, unsignedByte 0 to 255, short -32768 to 32767 and
     * unsignedShort 0 to 65535. The signed ones match Java's byte and short, but each unsigned one
     * needs the next wider Java type.
     */
    protected static final String W3C_BYTE = "byte";
    protected static final String W3C_UB = "unsignedByte";
    protected static final String W3C_SHORT = "short";
    protected static final String W3C_US = "unsignedShort";
    protected static final String W3C_INT = "int";
    protected static final String W3C_UI = "unsignedInt";

    protected static final String W3C_LONG = "long";
    /**
     * unsignedInt reaches 4294967295, above Integer.MAX_VALUE of 2147483647, and unsignedLong
     * reaches 18446744073709551615, above Long.MAX_VALUE, so their top values overflow the Java
     * type of the same width.
     */
    protected static final String W3C_UL = "unsignedLong";
    protected static final String W3C_FLOAT = "float";
    protected static final String W3C_DOUBLE = "double";
    protected static final String W3C_DECIMAL = "decimal";
    protected static final String W3C_INTEGER = "integer";
    /**
     * Zero is valid for nonPositiveInteger and nonNegativeInteger but invalid for negativeInteger
     * and positiveInteger, so a value of 0 passes two of these four types and fails the other two.
     */
    protected static final String W3C_NPI = "nonPositiveInteger";
    protected static final String W3C_NI = "negativeInteger";
    protected static final String W3C_NNI = "nonNegativeInteger";
    protected static final String W3C_PI = "positiveInteger";
    protected static final String W3C_URI = "anyURI";

	protected static final String W3C_ANYTYPE = "anyType";

    // Config datatypes/values


    protected static final String CFG_CRED = "credential";
    protected static final String CFG_FILEPATH = "filePath";
    protected static final String CFG_FOLDERPATH = "folderPath";
    protected static final String CFG_LOCAL_URI = "localURI";
    protected static final String CFG_SYSTEMPWD = "systemPassword";
    protected static final String CFG_TIMEZONE = "timeZone";
    protected static final String CFG_HOSTONLY = "hostOnly";
    protected static final String CFG_HOSTPORT = "hostPort";
    protected static final String CFG_HOSTPORTINSTANCE = "hostPortInstance";
    protected static final String CFG_FILEURI = "fileURI";
    protected static final String CFG_RELATIVEORABSOLUTEURI = "relativeOrAbsoluteURI";
    protected static final String CFG_FONTSMAP = "fontsMap";
    protected static final String CFG_FONTSEMBED = "fontsEmbed";
    protected static final String CFG_ARRAY = "array";
    protected static final String CFG_SORTEDARRAY = "sortedArray";
    public static final String CFG_PARAMETERTYPE = "parameterType";
    
	// INFO: schema items
    protected static final String SU_ELEM_PARAMS = "parameters";
    /**
     * SU_ELEM_PARAM and WIZ_ELEM_PARAM are both parameter, so the element name alone does not tell
     * whether a node comes from the startup document or from the wizard description.
     */
    public static final String SU_ELEM_PARAM = "parameter";

    protected static final String SU_ATT_NAME = "name";
    protected static final String SU_ATT_OPAQUE = "opaque";
    protected static final String SU_ATT_DISABLED = "disabled";

    public static final String SU_ELEM_VALUE = "value";
    public static final String SU_ELEM_ITEM = "item";
    protected static final String SU_ATT_TYPE = "type";
    protected static final String SU_ATT_ENCRYPTED = "encrypted";
    /**
     * These flags are compared as text, so with equals a value of TRUE or True does not match the
     * lowercase true held here.
     */
    protected static final String SU_VAL_ENCRYPTED_TRUE = "true";
    protected static final String SU_VAL_ENCRYPTED_FALSE = "false";
    protected static final String SU_VAL_OPAQUE_TRUE = "true";

    protected static final String SU_ELEM_INSTANCES = "instances";
    protected static final String SU_ELEM_INSTANCE = "instance";
    protected static final String SU_ATT_CLASS = "class";
    /**
     * CFG_CRED_ELEM has the same value as the datatype name CFG_CRED, credential, so one string
     * serves as both a type name and an element name.
     */
    public static final String CFG_CRED_ELEM = "credential";
    public static final String CFG_CRED_USERNAME_ELEM = "username";
    public static final String CFG_CRED_PASSWORD_ELEM = "password";


    // used as the header comment in the configuration file

    protected static final String COPYRIGHT = "(C) Copyright Acme Ltd. 2003, 2009\n" +
        "Licensed Materials - Property of Acme, US Government Users Restricted Rights - Use," +
        " duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";


    protected static final String SU_HEADER_COMMENT = "\n===============================================================================================\n" +
        COPYRIGHT + "\n\n" +
        "Master configuration file for all Acme Analytics 8 components. " + "\n" +
        "===============================================================================================\n";
    //
    // Component dependencies
    //
    public static final String CRN_CM_DEP = "CM";
    public static final String CRN_CCD_DEP = "CCD";
    public static final String CRN_MDM_DEP = "MDMCLIENT";
    public static final String CRN_DISP_DEP = "DISP";
    public static final String CRN_GATE_DEP = "GATEWAY";
    public static final String CRN_JSM_DEP = "JSM";
    public static final String CRN_BTSV_DEP = "BTSV";
    public static final String CRN_DSNETS_DEP = "DSNETS";
    /**
     * The dependency name PLANNING8 differs from the parameter name CRN_PLANNING_PARM, PLANNING,
     * so neither can stand in for the other in a lookup.
     */
    public static final String CRN_PLANNING_DEP = "PLANNING8";


    //
    // Retrieving of specific attribute/parameters
    //
    public static final String CRN_TEMP_PARM = "temp";
    public static final String CRN_DATA_PARM = "data";
    public static final String CRN_ENCTEMPFILES_PARM = "encryptTemporaryFiles";
    public static final String CRN_FONTPATHS_PARM = "fontPaths";
    public static final String CRN_FONTSMAP_PARM = "fontsMap";
    /**
     * A semicolon has no special meaning in a regular expression, so String.split with this
     * separator splits literally. For example, "a;b" gives two entries, and "a;b;" also gives two
     * because split drops trailing empty strings.
     */
    public static final String CRN_FONTPATHS_SEP = ";";
    public static final String CRN_BRS_PDF_EMBEDDABLEFONTS_PARM = "brsPDFEmbeddableFonts";
    public static final String CRN_BRS_PDF_NONEMBEDDABLEFONTS_PARM = "brsPDFNonEmbeddableFonts";
    public static final String CRN_RS_PDF_EMBEDDABLEFONTS_PARM = "rsPDFEmbeddableFonts";
    public static final String CRN_RS_PDF_NONEMBEDDABLEFONTS_PARM = "rsPDFNonEmbeddableFonts";
    public static final String CRN_CSK_PATH_PARAM_NAME = "CSKPath";
    public static final String CRN_SIGNKEY_PATH_PARAM_NAME = "signKeyFile";
    public static final String CRN_ENCRYPTKEY_PATH_PARAM_NAME = "encryptKeyFile";
    public static final String CRN_CRYPTO_PARM = "CRYPTO";
    public static final String CRN_AAA_PARM = "AAA";
    public static final String CRN_CBS_PARAM = "CBS";
    public static final String CRN_DISP_PARM = "dispatcher";
    public static final String CRN_SERVERLOCALE_PARM = "serverLocale";
    public static final String CRN_SERVERTIMEZONEID_PARM = "serverTimeZoneID";
    public static final String CRN_NC_PARM = "NC";
    public static final String CRN_MDM_PARM = "mdmDB";
    public static final String CRN_PLANNING_PARM = "PLANNING";
    public static final String CRN_DATABASE_PARM = "database";
    public static final String CRN_ENVIRONMENT_SECTION = "environment";
    public static final String CRN_GLOBALCONFIG_SECTION = "global";

    //
    // component specific parameter
    // (example: Derby starting port,the shutdown port)
    //
    public static final String CRN_DERBY_PARAM = "Derby";
    public static final String CRN_SHUTDOWN_PORT = "shutdownPort";
    public static final String MDM_SHUTDOWN_PORT = "mdmShutdownPort";
    public static final String MDM_STARTUP_PORT = "mdmDefaultPort";
	public static final String MDM_SSL_PORT = "mdmSSLPort";
	public static final String MDM_USE_SSL = "mdmUseSSL";

    //
    // Dispatcher URI components name
    //
    public static final String CRN_DISPATCHERURI_PARAM_NAME_INTERNAL = "internalDispatcher";
    public static final String CRN_DISPATCHERURI_PARAM_NAME_EXTERNAL = "externalDispatcher";
    public static final String CRN_DSNETURI_PARAM_NAME = "DSSOAPServerURI";

   /**
     * GS location properties
     * defined for the user to retrieve the current GS language
     */
    public static final String GS_PROPERTIES = "gs";
    /**
     * GS_LANGUAGE has the same text as W3C_LANGUAGE, language, but here it names a property key
     * rather than a schema datatype.
     */
    public static final String GS_LANGUAGE = "language";
    public static final String GS_LANGUAGE_DEFAULT = "en";
	/**
	 * The mask is always the same fifteen characters whatever is stored, so what is displayed does
	 * not follow the length of the real password.
	 */
	public static final String cnfgPasswordLabel = "***************";   // default string for password param in ui

	public static final String INVALID_INST_NAME_DEFAULT = "default";
    /**
     * Matching by equals is case-sensitive, so mssqlserver would not equal MSSQLServer unless the
     * comparison ignores case.
     */
    public static final String INVALID_INST_NAME_MSSQLSERVER = "MSSQLServer";

    public static final String VALID_FILE_URI_START_NAME = "file://";

 }
