/*
 * Serves as the abstract base for content-store request handlers. It parses object XML from a
 * request into AddDef entries, checking and normalizing each property value along the way, and it
 * writes the SOAP reply as UTF-8 fragments. The reply goes to one of three sinks: a byte-array
 * stream, an optional secondary buffer, or a StringBuffer. runCommands drives one request. It
 * reads the parameters through the getParams hook, requests the gathered lock paths, clears the
 * membership cache if needed, and writes the reply wrapper around one doCommand call per entry in
 * requestsInfo_. init must run before any emit call because it creates the output stream and the
 * attachment list. Several things are static and shared by all handlers: the path factory, the
 * membership cache, the navigation target subproperty, and the set of classes excluded from
 * expiration-time updates.
 */
package com.norbevia.cm.server;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.multipart.ResponseAttachment;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertySets;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFactory;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.perfMonitor.PerfMeasure;
import com.norbevia.perfMonitor.PerfMonitor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cmutils.xml.XMLUtils;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import com.norbevia.cm.cam.azn.AznUtil;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringMapEntryArray;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMFaultDetailArray;
import com.norbevia.cm.properties.CMPropertyValue;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;
import com.norbevia.cm.properties.CMUncheckedArray;
import com.norbevia.cm.properties.CMUncheckedComplexScalor;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.CMStreamUtils;
import java.io.Reader;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreArrayXMLValue;
import com.norbevia.cm.dbstore.properties.CMDbStoreFaultDetailArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreNameValuePairArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreUncheckedArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreUncheckedComplexScalor;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.multitenancy.MultiTenancyUtils;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMRepositoryRuleArray;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.properties.MultilingualProperty;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMLocaleUtils;
import com.norbevia.cm.util.CMTrustedServiceUtil;
import com.norbevia.cmutils.date.DateUtils;
import java.util.Date;
import com.norbevia.CAM.AAAException;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreRepositoryRule;
import com.norbevia.cm.dbstore.properties.CMDbStoreRepositoryRuleArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRule;
import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRuleArray;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMIDBasedReferencesUtils;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.connectors.SDSConnector.SDSConnector;
import com.norbevia.cm.dbstore.properties.CMDbStoreDeploymentReferenceArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreNavigationPathArray;
import com.norbevia.cm.dbstore.properties.CMNamedReference;
import com.norbevia.cm.dbstore.properties.CMNamedReferenceArray;
import com.norbevia.cm.server.CMException.Parm;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.constants.PortalOptionEnum;
import com.norbevia.cm.properties.CMStringNameValuePair;
import com.norbevia.cm.server.profileSettings.SessionProfileSettings;
import com.norbevia.cm.store.ObjectClassMapping;
import com.norbevia.cm.util.CMSynchronizedLRUCache;
import com.norbevia.cm.util.RequestPasswordRemover;
import com.norbevia.cmutils.date.Duration;

/**
 * Subclasses supply validate and handle and override the hooks getParams, prepareLocks and
 * doCommand; the instance fields below hold per-request state, so one instance serves one request
 * at a time.
 */
public abstract class RequestHandler implements iRequestHandler
{
	/**
	 * Registered once by the first constructor that finds the static class set unset; each
	 * settings change then re-reads the list of classes that skip expiration-time updates.
	 */
	private class RequestHandlerAdvancedEttingsObserver implements AdvancedSettingsObserver
	{
		public RequestHandlerAdvancedEttingsObserver()
		{
		}

		public void updateSettings()
		{
			setAdvancedSettings();
		}

	}

	/**
	 * Incremented by an attachment's size each time addOnePropertyIntoAddDef adds a data
	 * attachment outside an import.
	 */
	private static final PerfMeasure PERF_OUTPUT_WRITES = PerfMonitor.getMeasure("com.norbevia.cm.Class.output.write",
				"The number of class output writes and their size",
				5);

	/**
	 * Flags read by validateObjectProperties and the validators it calls. storeIDSubstitutes maps
	 * an old store ID to its replacement; a store ID with no entry in the map is replaced by null.
	 */
	public static class ValidateOptions
	{
		public boolean failInvalidReferences;
		public boolean remove3dPartyReferences;
		public boolean postponeSecurityReferences;
		public boolean postponeIdBasedReferences;
		public boolean fromImport;
		public HashMap<String, String> storeIDSubstitutes;

	}

	/**
	 * Supplies request attachments, deletion of attachments, the header and session values; the
	 * methods that use it need it set first.
	 */
	public RequestManager manager = null;
	
	/**
	 * Filled by the getParams overrides; runCommands writes one item per entry for an array of
	 * requests, or uses entry 0 alone for a single request.
	 */
	public ArrayList<Object> requestsInfo_ = new ArrayList<Object>();
	/**
	 * Stays null until resetLockedPaths or getObjectIntoAddDef creates it.
	 * addObjectContextToLockPaths and validateBaseClassArrayProperty add to it, and LockPaths
	 * requests every entry in one call.
	 */
	public ArrayList<ICMStorePath> lockedPaths_ = null;
	/**
	 * Set true once LockPaths or LockObjectIDs has asked the lock manager for locks;
	 * resetLockedPaths sets it back to false.
	 */
	public boolean lockedPathsLocked_ = false;
	public boolean lockedNorbevia_ = false;
	public boolean bCheckPolicies, bUseAccMan;
	public String sExtraPermission_;
	public XMLElement xmlElement_; // The root XML element of the soap request.
	/**
	 * Set by parseForFirstDataElement to the root element, or to the first child of a requests
	 * wrapper when the root has one.
	 */
	public XMLElement didGetParmUsingXMLEl_;
	public int CMPerfRequestCommand_ = 0;
	/**
	 * Recomputed for each object read by getObjectIntoAddDef; true only when that object's class
	 * is HISTORY.
	 */
	public boolean onlyRunHistoryClass_;
	protected RequestParms requestParms_ = null;

	protected CMStore store_;
	protected ICMLockManager lockMgr_;
	protected TenantRegistry tenantRegistry;
	protected CMPropertySets propSets_;
	protected CMPropertySet propSet_;

	/**
	 * Created by init; reset releases each attachment and then empties the list.
	 */
	protected Vector<ResponseAttachment> Attachments;
	/**
	 * Set when a dispatcher, configuration or content manager service object is parsed while the
	 * manager runs standalone or self-started; runCommands then calls AdvancedSettings.update
	 * after writing the reply.
	 */
	private boolean updateAdvancedSettings_ = false;
	public String accManPassportID;
	/**
	 * Set to the octet-stream type when an attachment-capable base64 property is read, and cleared
	 * when a DATATYPE property is read. getObjectIntoAddDef consumes it and resets it for each
	 * object.
	 */
	private String dataType_ = null;
	/**
	 * Remembers the first options-type property of the current object so duplicates can be
	 * detected; getObjectIntoAddDef resets it after each object.
	 */
	private CMProperty optionsProperty_ = null;
	/**
	 * When set, and the secondary stream is off, emit appends text here instead of writing to the
	 * output stream.
	 */
	protected StringBuffer addBuffer_ = null;
	/**
	 * When true, every emit call writes into basSecondaryStream_, so part of a reply can be built
	 * aside and then kept or discarded.
	 */
	protected boolean bUseSecondaryStream_ = false;
	protected ByteArrayOutputStream basSecondaryStream_ = null;
	private long responseDelay_ = 0;
	/**
	 * Search path of the history object under which addHistoryDetailReqArgs creates entries;
	 * setHistoryPath sets it, and it is parsed on first use into spRunHistoryStorePath_.
	 */
	protected String spRunHistory_;
	protected CMStorePath spRunHistoryStorePath_ = null;
	protected String runnableObjSearchPath_ = null;
	protected CMStorePath runnableObjStorePath_ = null;
	/**
	 * getEventId reads the list stored under "runContext" and returns its last element.
	 */
	protected Map<String, Object> runOptions_;
	protected IConfiguration cmConfig_ = null;
	protected Request req_ = null;

	/**
	 * out wraps wri, which wraps oStream. emit(String) prints through out and flushes it.
	 * emit(byte[]) flushes out before writing to oStream directly. This keeps text and byte
	 * fragments in the order they were emitted.
	 */
	protected OutputStream oStream;
	protected int oStreamSize;
	protected PrintWriter out;
	protected OutputStreamWriter wri;

	/**
	 * CRLF line ending; baEOL below is its UTF-8 form so byte-level emit calls can write it
	 * without encoding on every call.
	 */
	protected static final String sEOL = "\r\n";

	/**
	 * Each string fragment below has a byte twin built with this method, so emit(byte[]) can write
	 * it without converting each time.
	 */
	protected static byte[] s2ba(String s)
	{
		return CMStringUtils.getUTF8BytesFromString(s);
	}

	protected static final byte[] baEOL = s2ba(sEOL);

	/**
	 * emitTabs writes a prefix of this 20-tab array; a tab is one UTF-8 byte, so the byte count
	 * equals the tab count, and nManyTabsCount caps the request at the array length.
	 */
	protected static final String sManyTabs = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
	protected static final int nManyTabsCount = 20;
	protected static final byte[] baManyTabs = s2ba(sManyTabs);

	protected static final String sSpace = " ";
	protected static final byte[] baSpace = s2ba(sSpace);
	protected static final String sZero = "0";
	protected static final byte[] baZero = s2ba(sZero);
	protected static final String sQuote = "\"";
	protected static final byte[] baQuote = s2ba(sQuote);
	protected static final String sQuote_GT = "\">";
	protected static final byte[] baQuote_GT = s2ba(sQuote_GT);
	protected static final String sEqualsQuote = "=\"";
	protected static final byte[] baEqualsQuote = s2ba(sEqualsQuote);
	protected static final String sLT = "<";
	protected static final byte[] baLT = s2ba(sLT);
	protected static final String sGT = ">";
	protected static final byte[] baGT = s2ba(sGT);
	protected static final String sLT_Slash = "</";
	protected static final byte[] baLT_Slash = s2ba(sLT_Slash);
	protected static final String sColon = ":";
	protected static final byte[] baColon = s2ba(sColon);
	protected static final String sOpenSquare = "[";
	protected static final byte[] baOpenSquare = s2ba(sOpenSquare);
	protected static final String sCloseSquare = "]";
	protected static final byte[] baCloseSquare = s2ba(sCloseSquare);
	protected static final String sGT_EOL = ">" + sEOL;
	protected static final byte[] baGT_EOL = s2ba(sGT_EOL);
	protected static final String sSlash_GT_EOL = "/" + sGT_EOL;
	protected static final byte[] baSlash_GT_EOL = s2ba(sSlash_GT_EOL);
	protected static final String sQuote_GT_EOL = "\"" + sGT_EOL;
	protected static final byte[] baQuote_GT_EOL = s2ba(sQuote_GT_EOL);
	/**
	 * Starts a namespace declaration; the caller appends the prefix, an equals-quote, the URI and
	 * a closing quote.
	 */
	protected static final String sPropNSDecl_Seg1 = " xmlns:";
	protected static final byte[] baPropNSDecl_Seg1 = s2ba(sPropNSDecl_Seg1);
	protected static final String sXSDNSDecl_Seg1 = " xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\"";

	protected static final byte[] baXSDNSDecl_Seg1 = s2ba(sXSDNSDecl_Seg1);

	/**
	 * emitArrayElement writes "<", the element name, this segment, the type prefix, ":", the type
	 * and "["; the count and sArrayElem_Seg2 close it. For name value, prefix cm, type x and size
	 * 3 the result is <value xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="cm:x[3]"> followed by
	 * CRLF.
	 */
	protected static final String sArrayElem_Seg1 = " xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"";
	protected static final byte[] baArrayElem_Seg1 = s2ba(sArrayElem_Seg1);
	protected static final String sArrayElem_Seg2 = sCloseSquare + sQuote_GT + sEOL;
	protected static final byte[] baArrayElem_Seg2 = s2ba(sArrayElem_Seg2);

	/**
	 * emitElementBegin writes "<name" plus this segment and "prefix:type", leaving the attribute
	 * quote open; the sElem, sElemLone or sElemSP segments then close the tag in different ways.
	 */
	protected static final String sElemBegin_Seg1 = " xsi:type=\"";
	protected static final byte[] baElemBegin_Seg1 = s2ba(sElemBegin_Seg1);

	/**
	 * Closes the open type attribute and the start tag, so text content can follow directly.
	 */
	protected static final String sElem_Seg1 = sQuote_GT;
	protected static final byte[] baElem_Seg1 = s2ba(sElem_Seg1);
	protected static final String sElem_Seg2 = sLT_Slash;
	protected static final byte[] baElem_Seg2 = s2ba(sElem_Seg2);
	/**
	 * Closes the type attribute and ends the element as empty, as in <item xsi:type="cm:t"/>.
	 */
	protected static final String sElemLone_Seg1 = sQuote + "/" + sGT;
	protected static final byte[] baElemLone_Seg1 = s2ba(sElemLone_Seg1);

	protected static final String sElemSP_Seg1 = sElemBegin_Seg1;
	protected static final byte[] baElemSP_Seg1 = s2ba(sElemSP_Seg1);
	/**
	 * Start-tag ending that also adds xml:space="preserve"; used for value types that carry XML or
	 * free text whose whitespace must be kept.
	 */
	protected static final String sElemSP_Seg2 = "\" xml:space=\"preserve\">";
	protected static final byte[] baElemSP_Seg2 = s2ba(sElemSP_Seg2);

	protected static final String sElemEnd_Seg1 = sLT_Slash;
	protected static final byte[] baElemEnd_Seg1 = s2ba(sElemEnd_Seg1);

	/**
	 * Completes "<name" into a self-closing nil element with a line break, as in <value
	 * xsi:nil="true"/>.
	 */
	protected static final String sElemNil_Seg1 = " xsi:nil=\"true\"" + sSlash_GT_EOL;
	protected static final byte[] baElemNil_Seg1 = s2ba(sElemNil_Seg1);

	/**
	 * Ends a start tag with the cm namespace declaration and a line break.
	 */
	protected static final String XML_CM_NAMESPACE_FRAGMENT1 = " xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">"
			+ sEOL;

	protected static final byte[] baXML_CM_NAMESPACE_FRAGMENT1 = s2ba(XML_CM_NAMESPACE_FRAGMENT1);
	/**
	 * Option xsi types whose value validateOptions treats as a search path to normalize, whatever
	 * the option's name is.
	 */
	private static final HashSet<String> resolvableOptionTypes_ = createResolvableOptionTypes();

	/**
	 * Option names whose value is normalized only when the name element's xsi type equals the
	 * mapped type; for example, "printer" must carry runOptionEnum.
	 */
	private static final HashMap<String, String> resolvableOptionNames_ = createResolvableOptionNames();

	/**
	 * Option name mapped to the name xsi types for which the value may point outside the accepted
	 * namespace; these are consulted only when remove3dPartyReferences is set. "bcc" and "cc"
	 * share one list.
	 */
	private static final HashMap<String, ArrayList<String>> resolvableOptionNSRef_ = createResolvableOptionNSRef();

	/**
	 * Class names for which updateExpirationTimeInTransaction does nothing. It is volatile and
	 * replaced as a whole by setAdvancedSettings, so a reader sees either the old set or the new
	 * one.
	 */
	private static volatile Set<String> NoExpirationTimeUpdateClasses = null;

	/**
	 * Cached by readNavigationPathArray the first time it finds a subproperty named "target"; it
	 * is static, so all handlers share the first value found.
	 */
	static CMProperty navigationPathTargetProperty_;

	/**
	 * Shared by all handlers; setCMStorePathFactory replaces it for every later call to
	 * createRetentionRulesExecutor.
	 */
	private static CMStorePathFactory pathFactory_ = new CMStorePathFactory();

	/**
	 * The constructor sets a default manager per handler; updateExpirationTimeInTransaction
	 * brackets its updater call with this manager.
	 */
	private IRequestTransactionManager transactionManager_;

	public static void setCMStorePathFactory(CMStorePathFactory pathFactory)
	{
		pathFactory_ = pathFactory;
	}

	public static CMStorePathFactory getCMStorePathFactory()
	{
		return pathFactory_;
	}

	/**
	 * Hook that lets subclasses name a different expiration-time property.
	 */
	protected CMProperty getExpirationTimeProperty()
	{
		return CMProperty.EXPIRATIONTIME;
	}

	public void setTransactionManager(IRequestTransactionManager transactionManager)
	{
		transactionManager_ = transactionManager;
	}

	public IRequestTransactionManager getTransactionManager()
	{
		return transactionManager_;
	}
	
	/**
	 * Builds the set behind resolvableOptionTypes_; it runs once, during static initialization.
	 */
	private static HashSet<String> createResolvableOptionTypes()
	{
		HashSet<String> resolvableOptionTypes = new HashSet<String>();
		resolvableOptionTypes.add("asynchOptionSearchPathSingleObject");
		resolvableOptionTypes.add("deliveryOptionSearchPathSingleObject");
		resolvableOptionTypes.add("deliveryOptionSearchPathMultipleObjectArray");
		resolvableOptionTypes.add("portalOptionSearchPathSingleObject");
		resolvableOptionTypes.add("contentTaskOptionSearchPathSingleObjectArray");
		resolvableOptionTypes.add("mobileOptionSearchPathMultipleObjectArray");
		resolvableOptionTypes.add("indexOptionSearchPathMultipleObjectArray");
		resolvableOptionTypes.add("powerPlay8OptionSearchPathSingleObject");
		return resolvableOptionTypes;
	}

	/**
	 * Builds the option-name to name-xsi-type map used by validateOptions.
	 */
	private final static HashMap<String, String> createResolvableOptionNames()
	{
		HashMap<String, String> resolvableOptionNames = new HashMap<String, String>();
		resolvableOptionNames.put("history", "runOptionEnum");
		resolvableOptionNames.put("metadataModel", "runOptionEnum");
		resolvableOptionNames.put("outputPageDefinition", "runOptionEnum");
		resolvableOptionNames.put("printer", "runOptionEnum");
		resolvableOptionNames.put("emailTo", "runOptionEnum");
		return resolvableOptionNames;
	}

	/**
	 * Builds the lists of enum types per option name; one list object is stored under both "bcc"
	 * and "cc".
	 */
	private static HashMap<String, ArrayList<String>> createResolvableOptionNSRef()
	{
		HashMap<String, ArrayList<String>> resolvableOptionNSRef = new HashMap<String, ArrayList<String>>();
		ArrayList<String> emailTo = new ArrayList<String>();
		emailTo.add("runOptionEnum");
		resolvableOptionNSRef.put("emailTo", emailTo);

		ArrayList<String> cc = new ArrayList<String>();
		cc.add("deliveryOptionEnum");
		resolvableOptionNSRef.put("bcc", cc);
		resolvableOptionNSRef.put("cc", cc);

		ArrayList<String> to = new ArrayList<String>();
		to.add("deliveryOptionEnum");
		to.add("mobileOptionEnum");
		resolvableOptionNSRef.put("to", to);
		
		ArrayList<String> securityReferencesContext = new ArrayList<String>();
		securityReferencesContext.add("contentTaskOptionEnum");
		resolvableOptionNSRef.put("securityReferencesContext", securityReferencesContext);
		
		return resolvableOptionNSRef;
	}

	/**
	 * The store must not be null, because its lock manager and tenant registry are read here.
	 * While the static class set is still null, the constructor loads it and registers the
	 * observer that keeps it current.
	 */
	public RequestHandler(CMStore store)
	{
		store_ = store;
		lockMgr_ = store_.getLockManager();
		tenantRegistry = store_.getTenantRegistry();
		accManPassportID = null;
		sExtraPermission_ = null;
		xmlElement_ = null;
		requestParms_ = new RequestParms();
		
		transactionManager_ = new RequestTransactionManager(store);
		if (NoExpirationTimeUpdateClasses == null)
		{
			setAdvancedSettings();
			AdvancedSettings.addObserver(new RequestHandlerAdvancedEttingsObserver());
		}

	}

	/**
	 * Must be called before any emit or attachment method; it replaces any earlier stream with a
	 * new, empty one.
	 */
	public void init()
	{
		setUpOutStream();
		Attachments = new Vector<ResponseAttachment>();
	}
	
	/**
	 * Hook that lets subclasses supply their own retention executor; the default uses the shared
	 * path factory and this handler's transaction manager.
	 */
	protected RetentionRulesExecutor createRetentionRulesExecutor(CMStore store)
	{
		return new RetentionRulesExecutor(store, getCMStorePathFactory(), getTransactionManager());
	}

	protected String getCMPrefixString()
	{
		return "cm";
	}

	protected String getBiBusNamespace()
	{
		return "http://developer.norbevia.com/schemas/bibus/3/";
	}

	/**
	 * Returns null here, so runCommands declares only the cm namespace; a subclass returning a URI
	 * adds a cm1 declaration too.
	 */
	protected String getCMS_V1Namespace()
	{
		return null;
	}

	protected long getResponseDelay()
	{
		return responseDelay_;
	}

	protected void setResponseDelay(long responseDelay)
	{
		this.responseDelay_ = responseDelay;
	}

	/**
	 * Creates the buffer on first use. Switching back to false keeps the bytes already buffered
	 * until writeOutSecondaryStream or clearSecondaryStream runs.
	 */
	protected void redirectToSecondaryStream(boolean useSecondaryStream)
	{
		if (useSecondaryStream && basSecondaryStream_ == null)
			basSecondaryStream_ = new ByteArrayOutputStream();
		bUseSecondaryStream_ = useSecondaryStream;

	}

	/**
	 * Appends the buffered bytes to oStream, then drops the buffer and returns output to the
	 * primary sink; nothing happens when no buffer exists.
	 */
	protected void writeOutSecondaryStream()
	{
		if (basSecondaryStream_ != null)
		{
			try
			{
				basSecondaryStream_.writeTo(oStream);
				basSecondaryStream_ = null;
				bUseSecondaryStream_ = false;
			} catch (IOException e)
			{
			}
		}
	}

	/**
	 * Discards buffered output without writing it and returns to the primary sink.
	 */
	protected void clearSecondaryStream()
	{
		basSecondaryStream_ = null;
		bUseSecondaryStream_ = false;
	}

	/**
	 * Decodes the buffered bytes as UTF-8 without clearing them; returns null when no buffer
	 * exists.
	 */
	protected String secondaryStreamToString()
	{
		String sRet = null;
		if (basSecondaryStream_ != null)
		{
			byte ba[] = basSecondaryStream_.toByteArray();
			try
			{
				sRet = new String(ba, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
			}
		}
		return sRet;
	}

	public void InitXML(XMLElement xmlElement)
	{
		xmlElement_ = xmlElement;
	}

	protected XMLElement getRootElement()
	{
		return xmlElement_;
	}

	public void prepareRequest(IConfiguration configuration, Request request) throws CMException {

	}


	/**
	 * Works out the object class a path targets. It tries the last step's class predicate first,
	 * then the first step's node-set function (ID 19 gives DATASOURCESIGNON, 21 gives OUTPUT),
	 * then the bare paths "~" (ACCOUNT) and "~~" (SESSION). A null, empty or union path yields
	 * null. For example, "~" with no predicate gives ACCOUNT.
	 */
	protected CMObjectClass getObjectClassForIPF(CMStoreXPath path)
	{
		CMObjectClass result = null;
		if (path != null && path.size() > 0 && path.isUnion() == false)
		{
			CMStoreXPathStep step = (CMStoreXPathStep) path.stepAt(path.size() - 1);
			if (step != null)
				result = step.classpredicate_;
			if (result == null)
			{
				CMConstants.FunctionDef function = path.stepAt(0).getNodeSetFunction();
				if (function != null)
				{
					switch (function.getID())
					{
					case 19:
						result = CMObjectClass.DATASOURCESIGNON;
						break;
					case 21:
						result = CMObjectClass.OUTPUT;
						break;
					}
				}
			}
			if (result == null)
			{
				String originalPath = path.getOriginalPath();
				if (originalPath.equals("~"))
				{
					result = CMObjectClass.ACCOUNT;
				} else if (originalPath.equals("~~"))
				{
					result = CMObjectClass.SESSION;
				}
			}

		}
		return result;
	}


	/**
	 * Needs InitXML to have set the root. When the root has a requests wrapper, the first child
	 * becomes the parameter element; with no children, the root itself stays selected.
	 */
	protected boolean parseForFirstDataElement() throws CMException
	{
		didGetParmUsingXMLEl_ = getRootElement();
		if (didGetParmUsingXMLEl_.isRequestsChild())
		{
			XMLElement xmlEl = didGetParmUsingXMLEl_.getSingleChildWithName("requests");
			List<XMLElement> itemList = xmlEl.getChildren();
			if (itemList != null)
			{
				ListIterator<XMLElement> iter = itemList.listIterator();
				if (iter.hasNext())
				{
					didGetParmUsingXMLEl_ = iter.next();
				}
			}
		}
		return didGetParmUsingXMLEl_ != null;
	}

	/**
	 * Starts a fresh in-memory reply. The PrintWriter auto-flushes only on println, so the emit
	 * methods flush it themselves. The UTF-8 charset is one every Java platform must support.
	 */
	protected void setUpOutStream()
	{
		oStream = new ByteArrayOutputStream();
		try
		{
			wri = new OutputStreamWriter(oStream, "utf-8");
			out = new PrintWriter(wri, true);
		} catch (UnsupportedEncodingException uee)
		{
		}
		oStreamSize = 0;
	}

	/**
	 * Counts only bytes already in oStream; text still held in the writer is not included until
	 * something flushes it.
	 */
	protected int getSoapStreamSize()
	{
		if (oStream instanceof ByteArrayOutputStream)
		{
			ByteArrayOutputStream baos = (ByteArrayOutputStream) oStream;
			return baos.size();
		}
		return 0;
	}

	CMIndications logs_ = null;
	 void setIndications(CMIndications inds)
	{
		logs_ = inds;	
	}

	

	/**
	 * Implemented by each handler to check the request before handle runs.
	 */
	public abstract void validate(IConfiguration configuration, Request request) throws CMException;

	/**
	 * Implemented by each handler to do the work and write the reply.
	 */
	public abstract boolean handle(IConfiguration configuration, Request request) throws CMException;

	/**
	 * Called once per request element by getParamsAll. runCommands reads requestsInfo_ afterwards,
	 * so the entries doCommand needs must be added here.
	 */
	public void getParams(XMLElement requestElement) throws CMException
	{
	}

	/**
	 * Returns null when no run options or no "runContext" list were supplied; otherwise it returns
	 * the last element of that list.
	 */
	public String getEventId()
	{
		if (null == runOptions_)
		{
			return null;
		}
		ArrayList<String> runContext = (ArrayList) runOptions_.get("runContext");
		if (null == runContext)
		{
			return null;
		}
		return runContext.get(runContext.size() - 1);
	}

	/**
	 * Set by getParamsAll when the root wraps several requests; runCommands then writes a returns
	 * array instead of a single reply.
	 */
	protected boolean isArrayOfRequests_ = false;

	/**
	 * Calls getParams for each child of a requests wrapper, or once for the root when there is no
	 * wrapper.
	 */
	protected void getParamsAll() throws CMException
	{
		XMLElement xmlEl = getRootElement();
		if (xmlEl.isRequestsChild())
		{
			isArrayOfRequests_ = true;
			xmlEl = xmlEl.getSingleChildWithName("requests");
			List<XMLElement> requestList = xmlEl.getChildren();
			Iterator<XMLElement> iter = requestList.iterator();
			XMLElement xmlElItem;
			while (iter.hasNext())
			{
				xmlElItem = iter.next();
				getParams(xmlElItem);
			}
		} else
		{
			getParams(xmlEl);
		}
	}

	/**
	 * Asks for all gathered paths in a single lock request; an empty or null list requests nothing
	 * and leaves the flag as it was.
	 */
	public void LockPaths() throws CMException
	{
		if (lockedPaths_ != null && lockedPaths_.size() > 0)
		{
			lockMgr_.requestLocks(lockedPaths_);
			lockedPathsLocked_ = true;
		}
	}

	/**
	 * Locks objects by ID, using the usage flag carried by the path the IDs were resolved from.
	 */
	protected void LockObjectIDs(ICMStorePath originalPath, int[] objIDsToLock) throws CMException
	{
		if (objIDsToLock != null && objIDsToLock.length > 0)
		{
			lockMgr_.requestLocksToObjects(objIDsToLock, originalPath.getLockManagerUsageFlag());
			lockedPathsLocked_ = true;
		}
	}

	/**
	 * Reuses the list when one exists so that references to it stay valid, and clears both lock
	 * flags.
	 */
	public void resetLockedPaths()
	{
		if (lockedPaths_ != null)
			lockedPaths_.clear();
		else
			lockedPaths_ = new ArrayList<ICMStorePath>();
		lockedPathsLocked_ = false;
		lockedNorbevia_ = false;
	}

	protected boolean runCommands(String commandElementName, String commandRspReplyName) throws CMException
	{
		boolean rc = false;

		// Parameters must be read first, because prepareLocks and the lock request work from the
		// paths they gather.
		getParamsAll();

		// Request required locks and clear membership cache.
		prepareLocks();
		LockPaths();
		// Clears the membership cache only if a group or role class was flagged while the
		// parameters were parsed.
		clearMembershipCache();

		out.print("\t<");
		out.print(getCMPrefixString());
		out.print(":");
		out.print(commandElementName);
		out.print(" xmlns:");
		out.print("cm");
		out.print("=\"");
		out.print(getBiBusNamespace());
		if (getCMS_V1Namespace() != null)
		{
			out.print("\"");

			out.print(" xmlns:");
			out.print("cm1");
			out.print("=\"");
			out.print(getCMS_V1Namespace());

		}

		out.print("\">" + sEOL);
		String sTab = "\t\t";

		if (isArrayOfRequests_)
		{
			// emitArrayElement flushes out before writing bytes, so this tab and the array tag
			// reach the stream in order. The tag is left open after "[" for the count.
			out.print(sTab);
			emitArrayElement("returns", "cm", commandRspReplyName);
			if (requestsInfo_.size() == 0)
			{
				// With no requests, the array is closed as an empty element: "0" then ]"/> and
				// CRLF, which yields arrayType="cm:R[0]"/>.
				String sZeroSquare = sZero + sCloseSquare + sQuote + sSlash_GT_EOL;
				out.print(sZeroSquare);
			} else
			{
				// With, for example, two requests, this writes 2]"> and then two item elements,
				// each wrapping the output of one doCommand call.
				out.print(Integer.toString(requestsInfo_.size()));
				out.print("]\">" + sEOL);
				for (int i = 0; i < requestsInfo_.size(); i++)
				{
					out.print(sTab + "\t");
					emitElement("item", "cm", commandRspReplyName);
					out.print(sEOL);
					// Only the result of the last doCommand call is returned for an array of
					// requests.
					rc = doCommand(requestsInfo_.get(i), sTab + "\t\t");
					out.print(sTab + "\t</");
					out.print("item");
					out.print(">" + sEOL);
				}
				out.print(sTab);
				out.print("</");
				out.print("returns");
				out.print(">" + sEOL);
			}
		} else
		{
			// A single request uses entry 0, so getParams must have added at least one entry.
			rc = doCommand(requestsInfo_.get(0), sTab);
		}

		out.print("\t</");
		out.print(getCMPrefixString());
		out.print(":");
		out.print(commandElementName);
		out.print(">");
		if (updateAdvancedSettings_)
		{
			// Runs after the reply is complete, so the settings refresh does not interrupt the
			// response.
			AdvancedSettings.update(null);
		}
		// Cleared a second time because doCommand may itself have modified group or role objects.
		clearMembershipCache();
		return rc;
	}

	/**
	 * Hook for subclasses to add paths to lockedPaths_ before LockPaths runs; the default adds
	 * nothing.
	 */
	protected void prepareLocks() throws CMException
	{
	}
	


	/**
	 * Per-request hook that writes one reply body at the given indent; the default writes nothing
	 * and returns false.
	 */
	protected boolean doCommand(Object requestInfoObj,String tabPrefix) throws CMException
	{
		return false;
	}

	protected void configurationModified(String searchPath,CMObjectClass objectClass) {
		requestParms_.configurationModified(searchPath,objectClass);
	}

	protected void postSuccessfulOperation() {
		requestParms_.postSuccessfulOperation();
	}

	/**
	 * Flushes pending writer text and returns a snapshot copy of the reply so far. Later writes
	 * are not visible through it, and it returns null when oStream is not a byte-array stream.
	 */
	protected InputStream getInputSOAPStream() {
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;

		out.flush();
		if (oStream instanceof ByteArrayOutputStream) {
			baos = (ByteArrayOutputStream) oStream;
			bais = new ByteArrayInputStream(baos.toByteArray());
		}
		return bais;
	}

	/**
	 * Drops the streams and releases every attachment; init must run again before anything is
	 * emitted.
	 */
	public void reset() {
            out = null;
            wri = null;
            oStream = null;
            for (int i = 0; i < Attachments.size(); ++i) {
                Attachments.get(i).release();
            }
            Attachments.clear();

	}

	protected int numAttachements() {
		return Attachments.size();
	}

	protected ResponseAttachment getAttachment(int i) {
		return Attachments.elementAt(i);
	}

	protected void clearAttachments() {
		Attachments.clear();
	}

	protected void emitArrayElement(String sElementName,String sArrayTypePrefix,String sArrayType) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(sElementName);
		byte[] baArrayTypePrefix = CMStringUtils.getUTF8BytesFromString(sArrayTypePrefix);
		byte[] baArrayType = CMStringUtils.getUTF8BytesFromString(sArrayType);

		emitArrayElement(baElementName,baArrayTypePrefix,baArrayType);
	}

	protected void emitArrayElement(byte[] baElementName,byte[] baArrayTypePrefix,byte[] baArrayType) {
		emit(baLT);
		emit(baElementName);
		emit(baArrayElem_Seg1);
		emit(baArrayTypePrefix);
		emit(baColon);
		emit(baArrayType);
		emit(baOpenSquare);
	}

	protected void emitArrayElement(String elementName,String arrayTypePrefix,String arrayType,int size) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(elementName);
		byte[] baArrayTypePrefix = CMStringUtils.getUTF8BytesFromString(arrayTypePrefix);
		byte[] baArrayType = CMStringUtils.getUTF8BytesFromString(arrayType);

		emitArrayElement(baElementName,baArrayTypePrefix,baArrayType,size);
	}

	/**
	 * A negative size omits the count. For type x this gives arrayType="x[]">, which the policy
	 * branch of emitProperty relies on for an unsized array.
	 */
	protected void emitArrayElement(byte[] baElementName,byte[] baArrayTypePrefix,byte[] baArrayType,int size) {

        emitArrayElement(baElementName,baArrayTypePrefix,baArrayType);
        
		if (size >= 0) {
		    String sSize = Integer.toString(size);
		    
			emit(sSize);
		}
		
		emit(baArrayElem_Seg2);
	}

	/**
	 * Leaves the xsi:type attribute quote open so each caller can choose how to end the tag.
	 */
	private void emitElementBegin(byte[] baElementName,byte[] baTypePrefix,byte[] baType) {

		emit(baLT);
		emit(baElementName);
		emit(baElemBegin_Seg1);
		emit(baTypePrefix);
		emit(baColon);
		emit(baType);
        
	}

	protected void emitElement(String elementName,String typePrefix,String type) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(elementName);
		byte[] baTypePrefix = CMStringUtils.getUTF8BytesFromString(typePrefix);
		byte[] baType = CMStringUtils.getUTF8BytesFromString(type);

		emitElement(baElementName,baTypePrefix,baType);
	}

	protected void emitElement(byte[] baElementName,byte[] baTypePrefix,byte[] baType) {

		emitElementBegin(baElementName,baTypePrefix,baType);
		emit(baElem_Seg1);
	}
    
	protected void emitElementLone(byte[] baElementName,byte[] baTypePrefix,byte[] baType) {

		emitElementBegin(baElementName,baTypePrefix,baType);
		emit(baElemLone_Seg1);
    }

	protected void emitElementWithSpacePreserve(byte[] baElementName,byte[] baTypePrefix,byte[] baType) {

		emit(baLT);
		emit(baElementName);
		emit(baElemSP_Seg1);
		emit(baTypePrefix);
		emit(baColon);
		emit(baType);
		emit(baElemSP_Seg2);
	}

	protected void emitElement(String elementName,String typePrefix,String type,String value) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(elementName);
		byte[] baTypePrefix = CMStringUtils.getUTF8BytesFromString(typePrefix);
		byte[] baType = CMStringUtils.getUTF8BytesFromString(type);

		emitElement(baElementName,baTypePrefix,baType,value);
	}

	protected void emitElement(byte[] baElementName,byte[] baTypePrefix,byte[] baType,String value) {
		byte[] baValue = CMStringUtils.getUTF8BytesFromString(value);

		emitElement(baElementName,baTypePrefix,baType,baValue);
	}

	/**
	 * The value is written as given, so callers must escape it first, as emitObject does with
	 * XMLUtils.escape. For example, name v, prefix xsd, type string and value 5 give <v
	 * xsi:type="xsd:string">5</v> followed by CRLF.
	 */
	protected void emitElement(byte[] baElementName,byte[] baTypePrefix,byte[] baType,byte[] baValue) {
		emitElement(baElementName,baTypePrefix,baType);

		if (baValue != null) {
			emit(baValue);
		}

		emit(baElem_Seg2);
		emit(baElementName);
		emit(baGT_EOL);
	}

	protected void emitEndElement(String elementName) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(elementName);

		emitEndElement(baElementName);
	}

	protected void emitEndElement(byte[] baElementName) {

		emit(baElemEnd_Seg1);
		emit(baElementName);
		emit(baGT_EOL);
	}

	protected void emitNilElement(String elementName) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(elementName);

		emitNilElement(baElementName);
	}

	/**
	 * Writes "<name" plus the nil segment, producing a complete self-closing element.
	 */
	protected void emitNilElement(byte[] baElementName) {

		emit(baLT);
		emit(baElementName);
		emit(baElemNil_Seg1);
	}

	/**
	 * Sends text to the first active sink: the secondary buffer, then addBuffer_, then out. A null
	 * string writes nothing. The secondary path flushes out first so that text already printed
	 * reaches oStream.
	 */
	protected void emit(String str) {
            if (str == null)
                return;

            if (bUseSecondaryStream_) {

                try {
                    out.flush();
                    byte[] ba = str.getBytes("UTF-8");
                    basSecondaryStream_.write(ba);
                } catch (Exception ex) {
                }
            } else if (addBuffer_ != null) {
                addBuffer_.append(str);
            } else {
                out.print(str);
                out.flush();
            }
	}

	/**
	 * Sends UTF-8 bytes to the same sinks in the same priority order. For addBuffer_ the whole
	 * array is decoded back to text; for the primary stream, out is flushed first so earlier text
	 * keeps its place.
	 */
	protected void emit(byte[] ba) {

		// Callers of this routine pass in UTF-8.

		if (ba == null) {
			return;
		}

		try {
			int nBytes = ba.length;

			if (bUseSecondaryStream_) {
				basSecondaryStream_.write(ba,0,nBytes);
			}
			else if (addBuffer_ != null) {
                            String s = new String(ba,0,nBytes,"UTF-8");
                            addBuffer_.append(s);
			}
                        else {
                            out.flush();
                            oStream.write(ba,0,nBytes);
			}
		}
		catch(IOException ex) {
		}
	}

	/**
	 * A count above 20 is cut to 20, so 25 writes 20 tabs. The tabs go to whichever sink emit
	 * would use.
	 */
	protected void emitTabs(int nTabs) {

		if (nTabs > nManyTabsCount) {
			nTabs = nManyTabsCount;
		}

		try {

			if (bUseSecondaryStream_) {
				basSecondaryStream_.write(baManyTabs,0,nTabs);
			}
			else if (addBuffer_ != null) {
                            String s = new String(baManyTabs,0,nTabs,"UTF-8");
                            addBuffer_.append(s);
			}
			else {
                            out.flush();
                            oStream.write(baManyTabs,0,nTabs);
			}
		}
		catch(IOException ex) {
		}
	}

	/**
	 * The indent is the length of the prefix string, so "\t\t" gives 2; a null prefix gives 0.
	 */
	protected void emitObject(String tabPrefix,CMObjectClass objectClass,String sDefaultName,
														String sSearchPath,String sStoreID) {
		int nIndent = 0;
		if (tabPrefix != null)
			nIndent = tabPrefix.length();

		emitObject(nIndent,objectClass,sDefaultName,sSearchPath,sStoreID);
	}

	/**
	 * Writes one item element of the given class. Inside it are three property elements
	 * (defaultName, searchPath and storeID), each holding a value element whose text is
	 * XML-escaped. Indents are counted in tabs relative to nIndent.
	 */
	protected void emitObject(int nIndent,CMObjectClass objectClass,String sDefaultName,
														String sSearchPath,String sStoreID) {

		final CMPropertyTypes.Type dnPropType = CMProperty.DEFAULTNAME.getType();
		final CMPropertyTypes.Type dnValueType = dnPropType.getValueType();

		final CMPropertyTypes.Type spPropType = CMProperty.SEARCHPATH.getType();
		final CMPropertyTypes.Type spValueType = spPropType.getValueType();

		final CMPropertyTypes.Type sidPropType = CMProperty.STOREID.getType();
		final CMPropertyTypes.Type sidValueType = sidPropType.getValueType();
    
		int nIndent_Plus1 = nIndent + 1;
		int nIndent_Plus2 = nIndent + 2;

		emitTabs(nIndent);
		emitElement(CMSOAPConstants.baELEM_SOAP_ITEM,CMSOAPConstants.baCM_PREFIX,objectClass.getNameBA());
		emit(baEOL);

		// DefaultName
		//

		emitTabs(nIndent_Plus2);
		emitElement(CMProperty.DEFAULTNAME.getNameBA(), CMSOAPConstants.baCM_PREFIX, dnPropType.getPropertyTypeNameBA());
		emit(baEOL);

		emitTabs(nIndent_Plus2);
		String sEncodedName = XMLUtils.escape(sDefaultName);

		emitElement(CMSOAPConstants.baELEM_VALUE,dnValueType.getNamespacePrefixBA(),dnValueType.getNameBA(),s2ba(sEncodedName));

		emitTabs(nIndent_Plus1);
		emitEndElement(CMProperty.DEFAULTNAME.getNameBA());

		// SearchPath
		//

		emitTabs(nIndent_Plus1);
		emitElement(CMProperty.SEARCHPATH.getNameBA(), CMSOAPConstants.baCM_PREFIX, spPropType.getPropertyTypeNameBA());
		emit(baEOL);

		emitTabs(nIndent_Plus2);
		String sEncodedSearch = XMLUtils.escape(sSearchPath);

		emitElement(CMSOAPConstants.baELEM_VALUE,spValueType.getNamespacePrefixBA(),spValueType.getNameBA(),s2ba(sEncodedSearch));

		emitTabs(nIndent_Plus1);
		emitEndElement(CMProperty.SEARCHPATH.getNameBA());

		// StoreID
		//

		emitTabs(nIndent_Plus1);
		emitElement(CMProperty.STOREID.getNameBA(), CMSOAPConstants.baCM_PREFIX, sidPropType.getPropertyTypeNameBA());
		emit(baEOL);

		emitTabs(nIndent_Plus2);
		String sEncodedStoreID = XMLUtils.escape(sStoreID);

		emitElement(CMSOAPConstants.baELEM_VALUE,sidValueType.getNamespacePrefixBA(),sidValueType.getNameBA(),s2ba(sEncodedStoreID));
                
		emitTabs(nIndent_Plus1);
		emitEndElement(CMProperty.STOREID.getNameBA());

		emitTabs(nIndent);
		emitEndElement(CMSOAPConstants.baELEM_SOAP_ITEM);
	}

	/**
	 * Converts a tab prefix into a tab count, as emitObject does, and delegates.
	 */
	public void emitProperty(String tabPrefix,CMStoreQueryResults iter,CMProperty prop,Object propValueObject,boolean bReturnSchemaInfo) throws CMException {

		int nIndent = 0;
		if (tabPrefix != null)
			nIndent = tabPrefix.length();

		emitProperty(nIndent,iter,prop,propValueObject,bReturnSchemaInfo);
	}

  /**
   * Emit the given property and property value to the SOAP response buffer.
   */
  public void emitProperty(int nIndent,
                           CMStoreQueryResults iter,
                           CMProperty prop,
                           Object propValueObject,
                           boolean bReturnSchemaInfo)
  throws CMException {
    // Writes <propName xsi:type=...>, optional schema info, then a value element chosen by the
    // property type, and finally the closing tag. Every branch below writes exactly one value
    // element, either typed or nil.
    CMPropertyTypes.Type propType = prop.getType();
    CMPropertyTypes.Type valueType = propType.getValueType();
    int nIndent_Plus1 = nIndent + 1;
    int nIndent_Plus2 = nIndent + 2;
    int nIndent_Plus3 = nIndent + 3;
    int nIndent_Plus4 = nIndent + 4;

    emitTabs(nIndent_Plus1);
    emitElement(prop.getNameBA(), CMSOAPConstants.baCM_PREFIX, propType.getPropertyTypeNameBA());
    emit(baEOL);

    // Schema info is written only when requested and a result cursor is available, because
    // modifiability depends on the permissions and state of the current row.
    if (bReturnSchemaInfo && iter != null) {
      CMObjectClass currentClass = iter.getObjectClass();
      // Modifiability starts from write permission. For policies it comes from setPolicy
      // permission instead, unless the class is external and state bit 2 is set, in which case it
      // is false. It is then turned off for properties that cannot be updated, for external
      // properties held externally while bit 2 is set, and, while bit 2 is set, for name,
      // defaultName and the tenant ID of non-account objects.
      boolean writeable = iter.hasPermission("write");
      if (prop == CMProperty.POLICIES) {
        if (currentClass.isExternal() &&
            (iter.getState() & 2) != 0) {
          writeable = false;
        }
        else {
          writeable = iter.hasPermission("setPolicy");
        }
      }
      if (writeable && !prop.isUpdateable()) {
        writeable = false;
      }
      if (writeable &&
          prop.isExternal() &&
          (iter.getState() & 2) != 0 &&
          iter.hasExternalProperty(prop)) {
        writeable = false;
      }
      if (writeable &&
          (iter.getState() & 2) != 0 &&
          (prop == CMProperty.NAME ||
           prop == CMProperty.DEFAULTNAME ||
           ((prop == CMProperty.TENANTID) && (currentClass != CMObjectClass.ACCOUNT)))) {
        writeable = false;
      }

      emitTabs(nIndent_Plus2);
      emitElement(CMSOAPConstants.baATTR_SCHEMAINFO,
                  CMSOAPConstants.baCM_PREFIX,
                  CMSOAPConstants.baATTR_SCHEMAINFO);
      emit(baEOL);

      emitTabs(nIndent_Plus3);
      emitElement(CMSOAPConstants.baATTR_MODIFIABLE,
                  CMSOAPConstants.baXSD_PREFIX,
                  CMSOAPConstants.baXSD_BOOLEAN,
                  (writeable) ? CMSOAPConstants.baATTR_TRUE : CMSOAPConstants.baATTR_FALSE);

      emitTabs(nIndent_Plus3);
      emitElement(CMSOAPConstants.baATTR_SEARCHABLE,
                  CMSOAPConstants.baXSD_PREFIX,
                  CMSOAPConstants.baXSD_BOOLEAN,
                  (prop.isSearchable()) ? CMSOAPConstants.baATTR_TRUE : CMSOAPConstants.baATTR_FALSE);

      emitTabs(nIndent_Plus3);
      emitElement(CMSOAPConstants.baATTR_ACQUIRABLE,
                  CMSOAPConstants.baXSD_PREFIX,
                  CMSOAPConstants.baXSD_BOOLEAN,
                  (prop.isInheritable()) ? CMSOAPConstants.baATTR_TRUE : CMSOAPConstants.baATTR_FALSE);

      emitTabs(nIndent_Plus3);
      emitElement(CMSOAPConstants.baATTR_ACQUIRED,
                  CMSOAPConstants.baXSD_PREFIX,
                  CMSOAPConstants.baXSD_BOOLEAN,
                  (iter.wasAcquired()) ? CMSOAPConstants.baATTR_TRUE : CMSOAPConstants.baATTR_FALSE);

      emitTabs(nIndent_Plus2);
      emit(baLT_Slash);
      emit(CMSOAPConstants.baATTR_SCHEMAINFO);
      emit(baGT);
      emit(baEOL);
    }

    // Base class arrays write each reference inside an item element typed nil, with the content
    // produced by the array itself at a deeper indent; a null array gives a nil value.
    if (prop.getType() == CMPropertyTypes.BIBUS_BASECLASSARRAY) {
      CMBaseClassArray baseClassArray = (CMBaseClassArray) propValueObject;
      if (baseClassArray != null) {
        emitTabs(nIndent_Plus2);
        emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                         CMSOAPConstants.baCM_PREFIX,
                         CMSOAPConstants.baTYPE_BASECLASS,
                         baseClassArray.getSize());
        // For each item in the property loop over each item and emit the
        // string.
        for (int j = 0; j < baseClassArray.getSize(); j++) {
          emitTabs(nIndent_Plus3);
          emitElement(CMSOAPConstants.baELEM_SOAP_ITEM,
                      CMPropertyTypes.BIBUS_NIL.getNamespacePrefixBA(),
                      CMPropertyTypes.BIBUS_NIL.getNameBA());
          emit(baEOL);
          emitTabs(nIndent_Plus4);
          emit(baseClassArray.getXMLItemContent(j, prop, nIndent_Plus4));
          emit(baEOL);
          emitTabs(nIndent_Plus3);
          emitEndElement(CMSOAPConstants.baELEM_SOAP_ITEM);
        }
        emitTabs(nIndent_Plus2);
        emitEndElement(CMSOAPConstants.baELEM_VALUE);
      }
      else {
        emitNilElement(CMSOAPConstants.baELEM_VALUE);
      }
    }
    else if (prop.getType() == CMPropertyTypes.BIBUS_POLICYARRAY ||
             prop.getType() == CMPropertyTypes.BIBUS_USERCAPABILITYPOLICYARRAY) {

      emitTabs(nIndent); // use/apply provided indent, and not plus2
      // A stored policy is a byte array. AznUtil converts it into XML, the outer two container
      // elements are stripped, and the remaining XML is written inside an array element whose
      // count is left empty. An empty or null array gives a nil value without any indent.
      byte[] arrPolicy = (byte[])propValueObject;

      if ((arrPolicy != null) && (arrPolicy.length > 0)) {
        CMExecutionContext context = CMExecutionContext.get();
        AznUtil azn = new AznUtil(CMServlet.AAA,
                                  context.getAccManPassportID(),
                                  context.getCAMAdditionalInfo());

        String xmlPolicy =
            azn.describePolicy(prop.getName(), arrPolicy);
        xmlPolicy = CMXMLUtils.removeContainerElements(xmlPolicy, 2);

        emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                         CMSOAPConstants.baCM_PREFIX,
                         CMSOAPConstants.baELEM_POLICY);
        emit(baCloseSquare);
        emit(baQuote_GT);
        emit(xmlPolicy);
        emitEndElement(CMSOAPConstants.baELEM_VALUE);
      }
      else {
        emitNilElement("value");
      }
    }
    else if (propValueObject != null) {
      emitTabs(nIndent_Plus2);

      // Values that are property-value objects serialize themselves; the branches choose the
      // element tag that wraps what they produce.
      if (propValueObject instanceof CMBasePropertyValue) {
        if (prop.getType().isArray()) {
          // This is an array type property .
          CMArrayPropertyValue arrayValue =
              (CMArrayPropertyValue) propValueObject;
          CMPropertyTypes.Type elementType = prop.getType().getEntryType();
          // Typed name-value pair arrays take each item's type from the pair itself rather than
          // from the declared entry type.
          boolean hasDerivedTypes = arrayValue instanceof CMTypedNameValuePairArray;

          // Output the array element start tag
          emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                           elementType.getNamespacePrefixBA(),
                           elementType.getNameBA(),
                           arrayValue.getSize());

          // For each item in the property loop over each item and emit the
          // string.
          for (int j = 0; j < arrayValue.getSize(); j++) {
            if (hasDerivedTypes) {
              CMTypedNameValuePair nvPair =
                  (CMTypedNameValuePair) arrayValue.getItem(j);
              String sNVPairTypeName = nvPair.getTypeName();
              emitElement(CMSOAPConstants.baELEM_SOAP_ITEM,
                          CMSOAPConstants.baCM_PREFIX,
                          s2ba(sNVPairTypeName));
            }
            else {
              emitElement(CMSOAPConstants.baELEM_SOAP_ITEM,
                          elementType.getNamespacePrefixBA(),
                          elementType.getNameBA());
            }
            // Emit the property content to the stream.
            emit(arrayValue.getXMLItemContent(j, prop, nIndent_Plus2));

            // Close the property item element.
            emitEndElement(CMSOAPConstants.baELEM_SOAP_ITEM);
          }
        }
        else if (prop.getType() == CMPropertyTypes.BIBUS_FAULTDETAILARRAY) {
          CMFaultDetailArray arrayValue = (CMFaultDetailArray) propValueObject;
          CMPropertyTypes.Type elementType =
              CMPropertyTypes.BIBUS_FAULTDETAILARRAY;

          emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                           elementType.getNamespacePrefixBA(),
                           elementType.getNameBA(),
                           arrayValue.getSize());
          emit(arrayValue.getXMLContent(prop));
        }
        else if (prop.getType() == CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY) {
          CMDbStoreStringMapEntryArray arrayValue =
              (CMDbStoreStringMapEntryArray) propValueObject;
          CMPropertyTypes.Type elementType =
              CMPropertyTypes.BIBUS_STRINGMAPENTRY;

          emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                           elementType.getNamespacePrefixBA(),
                           elementType.getNameBA(),
                           arrayValue.getSize());
          emit(arrayValue.getXMLContent(prop));
        }
        else if (prop.getType() == CMPropertyTypes.XML_STRING ||
                 prop.getType() == CMPropertyTypes.XML_ANYURI ||
                 prop.getType() == CMPropertyTypes.XML_ANYTYPE ||
                 prop.getType() == CMPropertyTypes.BIBUS_ANYTYPEMIME ||
                 prop.getType() == CMPropertyTypes.BIBUS_DATASOURCECOMMANDBLOCK ||
                 prop.getType() == CMPropertyTypes.BIBUS_QUERYSPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXML ||
                 prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME) {
          // Types that carry XML or free text use xml:space="preserve" so their whitespace
          // survives.
          emitElementWithSpacePreserve(CMSOAPConstants.baELEM_VALUE,
                                       valueType.getNamespacePrefixBA(),
                                       valueType.getNameBA());
          CMPropertyValue propValue = (CMPropertyValue) propValueObject;
          emit(propValue.getXMLContent(prop));
        }
        else if (prop.getType() == CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION) {
          if (prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION) {
            valueType = CMPropertyTypes.BIBUS_POWERPLAYSERVICEREPORTSPECIFICATION;
          }
          emitElement(CMSOAPConstants.baELEM_VALUE,
                      valueType.getNamespacePrefixBA(),
                      valueType.getNameBA());
          CMUncheckedComplexScalor propValue =
              (CMUncheckedComplexScalor) propValueObject;
          emit(propValue.getXMLContent());
        }
        else if (CMPropertyTypes.isUncheckedArrayType(prop.getType())) {
          CMUncheckedArray arrayValue = (CMUncheckedArray) propValueObject;
          CMPropertyTypes.Type elementType =
              CMPropertyTypes.getUncheckedArrayItemType(prop.getType());
          emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                           elementType.getNamespacePrefixBA(),
                           elementType.getNameBA(),
                           arrayValue.getSize());
          emit(arrayValue.getXMLContent(prop));
        }
        else {
          emitElement(CMSOAPConstants.baELEM_VALUE,
                      valueType.getNamespacePrefixBA(),
                      valueType.getNameBA());
          CMPropertyValue propValue = (CMPropertyValue) propValueObject;
          emit(propValue.getXMLContent(prop));
        }
      }
      else {
        // This is not a conventional property so we need to work with the
        // Object's toString method or a stream or specific serialization.
        if (prop.getType() == CMPropertyTypes.XML_ANYTYPE ||
            prop.getType() == CMPropertyTypes.BIBUS_ANYTYPEMIME ||
            prop.getType() == CMPropertyTypes.BIBUS_DATASOURCECOMMANDBLOCK ||
            prop.getType() == CMPropertyTypes.BIBUS_QUERYSPECIFICATION ||
            prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXML ||
            prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME) {
          emitElementWithSpacePreserve(CMSOAPConstants.baELEM_VALUE,
                                       valueType.getNamespacePrefixBA(),
                                       valueType.getNameBA());
          if (propValueObject instanceof String) {
            emit(propValueObject.toString());
          }
          else {
            Reader stream = null;
            try {
              stream = (Reader) propValueObject;
              char[] buffer = new char[32768];
              int numRead = 0;
              while ( (numRead = stream.read(buffer)) > 0) {
                String results = new String(buffer, 0, numRead);
                emit(XMLUtils.escape(results));
              }
              stream.close();
              stream = null;
            }
            catch (IOException ex) {
              throw new CMException(ex,
                                    "cmPropReadFail",
                                    new CMException.Parm[] {
                                    new CMException.Parm("Prop", prop.getName())});
            }
            finally {
              if (stream != null) {
                try {
                  stream.close();
                }
                catch (IOException e) {
                }
              }
            }
          }
        }
        else if (prop.getType() == CMPropertyTypes.XML_BASE64BINARY ||
                 prop.getType() == CMPropertyTypes.BIBUS_BASE64BINARYMIME) {
          // Base64 values are produced by encodeBase64BinaryPropertyValue, which accepts a stream,
          // an already encoded String or a byte array.
          emitElement(CMSOAPConstants.baELEM_VALUE,
                      prop.getType().getValueType().
                      getNamespacePrefixBA(),
                      prop.getType().getValueType().getNameBA());
          emit(encodeBase64BinaryPropertyValue(prop, propValueObject));
        }
        else if (prop.getType() == CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION) {
          if (prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION) {
            valueType = CMPropertyTypes.BIBUS_POWERPLAYSERVICEREPORTSPECIFICATION;
          }
          emitElement(CMSOAPConstants.baELEM_VALUE,
                      valueType.getNamespacePrefixBA(),
                      valueType.getNameBA());
          CMUncheckedComplexScalor propValue =
              (CMUncheckedComplexScalor) propValueObject;
          emit(propValue.toString());
        }
        else {
          emitElement(CMSOAPConstants.baELEM_VALUE,
                      valueType.getNamespacePrefixBA(),
                      valueType.getNameBA());
          // Any other raw value is written as its escaped toString form.
          emit(XMLUtils.escape(propValueObject.toString()));
        }
      }
      // Every branch above opened the value element without closing it; this closes it for all of
      // them.
      emit(baLT_Slash);
      emit(CMSOAPConstants.baELEM_VALUE);
      emit(baGT_EOL);
    }
    else {
      emitTabs(nIndent_Plus2);
      emitNilElement(CMSOAPConstants.baELEM_VALUE);
    }

    emitTabs(nIndent_Plus1);
    emitEndElement(prop.getNameBA());
  }

  /**
   * An InputStream is read to the end in 8096-byte blocks, encoded, and closed even when reading
   * fails. A String is returned as it is, because it is taken to be encoded already. Anything else
   * is cast to byte[] and encoded.
   */
  protected static String encodeBase64BinaryPropertyValue(CMProperty prop,
      Object propValueObject) throws
      CMException {
    if (propValueObject instanceof InputStream) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      InputStream is = (InputStream) propValueObject;
      try {
        byte[] buffer = new byte[8096];
        int numBytes;
        while ( (numBytes = is.read(buffer)) >= 0) {
          os.write(buffer, 0, numBytes);
        }

        return Base64.encode(os.toByteArray());
      }
      catch (IOException ex) {
        throw new CMException(ex,
                              "cmPropReadFail",
                              new CMException.Parm[] {
                              new CMException.Parm("Prop", prop.getName())});
      }
      finally {
        try {
          is.close();
        }
        catch (Exception ignored) {
          // Ignore the error
        }
      }
    }
    else if (propValueObject instanceof String) {
      return ( (String) propValueObject);
    }
    else {
      byte[] bytes = ( (byte[]) propValueObject);
      return Base64.encode(bytes);
    }
  }

  /**
   * Reads a Reader fully into a String, returning an empty String if reading fails; other objects
   * give their toString value.
   */
  public static String readAnyTypePropertyValueIntoString(Object
      propValueObject) {
    if (propValueObject instanceof Reader) {
      try {
        return CMStreamUtils.readReaderIntoString( (Reader) propValueObject);
      }
      catch (IOException ex) {
        return new String();
      }
    }
    else {
      return propValueObject.toString();
    }
  }

  /**
   * Whether this handler requires an authenticated handle.
   */
  protected boolean requiresAuthenticatedHandle() {
    return true;
  }

  /**
   * Same as the four-argument form with no build version.
   */
  protected AddDef getObjectIntoAddDef(XMLElement xmlElClass, int lockType,
                                       boolean bImport) throws
      CMException {
    return getObjectIntoAddDef(xmlElClass, lockType, bImport, null);
  }
	/**
	 * Read the XML representation of an object and build an AddDef entry from it that can be used
	 * to create the object in the store. When the entry has a search path, its locking context is
	 * added to the lock paths.
	 */
	protected AddDef getObjectIntoAddDef(XMLElement xmlElClass, int lockType, boolean bImport, CMBuildVersion buildCMversion) throws CMException {
		// Store, property sets and lock list are created on first use, so this method can run
		// before the constructor-provided state is complete.
		if (store_ == null) {
			store_ = CMExecutionContext.get().getStore();
		}
		if (propSets_ == null) {
			propSets_ = store_.getPropertySets();
		}
		if (propSet_ == null) {
			propSet_ = propSets_.getPropertySet();
		}
		if (lockedPaths_ == null) {
			lockedPaths_ = new ArrayList<ICMStorePath>();
		}
		// The object's class comes from the element's xsi:type local name, and a missing type is
		// rejected before any lookup.
		String	localName = xmlElClass.xsiType_;	// This is the local part of the class qualified name
		if (localName == null) {
			throw (new CMException("cmAddNoClass"));
		}

		// figure out the class
		CMObjectClass objectClass = store_.getObjectClasses().getClassByName(localName, CMExecutionContext.get().executingStaticRequest());

		if (objectClass == null) {
			throw (new CMException("cmBadClass", new CMException.Parm("Class", localName)));
		}
		AddDef activeAddDef = new AddDef();
		activeAddDef.objectClass = objectClass;
		activeAddDef.objectCompleteXML = xmlElClass;
		activeAddDef.isImport = bImport;
		activeAddDef.buildVersion = buildCMversion;

		// Flags the membership cache for clearing when a group or role is being written.
		modifyingClass(objectClass);

		onlyRunHistoryClass_ = false;
		if (objectClass == CMObjectClass.HISTORY) {
			onlyRunHistoryClass_ = true;
	   } else {
	 	 if (ContentManager.isStandalone_ || ContentManager.startedSelf_) {
	 	     if (objectClass == CMObjectClass.DISPATCHER || 
	 	         objectClass == CMObjectClass.CONFIGURATION || 
	 	         objectClass == CMObjectClass.CONTENTMANAGERSERVICE) 
	 	     {
	 	            updateAdvancedSettings_ = true;
	 	     }
	     }
	   }

		// grab properties from class
		List<XMLElement> aPropList = xmlElClass.getChildren();
		if (aPropList == null) {
			aPropList = new ArrayList<XMLElement>();
		}
		ListIterator<XMLElement> iterProp = aPropList.listIterator();

		while (iterProp.hasNext()) {	// process all the properties on this class instance
			XMLElement xmlElProp = iterProp.next();
			// nil properties are skipped
			if (xmlElProp.isNil_) {
				continue;
			}
			XMLElement xmlElValue = xmlElProp.getOptionalChildWithName("value");
			// a missing value is treated as an empty value element
			if (xmlElValue == null) {
				// A property without a value child is processed as if it had an empty value
				// element, so the per-type logic sees a consistent shape.
				xmlElValue = new XMLElement("value", true);
			}

			// pick up the schemainfo if one was given
			XMLElement xmlElSchemaInfo = xmlElProp.getOptionalChildWithName("schemaInfo");
			localName = xmlElProp.name_;
			addOnePropertyIntoAddDef(activeAddDef, localName, xmlElValue, objectClass, xmlElSchemaInfo, bImport);
		}

		// push dataType into the add def - helps us do class filtering later
		if (dataType_ != null) {
			// The remembered data type is stored only when the object did not set one itself.
			CMProperty datatypeProperty = findProperty(CMPropertyMeaning.DATATYPE, objectClass);
			if (activeAddDef.get(datatypeProperty) == null) {
				activeAddDef.put(datatypeProperty, dataType_);
			}
		}

		// tell lock manager to gather any context and add to lock manager
		if (activeAddDef.searchPath != null) {
			// The lock manager may change the usage type; -1 means no lock is needed, so the
			// search path is then left out of the lock list.
			lockType = lockMgr_.optimizeLockUsage(lockType, activeAddDef);
			if (lockType != -1) {
				activeAddDef.searchPath.setLockManagerUsageFlag(lockType);
				addObjectContextToLockPaths(activeAddDef.searchPath);
			}
		}

		// Per-object state is cleared so the next object parsed by this handler does not inherit
		// it.
		optionsProperty_ = null;// Reset dataType and OptionsProperty_
		dataType_ = null;

		return (activeAddDef);
	}




	/*
	 * Add one property into the add definition.
	 */
	protected void addOnePropertyIntoAddDef(
		AddDef                  activeAddDef,
		String                  propName,
		XMLElement              xmlElValue,
		CMObjectClass           objectClass,
		XMLElement              xmlElSchemaInfo,
		boolean                 bImport)
			throws CMException
	{
		// Adds one property's value to the AddDef, or deliberately drops it. The steps are:
		// resolve the property, apply the access rules, convert the XML value according to the
		// property type, and finally call addUnique. Any CMException other than a run-option
		// failure is wrapped with the class and property names.
		if (activeAddDef == null)
			throw new CMException("Programing error in RequestHandler.addOnePropertyIntoAddDef(). Initialize activeAddDef before calling this function.");
		CMProperty 							currentProperty = null;
		CMExecutionContext                  ctx = CMExecutionContext.get();
		try
		{
			String 							theValue = null;
			Object 							theValueObj = null;
			CMLocalizedStringArray          multilingualStrings = null;
			String                          href = null;

			href = xmlElValue.getAttribute("href");
			// nameID and descriptionID carry a message ID; the localized strings for that ID are
			// loaded and stored under NAME or DESCRIPTION.
			if (propName.equals("nameID")) {
				multilingualStrings = CMLocaleUtils.getLocalizedStringsForMessageID(xmlElValue.value_);
				currentProperty = CMProperty.NAME;
			} else if (propName.equals("descriptionID")) {
				multilingualStrings = CMLocaleUtils.getLocalizedStringsForMessageID(xmlElValue.value_);
				currentProperty = CMProperty.DESCRIPTION;
			} else {
				currentProperty = objectClass.getProperty(propName);
			}

			if (currentProperty == null)
				throw new CMException(
					"cmInvalidProperty",
					new CMException.Parm("Property", propName),
					new CMException.Parm("Class", activeAddDef.objectClass.getName()));

			// Obsolete properties in an import are dropped without error.
			if (bImport && currentProperty.isObsolete()) {
				return;
			}
			// Internal properties are accepted only from static requests or imports.
			if (currentProperty.isInternal() && !ctx.executingStaticRequest() && !bImport)
				throw new CMException(
					"cmInvalidProperty",
					new CMException.Parm("Property", propName),
					new CMException.Parm("Class", activeAddDef.objectClass.getName()));
			// Remember properties that only an administrator or a trusted caller may set
			if (!bImport && currentProperty.mustBeSysAdminToSet()) {
				if (activeAddDef.canBeSetByAdminOrTrustedProps == null) {
					activeAddDef.canBeSetByAdminOrTrustedProps = new ArrayList<CMProperty>();
				}
				activeAddDef.canBeSetByAdminOrTrustedProps.add(currentProperty);
			}
			if (!bImport && !currentProperty.getTrustAccessLevel().equals(""))
				CMTrustedServiceUtil.validateTrustAccess(objectClass, getClass().getName(), currentProperty);
			/*
			 * Ignore an attempt to SET "active" on a namespace object.
			 */
			if (objectClass == CMObjectClass.NAMESPACE &&
				currentProperty == CMProperty.ACTIVE &&
				!ctx.executingStaticRequest())
			{
				return;
			}
			// Only scalar properties take the element text; array types read their children
			// further below.
			if (currentProperty.isScalor())
			{
				if (!xmlElValue.isNil_)
					theValue = xmlElValue.value_;
				// When a XML_TOKEN is the value type, compact consecutive whitespace
				// into a single space.
				if (null != theValue && currentProperty.getType() == CMPropertyTypes.XML_TOKEN)
					theValue = CMStringUtils.collapseWhitespace(theValue);
			}

			// The default name is kept in the AddDef's name field rather than as an entry, and it
			// conflicts with an earlier NAME. A nil value leaves the name unset.
			if (currentProperty == CMProperty.DEFAULTNAME)
			{
				if (activeAddDef.name != null || activeAddDef.localizedName != null) {
					throw new CMException(
						"cmDuplicateProperty",
						new CMException.Parm("Property", currentProperty.getName()));
				}
				validateName(theValue);
				if (theValue != null) {
					activeAddDef.name = theValue;
				}
				return;
			}

			if (currentProperty == CMProperty.VERSION)
			{
				try {
					activeAddDef.version = theValue;
				}
				catch ( Exception e ) {

				}
			}
			else if ( currentProperty == CMProperty.SEARCHPATH )
			{
				if (activeAddDef.searchPath != null)
					throw new CMException(
							"cmDuplicateProperty",
							new CMException.Parm("Property", currentProperty.getName()));

				if (theValue != null)
				{
					CMStoreXPath objectContext = parsePath(theValue);
					activeAddDef.searchPath = objectContext;
				}
			}
			else if (currentProperty == CMProperty.RUNASOWNER ||
				currentProperty == CMProperty.RUNWITHOWNERCAPABILITIES)
			{
				// Properties that make the object run as its owner add a lock on /directory with
				// usage flag 10.
				CMStoreXPath credentialPath = (CMStoreXPath) CMStoreXPath.parse("/directory");
				credentialPath.setLockManagerUsageFlag(10);
				addObjectContextToLockPaths(credentialPath);
			}
			else if (currentProperty == CMProperty.TASKID)
			{
				// Only the SDS service may set the task ID
				String serviceId = ctx.getServiceId();
				if (null == serviceId ||
					!serviceId.equals("SDS"))
				{
					return;
				}
			}
			else if ( currentProperty == CMProperty.TENANTID )
			{
				// The tenant ID is validated for every request, but the string is kept in the
				// AddDef only for imports.
				MultiTenancyUtils.validateTenantId(theValue, objectClass, bImport,tenantRegistry);
				if (bImport)
		 			activeAddDef.tenantIDStr = theValue;
			}
			else if ((currentProperty == CMProperty.FORMAT) &&
				(objectClass == CMObjectClass.OUTPUT) &&
				bImport && theValue != null && theValue.equals("dataSet"))
			{
				activeAddDef.isDataSetOutput = true;
			}

			// Outside imports, read-only, disabled, and account PARAMETERS values are silently
			// dropped. Static requests are the one exception: they may still set ID,
			// NAMESPACEFORMAT and the namespace capabilities property.
			if ((!currentProperty.isUpdateable() ||
				currentProperty.isDisabled() ||
				(currentProperty == CMProperty.PARAMETERS &&
				objectClass == CMObjectClass.ACCOUNT)) && !bImport) {
				// Always allow imports
				if (ctx.executingStaticRequest()) {
					// Allow internal code to set some read-only properties
					if (currentProperty != CMProperty.ID &&
						currentProperty != CMProperty.NAMESPACEFORMAT &&
						currentProperty != CMObjectClass.NAMESPACE.getProperty("capabilities")) {
						return;
					}
				} else {
					return;
				}
			}

			if (currentProperty.isScalor())
			{
				// Normalize and check the scalar value
				if (theValue != null)
				{
					CMPropertyTypes.Type type = currentProperty.getType();
					if (type != null)
					{
						// Dates are parsed, rewritten in ISO form, and parsed again, so an
						// unparseable value fails with cmBadDateProp naming the value.
						if (type == CMPropertyTypes.XML_DATETIME)
						{
							// Check DateTime for valid format
							try
							{
								Date d = DateUtils.parse(theValue);
								theValue = CMDateUtils.getIsoDate(d);
								// Verify
								d = DateUtils.parse(theValue);
							}
							catch (Exception ex)
							{
								throw new CMException("cmBadDateProp", new CMException.Parm("Value", theValue));
							}
						}
						else if (type == CMPropertyTypes.XML_TIME)
						{
							// Convert an incoming time to canonical form.
							theValue = DateUtils.normailizeTime(theValue);
						}
						else
						{
							if (currentProperty.isEnumeration()) {
								if (!currentProperty.isValidEnumValue(objectClass, theValue)) {
									throw new CMException(
										"cmBadPropValue",
										new CMException.Parm("Value", theValue));
								}
							}

							// For other scalars, serializing is a validation step: its result is
							// discarded, and a value the serializer rejects fails here.
							CMDbStoreDataSerializer serializer = currentProperty.getDataSerializer();
							serializer.serialize(theValue);
						}
					}
				}
				// A display sequence requires a value.
				else if (currentProperty == CMProperty.DISPLAYSEQUENCE)
					{
					throw new CMException(
						"cmMissingAssociatedProp",
						new CMException.Parm("Property", currentProperty.getName()));
				}
			}

			if ( currentProperty.getType() == CMPropertyTypes.BIBUS_BASECLASSARRAY )
			{
				if ( arrayHasItems( xmlElValue ))
				{
					// Base class arrays keep the raw XML; validateObjectProperties turns it into
					// references later. No items means no value.
					theValueObj = xmlElValue;
				}
			}
			else if (currentProperty.getType() == CMPropertyTypes.BIBUS_POWERPLAYDATABLOCKARRAY )
			{
				// Imported values are decoded first
				if (bImport) {
					try {
						XMLElement elem = decodeElementValue(xmlElValue);
						theValueObj = new CMDbStoreArrayXMLValue( elem );
					}
					catch (Exception e) {
						throw new CMException(e,"cmPropReadFail",
							new CMException.Parm[]{
							new CMException.Parm("Prop",currentProperty.getName())});
					}
				} else {
					theValueObj = new CMDbStoreArrayXMLValue( xmlElValue );
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_STRINGARRAY  ||
					  currentProperty.getType() == CMPropertyTypes.BIBUS_TOKENARRAY )
			{
				// Empty or missing item texts are skipped, enumeration items are checked, and an
				// array left with no items stores null.
				if (xmlElValue.hasChildren())
				{
					CMStringArray stringArray = new CMDbStoreStringArray();
					List<XMLElement> children = xmlElValue.children_;
					int strCount = children.size();
					for (int strIdx = 0; strIdx != strCount; ++strIdx)
					{
						XMLElement child = children.get(strIdx);
						String value = child.value_;
						if (value != null && value.length() > 0) {
							if (currentProperty.isEnumeration()) {
								if (!currentProperty.isValidEnumValue(objectClass, value)) {
									throw new CMException(
										"cmBadPropValue",
										new CMException.Parm("Value", value));
								}
							}
							stringArray.add(new CMDbStoreString(value));
						}
					}
					if (stringArray.getSize() > 0) {
						theValueObj = stringArray;
					}
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_NMTOKENARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_EVENTTYPEENUMARRAY||
					currentProperty.getType() == CMPropertyTypes.BIBUS_UICOMPONENTENUMARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_ANYURIARRAY )
			{
				if (xmlElValue.hasChildren())
				{
					CMStringArray stringArray = new CMDbStoreStringArray();
					List<XMLElement> children = xmlElValue.children_;
					int strCount = children.size();
					for (int strIdx = 0; strIdx != strCount; ++strIdx)
					{
						XMLElement child = children.get(strIdx);
						String value = child.value_;
						if (value != null && value.length() > 0) {
							if (currentProperty.isEnumeration()) {
								if (!currentProperty.isValidEnumValue(objectClass, value)) {
									throw new CMException(
										"cmBadPropValue",
										new CMException.Parm("Value", value));
								}
							}
							stringArray.add(new CMDbStoreString(value));
						}
					}
					if (stringArray.getSize() > 0)
						theValueObj = stringArray;
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_POLICYARRAY ||
				currentProperty.getType() == CMPropertyTypes.BIBUS_USERCAPABILITYPOLICYARRAY)
			{
				// A policy value with text but no child items is rejected; otherwise the XML is
				// kept for validatePolicies.
				if ( (xmlElValue.children_ == null || xmlElValue.children_.size() == 0) &&
						xmlElValue.value_ != null )
					throw new CMException(
							"cmBadPropertyData",
							new CMException.Parm("Property",currentProperty.getName()));

				theValueObj = xmlElValue;
			}
			else if ( href != null )
			{
				// A "cid:" prefix is stripped regardless of case, so "CID:part1" looks up
				// attachment "part1"; an unknown reference leaves the value null.
				if ( href.length() >= 4 && href.substring(0,4).compareToIgnoreCase("cid:") == 0 )
				{
					href = href.substring(4);
				}
				Object attach = manager.getRequestAttachments(href);
				if ( attach != null )
				{
					RequestAttachment attachFile = (RequestAttachment) attach;
					theValueObj = attachFile;
					activeAddDef.hasAttachments = true;

					if (!bImport)
					{
						// If we are adding an attachment to a class with the
						// "_data" meaning, set the size, compression and
						// data type properties.
						if (currentProperty.hasMeaning(CMPropertyMeaning.DATA))
						{
							activeAddDef.addUnique(
								findProperty(
									CMPropertyMeaning.DATASIZE,
									objectClass),
										String.valueOf(attachFile.getSize()));
							PERF_OUTPUT_WRITES.incr(attachFile.getSize());

							CMProperty extraProp =
								findProperty(
									CMPropertyMeaning._DATAISCOMPRESSED,
									objectClass);

							Object extraValue;
							if (attachFile.isCompressed())
								extraValue = new String("true");
							else
								extraValue = new String("false");
							activeAddDef.addUnique(extraProp, extraValue);
							activeAddDef.addUnique(
								findProperty(
									CMPropertyMeaning.DATATYPE,
									objectClass),
										attachFile.getContentType());
						}
					}
					else if (currentProperty.hasMeaning(CMPropertyMeaning.DATA) &&
						(objectClass == CMObjectClass.OUTPUT))
					{
						// An imported output's data attachment is stored at once and returns
						// early, skipping the schema-info handling below.
						activeAddDef.addUnique(currentProperty, theValueObj);
						return;
					}
				}
			}
			else if ( currentProperty == CMProperty.OBJECTCLASS )
			{
				// the object class keeps a null value
			}
				else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_RETENTIONRULEARRAY )
				{
					try
					{
						// Retention rules are parsed and then checked against the classes this
						// object may retain; every failure is reported as bad property data.
						if (arrayHasItems(xmlElValue))
						{
							final CMRetentionRuleArray retentions = parseRetentionRuleArray(store_.getObjectClasses(), xmlElValue, currentProperty.getName());
							validateRetentionsForClass(retentions, objectClass);
							theValueObj = retentions;
						}
					}
					catch (CMException ex)
					{
						throw new CMException(
								ex,
								"cmBadPropertyData",
								new CMException.Parm[]{
								new CMException.Parm("Property", currentProperty.getName())});
					}
					catch (Exception ex)
					{
						throw new CMException(
								ex,
								"cmBadPropertyData",
								new CMException.Parm[]{
								new CMException.Parm("Property", currentProperty.getName())});
					}
				}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_REPOSITORYRULEARRAY )
			{
				try
				{
					if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
					{
						final CMRepositoryRuleArray repositoryRules = parseRepositoryRuleArray(store_.getObjectClasses(), xmlElValue);
						theValueObj = repositoryRules;
					}
				}
				catch (Exception ex)
				{
					throw new CMException(
							ex,
							"cmBadPropertyData",
							new CMException.Parm[]{
							new CMException.Parm("Property", currentProperty.getName())});
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY )
			{
				// Each parameter needs a name. Its value, if present, is normalized and stored as
				// serialized XML; with no value, the name is stored with null.
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					CMDbStoreNameValuePairArray       propValue = new CMDbStoreNameValuePairArray();
					List<XMLElement>       children = xmlElValue.getChildren();
					int                             childCount = children.size();
					int                             childIndex;

					for (childIndex = 0; childIndex != childCount;
						++childIndex)
					{
						XMLElement      elEntry = children.get(childIndex);
						XMLElement      elName = elEntry.getChildWithName("name");
						XMLElement      elValue = elEntry.getOptionalChildWithName("value");

						if (elName == null || elName.value_ == null)
							throw new CMException(
								new CMException("cmMissingNameOrValue"),
								"cmBadPropertyData",
								new CMException.Parm[]{
								new CMException.Parm("Property", currentProperty.getName())});

						if (elValue != null)
						{
							elValue.normalize();
							propValue.add(
								elName.value_,
								elValue.makeXML("", true, false, false));
						}
						else
						{
							propValue.add(elName.value_, null);
						}
					}

					theValueObj = propValue;
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_NAVIGATIONPATHARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_DEPLOYMENTREFERENCEARRAY )
			{
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					theValueObj = xmlElValue;
				}
			}
			else if ( CMPropertyTypes.isUncheckedArrayType(currentProperty.getType()) )
			{
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					// Unchecked arrays are stored as their item count plus the serialized XML of
					// the whole value.
					CMDbStoreUncheckedArray          propValue = new CMDbStoreUncheckedArray(currentProperty.getType(), xmlElValue.getChildren().size(), xmlElValue.makeXML("", false, false, false));
					theValueObj = propValue;
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_RUNOPTIONARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_DEPLOYMENTOPTIONARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_OPTIONARRAY )
			{
				// Options from runOptions or deploymentOptions are stored under OPTIONS, and only
				// one options source survives per object. If runOptions is seen first, a later
				// options replaces it. If options is seen first, a later runOptions is ignored.
				// The same property twice is a duplicate error.
				if((currentProperty.getType() == CMPropertyTypes.BIBUS_OPTIONARRAY) &&
					!(currentProperty == CMProperty.OPTIONS))
				{
					// not really an option but a meta property which acts as an option
					//  so that only one will be set if there is more than one
				}
				else
				{
					if (optionsProperty_ != null) {
						if (currentProperty == optionsProperty_) {
							throw new CMException(
								"cmDuplicateProperty",
								new CMException.Parm("Property", currentProperty.getName()));
						} else if (optionsProperty_.getType() == CMPropertyTypes.BIBUS_OPTIONARRAY)
						{
							// ignore it - as it is not a properly converted metadata option
							return;
						} else {
							// Otherwise delete the previous options property
							activeAddDef.remove(CMProperty.OPTIONS);
						}
					}
					optionsProperty_ = currentProperty;
				}
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					theValueObj = xmlElValue;
					if(currentProperty.getType() != CMPropertyTypes.BIBUS_OPTIONARRAY){
						currentProperty = CMProperty.OPTIONS;;
					}
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_GOVERNORARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_POWERPLAYOPTIONARRAY )
			{
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					// Each entry must have an xsi type, a name and a value. The finished array is
					// serialized once as a check before it is stored.
					CMDbStoreTypedNameValuePairArray  propValue = new CMDbStoreTypedNameValuePairArray();

					for (int childIndex = 0; childIndex != xmlElValue.getChildren().size(); ++childIndex)
					{
						XMLElement      elEntry = xmlElValue.getChildren().get(childIndex);
						XMLElement      elName = elEntry.getChildWithName("name");
						XMLElement      elValue = elEntry.getChildWithName("value");

						if (elEntry.xsiType_ == null)
							throw new CMException(
								new CMException("cmMissingXSIType", new CMException.Parm("Name", elEntry.name_)),
								"cmBadPropertyData",
								new CMException.Parm[]{
								new CMException.Parm("Property", currentProperty.getName())});

						if (elName == null || elName.value_ == null || elValue == null)
							throw new CMException(
								new CMException("cmMissingNameOrValue"),
								"cmBadPropertyData",
								new CMException.Parm[]{
								new CMException.Parm("Property", currentProperty.getName())});

						elValue.normalize();
						propValue.add(
							elName.value_,
							elValue.makeXML("", true, false, false),
							elEntry.xsiType_);
					}

					currentProperty.getDataSerializer().serialize(propValue);
					theValueObj = propValue;
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_FAULTDETAILARRAY)
			{
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					CMDbStoreFaultDetailArray          propValue = new CMDbStoreFaultDetailArray(xmlElValue.getChildren().size(), xmlElValue.makeXML("", false, false, false));
					theValueObj = propValue;
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY)
			{
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					CMDbStoreStringMapEntryArray          propValue = new CMDbStoreStringMapEntryArray(xmlElValue.getChildren().size(), xmlElValue.makeXML("", false, false, false));
					theValueObj = propValue;
				}
			}
			else if ( currentProperty.getMeaning() == CMPropertyMeaning.CREDENTIALS )
			{
				// Credentials are encrypted unless they are already encrypted. The false flag
				// makes readCredentials return the wrapped credential XML rather than the bare
				// encrypted text.
				boolean fKeysDecrypted = false;
				if ( theValue != null )
				{
					try
					{
					    theValueObj = readCredentials( theValue, fKeysDecrypted, bImport );
					}
					catch ( Exception ex )
					{
						throw new CMException(
							ex,
							"cmBadPropertyData",
							new CMException.Parm[]{
							new CMException.Parm("Property", currentProperty.getName())});
					}
				}
			}
			else if (currentProperty.getType() == CMPropertyTypes.XML_BASE64BINARY ||
				currentProperty.getType() == CMPropertyTypes.BIBUS_BASE64BINARYMIME)
			{
				// Convert incoming base 64 to a byte array, if Base64
				if (theValue != null)
				{
					// Base64 text is decoded to bytes. For data properties the decoded length
					// becomes the size, and the compressed flag is set to false.
					theValueObj = Base64.decode(theValue);
				}

				if ( currentProperty.canBeAttachment() ) {
					dataType_ = "application/octet-stream";
				}
				if ( currentProperty.hasMeaning( CMPropertyMeaning.DATA ) && (theValue != null))
				{
					activeAddDef.addUnique(
						findProperty(
							CMPropertyMeaning.DATASIZE, objectClass ),
								String.valueOf( ((byte[])theValueObj).length ));
					activeAddDef.addUnique(
						findProperty(
							CMPropertyMeaning._DATAISCOMPRESSED, objectClass ),
							new String("false") );
				}
			}
			else if (currentProperty.getType() == CMPropertyTypes.BIBUS_MULTILINGUALSTRING ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_MULTILINGUALTOKEN)
			{
				// Localized strings come either from a message ID read earlier or from the XML.
				// For NAME the list must not be empty, and the plain name is taken from the
				// content-locale entry, or the first entry if that locale is missing.
				if (multilingualStrings == null) {
					boolean token = currentProperty.getType() == CMPropertyTypes.BIBUS_MULTILINGUALTOKEN;
					multilingualStrings = MultilingualProperty.read(xmlElValue, token, bImport);
					if (currentProperty == CMProperty.NAME)
					{
						validateNames(multilingualStrings);
					}
				}

				theValueObj = multilingualStrings;
				if (currentProperty == CMProperty.NAME)
				{
					if (activeAddDef.name != null || activeAddDef.localizedName != null) {
						throw new CMException(
							"cmDuplicateProperty",
							new CMException.Parm("Property", currentProperty.getName()));
					}

					if (multilingualStrings != null && multilingualStrings.getSize() != 0)
					{
						activeAddDef.localizedName = (CMLocalizedStringArray)theValueObj;
						if (activeAddDef.name == null) {
							CMDbStoreStringLocale currLocale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(ctx.getPreference(CMPreference.CONTENTLOCALE));
							CMLocalizedString lstr = activeAddDef.localizedName.get(currLocale);
							if (lstr == null) {
								lstr = activeAddDef.localizedName.get(0);
							}
							if (lstr != null) {
								activeAddDef.name = lstr.getValue();
							}
						}
					}
					else
						throw new CMException(
							"cmPropInvalidContent",
							new CMException.Parm("Property", currentProperty.getName()));
					return;
				}
				// Rejects a multilingual value when its default-language counterpart is already
				// present, and the reverse.
				checkDefaultProperty(activeAddDef, currentProperty);
			}
			else if (currentProperty.getType() == CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION )
			{
				CMDbStoreUncheckedComplexScalor          propValue = new CMDbStoreUncheckedComplexScalor(currentProperty.getType(), xmlElValue.makeXML("", false, false, false));
				theValueObj = propValue;
			}
			else
			{	// Remaining values are stored as plain strings
				checkDefaultProperty(activeAddDef, currentProperty);

				// A max length of 0 means no limit. Only string-valued properties are checked, so
				// a 300-character value with a limit of 255 fails with cmValueTooLong.
				if ( theValue != null &&
						currentProperty.getMaxLength() != 0 &&
						(currentProperty.getType().getValueType() == CMPropertyTypes.XML_STRING) &&
						theValue.length() > currentProperty.getMaxLength() ) {
					throw new CMException(
							"cmValueTooLong",
							new CMException.Parm("Length", Integer.toString(theValue.length()) ),
							new CMException.Parm("Max", Integer.toString(currentProperty.getMaxLength()) ),
							new CMException.Parm("Property", currentProperty.getName()) );
				}

				theValueObj = theValue;

				// An explicit data type wins over the one remembered from an attachment-capable
				// base64 property.
				if ( currentProperty.hasMeaning( CMPropertyMeaning.DATATYPE ) ) {
					dataType_ = null;
				}
			}
			// Either schema-info flag asks for the value to be applied to descendants, which is
			// allowed only for inheritable properties.
			if ( xmlElSchemaInfo != null &&
				(	xmlElSchemaInfo.getOptionalChildBooleanValueWithName(
						"updateAllDescendents", false ) ||
					xmlElSchemaInfo.getOptionalChildBooleanValueWithName(
						"applyUpdateToDescendants", false )
				))
			{
				if ( !currentProperty.isInheritable())
				{
					throw new CMException("cmNotUpdateDescProp", new CMException.Parm("Property", currentProperty.getName()));
				}
				if( activeAddDef.updateAllDescendantNames == null ){
					activeAddDef.updateAllDescendantNames = new ArrayList<CMProperty>();
				}
				activeAddDef.updateAllDescendantNames.add(currentProperty);
			}
			activeAddDef.addUnique( currentProperty, theValueObj );
		}
		catch ( CMException ex )
		{
			// Run-option failures already name the option, so they pass through unwrapped; all
			// others are wrapped with the class and property.
			if (ex.getCode().equals("cmFailReadRunOption")) {
				throw ex;
			} else {
				if (currentProperty != null)
					propName = currentProperty.getName();
				throw new CMException(
					ex,
					"cmFailReadProp",
					new CMException.Parm[]{
						new CMException.Parm("Class", objectClass.getLocalizedName()),
						new CMException.Parm("Property", propName)
					});
			}
		}
	}

	/**
	 * Depends on propSet_, which getObjectIntoAddDef sets up.
	 */
	protected CMProperty findProperty( CMPropertyMeaning meaning, CMObjectClass objectClass )
	{
		return propSet_.getProperty( meaning, objectClass );
	}

	/**
	 * Each rule's retained class must have a retention rule defined on the owning class.
	 */
	protected static void validateRetentionsForClass( CMRetentionRuleArray retentions, CMObjectClass objectClass ) throws CMException
	{
		for ( int i = 0; i < retentions.getSize(); ++i )
		{
			CMRetentionRule rule = ( CMRetentionRule ) retentions.getItem( i );
			CMObjectClass retainableClass = rule.getObjectClass();
			if ( objectClass.getRetentionRule( retainableClass ) == null )
			{
				throw new CMException( "cmBadRetentionClass", new CMException.Parm( "class", objectClass.getName() ), new CMException.Parm( "retentionClass", retainableClass.getName() ) );
			}
		}
	}

	/**
	 * Builds one rule per child. An absent or blank maxObjects gives 0, while "-1" or "abc" fails
	 * with bad property data. The class and prop children are required and must name an existing
	 * class and one of its properties.
	 */
	public static CMDbStoreRetentionRuleArray parseRetentionRuleArray( CMObjectClasses objectClasses, XMLElement xmlElValue, String currentPropertyName ) throws CMException
	{
		List<XMLElement> retentionRules = xmlElValue.getChildren();
		CMDbStoreRetentionRuleArray rules = new CMDbStoreRetentionRuleArray();
		for ( int ruleIdx = 0, ruleCount = retentionRules.size(); ruleIdx != ruleCount; ++ruleIdx )
		{
			XMLElement elRetentionRule = retentionRules.get( ruleIdx );
			XMLElement elObjectClass = elRetentionRule.getChildWithName( "objectClass" );
			XMLElement elProperty = elRetentionRule.getChildWithName( "prop" );
			XMLElement elMaxObjects = elRetentionRule.getOptionalChildWithName( "maxObjects" );
			XMLElement elMaxDuration = elRetentionRule.getOptionalChildWithName( "maxDuration" );

			String maxObjectsValue = null;
			int maxObjects = 0;
			if ( elMaxObjects != null )
			{
				maxObjectsValue = elMaxObjects.value_;
			}

			if ( maxObjectsValue != null && maxObjectsValue.trim().length() > 0 )
			{
				try
				{
					maxObjects = Integer.parseInt( maxObjectsValue );
					if ( maxObjects < 0 )
					{
						throw new CMException( "cmBadPropertyData", new CMException.Parm( "Property", currentPropertyName ) );
					}
				}
				catch ( NumberFormatException ex )
				{
					throw new CMException( ex, "cmBadPropertyData",
							new CMException.Parm[] { new CMException.Parm( "Property", currentPropertyName ) } );
				}
			}

			CMObjectClass objClass = objectClasses.getClassByName( elObjectClass.value_, CMExecutionContext.get().executingStaticRequest() );
			if ( objClass == null )
			{
				throw new CMException( "cmBadRetentionClass", new CMException.Parm( "class", elObjectClass.value_ ), new CMException.Parm( "retentionClass",
						elObjectClass.value_ ) );
			}

			CMProperty prop = objClass.getProperty( elProperty.value_ );
			if ( prop == null )
			{
				throw new CMException( "cmBadPropertyData", new CMException.Parm( "Property", elProperty.value_ ) );
			}

			if ( !( objClass.hasProperty( prop ) ) )
			{
				throw new CMException( "cmInvalidProperty", new CMException.Parm( "Property", currentPropertyName ), new CMException.Parm( "Class",
						objClass.getName() ) );
			}

			rules.add( new CMDbStoreRetentionRule( objClass, prop, maxObjects, ( elMaxDuration != null ) ? elMaxDuration.value_ : null ) );
		}

		return rules;
	}

	/**
	 * A missing data source name becomes the empty string.
	 */
	public static CMDbStoreRepositoryRuleArray parseRepositoryRuleArray( CMObjectClasses objectClasses, XMLElement xmlElValue ) throws CMException
	{
		List<XMLElement> repositoryRules = xmlElValue.getChildren();
		CMDbStoreRepositoryRuleArray rules = new CMDbStoreRepositoryRuleArray();
		for ( int ruleIdx = 0, ruleCount = repositoryRules.size(); ruleIdx != ruleCount; ++ruleIdx )
		{
			XMLElement elRepositoryRule = repositoryRules.get( ruleIdx );
			XMLElement elObjectClass = elRepositoryRule.getChildWithName( "objectClass" );
			XMLElement elDataSource = elRepositoryRule.getChildWithName( "dataSourceName" );
			CMObjectClass objClass = objectClasses.getClassByName( elObjectClass.value_, CMExecutionContext.get().executingStaticRequest() );
			if ( objClass == null )
			{
				throw new CMException( "cmBadRepositoryClass", new CMException.Parm( "class", elObjectClass.value_ ) );
			}

			String dataSourceName = "";
			if ( elDataSource.value_ != null )
			{
				dataSourceName = elDataSource.value_;
			}

			rules.add( new CMDbStoreRepositoryRule( objClass, dataSourceName ) );
		}

		return rules;
	}

	/**
	 * The multilingual and default forms of one property may not both be set on the same AddDef.
	 */
	private void checkDefaultProperty( AddDef addDef, CMProperty prop ) throws CMException
	{
		CMProperty otherProp = prop.getDefaultMultilingualProperty();
		if ( otherProp == null )
			otherProp = prop.getMultilingualProperty();

		if ( otherProp != null && addDef.contains( otherProp ) )
			throw new CMException( "cmDuplicateProperty", new CMException.Parm( "Property", prop.getName() ) );
	}

	/**
	 * Visits each non-null entry. Policies and options are either moved to the import update
	 * AddDef or validated now. Reference-bearing XML is converted into arrays and then checked by
	 * validateBaseClassArrayProperty. Other entries are left as they are.
	 */
	protected void validateObjectProperties( AddDef addDef, ValidateOptions options ) throws CMException
	{
		if ( addDef == null )
			return;

		for ( AddDef.Entry entry = addDef.firstEntry(); entry != null; entry = entry.next() )
		{
			Object value = entry.getValue();
			if ( value == null )
				continue;

			CMProperty property = entry.getProperty();
			CMPropertyTypes.Type propType = property.getType();

			if ( property == CMProperty.POLICIES || property == CMProperty.USERCAPABILITYPOLICIES )
			{
				if ( options.postponeSecurityReferences )
					addPropForImportUpdate( addDef, entry );
				else
					validatePolicies( addDef, entry, options );
				continue;
			}

			if ( propType == CMPropertyTypes.BIBUS_OPTIONARRAY )
			{
				if ( options.postponeIdBasedReferences )
					addPropForImportUpdate( addDef, entry );
				else
					validateOptions( addDef, entry, options );
				continue;
			}

			// Parameters are validated and then fall through, so they also receive the reference
			// checks below.
			if ( propType == CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY )
			{
				validateParameters( addDef, entry, options );
			}

			if ( property.isRefsSecurity() )
			{
				// otherwise the security references are resolved by validateBaseClassArrayProperty
				if ( options.postponeSecurityReferences )
				{
					addPropForImportUpdate( addDef, entry );
					continue;
				}
			}
			else if ( property.isStoreIDBased() || property.hasStoreIDBasedSubproperty() )
			{
				if ( options.postponeIdBasedReferences )
				{
					addPropForImportUpdate( addDef, entry );
					continue;
				}
			}

			if ( property.getType() == CMPropertyTypes.BIBUS_BASECLASSARRAY )
			{
				if ( value instanceof XMLElement )
					entry.setValue( readBaseClassArrayFromList( property, ( XMLElement ) value ) );
			}
			else if ( property.getType() == CMPropertyTypes.BIBUS_NAVIGATIONPATHARRAY )
			{
				if ( value instanceof XMLElement )
				{
					entry.setValue( readNavigationPathArray( ( XMLElement ) value, property, options.fromImport ) );
				}
			}
			else if ( property.getType() == CMPropertyTypes.BIBUS_DEPLOYMENTREFERENCEARRAY )
			{
				if ( value instanceof XMLElement )
				{
					entry.setValue( readDeploymentReferenceArray( ( XMLElement ) value, property, options.fromImport ) );
				}
			}
			else
			{
				continue;
			}

			validateBaseClassArrayProperty( addDef, entry, options );
		}
	}

	protected void validateParameters( AddDef addDef, AddDef.Entry entry, ValidateOptions options ) throws CMException
	{
	}

	/**
	 * Test if a reference is 3rd Party based on the first step of the path
	 */
	public static boolean isThirdPartyReference( ICMStorePath path )
	{
		// A first-step CAMID literal that does not start with ":" counts as third-party. For
		// example, "x:u:1" is third-party while ":" followed by anything is not; a path with no
		// CAMID is not.
		if ( path.size() > 0 )
		{
			String camid = path.stepAt( 0 ).getCAMIDLiteral();
			if ( camid != null && !camid.startsWith( ":" ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds each base-class-array subproperty reference by reference. In complex types, a
	 * dropped or null reference becomes a null placeholder so that positions stay aligned. In
	 * plain arrays it is simply omitted.
	 */
	private void validateBaseClassArrayProperty( AddDef addDef, AddDef.Entry entry, ValidateOptions options ) throws CMException
	{
		CMProperty property = entry.getProperty();
		Object propValue = entry.getValue();
		boolean isComplexProp = property.isComplexType();

		ArrayList<? extends CMProperty> subpropertiesAndSelf = property.getSubpropertiesAndSelf();
		for ( int idx = 0; idx < subpropertiesAndSelf.size(); ++idx )
		{
			CMProperty subprop = subpropertiesAndSelf.get( idx );

			if ( subprop.getType() != CMPropertyTypes.BIBUS_BASECLASSARRAY )
			{
				continue;
			}

			Object value = propValue;
			if ( isComplexProp )
			{
				value = CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue( value );
			}
			CMBaseClassArray oldValue = ( CMBaseClassArray ) value;
			if ( oldValue == null || oldValue.getSize() <= 0 )
			{
				continue;
			}

			CMBaseClassArray newValue = new CMDbStoreBaseClassArray();

			for ( int j = 0; j < oldValue.getSize(); ++j )
			{
				CMDbStoreObjectReference objRef = ( CMDbStoreObjectReference ) oldValue.getItem( j );

				if ( objRef == null )
				{
					if ( isComplexProp )
					{
						newValue.add( null );
					}
					continue;
				}

				try
				{
					CMStoreXPath xpath = new CMStoreXPath( objRef.getSearchPath(), 10 );
					if ( !subprop.isStoreIDBased() )
					{
						// Current-user steps such as "~" are resolved into a concrete path, except
						// for store-ID-based references.
						xpath.ResolveCurrentUserSteps( true, false );
					}

					// Remove the 3rd Party Reference
					if ( options.remove3dPartyReferences )
					{
						// Schedule credentials and owners may point to third parties, so they are
						// exempt from removal.
						boolean doRemove = true;
						if ( addDef.objectClass == CMObjectClass.SCHEDULE && property == CMProperty.CREDENTIAL )
						{
							//Schedule.credential can reference 3rd party
							//We do not check it here
							doRemove = false;
						}
						else if ( property == CMProperty.OWNER )
						{
							//Owner can be 3rd party
							doRemove = false;
						}

						if ( doRemove && isThirdPartyReference( xpath ) )
						{
							if ( isComplexProp )
							{
								newValue.add( null );
							}
							continue;
						}
					}

					if ( subprop.isRefsSecurity() )
					{
						// A resolved security reference replaces the stored path. A third-party
						// reference that cannot be found either fails or is dropped, depending on
						// failInvalidReferences.
						CMObjectReference tempRef = validateSecurityReference( xpath, true, addDef.isImport );
						if ( tempRef != null )
						{
							objRef.setSearchPath( tempRef.getSearchPath() );
							xpath = new CMStoreXPath( tempRef.getSearchPath() );
						}
						else if ( isThirdPartyReference( xpath ) )
						{
							// reference does not exist in the system yet
							if ( options.failInvalidReferences )
							{
								throw new CMException( "cmInvalidReference2",
										new CMException.Parm( "property", property.getName() ),
										new CMException.Parm( "path", objRef.getSearchPath() ) );
							}

							if ( isComplexProp )
							{
								newValue.add( null );
							}
							continue;
						}
					}

					// Store IDs are swapped through the substitution map, or cleared when there is
					// no map. The path is added to the lock list, and the AddDef is marked for
					// resolveIDBasedReferences.
					if ( subprop.isStoreIDBased() )
					{
						if ( options.storeIDSubstitutes != null )
						{
							String storeID = objRef.getStoreID();
							if ( storeID != null )
							{
								String newStoreID = options.storeIDSubstitutes.get( storeID );
								objRef.setStoreID( newStoreID );
								if ( newStoreID != null )
								{
									// update path
									xpath = CMStoreXPath.fromStoreID( newStoreID );
								}
							}
						}
						else
						{
							objRef.setStoreID( null );
						}

						lockedPaths_.add( xpath );
						addDef.hasIDBasedReferences = true;
					}
				}
				catch ( CMException cmex )
				{
					throw new CMException( cmex, "cmFailReadProp", new CMException.Parm[] {
							new CMException.Parm( "Class", addDef.objectClass.getLocalizedName() ),
							new CMException.Parm( "Property", property.getName() ) } );
				}

				newValue.add( objRef );
			}

			if ( isComplexProp )
			{
				entry.setValue( CMIDBasedReferencesUtils.mergeComplexType( propValue, newValue ) );
			}
			else
			{
				// An emptied plain array is stored as null; removing every recipient is an error
				// unless third-party removal was requested.
				if ( newValue.getSize() == 0 )
				{
					if ( property == CMProperty.RECIPIENTS && !options.remove3dPartyReferences )
					{
						// must have a recipient
						throw new CMException( "cmAllRecipientsRemoved" );
					}
					newValue = null;

				}
				entry.setValue( newValue );
			}
		}

		if ( property == CMProperty.OWNER ) // not import
		{
			// Outside imports, and when access checks apply, the first owner reference must be one
			// of the current user's identities.
			if ( !options.fromImport && CMExecutionContext.get().requireAccessCheck() )
			{
				String sCAMID = ( ( CMBaseClassArray ) propValue ).getReference( 0 ).getSearchPath();
				if ( !CMExecutionContext.get().isCurrentUserIdentityIncludePath( sCAMID ) )
				{
					throw new CMException( "cmNotGiveOwner" );
				}
			}
		}
	}

	/**
	 * Test if a namespace specified by camid exists
	 * by retrieving search path /directory/namespace[@id = camid]
	 * @param map Hashmap to cache already retrieved namespace existence test
	 */
	public static boolean isNamespaceValid( HashMap<String, Boolean> map, CMStoreXPath path, CMStore store ) throws CMException
	{
		// Results are cached per namespace ID in the caller's map, so several references into one
		// namespace cost a single admin query; both true and false are cached.
		String camid = path.getCAMIDFromFirstStep();
		String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID( camid );
		Boolean isValid = map.get( namespaceID );
		if ( isValid != null )
		{
			return isValid;
		}

		if ( store == null )
		{
			store = CMExecutionContext.get().getStore();
		}

		CMStoreQueryResults qresults = null;
		isValid = Boolean.FALSE;
		CMStorePath pathNamespace = new CMStoreXPath( "/directory/namespace[@id='" + namespaceID + "']" );
		try
		{
			qresults = store.executeQuery( pathNamespace, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null );
			if ( qresults != null && qresults.next() )
			{
				isValid = Boolean.TRUE;
			}
		}
		finally
		{
			if ( qresults != null )
			{
				qresults.release();
			}
		}
		map.put( namespaceID, isValid );
		return isValid;
	}

	/**
	 * Validate the policies
	 */
	protected void validatePolicies( AddDef addDef, AddDef.Entry entry, ValidateOptions options ) throws CMException
	{
		// Each child item's securityObject/searchPath/value is resolved, removed or replaced. The
		// list is then wrapped as a policy document and converted to bytes by AznUtil; a value
		// with no child list stores null.
		String policyXML = null;
		CMProperty property = entry.getProperty();

		XMLElement xmlElValue = ( XMLElement ) entry.getValue();
		HashMap< String, Boolean > map = new HashMap<String, Boolean>();

		try
		{
			XMLElement el;
			XMLElement elItem;
			List<XMLElement> valChildren = xmlElValue.getChildren();

			if ( valChildren != null )
			{
				for ( int childIndex = 0; childIndex < valChildren.size(); childIndex++ )
				{
					elItem = valChildren.get( childIndex );
					if ( elItem == null ) //clean up invalid entries
					{
						// After a removal the index steps back so the item that moved into that
						// slot is visited. Removing index 1 of 3 makes the old index 2 the next
						// item checked.
						valChildren.remove( childIndex );
						childIndex--;
					}
					else
					{
						el = elItem.getChildWithName( "securityObject" );
						el = el.getChildWithName( "searchPath" );
						el = el.getChildWithName( "value" );
						if ( el.value_ == null )
						{
							throw new CMException( "cmNoSelection" );
						}

						if ( addDef.isImport )
						{
							// Imports may remap role paths through upgradeMigratedRoleNames; a
							// null result keeps the path.
							String remappedPath = upgradeMigratedRoleNames( addDef, el.value_ );
							if ( remappedPath != null )
							{
								el.value_ = remappedPath;
							}
						}

						CMStoreXPath path = new CMStoreXPath( el.value_ );
						if ( isThirdPartyReference( path ) && !isNamespaceValid( map, path, store_ ) )
						{
							//namespace not found so remove the reference
							valChildren.remove( childIndex );
							childIndex--;
						}
						else if ( options.remove3dPartyReferences && isThirdPartyReference( path ) )
						{
							valChildren.remove( childIndex );
							childIndex--;
						}
						else
						{
							CMObjectReference ref = validateSecurityReference( path, false, addDef.isImport );
							if ( ref == null )
							{
								// An unresolved local reference either fails or removes the item.
								// An unresolved third-party reference is kept with the path
								// rewritten in canonical form.
								if ( !isThirdPartyReference( path ) )
								{
									if ( options.failInvalidReferences )
									{
										throw new CMException( "cmBadSecurityReferenceDoesNotExist",
												new CMException.Parm( "Reference", path.getOriginalPath() ) );
									}

									// remove the policy if it was invalid reference
									valChildren.remove( childIndex );
									childIndex--;
									continue;
								}
								else
								{
									el.value_ = path.toString();
								}
							}

							if ( ref != null )
							{
								CMObjectClass cls = ref.getObjectClass();
								// Classes that cannot take policies are an error for normal
								// requests; imports log the error and drop the item instead.
								if ( cls != null && !cls.isPolicyValid() )
								{
									CMException badSecurityReferenceException = new CMException( "cmBadSecurityReferencePolicy",
											new CMException.Parm( "Type", cls.getName() ),
											new CMException.Parm( "Reference", path.getOriginalPath() ) );

									if (addDef.isImport)
									{
										CMIndications.logException( new CMException( badSecurityReferenceException, "cmBadSecurityReferenceFromArchive",
												new CMException.Parm[] {
														new CMException.Parm( "Property", CMProperty.POLICIES.getName() ),
														new CMException.Parm( "Class", addDef.objectClass.getName() ) } ) );
										valChildren.remove( childIndex );
										childIndex--;
									}
									else
										throw badSecurityReferenceException;
								}
								else
								{
									el.value_ = ref.getSecurityReference();
								}
							}
						}
					}
				}

				xmlElValue.normalize();

				// The wrapper element is named after the property and typed cm:typeName, with the
				// cm prefixes declared, so AznUtil receives one complete document.
				StringBuffer policyBuf = new StringBuffer( "<" ).append( property.getName() );
				policyBuf.append( " " ).append( "xsi" ).append( ":" )
						.append( "type" ).append( "=\"" ).append( "cm" ).append( ":" )
						.append( property.getType().getName() ).append( "\"" );
				policyBuf.append( XMLElement.getCMPrefixes() ).append( " >" )
						.append( xmlElValue.makeXML( null, true, false ) ).append( "</" )
						.append( property.getName() ).append( ">" );
				policyXML = policyBuf.toString();
			}

			try
			{
				byte[] arrPolicy = null;

				if ( policyXML != null )
				{
					CMExecutionContext context = CMExecutionContext.get();
					AznUtil azn = new AznUtil( CMServlet.AAA, context.getAccManPassportID(),
							context.getCAMAdditionalInfo() );

					arrPolicy = azn.createPolicy( property.getName(), policyXML );
				}

				entry.setValue( arrPolicy );
			}
			catch ( AAAException e )
			{
				throw new CMException( e, "cmBadPropertyData", new CMException.Parm[] { new CMException.Parm(
						"Property", property.getName() ) } );
			}
		}
		catch ( Exception ex )
		{
			throw new CMException( ex, "cmFailReadProp", new CMException.Parm[] {
					new CMException.Parm( "Class", addDef.objectClass.getLocalizedName() ),
					new CMException.Parm( "Property", property.getName() ) } );
		}
	}

	/**
	 * Hook for import role remapping; null means keep the path.
	 */
	protected String upgradeMigratedRoleNames( AddDef adef, String searchPath )
	{
		return null;
	}

	/**
	 * Validates and normalizes search path-based and [encrypted] credential-based property options
	 * 
	 * @param addDef - the definition of the object being added
	 * @param entry - The Entry which wraps the actual parameter value
	 * @param options - the validation options
	 * @throws CMException if any property option value or format is not consistent.
	 */
	protected void validateOptions(AddDef addDef, AddDef.Entry entry, ValidateOptions options) throws CMException
	{
		// Builds a typed name-value array from the option elements. Each option needs an xsi type,
		// a name and a name type. Search-path values are resolved for the current user, external
		// references are filtered, and password options are encrypted. An option with no value
		// child stores its other children as the value.
		CMProperty prop = entry.getProperty();
		XMLElement xmlElValue = (XMLElement)entry.getValue();
		if (xmlElValue == null)
			return;
		
		String strName = null;
		try
		{
			CMDbStoreTypedNameValuePairArray propValue = new CMDbStoreTypedNameValuePairArray();
			// option entries
			ListIterator<XMLElement> iter = xmlElValue.getChildren().listIterator();
			while (iter.hasNext())
			{
				XMLElement elOption = iter.next();
				if (elOption.xsiType_ == null)
				{
					throw new CMException(new CMException("cmMissingXSIType", new CMException.Parm("Name", elOption.name_)),
											"cmBadPropertyData",
											new CMException.Parm[] { new CMException.Parm("Property", prop.getName()) });
				}

				XMLElement elName = elOption.getChildWithName("name");
				if (elName.value_ == null || elName.value_.length() == 0)
					throw new CMException("cmMissingNameOrValue");

				if (elName.xsiType_ == null)
				{
					throw new CMException(new CMException("cmMissingXSIType", new CMException.Parm("Name", elName.name_)),
											"cmBadPropertyData",
											new CMException.Parm[] { new CMException.Parm("Property", prop.getName()) });
				}

				// cache the current option's name for error reporting
				strName = elName.value_;
				
				/* check:
				 * 1. if we should remove references outside of the norbevia namespace for this option
				 * 2. if a specific option should be verified for search path-based references
				 * or if the option contains any search path-based reference using an option-recognized XSI type
				 */
				boolean normalizeSR = false;
				boolean canBeExternalRef = false;
				// Normalization applies when the option type is listed, or when the name maps to
				// the name's xsi type; for example, "printer" with runOptionEnum.
				if (resolvableOptionTypes_.contains(elOption.xsiType_))
				{
					normalizeSR = true;
				}
				else
				{
					// specific property, specific named, option
					Object ns = resolvableOptionNames_.get(strName);
					if (ns != null && ns.equals(elName.xsiType_))
					{
						normalizeSR = true;
					}
				}

				// For example, "to" typed deliveryOptionEnum or mobileOptionEnum may hold external
				// references, which are then removed when they fail the namespace check.
				if (options.remove3dPartyReferences)
				{
					// strName is already set
					ArrayList<String> enumNames = resolvableOptionNSRef_.get(strName);
					if (enumNames != null)
					{
						for (int i = 0; i < enumNames.size(); ++i)
						{
							String enumName = enumNames.get(i);
							if (enumName.equals(elName.xsiType_))
							{
								canBeExternalRef = true;
								break;
							}
						}
					}
				}
				// saveAs keeps its path in parentSearchPath, and only a path starting with "~" is
				// rewritten.
				if (strName.equalsIgnoreCase("saveAs"))
				{
					XMLElement elValue = elOption.getChildWithName("parentSearchPath");
					if (elValue.value_.charAt(0) == '~')
					{
						// Resolve for current user
						CMStoreXPath path = new CMStoreXPath(elValue.value_);
						path.ResolveCurrentUserSteps(true, false);
						elValue.value_ = path.toString();
					}
				}
				else if (normalizeSR)
				{
					XMLElement elValue = elOption.getChildWithName("value");

					if (elValue.isArray_)
					{
						List<XMLElement> children = elValue.getChildren();
						if (children == null)
						{
							// The continue skips the add at the end of the loop, so an array value
							// with no child list is left out of the result.
							continue;   // empty array, nothing to normalize
						}
						ListIterator<XMLElement> it = children.listIterator();
						while (it.hasNext())
						{
							XMLElement elItem = it.next();
							if (elItem.value_ == null || elItem.value_.length() == 0)
								throw new CMException("cmMissingNameOrValue");
							if (canBeExternalRef && !CMCAMIDHelper.isNorbeviaNamespace(elItem.value_))
							{
								it.remove();
							} 
							else if (elItem.value_.charAt(0) == '~')
							{
								// Resolve for current user
								CMStoreXPath path = new CMStoreXPath(elItem.value_);
								path.ResolveCurrentUserSteps(true, false);
								elItem.value_ = path.toString();
							}
						}
						// The item loop may have removed every entry as a non-Norbevia namespace
						// reference. When that happens the whole option is dropped instead of
						// being stored with an empty value.
						if (children.isEmpty()) {
							continue; // don't add to the xml if only 3rd party namespace reference
						}
					}
					else // !elValue.isArray_
					{
						if (elValue.value_ == null || elValue.value_.length() == 0)
							throw new CMException("cmMissingNameOrValue");

						// A single value that points outside the Norbevia namespace drops the whole
						// option.
						if (canBeExternalRef && !CMCAMIDHelper.isNorbeviaNamespace(elValue.value_)) {
							continue; // don't add to the xml if only 3rd party namespace reference
						}
						if (elValue.value_.charAt(0) == '~')
						{
							// Resolve for current user
							CMStoreXPath path = new CMStoreXPath(elValue.value_);
							path.ResolveCurrentUserSteps(true, false);
							elValue.value_ = path.toString();
						}
					}    				
				}

				// get+validate the 'value'
				XMLElement elValue = elOption.getOptionalChildWithName("value");
				if (elValue != null)
				{
					elValue.normalize();
					
					// Outside imports, these three password options are encrypted before storage
					// and kept as the encrypted credential XML.
					if ( ( elName.value_.equals("archiveEncryptPassword") ||
						   elName.value_.equals("userPassword") ||
						   elName.value_.equals("ownerPassword") ) &&
						   elValue.value_ != null &&
						   !addDef.isImport)
					{
						try
						{
							elValue.value_ = readCredentials(elValue.value_, false, addDef.isImport);
						}
						catch (Exception ex)
						{
							throw new CMException(
									ex,
									"cmBadPropertyData",
									new CMException.Parm[] { new CMException.Parm("Property", prop.getName()) });
						}
					}
					propValue.add(elName.value_, elName.xsiType_, elValue.makeXML("", true/*pretty*/, false, false), elOption.xsiType_);
					continue;
				}

				// we got no 'value', assume structural option (valid for our options BUT NOT in general)
				StringBuffer valueBuf = new StringBuffer();
				// The structural form concatenates the serialized XML of every child except name;
				// an option with nothing else is rejected.
				ListIterator<XMLElement> it= elOption.getChildren().listIterator();
				while (it.hasNext())
				{
					XMLElement el = it.next();
					if (!el.name_.equals("name"))
					{
						el.normalize();
						valueBuf.append(el.makeXML("", true/*pretty*/, false, false));
					}
				}
				if (valueBuf.length() == 0)
					throw new CMException("cmMissingNameOrValue");
				propValue.add(elName.value_, elName.xsiType_, valueBuf.toString(), /*type*/ elOption.xsiType_);
			}
			
			// An options array left empty is stored as null.
			if (propValue.getSize() == 0)
				propValue = null;   // don't store an empty options array
			
			entry.setValue(propValue);
		}
		catch (Exception ex)
		{
			String objClassName = addDef.objectClass.getLocalizedName();
			// Once the option name is known the failure reports it as cmFailReadRunOption, which
			// addOnePropertyIntoAddDef passes through without re-wrapping.
			if (strName != null)
			{
				throw new CMException(ex, "cmFailReadRunOption",
									new CMException.Parm[] {new CMException.Parm("Class", objClassName),
															new CMException.Parm("Property", prop.getName()),
															new CMException.Parm("RunOption", strName) });
			}
			else
			{
				throw new CMException(ex, "cmFailReadProp",
									new CMException.Parm[] {new CMException.Parm("Class", objClassName),
															new CMException.Parm("Property", prop.getName()) });
			}
		}
	}
	
	/**
	 * Resolves a security object reference, creating a proxy object for it if requested
	 * @param path - the search path of the security object
	 * @param createProxy - whether a proxy object should be created if the object has no ID yet
	 * @param isImport - whether the reference is resolved as part of an import
	 * @return the resolved reference, or null if nothing matches the path
	 * @throws CMException if the reference is ambiguous or does not exist
	 */
	private CMObjectReference validateSecurityReference(CMStoreXPath path, boolean createProxy, boolean isImport) throws CMException
	{		
		// Locks the path and its secondary paths for the lookup, and releases all locks in the
		// finally block whatever the outcome.
		CMObjectReference objRef = null;
		
		// Lock path and its tenantID if it is an explicit one
		List<ICMStorePath> locks = path.getSecondaryPaths();
		locks.add(path);
		lockMgr_.requestLocks(locks);
		
		CMStoreQueryResults results = null;
		int objectID = -1;
        String securityRef = null;
        CMObjectClass objClass = null;
        String normalizedPath = null;
		
		try
		{
			if (store_ == null) {
				store_ = CMExecutionContext.get().getStore();
			}
			// The first query uses permission mask 33280; if it finds nothing, an admin query
			// retries, which can find a proxy that has no security ID yet.
			results = store_.executeQuery(path, null, null, 0, 33280, null);		
			if (!results.next())
			{
				// If no objectID found, try searching the path/securityRef string as if it is a proxy object
				// that hasn't been auto-populated with the object security ID yet
                results.release();
				results = store_.executeQuery(path, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);		
				if (!results.next())
				{
					return null;
				}
			}

			securityRef = results.getSecurityReference();
            objectID = results.getObjectID();
            objClass = results.getObjectClass();
            normalizedPath = results.getSearchPath();
			
			// May it matches more then once
			if (results.next())
			{
				throw new CMException("cmBadSecurityReferenceMultipleSelect", new CMException.Parm("Reference", path.getOriginalPath()));
			}
			
			results.release();
			results = null;
			
			// Check if the secRef is null
			if (securityRef == null)
			{
				throw new CMException("cmBadSecurityReferenceDoesNotExist", new CMException.Parm("Reference", path.getOriginalPath()));
			}
			
			// If there is no objectID found and createProxy is true, a proxy object should be created based
			// on the security id
            if (objectID <= 0 && createProxy)
			{
                String sCamID = CMCAMIDHelper.CAMIDFromSearchPath(securityRef);
                if (sCamID == null)
                {
                    throw new CMException("cmBadSecurityReferenceDoesNotExist", new CMException.Parm("Reference", path.getOriginalPath()));
                }
				
				// Create proxy object
				// Release the locks before creating the proxy object
				lockMgr_.releaseLocks();
				if (isImport)
				{
                    objectID = store_.createSecurityProxyObject(sCamID, null, objClass, 0, true).getObjectID();
				}
				else
				{
                    objectID = store_.createSecurityProxyObject(sCamID, null, objClass);
				}
                if (objectID == -1)
                {
                    throw new CMException("cmBadSecurityReferenceDoesNotExist", new CMException.Parm("Reference", path.getOriginalPath()));
                }
			}
		
            objRef = new CMDbStoreObjectReference(objClass, normalizedPath, securityRef);
		}
		finally
		{
			CMQueryUtils.safeQueryResultsRelease(results);
			lockMgr_.releaseLocks();
		}
		return objRef;
	}
				
	/**
	 * Namespaces may be created only during startup or by static requests. External classes may
	 * not go under a CAMID parent that lacks the leading colon. For example, CAMID("x:u") is
	 * rejected while CAMID(":") is allowed.
	 */
	protected void validateAdd(String parentPath, AddDef addDef) throws CMException
	{
		// Make sure that the namespace object only can be added (created) under ROOT
		// The check will be skipped during dispatcher/root node initialization (i.e. CMS startup)
		// for creation of the namespace object 
		if (addDef.objectClass == CMObjectClass.NAMESPACE && !CMServlet.CMisComingUp_ &&
				!CMExecutionContext.get().executingStaticRequest())
		{
			throw new CMException("cmClassBadLocation",
					new CMException.Parm("Class", addDef.objectClass.getLocalizedName()),
					new CMException.Parm("Path", CMQueryUtils.getPath(store_, parentPath)));
		}

		// Make sure that external objects can only be added (created) under a third
		// party namespace
		if (addDef.objectClass.isExternal() &&
				parentPath != null && parentPath.startsWith("CAMID(") && !parentPath.startsWith("CAMID(\":"))
		{
			throw new CMException("cmClassBadLocation",
					new CMException.Parm("Class", addDef.objectClass.getLocalizedName()),
					new CMException.Parm("Path", CMQueryUtils.getPath(store_, parentPath)));
		}
	}
	
	/**
	 * Ensure that a name does not start with a colon when it is not allowed
	 */
	protected void validateName(AddDef addDef) throws CMException 
	{
		// Applies only to classes that forbid leading colons, and the error does not echo the
		// offending name.
		if (addDef.objectClass.isNameStartsWithColonNotAllowed()) 
		{
			String name = findNameStartsWithColon(addDef);
			if (name != null) 
			{
				throw new CMException("cmInvalidNameInNorbeviaNS");
			}
		}
	}

	/**
	 * Examine the name property for a name starting with a colon
	 * 
	 * @return the name property starting with a colon if one is found, or "null" if one is not found
	 */
	protected String findNameStartsWithColon(AddDef addDef) throws CMException
	{		
		// check names
		CMLocalizedStringArray localizedName = addDef.localizedName;
		// When localized names exist, only they are checked; the plain name is checked only when
		// there is no localized array.
		if (localizedName != null)
		{
			for (int i = 0; i < localizedName.getSize(); i++)
			{
                String name = localizedName.get(i).getValue();
				if (name != null && name.startsWith(":"))
				{
					return name;
				}
			}
		}
		else
		{
			String name = addDef.name;
			if (name != null && name.startsWith(":")) 
			{
				return name;
			}
		}
		
		return null;
	}
		
	// Reject compound paths and query-only functions for non-query commands
	protected void validatePathForNonQueryCommand(CMStoreXPath objectContext, String command) throws CMException {
		// A null path is accepted. Union paths, and first-step functions that do not support
		// non-query operations, are rejected.
		if (objectContext == null) {
			return;
		}

		if (objectContext.isUnion()) {
			throw new CMException("cmBadCompoundPathOp", new CMException.Parm("Path",objectContext.getOriginalPath()));	      		
		} 
		
		// Check for unsupported location steps
		CMStorePathStep firstStep = (objectContext.size() > 0 ? objectContext.stepAt(0) : null);			    			
		if (firstStep != null) {		    			
			// These steps are meant to be used with queries only
			CMConstants.FunctionDef function = firstStep.getNodeSetFunction();
			if (function != null && !function.supportNonQueryOp()) {
				throw new CMException("cmInvalidCommand", 
						              new CMException.Parm("name", function.getName()), 
						              new CMException.Parm("command", command));
			}
		}
	}
	
	/**
	 * Count the existing instances of childObjectClass under the container and check that adding another
	 * one does not violate the max occurs for the childObjectClass based on the parent object class.
	 * @param containerSearchPath - search path of the container/parent.
	 * @param parentObjectClass - object class of the container.
	 * @param childObjectClass - object class to check existence and enforce maxOccurs.
	 * @param tenantID - null if no tenant otherwise the tenant ID to check.
	 * @return the number of existing children that were counted.
	 * @throws CMException with type = "cmOverMaxChild" if the new object would violate maxOccurs.
	 */
	protected int validateMaxOccurs(String containerSearchPath, CMObjectClass parentObjectClass, CMObjectClass childObjectClass, String tenantID) throws CMException
	{
		return validateMaxOccurs(containerSearchPath, parentObjectClass, childObjectClass, tenantID, true);
	}
		
	/**
	 * Children are always counted for per-tenant limits, but otherwise only when the limit is
	 * bounded. Adding is refused when the count already reaches the limit: with maxOccurs 1 and
	 * one existing child, 1 >= 1 throws. The count is returned either way.
	 */
	protected int validateMaxOccurs(String parentSearchPath, CMObjectClass parentObjectClass, CMObjectClass childObjectClass, String tenantID, boolean throwWhenMaxObjectsOver) throws CMException
	{		
		int childCount=0;
		int maxOccurs = parentObjectClass.getMaxOccursFor(childObjectClass);
		
		if( parentObjectClass.isMaxOccursPerTenant(childObjectClass))
		{
			childCount = CMQueryUtils.getChildCountForTenantId(store_, parentSearchPath, childObjectClass, tenantID);
		}
		else
		{
			// only count if the maxoccurs is limited
			if(maxOccurs != CMObjectClass.MAX_OCCURS_UNLIMITED)
				childCount = CMQueryUtils.getChildCount(store_, parentSearchPath, childObjectClass);
		}			 
		
		// if we're going to be adding more than the max occurs are allowed throw an exception
		if( childCount >= maxOccurs && throwWhenMaxObjectsOver)
		{
			String path = CMQueryUtils.getPath(store_, parentSearchPath);
			throw new CMException("cmOverMaxChild", 
					new CMException.Parm("Path", path), 
					new CMException.Parm("ChildClass", childObjectClass.getLocalizedName()),
					new CMException.Parm("ParentClass", parentObjectClass.getLocalizedName()));	
		}
		return childCount;
	}	
	
	/**
	 * Check that the the objectClass is valid under a parent object class
	 * 
	 * @param parentSearchPath - search path of the parent
	 * @param parentObjectClass - the parent object class
	 * @param childObjectClass - the object class to be added under the parent
	 */
	protected void assertIsValidChildClass(String parentSearchPath,  CMObjectClass parentObjectClass, CMObjectClass childObjectClass) throws CMException
	{
		// not valid under parent
		if( false == parentObjectClass.isValidChildClass(childObjectClass) )
		{
			String path = CMQueryUtils.getPath(store_, parentSearchPath);
    		throw new CMException("cmInvalidChildClass",
    				new CMException.Parm("Path", path),
    				new CMException.Parm("ChildClass", childObjectClass.getLocalizedName()),
    				new CMException.Parm("ParentClass", parentObjectClass.getLocalizedName()
    			));			
		}			
	}	
	
	/**
	 * Look in the properties of the "add" element which are store ID based and normalize the
	 * object references they contain from arbitrary search paths to proper references by "storeID".
	 * This procedure is required to be applied as part of add/populate processing prior to
	 * submitting the content to the CMS DB store classes.  
	 * 
     * @param addDef - database addDef of the subobject to be created.
	 * @param failInvalidReferences - if true, references that cannot be resolved cause an exception to be thrown.
	 * @param writeMessage - by default, undefined references will cause an exception to be thrown. If these
	 * references should be allowed and set to null, set this to true. If true, a string containing the
	 * messages will be returned from this function.
	 * @param objectsToBeDeleted, contains a list of object IDs for objects that have been deleted and may have
	 * been added in later. If references to these objects must be ignored, this parameter cannot be null.
	 * @return a string containing paths that are being removed from the properties. This parameter is only
	 * valid if writeMessage is true.
	 * @throws CMException if there are any search path-based references that can't be resolved
	 */	
	protected String resolveIDBasedReferences(AddDef addDef,
											  boolean failInvalidReferences,
				                              boolean writeMessage,
											  HashSet<Integer> objectsToBeDeleted) throws CMException {
		
		// Returns at once unless validateBaseClassArrayProperty flagged store-ID references. Each
		// reference is then rebuilt from the single object its store ID or path resolves to.
		// References that cannot be resolved either throw or are dropped and reported.
		if (addDef == null || addDef.hasIDBasedReferences == false) {
			return null;
		}
			
		StringBuffer message = null;
		
		for (AddDef.Entry entry = addDef.firstEntry(); entry != null; entry = entry.next())
		{
			CMProperty property = entry.getProperty();
			if ( !property.isStoreIDBased() && !property.hasStoreIDBasedSubproperty() ) {
				continue; /* No ID-based subproperties */
			}
			Object propValue = entry.getValue();
			if (propValue == null)
				continue;
			boolean newProp = true;
            boolean isComplexProp = property.isComplexType();
			ArrayList<? extends CMProperty> subpropertiesAndSelf = property.getSubpropertiesAndSelf();
			for (int subpropertyIdx = 0; subpropertyIdx < subpropertiesAndSelf.size(); subpropertyIdx++)
            {
                CMProperty prop = subpropertiesAndSelf.get(subpropertyIdx);
                if (prop.getType() != CMPropertyTypes.BIBUS_BASECLASSARRAY || 
                		!prop.isStoreIDBased() ) {
                	continue;
                }
				Object value = propValue;
				if (isComplexProp) {
					value = CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue(propValue);
					if (value == null) {
						continue;
					}
	            }
                CMBaseClassArray oldValue = (CMBaseClassArray)value;
                CMBaseClassArray newValue = new CMDbStoreBaseClassArray();
                for (int j = 0; j < oldValue.getSize(); j++)
                {
                    CMObjectReference objRef = oldValue.getReference(j);
                    // null reference: keep the position for complex properties
                    if (objRef == null){
                    	if (isComplexProp) {
                    		newValue.add(null);
                    	}
                    	continue;	                    	
                    }

                    String strPath = objRef.getStoreID();
                    CMStoreXPath objectContext = null;
                    // Without a store ID, the reference's own text is used as the search path;
                    // with one, the path comes from the store ID.
                    if (strPath == null) {
                        strPath = objRef.toString();
                        
                        // No storeID, resolve the reference by its search path
                        objectContext = new CMStoreXPath(strPath);
                    } else {
                    	objectContext = CMStoreXPath.fromStoreID(strPath);
                    	strPath = objectContext.getOriginalPath();
                    }

                    CMStoreQueryResults results = null;
                    int objectID = -1;
                    CMObjectClass objectClass = null;
                    boolean bValidClass = true;
                    try {
                        // A reference counts as resolved only if exactly one row matches. Query
                        // errors, a class the property cannot reference, and objects about to be
                        // deleted all yield -1.
                        results = store_.executeQuery(objectContext, null, null, 0, 33280, null);
                        if (results.next())
                        {
                        	objectID = results.getObjectID();
                        	objectClass = results.getObjectClass();
                            if (results.next()){
                                // Object exists, but it can be ambiguous if there are more then one
                            	objectID = -1;
                            }
                        }
                        if (objectID != -1){
                        	if (!prop.canReferenceClass(objectClass)) {
                                bValidClass = false;
	                        	objectID = -1; // the class is not valid for the reference
                        	} else 
                        		if (objectsToBeDeleted != null && objectsToBeDeleted.size() > 0 &&
                        			isObjectGoingToBeDeleted(objectsToBeDeleted, objectID)) {
	                        	objectID = -1; // the obj is going to be deleted
                        	}
                        }
                    } catch(Exception ex) {
                    	objectID = -1;
                    } finally {
                        CMQueryUtils.safeQueryResultsRelease(results);
                    }
                    if (objectID == -1) {
                    	// cannot convert
	                	if (bValidClass && failInvalidReferences){
	                		throw new CMException("cmInvalidReference2",
	                							  new CMException.Parm("property", property.getName()),
	                        					  new CMException.Parm("path", objRef.getSearchPath()));
	                	}
	                	if (!bValidClass && !writeMessage){
	                		throw new CMException("cmInvalidReferenceClass",
								  new CMException.Parm("property", property.getName()),
								  new CMException.Parm("ReferenceClass", objectClass.getLocalizedName()));
	                	}
	                	
	                	// we've encounter with a bad reference and we must remove it
	                	if (writeMessage){
	                		// Messages take the form "prop: path1, path2", and each property that
	                		// had drops ends with a newline.
	                		if (message == null)
	                			message = new StringBuffer(256);
	                		if (newProp) {
	                			newProp = false;
	                			message.append(property.getName()).append(": ").append(objRef.getSearchPath());
	                		} else {
	                			message.append(", ").append(objRef.getSearchPath());
	                		}
	                	}
	                	if (isComplexProp) {
	                		newValue.add(null);
	                	}
                    } else {
                    	// recompose the add(ref) as storeID -based reference
                        objRef = new CMDbStoreObjectReference(objectID, objectClass, strPath, false, false);
                        newValue.add(objRef);
                    }	                        
                }
				if (isComplexProp) {
                	// replace only the subproperty and not the whole propValue
                	entry.setValue(CMIDBasedReferencesUtils.mergeComplexType(propValue, newValue));
                } else {
                	if (newValue.getSize() == 0) {
                		newValue = null; // don't store an empty array
                		
                		if (property == CMProperty.RECIPIENTS) {
                			// we are removing the last recipient reference, throw an exception here
							throw new CMException("cmAllRecipientsRemoved");	                			
                		}
                	}
                	entry.setValue(newValue);
                }					
			}
			if (!newProp) {
				message.append("\n");
			}
		}
		
		if ((message == null) || (message.length() == 0)) {
			return null;
		}
		return message.toString();
	}

	/**
	 * Validate each localized name
	 */
	protected static void validateNames(CMLocalizedStringArray locStrings) throws CMException {
		// Every localized value must pass validateName.
		for (int i = 0; i < locStrings.getSize(); i++)
		{
            CMLocalizedString locString = locStrings.get(i);
            String name = locString.getValue();
			validateName(name);
		}
	}

	/**
	 * Validate a name property.
	 * 
	 * @param name the name to validate
	 */
	protected static void validateName(String name) throws CMException {
		// A null name is allowed. Empty, "~" and "~~" are rejected, as is a name such as a"b'c
		// that mixes both quote kinds.
		if (name != null) {
			// The name cannot be empty, "~" or "~~"
			if (name.length() == 0 || name.equals("~") || name.equals("~~")){
				throw new CMException("cmBadName", new CMException.Parm("Name", name));
			}

			// Double quotes and single quotes may be used but not in the same
			// name
			if ((name.indexOf('\"') >= 0) && (name.indexOf('\'') >= 0)) {
				throw new CMException("cmBadNameQuotes", new CMException.Parm("Name", name));
			}
		}
	}

    /**
     * An object counts as being deleted if it, or any ancestor from the cache, is in the set.
     */
    private boolean
        isObjectGoingToBeDeleted( HashSet<Integer> objectsToBeDeleted, int objID )
        throws CMCacheException
    {
        if ( objectsToBeDeleted.contains( objID ) )
        {
            return true;
        }

        int[]  ancestorsIDs = store_.getCache().CMCacheGetAncestorObjects( objID );

        for ( int i = 0; i < ancestorsIDs.length; ++ i )
        {
            if ( objectsToBeDeleted.contains( ancestorsIDs[ i ] ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves the entry into a second AddDef created on first use, marked as an import and sharing
     * class, path, build version and localized name. The entry is then removed from the original
     * so it is applied in a later update.
     */
    private void
        addPropForImportUpdate(AddDef addDef, AddDef.Entry entry)
    {
        AddDef  importUpdateAddDef = addDef.updateAddDef;

        if ( importUpdateAddDef == null )
        {
            importUpdateAddDef = new AddDef();

            importUpdateAddDef.objectClass = addDef.objectClass;
            importUpdateAddDef.isImport = true;
            importUpdateAddDef.searchPath = addDef.searchPath;
            importUpdateAddDef.buildVersion = addDef.buildVersion;
            importUpdateAddDef.localizedName = addDef.localizedName;

            addDef.updateAddDef = importUpdateAddDef;
        }

        CMProperty  prop = entry.getProperty();
        importUpdateAddDef.put( prop, entry.getValue() );

        entry.remove();
    }

    /**
     * Each entry needs a name and at most one target reference; the target subproperty is found
     * once and cached statically.
     */
    private CMNamedReferenceArray
        readNavigationPathArray(XMLElement xmlElValue, CMProperty prop, boolean fromImport)
        throws CMException
    {
        // Look up the "target" subproperty once and cache it.
        //
        ArrayList<? extends CMProperty> subproperties = prop.getSubproperties();

        for ( int i = 0; navigationPathTargetProperty_ == null && i < subproperties.size(); ++ i )
        {
            CMProperty subproperty = (CMProperty) subproperties.get( i );

            if ( subproperty.getName().equalsIgnoreCase( "target" ) )
            {
                navigationPathTargetProperty_ = subproperty;
            }
        }

        if ( navigationPathTargetProperty_ == null )
        {
            throw new IllegalStateException( "readNavigationPathArray: cannot find target subproperty." );
        }

        CMDbStoreNavigationPathArray propValue = new CMDbStoreNavigationPathArray();
        List<XMLElement> children = xmlElValue.getChildren();
        int      childCount = children.size();

        for (int childIndex = 0; childIndex != childCount; childIndex++)
        {
            XMLElement elEntry = children.get( childIndex );
            XMLElement elName = elEntry.getChildWithName("name");
            XMLElement elTarget = elEntry.getOptionalChildWithName("target");
            CMDbStoreBaseClassArray target = elTarget == null ? null :
                        readBaseClassArrayFromList( navigationPathTargetProperty_, elTarget );
            if ( elName == null || ( target != null && target.getSize() > 1 ) )
            {
                throw new CMException( new CMException( "cmMissingNavElement" ), "cmBadPropertyData",
                                       new Parm[]{ new Parm( "Property", prop.getName() ) } );
            }

            CMDbStoreLocalizedStringArray strArray = MultilingualProperty.readToken(elName, fromImport);
            propValue.add(new CMNamedReference(strArray, target));
        }

        return propValue;
    }

    /**
     * The objects subproperty is looked up on each call. Entries may omit name or objects, and a
     * missing objects element stores null.
     */
    private CMNamedReferenceArray
        readDeploymentReferenceArray(XMLElement xmlElValue, CMProperty prop, boolean fromImport)
        throws CMException
    {
        CMProperty objRefSubproperty = null;
        ArrayList<? extends CMProperty> subproperties = prop.getSubproperties();

        for ( int i = 0; objRefSubproperty == null && i < subproperties.size(); ++ i )
        {
            CMProperty subproperty = (CMProperty) subproperties.get( i );

            if ( subproperty.getName().equals( "objects" ) )
            {
                objRefSubproperty = subproperty;
            }
        }

        if ( objRefSubproperty == null )
        {
            throw new IllegalStateException( "readDeploymentReferenceArray: cannot find objects subproperty." );
        }

        CMDbStoreDeploymentReferenceArray propValue = new CMDbStoreDeploymentReferenceArray();
        List<XMLElement> children = xmlElValue.getChildren();
        int      childCount = children.size();

        for (int childIndex = 0; childIndex != childCount; childIndex++)
        {
            XMLElement elEntry = children.get( childIndex );
            XMLElement elName = elEntry.getOptionalChildWithName("name");
            XMLElement elObjects = elEntry.getOptionalChildWithName("objects");
            CMDbStoreBaseClassArray objects = elObjects == null ? null :
                        readBaseClassArrayFromList( objRefSubproperty, elObjects );

            CMDbStoreLocalizedStringArray strArray = MultilingualProperty.readToken(elName, fromImport);
            propValue.add(new CMNamedReference(strArray, objects));
        }

        return propValue;
    }

    /**
     * Each item needs a searchPath value and may add a store ID. More items than the property's
     * maxOccurs is an error, and zero items returns null.
     */
    private CMDbStoreBaseClassArray
        readBaseClassArrayFromList(CMProperty property, XMLElement xmlElValue)
        throws CMException
    {
        if ( !arrayHasItems( xmlElValue ) )
        {
            return null;
        }

        List<XMLElement> children = xmlElValue.getChildren();
        CMDbStoreBaseClassArray baseClassArray = new CMDbStoreBaseClassArray();

        ListIterator<XMLElement> iterBaseClass = children.listIterator();
        while (iterBaseClass.hasNext())
          {
          XMLElement xmlItem = iterBaseClass.next();
          XMLElement xmlEl = xmlItem.getChildWithName("searchPath");

          String strSearchPath = xmlEl.getChildValueWithName("value");

          xmlEl = xmlItem.getOptionalChildWithName(CMProperty.STOREID.getName());
          String storeID = null;

          if (xmlEl != null)
            {
            storeID = xmlEl.getChildValueWithName("value");
            }

          if (strSearchPath == null)
            {
            throw new CMException("cmExpectedElementMissing", new Parm("Name", "searchPath"), new Parm("Parent", xmlItem.name_));
            }

          CMDbStoreObjectReference objRef = new CMDbStoreObjectReference(strSearchPath);

          if (storeID != null)
              {
              objRef.setStoreID(storeID);
              }

          baseClassArray.add(objRef);
          }

        //
        // Check # of items
        //
        if ( baseClassArray.getSize() > property.getMaxOccurs() )
        {
          throw new CMException( "cmInvalidReferenceMaxOccurs", new Parm( "property", property.getName() ), new Parm( "MaxOccurs", String.valueOf( property.getMaxOccurs() ) ) );
        }

        return baseClassArray.getSize() > 0 ? baseClassArray : null;
    }

    /**
     * The path is taken from the first source present: the searchPath/value child, then the
     * searchPath text, then the element's own text, which is used only when there is no searchPath
     * child at all.
     */
    protected CMStoreXPath
        getClassObjSearchPath(XMLElement xmlElClass) throws CMStoreParseException, CMException
    {
      if (xmlElClass == null)
        {
        throw new CMException("cmEmptySearchPath");
        }

      // Get the search path from the class object.
      String value;
      XMLElement searchPathEl = xmlElClass.getOptionalChildWithName("searchPath");

      if ( searchPathEl != null )
      {
        value = searchPathEl.getOptionalChildValueWithName( "value" );

        if ( value != null )
        {
          return (CMStoreXPath) CMStoreXPath.parse( value );
        }

        value = searchPathEl.value_;

        if ( value != null )
        {
          return (CMStoreXPath) CMStoreXPath.parse( value );
        }
      }
      else
      {
        value = xmlElClass.value_;

        if ( value != null )
        {
          return (CMStoreXPath) CMStoreXPath.parse( value );
        }
      }

      throw new CMException( "cmEmptySearchPath" );
    }

    /**
     * True only for a non-null element with at least one child.
     */
    protected final static boolean arrayHasItems(XMLElement element)
    {
      if ((element == null) || (element.getChildren() == null))
        return false;

      if (element.getChildren().size() > 0)
        return true;

      return false;
    }

    /**
     * Each call creates a new encrypting session from the servlet's factory.
     */
    protected static byte[] encryptBytes(byte[] inputData) throws Exception {
        // Encrypt the credentials
        EncryptingSession es = CMServlet.CAMFactory_.createEncryptingSession();
        return es.encryptData(inputData);
    }

    /**
     * Encrypts the credentials unless they are already encrypted.
     * @param iCredentials the credentials
     * @param bReturnEncryptedCredentials indicates whether only the encrypted value is returned
     * @param bImport indicates whether the credentials come Base64 encoded from an import
     */
    protected static String readCredentials(String iCredentials, boolean bReturnEncryptedCredentials, boolean bImport) throws Exception {
        // Outside imports, input whose root holds an encryptedValue child is treated as already
        // encrypted. Import input is always encrypted after Base64-decoding it.
        boolean bIsEncrypted = false;
        // parse credentials to determine if they are encrypted
        XMLDocParser parser = new XMLDocParser();
        XMLDoc xmlDoc = null;
        XMLElement xmlEncryptedValue = null;
        if (!bImport) {
            xmlDoc = parser.readXML(iCredentials);

            if (xmlDoc != null && xmlDoc.baseElement_ != null) {
                XMLElement rootEL = xmlDoc.getRootXMLElement();
                if (rootEL != null) {
                    xmlEncryptedValue = rootEL.getOptionalChildWithName("encryptedValue");
                    if (xmlEncryptedValue != null) {
                        // Skip encryption only when the "encryptedValue" element is found
                        bIsEncrypted = true;
                    }
                }
            }
        }
        if (!bIsEncrypted) {
            // Make the credentials into a byte array.
            byte[] decryptedData = null;
            if (!bImport) {
                decryptedData = iCredentials.getBytes("utf-8");
            } else {
                decryptedData = Base64.decode(iCredentials);
            }
            byte[] encryptedData = encryptBytes(decryptedData);
            // Change the data back in to a string of credentials.
            String sEncryptedEncodedCredentials = Base64.encode(encryptedData);

            // A new encryption returns either the bare Base64 text or the
            // credential/encryptedValue wrapper around it.
            if (bReturnEncryptedCredentials) {
                return sEncryptedEncodedCredentials;
            } else {
                StringBuffer newCredentialsValue = new StringBuffer();
                newCredentialsValue.append("<credential><encryptedValue>");
                newCredentialsValue.append(sEncryptedEncodedCredentials);
                newCredentialsValue.append("</encryptedValue></credential>");
                return newCredentialsValue.toString();
            }
        } else {
            // For input already encrypted, asking for the bare value returns the encryptedValue
            // text; otherwise the input comes back unchanged.
            if (bReturnEncryptedCredentials && xmlEncryptedValue != null) {
                // return the already encrypted value
                return xmlEncryptedValue.value_;
            } else {
                return iCredentials;
            }
        }
    }

    /**
     * Schedule types whose associated properties validateScheduleObject does not check; the static
     * block below fills it.
     */
    static final HashSet<String> noValidationTypeList = new HashSet<String>();

    /**
     * Checks a schedule before it is saved. Required properties are enforced only for new
     * schedules, while values that are present are always checked. currentProperty tracks which
     * property the wrapped error names.
     */
    protected void validateScheduleObject(AddDef addDef, boolean exists) throws CMException
    {
        // Remove taskID if the request does not come from the SDS Connector
        if (!SDSConnector.currentRequestIsFromSDS()) {
            addDef.remove(CMProperty.TASKID);
        }
        // Check Type property
        String strType = (String)addDef.get(CMProperty.TYPE);
        if (!exists && strType == null){
                throw new CMException("cmMissingRequiredProp",
                                       new Parm("Object", CMObjectClass.SCHEDULE.getLocalizedName()),
                                       new Parm("Property", CMProperty.TYPE.getName()));
        }
        // Trigger schedules need neither a start date nor an end type.
        boolean triggered = strType!=null && strType.equals("trigger");
        //  Check StartDate property
        if (!exists && !triggered && addDef.get(CMProperty.STARTDATE) == null){
                throw new CMException("cmMissingRequiredProp",
                                       new Parm("Object", CMObjectClass.SCHEDULE.getLocalizedName()),
                                       new Parm("Property", CMProperty.STARTDATE.getName()));
        }
        //  Check EndType property
        if (!exists && !triggered && addDef.get(CMProperty.ENDTYPE) == null){
            throw new CMException("cmMissingRequiredProp",
                                   new Parm("Object", CMObjectClass.SCHEDULE.getLocalizedName()),
                                   new Parm("Property", CMProperty.ENDTYPE.getName()));
        }

        CMProperty currentProperty = CMProperty.ENDTYPE;
        try {
            String strValue = (String)addDef.get(currentProperty);
            // An end type of onDate requires ENDDATE; any other value must be indefinite.
            if (strValue != null){
                // Check associated properties
                if (strValue.equalsIgnoreCase("onDate")){
                    // check that EndDate property exists
                    if (addDef.get(CMProperty.ENDDATE) == null)
                        throw new CMException("cmMissingAssociatedProp",
                                                    new Parm("Property",
                                                    CMProperty.ENDDATE.getName()));
                } else if (!strValue.equalsIgnoreCase("indefinite")){
                  // report error
                    throw new CMException("cmBadPropValue",
                                         new Parm("Value", strValue));
                }
            }
            currentProperty = CMProperty.TYPE;
            if (strType != null && !scheduleValidationNotRequired(strType)) {
                String   strValue2;
                // Daily schedules need EVERYNPERIODS, or else DAILYPERIOD set to day, hour or
                // minute.
                if (strType.equalsIgnoreCase("daily")){
                    // Check associated properties.
                    if (addDef.get(CMProperty.EVERYNPERIODS) == null){
                            strValue = (String)addDef.get(CMProperty.DAILYPERIOD);
                        if (strValue == null ){
                          // report error that one of the properties should be present
                            throw new CMException("cmMissingAssociatedProps2",
                                                new Parm("Property1",
                                                CMProperty.DAILYPERIOD.getName()),
                                                new Parm("Property2",
                                                CMProperty.EVERYNPERIODS.getName()));
                        } else if (!strValue.equalsIgnoreCase("day") &&
                                     !strValue.equalsIgnoreCase("hour") &&
                                     !strValue.equalsIgnoreCase("minute")){
                            // report error
                            currentProperty = CMProperty.DAILYPERIOD;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }
                    }
                } else if (strType.equalsIgnoreCase("monthlyAbsolute")) {
                    // Check associated properties
                    if (addDef.get(CMProperty.MONTHLYABSOLUTEDAY) == null &&
                          addDef.get(CMProperty.MONTHLYRELATIVEWEEK) == null){
                        // report error
                        throw new CMException("cmMissingAssociatedProps2",
                                                new Parm("Property1",
                                                CMProperty.MONTHLYABSOLUTEDAY.getName()),
                                                new Parm("Property2",
                                                CMProperty.MONTHLYRELATIVEWEEK.getName()));
                    }
                    // ISSUE: should we check first value of WEEKLY

                } else if (strType.equalsIgnoreCase("monthlyRelative")) {
                    strValue = (String)addDef.get(CMProperty.MONTHLYRELATIVEDAY);
                    if (strValue != null){
                        if (!isValidDaysEnum(strValue)){
                            currentProperty = CMProperty.MONTHLYRELATIVEDAY;
                            // report error
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }
                    } else {
                        // check whether MonthlyRWeek exists
                        strValue2 = (String)addDef.get(CMProperty.MONTHLYRELATIVEWEEK);
                        if (strValue2 == null){
                            // report error
                            throw new CMException("cmMissingAssociatedProps2",
                                                    new Parm("Property1",
                                                    CMProperty.MONTHLYRELATIVEDAY.getName()),
                                                    new Parm("Property2",
                                                    CMProperty.MONTHLYRELATIVEWEEK.getName()));
                        } else if (!isValidWeeksEnum(strValue2)){
                            // report error
                            currentProperty = CMProperty.MONTHLYRELATIVEWEEK;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue2));
                        }
                    }
                } else if (strType.equalsIgnoreCase("weekly")) {
                    // check that there is at least 1 day is set
                    String weekly;
                    int trueCount = 0;
                    // At least one weekday must be true; for example, only WEEKLYMONDAY "true"
                    // gives a count of 1 and passes.
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYSUNDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYMONDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYTUESDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYWEDNESDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYTHURSDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYFRIDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYSATURDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if (trueCount<1) {
                        // no day is set to true
                        throw new CMException("cmNoWeeklySetting");
                    }
                } else if (strType.equalsIgnoreCase("yearlyAbsolute")) {
                    // Check associated properties
                    strValue = (String)addDef.get(CMProperty.YEARLYABSOLUTEDAY);
                    if (strValue != null){
                        currentProperty = CMProperty.YEARLYABSOLUTEDAY;
                        try {
                            // The day must be a number from 1 to 31, so "32" or "x" fails; without
                            // a day, the month must be a valid month name.
                            int num = Integer.parseInt(strValue);
                            if (num < 1 || num > 31){
                               throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                            }
                        } catch (Exception ex)
                        {
                           throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }
                    } else {
                        // check Month property
                        strValue2 = (String)addDef.get(CMProperty.YEARLYABSOLUTEMONTH);
                        if (strValue2 == null){
                            // report error
                            throw new CMException("cmMissingAssociatedProps2",
                                                    new Parm("Property1",
                                                    CMProperty.YEARLYABSOLUTEDAY.getName()),
                                                    new Parm("Property2",
                                                    CMProperty.YEARLYABSOLUTEMONTH.getName()));
                        } else if (!isValidMonthsEnum(strValue2)){
                            // report error
                            currentProperty = CMProperty.YEARLYABSOLUTEMONTH;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue2));
                        }

                    }

                } else if (strType.equalsIgnoreCase("yearlyRelative")) {
                    // Check associated properties
                    if ( (strValue = (String)addDef.get(CMProperty.YEARLYRELATIVEDAY)) != null){
                        if (!isValidDaysEnum(strValue)){
                            currentProperty = CMProperty.YEARLYRELATIVEDAY;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }

                    } else if ( (strValue = (String)addDef.get(CMProperty.YEARLYRELATIVEMONTH)) != null){
                        if (!isValidMonthsEnum(strValue)) {
                            currentProperty = CMProperty.YEARLYRELATIVEMONTH;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }

                    } else if ( (strValue = (String)addDef.get(CMProperty.YEARLYRELATIVEWEEK)) != null){
                        if (!isValidWeeksEnum(strValue)) {
                            currentProperty = CMProperty.YEARLYRELATIVEWEEK;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }
                    } else {
                        throw new CMException("cmMissingAssociatedProps3",
                                                    new Parm("Property1",
                                                    CMProperty.YEARLYRELATIVEDAY.getName()),
                                                    new Parm("Property2",
                                                    CMProperty.YEARLYRELATIVEWEEK.getName()),
                                                    new Parm("Property2",
                                                    CMProperty.YEARLYRELATIVEMONTH.getName()));
                    }
                } else {
                    // report error
                    throw new CMException("cmBadPropValue",
                                         new Parm("Value", strType));
                }
            } // if == null no validation is required
        } catch (CMException ex)
        {
           throw new CMException(ex, "cmFailReadProp",
                                   new Parm[]{new Parm("Class", CMObjectClass.SCHEDULE.getLocalizedName()),
                                              new Parm("Property", currentProperty.getName())});
        }
    }
		static{
			// Types listed here skip the type-specific checks in validateScheduleObject.
			noValidationTypeList.add("once");
			noValidationTypeList.add("trigger");
			noValidationTypeList.add("subscription");
			noValidationTypeList.add("dailyWithIntradayRecurrence");
			noValidationTypeList.add("monthlyAbsoluteWithIntradayRecurrence");
			noValidationTypeList.add("monthlyRelativeWithIntradayRecurrence");
			noValidationTypeList.add("weeklyWithIntradayRecurrence");
			noValidationTypeList.add("yearlyAbsoluteWithIntradayRecurrence");
			noValidationTypeList.add("yearlyRelativeWithIntradayRecurrence");
		}
		
		/**
		 * Exact-case lookup, so "Once" is not exempt even though the name checks below ignore
		 * case.
		 */
		private boolean scheduleValidationNotRequired(String strType){
			return noValidationTypeList.contains(strType);
		}
		
		/**
		 * Case-insensitive match against the seven English day names.
		 */
		private boolean isValidDaysEnum(String day){
			if (!day.equalsIgnoreCase("sunday")&&
				!day.equalsIgnoreCase("monday")&&
				!day.equalsIgnoreCase("tuesday")&&
				!day.equalsIgnoreCase("wednesday")&&
				!day.equalsIgnoreCase("thursday")&&
				!day.equalsIgnoreCase("friday")&&
				!day.equalsIgnoreCase("saturday"))
				return false;
			return true;
		}
		
		/**
		 * Case-insensitive match against the five accepted week words.
		 */
		private boolean isValidWeeksEnum(String week){
			if (!week.equalsIgnoreCase("first")&&
				!week.equalsIgnoreCase("second")&&
				!week.equalsIgnoreCase("third")&&
				!week.equalsIgnoreCase("forth")&&
				!week.equalsIgnoreCase("last"))
				return false;
			return true;
		}
		
		private boolean isValidMonthsEnum(String month){
			if (!month.equalsIgnoreCase("january")&&
				!month.equalsIgnoreCase("february")&&
				!month.equalsIgnoreCase("march")&&
				!month.equalsIgnoreCase("april")&&
				!month.equalsIgnoreCase("may")&&
				!month.equalsIgnoreCase("june")&&
				!month.equalsIgnoreCase("july")&&
				!month.equalsIgnoreCase("august")&&
				!month.equalsIgnoreCase("september")&&
				!month.equalsIgnoreCase("october")&&
				!month.equalsIgnoreCase("november")&&
				!month.equalsIgnoreCase("december"))
				return false;
			return true;
		}
		
	/**
	 * Validate Existing Schedule
	 * 
	 * Ensure a schedule exists, and a crediential is associated.
	 * 
	 * @param objectId
	 * @throws CMException
	 */
	public void ValidateExistingSchedule(int objectId) throws CMException{
		
		// For example, object 42 gives the path ID(42).
		String path="ID(" + String.valueOf(objectId) + ")";
		CMStorePath scheduleIdPath = CMStoreXPath.parse(path);
		
		CMProperty prop2 = CMProperty.CREDENTIAL;
    
	CMBaseClassArray refList = (CMBaseClassArray) CMQueryUtils.getProp(store_, scheduleIdPath, prop2);
			
	// Only the first credential reference is checked, and it must point to an existing object.
	if(refList ==null || refList.getSize()<1){
		throw new CMException("cmBadScheduleEmptyCrediential");
	}
	CMObjectReference ref = (CMObjectReference) refList.getItem(0);
	if(ref==null){
		throw new CMException("cmBadScheduleEmptyCrediential");
	}
		
		// ensure it exists..
		CMStorePath  credientalPath = 
			CMStoreXPath.parse(ref.getSearchPath());	
		
		int count;
			
		try {
				count = CMQueryUtils.getCount(store_, credientalPath);
		} 
		catch (CMException cme) {
			throw cme;
		}
			
			if (count < 1) {
				throw new CMException("cmBadScheduleNoCrediential", 
				new CMException.Parm("Crediential",CMQueryUtils.getPath(store_, ref.getSearchPath())));
			}
				
		// success!!
		//
		return ;
		
	}
	
	/**
	 * @param rules
	 * @throws CMException
	 */
	public void validateRetentionRules(CMRetentionRuleArray rules) throws CMException {

		// Stops at the first rule that fails validation.
		int ruleCount = rules.getSize();

		for (int i = 0; i < ruleCount; i++) {

			CMRetentionRule rule = rules.getRule(i);
			
			validateRetentionRule(rule);
		}
	}

	/**
	 * validate the individual retention value 
	 * @param rule
	 * @throws CMException
	 */
	public void validateRetentionRule(CMRetentionRule rule) throws CMException {
		// Constructing a Duration serves as the check; a NumberFormatException becomes
		// cmBadDurationProp naming the value.
		String duration = rule.getMaxDuration();
		
		if (duration != null) {
	       
			try {
				
				new Duration(duration);
			}
			catch (NumberFormatException nfe) {
				
				throw new CMException("cmBadDurationProp", 
				new CMException.Parm("Value",duration));
			 }
		}
	}

	/**
	 * Delegates to the manager, which holds the request's attachments.
	 */
	public boolean deleteRequestAttachment(String name){
		// favour the manager
		//
		return manager.deleteAttachment(name);
	}

	public void addRequestAttachment(String name, RequestAttachment attach) {
		manager.addRequestAttachment(name, attach);
	}
	
	/**
	 * Update the expiration time for the rule's path, unless disabled for the rule's class.
	 */
	public void updateExpirationTimeInTransaction(CMStore store, CMRetentionRule rule, String path, boolean recursive) throws CMException {
		// Skipped for classes in the advanced-settings list; otherwise the update runs between the
		// transaction manager's begin and commit calls.
		if (!isExpirationTimeUpdateDisabled(rule.getObjectClass())) {
			getTransactionManager().beginUpdatingExpirationTime();
			IExpirationTimeUpdater expirationTimeUpdater = getExpirationTimeUpdater(store);
			expirationTimeUpdater.updateExpirationTime(rule, path, recursive);
			getTransactionManager().commitUpdatingExpirationTime();
		}
	}
	
	/**
	 * Hook for subclasses to provide another updater.
	 */
	protected IExpirationTimeUpdater getExpirationTimeUpdater(CMStore store) {
		return new ExpirationTimeUpdater(store);
	}
	
	/**
	 * @param store
	 * @param rule
	 * @param path
	 * @param obj_id
	 * @return
	 * @throws CMException
	 */
	public boolean executeRetentionRule(CMStore store, CMRetentionRule rule, String path, int obj_id) throws CMException {
		// Runs without a tenant filter, passing -1 as the tenant ID.
		return executeRetentionRule(store, rule, path, obj_id, -1);
	}
		
	/**
	 * execute the retention rule on the given path. Delete all artifacts that match the criteria
	 * @param rule
	 * @throws CMException
	 */
	public boolean executeRetentionRule(CMStore store, CMRetentionRule rule, String path, int obj_id, int tenantID) throws CMException {
		boolean deleted = false;
		
		// Deletion runs first, then a non-recursive expiration-time update, in separate
		// transactions as noted below.
		RetentionRulesExecutor retentionRulesExecutor = createRetentionRulesExecutor(store);
		
		// the retention rules and the expiration time update run in separate transactions
		deleted = retentionRulesExecutor.executeRetentionRules(rule, path, obj_id, tenantID);	
		
		updateExpirationTimeInTransaction(store, rule, path, false);	
		
		return deleted;
	}
	

	/**
	 * Before the first constructor has loaded the settings the set is null, and no class is
	 * excluded.
	 */
	private boolean isExpirationTimeUpdateDisabled(CMObjectClass objectClass) {
		if (NoExpirationTimeUpdateClasses != null && NoExpirationTimeUpdateClasses.contains(objectClass.getName())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds a fresh executor for each call.
	 */
	public CMStoreQueryResults getRetentionRuleResults(CMStore store, CMRetentionRule rule, String path) throws CMException{
		RetentionRulesExecutor retentionRulesExecutor = createRetentionRulesExecutor(store);
		return retentionRulesExecutor.getRetentionRuleResults(store, rule, path);
	}
	
	/**
	 * Shared by all handlers and created on first get or set; all access goes through static
	 * synchronized methods, which lock on the class.
	 */
	protected static CMSynchronizedLRUCache membershipCache = null;
	protected static boolean membershipCacheClear = false;

	/**
	 * A group or role change only flags the cache; runCommands performs the actual clearing. No
	 * flag is set before the cache exists.
	 */
	protected static synchronized void modifyingClass(CMObjectClass cls) {
		if (membershipCache != null) {
			if (cls == CMObjectClass.GROUP || cls == CMObjectClass.ROLE ) {
				membershipCacheClear = true;
			}
		}
	}

	/**
	 * Clears only when a change was flagged; the flag is set only once the cache exists.
	 */
	protected static synchronized void clearMembershipCache() {

		if (membershipCacheClear) {
			membershipCache.clear();
			membershipCacheClear = false;
		}
	}

	protected static synchronized String getMembershipCachedValue(String key) {

		// obtain the cache, checking the cache size if created from scratch.
		//
		if (membershipCache == null) {
			initMembershipCache();
		}
		return (String) membershipCache.get(key);
	}

	protected static synchronized void setMembershipCachedValue(String key, String response) {

		// obtain the cache, checking the cache size if created from scratch.
		//
		if (membershipCache == null) {
			initMembershipCache();
		}
		membershipCache.add(key, response);
	}

	/**
	 * Size comes from the internal property CMMembershipCacheSize; a missing or non-numeric value
	 * falls back to 100.
	 */
	protected static synchronized void initMembershipCache() {
		if (membershipCache == null) {
			String cacheSize = ConfigurationFactory.getConfig().getInternalProp("CMMembershipCacheSize");

			int iCachSize = 100;
			try {
				iCachSize = Integer.parseInt(cacheSize);
			} catch (Exception ex) {
			}

			membershipCache = new CMSynchronizedLRUCache(iCachSize, "MembershipCache");
		}
	}

	/**
	 * Copies preference-mapped values from the AddDef into the session. For a shared anonymous
	 * user those entries are also removed, so they are not stored on the account. Returns true
	 * only for a shared anonymous user whose entries were all session-only.
	 */
	protected boolean updateSession(AddDef addDef) throws CMException {
		UserPreferences userPrefs = new UserPreferences();
		HashMap<CMProperty, CMPreference> prefMap = new HashMap<CMProperty, CMPreference>();

		for (UserPreferences.Iterator prefIterator = userPrefs.iterator(); prefIterator.hasNext();) {
			CMPreference pref = prefIterator.next();
			CMProperty prop = pref.getMappedProperty();
			if (null != prop) {
				prefMap.put(prop, pref);
			}
		}

		boolean isSharedAnonymous = CMExecutionContext.get().getCurrentUserIsSharedAnonymous();

		boolean updateSessionOnly = true;
		for (AddDef.Entry entry = addDef.firstEntry(); entry != null; entry = entry.next()) {
			CMProperty prop = entry.getProperty();
			CMPreference pref = prefMap.get(prop);
			Object value = entry.getValue();

			if (prop == CMProperty.OPTIONS) {
				CMDbStoreTypedNameValuePairArray optionArray = (value == null) ? new CMDbStoreTypedNameValuePairArray()
						: (CMDbStoreTypedNameValuePairArray) value;
				// Portal options mapped to a preference set it. For the shared anonymous user each
				// is also removed, with the index stepping back, and the whole entry goes once no
				// options are left.
				for (int i = 0; i < optionArray.getSize(); i++) {
					CMTypedNameValuePair item = optionArray.getPair(i);
					String name = item.getName();
					String typeName = item.getTypeName();
					PortalOptionEnum option = PortalOptionEnum.find(name, typeName);
					if (option != null) {
						pref = option.getMappedUserPreference();
						if (pref != null) {
							String svalue = PortalOptionEnum
									.extractUserPreferenceValueFromCMDbStoreStringNameValuePair((CMStringNameValuePair) item);
							userPrefs.set(pref, svalue);
							if (isSharedAnonymous) {
								optionArray.remove(i);
								i--;
								if (optionArray.getSize() <= 0) {
									entry.remove();
								}
							}
						}
					}
				}
				// Preferences mapped to the options property that received no value are set to the
				// empty string.
				for (UserPreferences.Iterator prefIterator = userPrefs.iterator(); prefIterator.hasNext();) {
					pref = prefIterator.next();
					if (pref.getMappedProperty() == prop) {
						if (prefIterator.getValue() == null) {
							prefIterator.setValue("");
						}
					}
				}

				// Options left over after the portal options are handled must still be stored, so
				// the request is not session-only.
				if (optionArray.getSize() > 0) {
					updateSessionOnly = false;
				}
			} else if (prop == CMProperty.USERPROFILESETTINGS) {
				SessionProfileSettings ps = CMExecutionContext.get().getCurrentUserProfileSettings();
				if (ps != null)
					ps.updateAccountSettings((value==null) ? null : value.toString());
				
				if (isSharedAnonymous) {
					entry.remove();
				}
			} else if (pref != null) {
				userPrefs.set(pref, (value == null) ? "" : (String) value);
				if (isSharedAnonymous) {
					entry.remove();
				}
			} else {
				updateSessionOnly = false;
			}
		}
		// Session values are pushed to the manager only when at least one preference was set.
		if (!userPrefs.isClear()) {
			manager.setCurrentUserSessionValues(userPrefs);
		}

		return updateSessionOnly ? isSharedAnonymous : false;
	}
	
	/**
	 * getActiveContentManager and elect are always allowed. The query commands and endSession are
	 * allowed only when the standby-reader prototype setting is on, and those names are matched
	 * case-sensitively.
	 */
	public static boolean canBeProcessedByStandbyCM(String commandName) {
		return (commandName.equalsIgnoreCase("getActiveContentManager")
					|| commandName.equalsIgnoreCase("elect")
		        || (AdvancedSettings.PROTOTYPE_ENABLESTANDBYREADERS 
					&& (commandName.equals("query") 
						|| commandName.equals("queryMultiple") 
						|| commandName.equals("queryMultipeCache") 
						|| commandName.equals("endSession"))));
	}

	/**
	 * Wraps the element's text in a value element that declares the cm prefixes and parses the
	 * result, so text such as <item>..</item> becomes a child element.
	 */
	private XMLElement decodeElementValue(XMLElement xmlElValue)
			throws Exception {

		XMLElement elem = null;
		// the container tag, <value/>"

		// might as well type it properly...
		//
		StringBuffer sValue = new StringBuffer("<value ");
		sValue.append(XMLElement.getCMPrefixes()).append(" >\r\n")
				.append(xmlElValue.value_).append("</value>");

		String value = sValue.toString();

		XMLDocParser docParser = new XMLDocParser();
		XMLDoc doc = docParser.readXML(value);

		elem = doc.getRootXMLElement();

		return elem;
	}

	/**
	 * 
	 * @param options
	 * @param params
	 * @throws CMException
	 */
	protected void addHistoryDetailReqArgs(CMDbStoreTypedNameValuePairArray options, CMDbStoreTypedNameValuePairArray params)
			throws CMException {
		ArrayList<CMProperty> propNames;
		ArrayList<Object> propValues;

		// Needs a history path; it is parsed once and the parsed path is reused.
		if (spRunHistory_ == null) {
			throw new CMException("cmMissingRunHistory");
		}
		if (spRunHistoryStorePath_ == null) {
			spRunHistoryStorePath_ = new CMStoreXPath(spRunHistory_);
		}

		if (spRunHistoryStorePath_ == null) {
			throw new CMException("cmMissingRunHistory");
		}

		propNames = new ArrayList<CMProperty>();
		propValues = new ArrayList<Object>();

		if (options != null) {
			propNames.add(CMProperty.OPTIONS);
			propValues.add(options);
		}

		if (params != null) {
			propNames.add(CMProperty.PARAMETERS);
			propValues.add(params);
		}

		String now = CMDateUtils.getIsoDate();
		propNames.add(CMProperty.DETAILTIME);
		propValues.add(now);

		CMDbStoreString objectName = new CMDbStoreString(now);

		// All held locks are released before the history path is locked with usage flag 11, so
		// this write is not held up by locks gathered for the main command.
		lockMgr_.releaseLocks();
		spRunHistoryStorePath_.clearLocksHaveBeenObtained();
		spRunHistoryStorePath_.setLockManagerUsageFlag(11);

		lockMgr_.requestLocks(spRunHistoryStorePath_);

		try {

			boolean closeTransaction = false;

			// Opens and commits a transaction only when none is active. If commit was not reached,
			// the finally block rolls back the transaction it opened.
			if (!store_.inTransaction()) {
				store_.beginTransaction();
				closeTransaction = true;
			}

			CMStoreQueryResults addResult = null;

			try {

				// The new object is named with the current ISO timestamp and carries the options,
				// parameters and detail time.
				addResult = store_.addObject(spRunHistoryStorePath_, objectName,
						CMObjectClass.HISTORYDETAILREQUESTARGUMENTS, propNames, propValues);
				if (closeTransaction)
					store_.commitTransaction();

			} finally {
				if (addResult != null) {
					addResult.release();
				}

				if (closeTransaction && store_.inTransaction()) {
					try {

						store_.rollbackTransaction();
					} catch (Exception rte) {
						// may have other exceptions...
					}
				}
			}
		} finally {
			// Locks are released, and the path's obtained-lock state cleared, on every exit.
			lockMgr_.releaseLocks();
			spRunHistoryStorePath_.clearLocksHaveBeenObtained();
		}
	}

	public void setHistoryPath(String path) {
		spRunHistory_ = path;
	}

	public void setRunOptions(Map<String, Object> runOptions) {
		runOptions_ = runOptions;
	}

	public void setReqParams(IConfiguration config, Request req) {

		cmConfig_ = config;
		req_ = req;
	}

	/**
	 * Without a request, nothing can be cancelled.
	 */
	public boolean isRequestCancelled() {
		if (req_ == null)
			return false;
		else
			return req_.checkIfRequestHasBeenCancelled();
	}

	/**
	 * Needs lockedPaths_ to exist already; it adds the path and its secondary paths, so both are
	 * locked together.
	 */
	public void addObjectContextToLockPaths(ICMStorePath op) {
		lockedPaths_.add(op);
		lockedPaths_.addAll(op.getSecondaryPaths());
	}
	
	/**
	 * Returns the current SOAP request with passwords filtered out, in a CDATA item; the result is
	 * empty when there is none.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		CMExecutionContext exec = CMExecutionContext.get();
		String soapRequest = RequestPasswordRemover.filterOutPassword(exec.getSOAPRequest());
		if (soapRequest != null) {
			sb.append("<item name=\"SoapRequest\"><![CDATA[" + soapRequest + "]]></item>");
		}
		return sb.toString();
	}
	
	// Parse the path; the flag depends on whether a static request is executing.
	protected CMStoreXPath parsePath(String path) throws CMStoreParseException{
		// The second argument is true for non-static requests.
		return (CMStoreXPath) CMStoreXPath.parse(path, !CMExecutionContext.get().executingStaticRequest());
	}
	
	/**
	 * Uses read permission; returns null when no object matches.
	 */
	protected String getPath(String searchPath) throws CMException{

		String retValue = null;
		
		CMStore store = CMExecutionContext.get().getStore();
		
		CMStoreQueryResults results = null;
		try{
			
			results = store.executeQuery(new CMStoreXPath(searchPath), null, null, CMStore.OP_QUERY, CMStore.PERM_READ, null);
			if (results.next()){
				retValue = results.getPath();
			}
		}
		finally{
			if (results != null){
				results.release();
			}
		}
		return retValue;
	}

	public CMStore getStore() {
		return store_;
	}
	
	/**
	 * Default is a full header; subclasses may override.
	 */
	public boolean isLimitedHeader() {
		return false;
	}
	
	public Header getHeader(){
		return manager.getHeader();
	}
	
	protected void checkReadOnlyClass(String className) throws CMException{
		
		CMObjectClass objClass = store_.getObjectClasses().getClassByName(className);
		checkReadOnlyClass(objClass);
	}
		
	/**
	 * The alias root class is read-only except for static requests.
	 */
	protected void checkReadOnlyClass(CMObjectClass objClass) throws CMException{

		ObjectClassMapping classMapping = store_.getMetadata().getClassMap();
		if (objClass == classMapping.aliasRoot() && 
			!CMExecutionContext.get().executingStaticRequest()){
			throw new CMException ("cmReadOnlyObject",
					new CMException.Parm("className", objClass.getName()));
		}
	}
	
	/**
	 * Parses the comma-separated setting into a new set and assigns it in one step to the volatile
	 * field.
	 */
	private void setAdvancedSettings(){
		NoExpirationTimeUpdateClasses = CMStringUtils.parseParameterListSetAsComaSeparatedString(AdvancedSettings.NO_EXPIRATION_TIME_UPDATE_CLASS);
	}
}
