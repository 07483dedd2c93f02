/*
 * Collects the fixed strings and numbers shared across the content manager. These cover XML
 * fragments for property lists, queries and credentials; action, axis, predicate and comparison
 * codes; configuration parameter names and their defaults; resource paths; capability and
 * component names; and request and session IDs for internal jobs. The only logic is the table of
 * predicate-expression functions. Each FunctionDef records a function's name, numeric ID, return
 * type, argument types and flags, and two name-ordered arrays let findPredicateFunction and
 * findNodeSetFunction look a definition up by name with a binary search. The static initializer
 * sorts both arrays and computes the URL-encoded cookie delimiter; the lookups depend on that sort
 * having run.
 */
package com.norbevia.cm.constants;

import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Holds only static members, so nothing is kept per instance. Most String fields are compile-time
 * constants, which the compiler inlines into every class that reads them, so changing a value here
 * means recompiling those classes too. The arrays, the FunctionDef objects, ueCOOKIE_DELIMITER,
 * NEW_LINE_SEPERATOR and the null ACCMAN_INFO_DEFAULT are not inlined.
 */
public class CMConstants {

    /**
     * Both package prefixes end with a dot, so appending a simple class name gives a fully
     * qualified name: CLASS_REQ_BASE + "Foo" gives "com.norbevia.cm.request.Foo".
     */
    public static final String CLASS_REQ_BASE = "com.norbevia.cm.request.";
    public static final String CLASS_REQ_BASE_CM_1 = "com.norbevia.cm.request.contentManagerService.v1.";
    /**
     * A self-contained properties element that declares every namespace prefix it uses, so it can
     * be parsed on its own. Its SOAP array requests four property names in this order:
     * objectClass, searchPath, defaultName, capabilities. The array size inside the brackets is
     * left empty.
     */
    public static final String CAM_NS_Listprops = 
			"<properties " +
				"xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
				"xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
				"xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
				"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
				"xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[]\">" + 
			"<item xsi:type=\"cm:propEnum\">objectClass</item>" + 
			"<item xsi:type=\"cm:propEnum\">searchPath</item>" + 
			"<item xsi:type=\"cm:propEnum\">defaultName</item>" + 
			"<item xsi:type=\"cm:propEnum\">capabilities</item>" +
			"</properties>";
    // Query-related constants
    public static final String QUERY_PREAMBLE = "<bus:query>";
    /**
     * Each begin or start constant in this group pairs with an end constant that closes the same
     * element, and content goes between them by plain concatenation with no escaping. The bus:,
     * cm:, xsi:, xsd: and SOAP-ENC: prefixes used in these fragments are not declared in them, so
     * the document they are placed into must bind those prefixes.
     */
    public static final String SEARCH_BEGIN = "<search>";
    public static final String SEARCH_END = "</search>";
    /**
     * The array size is split out of the opening tag. A caller writes PROPERTIES_BEGIN, the item
     * count, PROPERTIES_BEGIN_END, then PROPERTY_BEGIN, a name and PROPERTY_END for each item, and
     * finally PROPERTIES_END. For the two names searchPath and defaultName the count written is 2,
     * giving arrayType='bus:propEnum[2]' followed by two item elements.
     */
    public static final String PROPERTIES_BEGIN = "<properties xsi:type='SOAP-ENC:Array' SOAP-ENC:arrayType='bus:propEnum[";
    public static final String PROPERTIES_BEGIN_END = "]'>";
    public static final String PROPERTY_BEGIN = "<item xsi:type='bus:propEnum'>";
    public static final String PROPERTY_END = "</item>";
    public static final String PROPERTIES_END = "</properties>";
    /**
     * skipObjects and maxObjects are typed xsd:integer, so the text placed between each begin and
     * end pair must be a whole number. For example, 20 gives <skipObjects
     * xsi:type="xsd:integer">20</skipObjects>.
     */
    public static final String OPTIONS_BEGIN = "<options xsi:type=\"cm:queryOptions\">";
    public static final String OPTIONS_END = "</options>";
    public static final String SKIPOBJECTS_BEGIN = "<skipObjects xsi:type=\"xsd:integer\">";
    public static final String SKIPOBJECTS_END = "</skipObjects>";
    public static final String MAXOBJECTS_BEGIN = "<maxObjects xsi:type=\"xsd:integer\">";
    public static final String MAXOBJECTS_END = "</maxObjects>";
    /**
     * Like PROPERTIES_BEGIN, the sort array type is split around its count: SORTBY_START1, the
     * number of sort items, then SORTBY_START2. Each item nests a propName and an order between
     * SORTBY_ITEM_START and SORTBY_ITEM_END, and SORTBY_END closes the array. A single sort on
     * defaultName therefore writes cm:sort[1] and then one item.
     */
    public static final String SORTBY_START1 = "<sortBy xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:sort[";
    public static final String SORTBY_START2 = "]\">";
    public static final String SORTBY_ITEM_START = "<item xsi:type=\"cm:sort\">";
    public static final String SORTBY_ITEM_END = "</item>";
    public static final String SORTBY_PROP_START = "<propName xsi:type=\"cm:propEnum\">";
    public static final String SORTBY_PROP_END = "</propName>";
    public static final String SORTBY_ORDER_START = "<order xsi:type=\"cm:orderEnum\">";
    public static final String SORTBY_ORDER_END = "</order>";
    public static final String SORTBY_END = "</sortBy>";
    public static final String QUERY_POSTAMBLE = "</bus:query>";
    /**
     * Uses the same namespace header as CAM_NS_Listprops but requests just one property,
     * searchPath.
     */
    public static final String NS_PROPLIST_SEARCHPATH = 
			"<properties " +
				"xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
				"xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
				"xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
				"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
				"xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[]\">" + 
				"<item xsi:type=\"cm:propEnum\">searchPath</item>" + 
			"</properties>";

	// Actions
	public static final String ACTN_READ = "read";
	public static final String ACTN_WRITE = "write";
	public static final String ACTN_POLICY = "setPolicy";
	public static final String ACTN_EXECUTE = "execute";
	public static final String ACTN_TRAVERSE = "traverse";
	/**
	 * Lists the five action names in the order read, write, setPolicy, execute, traverse. The
	 * array itself is mutable, so a change to one of its elements is seen by every reader of
	 * ALL_ACTIONS.
	 */
	public static final String[] ALL_ACTIONS = { ACTN_READ, ACTN_WRITE, ACTN_POLICY, ACTN_EXECUTE, ACTN_TRAVERSE };
	/*
	 * Axis types
	 */
	public static final String AXIS_STR_CHILD = "child";
	/**
	 * The axis names and the numeric AXIS_ codes below are separate sets, and this class defines
	 * no mapping between them. directChild and directDescendant have no numeric code, and
	 * AXIS_LINK and AXIS_REVLINK have no name.
	 */
	public static final String AXIS_STR_DIRECTCHILD = "directChild";
	public static final String AXIS_STR_DESCENDANT = "descendant";
    /**
     * Names must match exactly: the two -or-self names are hyphenated, while the others are single
     * camel-case words.
     */
    public static final String AXIS_STR_DESCENDANT_SELF = "descendant-or-self";
	public static final String AXIS_STR_DIRECTDESCENDANT = "directDescendant";
	public static final String AXIS_STR_PARENT = "parent";
	public static final String AXIS_STR_ANCESTOR = "ancestor";
	public static final String AXIS_STR_ANCESTOR_SELF = "ancestor-or-self";
	public static final String AXIS_STR_TRAVERSE = "traverse";

	/**
	 * The numeric axis codes are not contiguous. AXIS_UNDEFINED (99) lies well above every other
	 * code, so it cannot collide with a real axis.
	 */
	public static final int AXIS_CHILD = 1;
	public static final int AXIS_LINK = 5;
	public static final int AXIS_REVLINK = 6;
	public static final int AXIS_DESCENDANT = 7;
    public static final int AXIS_DESCENDANT_SELF = 8;
	public static final int AXIS_PARENT = 11;
	public static final int AXIS_ANCESTOR = 12;
	public static final int AXIS_TRAVERSE = 13;
	public static final int AXIS_ANCESTOR_SELF = 14;
	public static final int AXIS_UNDEFINED = 99;
	/*
	 * ids for predefined attributes that provide settings for the predicate expression support.
	 */
	public static final int PRED_ATTR_DEFAULTHANDLING = 0;
	/**
	 * These settings IDs run from 0 to 2. They are separate from the function IDs, which start at
	 * 10.
	 */
	public static final int PRED_ATTR_FORREFERENCEPROP = 1;
	public static final int PRED_ATTR_ALLOWNILSEARCH = 2;

	/*
	 * ids for predicate functions.
	 */
	public static final int FUNC_LAST = 10;
	/**
	 * Function IDs run from 10 to 36, one per constant, and each FunctionDef below carries one of
	 * them. The three expand*Members definitions all carry FUNC_EXPANDMEMBERS, so an ID alone
	 * cannot tell them apart and the lookups work by name instead.
	 */
	public static final int FUNC_POSITION = 11;
	public static final int FUNC_PERMISSION = 12;
	public static final int FUNC_CONTAINS = 13;
	public static final int FUNC_HASPROPERTY = 14;
	public static final int FUNC_CAMID = 15;
	public static final int FUNC_MEMBERSHIP = 16;
	public static final int FUNC_EXPANDMEMBERS = 17;
	public static final int FUNC_STARTSWITH = 18;
	public static final int FUNC_DATASRCSIGNON = 19;
	public static final int FUNC_ENDSWITH = 20;
	public static final int FUNC_DEFAULTOUTPUT = 21;
	public static final int FUNC_MATCHESIDENTITY = 22;
	public static final int FUNC_URLID = 23;
	public static final int FUNC_CONTAINSREFERENCES = 24;
	public static final int FUNC_ID = 25;
	public static final int FUNC_OWNEDBY = 26;
	public static final int FUNC_NOT = 27;
	public static final int FUNC_STOREID = 28;
	public static final int FUNC_IDENTITYOBJECTS = 29;
	public static final int FUNC_EXPANDREFERENCES = 30;
	public static final int FUNC_PASSPORTID = 31;
	public static final int FUNC_PERSONALDATASRCSIGNON = 32;
	public static final int FUNC_CAMINTERNAL = 33;
	public static final int FUNC_ISNULL = 34;
	public static final int FUNC_TENANTROOTS = 35;
	public static final int FUNC_DEFAULTREPOSITORYCONNECTION = 36;

	/*
	 * argument and return types of predicate functions; VARARGS and OPTIONAL are flags combined with a type.
	 */
	public static final int FUNC_ARGTYPE_NODESET = 1;
	/**
	 * A FunctionDef's return type is always one of these plain values. An entry of its argument
	 * array may be a plain value or a plain value OR'd with one of the flags below.
	 */
	public static final int FUNC_ARGTYPE_BOOLEAN = 2;
	public static final int FUNC_ARGTYPE_PROPERTY = 3;
	public static final int FUNC_ARGTYPE_INTEGER = 4;
	public static final int FUNC_ARGTYPE_STRING = 5;
	public static final int FUNC_ARGTYPE_DOUBLE = 6;
	public static final int FUNC_ARGTYPE_NODESET_OR_STRING = 7;
	public static final int FUNC_ARGTYPE_REFPROPERTY = 8;
	/**
	 * Plain types fit in the low byte that FUNC_ARGTYPE_MASK (255) keeps. VARARGS is bit 31 and
	 * OPTIONAL is bit 30, both outside the mask, so masking recovers the type: OPTIONAL | STRING =
	 * 1073741829, and 1073741829 & 255 = 5, which is STRING. Because VARARGS is the sign bit, any
	 * entry carrying it is negative.
	 */
	public static final int FUNC_ARGTYPE_VARARGS = -2147483648;
	public static final int FUNC_ARGTYPE_OPTIONAL = 1073741824;
	public static final int FUNC_ARGTYPE_MASK = 255;
	
	/**
	 * Every constructor is private, so only code inside CMConstants can create instances or
	 * subclasses; the anonymous subclasses for CAMID and storeID are built that way. The fields
	 * are set once in the constructor and never reassigned.
	 */
	public static class FunctionDef {
		private String name_;
		private int id_;
		private boolean supportedByCache_;
		private int returnType_;
		/**
		 * Null for the zero-argument functions last and position. Otherwise the array holds one
		 * entry per parameter position, and an entry may carry the OPTIONAL or VARARGS flag.
		 */
		private int[ ] argTypes_;
		private boolean internal_;
		/**
		 * True only for CAMID and storeID, the two definitions built with the seven-argument
		 * constructor.
		 */
		private boolean supportNonQueryOp;

		/**
		 * Stores the argument array reference as given, without copying it.
		 */
		private FunctionDef(String name, int id, int returnType, int[ ] argTypes, boolean internal, boolean supportedByCache, boolean supportNonQueryOperation) {
			name_ = name;
			id_ = id;
			supportedByCache_ = supportedByCache;
			returnType_ = returnType;
			argTypes_ = argTypes;
			internal_ = internal;
			this.supportNonQueryOp = supportNonQueryOperation;
		}

		/**
		 * Chains to the full constructor with supportNonQueryOp set to false.
		 */
		private FunctionDef(String name, int id, int returnType, int[ ] argTypes, boolean internal, boolean supportedByCache) {
			this(name, id, returnType, argTypes, internal, supportedByCache, false);
		}

		/**
		 * Chains with supportedByCache set to false, so a definition built with five arguments has
		 * both flags false.
		 */
		private FunctionDef(String name, int id, int returnType, int[ ] argTypes, boolean internal) {
			this(name, id, returnType, argTypes, internal, false);
		}

		public String getName() {
			return name_;
		}

		/**
		 * Not unique: expandMembers, expandSecurityMembers and expandDistributionMembers all
		 * return FUNC_EXPANDMEMBERS.
		 */
		public int getID() {
			return id_;
		}

		public int getReturnType() {
			return returnType_;
		}

		/**
		 * getCacheQueryForIPF produces CMStorePath containing new style query string with predicate expressed by the function and value passed to it instead of its default value. FUNC_CAMID and FUNC_STOREID override it.
		 * 
		 * @return transformed CMStorePath
		 */
		public CMStorePath getCacheQueryForIPF(CMStorePath path) {
			// Every definition except CAMID and storeID inherits this body, so callers get null
			// for all other functions and must handle that result.
			return null;
		}

		/**
		 * Returns the stored array itself, not a copy. For last and position it is null rather
		 * than empty, so callers need a null check before reading its length.
		 */
		public int[ ] getArgTypes() {
			return argTypes_;
		}

		/**
		 * True for last, permission, hasProperty, CAMID, storeID, dataSourceSignon,
		 * defaultRepositoryConnection, personalDataSourceSignon, defaultOutput and passportID.
		 * Every other definition gets false, either explicitly or through the constructor chain.
		 */
		public boolean supportedByCache() {
			return supportedByCache_;
		}

		/**
		 * True for matchesIdentity, containsReferences, ID, not, camInternal, isNull and
		 * tenantRoots, and false for every other definition.
		 */
		public boolean isInternal() {
			return internal_;
		}

		public boolean supportNonQueryOp()
		{
			return supportNonQueryOp;
		}
		
		/**
		 * Typed on Object so that one comparator can order FunctionDef elements during sorting and
		 * also compare an element with a String key during Arrays.binarySearch. A String operand
		 * supplies itself; any other operand is cast to FunctionDef and supplies name_, so a
		 * different type throws ClassCastException. Names compare with String.compareTo, which is
		 * case-sensitive and orders by UTF-16 code unit, so upper-case names such as CAMID, ID and
		 * URLID sort before every lower-case name.
		 */
		public static final Comparator<Object> COMPARATOR = new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {
				// Handles identical references, including two nulls, before getClass is reached. A
				// single null operand throws NullPointerException on the next line.
				if (lhs == rhs)
					return 0;
				// The test is for exactly String. Since String is final, this behaves like
				// instanceof for any non-null operand.
				String lhsStr = lhs.getClass() == String.class ? lhs.toString() : ((FunctionDef)lhs).name_;
				String rhsStr = rhs.getClass() == String.class ? rhs.toString() : ((FunctionDef)rhs).name_;
				return lhsStr.compareTo(rhsStr);
			}
			
		};
	}
	/**
	 * Arguments read as name, ID, return type, argument types, internal, supportedByCache and, for
	 * CAMID and storeID only, supportNonQueryOp; any trailing flag left out defaults to false.
	 * last takes no arguments, returns an integer and is supported by the cache.
	 */
	public static final FunctionDef FUNC_LAST_DEF = new FunctionDef("last", FUNC_LAST, FUNC_ARGTYPE_INTEGER, null, false, true);
	public static final FunctionDef FUNC_POSITION_DEF = new FunctionDef("position", FUNC_POSITION, FUNC_ARGTYPE_INTEGER, null, false);
	public static final FunctionDef FUNC_PERMISSION_DEF = new FunctionDef("permission", FUNC_PERMISSION, FUNC_ARGTYPE_BOOLEAN, new int[] { FUNC_ARGTYPE_STRING }, false, true);
	/**
	 * Takes a property and a string to look for. starts-with and ends-with below share this
	 * signature.
	 */
	public static final FunctionDef FUNC_CONTAINS_DEF = new FunctionDef("contains", FUNC_CONTAINS, FUNC_ARGTYPE_BOOLEAN, new int[] { FUNC_ARGTYPE_PROPERTY, FUNC_ARGTYPE_STRING }, false);
	public static final FunctionDef FUNC_HASPROPERTY_DEF = new FunctionDef("hasProperty", FUNC_HASPROPERTY, FUNC_ARGTYPE_BOOLEAN, new int[] { FUNC_ARGTYPE_STRING }, false, true);
	/**
	 * Overrides getCacheQueryForIPF to hand the query path to
	 * CMCAMIDHelper.getInternalPathFromCAMID instead of returning null. It also sets both
	 * supportedByCache and supportNonQueryOp.
	 */
	public static final FunctionDef FUNC_CAMID_DEF = new FunctionDef("CAMID", FUNC_CAMID, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_STRING }, false, true, true) {

		@Override
		public CMStorePath getCacheQueryForIPF(CMStorePath qPath) {
			return CMCAMIDHelper.getInternalPathFromCAMID(qPath);
		}
	};
	/**
	 * Its getCacheQueryForIPF returns the given path object unchanged, so the caller's query is
	 * used as is.
	 */
	public static final FunctionDef FUNC_STOREID_DEF = new FunctionDef("storeID", FUNC_STOREID, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_STRING }, false, true, true) {
		@Override
		public CMStorePath getCacheQueryForIPF(CMStorePath qPath) {
			return qPath;
		}
	};
	public static final FunctionDef FUNC_MEMBERSHIP_DEF = new FunctionDef("membership", FUNC_MEMBERSHIP, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_NODESET }, false);
	/**
	 * The second entry carries the OPTIONAL flag, so the signature accepts a node set with or
	 * without a following string. Masking that entry with FUNC_ARGTYPE_MASK gives STRING.
	 */
	public static final FunctionDef FUNC_EXPANDMEMBERS_DEF = new FunctionDef("expandMembers", FUNC_EXPANDMEMBERS, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_NODESET, FUNC_ARGTYPE_OPTIONAL | FUNC_ARGTYPE_STRING }, false);
	/**
	 * Shares both the ID and the signature of expandMembers; only the name differs, so
	 * findNodeSetFunction returns it as a separate entry. The next definition follows the same
	 * pattern.
	 */
	public static final FunctionDef FUNC_EXPANDSECURITYMEMBERS_DEF = new FunctionDef("expandSecurityMembers", FUNC_EXPANDMEMBERS/*same aplies*/, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_NODESET, FUNC_ARGTYPE_OPTIONAL | FUNC_ARGTYPE_STRING }, false);
	public static final FunctionDef FUNC_EXPANDDISTRIBUTIONMEMBERS_DEF = new FunctionDef("expandDistributionMembers", FUNC_EXPANDMEMBERS/*same aplies*/, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_NODESET, FUNC_ARGTYPE_OPTIONAL | FUNC_ARGTYPE_STRING }, false);
	public static final FunctionDef FUNC_STARTSWITH_DEF = new FunctionDef("starts-with", FUNC_STARTSWITH, FUNC_ARGTYPE_BOOLEAN, new int[] { FUNC_ARGTYPE_PROPERTY, FUNC_ARGTYPE_STRING }, false);
	public static final FunctionDef FUNC_ENDSWITH_DEF = new FunctionDef("ends-with", FUNC_ENDSWITH, FUNC_ARGTYPE_BOOLEAN, new int[] { FUNC_ARGTYPE_PROPERTY, FUNC_ARGTYPE_STRING }, false);
	/**
	 * Its single parameter has type NODESET_OR_STRING, so either kind of argument fits that one
	 * position.
	 */
	public static final FunctionDef FUNC_DATASRCSIGNON_DEF = new FunctionDef("dataSourceSignon", FUNC_DATASRCSIGNON, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_NODESET_OR_STRING }, false, true);
	public static final FunctionDef FUNC_DEFAULTREPOSITORYCONNECTION_DEF = new FunctionDef("defaultRepositoryConnection", FUNC_DEFAULTREPOSITORYCONNECTION, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_STRING }, false, true);
	public static final FunctionDef FUNC_PERSONALDATASRCSIGNON_DEF = new FunctionDef("personalDataSourceSignon", FUNC_PERSONALDATASRCSIGNON, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_STRING }, false, true);
	/**
	 * One required node set followed by three optional strings, so calls with one to four
	 * arguments fit this signature.
	 */
	public static final FunctionDef FUNC_DEFAULTOUTPUT_DEF = new FunctionDef("defaultOutput", FUNC_DEFAULTOUTPUT, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_NODESET, 
			FUNC_ARGTYPE_OPTIONAL | FUNC_ARGTYPE_STRING, FUNC_ARGTYPE_OPTIONAL | FUNC_ARGTYPE_STRING, 
			FUNC_ARGTYPE_OPTIONAL | FUNC_ARGTYPE_STRING }, false, true);
	public static final FunctionDef FUNC_URLID_DEF = new FunctionDef("URLID", FUNC_URLID, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_STRING }, false);
	public static final FunctionDef FUNC_OWNEDBY_DEF = new FunctionDef("ownedBy", FUNC_OWNEDBY, FUNC_ARGTYPE_BOOLEAN, new int[] { FUNC_ARGTYPE_NODESET }, false);
	public static final FunctionDef FUNC_IDENTITYOBJECTS_DEF = new FunctionDef("identityObjects", FUNC_IDENTITYOBJECTS, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_NODESET }, false, false);
	/**
	 * Its second parameter is a reference property (REFPROPERTY), unlike the plain PROPERTY
	 * arguments of contains and the string tests.
	 */
	public static final FunctionDef FUNC_EXPANDREFERENCES_DEF = new FunctionDef("expandReferences", FUNC_EXPANDREFERENCES, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_NODESET, FUNC_ARGTYPE_REFPROPERTY }, false, false);
	public static final FunctionDef FUNC_PASSPORTID_DEF = new FunctionDef("passportID", FUNC_PASSPORTID, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_STRING }, false, true);
	/**
	 * Internal, with a single property argument. The five-argument form leaves both
	 * supportedByCache and supportNonQueryOp false.
	 */
	public static final FunctionDef FUNC_MATCHESIDENTITY_DEF = new FunctionDef("matchesIdentity", FUNC_MATCHESIDENTITY, FUNC_ARGTYPE_BOOLEAN, new int[] { FUNC_ARGTYPE_PROPERTY }, true);
	/**
	 * The last entry carries VARARGS, so the node-set parameter may repeat. That entry is negative
	 * (Integer.MIN_VALUE | 1 = -2147483647), and masking it with 255 gives 1, which is NODESET.
	 */
	public static final FunctionDef FUNC_CONTAINSREFERENCES_DEF = new FunctionDef("containsReferences", FUNC_CONTAINSREFERENCES, FUNC_ARGTYPE_BOOLEAN, new int[] { FUNC_ARGTYPE_REFPROPERTY,
			FUNC_ARGTYPE_VARARGS | FUNC_ARGTYPE_NODESET }, true);
	/**
	 * Takes an integer and returns a node set; it is internal and not supported by the cache.
	 */
	public static final FunctionDef FUNC_ID_DEF = new FunctionDef("ID", FUNC_ID, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_INTEGER }, true);
	public static final FunctionDef FUNC_NOT_DEF = new FunctionDef("not", FUNC_NOT, FUNC_ARGTYPE_BOOLEAN, new int[] { FUNC_ARGTYPE_BOOLEAN }, true);
	public static final FunctionDef FUNC_CAMINTERNAL_DEF = new FunctionDef("camInternal", FUNC_CAMINTERNAL, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_STRING }, true);
	public static final FunctionDef FUNC_ISNULL_DEF = new FunctionDef("isNull", FUNC_ISNULL, FUNC_ARGTYPE_BOOLEAN, new int[] { FUNC_ARGTYPE_STRING }, true, false);
	/**
	 * Takes an integer followed by a string. It is internal and explicitly not supported by the
	 * cache.
	 */
	public static final FunctionDef FUNC_TENANTROOTS_DEF = new FunctionDef("tenantRoots", FUNC_TENANTROOTS, FUNC_ARGTYPE_NODESET, new int[] { FUNC_ARGTYPE_INTEGER, FUNC_ARGTYPE_STRING }, true, false);
	
	/**
	 * Holds the twelve definitions whose return type is boolean or integer. The static initializer
	 * sorts the array by name with COMPARATOR, and findPredicateFunction's binary search requires
	 * that order. Node-set functions such as CAMID are not in this array, so looking them up here
	 * returns null.
	 */
	public static final FunctionDef[ ] PREDICATE_FUNCTIONS = { FUNC_CONTAINS_DEF, FUNC_CONTAINSREFERENCES_DEF, FUNC_ENDSWITH_DEF, FUNC_HASPROPERTY_DEF, FUNC_ISNULL_DEF, FUNC_LAST_DEF, FUNC_MATCHESIDENTITY_DEF, FUNC_NOT_DEF,
			FUNC_OWNEDBY_DEF, FUNC_PERMISSION_DEF, FUNC_POSITION_DEF, FUNC_STARTSWITH_DEF };

	/**
	 * Finds a definition by exact, case-sensitive name. binarySearch compares array elements with
	 * the String key through COMPARATOR and returns a negative insertion point when the name is
	 * absent, which this method turns into null. For example, "not" finds FUNC_NOT_DEF, while
	 * "Not" and "CAMID" return null. A null name throws NullPointerException inside COMPARATOR.
	 */
	public static FunctionDef findPredicateFunction(String funcName)
	{
		int index = Arrays.binarySearch(PREDICATE_FUNCTIONS, funcName, FunctionDef.COMPARATOR);
		if ( index < 0 )
			return null;
		return PREDICATE_FUNCTIONS[index];
	}

	/**
	 * Holds seventeen definitions, all returning node sets. The declared order is not fully
	 * sorted: defaultRepositoryConnection is listed last but sorts between defaultOutput and
	 * expandDistributionMembers, because 'O' precedes 'R'. The static initializer's sort moves it
	 * into place before any search.
	 */
	public static final FunctionDef[ ] NODESET_FUNCTIONS = { /* Properties */
		FUNC_CAMID_DEF, FUNC_ID_DEF, FUNC_URLID_DEF,
		/* Internal Only */
		FUNC_CAMINTERNAL_DEF,
		FUNC_DATASRCSIGNON_DEF, FUNC_DEFAULTOUTPUT_DEF, FUNC_EXPANDDISTRIBUTIONMEMBERS_DEF, FUNC_EXPANDMEMBERS_DEF, FUNC_EXPANDREFERENCES_DEF,
		FUNC_EXPANDSECURITYMEMBERS_DEF, FUNC_IDENTITYOBJECTS_DEF, FUNC_MEMBERSHIP_DEF, FUNC_PASSPORTID_DEF,
		FUNC_PERSONALDATASRCSIGNON_DEF, FUNC_STOREID_DEF, FUNC_TENANTROOTS_DEF,
		FUNC_DEFAULTREPOSITORYCONNECTION_DEF, };

	/**
	 * Works like findPredicateFunction but over NODESET_FUNCTIONS. "storeID" returns
	 * FUNC_STOREID_DEF, while "storeid" returns null. The two arrays are searched separately and
	 * share no names, so each name is found by at most one of the two methods.
	 */
	public static FunctionDef findNodeSetFunction(String funcName)
	{
		int index = Arrays.binarySearch(NODESET_FUNCTIONS, funcName, FunctionDef.COMPARATOR);
		if ( index < 0 )
			return null;
		return NODESET_FUNCTIONS[index];
	}
	/*
	 * A selector to select all values (e.g. return all values of a multi-valued property). The value is "*" (also delivered via SELECTOR_ALL constant).
	 */
	public static final String SELECTOR_ALL = "*";
	/**
	 * Char form of SELECTOR_ALL, for tests on a single character while scanning text.
	 */
	public static final char SELECTOR_ALL_CHAR = '*';
	// Path-related constants
	public static final String STORE_ROOT = "/";
	/**
	 * STORE_ROOT and STORE_SEPARATOR hold the same text, so the root path is just one separator.
	 * The char constants below serve single-character tests while a path is scanned.
	 */
	public static final String STORE_SEPARATOR = "/";
	public static final char STORE_SEPARATOR_CHAR = '/';
	public static final char STORE_RELATIVE_CHAR = '.';
    public static final char STORE_CURRENTUSER_ROOT_CHAR = '~';
    public static final char STORE_COMPOUND_PATH_SEP_CHAR = '|';
    	// logical operation, AND or OR group of sub clauses
	public static final String EXPR_AND = "and";
	/**
	 * Operator words are lower case, and a case-sensitive comparison against them will not match
	 * "AND" or "OR".
	 */
	public static final String EXPR_OR = "or";
	
	// Important IDs
	public static final String ID_NORBEVIA_NAMESPACE = ":";
	/**
	 * ID_NORBEVIA_NAMESPACE is a single colon, and every role ID and CAMID_ user or group ID here
	 * begins with two colons, so each one starts with the namespace ID.
	 */
	public static final String ID_CMADMINISTRATOR_ROLE = "::System Administrators";
	public static final String ID_TENANT_ADMINISTRATORS_ROLE = "::Tenant Administrators";
	// Important paths
	public static final String PATH_USERTEMPLATE = "/account";
	// Important IDs (CAMID's)
	public static final String CAMID_ANONYMOUS_USER = "::Anonymous";
	public static final String CAMID_AUTHENTICATED_USERS = "::All Authenticated Users";
	public static final String CAMID_EVERYONE = "::Everyone";
	// Systemwide hardcoded constants
	// Search paths
	public static final String SEARCHPATH_CONFIGURATION = "/configuration";
	public static final String SEARCHPATH_DIRECTORY = "/directory";
	/**
	 * Each CAMID search path below starts with this text; the plain paths such as /configuration
	 * do not.
	 */
	public static final String SEARCHPATHSTART_CAMID = "CAMID(";
	/**
	 * Prefix shared by every CAMID search path in the built-in namespace. It is
	 * SEARCHPATHSTART_CAMID followed by a quote and ID_NORBEVIA_NAMESPACE.
	 */
	public static final String SEARCHPATHSTART_COGNOSNAMESPACE = "CAMID(\":";
	/**
	 * ID_NORBEVIA_NAMESPACE wrapped in CAMID("..."). The role, user and group paths below wrap the
	 * matching ID_ and CAMID_ constants in the same way.
	 */
	public static final String SEARCHPATH_COGNOSNAMESPACE = "CAMID(\":\")";
	/**
	 * The same CAMID expression as SEARCHPATH_COGNOSNAMESPACE, followed by a bracketed predicate
	 * that compares defaultName with a fixed literal.
	 */
	public static final String SEARCHPATH_COGNOSNAMESPACE_FULLPATH = "CAMID(\":\")[@defaultName='Cognos']";
	public static final String SEARCHPATH_SYSADMINS_ROLE = "CAMID(\"::System Administrators\")";
	public static final String SEARCHPATH_ANONYMOUS_USER = "CAMID(\"::Anonymous\")";
	public static final String SEARCHPATH_AUTHUSERS_GROUP = "CAMID(\"::All Authenticated Users\")";
	public static final String SEARCHPATH_EVERYONE_GROUP = "CAMID(\"::Everyone\")";
	// Old versions of CAMIDs
	public static final String OLDCAMID_NORBEVIA_NAMESPACE = "b882b4d5-be4d-47bf-98d6-f4111aabc0cb";
	/**
	 * Both older IDs are built as OLDCAMID_NORBEVIA_NAMESPACE, a colon, then a second fixed
	 * identifier, so each starts with the namespace ID and a colon.
	 */
	public static final String OLDCAMID_ANONYMOUS_USER = OLDCAMID_NORBEVIA_NAMESPACE + ":6003249c-1b6c-4196-8fc1-beed20edff8e";
	public static final String OLDCAMID_CMADMINISTRATOR_ROLE = OLDCAMID_NORBEVIA_NAMESPACE + ":4189e1bc-fe08-4c4e-badc-f3d1182141f2";
	/*
	 * search comparison options
	 */
	public static final int COMPARISON_EQUAL = 2;
	/**
	 * Each comparison has its own code from 1 to 6. The codes do not follow the listing order, so
	 * compare against the named constants rather than testing numeric ranges.
	 */
	public static final int COMPARISON_NOTEQUAL = 5;
	public static final int COMPARISON_LESSTHAN = 4;
	public static final int COMPARISON_LESSEQUAL = 6;
	public static final int COMPARISON_GREATERTHAN = 1;
	public static final int COMPARISON_GREATEREQUAL = 3;
	/*
	 * objectClass property values
	 */
	public static final String OBJCLASS_NAMESPACE = "namespace";
	/**
	 * objectClass values are case-sensitive strings. The security* values below form a separate
	 * group from these user, group, role and namespace values.
	 */
	public static final String OBJCLASS_USERACCOUNT = "userAccount";
	public static final String OBJCLASS_USERGROUP = "userGroup";
	public static final String OBJCLASS_USERROLE = "userRole";
	public static final String OBJCLASS_DISTRIBUTIONLIST = "distributionList";
	public static final String OBJCLASS_CONTACT = "contact";

	public static final String OBJCLASS_SECURITYACCOUNT = "securityAccount";
	public static final String OBJCLASS_SECURITYGROUP = "securityGroup";
	public static final String OBJCLASS_SECURITYROLE = "securityRole";
	public static final String OBJCLASS_SECURITYNAMESPACE = "securityNamespace";


	// STORE configuration outside the CAM Settings
	public static final String OBJPATH_CONTENT = "/content";
	// other static constants
	public static final String EMPTY_STRING = "";
	// CM specific config parameters
	public static final String PARM_DRIVER = "CMStoreDbDriver";
	/**
	 * PARM_ constants hold parameter names and *_DEFAULT constants hold default values. Every
	 * default is stored as a String, numbers and switches included, so callers must parse a
	 * default before using it as a number.
	 */
	public static final String PARM_CONNECT = "CMStoreDbConnect";
	public static final String DRIVER_DEFAULT = "sun.jdbc.odbc.JdbcOdbcDriver";
	public static final String PARM_USECACHE = "CMStoreUseCache";
	public static final String PARM_CRYPTOSTORECLASS = "CMCryptoStoreClass";
	public static final String PARM_CASTORECLASS = "CMCAStoreClass";
	public static final String PARM_DBCONNECTIONIDLETIMEOUT = "com.norbevia.cm.dbstore.IdleConnectionTimeout";
	public static final String PARM_MEMBERSHIPCACHESIZE = "CMMembershipCacheSize";
	public static final String PARM_MAXREQUESTS = "CMMaxRequests";
	public static final String PARM_REQUESTMAXIDLETIME = "CMRequestMaxIdleTime";
	public static final String PARM_MAXSERVERERRORS = "CMMaxServerErrors";
	public static final String PARM_MAXUNEXPECTEDERRORS = "CMMaxUnexpectedErrors";
	public static final String PARM_TEMPFILECACHESIZE = "CMTempFileCacheSize";
	public static final String PARM_POLICYCACHESIZE = "CMPolicyCacheSize";
    public static final String PARM_POLICYCACHEMAXBYTES = "CMPolicyCacheMaxBytes";
    public static final String PARM_USERCAPABILITYPOLICIESCACHESIZE = "CMUserCapabilityPoliciesCacheSize";
    public static final String PARM_USERCAPABILITYPOLICIESCACHEMAXBYTES = "CMUserCapabilityPoliciesCacheMaxBytes";
	public static final String PARM_ASYNCDATAREAD_ENABLED = "CMAsyncDataReadEnabled";
	public static final String PARM_ASYNCDATAREAD_MAXTHREADS = "CMAsyncDataReadMaxThreads";
	public static final String PARM_ASYNCDATAREAD_MAXTIDLEHREADS = "CMAsyncDataReadMaxIdleThreads";
	public static final String PARM_DEBUGMAXPINGS = "CMDebugMaxPings";
	public static final String PARM_DUMPSTATUSINGET = "CMDumpStatusInGet";
	public static final String PARM_INITSTOREDIR = "CMStoreInitDir";
	public static final String PARM_CMPDFATTACHMENTMIMELINE = "CMPDFAttachmentMIMELine";

	public static final String PARM_DB_USER = "CMStoreDbUser";
	public static final String PARM_DB_PASSWORD = "CMStoreDbPassword";

	public static final String PARM_CMCACHEDLL = "CMCacheLib";

	public static final String CMCACHEDLL_DEFAULT = "CMCacheLib";
	
	public static final String PARM_USEACCMAN = "CMUseAccMan";	
	/**
	 * Switch defaults are the strings "0" and "1"; USEACCMAN_DEFAULT and CHECKPOLICIES_DEFAULT are
	 * "0", and ENABLE_AUTH_DEFAULT below is "1". COGNOSENCRYPTTEMPFILES_DEFAULT uses "false"
	 * instead.
	 */
	public static final String USEACCMAN_DEFAULT = "0";

	public static final String PARM_CHECKPOLICIES = "CMCheckPolicies";
	public static final String CHECKPOLICIES_DEFAULT = "0";
	
	public static final String PARM_CMACCMANDLL = "CMAccManLib";
	public static final String CMACCMANDLL_DEFAULT = "CAM_AAA_JNI";
	
	public static final String CMCRYPTODLL_DEFAULT = "CAM_Crypto_JNI";
	
	public static final String PARM_CMACCMANINITFILE = "CMAccManInitializeFile";
	public static final String CMACCMANINITFILE_DEFAULT = "CAM_AAA_Initialize.xml";
	
	public static final String PARM_CMACCMANCONFIGFILE = "CMAccManConfigFile";
	public static final String CMACCMANCONFIGFILE_DEFAULT = "CAM_AAA_Config.xml";
	
	/**
	 * The only default in this class that is null, so a caller reading it gets no text and must
	 * test for null before using it as a String.
	 */
	public static final String ACCMAN_INFO_DEFAULT = null;
	
	public static final String IPF_CONFIGFILE_DEFAULT = "baseconfig.xml";
	
	public static final String PARM_CMRESPONSEBUFFER = "CMResponseBufferSize";
	/**
	 * Stored as text, so Integer.parseInt(CMRESPONSEBUFFER_DEFAULT) is needed to get the number
	 * 8192.
	 */
	public static final String CMRESPONSEBUFFER_DEFAULT = "8192";
	public static final String PARM_CMTEMPFILEPREFIX = "CMTempFilePrefix";
	public static final String CMTEMPFILEPREFIX_DEFAULT = "CM_";
	public static final String PARM_CMTEMPFILEDIRECTORY = "CMTempFileDirectory";
	public static final String CMTEMPFILEDIRECTORY_DEFAULT = "cm";
	public static final String PARM_COGNOSTEMPFILEDIRECTORY = "temp";
	/**
	 * A relative path, resolved against whatever base directory the code that reads it applies.
	 */
	public static final String COGNOSTEMPFILEDIRECTORY_DEFAULT = "../temp";
	public static final String PARM_COGNOSENCRYPTTEMPFILES = "encryptTemporaryFiles";
	public static final String COGNOSENCRYPTTEMPFILES_DEFAULT = "false";

	public static final String PARM_POSTINITACTIONS = "POSTINITACTIONS";
	public static final String PARM_PRECACHEINITACTIONS = "PRECACHEINITACTIONS";
	public static final String PARM_CMUPGRADESCRIPT = "CMUPGRADESCRIPT";
	public static final String PARM_INTERNAL_DISPATCHER = "internalDispatcher";
	public static final String PARM_EXTERNAL_DISPATCHER = "externalDispatcher";
	public static final String PARM_CONTENTMANAGERS = "contentManagers";
	public static final String PARM_LOCALCMURL = "localCMURL";
	public static final String PARM_SERVERLOCALE = "serverLocale";
	public static final String PARM_PRODUCTLOCALEMAP = "productLocaleMap";
	public static final String PARM_CONTENTLOCALEMAP = "contentLocaleMap";
	public static final String PARM_NORMALIZATIONLOCALEMAP = "normalizationLocaleMap";
	public static final String PARM_SUPPORTEDCONTENTLOCALES = "supportedContentLocales";
	public static final String PARM_SUPPORTEDPRODUCTLOCALES = "supportedProductLocales";
	public static final String PARM_SERVERTIMEZONEID = "serverTimeZoneID";
	public static final String PARM_SERVERTIMEZONE = "serverTimeZone";
	public static final String PARM_SUPPORTEDCURRENCIES = "supportedCurrencies";
	public static final String PARM_SUPPORTEDFONTS = "supportedFonts";
	public static final String PARM_FORMATSPECIFICATIONLOCATION = "formatSpecificationLocation";
	public static final String PARM_DEFAULTFONT = "defaultFont";
	public static final String PARM_ARCHIVEROOT = "archiveLocationFileSchemeRoot";
	public static final String PARM_ALIASROOTS = "aliasRoots";
	public static final String PARM_COOKIEDOMAIN = "cookieDomain";
	public static final String PARM_COOKIEPATH = "cookiePath";
	public static final String PARM_COOKIESECURE = "cookieSecure";
	public static final String PARM_DEPLOYMENTPATH = "deploymentPath";
	public static final String PARM_HEADERCONTENT = "HeaderContent";
	public static final String PARM_EMAILENCODING = "emailEncoding";
	public static final String PARM_WINDOWS_REPOSITORY_URI = "windowsRepositoryURI";
	public static final String PARM_UNIX_REPOSITORY_URI = "unixRepositoryURI";
	public static final String PARM_ENABLE_AUTH = "CMEnableAuthenticateMethod";
	public static final String ENABLE_AUTH_DEFAULT = "1";
	public static final String PARM_ALLOW_NOAUTH = "CMAllowUnauthenticatedRequests";
	public static final String ALLOW_NOAUTH_DEFAULT = "0";
	public static final String PARM_ENABLE_LOCKWAIT = "CMEnableLockWait";
	public static final String PARM_ENABLE_SYSTEMSTATEREQ = "CMEnableSystemStateReq";
	public static final String PARM_SYSTEMSTATEREQAUTH = "CMSystemStateReqAuth";
	public static final String PARM_ENABLE_CMPERFREQ = "CMEnableCMPerfReq";
	public static final String PARM_CMPERFREQAUTH = "CMPerfReqAuth";
	public static final String PARM_ENABLE_GLOBALUSERCAPABILITIES = "CMEnableGlobalUserCapabilities";
	public static final String PARM_CLEAN_OBSOLETE_NAMESPACES = "CleanObsoleteNamespaces";
	public static final String PARM_CLEARUSERS = "CMClearUsers";
	public static final String PARM_AXISVALIDATION_DISABLED = "disable";
	public static final String PARM_AXISVALIDATION_LOGGING = "log";
	public static final String PARM_AXISVALIDATION_FAULT = "fault";
	public static final String PARM_AXISVALIDATION_USECLIENT = "client";
	public final static String CONFIGURATION_ADVANCED_PROPERTIES = "advancedProperties";
	public final static String CONFIGURATION_ADVANCED_PROPERTIES_PARAMETER = "parameter";
	public final static String CONFIGURATION_ADVANCED_PROPERTIES_VALUE = "value";
	public final static String CONFIGURATION_ADVANCED_PROPERTIES_PARAMETER_NAME = "name";
	/**
	 * A startsWith test on "CM_" does not match "CMSCRIPT_" names, because their third characters
	 * differ ('_' against 'S'). The CM_ property names below, including
	 * PER_TENANT_NAME_UNIQUENESS, all start with "CM_", while the INDEXING_ names do not.
	 */
	public final static String CONFIGURATION_ADVANCED_PROPERTIES_CM_PREFIX = "CM_";
	public final static String CONFIGURATION_ADVANCED_PROPERTIES_CMSCRIPT_PREFIX = "CMSCRIPT_";

	public final static String CONFIGURATION_ADVANCED_PROPERTY_VALIDATE_ARCHIVE_ROOT = "CM_VALIDATE_ARCHIVE_ROOT";
	public final static String CONFIGURATION_ADVANCED_PROPERTY_MAX_CONNECTION_ATTEMPTS = "CM_MAX_CONNECTION_ATTEMPTS";
	public final static String CONFIGURATION_ADVANCED_PROPERTY_CONNECTION_ATTEMPT_INTERVAL = "CM_CONNECTION_ATTEMPT_INTERVAL";

	public final static String CONFIGURATION_ADVANCED_PROPERTY_SSL_URL = "CM_SSL_URL";

	public final static String INDEXING_MAX_BATCH_SIZE_NUMBER_OBJECTS = "INDEXING_MAX_BATCH_SIZE_NUMBER_OBJECTS";
	public final static String INDEXING_MAX_BATCH_SIZE_MB = "INDEXING_MAX_BATCH_SIZE_MB";
	public final static String INDEXING_BATCH_SIZE_PER_CLASS = "INDEXING_BATCH_SIZE_PER_CLASS";

	public final static String CONFIGURATION_ADVANCED_PROPERTY_DISABLE_DATASET_PLUGIN = "CM_DISABLE_DATASET_PLUGIN";
    public final static String PER_TENANT_NAME_UNIQUENESS = "CM_PER_TENANT_NAME_UNIQUENESS";
	
	/**
	 * Text defaults for the two CM_ connection properties above. Both values must be parsed before
	 * numeric use.
	 */
	public final static String CONFIGURATION_ADVANCED_PROPERTY_MAX_CONNECTION_ATTEMPTS_DEFAULT = "1";
	public final static String CONFIGURATION_ADVANCED_PROPERTY_CONNECTION_ATTEMPT_INTERVAL_DEFAULT = "30";

	/*
	 * locale handling
	 */
	public static final String DEFAULT_LANGUAGE = "en";
	public static final String DEFAULT_COUNTRY = "";
	public static final String CLASS_MESSAGE_RESOURCE = "cmmsgs";
	public static final String CLASS_MESSAGE_RESOURCE_INIT = "cmmsgsRL";
	// CM specific config parameters
	public static final String PARM_NAME_ADMINROLE = "CMNameOfAdminstratorsRole";

	// recording of requests
	public static final String PARM_RECORDREQUEST_FILE = "CMRecordRequestsFile";
	public static final String PARM_RECORDREQUEST_USERONLY = "CMRecordUserRequestsOnly";

	// CM XML definitions
	public static final String ELEM_CONFIG_CONFIGURATION = "configuration";
	/**
	 * Element names are matched exactly, including case, against the configuration XML.
	 */
	public static final String ELEM_CONFIG_VALUE = "value";
	public static final String ELEM_CONFIG_CLASS = "class";
	public static final String ELEM_CONFIG_SERVER = "server";
	public static final String ELEM_CONFIG_DATABASENAME = "databaseName";
	public static final String ELEM_CONFIG_INSTANCE = "instance";

	public static final String ELEM_CONFIG_USER = "user";
	public static final String ELEM_CONFIG_USERNAME = "username";
	public static final String ELEM_CONFIG_PASSWORD = "password";
	public static final String ELEM_CONFIG_CREDENTIAL = "credential";
	public static final String ELEM_CONFIG_REPORTOUTPUT = "outputCMReportToFile";
	public static final String ELEM_CONFIG_EDITION = "edition";
	public static final String ELEM_HDRSESSION = "hdrSession";
	public static final String ELEM_CONFIG_MIGRATE_CONTENT_TO_REPOSITORY = "migrateContentToRepository";

	public static final String ELEM_CONFIG_INSTANCES = "instances";
	public static final String ELEM_CONFIG_NAME = "name";
	public static final String ELEM_CONFIG_ITEM = "item";
	public static final String ELEM_CONFIG_FILESTORE = "eos";
	public static final String ELEM_CONFIG_ENCRYPTENABLED = "SSLencryptionEnabled";

	public static final String ELEM_CONFIG_DATABASE = "database";
	public static final String ELEM_CONFIG_PARAMETER = "parameter";
	public static final String ELEM_CONFIG_FILE_STORE_URI = "fileStoreURI";
	public static final String ELEM_CONFIG_WIN_URI = "winURI";
	public static final String ELEM_CONFIG_UNIX_URI = "unixURI";

	/*
	 * Database definitions
	 */
	public static final String PROP_DBPROVIDERS = "CMDatabaseProviders";
	/**
	 * PROP_DBPROVIDERS and PROP_DB_USER_OPTIONAL both begin with this prefix, so a startsWith test
	 * on it also matches those two names.
	 */
	public static final String PROP_PROVIDER_PREFIX = "CMDatabase";
	public static final String PROP_DB_USER_OPTIONAL= "CMDatabaseUserOptional";

	public static final String DB_CONFIGSERVERDEFAULT = "(local)";
	public static final String DB_CONFIGSERVERLOCAL = "localhost";
	public static final String DB_CMD_CONNECT = "connect";

	public static final String PROP_NAME_PREFIX = "h_CM_";

	// localization preference IDs
	public static final String PREF_CONTENTLOCALE = "contentLocale";
	public static final String PREF_PRODUCTLOCALE = "productLocale";
	// environment vars
	public static final String ENVVAR_HTTP_ACCEPT_LANGUAGE = "HTTP_ACCEPT_LANGUAGE";
	public static final String ENVVAR_FORMAT = "format";
	public static final String ENVVAR_TIMEZONEID = "timeZoneID";
	// session env vars
	public static final String SESSION_ENVIRONMENTVARS = "environmentVars";

	// cookies
	public final static String COOKIE_ANONYMOUS_MAXAGE = "31536000";
	public final static String COOKIE_DELETE_MAXAGE = "-1"; // this will drop the session cookies 
	public final static String COOKIE_DEFAULT_MAXAGE = "0"; // this sets the age to zero---this will force the client to not store the cookie.
	public final static String CRN_COOKIE_NAME = "CRN";
	/**
	 * The raw delimiter; its URL-encoded form is ueCOOKIE_DELIMITER.
	 */
	public static final String COOKIE_DELIMITER = "&";
	/**
	 * A blank final assigned once in the static initializer to URLEncoder.encode("&", "UTF-8"),
	 * which is "%26". Being assigned at run time, it is not a compile-time constant and is read
	 * from this class on each use.
	 */
	public static final String ueCOOKIE_DELIMITER;
    public static final String GLOBALCAPABILITIES_COOKIE_NAME = "userCapabilities";
	// archives
	public static final String ARCHIVE_FILEEXTENSION = ".zip";
	public static final String ARCHIVEENCRYPT_FILEEXTENSION = "Encrypt"; // used in conjuction with ARCHIVE_FILEEXTENSION to create encrypted archives
	public static final String ARCHIVE_DATA_PREFIX = "data/";
	// files and folders
	public static final String FILE_DEPLOYMENTFOLDER = "../deployment";
	public static final String FILE_UPDATEINITIALCONTENTNAMESSCRIPT = "CMUpdateInitialContentNames.xml";
	public static final String FILE_UPGRADELOG = "upgradeLog.xml";
	// deployments
	public static final String NAME_DEPLOYMENTDATASOURCE = "data source";
	public static final String NAME_DEPLOYMENTNAMESPACE = "namespace";
	public static final String NAME_DEPLOYMENTRECIPIENTS = "recipients";
	public static final String TYPE_CONFLICTRESOLUTIONENUM = "conflictResolutionEnum";
	// resources
	public static final String RESOURCE_ROOT = "/";
	/**
	 * Each directory constant ends with '/', so appending a name produces a full path. For
	 * example, RESOURCE_PLUGIN_ORDER resolves to "/WEB-INF/cm/plugins/config/pluginOrder.txt", and
	 * each nested path is built from the one above it.
	 */
	public static final String RESOURCE_WEBINF = RESOURCE_ROOT + "WEB-INF/";
	public static final String RESOURCE_CM = RESOURCE_WEBINF + "cm/";
	public static final String RESOURCE_CLASSES = RESOURCE_WEBINF + "classes/";
	public static final String RESOURCE_INIT_CONTENT = RESOURCE_CM + "initialContent/";
	public static final String RESOURCE_CMMETADATA = RESOURCE_CM + "cmMetadata.xml";
	public static final String RESOURCE_LANGUAGES = RESOURCE_CM + "languages.xml";
	public static final String RESOURCE_COUNTRIES = RESOURCE_CM + "countries.xml";
	public static final String RESOURCE_PLUGINS = RESOURCE_CM + "plugins/";
	public static final String RESOURCE_MAINTENANCE = RESOURCE_CM + "maintenance/";
	public static final String RESOURCE_PLUGINS_CONFIG = RESOURCE_PLUGINS + "config/";
	public static final String RESOURCE_PLUGIN_ORDER = RESOURCE_PLUGINS_CONFIG + "pluginOrder.txt";
	public static final String RESOURCE_SUBSCRIPTIONS = RESOURCE_CM + "subscriptions/";
	public static final String RESOURCE_REPOSITORIES = RESOURCE_WEBINF + "repositories/";
	public static final String RESOURCE_REPOSITORIES_CONFIG = RESOURCE_REPOSITORIES + "config/";
	public static final String RESOURCE_BACKGROUNDTASKS = RESOURCE_CM + "tasks/";
	public static final String RESOURCE_BACKGROUNDTASKS_CONFIG = RESOURCE_BACKGROUNDTASKS + "config/";
	public static final String RESOURCE_BACKGROUNDTASKS_MANAGER = RESOURCE_BACKGROUNDTASKS + "manager/";
	public static final String RESOURCE_BACKGROUNDTASKS_MANAGER_CONFIG = RESOURCE_BACKGROUNDTASKS_MANAGER + "tasksManager.xml";
	public static final String RESOURCE_BACKGROUNDTASKS_CONFIG_FILETYPE = ".xml";
	public static final String RESOURCE_QUEUES = RESOURCE_CM + "queues/";
	public static final String RESOURCE_QUEUES_CONFIG = RESOURCE_QUEUES + "config/";
	/**
	 * Resolves to "/WEB-INF/cm/queues/config/queueManager.xml".
	 */
	public static final String RESOURCE_QUEUE_MANAGER_CONFIG = RESOURCE_QUEUES_CONFIG + "queueManager.xml";

	// context
	public static final String DEFAULT_SESSIONCONTEXT = EMPTY_STRING;
	public static final String DEFAULT_REQUESTCONTEXT = EMPTY_STRING;
	public static final String DEFAULT_STEPCONTEXT = EMPTY_STRING;

	// ipf related values
	public static final String VERSION_DELIMITER = ".";
	// Initialization
	public static final String IPF_CM_COMPONENT_ID = "CM";
	/**
	 * Each internal job has a request ID and a session ID with the same stem and the suffixes _REQ
	 * and _SESS. Keep both constants in step when adding or renaming a job.
	 */
	public final static String REQID_INITIALIZATION = "Initialization_REQ";
	public final static String SESSID_INITIALIZATION = "Initialization_SESS";
	public final static String REQID_SHUTDOWN = "Termination_REQ";
	public final static String SESSID_SHUTDOWN = "Termination_SESS";
	public final static String REQID_SCHEDREPL="ScheduleReplication_REQ";
	public final static String SESSID_SCHEDREPL="ScheduleReplication_SESS";
    public final static String REQID_INDEXSYNC="IndexSynchronization_REQ";
    public final static String SESSID_INDEXSYNC="IndexSynchronization_SESS";
    public final static String REQID_DELSESS = "DeleteOldSessions_REQ";
	public final static String SESSID_DELSESS = "DeleteOldSessions_SESS";
    public final static String REQID_CMELECT = "Election_REQ";
    public final static String SESSID_CMELECT = "Election_SESS";
    public final static String REQID_NOTIFYCMISACTIVE = "NotifyCMIsActive_REQ";
    public final static String SESSID_NOTIFYCMISACTIVE = "NotifyCMIsActive_SESS";
    public final static String REQID_DELREF = "CleanDeletedObjects_REQ";
	public final static String SESSID_DELREF = "CleanDeletedObjects_SESS";
	public final static String REQID_DEPLPROGRESS = "DeploymentProgress_REQ";
	public final static String SESSID_DEPLPROGRESS = "DeploymentProgress_SESS";
	//credential constants ...
	public static final String ELEM_CREDENTIALS_ENCRYPTEDVALUE = "encryptedValue";
	public static final String ELEM_CREDENTIALS_PASSWORD = "password";
	public static final String ELEM_CREDENTIALS_USERNAME = "username";
	/**
	 * Wrapping a value gives "<credential><encryptedValue>" + value +
	 * "</encryptedValue></credential>". Concatenation does no escaping, so the inserted value must
	 * already be valid XML text; the password pair below works the same way.
	 */
	public static final String CREDENTIALS_XML_PREFIX = "<credential><encryptedValue>";
	public static final String CREDENTIALS_XML_SUFFIX = "</encryptedValue></credential>";
	public static final String CREDENTIALS_XML_PASSWORD_PREFIX = "<credential><password>";
	public static final String CREDENTIALS_XML_PASSWORD_SUFFIX = "</password></credential>";
	/**
	 * Java charset names are case-insensitive, so "utf-8" resolves to the same charset as "UTF-8".
	 */
	public static final String CREDENTIALS_XML_ENCODING = "utf-8";
	/**
	 * Capability names are case-sensitive strings. Trace them by value, not by constant name: for
	 * example, CAPABILITY_AGENT_STUDIO holds "canUseEventStudio".
	 */
	public static final String CAPABILITY_ADMIN_PORTAL = "canUseAdministrationPortal";
	public static final String CAPABILITY_QUERY_STUDIO = "canUseQueryStudio";
	public static final String CAPABILITY_REPORT_STUDIO = "canUseReportStudio";
	public static final String CAPABILITY_REPORT_VIEWER = "canUseNorbeviaViewer";
	public static final String CAPABILITY_USER_DEFINED_SQL = "canUseUserDefinedSQL";
	public static final String CAPABILITY_BURSTING = "canUseBursting";
	public static final String CAPABILITY_METRICS_MANAGER = "canUseMetricStudio";
	public static final String CAPABILITY_METRICS_MANAGER_ADMIN = "canUseMetricsManagerAdministration";
	public static final String CAPABILITY_METRICS_STUDIO_EDIT_VIEW = "canUseMetricStudioEditView";
	public static final String CAPABILITY_CONTENT_STORE_TOOL = "canUseContentStoreTool";
	public static final String CAPABILITY_AGENT_STUDIO = "canUseEventStudio";
	public static final String CAPABILITY_ANALYSIS_STUDIO = "canUseAnalysisStudio";
	public static final String CAPABILITY_POWERPLAY_STUDIO = "canUsePowerPlay";
	public static final String CAPABILITY_POWERPLAY_ADMINISTRATION = "canUsePowerPlayAdministration";
	public static final String CAPABILITY_SCHEDULING = "canUseScheduling";
	public static final String CAPABILITY_SCHEDULING_PRIORITY = "canUseSchedulingPriority";
	public static final String CAPABILITY_CONDITIONAL_SUBSCRIPTIONS = "canUseConditionalSubscriptions";
	public static final String CAPABILITY_DETAILED_ERRORS = "canReceiveDetailedErrors";
	public static final String CAPABILITY_PLANNING_CONTRIBUTOR = "canUsePlanningContributor";
	public static final String CAPABILITY_PLANNING_ADMINISTRATION = "canUsePlanningAdministration";
	public static final String CAPABILITY_CONTROLLER_STUDIO = "canUseControllerStudio";
	public static final String CAPABILITY_CONTROLLER_ADMINISTRATION = "canUseControllerAdministration";
	public static final String CAPABILITY_USERS_GROUPS_AND_ROLES_TOOL = "canUseUsersGroupsAndRolesTool";
	public static final String CAPABILITY_DATA_SOURCES_TOOL = "canUseDataSourcesTool";
	public static final String CAPABILITY_PRINTERS_TOOL = "canUsePrintersTool";
	public static final String CAPABILITY_DISTRIBUTION_LISTS_AND_CONTACTS_TOOL = "canUseDistributionListsAndContactsTool";
	public static final String CAPABILITY_INDEX_SEARCH = "canUseIndexSearch";
	public static final String CAPABILITY_CREATE_DELETE_REPORT_STUDIO  = "canUseReportStudioFileManagement";
	public static final String CAPABILITY_HTML_REPORT_STUDIO = "canUseHTML";
	public static final String CAPABILITY_RUN_WITH_OPTION = "canUseNorbeviaViewerRunWithOptions";
	public static final String CAPABILITY_POWERPLAY_IN_REPORT_STUDIO = "canOpenPowerPlayInReportStudio";
	public static final String CAPABILITY_POWERPLAY_IN_ANALYSIS_STUDIO = "canOpenPowerPlayInAnalysisStudio";
        public static final String CAPABILITY_CONTEXT_MENU = "canUseNorbeviaViewerContextMenu";
	public static final String CAPABILITY_SELECTION = "canUseNorbeviaViewerSelection";
	public static final String CAPABILITY_TOOLBAR = "canUseNorbeviaViewerToolbar";
	public static final String CAPABILITY_CAPABILITIES = "canUseCapabilitiesTool";
	public static final String CAPABILITY_PORTAL_ADMINISTRATION = "canUsePortalAdministrationTool";
	public static final String CAPABILITY_SERVER_ADMINISTRATION = "canUseServerAdministrationTool";
	public static final String CAPABILITY_MONITOR_ACTIVITY_TOOL = "canUseMonitorActivityTool";	
	public static final String CAPABILITY_SHOW_HIDDEN_OBJECTS_PREFERENCE = "canUseShowHiddenObjectsPreference";
	public static final String CAPABILITY_ADAPTIVE_ANALYTICS = "canUseAdaptiveAnalytics";
	public static final String CAPABILITY_ADAPTIVE_ANALYTICS_ADMINISTRATION = "canUseAdaptiveAnalyticsAdministration";
	public static final String CAPABILITY_DASHBOARD = "canUseDashboardViewer";
	public static final String CAPABILITY_EV_STUDIO = "canUseEV";
	public static final String CAPABILITY_STATISTICS = "canUseDescriptiveStatistics";
	public static final String CAPABILITY_PERSONAL_DATASOURCE_CREDENTIALS = "canUsePersonalDataSourceCredentials";
	public static final String CAPABILITY_UPDATE_REPOSITORY_RULES = "canUpdateRepositoryRules";
	public static final String CAPABILITY_USE_REPOSITORY = "canUseRepository";
	public static final String CAPABILITY_VIEW_CONTENT_IN_REPOSITORY = "canViewContentInRepository";
	public static final String CAPABILITY_CAN_USE_MY_DATA_SETS = "canUseMyDataSets";
    public static final String CAPABILITY_CAN_USE_MY_DATA_SETS_ADMINISTRATION = "canUseMyDataSetsAdministration";

	/*
	 * Components
	 */
	public final static String COMPONENT_QUERY_STUDIO = "queryStudio";
	/**
	 * As with the capabilities, go by the value: COMPONENT_AGENT_STUDIO holds "eventStudio" and
	 * COMPONENT_METRICS_MANAGER holds "metricStudio".
	 */
	public final static String COMPONENT_REPORT_STUDIO = "reportStudio";
	public final static String COMPONENT_METRICS_MANAGER = "metricStudio";
	public final static String COMPONENT_AGENT_STUDIO = "eventStudio";
	public final static String COMPONENT_ANALYSIS_STUDIO = "analysisStudio";
	public final static String COMPONENT_POWERPLAY_STUDIO = "powerPlayStudio";
	public final static String COMPONENT_PLANNING_CONTRIBUTOR = "planningContributor";
	public final static String COMPONENT_CONTROLLER_STUDIO = "controllerStudio";
	public final static String COMPONENT_INDEX_SEARCH_SERVICE = "indexSearchService";
	public final static String COMPONENT_MIGRATION_SERVICE = "migrationService";
	public final static String COMPONENT_ADAPTIVE_ANALYTICS = "adaptiveAnalytics";
	public final static String COMPONENT_DASHBOARD_VIEWER = "dashboardViewer";
	public final static String COMPONENT_STATISTICS_SERVICE = "statisticsService";
	public final static String COMPONENT_REPOSITORY_INTEGRATION = "repositoryIntegration";
    public static final String COMPONENT_MY_DATA_SETS = "myDataSets";
    
	public final static String OBJECT_TYPE_ACCOUNT = "ACCOUNT";
	public final static String OBJECT_TYPE_SESSION = "SESSION";

	public static final String PREFIX_FILE_SCHEME = "file://";

	public static final String SERVICE_CM = "contentManagerService";

	/*
	 * Cache 
	 */
	public static final String HASH_ALGORITHM = "SHA-256";
	public static final String POLICY_CACHE = "policyCache";
    public static final String USERCAPABILITYPOLICIES_CACHE = "userCapabilityPoliciesCache";

	/*
	 * Archive serialisation 
	 */
	public static final String ARCHIVAL_NOTIFICATION_PARAMETERS = "ArchivalNotificationParameters";
	/**
	 * Holds the same text, "CM", as IPF_CM_COMPONENT_ID.
	 */
	public static final String REPOSITORY_CONSUMER_NAME = "CM";
	static {
		// the lookup methods use binary search, so the function tables must be sorted by name
		Arrays.sort(PREDICATE_FUNCTIONS, FunctionDef.COMPARATOR);
		// Sorts in place the same arrays the public fields refer to. Static initializers run in
		// textual order, so both arrays are already filled when this block runs.
		Arrays.sort(NODESET_FUNCTIONS, FunctionDef.COMPARATOR);
		// URLEncoder.encode declares UnsupportedEncodingException, so the call must sit in a try
		// block. Rethrowing as CMRuntimeException leaves no normal path on which the blank final
		// stays unassigned, which the compiler requires.
		try {
			ueCOOKIE_DELIMITER = URLEncoder.encode(COOKIE_DELIMITER, "UTF-8"); // use UTF-8 since it is guaranteed to exist in the Java 2 Platform standard edition.
		} catch (UnsupportedEncodingException Ex) {
			throw new CMRuntimeException(Ex); // this should never be hit.
		}
	}
    /**
     * Declared after the static block, so it is initialized after that block runs and would still
     * be null if read inside it. The value is taken once from the line.separator system property
     * and depends on the running platform.
     */
    public static final String NEW_LINE_SEPERATOR = System.getProperty("line.separator");
}
