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

public abstract class RequestHandler implements iRequestHandler
{
	/**
	 * Reloads the advanced settings whenever AdvancedSettings notifies its observers of a change.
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

	private static final PerfMeasure PERF_OUTPUT_WRITES = PerfMonitor.getMeasure("com.norbevia.cm.Class.output.write",
				"The number of class output writes and their size",
				5);

	public static class ValidateOptions
	{
		public boolean failInvalidReferences;
		public boolean remove3dPartyReferences;
		public boolean postponeSecurityReferences;
		public boolean postponeIdBasedReferences;
		public boolean fromImport;
		public HashMap<String, String> storeIDSubstitutes;

	}

	public RequestManager manager = null;
	
	public ArrayList<Object> requestsInfo_ = new ArrayList<Object>();
	public ArrayList<ICMStorePath> lockedPaths_ = null;
	public boolean lockedPathsLocked_ = false;
	public boolean lockedNorbevia_ = false;
	public boolean bCheckPolicies, bUseAccMan;
	public String sExtraPermission_;
	public XMLElement xmlElement_; // The root XML element of the soap request.
	public XMLElement didGetParmUsingXMLEl_;
	public int CMPerfRequestCommand_ = 0;
	public boolean onlyRunHistoryClass_;
	protected RequestParms requestParms_ = null;

	protected CMStore store_;
	protected ICMLockManager lockMgr_;
	protected TenantRegistry tenantRegistry;
	protected CMPropertySets propSets_;
	protected CMPropertySet propSet_;

	protected Vector<ResponseAttachment> Attachments;
	private boolean updateAdvancedSettings_ = false;
	public String accManPassportID;
	private String dataType_ = null;
	private CMProperty optionsProperty_ = null;
	protected StringBuffer addBuffer_ = null;
	protected boolean bUseSecondaryStream_ = false;
	protected ByteArrayOutputStream basSecondaryStream_ = null;
	private long responseDelay_ = 0;
	protected String spRunHistory_;
	protected CMStorePath spRunHistoryStorePath_ = null;
	protected String runnableObjSearchPath_ = null;
	protected CMStorePath runnableObjStorePath_ = null;
	protected Map<String, Object> runOptions_;
	protected IConfiguration cmConfig_ = null;
	protected Request req_ = null;

	protected OutputStream oStream;
	protected int oStreamSize;
	protected PrintWriter out;
	protected OutputStreamWriter wri;

	protected static final String sEOL = "\r\n";

	protected static byte[] s2ba(String s)
	{
		return CMStringUtils.getUTF8BytesFromString(s);
	}

	/**
	 * UTF-8 byte forms of the XML fragments below, encoded once so they can be written straight to
	 * a byte stream.
	 */
	protected static final byte[] baEOL = s2ba(sEOL);

	protected static final String sManyTabs = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
	/**
	 * Must equal the length of sManyTabs.
	 */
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
	protected static final String sPropNSDecl_Seg1 = " xmlns:";
	protected static final byte[] baPropNSDecl_Seg1 = s2ba(sPropNSDecl_Seg1);
	protected static final String sXSDNSDecl_Seg1 = " xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\"";

	protected static final byte[] baXSDNSDecl_Seg1 = s2ba(sXSDNSDecl_Seg1);

	protected static final String sArrayElem_Seg1 = " xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"";
	protected static final byte[] baArrayElem_Seg1 = s2ba(sArrayElem_Seg1);
	protected static final String sArrayElem_Seg2 = sCloseSquare + sQuote_GT + sEOL;
	protected static final byte[] baArrayElem_Seg2 = s2ba(sArrayElem_Seg2);

	protected static final String sElemBegin_Seg1 = " xsi:type=\"";
	protected static final byte[] baElemBegin_Seg1 = s2ba(sElemBegin_Seg1);

	protected static final String sElem_Seg1 = sQuote_GT;
	protected static final byte[] baElem_Seg1 = s2ba(sElem_Seg1);
	protected static final String sElem_Seg2 = sLT_Slash;
	protected static final byte[] baElem_Seg2 = s2ba(sElem_Seg2);
	protected static final String sElemLone_Seg1 = sQuote + "/" + sGT;
	protected static final byte[] baElemLone_Seg1 = s2ba(sElemLone_Seg1);

	protected static final String sElemSP_Seg1 = sElemBegin_Seg1;
	protected static final byte[] baElemSP_Seg1 = s2ba(sElemSP_Seg1);
	protected static final String sElemSP_Seg2 = "\" xml:space=\"preserve\">";
	protected static final byte[] baElemSP_Seg2 = s2ba(sElemSP_Seg2);

	protected static final String sElemEnd_Seg1 = sLT_Slash;
	protected static final byte[] baElemEnd_Seg1 = s2ba(sElemEnd_Seg1);

	protected static final String sElemNil_Seg1 = " xsi:nil=\"true\"" + sSlash_GT_EOL;
	protected static final byte[] baElemNil_Seg1 = s2ba(sElemNil_Seg1);

	protected static final String XML_CM_NAMESPACE_FRAGMENT1 = " xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">"
			+ sEOL;

	protected static final byte[] baXML_CM_NAMESPACE_FRAGMENT1 = s2ba(XML_CM_NAMESPACE_FRAGMENT1);
	private static final HashSet<String> resolvableOptionTypes_ = createResolvableOptionTypes();

	private static final HashMap<String, String> resolvableOptionNames_ = createResolvableOptionNames();

	private static final HashMap<String, ArrayList<String>> resolvableOptionNSRef_ = createResolvableOptionNSRef();

	/**
	 * Null means the advanced settings have not been loaded yet; the constructor uses this as its
	 * one-time trigger.
	 */
	private static volatile Set<String> NoExpirationTimeUpdateClasses = null;

	static CMProperty navigationPathTargetProperty_;

	private static CMStorePathFactory pathFactory_ = new CMStorePathFactory();

	private IRequestTransactionManager transactionManager_;

	/**
	 * Replaces the factory for every handler, including the ones already created.
	 */
	public static void setCMStorePathFactory(CMStorePathFactory pathFactory)
	{
		pathFactory_ = pathFactory;
	}

	public static CMStorePathFactory getCMStorePathFactory()
	{
		return pathFactory_;
	}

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
	 * cc and bcc share one list instance, so changing it affects both keys.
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
		// The expiration-time settings are static and shared. Only the first handler to find them
		// unset loads them and registers an observer. The null check is not synchronized, so
		// concurrent first constructions can register more than one observer.
		if (NoExpirationTimeUpdateClasses == null)
		{
			setAdvancedSettings();
			AdvancedSettings.addObserver(new RequestHandlerAdvancedEttingsObserver());
		}

	}

	public void init()
	{
		setUpOutStream();
		Attachments = new Vector<ResponseAttachment>();
	}
	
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
	 * The secondary buffer is created lazily and kept when redirection is switched off, so earlier
	 * buffered output survives until it is written out or cleared.
	 */
	protected void redirectToSecondaryStream(boolean useSecondaryStream)
	{
		if (useSecondaryStream && basSecondaryStream_ == null)
			basSecondaryStream_ = new ByteArrayOutputStream();
		bUseSecondaryStream_ = useSecondaryStream;

	}

	protected void writeOutSecondaryStream()
	{
		if (basSecondaryStream_ != null)
		{
			try
			{
				// On success the buffered bytes move into the main stream and later writes go back
				// to it. On IOException the buffer and flag are left as they were.
				basSecondaryStream_.writeTo(oStream);
				basSecondaryStream_ = null;
				bUseSecondaryStream_ = false;
			} catch (IOException e)
			{
			}
		}
	}

	protected void clearSecondaryStream()
	{
		basSecondaryStream_ = null;
		bUseSecondaryStream_ = false;
	}

	/**
	 * Returns null when nothing was ever redirected. The buffered bytes are decoded as UTF-8,
	 * matching the encoding of the main writer.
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
	 * Works out the object class a path targets: first the class predicate of the last step, then
	 * a node-set function on the first step, then the special paths "~" (ACCOUNT) and "~~"
	 * (SESSION). Returns null for null, empty or union paths.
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
	 * Points didGetParmUsingXMLEl_ at the first item when the request holds a requests array,
	 * otherwise at the root. It returns false only when the root element is null, but a null root
	 * would already throw at isRequestsChild.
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
					didGetParmUsingXMLEl_ = (XMLElement) iter.next();
				}
			}
		}
		return didGetParmUsingXMLEl_ != null;
	}

	/**
	 * Each call discards earlier output. The PrintWriter autoflushes only on println, so print
	 * calls may sit in the writer buffer until flushed. If UTF-8 were unsupported, out and wri
	 * would stay null.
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
	 * Counts only bytes already flushed into the ByteArrayOutputStream, not text still buffered in
	 * the writer. It is 0 for any other stream type.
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

	

	public abstract void validate(IConfiguration configuration, Request request) throws CMException;

	public abstract boolean handle(IConfiguration configuration, Request request) throws CMException;

	public void getParams(XMLElement requestElement) throws CMException
	{
	}

	/**
	 * The event id is taken as the last entry of the runContext run option. Returns null when
	 * there are no run options or no runContext; an empty runContext list throws.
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
		String eventId = runContext.get(runContext.size() - 1);
		return eventId;
	}

	protected boolean isArrayOfRequests_ = false;

	/**
	 * Calls getParams once per item of a requests array, or once for the root element. It sets
	 * isArrayOfRequests_, which later decides the response shape.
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
				xmlElItem = (XMLElement) iter.next();
				getParams(xmlElItem);
			}
		} else
		{
			getParams(xmlEl);
		}
	}

	/**
	 * lockedPathsLocked_ is set only when a lock request was actually made; an empty or null list
	 * leaves it unchanged.
	 */
	public void LockPaths() throws CMException
	{
		if (lockedPaths_ != null && lockedPaths_.size() > 0)
		{
			lockMgr_.requestLocks(lockedPaths_);
			lockedPathsLocked_ = true;
		}
	}

	protected void LockObjectIDs(ICMStorePath originalPath, int[] objIDsToLock) throws CMException
	{
		if (objIDsToLock != null && objIDsToLock.length > 0)
		{
			lockMgr_.requestLocksToObjects(objIDsToLock, originalPath.getLockManagerUsageFlag());
			lockedPathsLocked_ = true;
		}
	}

	/**
	 * Reuses the list when it exists so other holders of the reference see it emptied; both lock
	 * flags are reset.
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

		getParamsAll();

		// Request required locks and clear membership cache.
		prepareLocks();
		LockPaths();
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

		// Closes the bibus xmlns value, or the cm1 one when getCMS_V1Namespace() is non-null,
		// since that branch closes the bibus quote itself and leaves the cm1 value open.
		out.print("\">" + sEOL);
		String sTab = "\t\t";

		if (isArrayOfRequests_)
		{
			out.print(sTab);
			emitArrayElement("returns", "cm", commandRspReplyName);
			if (requestsInfo_.size() == 0)
			{
				// An empty request array is written as a self-closing returns element with size 0,
				// e.g. arrayType "...[0]"/>, so no closing returns tag is written.
				String sZeroSquare = sZero + sCloseSquare + sQuote + sSlash_GT_EOL;
				out.print(sZeroSquare);
			} else
			{
				// The arrayType attribute was left open by emitArrayElement; this writes the count
				// and closes it, e.g. 3 requests gives ...[3]">.
				out.print(Integer.toString(requestsInfo_.size()));
				out.print("]\">" + sEOL);
				for (int i = 0; i < requestsInfo_.size(); i++)
				{
					out.print(sTab + "\t");
					emitElement("item", "cm", commandRspReplyName);
					out.print(sEOL);
					// rc ends up as the result of the last command only; earlier results are
					// overwritten.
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
			// Single-request path: assumes getParams added at least one entry to requestsInfo_,
			// otherwise get(0) throws. The result element is not wrapped in returns/item.
			rc = doCommand(requestsInfo_.get(0), sTab);
		}

		out.print("\t</");
		out.print(getCMPrefixString());
		out.print(":");
		out.print(commandElementName);
		out.print(">");
		// Settings changes made while handling the request are pushed to AdvancedSettings only
		// after the whole response body has been written.
		if (updateAdvancedSettings_)
		{
			AdvancedSettings.update(null);
		}
		// The membership cache is cleared both before the commands and after them, so cached group
		// membership neither leaks into this request nor out of it.
		clearMembershipCache();
		return rc;
	}

	protected void prepareLocks() throws CMException
	{
	}
	
}
