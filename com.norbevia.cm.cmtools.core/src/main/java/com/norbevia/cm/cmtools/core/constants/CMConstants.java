/*
 * Holds shared constants for requests to and responses from the content manager. They cover
 * numeric error categories, fault strings, encoding and ordering enumeration values, and property
 * and element names. They also define the two XML namespaces used with dom4j to build and read
 * messages, and groups of object classes sorted by which operations apply to them. Each class
 * group comes as an array and as a HashSet built from that array, so callers can iterate in a
 * fixed order or test membership quickly.
 */
package com.norbevia.cm.cmtools.core.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Namespace;

/**
 * CM Constants for the Content manager requests and responses to use
 */
public class CMConstants {
    /**
     * Error codes are consecutive ints from 0 to 12 and are compared by value, so a new code needs
     * a value not yet used.
     */
    public final static int ERROR_NETWORK_UNAVAILABLE = 0;
    public final static int ERROR_CM_NOT_UP = 1;
    public final static int ERROR_TRANSPORT = 2;
    public final static int ERROR_PROTOCOL = 3;
    public final static int ERROR_PARSING = 4;
    public final static int ERROR_NEEDTOAUTH = 5;
    public final static int ERROR_INVALIDCREDENTIALS = 6;
    public final static int ERROR_CAM = 7;
    public final static int ERROR_SOAPFAULT = 8;
    public final static int ERROR_MALFORMEDRESPONSE = 9;
    public final static int ERROR_WRONGRESPONSE = 10;
    public final static int ERROR_MISUNDERSTOOD = 11;    
    public final static int ERROR_UNEXPECTED = 12;

    /** Fault strings so that we can do special error handling on them. */
    public final static String CAM_EXCEPTION_CAMAUTHUSERRECOVERABLE = "camAuthUserRecoverable";
    /**
     * Matched against fault strings returned by the CM so that these authentication faults can be
     * handled apart from other faults.
     */
    public final static String CAM_EXCEPTION_CAMAUTHUNRECOVERABLE = "camAuthUnrecoverable";
    /** The CM's answer to a request sent without a CAM element (no passport yet or after log off). */
    public final static String CM_ERROR_CAMREQUIRED = "cmCAMRequired";

    /** enumeration keys for server Objects */
    public static final String ENUM_ENCODING_BASE64 = "base64";
    public final static String ENUM_ENCODING_MIME = "MIME";
    public final static String ENUM_ENCODING_MIMECOMPRESSED = "MIMECompressed";
    public final static String ENUM_ORDER_ASCENDING = "ascending";
    public final static String ENUM_ORDER_DESCENDING = "descending";

    /** property keys for zip entries */
    public static final String PROP_DEFAULTNAME = "defaultName";
    public static final String PROP_SEARCHPATH = "searchPath";
    public static final String PROP_HASCHILDREN = "hasChildren";
    public static final String PROP_OBJECTCLASS = "objectClass";
    public static final String PROP_STAR = "*";
    public static final String PROP_DEPLOYMENT_OPTIONS = "deploymentOptions";
    public static final String PROP_OPTIONS = "options";
    public static final String PROP_PERMISSIONS = "permissions";
    public static final String PROP_POLICIES = "policies";
    public static final String PROP_STORE_ID = "storeID";

    /**
     * CM_NS pairs the cm prefix with this URI. dom4j matches qualified names by URI, so the prefix
     * only changes how output is written.
     */
    public static final String CM_NS_URI = "http://developer.norbevia.com/schemas/bibus/3/";
    public static final String CM_NS_PREFIX = "cm";
    public static final Namespace CM_NS = new Namespace(CM_NS_PREFIX,
            CM_NS_URI);

    /**
     * Second namespace, used with the cm1 prefix, for content manager service elements.
     */
    public static final String CM1_NS_URI = "http://developer.norbevia.com/schemas/contentManagerService/1";
    public static final String CM1_NS_PREFIX = "cm1";
    public static final Namespace CM1_NS = new Namespace(CM1_NS_PREFIX,
            CM1_NS_URI);

    public static final String SOAP_ENV_ARRAY_TYPE = "arrayType";

    public static final String CM_OBJECT_PATH = "objectPath";
    public static final String CM_OBJECT = "obj";

    public static final String CM_PARAMETER_VALUES = "parameterValues";

    public static final String CM_OPTIONS = "options";
    public static final String CM_OPTION_ITEM = "item";
    public static final String CM_OPTION_ITEM_NAME = "name";
    public static final String CM_OPTION_ITEM_VAL = "value";

    public static final String OBJECT_CLASS_ACCOUNT = "account";
    public static final String OBJECT_CLASS_FOLDER = "folder";
    public static final String OBJECT_CLASS_HISTORY = "history";
    public static final String OBJECT_CLASS_NAMESPACE = "namespace";
    public static final String OBJECT_CLASS_EXPORT_DEPLOYMENT = "exportDeployment";
    public static final String OBJECT_CLASS_IMPORT_DEPLOYMENT = "importDeployment";
    public static final String OBJECT_CLASS_NAMESPACE_FOLDER = "namespaceFolder";
    public static final String OBJECT_CLASS_PACKAGE = "package";

    /**
     * Exportable classes are account, folder, namespace, namespaceFolder and package.
     */
    public final static String[] EXPORTABLE_CLASSES_ARRAY = {
            OBJECT_CLASS_ACCOUNT, OBJECT_CLASS_FOLDER, OBJECT_CLASS_NAMESPACE,
            OBJECT_CLASS_NAMESPACE_FOLDER, OBJECT_CLASS_PACKAGE };

    /**
     * Built once from the array during class initialization. The array must stay declared above
     * the set, because a forward reference to it here would not compile.
     */
    public final static Set<String> EXPORTABLE_CLASSES_SET = new HashSet<String>(
            Arrays.asList(EXPORTABLE_CLASSES_ARRAY));

    /**
     * Runnable classes are the two deployment kinds, export and import.
     */
    public final static String[] RUNNABLE_CLASSES_ARRAY = {
            OBJECT_CLASS_EXPORT_DEPLOYMENT, OBJECT_CLASS_IMPORT_DEPLOYMENT };

    public final static Set<String> RUNNABLE_CLASSES_SET = new HashSet<String>(
            Arrays.asList(RUNNABLE_CLASSES_ARRAY));

    /**
     * Only package and folder are in this group.
     */
    public final static String[] NON_ENCRYPTION_REQ_CLASSES_ARRAY = {
            OBJECT_CLASS_PACKAGE, OBJECT_CLASS_FOLDER };

    public final static Set<String> NON_ENCRYPTION_REQ_CLASSES_SET = new HashSet<String>(
            Arrays.asList(NON_ENCRYPTION_REQ_CLASSES_ARRAY));

    /**
     * Only exportDeployment is importable, so an import starts from an export deployment object.
     */
    public final static String[] IMPORTABLE_CLASSES_ARRAY = { OBJECT_CLASS_EXPORT_DEPLOYMENT };

    public final static Set<String> IMPORTABLE_CLASSES_SET = new HashSet<String>(
            Arrays.asList(IMPORTABLE_CLASSES_ARRAY));

    /**
     * Path of the administration folder, given as a string constant for callers that build paths
     * from it.
     */
    public final static String ADMINISTRATION_FOLDER = "/adminFolder";
}
