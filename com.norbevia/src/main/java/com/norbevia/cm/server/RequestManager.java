/*
 * Serves one SOAP request per call: handle reads a single-part or multipart/related servlet body,
 * executeTheRequest parses it through a StAX parsing plugin into an XMLDoc, and handleRequest
 * processes the biBusHeader, authenticates, builds a RequestHandler for the body command and runs
 * it in performRequest. Reply or fault text collects in baInterimOutputStream_, and
 * writeSOAPRespEnd puts the envelope head, that text and the closing tags into baOutputStream_.
 * writeSOAPResponse then bridges those bytes and copies them out, alone or as the first MIME part
 * before any attachments. Instances hold per-request state, so initForNewRequest must run before
 * each request.
 */
package com.norbevia.cm.server;

import com.norbevia.CAM.AAAException;
import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.cam.AAAProvider;
import com.norbevia.cm.cmInfo;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.constants.PortalOptionEnum;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.DiagnosticsContext;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.indications.CMSessionLogging;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.multipart.MultipartParser;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.multipart.RequestByteArrayAttachment;
import com.norbevia.cm.multipart.RequestFileAttachment;
import com.norbevia.cm.multipart.ResponseAttachment;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertySets;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.properties.CMStringNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.request.add;
import com.norbevia.cm.request.logoff;
import com.norbevia.cm.request.logon;
import com.norbevia.cm.request.update;
import com.norbevia.cm.store.CMCacheCAMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.support.axis.AxisRequestHandler;
import com.norbevia.cm.trustedServices.trustedService;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMNamespacePrefixes;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.ICMQueryUtils;
import com.norbevia.cm.util.RequestPasswordRemover;
import com.norbevia.cm.util.io.CountingOutputStream;
import com.norbevia.cm.util.CMURLEncoder;
import com.norbevia.cmutils.xml.XMLUtils;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;
import com.norbevia.pogo.stax.stream.XMLStreamFactory;
import com.ibm.cognos.pogo.zipi.ZipiFactory;
import com.ibm.cognos.pogo.zipi.ZipiTimer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class RequestManager implements Cloneable
{
	/**
	 * Thread-local accumulating counters: bytes read through the limited request stream, bytes
	 * written through responseos_, and time spent in the bridge. They are fed by
	 * updateRequestSizeCounter, updateResponseSizeCounter and the inBridge timer in
	 * bridgeResponse.
	 */
	public static final Counter requestSizeCounter = new AccumulatingCounter().makeThreadLocal();
	public static final Counter responseSizeCounter = new AccumulatingCounter().makeThreadLocal();
	public static final Counter BridgeTimeCounter = new AccumulatingCounter().makeThreadLocal();
	
	/**
	 * Started and stopped around each bridgeMessage call so that the elapsed time accumulates into
	 * BridgeTimeCounter; the stop sits in a finally block, so the time is counted even when the
	 * bridge throws.
	 */
	private static final Timer inBridge = new Timer(BridgeTimeCounter);
	
	/**
	 * Reset to false by initForNewRequest. providerName_ and providerPatch_ are filled by
	 * processBiBusHeader from the first providers child whose name starts with "cm", and
	 * handleRequest rejects a patch value that is not a number or is above 99.99.
	 */
	public boolean  bCurrentSOAPMessageAuthenticated;
	public String   providerName_;
	public String   providerPatch_;
	
	/**
	 * Used by handleRequest to create the handler for the body command's element name and
	 * namespace; a null result there becomes cmNoRequestHandler.
	 */
	private final RequestHandlerFactory handlerFactory_;
	
	/**
	 * Request body stream built by GetInputStream: a LimitedInputStream, optionally wrapped in a
	 * BufferedInputStream. inputBytesCounter points at the limited stream itself, so the byte
	 * count stays correct when a buffer sits in front of it.
	 */
	private InputStream                 inputStream_;
    private BytesCounter                inputBytesCounter;
	/**
	 * Final response buffer. baOutputStreamWriter_ and baOutputStreamPrinter_ encode text into it
	 * as UTF-8, so text written through them must be flushed before raw bytes are written to the
	 * buffer, or the pieces come out of order.
	 */
	private ByteArrayOutputStream       baOutputStream_;
    private OutputStreamWriter          baOutputStreamWriter_;
    private PrintWriter                 baOutputStreamPrinter_;
	/**
	 * Holds the handler's reply, or the bus:exception text from writeFault, until writeSOAPRespEnd
	 * appends it after the envelope head; the header fault writers reset baOutputStream_ and clear
	 * the end flag, so in that case the interim bytes are never copied.
	 */
	private ByteArrayOutputStream       baInterimOutputStream_;
    /**
     * Wraps the real client output stream and counts what is written; updateResponseSizeCounter
     * reads the count.
     */
    private CountingOutputStream        responseos_;
    /**
     * bHasFaulted_ is set by writeFault and decides whether writeSOAPHeaderWithBIBUSEnd opens a
     * SOAP Fault and writeSOAPRespEnd closes it. bFaultIsServer_ selects the Server or Client
     * fault opening and makes updateRequestStatus report a failure instead of a success.
     */
    private boolean                     bHasFaulted_;
	private boolean                     bFaultIsServer_;
	/**
	 * Set only when the request ran to the end without an exception escaping; a fault written from
	 * a catch block leaves it false.
	 */
	private boolean                     bRequestSuccessful_;
	/**
	 * When true, handleRequest skips header processing and CAM authentication, Axis validation is
	 * skipped, bridgeResponse returns the bytes unchanged and the response carries an empty
	 * biBusHeader. Changed only through setInternalRequest, which returns the previous value.
	 */
	private boolean                     internalRequest;
	/**
	 * Set through setWSDLCAMRequest; writeCAMError then moves the CAM exception element out of the
	 * returned header and into the fault detail.
	 */
	private boolean                     bWSDLCAMRequest_;
    /**
     * Set by logRequest so that writeSOAPResponse logs the request only when it has not been
     * logged yet.
     */
    private boolean                     loggedRequest_;
    /**
     * Set in handle when the tool header is present; executeTheRequest then uses "fault" rather
     * than "log" as the default Axis validation mode.
     */
    private boolean                     bRequestFromTool_;
    // Axis validation mode requested by the client header; when null the default
    // for the request source is used (see executeTheRequest)
    private String						    sProcessAxisValidation_ = null; 
    /**
     * Status used only for logging: "Success" until a fault writer replaces it with the error code
     * or "Failure"; writeSOAPResponse writes the level-3 access audit only while it is still
     * "Success".
     */
    public String                           strIndicationsStatus_ = "Success";

	private IConfiguration              config_;
    /**
     * Request attachments by name, cleared by initForNewRequest and shared with each Request
     * through currRequest_.RequestAttachments. responseAttachments_ collects the handler's
     * attachments, which go out as MIME parts after the SOAP part.
     */
    protected HashMap<String, RequestAttachment>     requestAttachments_ = new HashMap<String, RequestAttachment>();
    private ArrayList<ResponseAttachment>          responseAttachments_;
	private CMNamespacePrefixes         nsPrefixes = new CMNamespacePrefixes();

	/**
	 * Static switches that start true and are overridden by loadConfig from the internal
	 * properties; performRequest copies them into each handler unless the handler is run without
	 * AccMan.
	 */
	private static boolean              bCheckPolicies_ = true;
	private static boolean              bUseAccMan_     = true;
	/**
	 * One-shot guards: the envelope head and the closing tags are each written at most once.
	 * Writers that produce a complete envelope (header, config, canned and CAM faults) clear the
	 * end flag, so writeSOAPRespEnd adds nothing after them.
	 */
	private boolean                     bNeedToWriteSOAPRespBegin_ = true;
	private boolean                     bNeedToWriteSOAPRespEnd_   = true;
    /**
     * bConfigLoaded_ lets loadConfig run only once per class. The g_ fields are set by
     * initRequestLogging when the system property CM.recordRequests is present; logRequest writes
     * each request into g_fwLogRequestSoap_ under a lock on that writer.
     */
    private static boolean              bConfigLoaded_  = false;
    private static boolean              g_bFileLogRequestSoap_ = false;
    private static boolean              g_bFileLogRequestSoap_UserOnly_ = true;
    private static OutputStreamWriter   g_fwLogRequestSoap_ = null;

	/**
	 * nMaxRequestSize records the largest single-part body read by handle.
	 */
	public static long                  nMaxRequestSize = 0;
	public static long                  nAvgRequestSize = 0;
	public static long                  nNumRequests = 0;

	/**
	 * Raw bytes of the SOAP part. Used for the empty-request check, the CAMProtect trust check on
	 * the whole request and fault and audit logging; set to null when the request ends.
	 */
	private byte[]                      fullSoapRequest_;
	/**
	 * Charset used only when the raw request is decoded for logging; parsing in executeTheRequest
	 * always reads through a UTF-8 reader.
	 */
	private String                      requestEncoding_ = "UTF-8";
	/**
	 * Servlet request of the current call, used for the headers read in handle and for the client
	 * address in a cmHTTPWrite error raised by performRequest.
	 */
	private HttpServletRequest          servletRequest_;

	/**
	 * Name of the extended capabilities cookie, which is always set, expired or checked together
	 * with the "userCapabilities" cookie.
	 */
	private static final String USERCAPABILITIESEX_COOKIE = "userCapabilitiesEx";
	private static final String sEOL = "\r\n";

	// Pre-built pieces of the SOAP response envelope
	private static final String sSOAPBIBusEmpty = new StringBuilder().append("  \t<bus:biBusHeader ")
			.append(CMSOAPConstants.NS_XMLSCHEMAINSTANCE.getPrefix()).append(":").append("type").append("=\"")
			.append(CMSOAPConstants.NS_BIBUS.getPrefix()).append(":").append("biBusHeader").append("\"/>")
			.append(sEOL).toString();
	/**
	 * Each envelope segment is encoded to UTF-8 once so the writers can put raw bytes straight
	 * onto the buffer. The response is built as Seg1, SOAP URI, Seg2, optional Seg3 (faults
	 * namespace), Seg4 (remaining namespaces and the open Header), then either this self-closed
	 * biBusHeader or Seg5, header XML and Seg6.
	 */
	private static final byte[] baSOAPBIBusEmpty = CMStringUtils.getUTF8BytesFromString(sSOAPBIBusEmpty);
	private static final String sSOAPBIBusBegin_Seg1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<SOAP-ENV:Envelope\r\n\t\txmlns:"
			+ CMSOAPConstants.NS_SOAP_ENV.getPrefix() + "=\"";
	private static final byte[] baSOAPBIBusBegin_Seg1 = CMStringUtils.getUTF8BytesFromString(sSOAPBIBusBegin_Seg1);
	private static final String sSOAPBIBusBegin_Seg2 = "\"\r\n";
	private static final byte[] baSOAPBIBusBegin_Seg2 = CMStringUtils.getUTF8BytesFromString(sSOAPBIBusBegin_Seg2);
	private static final String sSOAPBIBusBegin_Seg3 = new StringBuilder().append("\t\txmlns:")
			.append(CMSOAPConstants.NS_SOAP_FAULTS.getPrefix()).append("=\"")
			.append(CMSOAPConstants.NS_SOAP_FAULTS.getUri()).append("\"").append(sEOL).toString();
	private static final byte[] baSOAPBIBusBegin_Seg3 = CMStringUtils.getUTF8BytesFromString(sSOAPBIBusBegin_Seg3);
	private static final String sSOAPBIBusBegin_Seg4 = new StringBuilder().append("\t\txmlns:")
			.append(CMSOAPConstants.NS_BIBUS.getPrefix()).append("=\"").append(CMSOAPConstants.NS_BIBUS.getUri())
			.append("\"").append(sEOL).append("\t\txmlns:").append(CMSOAPConstants.NS_SOAP_ENC.getPrefix())
			.append("=\"").append(CMSOAPConstants.NS_SOAP_ENC.getUri()).append("\"").append(sEOL).append("\t\txmlns:")
			.append(CMSOAPConstants.NS_XMLSCHEMA.getPrefix()).append("=\"")
			.append(CMSOAPConstants.NS_XMLSCHEMA.getUri()).append("\"").append(sEOL).append("\t\txmlns:")
			.append(CMSOAPConstants.NS_XMLSCHEMAINSTANCE.getPrefix()).append("=\"")
			.append(CMSOAPConstants.NS_XMLSCHEMAINSTANCE.getUri()).append("\">").append(sEOL)
			.append("  <SOAP-ENV:Header>").append(sEOL).toString();
	private static final byte[] baSOAPBIBusBegin_Seg4 = CMStringUtils.getUTF8BytesFromString(sSOAPBIBusBegin_Seg4);
	private static final String sSOAPBIBusBegin_Seg5 = new StringBuilder().append("  \t<bus:biBusHeader ")
			.append(CMSOAPConstants.NS_XMLSCHEMAINSTANCE.getPrefix()).append(":").append("type").append("=\"")
			.append(CMSOAPConstants.NS_BIBUS.getPrefix()).append(":").append("biBusHeader").append("\">").append(sEOL)
			.toString();
	private static final byte[] baSOAPBIBusBegin_Seg5 = CMStringUtils.getUTF8BytesFromString(sSOAPBIBusBegin_Seg5);
	private static final String sSOAPBIBusBegin_Seg6 = "  \t</bus:biBusHeader>\r\n";
	private static final byte[] baSOAPBIBusBegin_Seg6 = CMStringUtils.getUTF8BytesFromString(sSOAPBIBusBegin_Seg6);
	/**
	 * Closes the Header and opens the Body; for a faulted response one of the two Fault openings
	 * follows, leaving detail open so the bus:exception text from writeFault nests inside it.
	 */
	private static final String sSOAPBIBusEnd_Seg1 = "  </SOAP-ENV:Header>\r\n  <SOAP-ENV:Body>\r\n";
	private static final byte[] baSOAPBIBusEnd_Seg1 = CMStringUtils.getUTF8BytesFromString(sSOAPBIBusEnd_Seg1);
	private static final String sSOAPBIBusEnd_Seg2_Server = new StringBuilder()
			.append("  <SOAP-ENV:Fault>\r\n\t<faultcode>Server</faultcode>\r\n\t<faultstring>")
			.append(CMError.getMessage("cmGeneralCMError", null, null)).append("</faultstring>").append(sEOL)
			.append("\t<detail>").append(sEOL).toString();
	private static final byte[] baSOAPBIBusEnd_Seg2_Server = CMStringUtils.getUTF8BytesFromString(sSOAPBIBusEnd_Seg2_Server);
	private static final String sSOAPBIBusEnd_Seg3_Client = new StringBuilder()
			.append("  <SOAP-ENV:Fault>\r\n\t<faultcode>Client</faultcode>\r\n\t<faultstring>")
			.append(CMError.getMessage("cmGeneralClientError", null, null)).append("</faultstring>").append(sEOL)
			.append("\t<detail>").append(sEOL).toString();
	private static final byte[] baSOAPBIBusEnd_Seg3_Client = CMStringUtils.getUTF8BytesFromString(sSOAPBIBusEnd_Seg3_Client);
	/**
	 * Closes detail and Fault; writeSOAPRespEnd writes it only when bHasFaulted_ is set, before
	 * Seg2 closes Body and Envelope.
	 */
	private static final String sSOAPRespEnd_Seg1 = "\t</detail>\r\n  </SOAP-ENV:Fault>\r\n";
	private static final byte[] baSOAPRespEnd_Seg1 = CMStringUtils.getUTF8BytesFromString(sSOAPRespEnd_Seg1);
	private static final String sSOAPRespEnd_Seg2 = "  </SOAP-ENV:Body>\r\n</SOAP-ENV:Envelope>\r\n";
	private static final byte[] baSOAPRespEnd_Seg2 = CMStringUtils.getUTF8BytesFromString(sSOAPRespEnd_Seg2);

	/**
	 * Set when authentication fails with an AAAException; in writeSOAPResponse it suppresses the
	 * access audit only when no body command was found, because a non-null currCommand_ clears it
	 * there.
	 */
	private boolean                     bDoNotLogLevel3Audit_ = false;
	/**
	 * Parsing plugin of the current request; it delegates the StAX reader and records CAM
	 * elements, and processBiBusHeader calls its parseComplete. Static XMLDoc requests install an
	 * InternalCAMParsingAction instead.
	 */
	private ParsingPlugin               camParsingAction;
	/**
	 * Shared bridge used by bridgeResponse; set by Initialize or setBridgeHandler.
	 */
	private static Bridge bridgeHandler;
	/**
	 * SOAPAction header value, passed to the bridge and to session logging. currCommand_ is the
	 * local name of the first body element in the expected namespaces, with currRequest_ and
	 * currHandler_ built for it by handleRequest.
	 */
	private String                      requestSoapAction;
	private String                      currCommand_;
	private Request                     currRequest_;
	private RequestHandler              currHandler_;
	
	/**
	 * Returns a new BridgeImpl on each call; Initialize stores the result in bridgeHandler.
	 */
	protected static Bridge getBridgeHandler()
	{
		return new BridgeImpl();
	}
	
	protected static void setBridgeHandler(Bridge bridgeHandler)
	{
		RequestManager.bridgeHandler = bridgeHandler;
	}

	/**
	 * Must run before requests are served: it installs the bridge, loads the AccMan and policy
	 * switches (guarded to run once) and opens the request recording file, which happens on every
	 * call.
	 */
	public static void Initialize()
	{
		bridgeHandler = getBridgeHandler();
		loadConfig();
		initRequestLogging();
	}
	
	/**
	 * Shallow copy through Object.clone: the copy shares the header, preference objects,
	 * attachment collections and streams with the source, so both instances see changes made
	 * through either.
	 */
	public Object clone() {
		RequestManager reqMgr = null;
	    try {
	    	reqMgr = (RequestManager)super.clone();
	    } catch (CloneNotSupportedException e){
	    	return null;
	    }
	    
	    return reqMgr;
    }
	
	/**
	 * Caps the body at MULTIPARTREQUESTMAXLENGTH, or at the declared length plus 100 if that is
	 * smaller. Example: Content-Length 5000 with a far larger maximum gives a limit of 5100; a
	 * missing or zero length gives the maximum itself.
	 */
	private void GetInputStream(HttpServletRequest request)throws IOException
	{
        InputStream inStream = request.getInputStream();
        int len = request.getContentLength();
        LimitedInputStream limitedInStream = new LimitedInputStream( inStream, len > 0 ? Math.min(AdvancedSettings.MULTIPARTREQUESTMAXLENGTH, len + 100) : AdvancedSettings.MULTIPARTREQUESTMAXLENGTH );
        inputBytesCounter = limitedInStream;
        if ( AdvancedSettings.HTTP_SERVLET_REQUEST_BUFFER > 0 )
        {
            inputStream_ = new BufferedInputStream( limitedInStream, AdvancedSettings.HTTP_SERVLET_REQUEST_BUFFER );
        }
        else
        {
            inputStream_ = limitedInStream;
        }
    }
	
	/**
	 * Returns null only on UnsupportedEncodingException, which cannot occur for UTF-8 since every
	 * Java platform must support it.
	 */
	private static final OutputStreamWriter getUTF8OutputStreamWriter( OutputStream outStream )
	{
        try
        {
            return new OutputStreamWriter( outStream, "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            return null;
        }
    }
	   
    /**
     * Replaces the response buffer and its UTF-8 writer chain, discarding anything written before.
     */
    private void setNewOutputStream()
    {
        baOutputStream_ = new ByteArrayOutputStream();
        baOutputStreamWriter_ = getUTF8OutputStreamWriter( baOutputStream_ );
        baOutputStreamPrinter_ = new PrintWriter( baOutputStreamWriter_ );
    }
	
    /**
     * Flushes from the outermost wrapper inward so characters held in the printer and writer reach
     * the byte buffer; a ByteArrayOutputStream never throws here, so the catch stays empty.
     */
    private void flushOutputStream()
    {
        try
        {
            baOutputStreamPrinter_.flush();
            baOutputStreamWriter_.flush();
            baOutputStream_.flush();
        }
        catch( IOException e )
        {
        }
    }

    /**
     * Flushes right after writing so the text is in the byte stream before the caller's next raw
     * byte write; writeSOAPHeaderWithBIBUSBegin depends on this to interleave text and pre-encoded
     * segments.
     */
    private void writeToPrinter( PrintWriter prt, String s )
    {
        prt.write( s );
        prt.flush();
    }
	
	public RequestManager(RequestHandlerFactory handlerFactory, IConfiguration config)
	{
		config_ = config;
		handlerFactory_ = handlerFactory;
	}
	
	public boolean successful() { return bRequestSuccessful_; }
	
	public boolean faulted()
	{
		return bHasFaulted_;
	}
	
	//  return TRUE if some level 3 audit logging is enabled for the current category
	//  and the request is not internal.
	//
	private boolean logLevel3StartStop()
	{
		boolean bRet = false;
		if(CMIndicationGlobals.bRequestManager_SomeAuditLevel3Enabled)
		{
			String sIPFCategory = CMExecutionContext.get().getIPFCategory();
			bRet = CMIndications.logEnabled(sIPFCategory, 30000) && !isInternalRequest();
		}
		return bRet;
	}
	
	/**
	 * Dumps the breadcrumbs with cmLongRunningRequest when a request passes the alarm threshold.
	 * The dump is skipped when the execution time is negative or thread info was already logged,
	 * and unless alarms cover every request, for a null op and for DELETE, EXPORT, IMPORT, WAIT
	 * and PING. The value is whole seconds: 65400 ms gives "65".
	 */
	private void warnIfLongRunningRequest( String op, long nTimeInMilliseconds )
	{
		if( nTimeInMilliseconds > AdvancedSettings.CMREQUEST_PERFALARM_THRESHOLD )
		{
			CMExecutionContext exec = CMExecutionContext.get();
			if (exec.getExecutionTime() < 0)
				return;
			if (exec.isThreadInfoLogged())
				return;

			if( !AdvancedSettings.CMREQUEST_PERFALARM_ENABLE_ALL_REQUESTS )
			{
				if( op == null
						|| op.equals( "DELETE" )
						|| op.equals( "EXPORT" )
						|| op.equals( "IMPORT" )
						|| op.equals( "WAIT" )
						|| op.equals( "PING" ) )
				{
					return;
				}
			}

			// Integer division drops the fraction, so anything from 1000 to 1999 ms reports as 1.
			CMException ex = new CMException( "cmLongRunningRequest", new CMException.Parm( "Value", new Long( nTimeInMilliseconds / 1000 ).toString() ) );
			exec.getBreadcrumbs().dump(ex);
		}
	}
	
	/**
	 * Prepares the per-request buffers: attachment collections are created or emptied, the client
	 * stream is wrapped for counting, a new response buffer is made and a new interim buffer
	 * starts at 8192 bytes. It must run before any fault or reply is written, since those writers
	 * use these buffers.
	 */
	private void initForNewRequest( OutputStream os )
	{
        bCurrentSOAPMessageAuthenticated = false;      

        if (requestAttachments_ == null)
            requestAttachments_ = new HashMap<String, RequestAttachment>();
        else
            requestAttachments_.clear();
        if (responseAttachments_ == null)
            responseAttachments_ = new ArrayList<ResponseAttachment>();
        else
            responseAttachments_.clear();
        
        responseos_ = new CountingOutputStream(os);
        
        setNewOutputStream();
        baInterimOutputStream_ = new ByteArrayOutputStream( 8192 );
	}

	/**
	 * startTime_ is the base of the elapsed time in updateRequestStatus, and delayResponse moves
	 * it forward by the time slept. startRequestSystemMillis_ is the timestamp given to audit
	 * logging. CRNCookieMaxAge becomes "-1" on logoff and a larger value for a shared anonymous
	 * user.
	 */
	private long startTime_ = 0;
	private long startRequestSystemMillis_ = 0;
	private String CRNCookieMaxAge = "0";
	/**
	 * Servlet entry point: reads headers, resolves the content type, reads the body, executes,
	 * maps exceptions to faults and HTTP 500, finishes the envelope and writes a single or
	 * multipart response. The outer finally reports status, releases the execution context, drops
	 * the request bytes, deletes temporary attachment files and counts the response bytes.
	 */
	public void handle(HttpServletRequest request, HttpServletResponse response, long startRequestSystemMillis)
	{	
		startTime_ = System.currentTimeMillis();
		startRequestSystemMillis_ = startRequestSystemMillis;
		servletRequest_ = request;

		// internal tools can set this header to fork the handling of this request
		if (servletRequest_.getHeader("X-Norbevia-ContentManager-ToolRequest") != null)
			bRequestFromTool_ = true;
		
		// This header can override the server option for Axis validation.
		// A null value falls back to the default logic in executeTheRequest.
		sProcessAxisValidation_ = servletRequest_.getHeader("X-Norbevia-ContentManager-AxisValidation");


		CMExecutionContext cmexCtx = CMExecutionContext.get();
		CMBreadcrumbs breadcrumbs = CMExecutionContext.get().getBreadcrumbs();
		// Registers the execution context so breadcrumb dumps made during this request include it;
		// the outer finally removes it again.
		breadcrumbs.add( CMExecutionContext.class, cmexCtx );
		
		bRequestSuccessful_ = false;
		try
		{
            String type = null;
            String type1 = request.getHeader( "Content-Type" );
            String type2 = request.getContentType();
            String sSoapAction = request.getHeader("SOAPAction");
            requestSoapAction = sSoapAction;
            boolean bIsMulti = false;
			
            try
            {
                initForNewRequest( response.getOutputStream() );
            }
            catch( IOException e )
            {
                response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                return;
            }
            
            try
            {
            	// When both sources give a content type the longer one wins, and on equal length
            	// the getContentType value is used. Example: header "text/xml; charset=utf-8"
            	// against "text/xml" picks the header.
            	if (type1 == null && type2 != null)
            		type = type2;
            	else if (type2 == null && type1 != null)
            		type = type1;
            	else if (type1 != null && type2 != null)
            		type = (type1.length() > type2.length()) ? type1 : type2;
	            	
                if (type == null)
                    throw new CMException("cmIOMissingContentType");

                // Only multipart/related (case-insensitive) takes the multipart path; any other
                // type besides text/xml is only traced and still read as single-part XML, and a
                // missing SOAPAction is likewise only traced.
                bIsMulti = false;
                if (type.toLowerCase().startsWith("multipart/related"))
                	bIsMulti = true;
                else if (!type.toLowerCase().startsWith("text/xml"))
					CMIndications.CMTrace("cmErrBadContentType", new CMException.Parm("Type", type));

                if (sSoapAction == null)
					CMIndications.CMTrace("cmErrMissingSoapAction");

                GetInputStream(request);
            }
            catch( Throwable e )
            {
                // Failures before the body is read write a complete fault response here and
                // return; the outer finally still runs.
                handleThrowable(e, response);
                return;
            }
            
            try
            {
            	if (!bIsMulti)
        		{
            		// The buffer is sized from the declared length, or 32768 bytes when the length
            		// is unknown; the limited stream ends the read at its cap.
            		int requestSize = request.getContentLength();
            		if (requestSize <= 0)
            			requestSize = 32768;
            		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(requestSize);
            		byte[]buf = new byte[32768];
            		int read;
        	        while ((read = inputStream_.read(buf)) != -1) 
        	            outBytes.write(buf, 0, read);
        	        buf = null;
       				fullSoapRequest_ = outBytes.toByteArray(); 
       				// Bodies under 2 bytes count as empty. The CMException is wrapped in a
       				// SAXException so the SAXException branch below passes it to
       				// handleCMException, which writes the canned request fault.
       				if ((fullSoapRequest_ == null) || (fullSoapRequest_.length < 2))
       				{
						CMIndications.CMTrace("cmEmptyRequest");
						throw new SAXException("no request", new CMException("cmEmptyRequest"));
       				}

		            int theRequestSize = fullSoapRequest_.length;
		           	if (theRequestSize > nMaxRequestSize)
		           		nMaxRequestSize = theRequestSize;
		            
       				outBytes = null;
         			// The declared charset is used only to decode the request for logging; without
         			// one "utf-8" is used.
         			requestEncoding_ = request.getCharacterEncoding();
         			if (requestEncoding_ == null)
         				requestEncoding_ = "utf-8";
         			executeTheRequest(new ByteArrayInputStream(fullSoapRequest_));
       			}
            	else
            		handleMultiPart(request, response);
            	bRequestSuccessful_ = true;
            }
            catch( IOException e )
            {
                writeFault( e );
                response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            }
            catch( SAXException e )
            {
                // Unwraps the SAXException: a wrapped CMException goes through the normal
                // CMException dispatch, any other wrapped exception or a bare SAXException becomes
                // a generic fault; all of these get HTTP 500 except the CAM-error path inside
                // handleCMException.
                Exception saxE = e.getException();
                if( saxE != null )
                {
                    if( saxE instanceof CMException )
                    {
                        handleCMException((CMException) saxE, response);
                    }
                    else
                    {
                        writeFault( saxE );
                        response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                    }
                }
                else
                {
                    writeFault( e );
                    response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                }
            }
            catch( CMException cme )
            {
            	handleCMException(cme, response);
            }
	        catch( Throwable e )
	        {
	            // An AAAException cause is turned into cmNameSpaceQueryErr, which isCAMError
	            // recognises, so the client gets a CAM fault instead of a generic one.
	            if( e.getCause() instanceof CMException )
	            {
	                CMException ex = (CMException) e.getCause();
	                handleCMException(ex, response);
	            }
	            else if (e.getCause() instanceof AAAException)
				{
					AAAException ex = (AAAException) e.getCause();
					CMException cmex = new CMException(ex, "cmNameSpaceQueryErr");
					handleCMException(cmex, response);
				} 
	            else
	            {
	                writeFault( e );
	                response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
	            }
	        }
	        finally
	        {
				// The zipi step header is added here, before writeSOAPResponse sends the body,
				// because response headers cannot be set once the body is committed.
				updateRequestSizeCounter();
				ZipiTimer zipiTimer = ZipiFactory.getCurrentTimer();
				if( zipiTimer != null )
				{
					String step = zipiTimer.getCurrentStep();
					if( step != null )
					{
						// issue the deployment and time step info as a response header
						response.addHeader("zipi.step", step );
					}
				}
	        }
            
            // Finishes the envelope into baOutputStream_; this does nothing when a
            // complete-envelope fault writer already cleared bNeedToWriteSOAPRespEnd_.
            writeSOAPRespEnd();
            
            try
            {
            	if (responseAttachments_.size() > 0)
            	{
            		String boundary = new String();
            		StringBuffer s = new StringBuffer();
            		s.append(boundary.hashCode()).append('_').append(System.currentTimeMillis());

            		// Multipart reply: the Content-Type names the boundary and the CID of the SOAP
            		// part as start; the body is "--boundary", the SOAP part, then each attachment
            		// preceded by CRLF, the boundary and CRLF, and finally "--boundary--". Each
            		// attachment is released once written.
            		boundary = "NORBEVIA_CM_MIME_boundary" + ResponseAttachment.GenerateCID();
            		// psout and the attachments both write to responseos_, so psout is flushed
            		// before each raw write to keep the parts in order.
            		PrintWriter psout = new PrintWriter(new OutputStreamWriter(responseos_, "UTF-8"));

            		StringBuffer contenttype = new StringBuffer(2048);
            		contenttype.append("Multipart/Related; boundary=\"");
            		contenttype.append(boundary);
            		contenttype.append("\"; type=\"text/xml\"; start=\"<");
            		String soapcid = ResponseAttachment.GenerateCID();
            		contenttype.append(soapcid);
            		contenttype.append(">\"");
            		response.setContentType(contenttype.toString());
            		
            		boundary = "--" + boundary;
            		psout.print(boundary); psout.print(sEOL);
            		psout.flush();

            		writeSOAPResponse(response, soapcid, psout);
            		
            		for (ResponseAttachment attachment : responseAttachments_) 
            		{
            			psout.print(sEOL); psout.print(boundary); psout.print(sEOL);
            			psout.flush();
            			attachment.write(responseos_);
						if( CMIndicationGlobals.bRequestManager_TraceResponseSoap )
						{
							// The MIME header is rendered into a string only for the trace; the
							// part sent to the client is written by attachment.write above.
							StringWriter MIMEHeaderStringWriter = new StringWriter();
							PrintWriter printWriter = new PrintWriter(MIMEHeaderStringWriter);
							attachment.writeHeader(printWriter);
							CMIndications.CMTrace( "cmResponsetMIME"
								, new CMException.Parm[] { new CMException.Parm( "Part", attachment.getCID())
									, new CMException.Parm( "ContentType", attachment.getContentType() )
									, new CMException.Parm( "ContentEncoding", attachment.getContentEncoding() )
									, new CMException.Parm( "ContentTransferEncoding", attachment.getContentTransferEncoding() )
									, new CMException.Parm( "Size", String.valueOf(attachment.getSize()) )
									, new CMException.Parm( "Compressed", attachment.isGZipped()? "true":"false")
									, new CMException.Parm( "Header", MIMEHeaderStringWriter.toString())
                                });
						}

                        attachment.release();
            		}
            		psout.print(sEOL); psout.print(boundary + "--"); psout.print(sEOL);
            		psout.flush();
            	}
            	else
            		writeSOAPResponse(response, null, null);
            }
			catch( Exception ex )
			{
				// Write failures, such as a closed client connection, are only traced with the
				// client address; the client may have received part of the response.
				CMIndications.CMTrace( "cmHTTPWrite", new CMException.Parm( "ClientAddr", request.getRemoteAddr() ) );
			}
		}
		finally
		{
			updateRequestStatus();
			cmexCtx.release();
			fullSoapRequest_ = null;
			breadcrumbs.remove( CMExecutionContext.class );
			
			deleteTemporaryRequestAttachments();
            updateResponseSizeCounter();
		}
	}
	
	/**
	 * Writes a fault for a failure that came before the body could be read, finishes the envelope,
	 * sets HTTP 500 and sends the response; any error while doing so is dropped.
	 */
	protected void handleThrowable(Throwable e, HttpServletResponse response) {
		try
        {
            // Do what single-part SOAP does to report this catastrophe
            writeFault( e );
            writeSOAPRespEnd();
            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            writeSOAPResponse(response, null, null);
        }
        catch( Exception e1 )
        {
            // Nothing more can be reported to the client
        }
        updateResponseSizeCounter();
	}

	/**
	 * Adds the bytes written to the client so far to the thread-local response size counter;
	 * nothing happens when no response stream was set up.
	 */
	private void updateResponseSizeCounter() {
		if (responseos_ != null) {
	        responseSizeCounter.increment(responseos_.getBytesWritten());
        }
	}

	/**
	 * Adds the bytes read from the limited request stream to the thread-local request size
	 * counter; nothing happens when no input stream was set up.
	 */
	private void updateRequestSizeCounter() {
		if (inputBytesCounter != null) {
            requestSizeCounter.increment(inputBytesCounter.getBytesRead());
        }
	}

	/**
	 * Reports the elapsed time of the request to ContentManager; only a server fault counts as a
	 * failure, so a client fault is reported as a success. Nothing is reported when startTime_ was
	 * never set.
	 */
	private void updateRequestStatus() {
		if ( startTime_ > 0 )
		{
			long endTime = System.currentTimeMillis();
			long elapsedTime = endTime - startTime_;

            if ( elapsedTime < 0 )
            {
                // No point citing a negative elapsed time
                elapsedTime = 0;
            }
			
			if ( bHasFaulted_ && bFaultIsServer_ )
			{
				ContentManager.reportRequestFailure( elapsedTime );
			}
			else
			{
				ContentManager.reportRequestSuccess( elapsedTime );
			}
		}
	}

	/**
	 * A CAM error is a CMException whose ex_ is a CMCacheCAMException with code
	 * cmAuthenticateFailed, or one with code cmNameSpaceQueryErr whose cause is an AAAException,
	 * the form built in handle.
	 */
	private boolean isCAMError(Throwable th)
	{
		if (!(th instanceof CMException))
			return false;
		CMException cme = (CMException) th;
		if (cme.ex_ instanceof CMCacheCAMException && ((CMException) cme.ex_).getCode().equals("cmAuthenticateFailed")) {
			return true;
		}
		if (cme.getCause() instanceof AAAException && cme.getCode().equals("cmNameSpaceQueryErr")) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when the CMError section of the exception's code is "CAM", compared without regard to
	 * case; anything that is not a CMException gives false.
	 */
	private boolean isErrorCodeInCAMSection(Throwable th)
	{
		if (!(th instanceof CMException))
			return false;
		String strErrType = CMError.getSection(((CMException)th).getCode());
		if ((strErrType != null) && strErrType.equalsIgnoreCase("CAM"))
			return true;
		return false;
	}
	
	/**
	 * Picks the fault format in this order: CAM error (logged, HTTP status left unchanged), other
	 * code in the CAM section, cmEmptyRequest canned fault, cmConfigurationRequired configuration
	 * form, code in the HDR section, then the generic fault. A null response, as in static
	 * requests, skips the status change.
	 */
	protected void handleCMException(CMException cme, HttpServletResponse response) {
		String strErrType = CMError.getSection(cme.getCode());
		 // We use strIndicationsStatus_ only for logging, otherwise soap fault code is used for request status report
		strIndicationsStatus_ = cme.getCode();
		
		if (isCAMError(cme))
		{
			CMIndications.logException(cme);
			writeCAMError(cme);
		}
		else if (isErrorCodeInCAMSection(cme))
		{
			writeCAMError(cme);
			if (response != null)
				response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
		}
		else if (cme.getCode() == "cmEmptyRequest")
		{
			writeCannedRequestFault(cme);
			if (response != null)
				response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
		}
		else if ("cmConfigurationRequired".equals(cme.getCode()))
		{
			writeConfigFault(cme);
			if (response != null)
				response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
		}
		else if (strErrType != null && strErrType.equalsIgnoreCase("HDR"))
		{
			writeHeaderFault(cme);
			if (response != null)
				response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
		}
		else
		{
			writeFault(cme);
			if (response != null)
				response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
		}
	}
	
	/**
	 * Reads the whole stream, capped at MULTIPARTREQUESTMAXLENGTH, and runs it as a static
	 * internal request through the byte-array overload; the static flag is cleared and the
	 * previous internal flag restored in finally.
	 */
	public void handleStaticRequest(InputStream is, OutputStream os)
	{
		CMExecutionContext ctx = CMExecutionContext.get();
		bRequestSuccessful_ = false;
		startTime_ = System.currentTimeMillis();
		
		ctx.setExecutingStaticRequest(true);
		boolean internalState = setInternalRequest( true );
		try
		{
			inputStream_ = new LimitedInputStream(is, AdvancedSettings.MULTIPARTREQUESTMAXLENGTH);
			ByteArrayOutputStream outBytes = new ByteArrayOutputStream(32768);
			byte[]buf = new byte[32768];
			int read;
	        while ((read = inputStream_.read(buf)) != -1) 
	            outBytes.write(buf, 0, read);
	        buf = null;
			handleStaticRequest(outBytes.toByteArray(), os);
		}
		catch( IOException e )
		{
			strIndicationsStatus_ = "Failure";
			writeFault( e );
		}
		finally
		{
			fullSoapRequest_ = null;
			ctx.setExecutingStaticRequest(false);
			setInternalRequest( internalState );
		}
		
	}

	/**
	 * Runs the request as internal, with the static flag only when asked, and returns the buffer
	 * holding the complete response; the static flag is cleared in finally either way.
	 */
	public ByteArrayOutputStream handleStaticRequest(byte[] inputBytes, boolean useStaticContext)
	{
		bRequestSuccessful_ = false;
		startTime_ = System.currentTimeMillis();

		if (useStaticContext)
		{
			CMExecutionContext.get().setExecutingStaticRequest(true);
		}
		boolean internalState = setInternalRequest( true );
		ByteArrayOutputStream os = null;
		try
		{
			os = new ByteArrayOutputStream();
			handleStaticRequest(inputBytes, os);
		}
		finally
		{
			fullSoapRequest_ = null;
			CMExecutionContext.get().setExecutingStaticRequest(false);
			setInternalRequest( internalState );
		}
		return os;
	}

	/**
	 * Parsing plugin for a request that arrives as an already parsed document: it has no reader,
	 * and at parseComplete it installs the given passport and marks a CAM element present so the
	 * later CAM checks treat the request as authenticated.
	 */
	public class InternalCAMParsingAction extends ParsingPlugin
	{
		private String passportID;

		public InternalCAMParsingAction(RequestManager requestManager, XMLStreamReader reader, String passportID)
		{
			super(requestManager, reader);
			this.passportID = passportID;
		}

		@Override
		public XMLStreamReader getParsingDelegate()
		{
			throw new IllegalStateException("this is internal and has no parsing functionality");
		}

		@Override
		public void parseComplete() throws CMException
		{
			if (passportID != null)
			{
				setPassport(passportID);
				setCAMElementPresent(true);
			}
		}
	}
	
	/**
	 * Runs an already parsed document as an internal request with the caller's passport; the
	 * original header is kept for getOriginalBiBusHeader, and exceptions reach the caller only
	 * after the static and internal flags are restored.
	 */
	public void handleStaticRequest(String passportID, XMLDoc requestDoc, XMLElement originalHeader, boolean useStaticContext, OutputStream os) throws SAXException, CMException
	{
		bRequestSuccessful_ = false;
		startTime_ = System.currentTimeMillis();

		CMExecutionContext.get().setExecutingStaticRequest(useStaticContext);
		boolean internalState = setInternalRequest( true );
		camParsingAction = new InternalCAMParsingAction(this, null, passportID); 
		origBiBusHeaderElem_ = originalHeader;
		try
		{
			handleStaticRequest(requestDoc, os);
		}
		finally
		{
			fullSoapRequest_ = null;
			CMExecutionContext.get().setExecutingStaticRequest(false);
			setInternalRequest( internalState );
		}
	}

	/**
	 * SAXException and CMException are rethrown without writing anything, so the caller formats
	 * those errors; other exceptions and errors become a fault in the interim buffer.
	 */
	public void handleStaticRequest(XMLDoc requestDoc, OutputStream os) throws SAXException, CMException
	{
		initForNewRequest(os);
		
		try
		{
			requestEncoding_ = "UTF-8";
			executeTheRequest(requestDoc);
			bRequestSuccessful_ = true;
		}
		catch (SAXException e) 
		{
			// The caller needs the CMException wrapped in the SAXException
			throw e;	
		}
		catch( CMException cme )
		{
			throw cme;
		}
		catch( Exception e )
		{
			strIndicationsStatus_ = "Failure";
			writeFault( e );
			CMIndications.logException( e );
		}
		catch ( Error e )
		{
			strIndicationsStatus_ = "Failure";
			writeFault( e );
			CMIndications.logException( e );
		}

		try
		{
			// The interim bytes are appended directly with no envelope head or end written on this
			// path, so the buffer holds the handler's reply or the fault text as produced.
			baInterimOutputStream_.writeTo( baOutputStream_ );
			flushOutputStream();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// Same multipart layout as in handle, but with no servlet response the Content-Type
			// string is built and never set anywhere.
			if (responseAttachments_.size() > 0)
			{
				StringBuffer s = new StringBuffer();
				s.append(s.hashCode()).append('_').append(System.currentTimeMillis());

				String boundary = "NORBEVIA_CM_MIME_boundary" + ResponseAttachment.GenerateCID();
				PrintWriter psout = new PrintWriter(new OutputStreamWriter(responseos_, "UTF-8"));

				StringBuffer contenttype = new StringBuffer("Multipart/Related; boundary=\"");
				contenttype.append(boundary);
				contenttype.append("\"; type=\"text/xml\"; start=\"<");
				String soapCID = ResponseAttachment.GenerateCID();
				contenttype.append(soapCID);
				contenttype.append(">\"");

				boundary = "--" + boundary;
				psout.print(boundary); psout.print(sEOL);
				psout.flush();

				writeSOAPResponse(null, soapCID, psout);
				
				for (ResponseAttachment attachment : responseAttachments_) 
				{
					psout.print(sEOL); psout.print(boundary); psout.print(sEOL);
					attachment.write(responseos_);
					attachment.release();
				}
				psout.print(sEOL); psout.print(boundary + "--"); psout.print(sEOL);
				psout.flush();
			}
			else
				writeSOAPResponse(null, null, null);
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Byte-array form of the single-part path in handle, used for static requests: errors become
	 * faults without an HTTP status, a SAXException with nothing wrapped becomes cmBadXML, and
	 * CMException and other failures are also logged.
	 */
	public void handleStaticRequest(byte[] inputBytes, OutputStream os) 
	{
		initForNewRequest(os);

		try
		{
			fullSoapRequest_ = inputBytes;
			if ((fullSoapRequest_ == null) || (fullSoapRequest_.length < 2))
			{
				CMIndications.CMTrace("cmEmptyRequest");
				throw new SAXException("no request", new CMException("cmEmptyRequest"));
			}
			inputBytes = null;
			requestEncoding_ = "UTF-8";
			executeTheRequest(new ByteArrayInputStream(fullSoapRequest_));
			bRequestSuccessful_ = true;
		}
		catch (SAXException e)
		{
			strIndicationsStatus_ = "Failure";
			Exception saxE = e.getException();
			if( saxE != null )
			{
				if( saxE instanceof CMException )
				{
					handleCMException((CMException) saxE, null);
				}
				else
				{
					writeFault( saxE );
				}
			}
			else
			{
				CMException cmex = new CMException(e, "cmBadXML");
				writeFault( cmex );
			}
		}
		catch( CMException cme )
		{
			strIndicationsStatus_ = "Failure";
			handleCMException(cme, null);
			CMIndications.logException( cme );
		}
		catch( Exception e )
		{
			strIndicationsStatus_ = "Failure";
			writeFault( e );
			CMIndications.logException( e );
		} 
		catch( Error e )
		{
			strIndicationsStatus_ = "Failure";
			writeFault( e );
			CMIndications.logException( e );
		}

		writeSOAPRespEnd();
				
		try
		{
			if (responseAttachments_.size() > 0)
			{
				StringBuffer s = new StringBuffer();
				s.append(s.hashCode()).append('_').append(System.currentTimeMillis());

				String boundary = "NORBEVIA_CM_MIME_boundary" + ResponseAttachment.GenerateCID();
				PrintWriter psout = new PrintWriter(new OutputStreamWriter(responseos_, "UTF-8"));

				StringBuffer contenttype = new StringBuffer("Multipart/Related; boundary=\"");
				contenttype.append(boundary);
				contenttype.append("\"; type=\"text/xml\"; start=\"<");
				String soapCID = ResponseAttachment.GenerateCID();
				contenttype.append(soapCID);
				contenttype.append(">\"");

				boundary = "--" + boundary;
				psout.print(boundary); psout.print(sEOL);
				psout.flush();

				writeSOAPResponse(null, soapCID, psout);
				
				for (ResponseAttachment attachment : responseAttachments_) 
				{
					psout.print(sEOL); psout.print(boundary); psout.print(sEOL);
					attachment.write(responseos_);
					attachment.release();
				}
				psout.print(sEOL); psout.print(boundary + "--"); psout.print(sEOL);
				psout.flush();
			}
			else
				writeSOAPResponse(null, null, null);
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * The first MIME part is the SOAP envelope, kept in memory; every following part is saved as a
	 * temporary file attachment under its part name. The SOAP part's temporary file and the
	 * attachment files are deleted in finally, whatever the outcome.
	 */
	public void handleMultiPart(HttpServletRequest request, HttpServletResponse response) throws CMException, IOException, SAXException, CAMCryptoException
	{
		MultipartParser parser = new MultipartParser(request, inputStream_, AdvancedSettings.MULTIPARTREQUESTMAXLENGTH);
		RequestByteArrayAttachment soappart = parser.readNextPartByteArray();
		fullSoapRequest_ = soappart.getBytes();
		RequestFileAttachment part;
		while ((part = parser.readNextPartTempFile()) != null)
		{
			requestAttachments_.put(part.getName(), part);
		}
		if( CMIndicationGlobals.bRequestManager_TraceRequestSoap )
		{
			for (RequestAttachment item : requestAttachments_.values()) {
				// The cast holds because every entry at this point came from readNextPartTempFile
				// above.
				RequestFileAttachment attachment = (RequestFileAttachment)item;

				CMIndications.CMTrace( "cmRequestMIME"
										, new CMException.Parm[] { new CMException.Parm( "Part", attachment.getName())
											, new CMException.Parm( "ContentType", attachment.getContentType() )
											, new CMException.Parm( "ContentEncoding", attachment.getContentEncoding() )
											, new CMException.Parm( "ContentTransferEncoding", attachment.getContentTransferEncoding() )
											, new CMException.Parm( "SavedSize", String.valueOf(attachment.getCompressedSize()) )
											, new CMException.Parm( "DataSize", String.valueOf(attachment.getSize()) )
											, new CMException.Parm( "Compressed", attachment.isCompressed()? "true":"false")
											, new CMException.Parm( "CachedInFile", attachment.isFile()? "true":"false")
                                            });
			}
    	}
		InputStream requestStream = null;
		try
		{
			requestEncoding_ = "UTF-8";
			String contenttype = soappart.getContentType();
			// Takes the charset from "encoding=", or failing that "charset=", in the SOAP part's
			// content type, keeping only values that start with "UTF-" plus the digits after it.
			// Example: "text/xml; charset=UTF-16LE" gives "UTF-16"; any other charset leaves
			// UTF-8.
			int iType = contenttype.indexOf("encoding=");
			if (iType >= 0)
				iType += 9;
			else
			{
				iType = contenttype.indexOf("charset=");
				if (iType >= 0)
					iType += 8;
			}
			if (iType >= 0)
			{
				String enc2 = contenttype.substring(iType,iType + 4);
				if (enc2.equalsIgnoreCase("UTF-"))
				{
					enc2 = contenttype.substring(iType);
					int endEnc;
					for(endEnc=4;endEnc < enc2.length();endEnc++)
					{
						if (enc2.charAt(endEnc) >= '0' && enc2.charAt(endEnc) <= '9')
							continue;
						break;
					}
					requestEncoding_ = enc2.substring(0,endEnc);
				}
			}
			requestStream = soappart.getTempInputStream(); 
			executeTheRequest(requestStream);
			// Restored to UTF-8 after execution, so the sniffed charset only applies while this
			// request runs.
			requestEncoding_ = "UTF-8";
		}
		finally
		{
			try
			{
				if (requestStream != null)
					requestStream.close();
			}
			catch (IOException e) {}

			soappart.DeleteTheFileIfExists();
			deleteTemporaryRequestAttachments();
		}
	}
	
	/**
	 * Rechecks emptiness, decides the Axis validation mode, parses and then handles the request;
	 * the mode is cleared after use so it cannot carry over to the next request on this instance.
	 */
	private void executeTheRequest(InputStream inputStream) throws CMException, SAXException
	{
		if (fullSoapRequest_ == null || fullSoapRequest_.length < 2)
		{
			CMIndications.CMTrace("cmEmptyRequest");
			throw new CMException ( "cmEmptyRequest" );
		}
		
		// A server setting other than "client" overrides the mode requested by the client
		if (!"client".equals(AdvancedSettings.PERFORMAXISVALIDATION))
			sProcessAxisValidation_ = AdvancedSettings.PERFORMAXISVALIDATION;
		
		// If neither the setting nor the header specifies the value then the default
		// depends on the source of the request
		if (sProcessAxisValidation_ == null)
		{
			// Example: server setting "client", no header, a tool request gives "fault"; the same
			// without the tool header gives "log". Modes other than "fault" or "log" skip
			// validation.
			if (bRequestFromTool_) sProcessAxisValidation_ ="fault";
			else sProcessAxisValidation_ = "log";
		}

		// Do not perform Axis validation on internal process requests
		if ((sProcessAxisValidation_.equalsIgnoreCase("fault") || sProcessAxisValidation_.equalsIgnoreCase("log")) && !isInternalRequest()) 
			inputStream = new AxisRequestHandler(sProcessAxisValidation_).handle(inputStream);
		 
		// clear the decision for the next request
		sProcessAxisValidation_ = null ;
		
		RequestManagerStaxParser parser;
		try
		{
			// The plugin wraps the reader so it can record CAM elements while the parser builds
			// the document; malformed XML surfaces as XMLStreamException and becomes cmBadXML.
			javax.xml.stream.XMLStreamReader staxXmlReader =  XMLStreamFactory.createXMLStreamReader(new InputStreamReader(inputStream, "UTF-8"));
			camParsingAction = new CAMParsingPlugin(this, staxXmlReader);
		    parser = new RequestManagerStaxParser(camParsingAction.getParsingDelegate(),internalRequest);
		    parser.parse();
		}
		catch(XMLStreamException ex)
		{
			throw new CMException(ex, "cmBadXML");
		}
		catch(UnsupportedEncodingException e)
		{
			// this can really never happen
			throw new CMRuntimeException(e); 
		}
		
		xmlRequestDoc_ = parser.getRequestDoc();
		
		if(xmlRequestDoc_ == null)
		{
			CMIndications.CMTrace("cmEmptyRequest");
			throw new CMException ( "cmEmptyRequest" );
		}
		handleRequest();
	}
	
	/**
	 * Handles a document parsed elsewhere; a null document becomes a SAXException wrapping
	 * cmEmptyRequest, the form the static overloads expect.
	 */
	private void executeTheRequest(XMLDoc reqDoc) throws CMException, SAXException
	{
		xmlRequestDoc_ = reqDoc;
		if(xmlRequestDoc_ == null)
		{
			CMIndications.CMTrace("cmEmptyRequest");
			throw new SAXException("no request", new CMException ( "cmEmptyRequest" ));
		}
		
		handleRequest();
	}
	
    /**
     * Sends the assembled buffer: bridges it, logs the request if not yet logged and the response
     * for SOAP or session logging, writes the access audit, then sets either the MIME part headers
     * or the servlet content type and length before copying the bytes in 32 KB chunks. The length
     * comes from the bridged bytes, so it matches what is sent.
     */
    private void writeSOAPResponse(HttpServletResponse response, String contentId, PrintWriter psout) throws IOException
	{
	    byte[] soapBytes = baOutputStream_.toByteArray();
        
	    // Pass the response through the bridge unless the request is internal or static
	    soapBytes = bridgeResponse(soapBytes);
	    
        long lSoapSize = soapBytes.length;
            
        boolean bLogSoap = CMIndicationGlobals.bRequestManager_LoggingSoap;
        boolean bLogSession = CMSessionLogging.isLoggingTRQ();

        if (bLogSoap || bLogSession)
        {
            if (!loggedRequest_)
                logRequest();
            
            String sEncodedResponse = new String(soapBytes, "UTF-8");
                
            if( bLogSession )
            {
                CMSessionLogging.logResponse(sEncodedResponse);
            }

            if (bLogSoap)
            {
                if (!isInternalRequest())
                {
			    	// Related friend requests, including all internal ones, are traced only with
			    	// the all-responses switch; other requests with the response SOAP switch.
			    	if (isRelatedFriendRequest())
			    	{
			    		if (CMIndicationGlobals.bRequestManager_TraceAllResponses)
			    		{
				        	CMIndications.CMTrace( "cmResponseSoap", new CMException.Parm( "response", CMXMLUtils.removeXMLTag( sEncodedResponse ) ) );
			    		}
			    	}
					else if( CMIndicationGlobals.bRequestManager_TraceResponseSoap )
					{
						CMIndications.CMTrace( "cmResponseSoap", new CMException.Parm( "response", CMXMLUtils.removeXMLTag( sEncodedResponse ) ) );
					}
				}

                String sIPFCategory = CMExecutionContext.get().getIPFCategory();
                if(CMIndications.logEnabled(sIPFCategory, 20000))
                {
                	if (!isRelatedFriendRequest())
                		CMIndications.Audit_Response(sEncodedResponse);
                }
            }
        }
        
        if(logLevel3StartStop())
        {
        	if (isRelatedFriendRequest())
        		;
        	else
        	{
	            // The no-audit flag only holds when no body command was found; once a command
	            // exists the access audit can still be written, and only while the status is still
	            // "Success".
	            bDoNotLogLevel3Audit_ = bDoNotLogLevel3Audit_ && (currCommand_ == null );
	            if (!bDoNotLogLevel3Audit_ && strIndicationsStatus_ == "Success")
	                CMIndications.Audit_Access();
        	}
	    }
        
		ByteArrayInputStream soapis = new ByteArrayInputStream(soapBytes);
		soapBytes = null;
		
		if (contentId != null)
		{
			psout.print("Content-Type: text/xml; charset=UTF-8\r\n");
			psout.print("Content-Transfer-Encoding: 8bit\r\n");
			psout.print("Content-ID: <" + contentId + ">\r\n");
			psout.print("Content-Length: " + lSoapSize);
			psout.print(sEOL);
			psout.print(sEOL);
			psout.flush();
		}
		else if (response != null)
		{
			response.setContentType("text/xml; charset=utf-8");
			response.setContentLength((int)lSoapSize);
		}

		byte[]buf = new byte[32768];
		long lWritten = 0;
		int read;
	    while ((read = soapis.read(buf)) != -1) 
	    {
	    	responseos_.write(buf, 0, read);
	    	lWritten += read;
	    }
	    responseos_.flush();

		if (lWritten != lSoapSize)
			System.out.println("Error writing Soap part." + lWritten + " bytes written: Content Length = " + lSoapSize);
	}

	/**
	 * Internal and static requests are returned unchanged. Otherwise the bridge gets the bytes,
	 * the SOAPAction and the passport ID; if it throws, the response goes out unbridged.
	 */
	private byte[] bridgeResponse( byte[] buf )
	{
		CMExecutionContext ectx = CMExecutionContext.get();
		if( isInternalRequest() || ectx.executingStaticRequest()  )
			return buf;
		
		inBridge.start();
        try {
        	return bridgeHandler.bridgeMessage( buf, requestSoapAction, ectx.getAccManPassportID() ); 
        }
        catch( Exception e )
        {
        	// on failure the unbridged response is returned
        }
        finally
        {
        	inBridge.stop();
        }           
        return buf;
	}
	
    /**
     * Writes the envelope head, closes the Header and opens the Body at most once. It is called
     * from writeSOAPRespEnd because the Fault opening depends on bHasFaulted_, which is only
     * settled after the request has run.
     */
    private void writeSOAPRespBegin()
    {
        if( baOutputStream_ != null )
        {
            if( bNeedToWriteSOAPRespBegin_ )
            {
                bNeedToWriteSOAPRespBegin_ = false;
                // Writing SOAP response message
                writeSOAPHeaderWithBIBUSBegin( baOutputStreamPrinter_, baOutputStream_, false );
                writeSOAPHeaderWithBIBUSEnd( baOutputStreamPrinter_, baOutputStream_ );

                // Body is written at the very end
        	    flushOutputStream();
                return;
            }
        }
    }

	/**
	 * Writes the envelope opening up to the closing biBusHeader tag. The URI is replaced by the
	 * standard envelope URI while shorter than 2 characters, which holds for the initial "x".
	 * Internal requests get an empty header; for others providers are removed, a limited-header
	 * handler also loses userPreferenceVars and the CRN set-cookie entry, and the final header is
	 * serialised, with a failure written as text inside the header.
	 */
	private void writeSOAPHeaderWithBIBUSBegin( PrintWriter prt, OutputStream os, boolean bIncludeSoapFault )
	{
		try
		{
			bNeedToWriteSOAPRespBegin_ = false;
			if( strSOAPURI_.length() < 2 )
				strSOAPURI_ = "http://schemas.xmlsoap.org/soap/envelope/";

			os.write( baSOAPBIBusBegin_Seg1 );
			writeToPrinter( prt, strSOAPURI_ );
			os.write( baSOAPBIBusBegin_Seg2 );
			if( bIncludeSoapFault )
				os.write( baSOAPBIBusBegin_Seg3 );
			os.write( baSOAPBIBusBegin_Seg4 );

			if( isInternalRequest() )
			{
				os.write( baSOAPBIBusEmpty );
			}
			else
			{
				biBusHeader.removeElementFromBiBusHeader( "providers" );
				if( currHandler_ != null && currHandler_.isLimitedHeader() )
				{
					biBusHeader.removeElementFromBiBusHeader( "userPreferenceVars" );
					removeSetCRNCookieElement();
				}
				prepareFinalHeader();
				os.write( baSOAPBIBusBegin_Seg5 );
				try
				{
					String strBusHeader = makeBiBusHeader( false );
					writeToPrinter( prt, strBusHeader );
				}
				catch( Exception ex )
				{
					writeToPrinter( prt, "generating header failed:" + ex.getMessage() );
				}
				os.write( baSOAPBIBusBegin_Seg6 );
			}
		}
		catch( IOException e )
		{
		}
	}

	private void removeSetCRNCookieElement()
	{
		biBusHeader.removeHeaderSessionSectionItemNamed( "setCookieVars", "CRN" );
	}

	/**
	 * Closes the Header, opens the Body and, for a faulted response, opens a Server or Client
	 * Fault whose detail the interim buffer fills; this is why bFaultIsServer_ must be final
	 * before this runs.
	 */
	private void writeSOAPHeaderWithBIBUSEnd( PrintWriter prt, OutputStream os )
	{
		try
		{
			os.write( baSOAPBIBusEnd_Seg1 );
			if( bHasFaulted_ )
			{
				if( bFaultIsServer_ )
					os.write( baSOAPBIBusEnd_Seg2_Server );
				else
					os.write( baSOAPBIBusEnd_Seg3_Client );
			}
		}
		catch( IOException e )
		{
		}
	}

	/**
	 * Completes the envelope once: head (if not written yet), interim reply or fault text, Fault
	 * close when faulted, then Body and Envelope close. Later calls do nothing.
	 */
	private void writeSOAPRespEnd()
	{
		if( bNeedToWriteSOAPRespEnd_ )
		{
			bNeedToWriteSOAPRespEnd_ = false;
			writeSOAPRespBegin();
			if( baInterimOutputStream_.size() > 0 )
			{
				try
				{
					baInterimOutputStream_.writeTo( baOutputStream_ );
				}
				catch( IOException e )
				{
				}
			}
			try
			{
				if( bHasFaulted_ )
					baOutputStream_.write( baSOAPRespEnd_Seg1 );
				baOutputStream_.write( baSOAPRespEnd_Seg2 );
				flushOutputStream();
			}
			catch( IOException e )
			{
			}
		}
	}

	/**
	 * Records a fault: logs it, marks the response faulted, classifies it through CMError as
	 * server or client and writes a bus:exception element into the interim buffer. Server faults
	 * are also logged with the request text after password filtering. A non-CMException is
	 * reported as cmCMError, and each call appends another exception element.
	 */
	protected void writeFault( Throwable ex )
	{
		logSOAPFault( ex );
		PrintWriter out = null;
		bHasFaulted_ = true;
		try
		{
			out = new PrintWriter( new OutputStreamWriter( baInterimOutputStream_, "UTF-8" ) );
		}
		catch( UnsupportedEncodingException e )
		{
			CMIndications.logException( e );
		}
		bFaultIsServer_ = CMError.isServerFault( ex );
		String sErrorCode = null;
		if( ex instanceof CMException )
		{
			CMException cmex = (CMException) ex;
			sErrorCode = cmex.getCode();
		}
		else
		{
			sErrorCode = "cmCMError";
		}

		if( bFaultIsServer_ && sErrorCode != "cmVersionMismatch" )
		{
			if( fullSoapRequest_ == null )
			{
				CMIndications.logException( ex );
			}
			else
			{
				try
				{
					String sEncodedRequest = new String( fullSoapRequest_, "UTF-8" );
					sEncodedRequest = RequestPasswordRemover.filterOutPassword( sEncodedRequest );
					CMIndications.logException( ex, sEncodedRequest );
				}
				catch( Exception exc )
				{
					CMIndications.logException( ex );
				}
			}
		}
		strIndicationsStatus_ = sErrorCode;
		out.print( "\t\t<bus:exception>\r\n" );
		out.print( "\t\t\t<severity>error</severity>\r\n" );
		out.print( "\t\t\t<errorCode>" );
		out.print( sErrorCode );
		out.print( "</errorCode>\r\n" );
		out.flush();
		int nNesting = 0;
		if( ex != null )
			writeFaultMessage( ex, out, nNesting );
		out.print( "\t\t</bus:exception>\r\n" );
		out.flush();
	}

	/**
	 * Writes the messages of an exception and its nested exceptions. An AAAException message is
	 * parsed as XML and each messageString is written at increasing nesting; if nothing is found
	 * or parsing fails, the escaped raw message is used. Example: a CMException wrapping an
	 * IOException writes its own message at nesting 0 and the IOException's at nesting 1.
	 */
	private void writeFaultMessage( Throwable ex, PrintWriter out, int nNesting )
	{
		String localizedMessage = ex.getLocalizedMessage();
		if( ex instanceof AAAException )
		{
			// The message of an AAAException is an XML document holding the messages
			boolean wroteSomething = false;
			try
			{
				XMLDocParser parser = new XMLDocParser();
				XMLDoc xmlDoc = null;
				xmlDoc = parser.readXML( localizedMessage );
				XMLElement messagesEL = xmlDoc.getRootXMLElement().getChildWithName( "messages" );
				if( messagesEL.hasChildren() )
				{
					for( XMLElement xmlEl : messagesEL.getChildren() )
					{
						String message = xmlEl.getOptionalChildValueWithName( "messageString" );
						if( message != null )
						{
							writeOutFaultMessage( message, ex, out, nNesting );
							nNesting++;
							wroteSomething = true;
						}
					}
				}
			}
			catch( Exception e )
			{
			}
			finally
			{
				if( !wroteSomething )
					writeOutFaultMessage( XMLUtils.escape( localizedMessage ), ex, out, nNesting );
			}
		}
		else if( localizedMessage != null )
		{
			writeOutFaultMessage( XMLUtils.escape( localizedMessage ), ex, out, nNesting );
		}
		else
		{
			String strMsg = new String( "Exception occurred: " + ex.getClass().getName() );
			writeOutFaultMessage( strMsg, ex, out, nNesting );
		}

		if( ex instanceof CMException )
		{
			CMException cmex = (CMException) ex;
			Exception ex1 = cmex.getException();
			Exception ex2 = cmex.getException2();
			if( ex1 != null )
				writeFaultMessage( ex1, out, nNesting + 1 );
			if( ex2 != null )
				writeFaultMessage( ex2, out, nNesting + 1 );
		}
	}

	/**
	 * Writes one bus:message; null text is skipped, nestingLevel appears only above 0, and the
	 * text is also added to the level-3 messages. When ContentManager.startedSelf_ is set, a
	 * RuntimeException or Error also adds its escaped stack trace and turns the fault into a
	 * server fault.
	 */
	private void writeOutFaultMessage( String strMessage, Throwable ex, PrintWriter out, int nNesting )
	{
		if( strMessage == null )
			return;
		CMExecutionContext.get().addLevel3Message( strMessage );
		out.print( "\t\t\t<bus:message>\r\n" );
		if( nNesting > 0 )
		{
			out.print( "\t\t\t\t<nestingLevel>" );
			out.print( nNesting );
			out.print( "</nestingLevel>\r\n" );
		}
		out.print( "\t\t\t\t<messageString>" );
		out.print( strMessage );
		if( ContentManager.startedSelf_ && ex != null && ( ex instanceof RuntimeException || ex instanceof Error ) )
		{
			bFaultIsServer_ = true;
			ByteArrayOutputStream traceBytes = new ByteArrayOutputStream();
			OutputStreamWriter wri = getUTF8OutputStreamWriter( traceBytes );
			PrintWriter ps = new PrintWriter( wri );
			ex.printStackTrace( ps );
			ps.flush();
			String strTrace = traceBytes.toString();
			out.print( "\r\nRuntime Exception stack trace:\r\n" );
			out.print( XMLUtils.escape( strTrace ) );
		}
		out.print( "</messageString>\r\n" );
		out.print( "\t\t\t</bus:message>\r\n" );
		out.flush();
	}

	/**
	 * Replaces the whole response with a header fault: the header carries the error and one
	 * errorStack entry per nested exception, following CMExceptions and stopping after the first
	 * other type. Example: A wraps CMException B wraps IOException C gives stacks for B and C,
	 * root error "cmCMError" plus C's message, additional errors A and B, and the body code
	 * cmHeaderMultipleFaults.
	 */
	private void writeHeaderFault( CMException ex )
	{
		String headerError = null;
		List<String> headerAdditionalErrors = new ArrayList<String>();
		logSOAPFault( ex );
		baOutputStream_.reset();
		PrintWriter out = baOutputStreamPrinter_;
		writeSOAPHeaderWithBIBUSBegin( out, baOutputStream_, true );
		out.print( "\t<faults:Misunderstood qname=\"bus:CM\">\r\n" );
		out.print( "\t\t<errorDetailDocument xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n" );
		out.print( "\t\t\t<errorCode>" + ex.getCode() + "</errorCode>\r\n" );
		String exMsg = ex.getLocalizedMessage();
		out.print( "\t\t\t<errorMessage>" + exMsg + "</errorMessage>\r\n" );
		CMExecutionContext.get().addLevel3Message( exMsg );
		headerError = ex.getCode() + " " + exMsg;
		strIndicationsStatus_ = ex.getCode();

		// Write the chain of nested exceptions as an error stack
		Exception ex2 = ex.getException();
		boolean bContinue = true;
		while( ex2 != null && bContinue )
		{
			String strCode = "cmCMError";
			String strMessage = ex2.getLocalizedMessage();
			if( ex2 instanceof CMException )
			{
				ex = (CMException) ex2;
				strCode = ex.getCode();
				ex2 = ex.getException();
			}
			else
			{
				bContinue = false;
			}
			out.print( "\t\t\t<errorStack>\r\n" );
			out.print( "\t\t\t\t<errorCode>" );
			out.print( strCode );
			out.print( "</errorCode>\r\n" );
			out.print( "\t\t\t\t<errorMessage>" );
			out.print( strMessage );
			CMExecutionContext.get().addLevel3Message( strMessage );
			out.print( "</errorMessage>\r\n" );
			out.print( "\t\t\t</errorStack>\r\n" );
			headerAdditionalErrors.add( headerError );
			headerError = strCode + " " + strMessage;
		}

		String errorCode = null;
		String errorMessage = null;
		if( headerAdditionalErrors.isEmpty() )
		{
			// With no nested exceptions the body carries cmHeaderFault with the single error as
			// root.
			errorCode = "cmHeaderFault";
			CMException.Parm[] params = new CMException.Parm[1];
			params[0] = new CMException.Parm( "RootError", headerError );
			errorMessage = CMError.getMessage( "cmHeaderFault", params,
					CMExecutionContext.get().getRequestLocale( "productLocale" ).toLocale() );
		}
		else
		{
			errorCode = "cmHeaderMultipleFaults";
			CMException.Parm[] params = new CMException.Parm[2];
			params[0] = new CMException.Parm( "RootError", headerError );
			params[1] = new CMException.Parm( "AdditionalErrors", headerAdditionalErrors );
			errorMessage = CMError.getMessage( "cmHeaderMultipleFaults", params,
					CMExecutionContext.get().getRequestLocale( "productLocale" ).toLocale() );
		}
		out.print( "\t\t</errorDetailDocument>\r\n" );
		out.print( "\t</faults:Misunderstood>\r\n" );
		out.print( "  </SOAP-ENV:Header>\r\n" );
		out.print( "  <SOAP-ENV:Body>\r\n" );
		out.print( "\t<SOAP-ENV:Fault>\r\n" );
		out.print( "\t\t<faultcode>Client</faultcode>\r\n" );
		out.print( "\t\t<faultstring>" + CMError.getMessage( "cmGeneralClientError", null, null ) + "</faultstring>\r\n" );
		out.print( "\t\t<detail>\r\n" );
		out.print( "\t\t\t<bus:exception>\r\n" );
		out.print( "\t\t\t\t<severity>error</severity>\r\n" );
		out.print( "\t\t\t\t<errorCode>" + errorCode + "</errorCode>\r\n" );
		out.print( "\t\t\t\t<bus:message>\r\n" );
		out.print( "\t\t\t\t\t<messageString>" + errorMessage + "</messageString>\r\n" );
		out.print( "\t\t\t\t</bus:message>\r\n" );
		out.print( "\t\t\t</bus:exception>\r\n" );
		out.print( "\t\t</detail>\r\n" );
		out.print( "\t</SOAP-ENV:Fault>\r\n" );
		out.print( "  </SOAP-ENV:Body>\r\n" );
		out.print( "</SOAP-ENV:Envelope>\r\n" );
		out.flush();
		// The envelope is complete, so writeSOAPRespEnd must add nothing more, including the
		// interim bytes.
		bNeedToWriteSOAPRespEnd_ = false;
	}

	/**
	 * Replaces the whole response with a form-like fault for an unconfigured server: either a
	 * single-select list of database types (cmNoDBType) or one field per configuration entry under
	 * h_CM_ names with a "connect" action (cmNoDBInfo). The body code is always cmHeaderFault with
	 * a message built from the cmHeaderMultipleFaults text.
	 */
	private void writeConfigFault( CMException ex )
	{
		String headerError = null;
		String headerAdditionalError = null;
		logSOAPFault( ex );
		baOutputStream_.reset();
		PrintWriter out = baOutputStreamPrinter_;
		writeSOAPHeaderWithBIBUSBegin( out, baOutputStream_, true );
		out.print( "\t\t<faults:Misunderstood qname=\"bus:CM\">\r\n" );
		out.print( "\t\t\t<errorDetailDocument xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n" );
		out.print( "\t\t\t\t<errorCode>" + ex.getCode() + "</errorCode>\r\n" );
		out.print( "\t\t\t\t<errorMessage>" + ex.getLocalizedMessage() + "</errorMessage>\r\n" );
		CMExecutionContext.get().addLevel3Message( ex.getLocalizedMessage() );
		strIndicationsStatus_ = ex.getCode();
		headerAdditionalError = ex.getCode() + " " + ex.getLocalizedMessage();
		List<DatabaseConfigInfo> configInfoList = config_.getDatabaseConfigInfo();
		if( isDBTypeMissing( configInfoList ) )
		{
			// Offer the list of supported database types
			out.print( "\t\t\t\t<errorDetail>\r\n" );
			DatabaseConfigInfo dbCInfo = configInfoList.get( 0 );
			out.print( new StringBuilder().append( "\t\t\t\t\t<" ).append( dbCInfo.name_ ).append( " name=\"" ).append( "h_CM_" )
					.append( dbCInfo.name_ ).append( "\" type=\"singleselect\">\r\n" ).toString() );
			List<String> databaseList = config_.getDatabaseTypeList();
			for( int i = 0; i < databaseList.size(); i++ )
			{
				String sType = databaseList.get( i );
				out.print( "\t\t\t\t\t\t<option id=\"" + sType + "\">" + sType + "</option>\r\n" );
			}
			out.print( "\t\t\t\t\t</" + dbCInfo.name_ + ">\r\n" );
			out.print( "\t\t\t\t</errorDetail>\r\n" );
			out.print( "\t\t\t\t<errorStack>\r\n" );
			out.print( "\t\t\t\t\t<errorCode>cmNoDBType</errorCode>\r\n" );
			String msg = CMError.getMessage( "cmNoDBType", null,
					CMExecutionContext.get().getRequestLocale( "productLocale" ).toLocale() );
			out.print( "\t\t\t\t\t<errorMessage>" + msg + "</errorMessage>\r\n" );
			CMExecutionContext.get().addLevel3Message( msg );
			out.print( "\t\t\t\t</errorStack>\r\n" );
			headerError = "cmNoDBType " + msg;
		}
		else
		{
			// Offer the database connection fields
			out.print( "\t\t\t\t<errorDetail>\r\n" );
			out.print( "\t\t\t\t\t<action type=\"hidden\" name=\"h_CM_action\" xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\">connect</action>\r\n" );
			for( int i = 0; i < configInfoList.size(); i++ )
			{
				DatabaseConfigInfo dbCInfo = configInfoList.get( i );
				String strValue = dbCInfo.value_;
				// A "?" value and any value of type textnoecho are sent empty, so stored
				// configuration values of that type are not echoed back.
				if( strValue.equals( "?" ) )
					strValue = "";
				String strType = dbCInfo.getStrType();
				if( "textnoecho".equals( strType ) )
					strValue = "";
				out.print( "\t\t\t\t\t<" + dbCInfo.name_ + " name=\"h_CM_" + dbCInfo.name_ + "\" type=\"" + strType
						+ "\">" + strValue + "</" + dbCInfo.name_ + ">\r\n" );
			}
			out.print( "\t\t\t\t</errorDetail>\r\n" );
			out.print( "\t\t\t\t<errorStack>\r\n" );
			out.print( "\t\t\t\t\t<errorCode>cmNoDBInfo</errorCode>\r\n" );
			String msg = CMError.getMessage( "cmNoDBInfo", null,
					CMExecutionContext.get().getRequestLocale( "productLocale" ).toLocale() );
			out.print( "\t\t\t\t\t<errorMessage>" + msg + "</errorMessage>\r\n" );
			CMExecutionContext.get().addLevel3Message( msg );
			out.print( "\t\t\t\t</errorStack>\r\n" );
			headerError = "cmNoDBInfo " + msg;
		}
		CMException.Parm[] params = new CMException.Parm[2];
		params[0] = new CMException.Parm( "RootError", headerError );
		params[1] = new CMException.Parm( "AdditionalErrors", headerAdditionalError );
		out.print( "\t\t\t</errorDetailDocument>\r\n" );
		out.print( "\t\t</faults:Misunderstood>\r\n" );
		out.print( "\t\t</SOAP-ENV:Header>\r\n" );
		out.print( "\t<SOAP-ENV:Body>\r\n" );
		out.print( "\t<SOAP-ENV:Fault>\r\n" );
		out.print( "\t\t<faultcode>Client</faultcode>\r\n" );
		out.print( "\t\t<faultstring>" + CMError.getMessage( "cmGeneralClientError", null, null ) + "</faultstring>\r\n" );
		out.print( "\t\t<detail>\r\n" );
		out.print( "\t\t\t<bus:exception>\r\n" );
		out.print( "\t\t\t\t<severity>error</severity>\r\n" );
		out.print( "\t\t\t\t<errorCode>cmHeaderFault</errorCode>\r\n" );
		out.print( "\t\t\t\t<bus:message>\r\n" );
		out.print( "\t\t\t\t\t<messageString>" + CMError.getMessage( "cmHeaderMultipleFaults", params,
				CMExecutionContext.get().getRequestLocale( "productLocale" ).toLocale() ) + "</messageString>\r\n" );
		out.print( "\t\t\t\t</bus:message>\r\n" );
		out.print( "\t\t\t</bus:exception>\r\n" );
		out.print( "\t\t</detail>\r\n" );
		out.print( "\t</SOAP-ENV:Fault>\r\n" );
		out.print( "\t</SOAP-ENV:Body>\r\n" );
		out.print( "</SOAP-ENV:Envelope>\r\n" );
		out.flush();
		bNeedToWriteSOAPRespEnd_ = false;
	}

	/**
	 * True only when exactly one configuration entry is present; writeConfigFault then builds the
	 * type list around that single entry.
	 */
	private boolean isDBTypeMissing( List<DatabaseConfigInfo> configInfoList )
	{
		return configInfoList.size() == 1;
	}

	/**
	 * Replaces the whole response with a fixed client fault that has an empty SOAP header; the
	 * message is localised with the server locale rather than a request locale.
	 */
	private void writeCannedRequestFault( CMException cme )
	{
		logSOAPFault( cme );
		String requestCode = cme.getCode();
		baOutputStream_.reset();
		PrintWriter out = baOutputStreamPrinter_;
		out.print( "<SOAP-ENV:Envelope\t\txmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"" );
		out.print( "\t\t\txmlns:faults=\"http://www.w3.org/2001/09/soap-faults\"" );
		out.print( "\t\t\txmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n" );
		out.print( "\t<SOAP-ENV:Header>\r\n" );
		out.print( "\t</SOAP-ENV:Header>\r\n" );
		out.print( "\t<SOAP-ENV:Body>\r\n" );
		out.print( "\t\t<SOAP-ENV:Fault>\r\n" );
		out.print( "\t\t\t<faultcode>Client</faultcode>\r\n" );
		out.print( "\t\t\t<faultstring>" + CMError.getMessage( "cmGeneralClientError", null, null ) + "</faultstring>\r\n" );
		out.print( "\t\t\t<detail>\r\n" );
		out.print( "\t\t\t\t<exception>\r\n" );
		out.print( "\t\t\t\t\t<severity>error</severity>\r\n" );
		out.print( "\t\t\t\t\t<errorCode>" + requestCode + "</errorCode>\r\n" );
		out.print( "\t\t\t\t\t<message>\r\n" );
		String msg = CMError.getMessage( requestCode, null,
				ConfigurationFactory.getConfig().getServerLocale().toLocale() );
		out.print( "\t\t\t\t\t\t<messageString>" + msg + "</messageString>" );
		CMExecutionContext.get().addLevel3Message( msg );
		out.print( "\t\t\t\t\t</message>\r\n" );
		out.print( "\t\t\t\t</exception>\r\n" );
		out.print( "\t\t\t</detail>\r\n" );
		out.print( "\t\t</SOAP-ENV:Fault>\r\n" );
		out.print( "\t</SOAP-ENV:Body>\r\n" );
		out.print( "</SOAP-ENV:Envelope>\r\n" );
		out.flush();
		bNeedToWriteSOAPRespEnd_ = false;
	}

	/**
	 * Replaces the whole response with a CAM fault. For cmAuthenticateFailed over an AAAException,
	 * the AAA message is a header document whose CAM, hdrSession and CAF sections are copied into
	 * the response header; for WSDL CAM requests its CAM exception element moves into the fault
	 * detail and the code stays cmAuthenticateFailed. Otherwise the header gets a Misunderstood
	 * block with code, message and nested message.
	 */
	private void writeCAMError( CMException ex )
	{
		logSOAPFault( ex );
		baOutputStream_.reset();
		PrintWriter out = baOutputStreamPrinter_;
		String errCode = "cmHeaderFault";
		XMLElement exceptionElement = null;
		Exception exex = ex.getException();
		if( ex.getCode().equals( "cmAuthenticateFailed" ) && exex != null && exex instanceof AAAException )
		{
			String strFault = exex.getMessage();
			try
			{
				if( bWSDLCAMRequest_ )
				{
					// Move the CAM exception element out of the header into the fault detail
					errCode = ex.getCode();
					XMLDocParser parser = new XMLDocParser();
					XMLDoc doc = parser.readXML( strFault );
					XMLElement rootElement = doc.getRootXMLElement();
					XMLElement el = rootElement.getChildWithName( "Header" );
					el = el.getChildWithName( "biBusHeader" );
					el = el.getChildWithName( "CAM" );
					exceptionElement = el.getChildWithName( "exception" );
					el.deleteChildWithName( "exception" );
					strFault = rootElement.makeXML( null, true, true );
				}
				updateSecurityValuesInBiBusHeader( strFault );
			}
			catch( Exception cmCAMex )
			{
				// A result document that cannot be parsed is only logged; the fault is still
				// written with whatever header state exists.
				CMException camInvalidResult = new CMException( cmCAMex, "cmBadCAMResultWithDoc",
						new CMException.Parm( "doc", strFault ) );
				CMIndications.logException( camInvalidResult );
			}
			writeSOAPHeaderWithBIBUSBegin( out, baOutputStream_, true );
			out.print( "\r\n" );
		}
		else
		{
			writeSOAPHeaderWithBIBUSBegin( out, baOutputStream_, true );
			out.print( "\t\t<faults:Misunderstood qname=\"bus:CM\">\r\n" );
			out.print( "\t\t\t<errorDetailDocument>\r\n" );
			out.print( "\t\t\t\t<errorCode>" + ex.getCode() + "</errorCode>\r\n" );
			out.print( "\t\t\t\t<errorMessage>" + ex.getLocalizedMessage() + "</errorMessage>\r\n" );
			if( exex != null )
			{
				out.print( "\t\t\t\t<errorStack>\r\n" );
				out.print( "\t\t\t\t\t<errorMessage>" );
				out.print( exex.getLocalizedMessage() );
				out.print( "\r\n" );
				// A nested RuntimeException also gets its escaped stack trace in the errorStack,
				// and the trace goes into the level-3 messages.
				if( exex instanceof RuntimeException )
				{
					out.print( "Runtime Exception stack trace:\r\n" );
					ByteArrayOutputStream traceBytes = new ByteArrayOutputStream();
					OutputStreamWriter wriTrace = getUTF8OutputStreamWriter( traceBytes );
					PrintWriter prtTrace = new PrintWriter( wriTrace );
					exex.printStackTrace( prtTrace );
					prtTrace.flush();
					String strTrace = traceBytes.toString();
					out.print( XMLUtils.escape( strTrace ) );
					CMExecutionContext.get().addLevel3Message( strTrace );
					out.print( "\r\n\t\t\t\t\t" );
				}
				out.print( "</errorMessage>\r\n" );
				out.print( "\t\t\t\t</errorStack>\r\n" );
			}
			out.print( "\t\t\t</errorDetailDocument>\r\n" );
			out.print( "\t\t</faults:Misunderstood>\r\n" );
		}
		CMException.Parm[] params = null;
		// Only cmHeaderFault takes a RootError parameter, made from the original code and message;
		// the cmAuthenticateFailed message is looked up without parameters.
		if( "cmHeaderFault".equals( errCode ) )
		{
			String rootError = ex.getCode() + " " + ex.getLocalizedMessage();
			params = new CMException.Parm[1];
			params[0] = new CMException.Parm( "RootError", rootError );
		}
		String errMsg = CMError.getMessage( errCode, params,
				CMExecutionContext.get().getRequestLocale( "productLocale" ).toLocale() );
		CMExecutionContext.get().addLevel3Message( errMsg );
		out.print( "\t</SOAP-ENV:Header>\r\n" );
		out.print( "\t<SOAP-ENV:Body>\r\n" );
		out.print( "\t\t<SOAP-ENV:Fault>\r\n" );
		out.print( "\t\t\t<faultcode>Client</faultcode>\r\n" );
		out.print( "\t\t\t<faultstring>" + CMError.getMessage( "cmGeneralClientError", null, null ) + "</faultstring>\r\n" );
		out.print( "\t\t\t<detail>\r\n" );
		out.print( "\t\t\t\t<bus:exception>\r\n" );
		out.print( "\t\t\t\t\t<severity>error</severity>\r\n" );
		out.print( "\t\t\t\t\t<errorCode>" + errCode + "</errorCode>\r\n" );
		out.print( "\t\t\t\t\t<bus:message>\r\n" );
		out.print( "\t\t\t\t\t\t<messageString>" + errMsg + "</messageString>\r\n" );
		if( exceptionElement != null )
		{
			out.print( "\t\t\t\t\t<detail>\n" );
			out.print( exceptionElement.makeXML( "\t\t\t\t\t", true, true ) );
			out.print( "\t\t\t\t\t</detail>\r\n" );
		}
		out.print( "\t\t\t\t\t</bus:message>\r\n" );
		out.print( "\t\t\t\t</bus:exception>\r\n" );
		out.print( "\t\t\t</detail>\r\n" );
		out.print( "\t\t</SOAP-ENV:Fault>\r\n" );
		out.print( "\t</SOAP-ENV:Body>\r\n" );
		out.print( "</SOAP-ENV:Envelope>\r\n" );
		out.flush();
		bNeedToWriteSOAPRespEnd_ = false;
	}

	private void logSOAPFault( Throwable ex )
	{
		// Writes the fault to the CAM or ERR trace category at the level configured for that
		// category. A level above 40000 logs nothing, 30000 or below adds the stack trace, and
		// 20000 or below adds the request, pretty-printed by dom4j with external entities turned
		// off and passwords filtered.
		boolean isCAMCategory = isCAMError( ex ) || isErrorCodeInCAMSection( ex );
		int logLevel = isCAMCategory ? CMIndicationGlobals.iRequestManager_TraceCAMFaultLevel
				: CMIndicationGlobals.iRequestManager_TraceSoapFaultLevel;
		if( logLevel > 40000 )
			return;

		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter( writer );
		CMIndications.printCDATABegin( out );
		ex = CMIndications.printThrowableMessage( ex, out );
		if( logLevel <= 30000 )
			CMIndications.printStackTrace( ex, out );
		if( logLevel <= 20000 )
		{
			out.print( "\r\nREQUEST:\r\n" );
			try
			{
				SAXReader reader = new SAXReader();
				reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				Document doc = reader.read( new ByteArrayInputStream( fullSoapRequest_ ) );
				XMLWriter xmlwriter = new XMLWriter( out, OutputFormat.createPrettyPrint() );
				Element el = doc.getRootElement();
				if( logLevel > 10000 )
				{
					if( el.getName().equals( "Envelope" ) )
					{
						Element el2 = el.element( "Body" );
						if( el2 != null )
						{
							List<Element> l = el2.elements();
							if( l.size() != 0 )
								el = l.get( 0 );
						}
					}
					el = doc.getRootElement();
				}
				RequestPasswordRemover.filterOutPassword( doc );
				xmlwriter.write( el );
			}
			catch( Exception e )
			{
				try
				{
					String sEncodedRequest = new String( fullSoapRequest_, requestEncoding_ );
					sEncodedRequest = RequestPasswordRemover.filterOutPassword( sEncodedRequest );
					out.print( sEncodedRequest );
				}
				catch( UnsupportedEncodingException uee )
				{
					out.print( "Unable to log original request, encoding failed with error:\r\n" );
					out.print( uee.getMessage() );
				}
			}
			out.print( "\r\n" );
		}
		CMIndications.printCDATAEnd( out );
		String msg = writer.toString();
		String sCategory = isCAMCategory ? "Trace.CM.CAM" : "Trace.CM.ERR";
		CMIndications.CMTraceText( sCategory, logLevel, msg );
	}

	/**
	 * CAM state of the current request: the action from the CAM header, whether CAM and credential
	 * elements were present, whether a CAMProtect section was verified, whether a passport was set
	 * or changed, and whether only validation is needed. processBiBusHeader resets most of it for
	 * each external request.
	 */
	public CamAction                    camAction;
	private boolean                     bThereWasACAMElement_;
	public boolean                      bThisIsATrustedProcess_;
	private boolean                     bThereWasACAMCredientialElement_;
	private boolean                     bPassportHasBeenSet_;
	private boolean                     bPassportIDHasChanged_ = false;
	private boolean                     bCAMIsValidate_;
	private boolean                     NoCAMRequired_;
	/**
	 * userPreferences_ holds the preferences resolved for the response; origUserPreferences_ holds
	 * those sent in the request's userPreferenceVars. didPrefsChange compares the two to decide
	 * whether the CRN cookie is rewritten.
	 */
	private final UserPreferences       userPreferences_ = new UserPreferences();
	private final UserPreferences       origUserPreferences_ = new UserPreferences();
	/**
	 * Cleared when the CAMProtect serviceId is "DISP"; saveSessionPreferenceValues then writes
	 * neither preferences nor cookies.
	 */
	private boolean                     bSetCookiesAndPrefs_ = true;
	/**
	 * True only while the handler's handle method runs; setCurrentUserSessionValues uses it to
	 * extend the CRN cookie lifetime only during the body.
	 */
	private boolean                     bInBody_;
	private String                      strSOAPURI_ = new String("x");
	private XMLDoc                      xmlRequestDoc_;
	/**
	 * Wrapper around the biBusHeader of xmlRequestDoc_; all header edits and the response header
	 * go through it. iLockWait_ comes from the Body's LockWait attribute and is reset to 0 for
	 * each body.
	 */
	private SOAPHeader                  biBusHeader = new SOAPHeader();
	private XMLElement                  origBiBusHeaderElem_;
	private int                         iLockWait_ = 0;
    
	/**
	 * Internal requests always count as friend requests; otherwise the current trusted service's
	 * internal flag decides, and without one the answer is false. Friend requests are kept out of
	 * audit and response tracing.
	 */
	private boolean isRelatedFriendRequest()
	{
		// Internal requests always treated as friend requests
		if (isInternalRequest()) return true;
		
		trustedService currService = CMExecutionContext.get().getTrustedService();
		if (currService != null)
			return currService.getInternal();
		
		return false;
	}

	/**
	 * Runs the handler for the current command: no command means nothing to do. A request with
	 * AccMan on, no passport and a handler needing an authenticated handle runs with AccMan,
	 * policy checks and the extra permission switched off. Locks are released before and after
	 * handle, and afterwards the handler's reply stream, attachments and optional delay are
	 * collected.
	 */
	private void performRequest() throws CMException
	{
        if (currCommand_ == null)
            return;
         
		if (currHandler_ == null)
		{
			throw new CMException( "cmNoRequestHandlerSys"); 
		}
		CMExecutionContext ctx = CMExecutionContext.get();
		CMStore store = ctx.getStore();
		ICMLockManager lockMgr = store.getLockManager();
		String accManPassportID = ctx.getAccManPassportID();
		if( CMIndicationGlobals.bDebugLogEnabled )
		{
			if( accManPassportID == null )
			{
				CMIndications.CMDebugTrace( "performRequest: bUseAccMan=" + bUseAccMan_ + " passportID=null rRequiresHandle=" + currHandler_.requiresAuthenticatedHandle() );
			}
			else
			{
				CMIndications.CMDebugTrace( "performRequest: bUseAccMan=" + bUseAccMan_ + " passportID=" + accManPassportID + " handlerRequiresHandle=" + currHandler_.requiresAuthenticatedHandle() );
			}
		}
		if( bUseAccMan_ && accManPassportID == null && currHandler_.requiresAuthenticatedHandle() )
		{
			currHandler_.accManPassportID = null;
			currHandler_.bUseAccMan = false;		
			currHandler_.bCheckPolicies = false;
			currHandler_.sExtraPermission_ = null;
		}
		else
		{
			currHandler_.accManPassportID = accManPassportID;
			currHandler_.bUseAccMan = bUseAccMan_;		
			currHandler_.bCheckPolicies = bCheckPolicies_;
		}
		if( CMIndicationGlobals.bDebugLogEnabled )
		{
			CMIndications.CMDebugTrace( "======== Starting request=" + currCommand_ + " useAccMan=" + currHandler_.bUseAccMan + " passportID=" + currHandler_.accManPassportID + " checkPolicies=" + currHandler_.bCheckPolicies );
		}
		
		//	Do all the verification and set all the values that you can and throw exceptions on errors
		currHandler_.validate( config_, currRequest_);
			
		CMExecutionContext cmex = CMExecutionContext.get();
		CMBreadcrumbs breadcrumbs = cmex.getBreadcrumbs();
		cmex.setIPFOperation( currCommand_.toUpperCase() );
		breadcrumbs.add(RequestHandler.class,currHandler_);
		String sRequestEntry = "com.norbevia.cm.request." + currRequest_.command;
		String sRequestEntryDescription = "The count and the time spent in \"" + currRequest_.command + "\" request.";
		PerfTimer timer = PerfMonitor.getTimer( sRequestEntry, sRequestEntryDescription, 1 );
		timer.start();
		ZipiTimer zipiTimer = ZipiFactory.getCurrentTimer();
		String objPath = CMExecutionContext.get().getIPFObjectPath();
		if ( zipiTimer != null && objPath != null && objPath.length() > 0 )
			zipiTimer.setObjectPath( objPath );
		try
		{
			bInBody_ = true;
			//
			//	Ensure no locks have built up from prior use
			//
			lockMgr.releaseLocks();
			
			//
			//  Now call the request object to let it execute 
			//
			currHandler_.handle( config_, currRequest_ );
		}
		finally
		{
			//
			//	Ensure all locks are released at the end of the request 
			//
			releaseLocks( lockMgr );

			cleanUpBreadCrumbs(cmex, breadcrumbs, timer);
			bInBody_ = false;
		}
			
        // The request may have written directly to us, or not written to us at all.
        // Otherwise, write all the replies to buffer now.
        InputStream isRsp = currHandler_.getInputSOAPStream();
        // A handler that wrote its reply elsewhere returns no stream; otherwise the whole reply is
        // copied into the interim buffer followed by CRLF, where writeSOAPRespEnd picks it up.
        if (isRsp != null)
        {
	        try
	        {
		        int nBytesRead = 0;
		        byte[] baBuff = new byte[32768];
		        while ( (nBytesRead = isRsp.read(baBuff)) != -1)
                {
			        baInterimOutputStream_.write(baBuff, 0, nBytesRead);
                }
		        baInterimOutputStream_.write('\r');
		        baInterimOutputStream_.write('\n');
	        }
	        catch (IOException e)
	        {
	        	// A read failure becomes cmHTTPWrite with the client address and error level
	        	// 10000.
	        	CMException newEx = new CMException( e, "cmHTTPWrite", new CMException.Parm( "ClientAddr", servletRequest_.getRemoteAddr() ) );
	        	newEx.ErrorLevel = 10000;
	        	throw newEx;
	        }
        }
        
		int numAttachments = currHandler_.numAttachements();
		for( int i=0; i < numAttachments; i++)
			responseAttachments_.add(currHandler_.getAttachment(i));

        if ( currHandler_.getResponseDelay() > 0 )
        {
			delayResponse();
        }
    }
	
	/**
	 * Stops the per-command perf timer, checks the measured time against the long-running alarm
	 * and removes the handler breadcrumb.
	 */
	private void cleanUpBreadCrumbs(CMExecutionContext cmex, CMBreadcrumbs breadcrumbs, PerfTimer timer)
	{
		long nTimeInMilliseconds = -1;
		cmex.setIPFOperation( currCommand_.toUpperCase() );
		nTimeInMilliseconds = timer.stop();
		warnIfLongRunningRequest( currRequest_.command.toUpperCase(), nTimeInMilliseconds );
		breadcrumbs.remove(RequestHandler.class);
	}
	/**
	 * The LockWait sleep happens before release, so the request's locks stay held for the wait.
	 */
	private void releaseLocks(ICMLockManager lockMgr) throws CMException
	{
		if (iLockWait_ > 0)
			lockWaitSleep(iLockWait_);
		lockMgr.releaseLocks();
	}
    
	/**
	 * Holds the response for the handler's requested delay. Standby mode is checked before and
	 * after, the CM perf timer is paused, and the thread is registered so it can be woken early;
	 * the time slept is added to startTime_ so the reported time excludes it. Example: start 1000
	 * with 500 ms slept gives 1500.
	 */
	private void delayResponse() throws CMException
	{
		// A content manager in standby mode does not delay the response
		if ( CMServlet.CMRunningMode_ == Servlet.STAND_BY_MODE )
		{
			CMStore store = CMExecutionContext.get().getStore();
			String activeContentStore = store.getRunningContentStoreName();
			throw new CMException( "cmInStandByMode", new CMException.Parm( "URL", activeContentStore ) );
		}

		// Stop the CM timer while sleeping and resume it afterwards
		PerfTimer timer = ContentManager.PERF_TIMER_IN_CM;
		boolean restartTimer = false;
		if( timer.isStarted() )
		{
			timer.stop();
			restartTimer = true;
		}

		// Sleep until the delay expires or the thread is woken up
		Thread currentThread = Thread.currentThread();
		CMServlet.addSleepingThread( currentThread );
		long sleepTime = System.currentTimeMillis();
		synchronized( currentThread )
		{
			try
			{
				currentThread.wait( currHandler_.getResponseDelay() );
			}
			catch( InterruptedException e )
			{
				CMIndications.logException( e );
			}
			finally
			{
				CMServlet.removeSleepingThread( currentThread );
				if( restartTimer )
				{
					timer.start();
				}
			}
		}

		// Exclude the artificial sleep time from the request timing
		sleepTime = System.currentTimeMillis() - sleepTime;
		startTime_ += sleepTime;

		// The content manager may have switched to standby mode while sleeping
		if( CMServlet.CMRunningMode_ == Servlet.STAND_BY_MODE )
		{
			CMStore store = CMExecutionContext.get().getStore();
			String activeContentStore = store.getRunningContentStoreName();
			throw new CMException( "cmInStandByMode", new CMException.Parm( "URL", activeContentStore ) );
		}
	}

	protected ICMQueryUtils queryUtils = new CMQueryUtils();
	/**
	 * Upper bound in milliseconds for lockWaitSleep.
	 */
	private static final long maxLockWaitSleep_ = 30000;

	protected void setQueryUtils(ICMQueryUtils utils)
	{
		this.queryUtils = utils;
	}
    
    private boolean isLogon()
    {
    	return camAction == CamAction.logon || camAction == CamAction.logonAs;
    }

    /**
     * Names are lower-cased before storing; the request's own map is used when present, otherwise
     * the manager's, and when both are null the Request adds it itself.
     */
    public void addRequestAttachment(String name, RequestAttachment attach) {
    	HashMap<String, RequestAttachment> attachments = currRequest_.RequestAttachments;
    	if (attachments == null)
    		attachments = requestAttachments_;
    	name = name.toLowerCase();
    	if (attachments == null) {
    		currRequest_.addRequestAttachment(name, attach);
    	}
    	else
    		attachments.put(name, attach);
    }
    
    /**
     * Removes the attachment by lower-cased name and deletes its file; returns true only if an
     * attachment was found.
     */
    public boolean deleteAttachment(String name)
    {
       	HashMap<String, RequestAttachment> attachments = currRequest_.RequestAttachments;
    	if (attachments == null)
    		attachments = requestAttachments_;    	
    	name = name.toLowerCase();
    	if (attachments != null)
        {
    		RequestAttachment ra = attachments.remove(name);
    		if (ra != null)
        	{
    			ra.DeleteTheFileIfExists();
    			return true;
        	} 
        }
    	return false;
    }
    
    /**
     * Decodes the raw request with the platform default charset, not requestEncoding_.
     */
    public String getFullSOAPRequest() {
    	return fullSoapRequest_ != null ? new String(fullSoapRequest_) : null;
    }
    
    public boolean isToolRequest() {
    	return bRequestFromTool_;
    }
    
	/**
	 * Looks the attachment up by lower-cased name in the request's map, or the manager's when the
	 * request has none; null when neither map exists.
	 */
	public Object getRequestAttachments(String dataID) {
	   	HashMap<String, RequestAttachment> attachments = currRequest_.RequestAttachments;
    	if (attachments == null)
    		attachments = requestAttachments_;
    	if (attachments == null)
    		return null;
		return attachments.get(dataID.toLowerCase());
	}
    
    /**
     * Deletes the temporary files of file-backed attachments but keeps deployment files; the map
     * entries stay until initForNewRequest clears them.
     */
    public void deleteTemporaryRequestAttachments()
    {
    	for (RequestAttachment attachment : requestAttachments_.values())
    	{
    		if (attachment.isFile() && !attachment.isDeploymentFile())
    			attachment.DeleteTheFileIfExists();
    		
    	}
    }
    
	/**
	 * Processes the parsed request in a fixed order: configuration check, header processing and
	 * provider check for external requests, body command and handler set-up, CAM checks and
	 * authentication, suspension check, session preferences, capability cookies, licence level,
	 * request logging, then the handler run. The handler's attachments and state are cleared in
	 * finally.
	 */
	public void handleRequest() throws CMException
    {
		if((CMServlet.CMRunningMode_ == Servlet.NOT_RUNNING) && !CMServlet.CMisComingUp_)
			if( CMServlet.CMRunningMode_ == Servlet.NOT_RUNNING )
				throw new CMException("cmConfigurationRequired");
        
		CMExecutionContext ctx = CMExecutionContext.get();
		CMStore store = ctx.getStore();
		
		if(!isInternalRequest())
		{
			verifyBiBusHeaderExists();
			processBiBusHeader();
			setSessionVarsForCam();
			if( providerName_ != null && providerName_.length() > 0 )
			{
				boolean bProviderError = false;
				if( providerPatch_ != null && providerPatch_.length() > 0 )
				{
					try
					{
						// Example: patch "1" passes, "100" or "abc" gives cmBadProvider; an empty
						// or missing patch is not checked.
						Float fPatch = new Float( providerPatch_ );
						if( fPatch > 99.99f )
						{
							bProviderError = true;
						}
					}
					catch( NumberFormatException e )
					{
						bProviderError = true;
					}
				}
				if( bProviderError )
				{
					throw new CMException( "cmBadProvider", new CMException.Parm( "provider", "cm/1/" ), new CMException.Parm( "patch", "1" ) );
				}
			}
		}
        
		XMLElement xmlEl = xmlRequestDoc_.getRootXMLElement();
		XMLElement xmlElSOAPBody;
		xmlElSOAPBody = xmlEl.getOptionalChildWithName(CMSOAPConstants.NS_SOAP_ENV,"Body");

		if (xmlElSOAPBody != null)
		{
			// A missing or non-numeric LockWait leaves the wait at 0.
			String lockWait = xmlElSOAPBody.getAttribute("LockWait");
			iLockWait_ = 0;
			try {
				if (lockWait != null)
					iLockWait_ = Integer.parseInt(lockWait);
			} catch(Exception e) {}
			String sNamespace = "http://developer.norbevia.com/schemas/bibus/3/";
			// The body command is looked up in the bibus namespace first, then in the
			// contentManagerService namespace; sNamespace tells the factory which one matched.
			XMLElement xmlELCommand = xmlElSOAPBody.getOptionalChildWithNamespace(CMSOAPConstants.NS_BIBUS);
			if (xmlELCommand == null)
			{
				sNamespace = "http://developer.norbevia.com/schemas/contentManagerService/1";
				xmlELCommand = xmlElSOAPBody.getOptionalChildWithNamespace(CMSOAPConstants.NS_CM_1);
			}
			
	    	if( xmlELCommand != null )
			{
	    		if( isLogoff() )
				{
					throw new CMException( "cmBodyInLogoff" );
				}

	    		currCommand_ = xmlELCommand.name_;
				DiagnosticsContext.get().setCommand(currCommand_);
	    		// Only add and update are checked for href references; other commands pass them
	    		// through unchecked.
	    		if (currCommand_.equals("add") || currCommand_.equals("update"))
	    			handleBuriedAttachments();
	    		// In standby only commands allowed by canBeProcessedByStandbyCM pass; unless
	    		// standby readers are enabled the request is then marked internal, which skips the
	    		// CAM block below.
	    		if( CMServlet.CMRunningMode_ == Servlet.STAND_BY_MODE )
	    		{
					if( !RequestHandler.canBeProcessedByStandbyCM( currCommand_ ) )
					{
						String activeContentStore = store.getRunningContentStoreName();
						throw new CMException( "cmInStandByMode", new CMException.Parm( "URL", activeContentStore ) );
					}
					if ( !AdvancedSettings.PROTOTYPE_ENABLESTANDBYREADERS )
					{
						setInternalRequest( true ); // Internal requests are allowed to continue when standby CM
					}
	    		}
	    		ctx.setIPFOperation(currCommand_.toUpperCase());
				currHandler_ = handlerFactory_.getNewHandler(store, sNamespace,currCommand_);
				
				if (currHandler_ == null)
				{
					throw new CMException( "cmNoRequestHandler", new CMException.Parm( "Name", currCommand_) );
				}				
				currHandler_.manager = this;
		   		currHandler_.InitXML(xmlELCommand);
		   		
		   		currHandler_.sExtraPermission_ = null;
		   		if (xmlELCommand.attributes_ != null)
		   		{
		   			int idx = xmlELCommand.attributes_.getIndex("permission");
		   			if (idx > -1)
		   				currHandler_.sExtraPermission_ = xmlELCommand.attributes_.getValue(idx);
		   		}
		   		
				// The new Request shares the manager's attachment map, so attachments added
				// through either are visible to both.
				currRequest_ = new Request();
				currRequest_.command = currCommand_;
				currRequest_.RequestAttachments = requestAttachments_;
				
				currHandler_.prepareRequest(config_, currRequest_); // read the xml and prepare the request objects
			}
			else
				ctx.setIPFOperation("");
		}

		ctx.setBIBUSheader(this);
		
		if ( CMServlet.CMRunningMode_ != Servlet.STAND_BY_MODE || AdvancedSettings.PROTOTYPE_ENABLESTANDBYREADERS )
		{
			ctx.setCAMAdditionalInfo( this );
			
		}
		
		// if internal call, do not mess with CAM, as it may be the internal handling of a CAM request from earlier	
		if ((CMServlet.CMRunningMode_ != Servlet.STAND_BY_MODE || AdvancedSettings.PROTOTYPE_ENABLESTANDBYREADERS) &&
				!isInternalRequest() ) 
		{
			// A CAM element is required unless the handler needs none, the caller is fully trusted
			// or the request is a verified trusted process; clonePassport always needs a trusted
			// process. Authentication runs when a CAM or credential element or a CAM action is
			// present.
			NoCAMRequired_ = isCAMElementNotRequired(currHandler_);
			if (!isInternalRequest() && !bThereWasACAMElement_ && !fullyTrusted() && !bThisIsATrustedProcess_)
				throw new CMException( "cmCAMRequired" );
			
			if (isClonePassportAction() && !bThisIsATrustedProcess_)
				throw new CMException("cmRequestNotTrusted");
			
			if( bThereWasACAMElement_ || bThereWasACAMCredientialElement_ || hasCamAction() )
			{
				AuthenticateCAMHeader( );
			}

			if( CMServlet.CMisSuspended_ && !isInternalRequest() && !isLogoff() )
			{
				// While suspended, callers that are neither fully trusted nor
				// administration-portal users are logged off and refused with cmSuspended; a
				// failed logoff is only logged.
				if (!fullyTrusted() && !ctx.hasCapability("canUseAdministrationPortal"))
				{
					forceCAMFaultWithAnonymousIn();
					
					// It is assumed that a session has begun, load up a logoff
					// request, parse and execute it
					try
					{
						logoff();
					}
					catch( CMException e )
					{
						CMIndications.logException( e, "cmSuspended" );
					}
							
					throw new CMException( "cmSuspended" );
				}
			}

			setSessionVarsForRequest(); // This is done only after CAM is authenticated

			// With global capabilities on, logoff removes the capability cache and cookies; every
			// other request gets them refreshed in the header.
			if (AdvancedSettings.ENABLEGLOABALUSERCAPABILITIES)
			{
				// The GlobalCapabilitiesCache values has to be set in the current header
				if( isLogoff() )
				{
					removeGlobalCapabilitiesCacheFromHeader();
				}
				else
				{
					updateGlobalUserCapabilitiesCacheInHeader();
				}
			}
			
			// Clear any locks gotten in user config phase
			store.getLockManager().releaseLocks();

			// The "effective licensing level" of current user is available only after user's capabilities were taken from LicenseManager.
			updateUserLicenseLevel();
		}

		logRequest();
		
		DiagnosticsContext.get().setUser(CMExecutionContext.get().getCurrentUser());

        try {
        	performRequest();
        } finally {
            if (currHandler_ != null) {
                currHandler_.clearAttachments();
                currHandler_.reset();
            }
        }
    }

	private void updateUserLicenseLevel() {
		if (!isInternalRequest() && isLogon()) {
			LicenseManager.getInstance().updateUserLicenseLevel();
		}
	}

	/**
	 * Allows an href only on a "value" element whose parent is a known property and whose
	 * grandparent's xsi type is a known object class; the first other href ends the request with
	 * cmAttachmentsNotSupported1 naming the element.
	 */
	private void handleBuriedAttachments() throws CMException {
		if (xmlRequestDoc_.hrefList_ == null)
			return;
		for (XMLDoc.HRefObj href : xmlRequestDoc_.hrefList_)
		{
			XMLElement el = href.element_;
			if( el.name_.equals( "value" ) )
			{
				CMStore store = CMExecutionContext.get().getStore();
				CMPropertySets propSets = store.getPropertySets();
		        CMPropertySet propSet = propSets.getPropertySet();
		        if( el.parent_ != null && propSet.getProperties( el.parent_.name_ ) != null )
		        {
		        	el = el.parent_;
		        	
		    		if( el.parent_ != null
		    	        && el.parent_.xsiType_ != null
		    	        && store.getObjectClasses().getClassByName( el.parent_.xsiType_, false ) != null )
		    		{
		    			// the value of a known property on an object of a known class is allowed
		    			continue;
		    	      }
		        }
			}
			throw new CMException("cmAttachmentsNotSupported1",new CMException.Parm("element", el.name_));
		}
	}
	
	private void logRequest()
	{
        // The flag is set first, even when there is nothing to log, so writeSOAPResponse does not
        // log the request again.
        loggedRequest_ = true;
        if (fullSoapRequest_ == null)
            return;
		boolean passwordRemoved = false;
		String sEncodedRequest = null;
        String sIPFCategory = CMExecutionContext.get().getIPFCategory();
		// The audit copy is written only for requests that are not friend requests, with passwords
		// filtered and the request's start timestamp in effect.
		if (CMIndicationGlobals.bRequestManager_AuditRequests && CMIndications.logEnabled(sIPFCategory, 20000) &&
				!isRelatedFriendRequest())
		{
            try
            {
                sEncodedRequest = new String( fullSoapRequest_, requestEncoding_ );
                sEncodedRequest = RequestPasswordRemover.filterOutPassword( sEncodedRequest );
                passwordRemoved = true;
                CMExecutionContext.get().setIPFTimestamp( startRequestSystemMillis_ );
                CMIndications.Audit_Request(sEncodedRequest);
                CMExecutionContext.get().resetIPFTimestamp();
            }
            catch( UnsupportedEncodingException e )
            {
				CMIndications.Audit_Request("Unable to output request - encoding request failed with error: " + e.getMessage() );
            }
		}
		boolean bLogSoap = CMIndicationGlobals.bRequestManager_LoggingSoap | g_bFileLogRequestSoap_;
		boolean bLogSession = CMSessionLogging.isLoggingTRQ();
		// SOAP and session logging skip internal requests; the password-filtered text from the
		// audit step is reused when available.
		if (!(bLogSoap || bLogSession ) || isInternalRequest())
			return;
		
		try
		{
			if (sEncodedRequest == null)
			{
				sEncodedRequest = new String( fullSoapRequest_, requestEncoding_ );
				passwordRemoved = false;
			}
			if( ! passwordRemoved )
				sEncodedRequest = RequestPasswordRemover.filterOutPassword( sEncodedRequest );

			if( bLogSession )
			{
				CMSessionLogging.logRequest(requestSoapAction, sEncodedRequest);
			}

			if (bLogSoap)
			{
				CMExecutionContext.get().setIPFTimestamp( startRequestSystemMillis_ );
		    	if (isRelatedFriendRequest())
		    	{
		    		if (CMIndicationGlobals.bRequestManager_TraceInternalRequestSoap)
		    		{
			        	CMIndications.CMTrace( "cmRequestSoap", new CMException.Parm( "request", CMXMLUtils.removeXMLTag( sEncodedRequest ) ) );
		    		}
		    	}
				else if( CMIndicationGlobals.bRequestManager_TraceResponseSoap )
				{
					CMIndications.CMTrace("cmRequestSoap", new CMException.Parm( "request", CMXMLUtils.removeXMLTag( sEncodedRequest ) ) );
				}
		        CMExecutionContext.get().resetIPFTimestamp();
            	
				if( g_bFileLogRequestSoap_ )
				{
					synchronized( g_fwLogRequestSoap_ )
					{
		        		try
		        		{
							String sRequest = sEncodedRequest;
							// The file copy starts at the envelope tag, dropping any XML
							// declaration, and is written under a lock on the shared writer
							// because requests run on many threads.
							int nIdx = sRequest.indexOf( "<SOAP-ENV:Envelope" );
							if( nIdx > -1 )
							{
								sRequest = sRequest.substring( nIdx );
							}
			    			if( !g_bFileLogRequestSoap_UserOnly_ || ( g_bFileLogRequestSoap_UserOnly_ && !isInternalRequest() ) )
			    			{
			    				try
			    				{
				    				g_fwLogRequestSoap_.write( sRequest );
				    				g_fwLogRequestSoap_.flush();
			    				}
			    				catch( IOException e1 )
			    				{
			    					// Do not report any errors.
			    				}
			    			}
		        		}
		        		catch( Exception ex )
			    		{
				    		g_fwLogRequestSoap_.write( "Logging request SOAP message failed giving error: " + ex.getMessage() );
				    		g_fwLogRequestSoap_.flush();
			    		}
					}
				}
			}
		}
		catch (IOException e)
		{
		}
	}	
	
	/**
	 * True when the handler needs no CAM element; otherwise only a verified trusted process whose
	 * trusted service is marked fully trusted qualifies.
	 */
	private boolean fullyTrusted()
	{
		if (NoCAMRequired_)
			return true;
		if (!bThisIsATrustedProcess_)
			return false;
		
		trustedService currService = CMExecutionContext.get().getTrustedService();
		if (currService != null)
			return currService.getFullyTrusted();
			
		return false;
	}
    
	/**
	 * Shapes the outgoing header: locale preferences are computed if still missing, the tracking
	 * section is created or reused with the session context, a hop count one higher than the
	 * incoming one (2 becomes 3) and any conversation context. A single cm provider entry with
	 * patch 1 and the build version replaces the providers list, and CAMProtect is removed so it
	 * is not echoed back.
	 */
	private void prepareFinalHeader()
	{
		ensureBiBusHeaderExists();
		if (userPreferences_.get(CMPreference.CONTENTLOCALE) == null)
			setSessionVarsForCam();
        
		CMExecutionContext thisExecutionContext = CMExecutionContext.get();
		XMLElement xmlEl;
        XMLElement xmlElProviders = null;

        xmlEl = getSOAPHeader().getOptionalChildWithNameEvenIfNil( "tracking" );
		if ( xmlEl == null )
		{
            xmlEl = getSOAPHeader().addChild( (CMSOAPConstants.XMLNamespace)null, "tracking"
				, CMSOAPConstants.NS_BIBUS, "tracking" );
        }
		resetXsiType( xmlEl, CMSOAPConstants.NS_BIBUS, "tracking" );
		xmlEl.isNil_ = false;

		xmlEl.setChildValueWithName( "sessionContext", CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_STRING.getName(), thisExecutionContext.getSessionContext() );
		int hopCount = thisExecutionContext.getHopCount();
		++hopCount;
		xmlEl.setChildValueWithName( "hopCount", CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_INTEGER.getName(), Integer.toString( hopCount ) );
		
		XMLElement conversationContext = thisExecutionContext.getConversationContext();
		if (conversationContext != null)
			xmlEl.replaceChild(conversationContext);
        
		// Set the providers section
        xmlElProviders = xmlEl.getOptionalChildWithNameEvenIfNil( "providers" );
        if (xmlElProviders != null)
        {
            // Delete any provider child elements
            xmlElProviders.deleteChildren();
        }
        else
        {
            xmlElProviders = xmlEl.addChild( 
            		(CMSOAPConstants.XMLNamespace)null, "providers"
                , CMSOAPConstants.NS_BIBUS, "provider" );
        }

        if ( xmlElProviders != null )
        {
            xmlElProviders.xsiType_ = "provider";
            xmlElProviders.isNil_ = false;
            xmlElProviders.isArray_ = true;

			// Write provider element
            XMLElement xmlElProvider = xmlElProviders.addChild( 
            		(CMSOAPConstants.XMLNamespace)null, "provider"
                , CMSOAPConstants.NS_BIBUS, "provider" );
            XMLElement xmlEl2 = xmlElProvider.addChild( (CMSOAPConstants.XMLNamespace)null, "name", CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_STRING.getName() );
            xmlEl2.value_ = "cm";
            xmlEl2 = xmlElProvider.addChild( (CMSOAPConstants.XMLNamespace)null, "patch", CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_INT.getName() );
            xmlEl2.value_ = "1";
            xmlEl2 = xmlElProvider.addChild( (CMSOAPConstants.XMLNamespace)null, "build", CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_STRING.getName() );
            CMBuildVersion cmBuildVersion = new CMBuildVersion( 0, 0, 0, 0 );
            try
            {
                cmBuildVersion.setTo( cmInfo.getVersion() );
            }
            catch( Exception e )
            {
                // ok
            }
            xmlEl2.value_ = cmBuildVersion.getReleaseVersion();
        }

		biBusHeader.removeElementFromBiBusHeader("CAMProtect");
	}
	
	/**
	 * Reads the request header into the execution context: cm provider name and patch, known
	 * non-empty preferences (also kept as the request's values), tracking contexts and requester.
	 * It then verifies any CAMProtect section and runs the parsing plugin's parseComplete. Missing
	 * header content is reported only for non-logon requests that set a passport.
	 */
	private void processBiBusHeader() throws CMException
	{
		camAction = null;
		bThereWasACAMElement_ = false;
		bThereWasACAMCredientialElement_ = false;
		bThisIsATrustedProcess_ = false;
		bPassportHasBeenSet_ = false;
		bCAMIsValidate_ = false;
		
		ensureBiBusHeaderExists();
		
        CMExecutionContext thisExecutionContext = CMExecutionContext.get();

		// This sets the values that are explicitly set in the header,
		// but it does not clear the ones that were not there.
		
        boolean bHeaderContentPresent = false;
        // The header-content check runs only when the HEADERCONTENT setting exists; the locale
        // flags are tracked only then.
        if ( AdvancedSettings.HEADERCONTENT != null )
        {
            bHeaderContentPresent = true;
        }
		boolean bContentLocaleSet = false;
        boolean bProductLocaleSet = false;
		XMLElement xmlEl;
		xmlEl = biBusHeader.getSection("providers");
		if( xmlEl != null )
		{
			if (xmlEl.hasChildren())
			{
				// Save provider name and patch if found
				for (Iterator iterator = xmlEl.getChildren().iterator(); iterator.hasNext();)
				{
					XMLElement xmlElChild = (XMLElement) iterator.next();
					String name =  xmlElChild.getOptionalChildValueWithName("name");
					if( name != null && name.startsWith( "cm" ) )
					{
						providerName_ = name;
						providerPatch_ = xmlElChild.getOptionalChildValueWithName("patch");
						break;
					}
				}
			}
		}
        
		xmlEl = biBusHeader.getSection("userPreferenceVars");
		if (xmlEl != null)
		{
			if (xmlEl.hasChildren())
			{
				origUserPreferences_.clear();
				// Get the preference name and value pairs
				for (Iterator iterator = xmlEl.getChildren().iterator(); iterator.hasNext();)
				{
					XMLElement xmlElChild = (XMLElement) iterator.next();

					String name = xmlElChild.getOptionalChildValueWithName("name");
					if (name != null)
					{
						String value = xmlElChild.getOptionalChildValueWithName("value");
						if (value != null && value.length() > 0)
						{
							CMPreference pref = CMPreference.find(name);
							if (pref != null)
							{
								thisExecutionContext.setPreference(pref, value);
								origUserPreferences_.set(pref, value);
								if( bHeaderContentPresent )
								{
									if( !bContentLocaleSet )
                                        bContentLocaleSet = pref == CMPreference.CONTENTLOCALE;
									
                                    if( !bProductLocaleSet )
                                        bProductLocaleSet = pref == CMPreference.PRODUCTLOCALE;
								}
							}
						}
					}
				}
			}
		}
		
		xmlEl = biBusHeader.getSection("tracking");
		if (xmlEl != null)
		{
        	// Set the session context value
        	thisExecutionContext.setSessionContext(xmlEl.getOptionalChildValueWithName("sessionContext"));

	        // Set the request context value
        	thisExecutionContext.setRequestContext(xmlEl.getOptionalChildValueWithName("requestContext"));

	        // Set the step context value
        	thisExecutionContext.setStepContext(xmlEl.getOptionalChildValueWithName("stepContext"));

	        // Set the hop count value
        	thisExecutionContext.setHopCount(xmlEl.getOptionalChildValueWithName("hopCount"));

        	// Set the conversation context 
        	thisExecutionContext.setConversationContext(xmlEl.getOptionalChildWithName("conversationContext"));
		}

		setRequesterInfoInDiagnosticsContext();

        // *** authenticate the trusted value in the CAMProtect biBusHeader section
		xmlEl = biBusHeader.getSection("CAMProtect");
		// CAMProtect requires a serviceId and a trusted session factory, and the whole raw request
		// must pass CAMisTrusted; any failure ends the request. The request is marked a trusted
		// process before verification, so a failed check always throws.
		if (xmlEl != null)
		{
			XMLElement xmlEl2 = xmlEl.getOptionalChildWithName("serviceId");
			String serviceId = null;
			if (xmlEl2 == null || xmlEl2.value_ == null)
				throw new CMException("cmCAMProtectNoServiceId");

			serviceId = xmlEl2.value_; 
			thisExecutionContext.setServiceId(serviceId);
			if (serviceId != null && serviceId.equalsIgnoreCase("DISP"))
				bSetCookiesAndPrefs_ = false;
			
			thisExecutionContext.setTrustedValue(xmlEl.getOptionalChildValueWithName("trustedValue"));
			bThisIsATrustedProcess_ = true;
			if (CMServlet.CAMFactory_ == null)
				throw new CMException("cmErrorTrusted");
			if (CMServlet.CAMtrustedRequestSession_ == null)
				throw new CMException("cmErrorTrusted");
			try {
				if (!CMServlet.CAMisTrusted(fullSoapRequest_))
					throw new CMException("cmFailedTrusted");
			}
			catch(CMException ex)
			{
				throw ex;
			}
			catch(CAMCryptoException camCex)
			{
				throw new CMException(camCex, "cmFailedTrusted");
			}
			catch(Exception err)
			{
				throw new CMException(err, "cmErrorTrusted");
			}
		}
		
		// Runs after the header is read because it may set the passport and CAM flags that the
		// missing-content check and later CAM checks read.
		camParsingAction.parseComplete();
		
		// Report required header content that is missing
		if ( bHeaderContentPresent && !isLogon() && bPassportHasBeenSet_ )
        {            
			StringBuffer sMissingContent = new StringBuffer( "" );
			
            if ( thisExecutionContext.getRequestContext().equals( "" ) )
			{
				sMissingContent.append( "requestContext" );
				sMissingContent.append( " " );
			}
			if ( "".equals( thisExecutionContext.getSessionContext() ) )
			{
				sMissingContent.append( "sessionContext" );
				sMissingContent.append( " " );
			}
            if ( !bContentLocaleSet )
            {
				sMissingContent.append( CMPreference.CONTENTLOCALE.getName() );
				sMissingContent.append( " " );
            }
            if ( !bProductLocaleSet )
            {
				sMissingContent.append( CMPreference.PRODUCTLOCALE.getName() );
				sMissingContent.append( " " );
            }
			if (sMissingContent.length() != 0)
				enhancedLog( AdvancedSettings.HEADERCONTENT, sMissingContent.toString() );
        }
	}
	
	/**
	 * Copies the requester value from dispatcherTransportVars into the diagnostics context and
	 * splits its last entry into component and request IDs; the IDs become empty when the value is
	 * missing or empty. Nothing is set when the section is absent or has no children.
	 */
	private void setRequesterInfoInDiagnosticsContext()
	{
		XMLElement xmlEl = biBusHeader.getSection("dispatcherTransportVars");
		if (xmlEl != null && xmlEl.hasChildren())
		{
			// Lookup for 'requester' value.
			String requesterValue = null;
			for (XMLElement child : xmlEl.getChildren())
			{
				String name = child.getOptionalChildValueWithName("name");
				if ((name != null) && name.equals("requester"))
				{
			        requesterValue = child.getOptionalChildValueWithName("value");
					break;
				}
			}
			
			// Parse the requester value: the last ';' separated entry holds "component:request".

			String compID = null;
			String reqID = null;
			DiagnosticsContext diagnosticsCtx = DiagnosticsContext.get();
			if (requesterValue != null && requesterValue.length() != 0)
			{
				diagnosticsCtx.setRequester(requesterValue);
				
				// Example: "x;comp:req7" gives component "comp" and request "req7"; "comp" alone
				// gives component "comp" and an empty request.
				int pos = requesterValue.lastIndexOf(';');
				if (pos != -1)
					requesterValue = requesterValue.substring(pos+1);
				
				pos = requesterValue.indexOf(':');
				if (pos == -1)
				{
					compID = requesterValue;
					reqID = "";
				}
				else
				{
					compID = requesterValue.substring(0, pos);
					reqID = requesterValue.substring(pos+1);
				}
			}
			else
			{
				compID = "";
				reqID = "";
			}
			diagnosticsCtx.setComponent(compID);
			diagnosticsCtx.setRequest(reqID);
		}
	}
	
	/**
	 * Setting an action cancels validate-only mode, so the action is always performed; a null
	 * action changes nothing.
	 */
	public void processCAMAction( String action )
	{
		if (action != null)
		{
			camAction = CamAction.fromString(action);
            bCAMIsValidate_ = false;
		}
	}	
	
  	/**
  	 * Authenticates the CAM header through AccMan and copies the result into the header. A user
  	 * account may be created for external requests with an action other than logoff, or with no
  	 * passport yet. On logoff the session object is locked first. A failure strips CAM data from
  	 * the header before rethrowing, and locks are always released.
  	 */
  	private void AuthenticateCAMHeader( ) throws CMException
	{
		ensureBiBusHeaderExists();
		
		CMExecutionContext currContext = CMExecutionContext.get();
		CMStore store = currContext.getStore();
		ICMLockManager lockMgr = store.getLockManager();

		String sCAMheaderDoc = null;
		boolean bCreateUserAccount = ( !isInternalRequest() && ( (hasCamAction() && !isLogoff() ) || !bPassportHasBeenSet_ ) );
		try
		{
			// On logoff lock the session object before authenticating
			int sessionObjID = currContext.getCurrentUserSessionObjectID();
			if( 0 < sessionObjID )
			{
				// No need to lock session object for internal requests
				if( !isInternalRequest() && isLogoff() )
				{
					lockMgr.requestLocksToObjects( new int[]{ sessionObjID }, 15 );
				}
			}

			String sOldPassport = currContext.getAccManPassportID();
			sCAMheaderDoc = AccMan.Authenticate( 
	                getSOAPHeader(), 
	                bCreateUserAccount,
	                bCAMIsValidate_,
	                isLogoff(),
	                bThereWasACAMCredientialElement_ ); 
			
			String sNewPassport = currContext.getAccManPassportID();
			if( sCAMheaderDoc != null && sNewPassport != null )
			{
				// Compared without regard to case; a changed passport makes
				// updateGlobalUserCapabilitiesCacheInHeader reset the capability cookies.
				bPassportIDHasChanged_ = !(sNewPassport.equalsIgnoreCase( sOldPassport ));
			}
		} 
		catch( CMException cme )
		{
			// Remove the CAM element and credential elements from the current header before
			// formatting the request fault
			removeCAMFromBiBusHeader();

			Exception exex = cme.getException();
			
			if ( exex != null && exex instanceof AAAException ) {
				bDoNotLogLevel3Audit_ = true;
			}
			throw cme; 
		}
		finally
		{
			//	Ensure all locks are released at the end of this 
			lockMgr.releaseLocks();
		}

        // A null document is accepted only in pure validation, with no account creation, no logoff
        // and no credential element; anything else gives cmNoCAMLogin.
        if( sCAMheaderDoc == null )
		{  
			if( !wasValidate( bCreateUserAccount ) )
			{
				// Remove the CAM element and credential elements from the current header before
				// formatting the request fault
				removeCAMFromBiBusHeader();
				throw new CMException( "cmNoCAMLogin" );
			}
		}
		else
		{
			updateSecurityValuesInBiBusHeader(sCAMheaderDoc);
			currContext.setBIBUSheader(this);
			currContext.setCAMAdditionalInfo(this);
		}
	}

	/**
	 * True only for a plain passport validation: validate mode, no account creation, not logoff
	 * and no credential element.
	 */
	private boolean wasValidate(boolean bCreateUserAccount)
	{
		return ( bCAMIsValidate_ && !bCreateUserAccount && !isLogoff() && !bThereWasACAMCredientialElement_ );
	}

    // setSessionVarsForCam will initialize the cookies and session varaibles
    // from the session variables and/or the browser settings
    private void setSessionVarsForCam()
    {
        // The sources run in order and mostly fill only unset values, so earlier ones win; the
        // execution context step overwrites any value the context has, and the browser step sets
        // both locales together.
        if( isInternalRequest() )
        {
            setSessionFromSessionVars();
            setSessionFromExecutionContextPrefs();
			setSessionFromDefaults();
        }
        else
        {
			setSessionFromSessionVars();
			setSessionFromBrowserSettings();
			setSessionFromDefaults();
        }
		saveSessionPreferenceValues();
    }

	/**
	 * Recomputes the preferences after authentication. Internal requests use session vars,
	 * execution context and defaults. A logon takes the user account, with session vars first for
	 * the anonymous user and afterwards only for a trusted service or multi-namespace session.
	 * Other requests take session vars, then account, browser and defaults.
	 */
	private void setSessionVarsForRequest()
	{
		userPreferences_.clear();
	
		// all user prefs are cleared already
        if( isInternalRequest() )
        {
			//requestType = Internal
            setSessionFromSessionVars();
            setSessionFromExecutionContextPrefs();
			setSessionFromDefaults();
        }
        else if( isLogon() )
        {
			//requestType = Logon
			CMExecutionContext context = CMExecutionContext.get();
            String userId = context.getCurrentUser();
            boolean isAnonymous = ( userId != null && userId.equals( "::Anonymous" ) );
			if( isAnonymous )
			{
				//requestType = Logon + AnonymousUser
				setSessionFromSessionVars();
				setSessionFromUserAccount();
			}
			else
			{
                //requestType = Logon + Other user
				setSessionFromUserAccount();
				if( context.getTrustedService() != null
				    || context.getCurrentUserIsMultipleNamespaceSession() )
				{
                    //Trusted service OR multiple namespace session
					setSessionFromSessionVars();
				}
            }
			setSessionFromBrowserSettings();
			setSessionFromDefaults();

			if( AdvancedSettings.LIMIT_ACCOUNT_TEMPLATE_NAMES )
			{
				updateAccountTemplatesName();
			}
        }
        else
        {
            //requestType = not Logon
			setSessionFromSessionVars();
			setSessionFromUserAccount();
			setSessionFromBrowserSettings();
			setSessionFromDefaults();
        }
		saveSessionPreferenceValues();
	}

	/**
	 * Copies the preferences into the header and execution context. For external requests a logoff
	 * expires the CRN cookie, and when the preferences differ from the request's the cookie is
	 * rebuilt from the cookie-included preferences: name encoded once, "=" encoded, value encoded
	 * twice, then the delimiter. The cached directory name is cleared so makeCAMAdditionalInfo
	 * reads it again.
	 */
	private void saveSessionPreferenceValues()
	{
		if (bSetCookiesAndPrefs_)
        {
			CMExecutionContext thisExecutionContext = CMExecutionContext.get();
			// Set the user preferences variable values "productLocale", "contentLocale" ..etc. on the header
			UserPreferences.Iterator it = userPreferences_.iterator();
			while (it.hasNext())
			{
				CMPreference pref = it.next();
				String value = it.getValue();
				biBusHeader.setUserPreferenceValue(pref.getName(), value);
				thisExecutionContext.setPreference(pref, value);
			}
			
			if (!isInternalRequest())
			{
				// Expire the CRN cookie on logoff
				if( isLogoff() )
				{
					CRNCookieMaxAge = "-1";
					biBusHeader.setMaxAgeForCookie("CRN", CRNCookieMaxAge);
				}

				if( didPrefsChange() )
				{
					StringBuffer strBuf = new StringBuffer();

					// Get strings to write out to the browser
					it = userPreferences_.iterator();
					while (it.hasNext())
					{
						CMPreference pref = it.next();
						if (pref.isIncludedInCookie())
						{
	        		        // Encode name once
	        		        strBuf.append( CMURLEncoder.encode( pref.getName() ) );

							// Create name value pair e.g. "contentLocale=en"
	        		        strBuf.append( CMURLEncoder.encode( "=" ) );

							// Write value e.g. culture name
							String value = it.getValue();
							if (value != null && value.length() != 0)
							{
								// The value is encoded twice
	        		            value = CMURLEncoder.encode( value );
	        		            strBuf.append( CMURLEncoder.encode( value ) );
							}
							// Add a delimiter
	        		        strBuf.append(  CMConstants.ueCOOKIE_DELIMITER );
						}
					}
					String strCookie = strBuf.toString();
					
					biBusHeader.setCookie("CRN", strCookie, CRNCookieMaxAge, true);
					thisExecutionContext.setCurrentUserDirectoryName(null);
				}
			}
        }
	}
	
	// the CM request handler finds that it needs to reset the session values for the current user
	public void setCurrentUserSessionValues(UserPreferences prefs) throws CMException
	{
		CMExecutionContext currentContext = CMExecutionContext.get();
        if( bInBody_ && !isInternalRequest() && !isLogoff() )
        {
            if( currentContext.getCurrentUserIsSharedAnonymous() )
            {
                CRNCookieMaxAge = "31536000";
                biBusHeader.setMaxAgeForCookie( "CRN", CRNCookieMaxAge );
            }
        }
		UserPreferences sessionPrefs = currentContext.getCurrentUserSessionVars();
		if( sessionPrefs == null )
        {
			sessionPrefs = new UserPreferences();
		}

		UserPreferences.Iterator it = prefs.iterator();
		while( it.hasNext() )
		{
			CMPreference pref = it.next();
			String value = it.getValue();
			if (value != null)
			{
				if( value.length() == 0 )
                {
					if( pref == CMPreference.CONTENTLOCALE || pref == CMPreference.PRODUCTLOCALE )
					{
						// If the request just set the locale to null,
						// we have to get the value from the browser/defaults

						userPreferences_.set(pref, null);
						setSessionFromBrowserSettings();
						setSessionFromDefaults();
						sessionPrefs.set(pref, userPreferences_.get(pref));
						continue;
					}
					value = pref.getDefaultValue();
				}
				else if (pref == CMPreference.SKIN)
				{
					value = mapSessionSkin(value);
				}
				value = pref.mapValue(value);

				userPreferences_.set(pref, value);
				sessionPrefs.set(pref, value);
			}
		}

		saveSessionPreferenceValues();
		
		// The cam header may need to be updated with new user info
		currentContext.setBIBUSheader(this);
		currentContext.setCAMAdditionalInfo(this);
	}

	/**
	 * Fills unset preferences from the values sent in the request header, mapped through each
	 * preference.
	 */
	private void setSessionFromSessionVars()
	{
		UserPreferences.Iterator it = origUserPreferences_.iterator();
		while (it.hasNext())
		{
			CMPreference pref = it.next();
			String oldValue = it.getValue();
			if (oldValue != null)
			{
				String value = userPreferences_.get(pref);
				if (value == null)
					userPreferences_.set(pref, pref.mapValue(oldValue));
			}
		}
	}
	
	/**
	* Compares the current preferences (userPreferences_) with the ones sent in the
	* request (origUserPreferences_).
	* 
	* @return boolean true if updated or false if not updated
	*/
	private boolean didPrefsChange()
	{
		// Only non-null current values are compared, so a preference that was sent in the request
		// but is null now does not count. Example: contentLocale "fr" now against "en" in the
		// request gives true.
		UserPreferences.Iterator it = userPreferences_.iterator();
		while (it.hasNext())
		{
			CMPreference pref = it.next();
			String value = it.getValue();
			if (value != null)
			{
				String requestValue = origUserPreferences_.get(pref);
				if (requestValue == null || !value.equals(requestValue))
					return true;
			}
		}
		return false;
	}
    
	/**
	 * Only for internal requests: every preference the execution context has a value for is
	 * overwritten with that mapped value.
	 */
	private void setSessionFromExecutionContextPrefs()
	{
		if( !isInternalRequest() )
        {
			return;
		}
		CMExecutionContext eCtx = CMExecutionContext.get();
		UserPreferences.Iterator it = userPreferences_.iterator();
		while (it.hasNext())
		{
			CMPreference pref = it.next();
			String value = eCtx.getPreference(pref);
			if (value != null)
				it.setValue(pref.mapValue(value));
		}
	}
    
	/**
	 * Fills missing preferences from the user's session vars when they are already set up,
	 * otherwise from a query on the current user ("~") for the mapped properties with OPTIONS
	 * last. Result column i lines up with prefs[i], and the last column holds the portal options.
	 * Query errors are ignored; results and locks are always released.
	 */
	private void setSessionFromUserAccount()
	{
		if (userPreferences_.isAllSet())
			return;

		CMExecutionContext currentContext = CMExecutionContext.get();

		UserPreferences sessionPrefs = currentContext.getCurrentUserSessionVars();
		if( sessionPrefs != null && currentContext.getCurrentUser() != null )
        {
			if( !sessionPrefs.isClear() )
            {
				// The session preferences are already set up, use them for the missing values
				UserPreferences.Iterator it = userPreferences_.iterator();
				while (it.hasNext())
				{
					CMPreference pref = it.next();
					if (it.getValue() == null )
					{
						String value = sessionPrefs.get( pref );
						if( value != null )
						{
							it.setValue(value);
						}
					}
				}
            }
            else
			{
				// Read the preferences from the user account
				CMStore store = null;
                CMStoreQueryResults results = null;
				ArrayList<CMPreference> aPrefs = new ArrayList<CMPreference>(24);
                ArrayList<CMProperty> aProps = new ArrayList<CMProperty>(24);
                UserPreferences.Iterator it = userPreferences_.iterator();
				while (it.hasNext())
				{
					CMPreference pref = it.next();
					CMProperty prop = pref.getMappedProperty();
	                if( prop != null
	        	        && prop != CMProperty.OPTIONS )
					{
						aPrefs.add(pref);
						aProps.add(prop);
					}
				}
                
                aProps.add( CMProperty.OPTIONS );
                try
                {
					store = currentContext.getStore();

                	CMPreference[] prefs = new CMPreference[aPrefs.size()];
					aPrefs.toArray(prefs);
					CMProperty[] props = new CMProperty[aProps.size()];
					aProps.toArray(props);
					results = store.executeQuery( new CMStoreXPath("~"), props, null, 0, 8704, null );
					if( results.next() )
					{
						int i;
						for (i=0;i<prefs.length;i++)
						{
							Object obj = results.getValue(i);
							if (obj != null)
							{
								String str = obj.toString();
								if ( str != null && str.length() > 0 )
								{
									CMPreference pref = prefs[i];
									str = pref.mapValue(str);
									if (userPreferences_.get(pref) == null)
										userPreferences_.set(pref, str);
									sessionPrefs.set(pref, str);
								}
							}
						}
						
                        Object obj = results.getValue( props.length-1 );
						if( obj != null )
                        {
							CMDbStoreTypedNameValuePairArray optionArray = (CMDbStoreTypedNameValuePairArray)obj;
							for( i = 0; i < optionArray.getSize(); i++ )
                            {
								CMTypedNameValuePair item = optionArray.getPair( i );
							    String name = item.getName();
							    String typeName = item.getTypeName();
							    PortalOptionEnum option = PortalOptionEnum.find( name, typeName );
							    
							    if( option!= null )
							    {
								    CMPreference pref = option.getMappedUserPreference();
								    if( pref != null )
									{
								    	// Obtain the user option name-value pair values (options)
										String value = PortalOptionEnum.extractUserPreferenceValueFromCMDbStoreStringNameValuePair((CMStringNameValuePair)item);
										// Optional preferences are always overwritten, even with
										// null; others only take non-empty values and never
										// replace one already set, while the session vars are
										// always updated.
										if( pref.isOptional() )
                                        {
											userPreferences_.set(pref, value);
											sessionPrefs.set(pref, value);
										}
										else if( value != null && value.length() != 0 )
										{
											if( pref == CMPreference.SKIN )
											{
												value = mapSessionSkin(value);
											}
											if (userPreferences_.get(pref) == null)
												userPreferences_.set(pref, value);
											sessionPrefs.set(pref, value);
										}
									}
								}
							}
						}
					}
                }
                catch( CMException cme )
                {
					// ignore any exceptions
                }
                finally
                {
                	if (results != null)
                		results.release();
                	
					CMQueryUtils.safeReleaseLocks( currentContext );
                }
			}	
        }
	}
	
	/**
	 * Derives missing locales from HTTP_ACCEPT_LANGUAGE: tokens split on "," and ";" with "q="
	 * entries skipped, each normalised and accepted directly or after mapping, first valid match
	 * per locale. Example: "fr-CA,fr;q=0.8,en" tries "fr-CA", "fr", then "en". Both locales are
	 * stored afterwards, so one still unmatched stays null.
	 */
	private void setSessionFromBrowserSettings()
	{
		String contentLocale = userPreferences_.get(CMPreference.CONTENTLOCALE);
		String productLocale = userPreferences_.get(CMPreference.PRODUCTLOCALE);
		if ((contentLocale != null) && (productLocale != null))
			return;
		
		String acceptLanguage = biBusHeader.getValueWithName("hdrSession", "environmentVars", "HTTP_ACCEPT_LANGUAGE");
		if (acceptLanguage != null && acceptLanguage.length() > 1)
		{
			try
			{
				IConfiguration config = ConfigurationFactory.getConfig();
				StringTokenizer tokenizer = new StringTokenizer(acceptLanguage, ",;", false);
				while (tokenizer.hasMoreTokens())
				{
					String token = tokenizer.nextToken();
					if (token.startsWith("q="))
						continue;
					
					token = config.normalizeLocale(token);
					
					if (contentLocale == null)
					{
						if (config.validateContentLocale(token))
							contentLocale = token;
						else
						{
							try
							{
								String mappedLocale = config.mapContentLocale(token, false);
								if (config.validateContentLocale(mappedLocale))
									contentLocale = mappedLocale; 
							}
							catch(CMConfigurationException e)
							{
							}
						}
					}
					
					if (productLocale == null)
					{
						if (config.validateProductLocale(token))
							productLocale = token;
						else
						{
							try
							{
								String mappedLocale = config.mapProductLocale(token, false);
								if (config.validateProductLocale(mappedLocale))
									productLocale = mappedLocale; 
							}
							catch(CMConfigurationException e)
							{
							}
						}
					}
					if ((contentLocale != null) && (productLocale != null))
						break;
				}
				userPreferences_.set(CMPreference.CONTENTLOCALE, contentLocale);
				userPreferences_.set(CMPreference.PRODUCTLOCALE, productLocale);
				return;
			}
			catch( CMConfigurationException cmc ) 
			{
				// ignore any exceptions
			}
		}
	}
	
	/**
	 * Sets both locales to their mapped defaults when unset, then lets UserPreferences fill any
	 * remaining defaults.
	 */
	private void setSessionFromDefaults()
	{
		if( userPreferences_.isAllSet() )
			return;

		CMPreference pref = CMPreference.CONTENTLOCALE;
		if( userPreferences_.get( pref ) == null )
		{
			userPreferences_.set( pref, pref.mapValue( pref.getDefaultValue() ) );
		}
		
		pref = CMPreference.PRODUCTLOCALE;
		if( userPreferences_.get(pref) == null )
		{
			userPreferences_.set( pref, pref.mapValue( pref.getDefaultValue() ) );
		}
		
		userPreferences_.setDefaultValues();
	}
	
	/**
	 * Updates the account templates under the current user's search path for the resolved content
	 * locale; a search path that cannot be parsed is only logged.
	 */
	private void updateAccountTemplatesName()
	{
		String searchPath = CMExecutionContext.get().getCurrentUserSearchPath();
		CMStringLocale contentLocale =
			CMDbStoreStringLocales.findLocale(userPreferences_.get(CMPreference.CONTENTLOCALE));
	
		try
		{
			AccountTemplates accountTemplates = new AccountTemplates();
			accountTemplates.addAccountSearchPath(new CMStoreXPath(searchPath));
			accountTemplates.update(contentLocale);
		}
		catch (CMStoreParseException e)
		{
			CMIndications.logException(e);
		}
	}
	
	/**
	 * Maps a skin search path to its resource location, restricted to skins the user may execute
	 * through a permission('execute') predicate. Example: "/skins/x" is queried as
	 * "/skins/x[permission('execute')]". An empty path, an empty result or a query error keeps the
	 * default skin.
	 */
	private String mapSessionSkin(String portalSkinSearchPath)
    {
		String skin = CMPreference.SKIN.getDefaultValue();
        if( portalSkinSearchPath != null && portalSkinSearchPath.length() != 0 )
        {
			String skinFolder = null;
			// Only skins the user may execute
			StringBuffer buf = new StringBuffer( portalSkinSearchPath );
			buf.append( "[" )
				.append( "permission" )
				.append( "('" )
				.append( "execute" )
				.append( "')]" );
			CMExecutionContext eCtx = CMExecutionContext.get();

        	try
			{
				 CMStorePath portalSkinPath = CMStoreXPath.parse( buf.toString() );
		         Object obj =
		                this.queryUtils.getObjectProp( 
					        eCtx.getStore(), 
					        portalSkinPath, 
					        CMProperty.RESOURCELOCATION, 
					        16384 );
		         if( obj != null )
				 {
					skinFolder = obj.toString();
					if( skinFolder != null && skinFolder.length() > 0 )
					{
						skin = skinFolder;
					}
				}

			}
        	catch ( CMException e ) 
            {
				// suppressed
			}
		}
		return skin;
    }	
	
	/**
	 * Ignored unless the server is running. A non-empty ID is installed in the execution context,
	 * and a known user account switches to validate-only mode; an empty or null ID gives
	 * cmInvalidPassport.
	 */
	void setPassport(String sPassportId) throws CMException   // called by parsing plugins only
	{
		if( CMServlet.CMRunningMode_ != Servlet.RUNNING )
		{
			return;
		}
		if( sPassportId != null && sPassportId.length() > 0 )
		{
			CMExecutionContext ctx = CMExecutionContext.get();
			ctx.setAccManPassportID( sPassportId );
	
			if( ctx.getCurrentUserAccountObjectID() > 0 )
			{
	            bCAMIsValidate_ = true;
			}
			bPassportHasBeenSet_ = true;
		}
		else
		{
			throw new CMException( "cmInvalidPassport" );
		}
	}

	/**
	 * Static switches read by other code, set by loadConfig.
	 */
	public static boolean doCheckPolicies()
	{
		return bCheckPolicies_;
	}

	public static boolean doUseAccMan()
	{
		return bUseAccMan_;
	}

	/**
	 * Reads the AccMan and policy switches once; only "1" and "0" change them, any other value
	 * keeps the default. Policy checks are forced off without AccMan, and that choice is written
	 * back to the configuration.
	 */
	private static void loadConfig()
	{
		if( !bConfigLoaded_ )
		{
            bConfigLoaded_ = true;

			IConfiguration config = ConfigurationFactory.getConfig();
			String s = config.getInternalProp( "CMUseAccMan" );
			if( s != null )
			{
				if( s.equals( "1" ) )
				{
					bUseAccMan_ = true;
				}
				else if( s.equals( "0" ) )
				{
					bUseAccMan_ = false;
				}
			}

			s = config.getInternalProp( "CMCheckPolicies" );
			if( s != null )
			{
				if( s.equals( "1" ) )
				{
					bCheckPolicies_ = true;
				}
				else if( s.equals( "0" ) )
				{
					bCheckPolicies_ = false;
				}
			}

			if( !bUseAccMan_ && bCheckPolicies_ )
			{
				bCheckPolicies_ = false;
				config.setInternalProp( "CMCheckPolicies", "0" );
			}
		}


	}

	/**
	 * Serialises the current header with tab indentation, creating an empty header first if none
	 * exists.
	 */
	public String makeBiBusHeader(boolean includeHeaderTags)
	{
		ensureBiBusHeaderExists();
		return getSOAPHeader().makeXML("\t", includeHeaderTags, includeHeaderTags);
	}

	/**
	 * Rejects a request without SOAP Header or biBusHeader, and keeps a copy of the header before
	 * any changes for getOriginalBiBusHeader.
	 */
	private void verifyBiBusHeaderExists() throws CMException
	{
		if (xmlRequestDoc_ == null)
			throw new CMException( "cmEmptyRequest" );

		XMLElement xmlEl = xmlRequestDoc_.getRootXMLElement();
		xmlEl = xmlEl.getOptionalChildWithName(CMSOAPConstants.NS_SOAP_ENV,"Header");
		if (xmlEl == null)
			throw new CMException("cmSOAPHeaderRequired");
		xmlEl = xmlEl.getOptionalChildWithName(CMSOAPConstants.NS_BIBUS, "biBusHeader");
		if (xmlEl == null)
			throw new CMException("cmBiBusHeaderRequired");
		
		origBiBusHeaderElem_ = XMLElement.copyFrom(xmlEl);
		ensureBiBusHeaderExists();
	}
	
	private void ensureBiBusHeaderExists()
	{
		verifyRequestXMLIsNotNull();
        biBusHeader.ensureBiBusHeaderExists(xmlRequestDoc_);
	}
	
	/**
	 * Creates an empty Envelope document when none exists, so header operations also work for
	 * faults written before a request was parsed.
	 */
	private void verifyRequestXMLIsNotNull()
	{
		if (xmlRequestDoc_ == null) {
			xmlRequestDoc_ = new XMLDoc(nsPrefixes, CMSOAPConstants.NS_SOAP_ENV.getUri(), "Envelope", new SAXAttributes(new AttributesImpl()));
		}
	}
	
	/**
	 * Removes the CAM and CAMCredential sections and the capability cache, and expires the
	 * capability cookies, so a failed authentication does not echo them back.
	 */
	private void removeCAMFromBiBusHeader()
	{
		biBusHeader.removeElementFromBiBusHeader("CAM");
		biBusHeader.removeElementFromBiBusHeader("CAMCredential");
		removeGlobalCapabilitiesCacheFromHeader();
	}
	
	/**
	 * Drops namespace and attributes and sets the xsi type, so a copied element serialises with
	 * the expected type.
	 */
	private void resetXsiType(XMLElement el, CMSOAPConstants.XMLNamespace typeNs, String type)
	{
		el.xmlNamespace_ = null;
		el.attributes_ = null;
		el.xsiTypeNs_ = typeNs;
		el.xsiType_ = type;
	}

	/**
	 * Applies the document returned by authentication: CAMCredential is removed so it cannot be
	 * replayed, CAM children are replaced, hdrSession is replaced or removed, and CAF children are
	 * copied only if the request had a CAF section. The child lists are assigned, not copied. Any
	 * error becomes cmBadCAMResultWithDoc carrying the document.
	 */
	private void updateSecurityValuesInBiBusHeader(String sCAMheaderDoc) throws CMException
	{
		// Remove the passport request element so that it is  not
		// used for another authentication request
		getSOAPHeader().deleteChildWithName("CAMCredential");

		XMLElement elCAM;
		elCAM = getSOAPHeader().getOptionalChildWithName("CAM");
		if (elCAM == null)
		{
			elCAM = getSOAPHeader().addChild((CMSOAPConstants.XMLNamespace)null, "CAM",CMSOAPConstants.NS_BIBUS, "CAM");
		}
		resetXsiType(elCAM, CMSOAPConstants.NS_BIBUS, "CAM");
		elCAM.children_ = null;
		
		try
		{
			// Copy the CAM, hdrSession and CAF sections from the returned document
			XMLDocParser parseXML = new XMLDocParser();
			XMLDoc CAMheaderdoc = parseXML.readXML( sCAMheaderDoc );
			XMLElement xmlHeader = CAMheaderdoc.getRootXMLElement().getChildWithName("Header");
			xmlHeader = xmlHeader.getChildWithName("biBusHeader");
			XMLElement xmlParsedEl = xmlHeader.getChildWithName("CAM");
			if( xmlParsedEl != null )
            {
			    elCAM.children_ = xmlParsedEl.children_;
            }
			xmlParsedEl = xmlHeader.getOptionalChildWithName("hdrSession");
			if (xmlParsedEl != null)
			{
				XMLElement elHdrSession;
				elHdrSession = getSOAPHeader().getOptionalChildWithName("hdrSession");
				if (elHdrSession == null)
				{
					elHdrSession = getSOAPHeader()
					.addChild((CMSOAPConstants.XMLNamespace)null, "hdrSession",CMSOAPConstants.NS_BIBUS, "hdrSession");
				}

				resetXsiType(elHdrSession, CMSOAPConstants.NS_BIBUS, "hdrSession");
				elHdrSession.children_ = xmlParsedEl.children_;
			
				// A negative cam_passport max age also expires the capability cache and cookies.
				Integer maxAge = biBusHeader.getCookieMaxAge("cam_passport");
				if (maxAge != null && maxAge.intValue() < 0)
					removeGlobalCapabilitiesCacheFromHeader();
			}
			else
			{
				getSOAPHeader().deleteChildWithName("hdrSession");
			}

			XMLElement origCAFEl = getSOAPHeader().getOptionalChildWithName("CAF");
			if (origCAFEl !=  null)
			{
				XMLElement camCAFEl = xmlHeader.getOptionalChildWithName("CAF");
				if (camCAFEl != null)
					origCAFEl.children_ = camCAFEl.children_;
			}
		}
		catch( Exception ex )
		{
			throw new CMException(ex, "cmBadCAMResultWithDoc", new CMException.Parm("doc", sCAMheaderDoc));
		}
	}
	/**
	 * Replaces the capability cache in the header with the current user's value, inserted without
	 * XML encoding. The cookies are reset on logon, after a passport change, or when either
	 * capability cookie is missing from the incoming cookieVars.
	 */
	private void updateGlobalUserCapabilitiesCacheInHeader() throws CMException
	{
		biBusHeader.removeElementFromBiBusHeader("userCapabilityCache");
		
     	ExtendedUserCapabilities euc = CMExecutionContext.get().getUserCapabilities();
     	if (euc == null)
     		return;
     	
		XMLElement globalCapabilitiesCache;
		globalCapabilitiesCache = getSOAPHeader().addChild((CMSOAPConstants.XMLNamespace)null, "userCapabilityCache"
				, CMSOAPConstants.NS_XMLSCHEMAINSTANCE, "userCapabilityCache");
		globalCapabilitiesCache.xsiTypeNs_ = CMSOAPConstants.NS_BIBUS;
		globalCapabilitiesCache.xsiType_ = "userCapabilityCache";
		globalCapabilitiesCache.value_ = euc.getUserCapabilityCacheValue();
		globalCapabilitiesCache.doXMLEncodeOnValue_ = false;
		
		// Set the cookies unless both are already present
		boolean setCookie = isLogon() || bPassportIDHasChanged_;
		if (!setCookie)
		{
			boolean oldCookieFound = false;
			boolean newCookieFound = false;
			XMLElement cookieVars = getSOAPHeader().getChild("hdrSession","cookieVars");
			if (cookieVars != null && cookieVars.hasChildren())
			{
				for (XMLElement elCookieVar:cookieVars.getChildren())
				{
					String name = elCookieVar.getChildValueWithName("name");
					if ("userCapabilities".equals(name))
						oldCookieFound = true;
					else if (USERCAPABILITIESEX_COOKIE.equals(name))
						newCookieFound = true;
				}
			}
			setCookie = !oldCookieFound || !newCookieFound;
		}
		
		if (setCookie)
			addGlobalCapabilitiesToCookies();
	}

	/**
	 * Removes any capability cache element and expires both capability cookies with max age "-1".
	 */
	private void removeGlobalCapabilitiesCacheFromHeader()
	{
        XMLElement globalCapabilitiesCache = getSOAPHeader().getOptionalChildWithName("userCapabilityCache");
        if (globalCapabilitiesCache != null)
        {
            biBusHeader.removeElementFromBiBusHeader("userCapabilityCache");
        }
        
        biBusHeader.setCookie("userCapabilities", "", "-1");
        biBusHeader.setCookie(USERCAPABILITIESEX_COOKIE, "", "-1");
	}

	/**
	 * Sets both capability cookies with max age "0" when the user has capabilities; otherwise
	 * nothing is set.
	 */
	private void addGlobalCapabilitiesToCookies() throws CMException
	{
		ExtendedUserCapabilities uc = CMExecutionContext.get().getUserCapabilities();
		if (uc != null)
		{
			biBusHeader.setCookie("userCapabilities", uc.getLegacyCookieValue(), "0");
			biBusHeader.setCookie(USERCAPABILITIESEX_COOKIE, uc.getCookieValue(), "0");
		}
	}
	
	/**
	 * Replaces a same-named child of the CAM section, creating the section if needed, and appends
	 * the new element last.
	 */
	public void replaceCAMElementInBiBusHeader(XMLElement el)
	{
		XMLElement elCAM;
		elCAM = getSOAPHeader().getOptionalChildWithName("CAM");
		if (elCAM == null)
		{
			elCAM = getSOAPHeader().addChild((CMSOAPConstants.XMLNamespace)null, "CAM",CMSOAPConstants.NS_BIBUS, "CAM");
		}
		elCAM.deleteChildWithName(el.name_);
		if (elCAM.children_ == null)
			elCAM.children_ = new ArrayList<XMLElement>();
		elCAM.children_.add(el);
	}
	
	/**
	 * Turns on request recording when the system property CM.recordRequests exists; an empty value
	 * falls back to ./cm_requests.xml. Opening the file replaces its contents. If it cannot be
	 * opened, a message is printed and recording stays off.
	 */
	private static void initRequestLogging()
	{
		String sRecordFilePath = "./cm_requests.xml";
		Properties sysProps = System.getProperties();
		boolean bRecordRequests = false;
		String sProp = "CM.recordRequests";
		if( sysProps.containsKey( "CM.recordRequests" ) )
		{
			bRecordRequests = true;
			String sPath = sysProps.getProperty( "CM.recordRequests" );
			if( sPath != null && sPath.length() > 0 )
			{
				sRecordFilePath = sPath;
			}
		}
		
		if( bRecordRequests )
		{
			try
			{
				System.out.println( "*** Using property 'CM.recordRequests' to write incoming CM requests to file '"	+ sRecordFilePath + "'..." );

				// The requests are written in UTF-8
				g_fwLogRequestSoap_ = new OutputStreamWriter(new FileOutputStream( sRecordFilePath ), "UTF-8");

				g_bFileLogRequestSoap_ = true;
			}
			catch( Exception ex )
			{
				System.out.println( "\n*** Unable to open file output stream on file " + sRecordFilePath );
				System.out.println( "   Exception='" + ex.toString() + "'." );
				System.out.println( "   Execution continues without request logging." );
				ex.printStackTrace( System.out );
			}
		}
	}
	
	
	/**
	 * Builds the additionalInfo XML passed with CAM calls: typed logger, a directory ancestor,
	 * locales and tracking contexts. The directory title is read once per user and cached, and
	 * falls back to the class name on failure. The category keeps its first two dot-separated
	 * parts: "a.b.c.d" gives "a.b", while "a" or "a.b" stay whole.
	 */
	public String  makeCAMAdditionalInfo() 
	{
		CMExecutionContext currentContext = CMExecutionContext.get();
		// This is the additional section that will be added to the CAM element
		// in the header that passes things like language and environment settings

		CMStorePath storePath;
		StringBuffer buf = new StringBuffer();

      
		String  directoryClassName = CMObjectClass.DIRECTORY.getName();
		String directoryPath = "/" + directoryClassName;
		String directoryTitle = currentContext.getCurrentUserDirectoryName();
		if (directoryTitle == null)
		{
			try
	        {
				storePath = CMStoreXPath.parse( directoryPath );
	            Object obj = queryUtils.getObjectProp( currentContext.getStore() 
						, storePath
						, CMProperty.DEFAULTNAME
						, 512 );
	            if( obj != null )
				{
	            	directoryTitle = obj.toString();
	            	currentContext.setCurrentUserDirectoryName( directoryTitle );
				}
	        }
	        catch( CMException ex )
	        {
	        	CMIndications.logException(ex);
	        }
		}
		
		if (directoryTitle == null)
			directoryTitle = directoryClassName;
		
		String hopCount = Integer.toString( currentContext.getHopCount() ); 

		// Keep only the first two parts of the category
		String ipfCategory = currentContext.getIPFCategory( );
		int dotPosition = ipfCategory.indexOf('.');
		if (dotPosition > 0)
		{
			dotPosition = ipfCategory.indexOf('.',dotPosition + 1);
			if (dotPosition > 0)
				ipfCategory = ipfCategory.substring(0, dotPosition);
		}
		buf.append( "<addInfo:additionalInfo " );
		buf.append( "xmlns:addInfo=\"" ).append( CMSOAPConstants.NS_BIBUS.getUri() ).append( "\">" );
        buf.append( "<typedLogger>" ).append( ipfCategory ).append( "</typedLogger>" );
        buf.append( "<ancestors>" );
        buf.append( "<value>" );
		buf.append( "<item>" );
		buf.append( "<objectClass>" ).append( directoryClassName ).append( "</objectClass>" );
		buf.append( "<searchPath>" ).append( directoryPath ).append( "</searchPath>" );
		buf.append( "<title>" ).append( directoryTitle ).append( "</title>" );
		buf.append( "</item>" );
		buf.append( "</value>" );
		buf.append( "</ancestors>" );
        buf.append( "<productLocale>" ).append( currentContext.getPreference(CMPreference.PRODUCTLOCALE)).append( "</productLocale>" );
        buf.append( "<contentLocale>" ).append( currentContext.getPreference(CMPreference.CONTENTLOCALE)).append( "</contentLocale>" );
        buf.append( "<tracking>" );
        buf.append( "<hopCount>" ).append( hopCount ).append( "</hopCount>" );
        buf.append( "<requestContext>" ).append( currentContext.getRequestContext() ).append( "</requestContext>" );
        buf.append( "<sessionContext>" ).append( currentContext.getSessionContext() ).append( "</sessionContext>" );
        buf.append( "<stepContext>" ).append( currentContext.getStepContext() ).append( "</stepContext>" );
        buf.append( "</tracking>" );
        buf.append( "</addInfo:additionalInfo>" );
        return buf.toString();
	}

	public void setWSDLCAMRequest(boolean isWSDLCAMRequest) {
		bWSDLCAMRequest_  = isWSDLCAMRequest;
	}

	/**
	 * Ends the session from inside a request: builds an xsd:string action element with value
	 * "logoff", puts it into the CAM header, sets the action and authenticates again.
	 */
	private void logoff() throws CMException
	{
		final String qxsd = "xsd";
		final String qxsi = "xsi";
		final String qxsdNS = "http://www.w3.org/2001/XMLSchema";
		final String qxsiNS = "http://www.w3.org/2001/XMLSchema-instance";
		StringBuffer sb = new StringBuffer();
		sb.append("<").append("action")
			.append(" xmlns:").append(qxsi).append("=\"").append(qxsiNS).append("\"")
			.append(" xmlns:").append(qxsd).append("=\"").append(qxsdNS).append("\"")
			.append(" ").append(qxsi).append(":").append("type").append("=\"").append(qxsd).append(":").append("string").append("\"")
			.append(">").append("logoff").append("</").append("action").append(">");
	
		String actionMessage = sb.toString();
		
		XMLDocParser parser = new XMLDocParser();
		XMLDoc doc = null;
		try
		{
			doc = parser.readXML( actionMessage);
		}
		catch( Exception e )
		{
			throw new CMException( e, "cmErrParse" );
		}
		
		XMLElement actionElement = doc.getRootXMLElement();
	
		replaceCAMElementInBiBusHeader( actionElement );
		processCAMAction( actionElement.value_ );
		AuthenticateCAMHeader();
	}
	
	/**
	 * "required" turns the missing header content into an exception, "log" prints and logs it, and
	 * any other value ignores it.
	 */
	private void enhancedLog(String sAdvancedSettings, String sMissingContent) throws CMException
	{
	    CMException ex = new CMException( "cmHeaderContentRequired", new CMException.Parm( "ECname", sMissingContent ) );
	    if( sAdvancedSettings.equalsIgnoreCase( "required" ) )
	    {
	        throw ex;
	    }
	    else if( sAdvancedSettings.equalsIgnoreCase( "log" ) )
	    {
        	System.out.println( ex.getFullMessage() + "\nCheck the log for more information." );
        	CMIndications.logException( ex );
	    }
	}
	
	/**
	 * Only for the anonymous user with a logon action: adds a logon action to the CAM section and
	 * invokes the AAA logon with the serialised header, additional info and tracking; an
	 * AAAException becomes cmAuthenticateFailed with the audit suppressed.
	 */
	private void forceCAMFaultWithAnonymousIn() throws CMException
	{
		CMExecutionContext currentContext = CMExecutionContext.get();
		if (currentContext.getCurrentUser().equals("::Anonymous") && isLogon() )
		{
			XMLElement camSection = biBusHeader.getSection("CAM");
			if( camSection != null )
            {
				camSection.addChild(null, "action", null, null, "logon" );
            }
			String sHeader = 
					getSOAPHeader().makeXML("", true, true, true, true, currentContext.getCAMAdditionalInfo(), biBusHeader.getSection("tracking"));
			try
			{
				CMServlet.AAA.invoke(sHeader, AAAProvider.Action.LOGON);
			}
			catch( AAAException ae ) 
			{
				bDoNotLogLevel3Audit_ = true;
				throw new CMException(ae, "cmAuthenticateFailed");
			}
		}
	}

	/**
	 * Sleeps only when lock wait is enabled and the user is an administrator, capped at
	 * maxLockWaitSleep_: a LockWait of 45000 sleeps 30000 ms. Any interruption or error is
	 * ignored.
	 */
	private void lockWaitSleep(long millis) 
    {
        CMExecutionContext ctx = CMExecutionContext.get();
        
        if (AdvancedSettings.ENABLELOCKWAIT && ctx.getCurrentUserIsAdministrator())
            try 
            {
                // The sleep time is capped
                if (millis >= maxLockWaitSleep_)
                    millis = maxLockWaitSleep_;
                Thread.sleep(millis);
            } 
            catch (Throwable e) 
            {
            }
    }
	
	public XMLElement getOriginalBiBusHeader() {
		return origBiBusHeaderElem_;
	}

	public XMLElement getSOAPHeader() {
		return biBusHeader.getHeader();
	}
	
	public Header getHeader() {
		return biBusHeader;
	}

	/**
	 * Returns the previous value so callers can restore it in a finally block, as the static
	 * request methods do.
	 */
	public boolean setInternalRequest( boolean internalRequest )
	{
		boolean prevState = this.internalRequest;
		this.internalRequest = internalRequest;
		return prevState;		
	}
	
	public boolean isInternalRequest() {
		return internalRequest;
	}
	
	/**
	 * Set through the parsing plugins while the header is parsed; handleRequest requires this flag
	 * unless the caller is trusted.
	 */
	public void setCAMElementPresent(boolean camElementPresent) {
		bThereWasACAMElement_ = camElementPresent;
		
	}
	
	public boolean camElementPresent() {
		return bThereWasACAMElement_;
	}
	
	public void setCAMTrustedElementPresent(boolean trustedElementPresent) {
		bThereWasACAMCredientialElement_ = trustedElementPresent;
		
	}
	
	public boolean camTrustedElementPresent() {
		return bThereWasACAMCredientialElement_;
	}


	/**
	 * A handler needs no CAM element when it is logon or logoff, or an add or update that only
	 * runs on the history class; a null handler always needs one.
	 */
	public boolean isCAMElementNotRequired(RequestHandler handler)
	{
		if (handler == null)
			return false;
		
		if (handler.onlyRunHistoryClass_ && (handler instanceof update || handler instanceof add))
			return true;

		if ((handler instanceof logon) || (handler instanceof logoff))
			return true;
		return false;
	}
	
	/**
	 * Tests on the CAM action of the current request; each is false when no action was given.
	 */
	public boolean isClonePassportAction() {
		return camAction == CamAction.clonePassport;
	}
	
	private final boolean hasCamAction() {
		return camAction != null;
	}

	private final boolean isLogoff() {
		return camAction == CamAction.logoff;
	}
 }
