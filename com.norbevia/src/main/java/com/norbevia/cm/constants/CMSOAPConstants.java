/*
 * Defines the names that content-manager code uses to read and write SOAP messages: namespace URIs
 * and prefixes, element, attribute, type and value names, and UTF-8 byte forms of many of them,
 * each built once through s2ba when the class initializes. The nested XMLNamespace class pairs a
 * URI with a prefix and caches both as bytes. The shared NS_* instances feed findXMLNamespace, the
 * addXMLNSAttr and addXSITypeAttr helpers, and the prebuilt envelope fragments. Those fragments
 * give well-formed XML only when joined in a fixed order. Static fields initialize in textual
 * order, so anything built from an NS_* object must stay below that object's declaration.
 */
package com.norbevia.cm.constants;

import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cmutils.xml.Namespace;

import java.util.Comparator;

/**
 * SOAP protocol constants
 * Holds XML namespace and name constants for SOAP, and the Bus and CM specific ones.
 */
public class CMSOAPConstants {
	/**
	 * Ends every line of the prebuilt envelope fragments. Because it is private, it reaches other
	 * code only through those fragments. Changing it changes the bytes of every message built from
	 * them but not their XML meaning, since XML parsers normalize CRLF to LF.
	 */
	static private final String sEOL = "\r\n";				// carriage return / linefeed
    /**
     * The text is fixed, not generated per message. Under MIME rules a boundary separates parts
     * only if it never occurs inside any part's content.
     */
    static public final String VAL_MIMEBOUNDARAY = "NORBEVIA_CM_MIME_boundary";
	/**
	 * The standard media type for arbitrary bytes, with no further structure implied.
	 */
	static public final String MIMEDEFAULT = "application/octet-stream";
	/**
	 * Unlike CM_NAME_ABBR, this value carries a trailing slash, so joining it to another segment
	 * needs no separator.
	 */
	static public final String CM_PROVIDER_NAME = "cm/1/";
	static public final String CM_NAME_ABBR = "cm";
	/**
	 * A textual patch value. CM_PROVIDER_PATCH_N below is a separate constant and is not derived
	 * from it, so the two are kept in step by hand.
	 */
	static public final String CM_PROVIDER_PATCH = "1";
	/**
	 * The (float) cast narrows the double literal to the nearest float, which is not exactly the
	 * decimal written. An equality test therefore holds only against a value produced the same
	 * way, such as this constant itself.
	 */
	static public final float CM_PROVIDER_PATCH_N = (float)99.99;
	static public final String SOAPENV_PREFIX = "SOAP-ENV";
	/**
	 * The SOAP 1.1 envelope namespace. NS_SOAP_ENV binds it to SOAPENV_PREFIX, and the opening
	 * envelope fragment declares it, so Envelope, Header and Body are all qualified with that
	 * prefix.
	 */
	static public final String NS_URI_SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static public final String SOAPENC_PREFIX = "SOAP-ENC";
	/**
	 * The SOAP 1.1 encoding namespace, bound to SOAP-ENC. The prebuilt envelope declares it, so
	 * body content can use SOAP-ENC-qualified names such as Array or arrayType without declaring
	 * it again.
	 */
	static public final String NS_URI_SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	/**
	 * NS_CM pairs this prefix with the bus URI, not with NS_URI_CM_1; that URI goes with the cm1
	 * prefix.
	 */
	static public final String CM_PREFIX = "cm";
    /**
     * This is a blank final, so the language requires exactly one assignment in a static
     * initializer; the block just below makes it.
     */
    static public final byte[] baCM_PREFIX; 
    // UTF-8 bytes of a string
    static public byte[] s2ba( final String s ) { return CMStringUtils.getUTF8BytesFromString( s ); };
    static {
     // Runs in textual order with the field initializers around it. CM_PREFIX is a compile-time
     // constant, so its value would be available here even if it were declared later. A
     // non-constant static read here before its own initializer had run would still be null.
     baCM_PREFIX = s2ba( CM_PREFIX );
    }
	static public final String BIBUS_PREFIX = "bus";
	/**
	 * findXMLNamespace matches this by exact, case-sensitive equality, so the trailing slash is
	 * part of the key. The same URI without the slash is not recognised.
	 */
	static public final String NS_URI_BIBUS = "http://developer.norbevia.com/schemas/bibus/3/";
    /**
     * Computed once at class initialization by s2ba, as every ba-prefixed constant here is. Final
     * fixes only the array reference: all users share one array, and writing into its elements
     * would change it for every one of them.
     */
    static public final byte[] baNS_URI_BIBUS = s2ba( NS_URI_BIBUS );
	static public final String CM_1_PREFIX = "cm1";
	/**
	 * Unlike the bus URIs, this one has no trailing slash, and exact matching in findXMLNamespace
	 * depends on that.
	 */
	static public final String NS_URI_CM_1 = "http://developer.norbevia.com/schemas/contentManagerService/1";
    static public final byte[] baNS_URI_CM_1 = s2ba( NS_URI_CM_1 ); 
	/**
	 * Has a byte form but no XMLNamespace object, so findXMLNamespace returns null for this URI.
	 */
	static public final String NS_URI_EMS_1 = "http://developer.norbevia.com/schemas/eventManagementService/1";
    static public final byte[] baNS_URI_EMS_1 = s2ba( NS_URI_EMS_1 );
	static public final String XSI_PREFIX = "xsi";
    static public final byte[] baXSI_PREFIX = s2ba( XSI_PREFIX );
	/**
	 * The XML Schema instance namespace, bound to xsi in NS_XMLSCHEMAINSTANCE. The prebuilt
	 * envelope declares it, which is why xsi:type attributes written by addXSITypeAttr resolve
	 * inside that envelope.
	 */
	static public final String NS_URI_XMLSCHEMAINSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	static public final String XSD_PREFIX = "xsd";
    static public final byte[] baXSD_PREFIX = s2ba( XSD_PREFIX );
	/**
	 * The XML Schema namespace, bound to xsd. Qualifying a type such as int or string with this
	 * prefix selects the built-in schema type.
	 */
	static public final String NS_URI_XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";
	static public final String FAULTS_PREFIX = "faults";
	/**
	 * Bound to the faults prefix in NS_SOAP_FAULTS. Unlike the envelope and encoding namespaces,
	 * the prebuilt envelope does not declare it, so an element using it must carry its own
	 * declaration.
	 */
	static public final String NS_URI_SOAP_FAULTS = "http://www.w3.org/2001/09/soap-faults";
	static public final String XML_PREFIX = "xml";
	/**
	 * Namespaces in XML binds this URI to the xml prefix in advance. It never needs declaring and
	 * may not be bound to any other prefix, so NS_XML serves for lookup and for building xml:
	 * names such as xml:space.
	 */
	static public final String NS_URI_XML = "http://www.w3.org/XML/1998/namespace";
    /**
     * Like the monitor and metadata URIs that follow, this has no byte form and no XMLNamespace
     * object, so findXMLNamespace returns null for it.
     */
    static public final String URI_CAM_NS = "http://developer.norbevia.com/schemas/CAM/AAA/1/";
	static public final String NS_URI_MS_1 = "http://developer.norbevia.com/schemas/monitorService/1";
	static public final String NS_URI_MDSRV_1 = "http://developer.norbevia.com/schemas/metadataService/1";
    /**
     * The namespace that xmlns attributes themselves belong to. DOM APIs take it as the namespace
     * URI when creating or reading namespace-declaration attributes, and it is never bound to a
     * prefix.
     */
    static public final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

	// Previous bibus namespace URI
	static public final String NS_URI_BIBUS_OLD = "http://developer.norbevia.com/schemas/bibus/2/";

	/**
	 * The HTTP header name that SOAP 1.1 uses to carry the action of a request.
	 */
	static public final String SOAP_ACTION_HDR = "SOAPAction";

    // Namespace class definition to lash together URI / PREFIX objects
    static public final class XMLNamespace implements Namespace {
        /**
         * Encodes both strings once, so GetUriBA and GetPrefixBA return the same cached arrays on
         * every call. Only this constructor assigns the four fields, so a namespace's URI and
         * prefix never change after construction.
         */
        public XMLNamespace( String u, String p ) {
        	uri_ = u;
			prefix_ = p;
			baURI_ = CMStringUtils.getUTF8BytesFromString( uri_ );
			baPrefix_ = CMStringUtils.getUTF8BytesFromString( prefix_ );
		}
        public String getUri() { return uri_; }
        public String getPrefix() { return prefix_; }
        // UTF-8 encoded uri_
        public byte[] GetUriBA() { return baURI_; }
        /**
         * Returns the array built in the constructor, shared by every caller, rather than a fresh
         * encoding of prefix_.
         */
        public byte[] GetPrefixBA() { return baPrefix_; }
        /** Compares namespace objects and URI strings based on the URI values. */
        static public final Comparator<Object> COMPARATOR = new Comparator<Object>() {
            @Override
            public int compare( Object lhs, Object rhs ) {
                // The identity test also makes compare(null, null) return 0. When only one side is
                // null, the getClass call below throws NullPointerException.
                if ( lhs == rhs ) return 0;

                // An exact String class test takes the string itself; any other object is cast to
                // XMLNamespace, so any other type throws ClassCastException. Allowing both types
                // lets a plain URI string be compared with namespace objects: NS_SOAP_ENV against
                // its own URI string gives 0.
                final String lhsStr = lhs.getClass() == String.class
                        ?    lhs.toString()
                        : ((XMLNamespace)lhs).uri_;
                final String rhsStr = rhs.getClass() == String.class 
                        ? rhs.toString()
                        : ((XMLNamespace)rhs).uri_;
                // Orders by String.compareTo on the URIs alone and ignores prefixes. NS_BIBUS and
                // NS_CM share NS_URI_BIBUS and compare as 0, so a sorted set using this comparator
                // would keep only one of them.
                return lhsStr.compareTo(rhsStr);
            }
        };
        /**
         * COMPARATOR reads this field directly rather than through getUri.
         */
        private String uri_;
        private String prefix_;
        private byte[] baURI_;				// UTF-8 encoded URI
        /**
         * The UTF-8 encoded prefix_, built in the constructor.
         */
        private byte[] baPrefix_;
    };

    // Static namespace objects: to store namespace URI and prefix

    // Bus / CM namespaces
    static public final XMLNamespace NS_BIBUS = new XMLNamespace( NS_URI_BIBUS, BIBUS_PREFIX );
    /**
     * Has the same URI as NS_BIBUS under the cm prefix. findXMLNamespace tests NS_BIBUS first, so
     * a lookup of that URI never returns this object, and COMPARATOR treats the two as equal.
     */
    static public final XMLNamespace NS_CM = new XMLNamespace( NS_URI_BIBUS, CM_PREFIX );
    /**
     * The prebuilt envelope does not declare cm1. Output using this prefix needs its own xmlns:cm1
     * declaration, which addXMLNSAttr can append.
     */
    static public final XMLNamespace NS_CM_1 = new XMLNamespace( NS_URI_CM_1, CM_1_PREFIX );

    // External namespaces
    static public final XMLNamespace NS_SOAP_ENC = new XMLNamespace( NS_URI_SOAP_ENC, SOAPENC_PREFIX );
    static public final XMLNamespace NS_SOAP_ENV = new XMLNamespace( NS_URI_SOAP_ENV, SOAPENV_PREFIX );
    static public final XMLNamespace NS_SOAP_FAULTS = new XMLNamespace( NS_URI_SOAP_FAULTS, FAULTS_PREFIX );
    static public final XMLNamespace NS_XMLSCHEMA = new XMLNamespace( NS_URI_XMLSCHEMA, XSD_PREFIX );
    static public final XMLNamespace NS_XMLSCHEMAINSTANCE = new XMLNamespace( NS_URI_XMLSCHEMAINSTANCE, XSI_PREFIX );
    /**
     * The xml prefix is declared by XML itself, so the envelope fragment adds no declaration for
     * this namespace.
     */
    static public final XMLNamespace NS_XML = new XMLNamespace( NS_URI_XML, XML_PREFIX );

    // Returns the namespace object for a namespace URI, or null if it is not a known one.
    static public XMLNamespace findXMLNamespace( String namespaceName ) {
        // Walks eight known URIs with exact, case-sensitive equals, and the first match wins.
        // namespaceName must not be null, since calling equals on null throws
        // NullPointerException. Example: the XML Schema URI returns NS_XMLSCHEMA, whose prefix is
        // xsd.
        if ( namespaceName.equals( NS_BIBUS.getUri() ) ) {
            return NS_BIBUS;
        }
        else if ( namespaceName.equals( NS_XMLSCHEMA.getUri() ) ) {
            return NS_XMLSCHEMA;
        }
        else if ( namespaceName.equals( NS_XML.getUri() ) ) {
            return NS_XML;
        }
        else if ( namespaceName.equals( NS_SOAP_ENC.getUri() ) ) {
            return NS_SOAP_ENC;
        }
        else if ( namespaceName.equals( NS_SOAP_ENV.getUri() ) ) {
            return NS_SOAP_ENV;
        }
        else if ( namespaceName.equals( NS_SOAP_FAULTS.getUri() ) ) {
            return NS_SOAP_FAULTS;
        }
        else if ( namespaceName.equals( NS_XMLSCHEMAINSTANCE.getUri() ) ) {
            return NS_XMLSCHEMAINSTANCE;
        }
        else if ( namespaceName.equals( NS_CM_1.getUri() ) ) {
            // NS_CM_1 is the only content-manager namespace object this method can return; NS_CM
            // never is, because its URI already matched NS_BIBUS in the first test.
            return NS_CM_1;
        }
        else {
            // Every other URI ends here, including NS_URI_BIBUS_OLD, NS_URI_EMS_1, URI_CAM_NS and
            // a known URI with its trailing slash added or removed, so callers must handle null.
            return null;
        }
    }

	/**
	 * A suffix, kept both as text and as UTF-8 bytes.
	 */
	static public final String PROP_POSTFIX = "Prop";
    static public final byte[] baPROP_POSTFIX = s2ba(PROP_POSTFIX);

	static public final String SOAPKEYWORD_HIDDEN = "hidden";
	static public final String SOAPKEYWORD_TEXTNOECHO = "textnoecho";
	static public final String SOAPKEYWORD_TEXT = "text";

	/**
	 * Envelope, Header and Body are local names only. The fragments below qualify them with the
	 * SOAP-ENV prefix, so matching a parsed element also needs a check of its namespace URI, not
	 * of these strings alone.
	 */
	static public final String ELEM_SOAP_ENVELOPE           = "Envelope";
	static public final byte[] baELEM_SOAP_ENVELOPE = s2ba( ELEM_SOAP_ENVELOPE );
    static public final String ELEM_SOAP_HEADER             = "Header"; 
	static public final byte[] baELEM_SOAP_HEADER = s2ba( ELEM_SOAP_HEADER );
    static public final String ELEM_SOAP_BODY               = "Body";
	static public final byte[] baELEM_SOAP_BODY = s2ba( ELEM_SOAP_BODY );
	/**
	 * Lower case, unlike Envelope, Header and Body; all matches against these names are
	 * case-sensitive.
	 */
	static public final String ELEM_SOAP_ITEM				= "item";
	static public final byte[] baELEM_SOAP_ITEM = s2ba( ELEM_SOAP_ITEM );

	/**
	 * Same text as ATTR_TYPE further down, but only this constant has a byte form.
	 */
	static public final String ATTR_SOAP_TYPE				= "type";
	static public final byte[] baATTR_SOAP_TYPE = s2ba( ATTR_SOAP_TYPE );
	/**
	 * nil is the XML Schema instance attribute that marks an element as having no value. The
	 * separate null name below has its own bytes, and a test for one never matches the other.
	 */
	static public final String ATTR_SOAP_NIL				= "nil";
	static public final byte[] baATTR_SOAP_NIL = s2ba( ATTR_SOAP_NIL );
	static public final String ATTR_SOAP_ID					= "id";
	static public final String ATTR_SOAP_HREF				= "href";
	static public final String ATTR_SOAP_NULL				= "null";
	static public final byte[] baATTR_SOAP_NULL = s2ba( ATTR_SOAP_NULL );
	/**
	 * Array and arrayType are the SOAP 1.1 encoding names for arrays and their item type,
	 * qualified with SOAP-ENC, which the prebuilt envelope declares.
	 */
	static public final String ATTR_SOAP_ARRAY				= "Array";
	static public final byte[] baATTR_SOAP_ARRAY = s2ba( ATTR_SOAP_ARRAY );
	static public final String ATTR_SOAP_ARRAYTYPE			= "arrayType";
	static public final byte[] baATTR_SOAP_ARRAYTYPE = s2ba( ATTR_SOAP_ARRAYTYPE );
	/**
	 * Same text as BIBUS_ELEM_HDRSESSION, which serves as an element name; only that constant has
	 * a byte form.
	 */
	static public final String ATTR_SOAP_HDRSESSION			= "hdrSession";
	static public final String ATTR_SOAP_ACTIONENUM			= "actionEnum";

	// Type names
	static public final String TYPE_ARRAYOFBASEOBJECT		= "arrayOfBaseObject";
	/**
	 * Type names are local. addXSITypeAttr adds the prefix, so addXSITypeAttr(buf, NS_BIBUS,
	 * TYPE_ARRAYOFSTRING) appends xsi:type="bus:arrayOfString".
	 */
	static public final byte[] baTYPE_ARRAYOFBASEOBJECT = s2ba( TYPE_ARRAYOFBASEOBJECT );
	static public final String TYPE_BASECLASS				= "baseClass";
	static public final byte[] baTYPE_BASECLASS = s2ba( TYPE_BASECLASS );
	static public final String TYPE_ARRAYOFSTRING			= "arrayOfString";
	static public final byte[] baTYPE_ARRAYOFSTRING = s2ba( TYPE_ARRAYOFSTRING );
	/**
	 * Same text as XSD_STRING. Which type is meant depends only on the prefix placed before it,
	 * xsd or bus.
	 */
	static public final String TYPE_STRING					= "string";
	static public final byte[] baTYPE_STRING = s2ba( TYPE_STRING );
	static public final String TYPE_INT						= "int";
	static public final byte[] baTYPE_INT = s2ba( TYPE_INT );
	/**
	 * Same text as ELEM_RSP_ADDRESULT, so the string alone cannot tell a type reference from an
	 * element name.
	 */
	static public final String TYPE_ADDRESULT				= "addResult";
	static public final byte[] baTYPE_ADDRESULT = s2ba( TYPE_ADDRESULT );
	static public final String TYPE_ACCESSENUM				= "accessEnum";
	static public final byte[] baTYPE_ACCESSENUM = s2ba( TYPE_ACCESSENUM );
	/**
	 * Same text as DATA_ENCODE_BASE64.
	 */
	static public final String TYPE_BASE64BINARY			= "base64Binary";
	static public final byte[] baTYPE_BASE64BINARY = s2ba( TYPE_BASE64BINARY );
	static public final String TYPE_ANYTYPE					= "anyType";
	static public final byte[] baTYPE_ANYTYPE = s2ba( TYPE_ANYTYPE );
	/**
	 * The constant names read ASYNC, but the values spell asynch. The values are what appear in
	 * messages, so matching and output must use them exactly.
	 */
	static public final String TYPE_ASYNCREPLY				= "asynchReply";
	static public final String TYPE_ASYNCREQUEST			= "asynchRequest";
	static public final String TYPE_ASYNCREPLYSTATUSENUM	= "asynchReplyStatusEnum";
	static public final String TYPE_GUID					= "guid";

	/**
	 * These portal and generic option type names have no byte forms and reach output only as
	 * Strings.
	 */
	static public final String TYPE_PORTALOPTIONSEARCHPATHSINGLEOBJECT = "portalOptionSearchPathSingleObject";
	static public final String TYPE_PORTALOPTIONSEARCHPATHSINGLEOBJECTARRAY = "portalOptionSearchPathSingleObjectArray";
	static public final String TYPE_PORTALOPTIONLISTSEPARATOR		= "portalOptionListSeparator";
	static public final String TYPE_PORTALOPTIONINT					= "portalOptionInt";
	static public final String TYPE_PORTALOPTIONSTRING				= "portalOptionString";
	static public final String TYPE_PORTALOPTIONBOOLEAN				= "portalOptionBoolean";
	static public final String TYPE_PORTALOPTIONDISPLAYMODE			= "portalOptionDisplayMode";
	static public final String TYPE_PORTALOPTIONENUM				= "portalOptionEnum";
	static public final String TYPE_PORTALDISPLAYMODEENUM			= "portalDisplayModeEnum";
	static public final String TYPE_PORTALLISTSEPARATORENUM			= "portalListSeparatorEnum";
	static public final String TYPE_PORTALOPTIONXMLENCODEDXML		= "portalOptionXMLEncodedXML";
	static public final String TYPE_ROUTINGRULEOBJECT				= "routingRuleObject"; 
	static public final String TYPE_GENERICOPTIONBOOLEAN			= "genericOptionBoolean";
	static public final String TYPE_GENERICOPTIONANYURI				= "genericOptionAnyURI";
	static public final String TYPE_GENERICOPTIONSTRINGARRAY		= "genericOptionStringArray";

	static public final String ATTR_MSID					= "msgId";

	static public final String ELEM_MLVALUE					= "mlValue";

	static public final String ELEM_RETURNS					= "returns";
	static public final byte[] baELEM_RETURNS = s2ba( ELEM_RETURNS ); 
	// Request element names
	static public final String ELEM_REQ_ADD					= "add";
	/**
	 * Same text as ELEM_ADVANCEDSETTINGS. Its response name is advancedSettingsResult, which does
	 * not follow the Response-suffix pattern.
	 */
	static public final String ELEM_REQ_ADVANCEDSETTINGS	= "advancedSettings";
	static public final String ELEM_REQ_CMPERF				= "cmPerf";
	static public final String ELEM_REQ_COPY				= "copy";
	static public final String ELEM_REQ_COPYACCOUNT			= "copyAccount";
	static public final String ELEM_REQ_DELETE				= "delete";
	static public final String ELEM_REQ_DELETEACCOUNT		= "deleteAccount";
	static public final String ELEM_REQ_DELETEARCHIVE		= "deleteArchive";
	static public final String ELEM_REQ_ENDSESSION			= "endSession";
	static public final String ELEM_REQ_EXPORT				= "export";
	static public final String ELEM_REQ_GETDEPLOYMENTOPTIONS = "getDeploymentOptions";
	static public final String ELEM_REQ_IMPORTREQUEST       = "importRequest";
	static public final String ELEM_REQ_LISTARCHIVES		= "listArchives";
	static public final String ELEM_REQ_LOGONAS				= "logonAs";
	static public final String ELEM_REQ_LOGOFF				= "logoff";
	static public final String ELEM_REQ_LOGON				= "logon";
	static public final String ELEM_REQ_MOVE				= "move";
	static public final String ELEM_REQ_QUERY				= "query";
	/**
	 * Same text as ELEM_RSP_QUERYCOUNT; the full response element name is ELEM_RSP_QUERYCOUNT1.
	 */
	static public final String ELEM_REQ_QUERYCOUNT			= "queryCount";
	static public final String ELEM_REQ_SELECTROLE			= "selectRole";
	/**
	 * Only this plural form has a response constant, ELEM_RSP_SELECTROLES; the singular selectRole
	 * has none.
	 */
	static public final String ELEM_REQ_SELECTROLES			= "selectRoles";
	static public final String ELEM_REQ_SYSTEMSTATE			= "systemState";
	static public final String ELEM_REQ_SESSIONSTATE		= "sessionState";
	static public final String ELEM_REQ_STACKTRACE			= "stackTrace";
	static public final String ELEM_REQ_SYSTEMDUMP			= "systemDump";
	static public final String ELEM_REQ_LISTTENANTS			= "listTenants";
	static public final String ELEM_REQ_SETIDENTITY			= "setIdentity";
	static public final String ELEM_REQ_UPDATE				= "update";
	// Schedule requests
	static public final String ELEM_REQ_ADDSCHEDULES		= "addSchedules";
	static public final String ELEM_REQ_UPDATESCHEDULES		= "updateSchedules";
	static public final String ELEM_REQ_DELETESCHEDULES		= "deleteSchedules";
	static public final String ELEM_REQ_SYNCHRONIZESCHEDULES	= "synchronizeSchedules";
	static public final String ELEM_REQ_GETACTIVECONTENTMANAGER	= "getActiveContentManager";
	static public final String ELEM_REQ_ACTIVATE				= "activate";
	static public final String ELEM_REQ_ELECT					= "elect";
	static public final String ELEM_REQ_NOTIFY					= "notify";
	static public final String ELEM_REQ_HAVEPASSPORTSEXPIRED	= "havePassportsExpired";
	static public final String ELEM_REQ_CONSISTENCYCHECK		= "consistencyCheck";
	// Asynch requests
	static public final String ELEM_REQ_RUN					= "run";
	/**
	 * run and runSpecification are separate request names, and only run has a response constant.
	 */
	static public final String ELEM_REQ_RUNSPEC				= "runSpecification";
	static public final String ELEM_REQ_WAIT				= "wait";
	static public final String ELEM_REQ_CANCEL				= "cancel";
	static public final String ELEM_REQ_RELEASE				= "release";
	static public final String ELEM_REQ_TESTASYNCFRAMEWORK	= "testAsyncFramework";
	/**
	 * Pairs with ELEM_RSP_TESTDATASOURCECONNECTION.
	 */
	static public final String ELEM_REQ_TESTDATASOURCECONNECTION = "testDataSourceConnection";

	// Response root element name and suffix
	static public final String ELEM_RSP_ROOT				= "root";
	static public final byte[] baELEM_RSP_ROOT = s2ba( ELEM_RSP_ROOT );
	/**
	 * Many response names are a request name plus this suffix: query plus Response gives
	 * queryResponse, which is ELEM_RSP_QUERY. advancedSettingsResult and consistencyCheckResponse
	 * show that the pattern does not always hold, so check any derived name against a declared
	 * constant.
	 */
	static public final String ELEM_RSP_POSTFIX				= "Response";
	static public final byte[] baELEM_RSP_POSTFIX = s2ba( ELEM_RSP_POSTFIX );
	// Response Element names
	static public final String ELEM_RSP_ADD					= "addResponse";
	static public final byte[] baELEM_RSP_ADD = s2ba( ELEM_RSP_ADD );
	/**
	 * The Reply and Result names are constants separate from addResponse, so renaming one leaves
	 * the others as they were.
	 */
	static public final String ELEM_RSP_ADDREPLY			= "addReply";
	static public final byte[] baELEM_RSP_ADDREPLY = s2ba( ELEM_RSP_ADDREPLY ); 
	static public final String ELEM_RSP_ADDRESULT			= "addResult";
	static public final byte[] baELEM_RSP_ADDRESULT = s2ba( ELEM_RSP_ADDRESULT );
	static public final String ELEM_RSP_ADDANNOTATIONS		= "addAnnotationsResponse";
	static public final byte[] baELEM_RSP_ADDANNOTATIONS = s2ba( ELEM_RSP_ADDANNOTATIONS );
	static public final String ELEM_RSP_ADDANNOTATIONSREPLY	= "addAnnotationsReply";
	static public final byte[] baELEM_RSP_ADDANNOTATIONSREPLY = s2ba( ELEM_RSP_ADDANNOTATIONSREPLY );
	static public final String ELEM_RSP_ADDANNOTATIONSRESULT= "addAnnotationsResult";
	static public final byte[] baELEM_RSP_ADDANNOTATIONSRESULT = s2ba( ELEM_RSP_ADDANNOTATIONSRESULT );
	static public final String ELEM_RSP_ADVANCEDSETTINGS	= "advancedSettingsResult";
	static public final byte[] baELEM_RSP_ADVANCEDSETTINGS = s2ba( ELEM_RSP_ADVANCEDSETTINGS );
	static public final String ELEM_RSP_SESSIONSTATE		= "sessionStateResponse";
	static public final byte[] baELEM_RSP_SESSIONSTATE = s2ba( ELEM_RSP_SESSIONSTATE );
	static public final String ELEM_RSP_STACKTRACE			= "stackTraceResponse";
	static public final byte[] baELEM_RSP_STACKTRACE = s2ba( ELEM_RSP_STACKTRACE );
	static public final String ELEM_RSP_QUERY				= "queryResponse";
	static public final byte[] baELEM_RSP_QUERY = s2ba( ELEM_RSP_QUERY );
	static public final String ELEM_RSP_QUERYREPLY			= "queryReply";
	static public final byte[] baELEM_RSP_QUERYREPLY = s2ba( ELEM_RSP_QUERYREPLY );
	static public final String ELEM_RSP_QUERYRESULT			= "queryResult";
	static public final byte[] baELEM_RSP_QUERYRESULT = s2ba( ELEM_RSP_QUERYRESULT );
	/**
	 * Has the same text as the request name; the queryCountResponse element is
	 * ELEM_RSP_QUERYCOUNT1.
	 */
	static public final String ELEM_RSP_QUERYCOUNT			= "queryCount";
	static public final String ELEM_RSP_QUERYMULTIPLERESULT	= "queryMultipleResult";
	static public final byte[] baELEM_RSP_QUERYMULTIPLERESULT = s2ba( ELEM_RSP_QUERYMULTIPLERESULT );
	/**
	 * Declared away from its String. Its position does not matter, because ELEM_RSP_QUERYCOUNT is
	 * a compile-time constant and is already set when s2ba runs.
	 */
	static public final byte[] baELEM_RSP_QUERYCOUNT = s2ba( ELEM_RSP_QUERYCOUNT );
	static public final String ELEM_RSP_QUERYCOUNT1			= "queryCountResponse";
	static public final byte[] baELEM_RSP_QUERYCOUNT1 = s2ba( ELEM_RSP_QUERYCOUNT1 );
	static public final String ELEM_RSP_QUERYCOUNTREPLY		= "queryCountReply";
	static public final byte[] baELEM_RSP_QUERYCOUNTREPLY = s2ba( ELEM_RSP_QUERYCOUNTREPLY );
	static public final String ELEM_RSP_QUERYCOUNTRESULT	= "queryCountResult";
	static public final byte[] baELEM_RSP_QUERYCOUNTRESULT = s2ba( ELEM_RSP_QUERYCOUNTRESULT );
	static public final String ELEM_RSP_UPDATE				= "updateResponse";
	static public final byte[] baELEM_RSP_UPDATE = s2ba( ELEM_RSP_UPDATE );
	static public final String ELEM_RSP_UPDATERESULT		= "updateResult";
	static public final byte[] baELEM_RSP_UPDATERESULT = s2ba( ELEM_RSP_UPDATERESULT );

    /**
     * These tenant and identity response names have no byte forms.
     */
    static public final String ELEM_RSP_DELETETENANTSRESPONSE	= "deleteTenantsResponse";
    static public final String ELEM_RSP_SETIDENTITYRESPONSE	= "setIdentityResponse";

	static public final String ELEM_RSP_UPDATEREPLY			= "updateReply";
	static public final String ELEM_RSP_DELETE				= "deleteResponse";
	/**
	 * The constant name puts ACCOUNT before DELETE, but the value follows the request name
	 * deleteAccount plus Response.
	 */
	static public final String ELEM_RSP_ACCOUNTDELETE		= "deleteAccountResponse";
	static public final String ELEM_RSP_DELETEREPLY			= "deleteReply";
	static public final String ELEM_RSP_MOVE				= "moveResponse";
	static public final String ELEM_RSP_MOVEREPLY			= "moveReply";
	static public final String ELEM_RSP_MOVERESULT			= "moveResult";
	static public final String ELEM_RSP_COPY				= "copyResponse";
	static public final String ELEM_RSP_COPYACCOUNT		= "copyAccountResponse";
	static public final String ELEM_RSP_COPYREPLY			= "copyReply";
	static public final String ELEM_RSP_COPYRESULT			= "copyResult";
	static public final String ELEM_RSP_IMPORT				= "importResponse";
	static public final String ELEM_RSP_IMPORTREPLY			= "importReply";
	static public final String ELEM_RSP_EXPORT				= "exportResponse";
	static public final String ELEM_RSP_EXPORTREPLY			= "exportReply";
	/**
	 * The dot-one unpack names exist only on the response side; no request constant carries that
	 * name.
	 */
	static public final String ELEM_RSP_DOTONEUNPACK		= "dotOneUnpackResponse";
	static public final String ELEM_RSP_DOTONEUNPACKREPLY	= "dotOneUnpackReply";
	static public final String ELEM_RSP_DOTONEUNPACKRESULT	= "dotOneUnpackResult";
	static public final String ELEM_RSP_SUSPEND				= "suspendResponse";
	static public final String ELEM_RSP_RESUME				= "resumeResponse";

	/**
	 * A no-space alignment here; the value still follows the request name plus Response.
	 */
	static public final String ELEM_RSP_HAVEPASSPORTSEXPIRED= "havePassportsExpiredResponse";

	static public final String ELEM_RSP_LISTARCHIVES		= "listArchivesResponse";
	static public final String ELEM_RSP_LISTARCHIVESREPLY	= "listArchivesReply";
	static public final String ELEM_RSP_GETARCHIVEOPTIONS	= "getArchiveOptionsResponse";

	/**
	 * Pairs with ELEM_REQ_GETDEPLOYMENTOPTIONS; the archive-options names beside it have no
	 * request constant.
	 */
	static public final String ELEM_RSP_GETDEPLOYMENTOPTIONS= "getDeploymentOptionsResponse";
	static public final String ELEM_RSP_GETARCHIVEOPTIONSREPLY	= "getArchiveOptionsReply";
	static public final String ELEM_RSP_DELETEARCHIVE		= "deleteArchiveResponse";
	static public final String ELEM_RSP_DELETEARCHIVEREPLY	= "deleteArchiveReply"; 

	/**
	 * The constant name is short, but the value is the full consistencyCheck request name plus
	 * Response.
	 */
	static public final String ELEM_RSP_CHECK				= "consistencyCheckResponse";
	static public final String ELEM_RSP_ENDSESSION			= "endSessionResponse";
	static public final String ELEM_RSP_LOGON				= "logonResponse";
	static public final String ELEM_RSP_LOGOFF				= "logoffResponse";
	static public final String ELEM_RSP_SELECTROLES			= "selectRolesResponse";
	static public final String ELEM_RSP_SYSTEMSTATE			= "systemStateResponse";
	static public final String ELEM_RSP_SYSTEMDUMP			= "systemDumpResponse"; 

	static public final String ELEM_RSP_GETACTIVECONTENTMANAGER	= "getActiveContentManagerResponse";
	/**
	 * The element returned inside getActiveContentManagerResponse.
	 */
	static public final String ELEM_RSP_CONTENTMANAGERLOCATIONS	= "contentManagerLocations";

	/**
	 * result and replies are generic names with byte forms, separate from the per-operation Result
	 * and Reply names above.
	 */
	static public final String ELEM_RSP_RESULT = "result";
	static public final byte[] baELEM_RSP_RESULT = s2ba( ELEM_RSP_RESULT ); 
	static public final String ELEM_RSP_REPLIES = "replies";
	static public final byte[] baELEM_RSP_REPLIES = s2ba( ELEM_RSP_REPLIES );

	/**
	 * Pairs with the scheduling requests activate and elect.
	 */
	static public final String ELEM_RSP_ACTIVATE	= "activateResponse"; 
	static public final String ELEM_RSP_ELECT		= "electResponse";
	/**
	 * run, wait, cancel and release each have one response constant and no Reply or Result names.
	 */
	static public final String ELEM_RSP_RUN			= "runResponse";
	static public final String ELEM_RSP_WAIT		= "waitResponse";
	static public final String ELEM_RSP_CANCEL		= "cancelResponse";

	static public final String ELEM_RSP_RELEASE		= "releaseResponse";
	static public final String ELEM_RSP_DETERMINEROUTING = "determineRoutingResponse";
	static public final String ELEM_RSP_TESTDATASOURCECONNECTION = "testDataSourceConnectionResponse";
	/**
	 * Pairs with ELEM_REQ_LISTTENANTS.
	 */
	static public final String ELEM_RSP_LISTTENANTS	= "listTenantsResponse";
	// Sub elements
	static public final String	ELEM_OBJECTCONTEXT	= "objectContext";
	/**
	 * The object and target context element names have no byte forms.
	 */
	static public final String	ELEM_TARGETCONTEXT	= "targetContext";
	static public final String	ELEM_PERMISSIONS	= "permissions";
	static public final String	ELEM_PROPERTIES		= "properties";

	static public final String ELEM_VALIDATOR	= "validator";
	static public final byte[] baELEM_VALIDATOR = s2ba( ELEM_VALIDATOR );
	/**
	 * The validator and cacheValidator names both have byte forms.
	 */
	static public final String ELEM_CACHEVALIDATOR	= "cacheValidator";
	static public final byte[] baELEM_CACHEVALIDATOR = s2ba( ELEM_CACHEVALIDATOR );
	static public final String ELEM_PROPERTY	= "property";
	/**
	 * Same text as ELEM_REQ_ADVANCEDSETTINGS; the two are independent constants.
	 */
	static public final String ELEM_ADVANCEDSETTINGS = "advancedSettings"; 
	static public final String ELEM_ORDERBY		= "orderBy";
	/**
	 * The plural container name for orderBy entries.
	 */
	static public final String ELEM_ORDERBYS	= "orderBys"; 
	static public final String ELEM_OBJECTLIST	= "objectList";

	/**
	 * Same text as PACK_ELEM_OBJECT, which has a byte form that this constant lacks.
	 */
	static public final String ELEM_OBJECT		= "object";
	static public final String ELEM_STATUS		= "status";
	static public final String ELEM_DELPROPS	= "deleteProperties";
	static public final String ELEM_UPDPROPS	= "updateProperties";

	/**
	 * detail is also the local name of the SOAP 1.1 fault detail element, so a match here may need
	 * a namespace check.
	 */
	static public final String ELEM_DETAIL		= "detail";
	static public final String ELEM_CODE		= "code";

	static public final String ELEM_POLICY		= "policy";
	/**
	 * Same text as ATTR_POLICIES further down; only this constant has a byte form.
	 */
	static public final byte[] baELEM_POLICY = s2ba( ELEM_POLICY );
	static public final String ELEM_POLICIES	= "policies";
	static public final String ELEM_DATA		= "data";
	static public final String ELEM_ORDER		= "order";
	static public final String ELEM_CREDENTIALS = "credentials"; 
	static public final String ELEM_CONNECTIONSTRING = "connectionString"; 

	/**
	 * The singular and plural recipient group names.
	 */
	static public final String ELEM_RECIPIENTGROUP	= "recipientGroup"; 
	static public final String ELEM_RECIPIENTGROUPS	= "recipientGroups";

	static public final String ELEM_SECURITYOBJECT	= "securityObject";
	static public final String ELEM_SETTING = "setting";
	static public final String ELEM_UNKNOWN			= "unknown";

	static public final String ELEM_RETENTION		= "retention";
	static public final String ELEM_RETENTIONPOLICY	= "retentionPolicy";

	/**
	 * Each item pair is a plural container name with its singular entry name.
	 */
	static public final String ELEM_ADDITEMS	= "addItems";
	static public final String ELEM_ADDITEM		= "addItem";
	static public final String ELEM_QUERYITEMS	= "queryItems";
	static public final String ELEM_QUERYITEM	= "queryItem";
	static public final String ELEM_UPDATEITEMS	= "updateItems";
	static public final String ELEM_UPDATEITEM	= "updateItem";
	static public final String ELEM_DELETEITEMS	= "deleteItems";
	static public final String ELEM_DELETEITEM	= "deleteItem";
	static public final String ELEM_MOVEITEMS	= "moveItems";
	static public final String ELEM_MOVEITEM	= "moveItem";
	static public final String ELEM_COPYITEMS	= "copyItems";
	static public final String ELEM_COPYITEM	= "copyItem";
	static public final String ELEM_OBJECTS		= "objects";
	static public final String ELEM_UPDATES		= "updates";
	static public final String ELEM_MANYOBJECTS	= "manyObjects";
	static public final String ELEM_SEARCHES	= "searches";
	static public final String ELEM_SEARCH		= "search";
	static public final String ELEM_SEARCHPATH	= "searchPath";
	static public final String ELEM_SORTS		= "sorts";
	static public final String ELEM_SORT		= "sort";
	static public final String ELEM_SORTBY		= "sortBy";
	static public final String ELEM_PROPS		= "props";
	static public final String ELEM_PROP		= "prop";
	static public final String ELEM_BURSTREPORTS= "burstReports";
	static public final String ELEM_NAME		= "name";
	static public final String ELEM_NAMES		= "names";

	/**
	 * Same text as ATTR_ACQUIRED, which has a byte form; this one is used as an element name.
	 */
	static public final String	ELEM_ACQUIRED = "acquired";
	static public final String	ELEM_LOCALE = "locale";

	static public final String ELEM_VALUE		= "value";
	/**
	 * The value and count names have byte forms; bytes does not.
	 */
	static public final byte[] baELEM_VALUE = s2ba( ELEM_VALUE );
	static public final String ELEM_COUNT		= "count";
	static public final byte[] baELEM_COUNT = s2ba( ELEM_COUNT );
	static public final String ELEM_BYTES		= "bytes";

	static public final String ELEM_TARGETPATH	= "targetPath";
	static public final String ELEM_MANYCOUNTS	= "manyCounts";

	/**
	 * Same text as ELEM_REQUESTS nowhere else; the options name that follows matches no attribute
	 * constant.
	 */
	static public final String ELEM_REQUESTS	= "requests";
	static public final String ELEM_OPTIONS		= "options";
	static public final String ELEM_RESPONSEDELAY		= "responseDelay";
	static public final String ELEM_PROPNAME		= "propName";
	static public final String ELEM_REFPROPS		= "refProps";
	static public final String ELEM_REFPROPNAME		= "refPropName";
	static public final String ELEM_DATATYPE		= "dataType";
	/**
	 * The archive and deployment object names have no byte forms.
	 */
	static public final String ELEM_ARCHIVEOPTIONS	= "archiveOptions";
	static public final String ELEM_DEPLOYMENTOBJECTS	= "deploymentObjects";
	static public final String ELEM_DEPLOYMENTOBJECT	= "deploymentObject";
	static public final String ELEM_DEPLOYMENTRECORD	= "deploymentRecord";
	static public final String ELEM_HISTORY		= "history"; 
	static public final String ELEM_STARTTIME		= "startTime";
	static public final String ELEM_ENDTIME			= "endTime";

	/**
	 * The archive list and message names that follow are plain Strings.
	 */
	static public final String ELEM_ARCHIVELIST		= "archiveList";
	static public final String ELEM_ARCHIVE			= "archive";
	static public final String ELEM_MESSAGES		= "messages";
	static public final String ELEM_MESSAGE			= "message";
	static public final String ELEM_MESSAGETYPE		= "messageType";
	static public final String ELEM_MESSAGESTRING	= "messageString";
	static public final String ELEM_SECURITYCLASSNAME		= "securityClassName";
	static public final String ELEM_USERSCLASSNAME			= "usersClassName";
	static public final String ELEM_CONTENTCLASSNAME		= "contentClassName";
	static public final String ELEM_DIRECTORYCLASSNAME		= "directoryClassName";
	static public final String ELEM_CONFIGURATIONCLASSNAME	= "configurationClassName";
	/**
	 * credential is the singular, and ELEM_CREDENTIALS above is the plural.
	 */
	static public final String ELEM_CREDENTIAL				= "credential";
	static public final String ELEM_ROLES					= "roles";
	static public final String ELEM_ERROR					= "error";
	static public final String ELEM_ERRORCODESTRING			= "errorCodeString";
	static public final String ELEM_TASKIDS					= "taskIDs";
	static public final String ELEM_EXCEPTION				= "exception";
	static public final String ELEM_SCHEDULEDATA			= "scheduleData";
	static public final String ELEM_CONTENTMANAGERURI		= "contentManagerURI";
	static public final String ELEM_DISPATCHERURI			= "dispatcherURI";
	static public final String ELEM_NAMEID					= "nameID";
	static public final String ELEM_UPDATEINITIALCONTENTNAMES		= "updateInitialContentNames";
	static public final String ELEM_LOCALES					= "locales";
	static public final String ELEM_PASSPORTIDS				= "passportIDs";

	/**
	 * objectPath and objectPaths are separate names and differ only by the trailing s.
	 */
	static public final String ELEM_OBJECTPATH		= "objectPath"; 
	static public final String ELEM_PARAMETERVALUES	= "parameterValues"; 
	static public final String ELEM_PARAMETERS		= "parameters";
	static public final String ELEM_CONVERSATION	= "conversation";
	static public final String ELEM_ID				= "id";
	static public final String ELEM_PRIMARYREQUEST	= "primaryRequest"; 

	static public final String ELEM_OBJECTPATHS		= "objectPaths";
	static public final String ELEM_HINTS			= "hints";
	static public final String ELEM_OBJECTCLASS		= "objectClass"; 
	static public final String ELEM_RULE			= "rule";
	static public final String ELEM_SERVERGROUPNAME	= "serverGroupName";
	static public final String ELEM_SUBNODES		= "subNodes";
    /**
     * The single-object and multiple-object search path element names differ only in their middle
     * word.
     */
    static public final String ELEM_SEARCHPATHSINGLEOBJECT	= "searchPathSingleObject";
    static public final String ELEM_XMLENCODEDXML = "xmlEncodedXML";
    static public final String ELEM_SEARCHPATHMULTIPLEOBJECT = "searchPathMultipleObject";
    static public final String ELEM_NEWNAMES = "newNames";
    static public final String ELEM_QUERYMULTIPLEOPTIONS = "queryMultipleOptions";

	// Boolean values
	static public final String	ATTR_TRUE	= "true";
	/**
	 * These are the xsd:boolean values true and false. XML Schema also accepts 1 and 0, which a
	 * comparison against these two strings or their bytes does not match.
	 */
	static public final byte[] baATTR_TRUE = s2ba( ATTR_TRUE );
	static public final String	ATTR_FALSE	= "false";
	static public final byte[] baATTR_FALSE = s2ba( ATTR_FALSE );

	/**
	 * Same text as ATTR_CONTINUEONERROR; either constant produces the same attribute name.
	 */
	static public final String	ATTR_CONTONERR	= "continueOnError";
	static public final String	ATTR_SELECT		= "select";
	static public final String	ATTR_SKIPOBJECTS= "skipObjects";
	static public final String	ATTR_MAXOBJECTS	= "maxObjects";
	static public final String	ATTR_SKIPDATABYTES	= "skipDataBytes";
	static public final String	ATTR_MAXDATABYTES	= "maxDataBytes";
	static public final String	ATTR_DESCEND	= "descend";
	static public final String	ATTR_LANG		= "lang";
	static public final String	ATTR_APPACTION	= "appAction";

	static public final String	ATTR_SUCCESS	= "success";
	/**
	 * Same text as PACK_ATTR_NAME and BIBUS_ATTR_NAME; only PACK_ATTR_NAME has a byte form.
	 */
	static public final String	ATTR_NAME		= "name";
	/**
	 * Same text as ATTR_SOAP_HREF.
	 */
	static public final String	ATTR_HREF		= "href";
	static public final String	ATTR_RELATIVEURI= "relativeURI";
	static public final String	ATTR_RESPONSELOCALE	= "responseLocale";
	static public final String	ATTR_CONTINUEONERROR = "continueOnError";
	static public final String	ATTR_INLINE				= "inline";
	static public final String ATTR_MAXNUMBER			= "maxNumber";
	static public final String ATTR_MAXDURATION			= "maxDuration"; 

	static public final String	ATTR_POLICIES			= "policies";
	static public final String	ATTR_PERMISSIONS		= "permissions";

	static public final String ATTR_NEWNAME				= "newName";
	static public final String	ATTR_ACCESS				= "access";

	/**
	 * The two values differ in wording and in spelling (Descendents, Descendants). As attribute
	 * names they must be kept exactly as written.
	 */
	static public final String	ATTR_UPDATEALLDESCENDENTS	= "updateAllDescendents";
	static public final String	ATTR_APPLYUPDATETODESCENDANTS = "applyUpdateToDescendants";
	static public final String	ATTR_OBJCOUNT			= "objectCount";
	static public final String	ATTR_COUNT				= "count";
	static public final String	ATTR_TARGET				= "target";
	static public final String	ATTR_PERMISSION			= "permission";
	static public final String	ATTR_CONTENTTYPE		= "contentType";
	static public final String	ATTR_ENCODING			= "encoding";
	static public final String	ATTR_NAMESPACES			= "namespaces";
	static public final String	ATTR_NAMESPACE			= "namespace";
	static public final String	ATTR_ACTIONS			= "actions";
	static public final String	ATTR_ACTION				= "action";

	static public final String ATTR_DENY				= "deny";
	static public final String ATTR_USER				= "user";

	/**
	 * The attribute name only; it holds no credential value.
	 */
	static public final String ATTR_PASSWORD			= "password";

	static public final String ATTR_NUMBER				= "number";
	static public final String ATTR_SINCE				= "since";
	static public final String ATTR_REVERSE				= "reverse";
	static public final String ATTR_URI					= "uri";
	static public final String ATTR_OBJECTBINDING		= "objectBinding";
	// -------------------------------------------------------------------
	// The object metadata Attributes
	// -------------------------------------------------------------------
	static public final String ATTR_SCHEMAINFO			= "schemaInfo";
	/**
	 * The object metadata attributes start here; schemaInfo has a byte form.
	 */
	static public final byte[] baATTR_SCHEMAINFO = s2ba( ATTR_SCHEMAINFO );

	/**
	 * Same text as ATTR_SOAP_TYPE; only that constant has a byte form.
	 */
	static public final String ATTR_TYPE				= "type";

	/**
	 * Same text as ATTR_SOAP_ID, PACK_ATTR_ID and BIBUS_ATTR_ID.
	 */
	static public final String ATTR_ID					= "id";

	static public final String ATTR_PATH					= "path";
	static public final String ATTR_LENGTH				= "length";

	static public final String ATTR_UPDATEABLE			= "updateable";
	static public final String ATTR_SEARCHABLE			= "searchable";
	/**
	 * Declared between searchable and its byte form, which does not matter, because all of them
	 * are compile-time constants.
	 */
	static public final String ATTR_ISTRUSTEDWRITEREQUEST = "isTrustedWriteRequest";
	static public final byte[] baATTR_SEARCHABLE = s2ba( ATTR_SEARCHABLE );
	static public final String ATTR_MODIFIABLE			= "modifiable";
	static public final byte[] baATTR_MODIFIABLE = s2ba( ATTR_MODIFIABLE );
	static public final String ATTR_MULTIVALUED			= "multivalued";
	static public final String ATTR_ACQUIRABLE			= "acquirable";
	static public final byte[] baATTR_ACQUIRABLE = s2ba( ATTR_ACQUIRABLE );
	/**
	 * Same text as ELEM_ACQUIRED. This constant has the byte form.
	 */
	static public final String ATTR_ACQUIRED			= "acquired";
	static public final byte[] baATTR_ACQUIRED = s2ba( ATTR_ACQUIRED );
	static public final String ATTR_ENCRYPTED			= "encrypted";
	static public final String ATTR_RECURSIVE			= "recursive";
	static public final String ATTR_ORDER				= "order";
	static public final String ATTR_FORCE				= "force";
	static public final String ATTR_DELETE				= "delete";

	static public final String ATTR_PROVIDER			= "provider";
	static public final String ATTR_METHOD				= "method";

	/**
	 * Same text as ELEM_BYTES.
	 */
	static public final String ATTR_BYTES				= "bytes";
	static public final String ATTR_OUTPUTFILE			= "outputFile";
	static public final String ATTR_INPUTFILE			= "inputFile";

	static public final String	ATTR_UPDATE				= "update";
	static public final String	ATTR_UPDATEACTION		= "updateAction";
	/**
	 * Same text as ELEM_SEARCHPATH; archiveSearchPath is a separate name.
	 */
	static public final String	ATTR_SEARCHPATH			= "searchPath";
	static public final String  ATTR_ARCHIVESEARCHPATH	= "archiveSearchPath";
	static public final String	ATTR_VALUE				= "value";
	/**
	 * The values for this attribute are likely among DATA_ENCODE_* or ATTRDATA_*, but nothing here
	 * binds them; check which set the reader expects.
	 */
	static public final String	ATTR_DATAENCODING		= "dataEncoding";

	static public final String ATTR_OBJ					= "obj";
	static public final String ATTR_PACKAGE				= "package";
	
	static public final String ATTR_INFORMATION					= "information";
	static public final String ATTR_UPGRADEARCHIVEOPTIONS		= "upgradeArchiveOptions"; 
	/**
	 * The constant name abbreviates contentStore, but the value spells it out in full.
	 */
	static public final String ATTR_ENTIRECSREPLACE				= "entireContentStoreReplace"; 
	static public final String ATTR_EXPORT						= "export";
	static public final String ATTR_IMPORT						= "import";
	static public final String ATTR_EXPORTACCOUNTS				= "exportUserAccounts";
	static public final String ATTR_UPGRADECLASSES				= "upgradeClasses";
	static public final String ATTR_SOURCENAME					= "sourceName";
	/**
	 * The source, target and default name attributes all have byte forms.
	 */
	static public final byte[] baATTR_SOURCENAME = s2ba( ATTR_SOURCENAME );
	static public final String ATTR_TARGETNAME					= "targetName";
	static public final byte[] baATTR_TARGETNAME = s2ba( ATTR_TARGETNAME );
	static public final String ATTR_DEFAULTNAME					= "defaultName";
	static public final byte[] baATTR_DEFAULTNAME = s2ba( ATTR_DEFAULTNAME );
	static public final String ATTR_DESCRIPTION					= "description";
	static public final byte[] baATTR_DESCRIPTION = s2ba( ATTR_DESCRIPTION );
	static public final String ATTR_ENABLED						= "enabled";
	static public final String ATTR_DISABLED					= "disabled"; 
	static public final String ATTR_ARCHIVE						= "archive";
	static public final byte[] baATTR_ARCHIVE = s2ba( ATTR_ARCHIVE );
	static public final String ATTR_ARCHIVEENCRYPTPASSWORD		= "archiveEncryptPassword";
	/**
	 * The constant names carry PDF, but the values are just userPassword and ownerPassword.
	 */
	static public final String ATTR_PDFUSERPASSWORD				= "userPassword";
	static public final String ATTR_PDFOWNERPASSWORD			= "ownerPassword";
	static public final String ATTR_TITLE						= "title";
	static public final String ATTR_RECORDINGLEVEL				= "recordingLevel";
	/**
	 * The target tenant ID attribute name, spelled with a capital ID.
	 */
	static public final String ATTR_TARGET_TENANTID			    = "targetTenantID";

	// deployment options
	static public final String ATTR_KEEP_TENANCY                = "keepTenancy";
	/**
	 * Most deployment-option names from here down have a byte form declared directly after them.
	 */
	static public final String ATTR_PACKAGESELECT				= "packageSelect";
	static public final byte[] baATTR_PACKAGESELECT = s2ba( ATTR_PACKAGESELECT );
	static public final String ATTR_PRESERVESTOREIDS			= "preserveStoreIDs";
	static public final byte[] baATTR_PRESERVESTOREIDS = s2ba( ATTR_PRESERVESTOREIDS );
	static public final String ATTR_OBJECTPOLICIES				= "objectPolicies";
	static public final byte[] baATTR_OBJECTPOLICIES = s2ba( ATTR_OBJECTPOLICIES );
	static public final String ATTR_PACKAGEOUTPUTS				= "packageOutputs";
	static public final byte[] baATTR_PACKAGEOUTPUTS = s2ba( ATTR_PACKAGEOUTPUTS );
	/**
	 * Has no byte form, unlike its neighbours, so code that matches these names as bytes has
	 * nothing to compare with for this one.
	 */
	static public final String ATTR_PACKAGEDATASETOUTPUTS		= "packageDatasetOutputs";
	static public final String ATTR_PACKAGEHISTORIES			= "packageHistories";
	static public final byte[] baATTR_PACKAGEHISTORIES = s2ba( ATTR_PACKAGEHISTORIES );
	static public final String ATTR_PACKAGESCHEDULES			= "packageSchedules";
	static public final byte[] baATTR_PACKAGESCHEDULES = s2ba( ATTR_PACKAGESCHEDULES );
	static public final String ATTR_NAMESPACESELECT				= "namespaceSelect";
	static public final byte[] baATTR_NAMESPACESELECT = s2ba( ATTR_NAMESPACESELECT );
	static public final String ATTR_DEPLOYMENTNAME				= "deploymentName";
	static public final byte[] baATTR_DEPLOYMENTNAME = s2ba( ATTR_DEPLOYMENTNAME );
	static public final String ATTR_DEPLOYMENTDESCRIPTION		= "deploymentDescription";
	static public final byte[] baATTR_DEPLOYMENTDESCRIPTION = s2ba( ATTR_DEPLOYMENTDESCRIPTION );
	static public final String ATTR_DEPLOYMENTSCREENTIP			= "deploymentScreenTip";
	static public final byte[] baATTR_DEPLOYMENTSCREENTIP = s2ba( ATTR_DEPLOYMENTSCREENTIP );
	static public final String ATTR_TAKEOWNERSHIP				= "takeOwnership";
	static public final byte[] baATTR_TAKEOWNERSHIP = s2ba( ATTR_TAKEOWNERSHIP );
	static public final String ATTR_NAMESPACETHIRDPARTY			= "namespaceThirdParty";
	static public final byte[] baATTR_NAMESPACETHIRDPARTY = s2ba( ATTR_NAMESPACETHIRDPARTY );
	/**
	 * The conflict resolution values that match these names are CONFLICTRESOLUTION_KEEP and
	 * CONFLICTRESOLUTION_REPLACE.
	 */
	static public final String ATTR_NAMESPACECONFLICTRESOLUTION	= "namespaceConflictResolution";
	static public final byte[] baATTR_NAMESPACECONFLICTRESOLUTION = s2ba( ATTR_NAMESPACECONFLICTRESOLUTION );
	static public final String ATTR_DATASOURCESELECT			= "dataSourceSelect";
	static public final byte[] baATTR_DATASOURCESELECT = s2ba( ATTR_DATASOURCESELECT );
	
	static public final String ATTR_DATASOURCESIGNONSELECT		= "dataSourceSignonSelect";
	static public final byte[] baATTR_DATASOURCESIGNONSELECT = s2ba( ATTR_DATASOURCESIGNONSELECT );
	static public final String ATTR_DATASOURCECONFLICTRESOLUTION= "dataSourceConflictResolution";
	static public final byte[] baATTR_DATASOURCECONFLICTRESOLUTION = s2ba( ATTR_DATASOURCECONFLICTRESOLUTION );
	static public final String ATTR_RECIPIENTSSELECT			= "recipientsSelect";
	static public final byte[] baATTR_RECIPIENTSSELECT = s2ba( ATTR_RECIPIENTSSELECT );
	static public final String ATTR_RECIPIENTSCONFLICTRESOLUTION= "recipientsConflictResolution";
	static public final byte[] baATTR_RECIPIENTSCONFLICTRESOLUTION = s2ba( ATTR_RECIPIENTSCONFLICTRESOLUTION );
	/**
	 * The value is archiveOverwrite; refer to the constant by its name as it stands.
	 */
	static public final String ATTR_ARCHIVEOVERWRITEOVERWRITE	= "archiveOverwrite";
	static public final byte[] baATTR_ARCHIVEOVERWRITEOVERWRITE = s2ba( ATTR_ARCHIVEOVERWRITEOVERWRITE );
	static public final String ATTR_PACKAGEOUTPUTSCONFLICTRESOLUTION = "packageOutputsConflictResolution";
	static public final byte[] baATTR_PACKAGEOUTPUTSCONFLICTRESOLUTION = s2ba( ATTR_PACKAGEOUTPUTSCONFLICTRESOLUTION );
	/**
	 * Has no byte form, like packageDatasetOutputs above.
	 */
	static public final String ATTR_PACKAGEDATASETOUTPUTSCONFLICTRESOLUTION = "packageDatasetOutputsConflictResolution";
	static public final String ATTR_PACKAGEHISTORIESCONFLICTRESOLUTION		= "packageHistoriesConflictResolution";
	static public final byte[] baATTR_PACKAGEHISTORIESCONFLICTRESOLUTION = s2ba( ATTR_PACKAGEHISTORIESCONFLICTRESOLUTION );
	static public final String ATTR_PACKAGESCHEDULESCONFLICTRESOLUTION		= "packageSchedulesConflictResolution";
	static public final byte[] baATTR_PACKAGESCHEDULESCONFLICTRESOLUTION = s2ba( ATTR_PACKAGESCHEDULESCONFLICTRESOLUTION );
	static public final String ATTR_OBJECTPOLICIESCONFLICTRESOLUTION= "objectPoliciesConflictResolution";
	static public final byte[] baATTR_OBJECTPOLICIESCONFLICTRESOLUTION = s2ba( ATTR_OBJECTPOLICIESCONFLICTRESOLUTION );
	static public final String ATTR_OWNERSHIPCONFLICTRESOLUTION = "ownershipConflictResolution";
	static public final byte[] baATTR_OWNERSHIPCONFLICTRESOLUTION = s2ba( ATTR_OWNERSHIPCONFLICTRESOLUTION );

	/**
	 * The entire content store and personal data selections both have byte forms.
	 */
	static public final String ATTR_ENTIRECONTENTSTORESELECT	= "entireContentStoreSelect";
	static public final byte[] baATTR_ENTIRECONTENTSTORESELECT = s2ba( ATTR_ENTIRECONTENTSTORESELECT );
	static public final String ATTR_PERSONALDATASELECT			= "personalDataSelect";
	static public final byte[] baATTR_PERSONALDATASELECT = s2ba( ATTR_PERSONALDATASELECT );

	static public final String ATTR_TENANTS						= "tenants";
	static public final byte[] baATTR_TENANTS = s2ba( ATTR_TENANTS );
	/**
	 * Pairs with ATTR_TENANTS just above.
	 */
	static public final String ATTR_TENANTSCONTENTCONFLICTRESOLUTION = "tenantsContentConflictResolution";
	static public final byte[] baATTR_TENANTSCONTENTCONFLICTRESOLUTION = s2ba( ATTR_TENANTSCONTENTCONFLICTRESOLUTION );

	static public final String ATTR_ANCESTORS					= "ancestors";
	static public final String ATTR_RETURNPROPERTIES			= "returnProperties";
	/**
	 * returnProperties has a byte form; ancestors does not.
	 */
	static public final byte[] baATTR_RETURNPROPERTIES = s2ba( ATTR_RETURNPROPERTIES );

	static public final String ATTR_TASKID						= "taskID";

	static public final String ATTR_VERSION						= "version";
	/**
	 * The value is size, not streamSize, and it has the same text as SIZEINFO_SIZE.
	 */
	static public final String	ATTR_STREAMSIZE					= "size";
	// Attribute values
	static public final String ATTRDATA_UNLIMITED				= "unlimited";
	/**
	 * Same text as CONFLICTRESOLUTION_REPLACE.
	 */
	static public final String ATTRDATA_REPLACE					= "replace";
	static public final String ATTRDATA_ADD						= "add";
	static public final String ATTRDATA_UPDATE					= "update";
	static public final String ATTRDATA_FAIL					= "fail";
	/**
	 * Only fail among these attribute values has a byte form.
	 */
	static public final byte[] baATTRDATA_FAIL = s2ba( ATTRDATA_FAIL );

	/**
	 * These values are case-sensitive. MIME and MIMECompressed start with capitals, while inline
	 * is lower case and has the same text as ATTR_INLINE.
	 */
	static public final String	ATTRDATA_MIME					= "MIME";
	static public final byte[] baATTRDATA_MIME = s2ba( ATTRDATA_MIME );
	static public final String	ATTRDATA_INLINE					= "inline";
	static public final byte[] baATTRDATA_INLINE = s2ba( ATTRDATA_INLINE );
	static public final String	ATTRDATA_MIMECOMPRESSED			= "MIMECompressed";
	static public final byte[] baATTRDATA_MIMECOMPRESSED = s2ba( ATTRDATA_MIMECOMPRESSED );

	/**
	 * The object reference options have no byte forms.
	 */
	static public final String	ATTR_IGNOREINVALIDOBJREF		= "ignoreInvalidObjectReference";
	static public final String	ATTR_FAULTIFOBJREFERENCED		= "faultIfObjectReferenced";

	static public final String	ATTR_UPDATETENANTIDRECURSIVE		= "updateTenantIDRecursive";
	/**
	 * Trailing whitespace after the literal does not change the value.
	 */
	static public final String	ATTR_FORCETENANTIDUPDATEONDESCENDANTS		= "forceTenantIDUpdateOnDescendants";	 
	
	static public final String ATTR_FAULTONEMPTYSELECTION	= "faultOnEmptySelection";
    static public final String ATTR_ABOUT = "about";
    static public final String ATTR_TENANTID = "tenantID";
    /**
     * The plural of ATTR_TENANTID.
     */
    static public final String ATTR_TENANTIDS = "tenantIDs";

	// ORDER tag
	static public final String ORDER_ASCENDING					= "ascending";
	/**
	 * Pairs with ORDER_ASCENDING for sort direction values.
	 */
	static public final String ORDER_DESCENDING					= "descending";

	// Data Encoding value
	static public final String DATA_ENCODE_NONE					= "none";
	/**
	 * base64Binary and hexBinary are the XML Schema built-in binary type names, and none means no
	 * encoding. The base64 value has the same text as TYPE_BASE64BINARY.
	 */
	static public final String DATA_ENCODE_BASE64				= "base64Binary";
	static public final String DATA_ENCODE_HEX					= "hexBinary";

	// Content type Field constant
	static public final String CTYPE_XML						= "text/xml";
	/**
	 * The media type that SOAP 1.1 messages use over HTTP.
	 */
	static public final byte[] baCTYPE_XML = s2ba( CTYPE_XML );

	// MIME Content ID scheme
	static public final String SCHEME_CID_PREFIX				= "cid:";
	/**
	 * The cid: URL scheme points to a MIME part by its Content-ID. The reference is this prefix
	 * plus the header value without its angle brackets.
	 */
	static public final byte[] baSCHEME_CID_PREFIX = s2ba( SCHEME_CID_PREFIX );

	// XML related constants:
	static public final String XML_WHITESPACE				= "\t\n\r ";
	/**
	 * Written as xml:space, using the predeclared xml prefix. The value preserve tells XML
	 * processors to keep the whitespace inside the element.
	 */
	static public final String ATTR_XML_SPACE				= "space";
	/**
	 * The only xml:space value declared here; default, the other value the standard allows, has no
	 * constant.
	 */
	static public final String ATTR_XML_PRESERVE			= "preserve";

	static public final String BIBUS_ELEM_BIBUSHEADER	= "biBusHeader";
	/**
	 * sBUSHeaderElement and sBUSHeaderEndElement wrap this name with the bus prefix.
	 */
	static public final byte[] baBIBUS_ELEM_BIBUSHEADER = s2ba( BIBUS_ELEM_BIBUSHEADER );
	static public final String BIBUS_ELEM_PROVIDER		= "provider";
	static public final String BIBUS_ELEM_CONNECTION	= "Connection";
	/**
	 * PropertyGroup, PropertySet and Property are capitalized and must be matched with that case.
	 */
	static public final String BIBUS_ELEM_PROPGRP		= "PropertyGroup";
	static public final String BIBUS_ELEM_PROPSET		= "PropertySet";
	static public final String BIBUS_ELEM_PROP			= "Property";
	static public final String BIBUS_ELEM_CAM			= "CAM";
	static public final String BIBUS_ELEM_CAF			= "CAF";
	static public final String BIBUS_ELEM_CAMCREDENTIAL = "CAMCredential";
	static public final String BIBUS_ELEM_CAMTRUSTEDPROCESS	= "CAMTrustedProcess";
	static public final String BIBUS_ELEM_CAMTRUSTEDCREDENTIAL	= "CAMTrustedCredential";
	/**
	 * The constant name says REFERENCE, but the value is CAMCredentialPath.
	 */
	static public final String BIBUS_ELEM_CAMCREDENTIALREFERENCE = "CAMCredentialPath";
	/**
	 * The constant name says PASSPORTID, but the value is CAMPassport.
	 */
	static public final String BIBUS_ELEM_CAMPASSPORTID = "CAMPassport";
	static public final String BIBUS_ELEM_CAMSECURITYBLOB = "securityBlob"; 
	static public final String BIBUS_ELEM_FORMFIELDVARS	= "formFieldVars";

	/**
	 * Same text as ATTR_SOAP_HDRSESSION; this constant has the byte form.
	 */
	static public final String BIBUS_ELEM_HDRSESSION = "hdrSession";
	static public final byte[] baBIBUS_ELEM_HDRSESSION = s2ba( BIBUS_ELEM_HDRSESSION );
	static public final String BIBUS_ELEM_SERVICEID = "serviceId";
	static public final byte[] baBIBUS_ELEM_SERVICEID = s2ba( BIBUS_ELEM_SERVICEID );
	static public final String BIBUS_ELEM_TRUSTEDVALUE = "trustedValue";
	static public final byte[] baBIBUS_ELEM_TRUSTEDVALUE = s2ba( BIBUS_ELEM_TRUSTEDVALUE );
	static public final String BIBUS_ELEM_COOKIEVARS	= "cookieVars";
	static public final byte[] baBIBUS_ELEM_COOKIEVARS = s2ba( BIBUS_ELEM_COOKIEVARS );
	static public final String BIBUS_ELEM_MAXAGE = "maxAge";
	static public final byte[] baBIBUS_ELEM_MAXAGE = s2ba( BIBUS_ELEM_MAXAGE );
	/**
	 * The constant name says CAPABILITIES, but the value is userCapabilityCache, in the singular.
	 */
	static public final String BIBUS_ELEM_USERCAPABILITIESCACHE = "userCapabilityCache";
	static public final String BIBUS_ELEM_SIGNATURE = "signature";
	static public final String BIBUS_ELEM_USERCAPABILITIES = "userCapabilities";
	/**
	 * The type name of the values held in userCapabilities.
	 */
	static public final String BIBUS_TYPE_USERCAPABILITIESENUM = "userCapabilityEnum"; 

   /**
    * Indented differently from its neighbours; this has no effect.
    */
   static public final String ELEM_ANCESTORDEFAULTNAMES	= "ancestorDefaultNames";

	static public final String BIBUS_ELEM_ACTION = "action";
	static public final String BIBUS_ELEM_VAR	= "var";
	static public final String BIBUS_ELEM_TRACKING = "tracking";

	/**
	 * Request and Response are capitalized here, unlike the request and response element names
	 * elsewhere in this class.
	 */
	static public final String BIBUS_ELEM_REQUEST = "Request";
	static public final String BIBUS_ELEM_SESSION = "session";
	static public final String BIBUS_ELEM_RESPONSE = "Response";
	static public final String BIBUS_ATTR_NAME = "name";
	static public final String BIBUS_ATTR_VALUE = "value";
	/**
	 * The patch and build attribute names; the value CM_PROVIDER_PATCH is kept separately.
	 */
	static public final String BIBUS_ATTR_PATCH = "patch";
	static public final String BIBUS_ATTR_BUILD = "build";
	static public final String BIBUS_ATTR_ID = "id";

	static public final String BIBUS_ELEM_ID = "id";
	/**
	 * The only BIBUS attribute with a byte form.
	 */
	static public final String BIBUS_ATTR_PRODUCTLOCALE = "productLocale";
	static public final byte[] baBIBUS_ATTR_PRODUCTLOCALE = s2ba( BIBUS_ATTR_PRODUCTLOCALE );

	static public final String BIBUS_ELEM_CM = "CM";
	static public final String BIBUS_ELEM_CONFIGURATION = "configuration";	

	static public final String BIBUS_ELEM_PASSWORD	= "password";
	/**
	 * Same text as ATTR_ENCRYPTED.
	 */
	static public final String BIBUS_ELEM_ENCRYPTED	= "encrypted";

	static public final String BIBUS_ELEM_SESSIONCONTEXT = "sessionContext";
	static public final String BIBUS_ELEM_REQUESTCONTEXT = "requestContext";

	static public final String BIBUS_ELEM_STEPCONTEXT = "stepContext";
	/**
	 * hopCount and affinityStrength appear as element names in the bus context names.
	 */
	static public final String BIBUS_ELEM_HOPCOUNT = "hopCount";
	static public final String BIBUS_ELEM_CONVERSATIONCONTEXT = "conversationContext";
	static public final String BIBUS_ELEM_AFFINITYSTRENGTH = "affinityStrength";

	static public final String BIBUS_ELEM_STATUS = "status"; 

	static public final String BIBUS_ATTR_VAR = "var";
	/**
	 * Written with an underscore, unlike the camel-case names around it.
	 */
	static public final String BIBUS_ATTR_CAM_PASSPORT = "cam_passport";

	static public final String BIBUS_ELEM_CONTAINERPATH	= "containerPath";

	// Package Element
	static public final String PACK_ELEM_ARCHIVE		= "archive";
	/**
	 * Same text as ATTR_ARCHIVE; each has its own byte form.
	 */
	static public final byte[] baPACK_ELEM_ARCHIVE = s2ba( PACK_ELEM_ARCHIVE );
	static public final String PACK_ELEM_CONTENT		= "content";
	static public final byte[] baPACK_ELEM_CONTENT = s2ba( PACK_ELEM_CONTENT );
	static public final String PACK_ELEM_FILE			= "file";
	static public final byte[] baPACK_ELEM_FILE = s2ba( PACK_ELEM_FILE );

	static public final String PACK_ELEM_CMBUILD		= "cmBuildNumber";
	static public final byte[] baPACK_ELEM_CMBUILD = s2ba( PACK_ELEM_CMBUILD );
	static public final String PACK_ELEM_ARCHIVEVERSION	= "archiveVersion";
	/**
	 * Its name starts with b rather than ba, so refer to it exactly as written.
	 */
	static public final byte[] bPACK_ELEM_ARCHIVEVERSION = s2ba( PACK_ELEM_ARCHIVEVERSION );
	static public final String PACK_ELEM_FILEPACK		= "filePackage";
	static public final byte[] baPACK_ELEM_FILEPACK = s2ba( PACK_ELEM_FILEPACK );
	/**
	 * exportedPackages, exportedFolders and exportedAccounts each have a byte form.
	 */
	static public final String PACK_ELEM_EXPORTEDPACKAGES	= "exportedPackages"; 	
	static public final byte[] baPACK_ELEM_EXPORTEDPACKAGES = s2ba( PACK_ELEM_EXPORTEDPACKAGES );
	static public final String PACK_ELEM_EXPORTEDFOLDERS	= "exportedFolders"; 	
	static public final byte[] baPACK_ELEM_EXPORTEDFOLDERS = s2ba( PACK_ELEM_EXPORTEDFOLDERS );
	static public final String PACK_ELEM_EXPORTEDACCOUNTS	= "exportedAccounts"; 	
	static public final byte[] baPACK_ELEM_EXPORTEDACCOUNTS = s2ba( PACK_ELEM_EXPORTEDACCOUNTS );
	static public final String PACK_ELEM_FILEACCOUNTS	= "fileAccounts";	
	static public final byte[] baPACK_ELEM_FILEACCOUNTS = s2ba( PACK_ELEM_FILEACCOUNTS );
	static public final String PACK_ELEM_PLUGINS		= "plugins";
	static public final byte[] baPACK_ELEM_PLUGINS = s2ba( PACK_ELEM_PLUGINS );
	static public final String PACK_ELEM_PLUGIN			= "plugin";
	static public final byte[] baPACK_ELEM_PLUGIN = s2ba( PACK_ELEM_PLUGIN );
	static public final String PACK_ELEM_PLUGINNAME		= "pluginName";
	static public final byte[] baPACK_ELEM_PLUGINNAME = s2ba( PACK_ELEM_PLUGINNAME );
	static public final String PACK_ELEM_PLUGINVERSION	= "pluginVersion";
	static public final byte[] baPACK_ELEM_PLUGINVERSION = s2ba( PACK_ELEM_PLUGINVERSION );
	static public final String PACK_ELEM_CMPACK			= "cmPack";
	static public final byte[] baPACK_ELEM_CMPACK = s2ba( PACK_ELEM_CMPACK );
	/**
	 * Same text as ATTR_NAMESPACE, which has no byte form.
	 */
	static public final String PACK_ELEM_NAMESPACE		= "namespace";
	static public final byte[] baPACK_ELEM_NAMESPACE = s2ba( PACK_ELEM_NAMESPACE );
	static public final String PACK_ELEM_OBJECTS		= "objects";
	static public final byte[] baPACK_ELEM_OBJECTS = s2ba( PACK_ELEM_OBJECTS );
	static public final String PACK_ELEM_OBJECT			= "object";
	static public final byte[] baPACK_ELEM_OBJECT = s2ba( PACK_ELEM_OBJECT );
	static public final String PACK_ELEM_FILENAME		= "filename";
	static public final byte[] baPACK_ELEM_FILENAME = s2ba( PACK_ELEM_FILENAME );
	static public final String PACK_ELEM_PROP			= "prop";
	static public final byte[] baPACK_ELEM_PROP = s2ba( PACK_ELEM_PROP );

	static public final String PACK_ATTR_CLASS		= "class";
	/**
	 * class is a reserved word in Java but is only text here.
	 */
	static public final byte[] baPACK_ATTR_CLASS = s2ba( PACK_ATTR_CLASS );
	static public final String PACK_ATTR_NAME		= "name";
	static public final byte[] baPACK_ATTR_NAME = s2ba( PACK_ATTR_NAME );
	static public final String PACK_ATTR_PATH		= "path";
	static public final byte[] baPACK_ATTR_PATH = s2ba( PACK_ATTR_PATH );
	static public final String PACK_ATTR_PARENTPATH	= "parentPath";
	static public final byte[] baPACK_ATTR_PARENTPATH = s2ba( PACK_ATTR_PARENTPATH );
	static public final String PACK_ATTR_PARENT		= "parent";
	static public final byte[] baPACK_ATTR_PARENT = s2ba( PACK_ATTR_PARENT );
	static public final String PACK_ATTR_PARENTID	= "parentId";
	static public final byte[] baPACK_ATTR_PARENTID = s2ba( PACK_ATTR_PARENTID );
	/**
	 * Same text as ATTR_ID, ATTR_SOAP_ID and BIBUS_ATTR_ID; only this one has a byte form.
	 */
	static public final String PACK_ATTR_ID				= "id";
	static public final byte[] baPACK_ATTR_ID = s2ba( PACK_ATTR_ID );
	static public final String PACK_ATTR_PROPS		= "props";
	static public final byte[] baPACK_ATTR_PROPS = s2ba( PACK_ATTR_PROPS );

	static public final String PACK_DEPLOYMENTOPTIONS	= "deploymentOptions";
	/**
	 * The package-level deployment options name, with a byte form.
	 */
	static public final byte[] baPACK_DEPLOYMENTOPTIONS = s2ba( PACK_DEPLOYMENTOPTIONS );

	/**
	 * The detailID, storeID and edition names have no byte forms.
	 */
	static public final String PACK_ELEM_DETAILID = "detailID";
	static public final String PACK_ELEM_STOREID = "storeID";
	static public final String PACK_ELEM_EDITION = "edition"; 

	static public final String XSD_BOOLEAN				= "boolean";
	/**
	 * These are XML Schema built-in type names, qualified with xsd in output. XSD_STRING and
	 * XSD_INT have the same text as TYPE_STRING and TYPE_INT.
	 */
	static public final byte[] baXSD_BOOLEAN = s2ba( XSD_BOOLEAN );
	static public final String XSD_INTEGER				= "integer";
	static public final byte[] baXSD_INTEGER = s2ba( XSD_INTEGER );
	static public final String XSD_STRING				= "string";
	static public final byte[] baXSD_STRING = s2ba( XSD_STRING );
	static public final String XSD_INT					= "int";
	static public final byte[] baXSD_INT = s2ba( XSD_INT );

	static public final String BIBUS_TYPE_PACKAGEDEPLOYMENTINFO	= "packageDeploymentInfo";
	static public final String BIBUS_TYPE_DEPLOYMENTSTATUSENUM		= "deploymentStatusEnum";
	static public final String BIBUS_TYPE_DEPLOYMENTOPTION			= "deploymentOption";
	static public final String BIBUS_TYPE_DEPLOYOPTSTRING			= "deploymentOptionString";
	static public final String BIBUS_TYPE_DEPLOYOPTBOOLEAN			= "deploymentOptionBoolean";
	/**
	 * The constant name ends in PACKAGEDEPLOYMENTINFO, but the value is
	 * deploymentOptionPackageInfo.
	 */
	static public final String BIBUS_TYPE_DEPLOYOPTPACKAGEDEPLOYMENTINFO	= "deploymentOptionPackageInfo";
	static public final String BIBUS_TYPE_DEPLOYMENTOPTIONOBJINFOARRAY	= "deploymentOptionObjectInformationArray";
	static public final String BIBUS_TYPE_DEPLOYMENTOBJINFO				= "deploymentObjectInformation";
	static public final String BIBUS_TYPE_DEPLOYMENTOPTIONSEARCHPATHSINGLEOBJECTARRAY	= "deploymentOptionSearchPathSingleObjectArray";
	/**
	 * The value is deploymentOptionImportRuleArray, spelled in full, unlike the constant name.
	 */
	static public final String BIBUS_TYPE_DEPLOYMENTOPTIONIMPORTRULERRAY = "deploymentOptionImportRuleArray";
	static public final String BIBUS_TYPE_DEPLOYMENTIMPORTRULE			 = "deploymentImportRule";
	/**
	 * The constant name says CONFLICTRESOLUTION, but the value is deploymentOptionResolution.
	 */
	static public final String BIBUS_TYPE_DEPLOYOPTCONFLICTRESOLUTION	 = "deploymentOptionResolution";
	static public final String BIBUS_TYPE_DEPLOYOPTMULTILINGUAL			 = "deploymentOptionMultilingualString";
	static public final String BIBUS_TYPE_DEPLOYOPTCLASSENUMARRAY		 = "deploymentOptionClassEnumArray";
	static public final String BIBUS_TYPE_DEPLOYOPTSTRINGARRAY			 = "deploymentOptionStringArray";
	static public final String BIBUS_TYPE_DEPLOYMENTOPTIONENUM			= "deploymentOptionEnum";
	static public final String BIBUS_TYPE_CLASSENUM					= "classEnum";
	static public final String BIBUS_TYPE_MULTILINGUALTOKEN			= "multilingualToken";
	static public final String BIBUS_TYPE_MULTILINGUALSTRING		= "multilingualString";

	static public final String CONFLICTRESOLUTION_KEEP				= "keep";
	/**
	 * Same text as ATTRDATA_REPLACE.
	 */
	static public final String CONFLICTRESOLUTION_REPLACE			= "replace";

	static public final String strDEPLOYMENTSTATUS_EXISTING		= "existing";
	static public final String strDEPLOYMENTSTATUS_ADDED		= "added";
	static public final String strDEPLOYMENTSTATUS_REPLACED		= "replaced";
	static public final String strDEPLOYMENTSTATUS_UPDATED		= "updated";
	static public final String strDEPLOYMENTSTATUS_KEPT			= "kept";
	static public final String strDEPLOYMENTSTATUS_SUCCEEDED	= "succeeded";
	static public final String strDEPLOYMENTSTATUS_EXPORTED		= "exported";
	static public final String strDEPLOYMENTSTATUS_FAILED		= "failed";
	static public final String strDEPLOYMENTSTATUS_EXECUTING	= "executing";
	/**
	 * Unlike the other status names, this value contains spaces.
	 */
	static public final String strDEPLOYMENTSTATUS_SUCCEEDEDWITHWARNING	= "succeeded with warning";

	/**
	 * The ten int statuses run from 0 to 9 without gaps, and each is the index of its name in the
	 * DEPLOYMENTSTATUS array. DEPLOYMENTSTATUS[DEPLOYMENTSTATUS_FAILED] is DEPLOYMENTSTATUS[7],
	 * which is failed.
	 */
	static public final int DEPLOYMENTSTATUS_EXISTING	= 0;
	static public final int DEPLOYMENTSTATUS_ADDED 		= 1;
	static public final int DEPLOYMENTSTATUS_REPLACED	= 2;
	static public final int DEPLOYMENTSTATUS_UPDATED	= 3;
	static public final int DEPLOYMENTSTATUS_KEPT		= 4;
	static public final int DEPLOYMENTSTATUS_SUCCEEDED	= 5;
	static public final int DEPLOYMENTSTATUS_EXPORTED	= 6;
	static public final int DEPLOYMENTSTATUS_FAILED		= 7;
	static public final int DEPLOYMENTSTATUS_EXECUTING	= 8;
	/**
	 * Adding a status means adding the next int here and a string at the same position in
	 * DEPLOYMENTSTATUS. Any index outside 0 to 9 throws ArrayIndexOutOfBoundsException. The array
	 * is public and final only as a reference, so its elements can still be changed.
	 */
	static public final int DEPLOYMENTSTATUS_SUCCEEDEDWITHWARNING = 9;

	// Status names, indexed by the DEPLOYMENTSTATUS_* values
	static public final String[] DEPLOYMENTSTATUS = {
		strDEPLOYMENTSTATUS_EXISTING,
		strDEPLOYMENTSTATUS_ADDED,
		strDEPLOYMENTSTATUS_REPLACED,
		strDEPLOYMENTSTATUS_UPDATED,
		strDEPLOYMENTSTATUS_KEPT,
		strDEPLOYMENTSTATUS_SUCCEEDED,
		strDEPLOYMENTSTATUS_EXPORTED,
		strDEPLOYMENTSTATUS_FAILED,
		strDEPLOYMENTSTATUS_EXECUTING,
		strDEPLOYMENTSTATUS_SUCCEEDEDWITHWARNING
	};

 	// dls / sds constants
	static public final String BIBUS_SERVICEID_SDS	= "SDS";
	/**
	 * SDS and DLS are upper-case service ID values.
	 */
	static public final String BIBUS_SERVICEID_DLS	= "DLS";

	// Reusable namespace prefixed SOAP envelope fragments
	static public final String sSOAPEnvelopeElement =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sEOL + "<" + CMSOAPConstants.NS_SOAP_ENV.getPrefix() + ":" + ELEM_SOAP_ENVELOPE + " "
			+ "xmlns:" + CMSOAPConstants.NS_SOAP_ENV.getPrefix() 
            + "=\"" + CMSOAPConstants.NS_SOAP_ENV.getUri() + "\" "
			+ "xmlns:" + CMSOAPConstants.NS_BIBUS.getPrefix()
            + "=\"" + CMSOAPConstants.NS_BIBUS.getUri() + "\" "
			+ "xmlns:" + CMSOAPConstants.NS_SOAP_ENC.getPrefix()
            + "=\"" + CMSOAPConstants.NS_SOAP_ENC.getUri() + "\" "
			+ "xmlns:" + CMSOAPConstants.NS_XMLSCHEMA.getPrefix()
            + "=\"" + CMSOAPConstants.NS_XMLSCHEMA.getUri() + "\" "
			+ "xmlns:" + CMSOAPConstants.NS_XMLSCHEMAINSTANCE.getPrefix()
			+ "=\"" + CMSOAPConstants.NS_XMLSCHEMAINSTANCE.getUri() + "\">" + sEOL;

	/**
	 * Closes what sSOAPEnvelopeElement opens. That fragment begins with an XML declaration naming
	 * UTF-8, so the whole message must be written as UTF-8 bytes. It declares five prefixes:
	 * SOAP-ENV, bus, SOAP-ENC, xsd and xsi. Content using cm, cm1, faults or any other prefix
	 * needs its own declaration.
	 */
	static public final String sSOAPEnvelopeEndElement =
		"</" + CMSOAPConstants.NS_SOAP_ENV.getPrefix() + ":"
        + ELEM_SOAP_ENVELOPE + ">" + sEOL;

	/**
	 * Indentation and CRLF are only whitespace between elements and do not affect how the envelope
	 * parses.
	 */
	static public final String sSOAPHeaderElement = 
            "  <" + CMSOAPConstants.NS_SOAP_ENV.getPrefix()+ ":"
					+ ELEM_SOAP_HEADER + ">" + sEOL;

	static public final String sSOAPHeaderEndElement =
            "  </" + CMSOAPConstants.NS_SOAP_ENV.getPrefix() + ":"
					+ ELEM_SOAP_HEADER + ">" + sEOL;

	/**
	 * Opens the SOAP body; sSOAPBodyEndElement closes it.
	 */
	static public final String sSOAPBodyElement =
            "  <" + CMSOAPConstants.NS_SOAP_ENV.getPrefix() + ":"
					+ ELEM_SOAP_BODY + ">" + sEOL; 

	static public final String sSOAPBodyEndElement = 
            "  </" + CMSOAPConstants.NS_SOAP_ENV.getPrefix() + ":"
					+ ELEM_SOAP_BODY + ">" + sEOL;

	/**
	 * Indented with a tab before the bus-prefixed biBusHeader name. It is meant to sit inside the
	 * SOAP Header opened by sSOAPHeaderElement.
	 */
	static public final String sBUSHeaderElement = 
            "\t <" + CMSOAPConstants.NS_BIBUS.getPrefix() + ":"
					+ BIBUS_ELEM_BIBUSHEADER + ">" + sEOL;

	static public final String sBUSHeaderEndElement = 
            "\t</" + CMSOAPConstants.NS_BIBUS.getPrefix() + ":"
					+ BIBUS_ELEM_BIBUSHEADER + ">" + sEOL;

	/**
	 * A message is SOAPEnvHeaderStart, then header content, then SOAPHeaderToBody, then body
	 * content, then SOAPBodyEnvEnd. That opens Envelope, Header and biBusHeader; closes
	 * biBusHeader and Header and opens Body; then closes Body and Envelope. Skipping or reordering
	 * a piece leaves tags unbalanced. Header content written after this piece lands inside
	 * biBusHeader.
	 */
	static public final String SOAPEnvHeaderStart = sSOAPEnvelopeElement + sSOAPHeaderElement + sBUSHeaderElement;
    /**
     * Must come after the header content and before any body content. It closes two elements in
     * reverse order of opening, then opens Body.
     */
    static public final String SOAPHeaderToBody = sBUSHeaderEndElement + sSOAPHeaderEndElement + sSOAPBodyElement;
	/**
	 * Closes Body before Envelope, matching the opening order.
	 */
	static public final String SOAPBodyEnvEnd = sSOAPBodyEndElement + sSOAPEnvelopeEndElement;

	// Logging severity values
	static public final String SEVERITY_DEBUG	= "debug";
	/**
	 * Severity names are lower case; matching against them is case-sensitive.
	 */
	static public final String SEVERITY_ERROR	= "error";
	static public final String SEVERITY_FATAL	= "fatal";
	static public final String SEVERITY_INFO	= "info";
	static public final String SEVERITY_WARN	= "warn";
	
	// Audit levels
	static public final String AUDITLEVEL_MINIMAL = "minimal";
	/**
	 * The audit level names are plain Strings with no byte forms.
	 */
	static public final String AUDITLEVEL_BASIC = "basic";
	static public final String AUDITLEVEL_REQUEST = "request";
	static public final String AUDITLEVEL_TRACE = "trace";
	static public final String AUDITLEVEL_FULL = "full";

	static public final String ELEM_QUERYSIZERESPONSE	   		= "querySizeResponse";
	static public final String ELEM_QUERYSIZEREPLY		    	= "querySizeReply";
	/**
	 * This and baELEM_QUERYSIZEREPLY below are both built from ELEM_QUERYSIZEREPLY, so they hold
	 * the same bytes under two names.
	 */
	static public final byte[] baELEM_RSP_QUERYSIZEREPLY = s2ba( ELEM_QUERYSIZEREPLY );
	static public final byte[] baELEM_QUERYSIZEREPLY = s2ba( ELEM_QUERYSIZEREPLY );
	static public final String ELEM_RSP_QUERYSIZERESULT		    = "querySizeResult";
	static public final byte[] baELEM_RSP_QUERYSIZERESULT = s2ba( ELEM_RSP_QUERYSIZERESULT );
	static public final String ELEM_RSP_QUERYSIZEMULTIPLERESULT	= "querySizeMultipleResult";
	static public final byte[] baELEM_RSP_QUERYSIZEMULTIPLERESULT = s2ba( ELEM_RSP_QUERYSIZEMULTIPLERESULT );
	static public final String ELEM_CLASSES						= "classes";
	static public final String ELEM_RECREATE					= "recreate";
	/**
	 * Same text as ATTR_STREAMSIZE. SIZEINFO_COUNT likewise has the same text as ATTR_COUNT and
	 * ELEM_COUNT.
	 */
	static public final String SIZEINFO_SIZE					= "size";
	static public final String SIZEINFO_COUNT					= "count";
	static public final String OPTION_SIZEINFO					= "sizeInfo";

	// Ping
	static public final String ELEM_PINGCONTENTMANAGER			= "ping";
	/**
	 * The value is pingResponse, which is the ping request name plus the Response suffix.
	 */
	static public final String ELEM_RSP_PINGCONTENTMANAGER		= "pingResponse";
	static public final String ELEM_PINGRESPONSEDELAY			= "delay";

	// Appends xmlns:prefix="uri"
	static public void addXMLNSAttr( StringBuffer buf, XMLNamespace ns ) {
		// Appends no leading space, so the caller must already have written one after the element
		// name or the previous attribute. The URI and prefix go in as they are, without escaping.
		// With NS_CM_1 it writes xmlns:cm1= followed by the quoted content-manager URI.
		buf.append( "xmlns:" );
		buf.append( ns.getPrefix() );
		buf.append( "=\"" );
		buf.append( ns.getUri() );
		buf.append( "\"" );
	}

	// Appends xsi:type="prefix:type"
	static public void addXSITypeAttr( StringBuffer buf, XMLNamespace ns, String type ) {
		// Always writes the xsi prefix, whatever ns is, so xsi must be declared where the
		// attribute lands; the prebuilt envelope declares it. ns supplies only the prefix of the
		// value: addXSITypeAttr(buf, NS_XMLSCHEMA, TYPE_INT) appends xsi:type="xsd:int". Like
		// addXMLNSAttr, it writes no leading space.
		buf.append( NS_XMLSCHEMAINSTANCE.getPrefix() );
		buf.append( ":type=\"" );
		buf.append( ns.getPrefix() );
		buf.append( ":" );
		buf.append( type );
		buf.append( "\"" );
	}

} // class CMSOAPConstants
