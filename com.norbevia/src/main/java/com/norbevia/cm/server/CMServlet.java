/*
 * Runs the CM service inside a servlet container: init brings it up, doPost hands each POST to a
 * new RequestManager, doGet writes a status page, the ExecuteStaticRequest and
 * executePluginRequest entry points run requests in-process, reconfigure applies configuration
 * changes and destroy shuts everything down. Nearly all state is static and shared by every
 * instance: the running mode, the accept and shutdown flags, the AAA provider, the CAM sessions,
 * the temporary folder and the sync thread. Start-up runs in a fixed order, ending in
 * initializeContentStoreForActive or initializeContentStoreForStandby, and completeInitialization
 * is the only code that sets RequestsAreAccepted_ to true.
 */
package com.norbevia.cm.server;

import com.norbevia.CAM.AAAException;
import com.norbevia.CAM.AAA_Interface;
import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.TmpCipherStreamSession;
import com.norbevia.accman.jcam.crypto.TrustedRequestSession;
import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.api.CAMConnector;
import com.norbevia.cm.cam.AAACounterProxy;
import com.norbevia.cm.cam.AAANotificationProxy;
import com.norbevia.cm.cam.AAAProvider;
import com.norbevia.cm.cam.AAAProvider_CAM;
import com.norbevia.cm.cmInfo;
import com.norbevia.cm.connectors.CMConnector.CMConnector;
import com.norbevia.cm.connectors.CMConnector.CMResponseTimeoutException;
import com.norbevia.cm.connectors.MDSRVConnector.MDSRVConnector;
import com.norbevia.cm.connectors.MSConnector.MSConnector;
import com.norbevia.cm.connectors.SDSConnector.SDSConnector;
import com.norbevia.cm.connectors.rest.search.IndexConnector;
import com.norbevia.cm.connectors.rest.synchromesh.SynchromeshConnector;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.dbstore.CMDbStoreMultipleCMsUtil;
import com.norbevia.cm.dbstore.CMUserCapabilityPoliciesHandler;
import com.norbevia.cm.externalRepository.ExternalObjectStoreConnectionProvider;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.maintenanceTasks.CMMaintenanceTaskCleanDeletedObjects;
import com.norbevia.cm.maintenanceTasks.CMMaintenanceTaskDeleteOldSessions;
import com.norbevia.cm.maintenanceTasks.CMMaintenanceTaskUpdateDeploymentStatus;
import com.norbevia.cm.maintenanceTasks.CMMaintenanceThread;
import com.norbevia.cm.notification.Subscription;
import com.norbevia.cm.notification.SubscriptionManager;
import com.norbevia.cm.notification.SubscriptionParser;
import com.norbevia.cm.repositoryPluginFramework.RepositoryPluginManager;
import com.norbevia.cm.server.profileSettings.ProfilesManager;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreContentException;
import com.norbevia.cm.store.CMStoreException;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.trustedServices.TrustedServices;
import com.norbevia.cm.util.CMDeferredInitActionUtils;
import com.norbevia.cm.util.CMEnvironment;
import com.norbevia.cm.util.CMExternalUtils;
import com.norbevia.cm.util.CMFileUtils;
import com.norbevia.cm.util.CMLocaleUtils;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.ConnectionPool;
import com.norbevia.cm.util.factory.CMFactory;
import com.norbevia.cm.util.factory.CMFactoryContextClassLoaderLocator;
import com.norbevia.cm.util.factory.CMFactorySystemPropLocator;
import com.norbevia.cm.util.service.CMStatusParameter;
import com.norbevia.cm.util.service.CMStatusParameterName;
import com.norbevia.cm.util.CMStreamUtils;
import com.norbevia.cm.util.resource.CMResourceLoader;
import com.norbevia.cmutils.tempcache.CMTempFileFactory;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.jmx.MBeanRegister;
import com.norbevia.pogo.capacity.ServiceCapacityConfiguration;
import com.norbevia.pogo.capacity.ServiceCapacityMediator;
import com.norbevia.pogo.pdk.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Instance fields are few; the shared state is static, so several instances see the same mode,
 * flags and handler factory, and the constructor creates the RequestHandlerFactory only when none
 * exists yet.
 */
public class CMServlet extends HttpServlet implements Servlet
{

	/**
	 * Run by initializeContentStoreForActive before CREATESCRIPT, only when storeDisposition is 1
	 * or the pre-upgrade store version is at most 0.65; its failure is logged but does not stop
	 * start-up.
	 */
	private static final String CREATEBASEOBJECTSSCRIPT = "CMCreateBaseObjectsScript.xml"; //$NON-NLS-1$
	/**
	 * Run after the subscription and namespace set-up under the same condition as the base-objects
	 * script; unlike that script, a failure here makes the active start-up fail.
	 */
	private static final String CREATESCRIPT = "CMCreateScript.xml"; //$NON-NLS-1$
	/**
	 * Name of the subscription that initializeSubscriptionManager enables whenever
	 * storeDisposition is anything other than 1.
	 */
	public static final String SEARCH_SUBSCRIPTION = "searchIndexing"; //$NON-NLS-1$
	private static final long serialVersionUID = 744565588049253565L;
	/**
	 * Shared by every RequestManager built in doPost, the static request methods and
	 * executeInitScript; the first constructed CMServlet creates it.
	 */
	private static RequestHandlerFactory handlers;

	/**
	 * Set once in the constructor; doPost may change its CM root directory through the CMRoot
	 * request parameter, and that change stays for later requests.
	 */
	static IConfiguration config_;
	/**
	 * Set by init to the absolute working directory; see the trace there.
	 */
	public static File rootDir_;
	/**
	 * Resolved from "../logs" during init; init stops if the folder is missing, and
	 * executeInitScript and the upgrade step write their result files here.
	 */
	public static File logsDir_;

	/**
	 * Set by initializeTemporaryFileDirectory to the cm subfolder of the temporary path; its
	 * contents are deleted at start-up and again in destroy.
	 */
	private static File temporaryFileDir_;

	/**
	 * Initialized during the active start-up with the store and the standby flag current at that
	 * moment.
	 */
	public static NamespaceManager namespaceManager = new NamespaceManager();

	/**
	 * Holds NOT_RUNNING, RUNNING or STAND_BY_MODE; only the active and standby initializers and
	 * their failure paths change it, and doGet, isRunning, isStandby and the connector starters
	 * read it.
	 */
	@CMStatusParameter(
			name = CMStatusParameterName.RUNNING_MODE)
	public static int CMRunningMode_ = NOT_RUNNING;
	/**
	 * True from the start of init until its outer finally; doPost uses it to answer with the
	 * "starting" fault rather than the "start failed" one.
	 */
	@CMStatusParameter(
			name = CMStatusParameterName.IS_COMING_UP)
	public static boolean CMisComingUp_ = false;
	
	/**
	 * Set by the active and standby initializers from their suspended argument, and toggled by
	 * suspend and resume.
	 */
	@CMStatusParameter(name = CMStatusParameterName.IS_SUSPENDED)
	public static boolean CMisSuspended_ = false;
	/**
	 * Gate checked by doPost and the static request methods; true only after
	 * completeInitialization finds the mode RUNNING or STAND_BY_MODE, and reset to false by
	 * destroy or by a failed initializer.
	 */
	public static boolean RequestsAreAccepted_ = false;
	/**
	 * Set first in destroy; the string and untrusted static request methods return null as soon as
	 * it is true.
	 */
	@CMStatusParameter(name = CMStatusParameterName.IS_SHUTTINGDOWN)
	public static boolean CMisShuttingDown_ = false;
	/**
	 * Set last in destroy's finally block; the byte-array ExecuteStaticRequest keeps serving
	 * requests until this becomes true.
	 */
	@CMStatusParameter(name = CMStatusParameterName.HAS_SHUTDOWN)
	public static boolean CMhasShutdown_ = false;

	/**
	 * Set by init when ipfclientconfig.xml exists in the configuration directory; reconfigure then
	 * skips CMIndications.reconfigure.
	 */
	public static boolean ipfclientconfigExists_ = false;

	/**
	 * Set at the top of init; reconfigure ignores every call that arrives before it is true.
	 */
	public static boolean CMInitCalled_ = false;

	/**
	 * This and the next two limits come from internal properties in init and are 0 when the
	 * property is missing or not a number.
	 */
	public static int maxRequestIdleTime_;
	public static int maxUnexpectedErrorCount_;
	public static int maxDebugPingCount_;

	/**
	 * Created on the first addInitializationMsg call; logInitializationMsgs logs the entries and
	 * drops the list again.
	 */
	private static List<Throwable> initializationThrowablesList = null;
	/**
	 * Outermost link of the proxy chain built by initializeAAAInterface; initialized per store in
	 * the lock-independent step and terminated in destroy.
	 */
	public static AAAProvider AAA;
	/**
	 * Created and initialized in init; destroy terminates it and sets it back to null.
	 */
	public static CAMFactory CAMFactory_;
	/**
	 * Null until init creates it and after destroy; CAMisTrusted returns false while it is null.
	 */
	public static TrustedRequestSession CAMtrustedRequestSession_;
	public static GenericTrustedSession CAMgenericTrustedSession_;
	/**
	 * Stays null unless encryptTemporaryFiles is true and the CAM factory can create the session;
	 * passed to CMTempFileFactory as the cipher.
	 */
	public static TmpCipherStreamSession tempFileCipherSession_;
	public static boolean isStandalone_ = false;

	/**
	 * Applied to every POST response before anything is written; init replaces the 8192 default
	 * with CMResponseBufferSize when that property is set.
	 */
	static int ResponseBufferSize_ = 8192;

	/**
	 * The default locale.
	 */
	static Locale DefaultLocale_ = null;
	/**
	 * Null until init sets both locales from the server locale, so getCurrentWebPageTimeString
	 * returns null before then; that is why init recomputes TimeStartedString_.
	 */
	static Locale WebPageLocale_ = null;

	/**
	 * The time ContentManager started (as a String in the current locale)
	 */
	public static String TimeStartedString_ = getCurrentWebPageTimeString();

	// Synchronization thread for the multiple CMs environment
	public static MultipleCMsSyncThread syncThread_ = null;
	
	/**
	 * These three flags mark connectors that still need starting; the standby transition sets them
	 * after terminating the connectors, and each start method clears its flag only after a
	 * successful start.
	 */
	private static boolean needsToStartSDSConnector = false;
	private static boolean needsToStartIndexConnector = false;
	private static boolean needsToStartSynchromeshConnector = false;

	// Threads waiting for running mode changes, keyed by their hash code
	public static HashMap<Integer, Thread> sleepingThreads_ = new HashMap<Integer, Thread>();

	/**
	 * Last start-up error code, read and written only under errorSyncObject_.
	 */
	private static int error_ = 0;
	private static Object errorSyncObject_ = new Object();
	
	/**
	 * Created and started by initializeMaintenanceThread at the end of a successful active start;
	 * terminated when switching to standby and in destroy.
	 */
	public static CMMaintenanceThread maintenanceThread_ = null;

	/**
	 * Configuration keys read by configure to choose the thread pool size.
	 */
	private static final String CONFIGURATION_PEAK_FLAG = "inPeakDemandPeriod"; //$NON-NLS-1$
	private static final String CONFIGURATION_CMSPEAKCONNECTIONS = "cmsPeakConnections"; //$NON-NLS-1$
	private static final String CONFIGURATION_CMSCONNECTIONS = "cmsConnections"; //$NON-NLS-1$
	private static final String CONFIGURATION_EDITION = "edition"; //$NON-NLS-1$
	/**
	 * Replaced in init by detectEdition, which can leave it null when the configured edition is
	 * not recognized.
	 */
	private static C8Edition edition = C8Edition.ENTERPRISE;

	protected PrintStream debugOut = System.out;

	private static final String sEOL = "\r\n"; //$NON-NLS-1$

	/**
	 * The fault is split into three segments so the localized message can be written between them;
	 * notOperationalResponder writes the same "cmStartFailed" text into both errorMessage and
	 * messageString.
	 */
	private static final String sNotOperationalResp_Seg1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + //$NON-NLS-1$
			"<SOAP-ENV:Envelope\t\txmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n" + //$NON-NLS-1$
			"\t\t\txmlns:faults=\"http://www.w3.org/2001/09/soap-faults\"\r\n" + //$NON-NLS-1$
			"\t\t\txmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n" + //$NON-NLS-1$
			"\t<SOAP-ENV:Header>\r\n" + //$NON-NLS-1$
			"\t\t<faults:Misunderstood qname=\"bus:CM\">\r\n" + //$NON-NLS-1$
			"\t\t\t<errorDetailDocument xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n" + //$NON-NLS-1$
			"\t\t\t\t<errorCode>cmStartFailed</errorCode>\r\n" + //$NON-NLS-1$
			"\t\t\t\t<errorMessage>"; //$NON-NLS-1$

	/**
	 * Each segment is encoded to UTF-8 once, at class load, so a rejected request only copies
	 * bytes.
	 */
	private static final byte[] baNotOperationalResp_Seg1 = s2ba(sNotOperationalResp_Seg1);

	private static final String sNotOperationalResp_Seg2 = "</errorMessage>\r\n" + //$NON-NLS-1$
			"\t\t\t</errorDetailDocument>\r\n" + //$NON-NLS-1$
			"\t\t</faults:Misunderstood>\r\n" + //$NON-NLS-1$
			"\t</SOAP-ENV:Header>\r\n" + //$NON-NLS-1$
			"\t<SOAP-ENV:Body>\r\n" + //$NON-NLS-1$
			"\t\t<SOAP-ENV:Fault>\r\n" + //$NON-NLS-1$
			"\t\t\t<faultcode>Server</faultcode>\r\n" + //$NON-NLS-1$
			"\t\t\t<faultstring>Content Manager did something wrong</faultstring>\r\n" + //$NON-NLS-1$
			"\t\t\t<detail>\r\n" + //$NON-NLS-1$
			"\t\t\t\t<bus:exception>\r\n" + //$NON-NLS-1$
			"\t\t\t\t\t<severity>error</severity>\r\n" + //$NON-NLS-1$
			"\t\t\t\t\t<errorCode>cmStartFailed</errorCode>\r\n" + //$NON-NLS-1$
			"\t\t\t\t\t<bus:message>\r\n" + //$NON-NLS-1$
			"\t\t\t\t\t\t<messageString>"; //$NON-NLS-1$

	private static final byte[] baNotOperationalResp_Seg2 = s2ba(sNotOperationalResp_Seg2);

	private static final String sNotOperationalResp_Seg3 = "</messageString>\r\n" + //$NON-NLS-1$
			"\t\t\t\t\t</bus:message>\r\n" + //$NON-NLS-1$
			"\t\t\t\t</bus:exception>\r\n" + //$NON-NLS-1$
			"\t\t\t</detail>\r\n" + //$NON-NLS-1$
			"\t\t</SOAP-ENV:Fault>\r\n" + //$NON-NLS-1$
			"\t</SOAP-ENV:Body>\r\n" + //$NON-NLS-1$
			"</SOAP-ENV:Envelope>\r\n"; //$NON-NLS-1$

	private static final byte[] baNotOperationalResp_Seg3 = s2ba(sNotOperationalResp_Seg3);

	/* MustUnderstand version of the response, sent while CM is starting */

	private static final String sNotStartedResp_Seg1 = "<SOAP-ENV:Envelope\t\txmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n" + //$NON-NLS-1$
			"\t\t\txmlns:faults=\"http://www.w3.org/2001/09/soap-faults\"\r\n" + //$NON-NLS-1$
			"\t\t\txmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n" + //$NON-NLS-1$
			"\t<SOAP-ENV:Header>\r\n" + //$NON-NLS-1$
			"\t\t<faults:Misunderstood qname=\"bus:CM\">\r\n" + //$NON-NLS-1$
			"\t\t\t<errorDetailDocument xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n" + //$NON-NLS-1$
			"\t\t\t\t<errorCode>cmStartingRejectRequest</errorCode>\r\n" + //$NON-NLS-1$
			"\t\t\t\t<errorMessage>"; //$NON-NLS-1$

	/**
	 * The "starting" variant has no XML declaration, uses the MustUnderstand fault code and
	 * carries its message in errorMessage and in faultstring.
	 */
	private static final byte[] baNotStartedResp_Seg1 = s2ba(sNotStartedResp_Seg1);

	private static final String sNotStartedResp_Seg2 = "</errorMessage>\r\n" + //$NON-NLS-1$
			"\t\t\t</errorDetailDocument>\r\n" + //$NON-NLS-1$
			"\t\t</faults:Misunderstood>\r\n" + //$NON-NLS-1$
			"\t</SOAP-ENV:Header>\r\n" + //$NON-NLS-1$
			"\t<SOAP-ENV:Body>\r\n" + //$NON-NLS-1$
			"\t\t<SOAP-ENV:Fault>\r\n" + //$NON-NLS-1$
			"\t\t\t<faultcode>SOAP-ENV:MustUnderstand</faultcode>\r\n" + //$NON-NLS-1$
			"\t\t\t<faultstring>"; //$NON-NLS-1$

	private static final byte[] baNotStartedResp_Seg2 = s2ba(sNotStartedResp_Seg2);

	private static final String sNotStartedResp_Seg3 = "</faultstring>\r\n" + //$NON-NLS-1$
			"\t\t</SOAP-ENV:Fault>\r\n" + //$NON-NLS-1$
			"\t</SOAP-ENV:Body>\r\n" + //$NON-NLS-1$
			"</SOAP-ENV:Envelope>"; //$NON-NLS-1$

	private static final byte[] baNotStartedResp_Seg3 = s2ba(sNotStartedResp_Seg3);

	/**
	 * A responder writes one fixed fault document; raw segments go to the OutputStream and the
	 * localized text goes through a PrintWriter that must wrap that same stream, so the pieces
	 * come out in call order.
	 */
	protected abstract class Responder
	{
		public abstract void writeResponse(PrintWriter prt, OutputStream os) throws IOException;

		public abstract String getIOExceptionMessage();

		/**
		 * The flush pushes the text into the underlying stream before the next raw segment is
		 * written, keeping the segments and text in order.
		 */
		protected void writeToPrinter(PrintWriter prt, String s)
		{
			prt.write(s);
			prt.flush();
		}
	}

	/**
	 * Chosen by doPost whenever requests are not accepted and CM is not in the middle of starting,
	 * including during and after shutdown.
	 */
	private final Responder notOperationalResponder = new Responder()
	{
		public void writeResponse(PrintWriter prt, OutputStream os) throws IOException
		{
			os.write(baNotOperationalResp_Seg1);
			// The message is looked up in the configured server locale, not in the requester's
			// locale.
			writeToPrinter(prt, CMError.getMessage("cmStartFailed", null, //$NON-NLS-1$
					ConfigurationFactory.getConfig().getServerLocale().toLocale()));
			os.write(baNotOperationalResp_Seg2);
			writeToPrinter(prt, CMError.getMessage("cmStartFailed", null, //$NON-NLS-1$
					ConfigurationFactory.getConfig().getServerLocale().toLocale()));
			os.write(baNotOperationalResp_Seg3);
			os.flush();
		}

		// Used as the text of a plain 500 error when sendResponse cannot write the fault document.
		@Override
		public String getIOExceptionMessage()
		{
			return "Content Manager is shut down, and is not accepting requests."; //$NON-NLS-1$
		}
	};

	/**
	 * Chosen only while CMisComingUp_ is true and CMisShuttingDown_ is false.
	 */
	private final Responder notStartedResponder = new Responder()
	{
		public void writeResponse(PrintWriter prt, OutputStream os) throws IOException
		{
			os.write(baNotStartedResp_Seg1);
			writeToPrinter(prt, CMError.getMessage("cmStartingRejectRequest", null, //$NON-NLS-1$
					ConfigurationFactory.getConfig().getServerLocale().toLocale()));
			os.write(baNotStartedResp_Seg2);
			writeToPrinter(prt, CMError.getMessage("cmStartingRejectRequest", null, //$NON-NLS-1$
					ConfigurationFactory.getConfig().getServerLocale().toLocale()));
			os.write(baNotStartedResp_Seg3);
			os.flush();
		}

		@Override
		public String getIOExceptionMessage()
		{
			return "Content Manager failed to initialize, please check the log."; //$NON-NLS-1$
		}
	};

	/**
	 * Selects the value element under advancedSettings of the contentManagerService item in the
	 * configuration response.
	 */
	private static final String advancedSettingsXPath_ = "//item[@xsi:type='cm:contentManagerService']/advancedSettings/value"; //$NON-NLS-1$;

	/*
	 * Shuts Content Manager down and releases its resources.
	 */
	public void destroy()
	{
		// The flags are set before any resource is released so that doPost rejects new requests
		// with the "start failed" fault while shutdown proceeds.
		CMisShuttingDown_ = true;
		RequestsAreAccepted_ = false;
		ContentManager.PERF_TIMER_IN_CM.start();
		// Default logging category and operation for the messages written during shutdown.
		CMIndications.g_sDefaultIPFCategory = "Audit"; //$NON-NLS-1$
		CMIndications.g_sDefaultIPFOperation = "StopService"; //$NON-NLS-1$

		try
		{
			// The context must exist here because the store termination below reads the store from
			// it.
			CMExecutionContext.setUp();
			CMExecutionContext ctx = CMExecutionContext.get();
			ctx.setRequestContext("Termination_REQ"); //$NON-NLS-1$
			ctx.setSessionContext("Termination_SESS"); //$NON-NLS-1$

			// The asynchronous request pool is stopped first, before the store and connectors it
			// may use are torn down.
			ASyncRequestManager.getInstance().terminateAsynThreadPool();

			// Only the top-level entries are deleted; File.delete removes files and empty folders
			// only, whereas start-up empties the folder recursively.
			if (temporaryFileDir_ != null)
			{
				File oldFiles[] = temporaryFileDir_.listFiles();

				for (int i = 0; i < oldFiles.length; i++)
				{
					oldFiles[i].delete();
				}
			}

			try
			{
				// AAA is terminated before the CAM factory; a failure is logged and shutdown
				// continues.
				AAA.Terminate(accmanTerminateDoc, null);
			}
			catch (AAAException ae)
			{
				CMIndications.logException(new CMException(ae, "cmErrAccManInit")); //$NON-NLS-1$
			}

			// The trusted session is dropped before the factory terminates, so CAMisTrusted
			// answers false from here on.
			CAMtrustedRequestSession_ = null;
			CAMFactory_.terminate();
			CAMFactory_ = null;

			ConnectionPool.getInstance().dispose();


			// An IOException while terminating the SDSConnector is ignored so the remaining
			// connectors still terminate.
			try
			{
				SDSConnector.terminate();
			}
			catch (java.io.IOException e)
			{
			}
			MSConnector.terminate();
			MDSRVConnector.terminate();

			// try/catch around store termination
			try
			{
				// The maintenance thread, the store and the sync thread are stopped in this order;
				// a Throwable from any of them skips the rest of this group and is discarded.
				maintenanceThread_.terminate();

				CMExecutionContext.get().getStore().terminate();
				syncThread_.terminate();
			}
			catch (Throwable e)
			{
			}

			// Background tasks and queues are stopped after the store has been terminated.
			stopBackgroundTasks();
			
			try{
			    // Plug-in repository termination errors are discarded so that the finally block
			    // still runs with nothing pending.
			    RepositoryPluginManager.getManager().terminate();
			}catch (Throwable e)
            {
            }
			
		}
		finally
		{
			// The stop audit message is written even when an earlier step threw, and always
			// reports "Success".
			CMIndications.Audit_Message_FreeFormText("cmCMStopped", new CMException.Parm[] { new CMException.Parm("Build", cmInfo.getVersion()) }, 50000, //$NON-NLS-1$ //$NON-NLS-2$
					"StopService", "ContentManagerService", "", "Success", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			
			// Logging shuts down before the context is removed, and CMhasShutdown_ is set last,
			// which is what finally makes the byte-array ExecuteStaticRequest refuse requests.
			CMIndications.shutdown();
			CMExecutionContext.tearDown();
			ContentManager.PERF_TIMER_IN_CM.stop();
			CMhasShutdown_ = true;
		}

		try
		{
			// Walks up to the root thread group so that threads from every group are listed, not
			// only this thread's group.
			Thread thisThread = Thread.currentThread();
			ThreadGroup baseThreadGroup = thisThread.getThreadGroup();

			while (baseThreadGroup.getParent() != null)
				baseThreadGroup = baseThreadGroup.getParent();

			int nThreads = baseThreadGroup.activeCount();

			Thread th;

			// activeCount is an estimate, so the array gets five times that many slots; 40 active
			// threads give 200 slots for enumerate to fill.
			Thread[] allThreads = new Thread[nThreads * 5];
			baseThreadGroup.enumerate(allThreads);

			if (allThreads.length != 0)
			{
				boolean bHeaderPrinted = false;

				for (int k = 0; k < allThreads.length; k++)
				{
					th = allThreads[k];
					String sThreadName = th.getName();

					// Only threads whose names start with "CRN.CM." are reported, with the header
					// printed once before the first match.
					if (sThreadName.startsWith("CRN.CM.")) //$NON-NLS-1$
					{
						if (!bHeaderPrinted)
						{
							debugOut.println("CM shutdown with active threads:"); //$NON-NLS-1$
							bHeaderPrinted = true;
						}

						debugOut.println("   " + th.getName()); //$NON-NLS-1$
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Picks the connection count for the current demand period and applies it; for example
	 * inPeakDemandPeriod "true" and cmsPeakConnections "20" give 20, while a missing flag reads as
	 * false. A missing or non-numeric count throws NumberFormatException out of this method.
	 */
	public void configure(com.norbevia.pogo.pdk.Configuration configuration)
	{
		boolean inPeakDemandHour = Boolean.valueOf(configuration.getValue(CONFIGURATION_PEAK_FLAG));
		int connections;

		if (inPeakDemandHour)
		{
			connections = Integer.parseInt(configuration.getValue(CONFIGURATION_CMSPEAKCONNECTIONS));
		}
		else
		{
			connections = Integer.parseInt(configuration.getValue(CONFIGURATION_CMSCONNECTIONS));
		}

		ASyncRequestManager asyncReqMan = ASyncRequestManager.getInstance();

		// The pool is resized only when the count differs from its current maximum.
		if (connections != asyncReqMan.getThreadPollMaxThreads())
		{
			asyncReqMan.setThreadPoolMaxThreads(connections);
		}

		// The capacity mediator is told the count on every call, whether or not the pool changed.
		ServiceCapacityMediator.getInstance().notify(new ServiceCapacityConfiguration("contentManagerService", null, connections)); //$NON-NLS-1$

		return;
	}

	/*
	 * This method is capable to handle reconfiguration
	 *
	 * @param configuration the new configuration
	 */
	public void reconfigure(com.norbevia.pogo.pdk.Configuration configuration)
	{

		// Calls arriving before init has started are traced and then ignored.
		CMIndications.CMTrace("cmReconfig"); //$NON-NLS-1$

		if (CMInitCalled_ == false)
		{
			return;
		}

		// The thread pool and capacity are updated first, then the configuration object reloads; a
		// failed reload is logged and the remaining steps still run.
		configure(configuration);

		try
		{
			ConfigurationFactory.getConfig().reconfigure();
		}
		catch (CMException ex)
		{
			CMIndications.logException(ex);
		}
		try
		{
			if (AAA != null)
			{
				// The configuration response element is serialized to an XML string for
				// AAA.Reconfigure; nothing is sent to AAA when there is no element or no provider
				// yet.
				Element el = configuration.getCmResponse();

				if (el != null)
				{
					ByteArrayOutputStream os = new ByteArrayOutputStream();

					XMLWriter domWriter = new XMLWriter(os);
					domWriter.write(el);

					String sRuntimeConfig = os.toString();

					CMExecutionContext currContext = CMExecutionContext.get();
					String additionalInfo = null;
					// The additional information stays null when this thread has no execution
					// context.
					if (currContext != null)
						additionalInfo = currContext.getCAMAdditionalInfo();

					AAA.Reconfigure(sRuntimeConfig, additionalInfo);
				}
			}

			if (ipfclientconfigExists_ == false)
			{
				CMIndications.reconfigure();
			}

			// Subscriptions are reconfigured before advanced settings; an exception from the
			// subscription step skips the advanced settings for this call.
			reconfigureSubscriptions();
			reconfigureAdvancedSettings(configuration);

		}

		catch (AAAException exAAA)
		{
			CMException cmex = new CMException(exAAA, "cmReconfigCAMFailed"); //$NON-NLS-1$
			CMIndications.logException(cmex);
		}

		catch (IOException ioe)
		{
			CMException cmex = new CMException(ioe, "cmReconfigCAMFailed"); //$NON-NLS-1$
			CMIndications.logException(cmex);
		}
		catch (CMException e)
		{
			CMIndications.logException(e);
		}

	}

	/**
	 * Initializes the SubscriptionManager from the resource loader and the store, and returns
	 * false only when that raises a CMException, which is logged.
	 */
	protected boolean initializeSubscriptionManager(int storeDisposition)
	{
		SubscriptionManager manager = SubscriptionManager.getInstance();

		try
		{
			manager.initialize(CMResourceUtils.getResourceLoader(), CMExecutionContext.get().getStore());

			// The search-indexing subscription is enabled for every storeDisposition except 1.
			if (storeDisposition != 1)
			{
				Subscription searchSubscription = manager.getSubscription(SEARCH_SUBSCRIPTION);
				searchSubscription.enable(true);
			}

			return true;
		}
		catch (CMException ex)

		{
			CMIndications.logException(ex);
			return false;
		}
	}

	/**
	 * The external object store subscription is handled first, then the update-policies one;
	 * exceptions from the first skip the second.
	 */
	protected void reconfigureSubscriptions() throws CMStoreNotAvailable, CMStoreUnexpected, CMException
	{
		reconfigureEOSSubscription();
		reconfigureUpdatePoliciesSubscription();
	}

	/**
	 * Adds a freshly parsed externalObjectStore subscription while the external object store is
	 * enabled and removes it otherwise, so repeated calls follow the configuration.
	 */
	protected void reconfigureEOSSubscription() throws CMStoreNotAvailable, CMStoreUnexpected, CMException
	{
		SubscriptionManager manager = SubscriptionManager.getInstance();

		if (config_.isExternalObjectStoreEnabled())
		{
			SubscriptionParser parser = new SubscriptionParser(CMResourceUtils.getResourceLoader(), CMExecutionContext.get().getStore());

			String fileName = "/WEB-INF/cm/subscriptions/externalObjectStore.xml"; //$NON-NLS-1$
			Subscription subscription = parser.parseOneSubscriptionFromDescriptorFile("externalObjectStore", fileName); //$NON-NLS-1$
			subscription.enable(true);
			manager.addSubscription(subscription);
		}
		else
		{
			manager.removeSubscription("externalObjectStore"); //$NON-NLS-1$
		}
	}

	/**
	 * Keeps the updatePolicies subscription present only while the "Audit.Other.CM" log level
	 * 30000 is enabled; it is parsed and added only when missing, and a parse failure becomes an
	 * audit warning rather than an exception.
	 */
	protected void reconfigureUpdatePoliciesSubscription()
	{
		SubscriptionManager manager = SubscriptionManager.getInstance();

		if (CMIndications.logEnabled("Audit.Other.CM", 30000)) //$NON-NLS-1$
		{
			if (manager.getSubscription("updatePolicies") == null) //$NON-NLS-1$
			{
				String fileName = "/WEB-INF/cm/subscriptions/updatePolicies.xml";	//$NON-NLS-1$
				try
				{
					SubscriptionParser parser = new SubscriptionParser(CMResourceUtils.getResourceLoader(), CMExecutionContext.get().getStore());
					Subscription subscription = parser.parseOneSubscriptionFromDescriptorFile("updatePolicies", fileName); //$NON-NLS-1$
					subscription.enable(true);
					manager.addSubscription(subscription);
				}
				catch (Throwable ex)
				{
					CMIndications.Audit_Warning("cmErrParsingSubscriptionDesc", new CMException.Parm[] { new CMException.Parm("Message", ex.getMessage()), //$NON-NLS-1$ //$NON-NLS-2$
							new CMException.Parm("File", fileName) }, "Request"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		else
		{
			manager.removeSubscription("updatePolicies"); //$NON-NLS-1$
		}
	}

	/**
	 * Passes the advanced settings text to AdvancedSettings.update; when the value node is absent
	 * an empty string is passed, and when there is no configuration response nothing is updated.
	 */
	private void reconfigureAdvancedSettings(com.norbevia.pogo.pdk.Configuration configuration)
	{
		try
		{
			String advancedSettings = ""; //$NON-NLS-1$
			Element el = configuration.getCmResponse();
			if (el != null)
			{
				Node node = el.selectSingleNode(advancedSettingsXPath_);
				if (node != null)
				{
					advancedSettings = ((Element) node).getText();
				}
				AdvancedSettings.update(advancedSettings);
			}
		}
		catch (CMException ex)
		{
			CMIndications.logException(ex);
		}
	}

	/**
	 * Used by the static initializers to turn the fault segments into UTF-8 bytes.
	 */
	private static final byte[] s2ba(String s)
	{
		return CMStringUtils.getUTF8BytesFromString(s);
	}

	/**
	 * Starts as English with no country until setServerLocale replaces it.
	 */
	static CMLocalePreference serverLocale_ = new CMLocalePreference(CMLocaleUtils.toString(new Locale("en", ""))); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Records the standalone flag in the shared static field, so the last constructed instance
	 * decides it for all.
	 */
	public CMServlet(boolean isStandalone)
	{
		isStandalone_ = isStandalone;
		if (handlers == null)
		{
			handlers = new RequestHandlerFactory();
		}

		// a standalone start uses the configuration its caller loaded, else the configuration API's
		if (isStandalone_ && ConfigurationFactory.isConfigLoaded())
		{
			config_ = ConfigurationFactory.getConfig();
		}
		else
		{
			ICCLConfiguration cclConfig = ConfigurationFactory.getCCLConfig();
			config_ = ConfigurationFactory.getConfig(cclConfig);
		}

	}

	/**
	 * Replaces the shared server locale for every caller of getServerLocale.
	 */
	public static void setServerLocale(CMLocalePreference in)
	{
		serverLocale_ = in;
	}

	public static CMLocalePreference getServerLocale()
	{
		return serverLocale_;
	}

	/**
	 * Synchronized on the class, so checks are serialized with each other; returns false before
	 * init creates the session and after destroy clears it.
	 */
	public static synchronized boolean CAMisTrusted(byte[] fullSoapRequest) throws CAMCryptoException
	{
		if(CAMtrustedRequestSession_ == null)
		{
			return false;
		}
		return CAMtrustedRequestSession_.isTrusted(fullSoapRequest);
	}

	/**
	 * This method implements an HTTP POST operation.
	 * 
	 * @param request HttpServletRequest instance
	 * @param response HttpServletResponse instance
	 * 
	 * @return: nothing
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response, long startRequestSystemMillis) throws ServletException
	{
		// The thread context is set up first because the finally block needs it to release store
		// locks.
		try
		{
			setupContext();
			// The buffer size must be set before any output, which both the fault and the normal
			// paths write later.
			response.setBufferSize(ResponseBufferSize_);

			// When requests are not accepted the fault is chosen by state: starting and not
			// shutting down gives the "starting" fault, anything else the "start failed" one, so a
			// shutdown during start-up reports "start failed".
			if (RequestsAreAccepted_ == false)
			{
				Responder responder = notOperationalResponder;
				if (CMisShuttingDown_ == false && CMisComingUp_ == true)
				{
					responder = notStartedResponder;
				}
				sendResponse(response, responder);
				return;
			}

			// If CMRoot is specified, use it.
			String sCMRoot = request.getParameter("CMRoot"); //$NON-NLS-1$
			// A non-empty CMRoot parameter changes the root directory on the shared config_, so it
			// affects every later request too.
			if (sCMRoot != null && sCMRoot.length() > 0)
			{
				config_.setCMRootDir(sCMRoot);
			}
			// Each request gets its own RequestManager, while the handler factory and
			// configuration are shared.
			RequestManager manager = new RequestManager(handlers, config_);

			// Pass on start request time to the manager.
			manager.handle(request, response, startRequestSystemMillis);
		}
		catch (Throwable th)
		{
			// Any throwable is printed to debugOut and then wrapped in a ServletException for the
			// container.
			debugOut.println("Catching throwable in doPost: " + th.getMessage());//$NON-NLS-1$
			th.printStackTrace(debugOut);
			throw new ServletException(th);
		}
		finally
		{
			try
			{
				// Locks are released on every exit path; a throwable here is wrapped and thrown
				// from the finally block, replacing any exception already in flight.
				releaseLocks();
			}
			catch (Throwable th)
			{
				debugOut.println("Catching throwable in doPost: " + th.getMessage()); //$NON-NLS-1$
				th.printStackTrace(debugOut);
				throw new ServletException(th);
			}
			tearDownContext();
		}
	}

	/**
	 * Sets up the per instantiation context.
	 */
	private void setupContext()
	{
		//create the threadlocal context for this thread
		CMExecutionContext.setUp();
		// The thread is mapped after the context is created, and tearDownContext undoes the two
		// steps in reverse order.
		CMExecutionContext.mapCurrentThreadContext();
	}

	/**
	 * Tears down the per instantiation context from the thread.
	 */
	private void tearDownContext()
	{
		// Unmaps before tearing down, the reverse of setupContext.
		CMExecutionContext.unmapCurrentThreadContext();
		CMExecutionContext.tearDown();
	}

	/**
	 * Renders the whole fault into memory first so the content length is known, then sends it with
	 * status 500 and an XML content type.
	 */
	private void sendResponse(HttpServletResponse response, Responder responder) throws IOException
	{
		OutputStream sos = null;
		try
		{
			sos = response.getOutputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStreamWriter ow = new OutputStreamWriter(baos, "UTF-8"); //$NON-NLS-1$
			PrintWriter pw = new PrintWriter(ow);
			// The PrintWriter wraps the same byte buffer the responder writes raw segments to, so
			// text and bytes end up in one ordered stream.
			responder.writeResponse(pw, baos);

			response.setContentType("text/xml; charset=utf-8"); //$NON-NLS-1$
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //500
			byte[] bArray = baos.toByteArray();
			response.setContentLength(bArray.length);
			sos.write(bArray);
			sos.flush();
		}
		catch (IOException ex)
		{
			// If the output stream cannot be obtained or written, a plain 500 error with the
			// responder's message is sent instead.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, responder.getIOExceptionMessage());
		}
	}

	/**
	 * Releases any locks on the current thread.
	 * @throws CMException
	 * 
	 */
	private void releaseLocks() throws CMException
	{
		// Locks are released only when the store is initialized; getStore can itself throw a
		// CMException, which doPost wraps.
		CMExecutionContext ctx = CMExecutionContext.get();

		CMStore store = ctx.getStore();
		if (store.isInitialized())
		{
			ICMLockManager lockManager = store.getLockManager();
			lockManager.releaseLocks();
		}
	}

	/**
	 * Get the filename, stripping its extension.
	 */
	private static String getName(String filename)
	{
		// Strips the text from the last dot onward: "CMCreateScript.xml" gives "CMCreateScript",
		// "a.b.xml" gives "a.b", and a name without a dot is returned unchanged.
		int period = filename.lastIndexOf('.');

		if (period < 0)
		{
			return filename;
		}

		return filename.substring(0, period);
	}

	/**
	 * Get the filename extension, including the '.'
	 */
	private static String getExtension(String filename)
	{
		// Returns the last extension with its dot, ".xml" for "a.b.xml", or an empty string when
		// there is no dot.
		int period = filename.lastIndexOf('.');

		if (period < 0)
		{
			return ""; //$NON-NLS-1$
		}

		return '.' + filename.substring(period + 1);
	}

	/**
	 * executeInitScript.
	 * 
	 * This method is used to execute a named initialization .xml script resource by the CM at Startup.
	 * The results are written to a file in the logs folder. If the script fails, an exception is thrown
	 * to the caller, who has the option of catching it as an indication to stop starting CM.
	 */
	public static void executeInitScript(String resourceName, InputStream inStream) throws CMException
	{
		// The results file is named after the script, so "CMCreateScript.xml" writes
		// "CMCreateScript_results.xml" in the logs folder, overwriting an earlier run.
		String resultsFilename = getName(resourceName) + "_results" + getExtension(resourceName); //$NON-NLS-1$

		File outFile = new File(logsDir_, resultsFilename);

		CMIndications.CMTrace("cmExecuteCreateScript", new CMException.Parm("Resource", resourceName)); //$NON-NLS-1$ //$NON-NLS-2$

		CMIndications.CMTrace("cmExecuteCreateScriptResults", new CMException.Parm("Filename", outFile.getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$

		FileOutputStream outWriter = null;

		try
		{
			outWriter = new FileOutputStream(outFile);
			RequestManager manager = new RequestManager(handlers, config_);

			manager.handleStaticRequest(inStream, outWriter);

			// A faulted run throws only when the manager also reports no success; a faulted but
			// successful run is only traced.
			if (manager.faulted())
			{
				if (!manager.successful())
				{
					throw new CMConfigurationException("cmBadCreateScript", new CMException.Parm[] { //$NON-NLS-1$
							new CMException.Parm("Script", resourceName), new CMException.Parm("File", outFile.getAbsolutePath()) }); //$NON-NLS-1$ //$NON-NLS-2$
				}

				CMIndications.CMTrace("cmBadCreateScript", new CMException.Parm("Script", resourceName), new CMException.Parm("File", outFile.getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		catch (IOException e)
		{
			// An IOException from opening the results file or handling the script becomes a
			// configuration exception for the caller.
			throw new CMConfigurationException(e, "cmBadInitScript"); //$NON-NLS-1$
		}
		finally
		{
			// Both streams are closed on every exit, so this method owns inStream once it is
			// called.
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outWriter);
		}
	}

	/**
	 * This method is used to execute an initialization resource by the CM at Startup.
	 * A relative script name is loaded from the /WEB-INF/cm/ resources, an absolute one
	 * from the file system.
	 * @throws CMException
	 */
	public static void executeInitScript(String scriptName) throws CMException
	{
		// A relative name is read from the /WEB-INF/cm/ resources, for example
		// "initialContent/x.xml" from "/WEB-INF/cm/initialContent/x.xml"; an absolute name is read
		// from disk only when the file exists.
		File scriptFile = new File(scriptName);
		InputStream scriptInputStream = null;

		if (!scriptFile.isAbsolute())
		{
			CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
			scriptInputStream = resourceLoader.getResourceInputStream("/WEB-INF/cm/" + scriptName); //$NON-NLS-1$
		}
		else if (scriptFile.exists())
		{
			try
			{
				scriptInputStream = new FileInputStream(scriptFile);
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				//handled in the null check below
			}
		}

		// A missing resource, a missing file or a file that cannot be opened all end here as
		// "cmNoConfigScript".
		if (scriptInputStream == null)
		{
			throw new CMConfigurationException("cmNoConfigScript", new CMException.Parm("Resource", scriptFile.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Only the last path element names the results file, so "initialContent/x.xml" writes
		// "x_results.xml".
		executeInitScript(scriptFile.getName(), scriptInputStream);
	}

	private void initializeMaintenanceThread()
	{
		// Each task is added in its own try block so one failing task does not keep the others
		// out, and the thread starts even if none was added.
		maintenanceThread_ = new CMMaintenanceThread();

		try
		{
			CMMaintenanceTaskDeleteOldSessions deleteTask = new CMMaintenanceTaskDeleteOldSessions();
			maintenanceThread_.addTask("CRN.CM.DeleteOldSessions", deleteTask); //$NON-NLS-1$
		}
		catch (CMException ex)
		{
			CMIndications.logException(new CMException(ex, "cmErrCleanSessions")); //$NON-NLS-1$
		}

		try
		{
			CMMaintenanceTaskUpdateDeploymentStatus updateDeployStatusTask = new CMMaintenanceTaskUpdateDeploymentStatus();
			maintenanceThread_.addTask("CRN.CM.UpdateDeploymentStatus", updateDeployStatusTask); //$NON-NLS-1$
		}
		catch (Exception ex)
		{
			CMIndications.logException(new CMException(ex, "cmFailedUpdateDeployStatus")); //$NON-NLS-1$
		}

		try
		{
			CMMaintenanceTaskCleanDeletedObjects cleanDeletedObjectsTask = new CMMaintenanceTaskCleanDeletedObjects();
			maintenanceThread_.addTask("CRN.CM.CleanDeletedObjects", cleanDeletedObjectsTask); //$NON-NLS-1$
		}
		catch (Exception ex)
		{
			CMIndications.logException(new CMException(ex, "cmFailedUpdateDeployStatus")); //$NON-NLS-1$
		}

		// Started after all tasks are registered.
		maintenanceThread_.start();
	}

	/**
	 * Returns the default for null, empty or unparsable input: "15" gives 15, "" and "abc" give
	 * the default.
	 */
	public static int parseIntParam(String parmValue, int defaultValue)
	{
		try
		{
			if (parmValue == null || parmValue.length() <= 0)
				return defaultValue;
			return Integer.parseInt(parmValue);
		}
		catch (Throwable e)
		{
			// if anything goes wrong just take the default.
		}
		return defaultValue;
	}

	/**
	 * Only null or empty input yields the default; Boolean.valueOf does not throw, so "yes" gives
	 * false rather than the default.
	 */
	public static boolean parseBoolParam(String parmValue, boolean defaultValue)
	{
		try
		{
			if (parmValue == null || parmValue.length() <= 0)
				return defaultValue;
			return Boolean.valueOf(parmValue);
		}
		catch (Throwable e)
		{
			// if anything goes wrong just take the default.
		}
		return defaultValue;
	}

	/**
	 * This method is used to do any first time initialization. This method is called by the
	 * servlet container after the constructor is called.
	 */

	public void init()
	{
		// This flag is reset in the outer finally, so it also goes false when init returns early.
		CMisComingUp_ = true;

		CMInitCalled_ = true;
		PerfMonitor.enableCategory("com.norbevia.cm.server"); //$NON-NLS-1$
		PerfMonitor.setBaseEntry(ContentManager.PERF_TIMER_IN_CM.getMeasure());

		try
		{
			// Both locales come from the configured server locale; WebPageLocale_ must be set
			// before TimeStartedString_ is recomputed below.
			DefaultLocale_ = ConfigurationFactory.getConfig().getServerLocale().toLocale();
			WebPageLocale_ = DefaultLocale_;

			// Update the initialization time
			TimeStartedString_ = getCurrentWebPageTimeString();

			// Set Initialization specific defaults.
			CMExecutionContext.setUp();
			CMExecutionContext ctx = CMExecutionContext.get();
			ctx.setIPFCategory("Audit.CM"); //$NON-NLS-1$
			ctx.setIPFOperation("StartService"); //$NON-NLS-1$
			ctx.setRequestContext("Initialization_REQ"); //$NON-NLS-1$
			ctx.setSessionContext("Initialization_SESS"); //$NON-NLS-1$

			// Logging is reconfigured before anything else is logged under the initialization
			// context set just above.
			CMIndications.reconfigure();

			PrintProps();

			try
			{
				CMExternalUtils.initialize();
			}
			catch (Throwable e)
			{
				// Without the native library the perf timers take their ticks from the JVM's nanosecond timer.
				CMExternalUtils.setTickerImpl(new CMExternalUtils.Ticker()
				{
					public long getTicks() { return System.nanoTime(); }
					public long getTicksPerSec() { return 1000000000L; }
				});
				// Calibration runs after the fallback ticker is installed, so the perf timers
				// measure with nanoTime at 1,000,000,000 ticks per second.
				CMExternalUtils.calibrate();
			}

			// The perf timer starts only after the ticker is settled and is stopped in the outer
			// finally.
			ContentManager.PERF_TIMER_IN_CM.start();
			ConfigurationFactory.getConfig();

			String homeDir = null;

			rootDir_ = new File("."); //$NON-NLS-1$
			//get the absolute path instead "."
			rootDir_ = rootDir_.getAbsoluteFile();
			// With the working directory /opt/app/bin, the absolute file is /opt/app/bin/. and its
			// parent is /opt/app/bin, so rootDir_ is the working directory itself.
			rootDir_ = rootDir_.getParentFile();

			if (isStandalone_)
			{
				// A standalone start needs the cm.home system property; without it the failure is
				// logged and init returns with requests still rejected.
				homeDir = System.getProperty("cm.home"); //$NON-NLS-1$

				if (homeDir == null)
				{
					CMException cmex = new CMException("cmErrCMHome", new CMException.Parm("Folder", homeDir)); //$NON-NLS-1$ //$NON-NLS-2$
					CMIndications.logException(cmex);
					return;
				}
			}

			try
			{
				IConfiguration config = ConfigurationFactory.getConfig();
				String folder = config.resolveEffectivePath("../logs"); //$NON-NLS-1$

				logsDir_ = new File(folder);

				// A missing logs folder ends init, since init scripts and the upgrade log write
				// there.
				if (!logsDir_.exists())
				{
					CMException cmex = new CMException("cmMissingLogsFolder", new CMException.Parm("Path", logsDir_.getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$
					CMIndications.logException(cmex);
					return;
				}

				folder = config.resolveEffectivePath("../configuration"); //$NON-NLS-1$

				File ipfclientconfig = new File(config.getConfigurationDirectory(), "ipfclientconfig.xml"); //$NON-NLS-1$

				// Recorded so later reconfigure calls can skip reloading logging.
				ipfclientconfigExists_ = ipfclientconfig.exists();
				// An unknown edition throws a configuration exception, which is logged below while
				// start-up continues.
				detectEdition();
			}
			catch (CMConfigurationException ex)
			{
				CMIndications.logException(new CMException(ex, "cmErrConfig")); //$NON-NLS-1$
			}

			try
			{

				// When looking up a known message returns null or just its own key, the message
				// property files are missing, so a fatal message is written and init returns.
				if (CMError.getUseResources())
				{
					String msg = CMError.getMessage("cmNoRequestHandlerSys", null, null); //$NON-NLS-1$
					if (msg == null || "cmNoRequestHandlerSys".equals(msg)) //$NON-NLS-1$
					{
						String fatalError = new String("***** FATAL ERROR *****"); //$NON-NLS-1$
						String theError = new String("***** CM-SYS-5001 Content Manager is unable to start because its message files named cmmsgs_*.properties could not be found in the folder /WEB-INF/classes/."); //$NON-NLS-1$
						CMIndications.Audit_Message(fatalError);
						CMIndications.Audit_Message(theError);

						debugOut.println(fatalError);
						debugOut.println(theError);
						return;
					}
				}

				AdvancedSettings.initialize();

				// Make sure the ASyncRequestManager is instantiated early in CM's start.
				ASyncRequestManager.getInstance();

				// Check for the installation of plug-in components
				try
				{
					CMIndications.Audit_Message_FreeFormText("cmInitializePluginMgr", null, 20000, "StartService", //$NON-NLS-1$ //$NON-NLS-2$
							"ContentManagerService", "", "Info", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// Plug-in manager failures are logged and start-up continues without it.
					CMPluginManager.getInstance().initialize(ConfigurationFactory.getCCLConfig());
				}
				catch (Throwable e)
				{
					CMIndications.logException(new CMException(e, "cmErrPluginMgrInit")); //$NON-NLS-1$
				}

				// Built before the CAM factory; the store's lock-independent step later
				// initializes it.
				AAA = initializeAAAInterface();

				try
				{
					// A failure creating the factory or its sessions is logged and start-up
					// continues, leaving CAMisTrusted false and no cipher for temporary files.
					CAMFactory_ = new CAMFactory();
					String initString = new String("<initializeDocument><serviceID>CM</serviceID></initializeDocument>"); //$NON-NLS-1$
					byte[] baInit = initString.getBytes();

					CAMFactory_.initialize(baInit);
					CAMtrustedRequestSession_ = CAMFactory_.createTrustedSession();
					CAMgenericTrustedSession_ = CAMFactory_.createGenericTrustedSession();
				}
				catch (CAMCryptoException camCex)
				{
					CMIndications.logException(new CMException(camCex, "cmInitCAMFactoryFailed")); //$NON-NLS-1$
				}
				catch (Exception ex)
				{
					CMIndications.logException(new CMException(ex, "cmInitCAMFactoryFailed")); //$NON-NLS-1$
				}

				// An unusable temporary folder ends init with requests rejected.
				if (!initializeTemporaryFileDirectory())
				{
					//if not successful - return
					return;
				}

				IConfiguration cmConf = ConfigurationFactory.getConfig();

				// Initialize some global CM parameters from ccl.
				maxUnexpectedErrorCount_ = parseIntParam(cmConf.getInternalProp("CMMaxUnexpectedErrors"), 0); //$NON-NLS-1$
				maxRequestIdleTime_ = parseIntParam(cmConf.getInternalProp("CMRequestMaxIdleTime"), 0); //$NON-NLS-1$
				maxDebugPingCount_ = parseIntParam(cmConf.getInternalProp("CMDebugMaxPings"), 0); //$NON-NLS-1$

				// A self-started CM is audited as a warning with its recorded reason.
				if (ContentManager.startedSelf_ == true)
				{

					CMIndications.Audit_Message_FreeFormText("cmStartingSelf", new CMException.Parm[] { new CMException.Parm("Reason", ContentManager.startedSelfReason_) }, //$NON-NLS-1$ //$NON-NLS-2$
							50000, "StartService", "ContentManagerService", "", "Warning", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}

				CMIndications.CMTrace("cmStarting"); //$NON-NLS-1$

				if (isStandalone_)
				{
					CMIndications.CMTrace("cmCMHomeIs", new CMException.Parm("Folder", homeDir)); //$NON-NLS-1$ //$NON-NLS-2$
				}

				File fCurrDir = new File("."); //$NON-NLS-1$
				String sCurrDir = fCurrDir.getAbsolutePath();

				CMIndications.CMTrace("cmCurrentDir", new CMException.Parm("Folder", sCurrDir)); //$NON-NLS-1$ //$NON-NLS-2$

				CMIndications.CMTrace("cmInitReqManager"); //$NON-NLS-1$

				try
				{
					// The request manager must initialize before any store or script work; a
					// failure ends init.
					RequestManager.Initialize();
				}
				catch (Exception e)
				{
					CMIndications.logException(new CMException(e, "cmErrInitReqMan")); //$NON-NLS-1$
					return;
				}

				String cmURL = null;

				// Without a configured database, only the missing parameters are traced and no
				// store mode is ever entered, so requests stay rejected.
				if (config_.databaseIsConfigured())
				{
					// Encrypt the database credentials.
					config_.encryptDatabaseProperty("user"); //$NON-NLS-1$
					config_.encryptDatabaseProperty("password"); //$NON-NLS-1$

					prepareExternalObjectStoreConnection();
					// The sync thread and store mode are only set up after AAA, the connection
					// pool and the lock-independent store step all succeeded.
					boolean bInitCSSuccessful = initializeContentStoreContentIndependentBeforeLock();

					if (bInitCSSuccessful)
					{
						cmURL = config_.getNorbeviaProp("externalDispatcher"); //$NON-NLS-1$
						syncThread_ = new MultipleCMsSyncThread(this, cmURL);

						// The mode is read before the thread starts and decides whether this
						// start-up runs the active or the standby initializer.
						int mode = syncThread_.getMode();
						syncThread_.start();

						if (mode == MultipleCMsSyncThread.SYNC_MODE_ACTIVE)
							initializeContentStoreForActive(false);
						else
							initializeContentStoreForStandby(true, false);

						// clearError returns and resets the recorded error; any error, such as the
						// recoverable one from a failed store or the unrecoverable one set in
						// completeInitialization, stops the sync thread.
						if (clearError() != ERROR_CLEAR)
							syncThread_.terminate();

                        // MBeans are registered only when CM was neither self-started nor
                        // standalone.
                        if ((ContentManager.startedSelf_ == false)&&(ContentManager.isStandalone_ == false)) // registerMBeans for Deployment CM's
                        {
                            MBeanRegister.registerMBeans();
                        }

                        // The audit access filters are loaded from the store's object classes on
                        // this thread's context.
                        CMIndications.loadAuditAccessFilters(ctx.getStore().getObjectClasses());
					}
				}
				else
				{
					List<DatabaseConfigInfo> missingInfo = config_.getDatabaseConfigInfo();

					// Each missing database parameter is traced with its name and value before the
					// overall failure is logged.
					for (int i = 0; i < missingInfo.size(); i++)
					{
						DatabaseConfigInfo dbCInfo = missingInfo.get(i);

						CMIndications.CMTrace("cmConfigureDBParameter", new CMException.Parm("Name", dbCInfo.name_), //$NON-NLS-1$ //$NON-NLS-2$
								new CMException.Parm("Value", dbCInfo.value_)); //$NON-NLS-1$
					}

					CMIndications.logException(new CMException("cmDatabaseNotConfigured")); //$NON-NLS-1$
					CMIndications.CMTrace("cmNotConfigured"); //$NON-NLS-1$
				}

				String sResponseBufferSize = config_.getInternalProp("CMResponseBufferSize"); //$NON-NLS-1$

				if (sResponseBufferSize != null)
				{
					// A non-numeric value throws NumberFormatException, which the catch below logs
					// as "cmStartFailed".
					ResponseBufferSize_ = Integer.parseInt(sResponseBufferSize);
				}
			}
			catch (Exception ex)
			{
				// Exceptions and other throwables from start-up are logged with the build version;
				// init itself does not throw.
				CMIndications.logException(new CMException(ex, "cmStartFailed", new CMException.Parm[] { new CMException.Parm("Build", cmInfo.getVersion()) })); //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch (Throwable t)
			{
				CMIndications.logException(new CMException(t, "cmStartFailed", new CMException.Parm("Build", cmInfo.getVersion()))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			finally
			{
				// Removes the context set up for initialization once the start-up body has
				// finished.
				CMExecutionContext.tearDown();
			}
		}
		catch (Exception ex)
		{
			CMIndications.logException(new CMException(ex, "cmStartFailed", new CMException.Parm[] { new CMException.Parm("Build", cmInfo.getVersion()) })); //$NON-NLS-1$ //$NON-NLS-2$
		}

		finally
		{
			CMisComingUp_ = false;
			ContentManager.PERF_TIMER_IN_CM.stop();
		}
	}

	/**
	 * Initialize an interface that can be used by users of the AAA module to
	 * communicate with the AAA Java interface (AAAProvider).
	 */
	private AAAProvider initializeAAAInterface()
	{
		// Calls pass through the notification proxy, then the counting proxy, then
		// AAAProvider_CAM, which wraps the AAA_Interface object the factory creates.
		CMFactory aaaFactory = createFactoryForAAA();
		AAAProvider cam = new AAAProvider_CAM((AAA_Interface)aaaFactory.newInstance());
		AAAProvider instrumentedAAA = new AAACounterProxy(cam);
		return new AAANotificationProxy(instrumentedAAA);
	}

	/**
	 * Create the factory for the com.norbevia.CAM.AAA_Interface class.
	 */
	private CMFactory createFactoryForAAA()
	{
		// The factory gets two locators, a system property and an aaa.properties file found
		// through the context class loader, registered in that order, and falls back to the class
		// name given here.
		String fallbackValue = "com.norbevia.CAM.AAA"; //$NON-NLS-1$
		CMFactory factory = new CMFactory(fallbackValue);
		String filename = "aaa.properties"; //$NON-NLS-1$
		String property = "com.norbevia.CAM.AAA_Interface"; //$NON-NLS-1$

		factory.addLocator(new CMFactorySystemPropLocator("com.norbevia.CAM.AAA_Interface")); //$NON-NLS-1$
		factory.addLocator(new CMFactoryContextClassLoaderLocator("aaa.properties", "com.norbevia.CAM.AAA_Interface")); //$NON-NLS-1$ //$NON-NLS-2$

		return factory;
	}

	private void completeInitialization()
	{

		// Requests are accepted only when the initializer left CM running or in standby;
		// NOT_RUNNING keeps them rejected.
		if (CMRunningMode_ == RUNNING || CMRunningMode_ == STAND_BY_MODE)
		{
			RequestsAreAccepted_ = true;
		}

		// A CM that was not self-started and is running tells the internal dispatcher that it is
		// active, within the configured send timeout; failures are logged and do not change the
		// mode.
		if (ContentManager.startedSelf_ == false && CMRunningMode_ == RUNNING)
		{
			String dispURI = config_.getNorbeviaProp("internalDispatcher"); //$NON-NLS-1$
			String cmURI = CMDbStoreMultipleCMsUtil.getInstance().getRunningContentStoreName();
			if (dispURI != null && cmURI != null)
			{
				try
				{
					CMConnector cmConnector = CMConnector.getConnector(dispURI);
					cmConnector.setTimeoutInMilliseconds((int) AdvancedSettings.SENDREQUESTTIME);
					cmConnector.CMIsActivetNotify(cmURI);
				}
				catch (CMResponseTimeoutException ex)
				{
					CMIndications.logException(ex);
				}
				catch (CMException ex)
				{
					CMIndications.logException(new CMException(ex, "cmCannotNotifyCMActive", new CMException.Parm[] { new CMException.Parm("Path", dispURI) })); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		if (ContentManager.startedSelf_ == false)
		{
			ContentManager.reportRunningStatus();
		}

		//send an auditMessage to note that cm failed start (if so)
		if (CMRunningMode_ == NOT_RUNNING)
		{
			// An error already recorded, such as a recoverable store error, is kept; the
			// unrecoverable code is set only when none was recorded.
			if (getError() == ERROR_CLEAR)
				setError(ERROR_INIT_UNRECOVERABLE);

			CMIndications.Audit_Message_FreeFormText("cmStartFailed", new CMException.Parm[] { new CMException.Parm("Build", cmInfo.getVersion()) }, 50000, //$NON-NLS-1$ //$NON-NLS-2$
					"StartService", "ContentManagerService", "", "Failure", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		// Requests a garbage collection after every initializer run, successful or not.
		System.gc();
	}

	private void prepareExternalObjectStoreConnection() throws CMException
	{
		// The provider is initialized with the external dispatcher URL before the configuration is
		// registered with it.
		String dispatcherURL = config_.getNorbeviaProp("externalDispatcher"); //$NON-NLS-1$

		ExternalObjectStoreConnectionProvider provider = ExternalObjectStoreConnectionProvider.getInstance();
		provider.initialize(dispatcherURL);

		provider.register(config_);
	}

	/**
	 * Runs AAA initialization (when AAA use is on), the connection pool and the store's
	 * lock-independent set-up, returning false on the first failure; the store is fetched even
	 * after an AAA failure, but the pool and store steps are then skipped.
	 */
	public boolean initializeContentStoreContentIndependentBeforeLock()
	{
		boolean bInitSuccess = true;

		if (RequestManager.doUseAccMan())
		{
			try
			{
				CMIndications.CMTrace("cmInitAAA"); //$NON-NLS-1$

				// The result of Initialize is checked with Succeeded; a failed result marks the
				// step failed without logging an exception.
				if (!AAA.Succeeded(AAA.Initialize(getAccManInitializeDocument(), null, CMExecutionContext.get().getCAMAdditionalInfo())))
				{
					bInitSuccess = false;
				}
			}
			catch (AAAException ae)
			{
				CMIndications.logException(new CMException(ae, "cmErrAccManInit")); //$NON-NLS-1$
				bInitSuccess = false;
			}
		}
		else
		{
			CMIndications.CMTrace("cmNoAccManUse"); //$NON-NLS-1$
		}

		// Traced when AAA is used but policy checks are off.
		if (RequestManager.doUseAccMan() && !RequestManager.doCheckPolicies())
			CMIndications.CMTrace("cmNoAuthPolicies"); //$NON-NLS-1$

		CMIndications.CMTrace("cmInitCS"); //$NON-NLS-1$
		CMExecutionContext ctx = CMExecutionContext.get();
		CMStore store = null;

		try
		{
			store = ctx.getStore();
		}
		catch (CMException e)
		{
			CMException cmex = new CMException(e, "cmErrExeInit"); //$NON-NLS-1$
			CMIndications.logException(cmex);
			bInitSuccess = false;
		}

		// initialize the connection pool.
		if (bInitSuccess)
		{
			try
			{
				ConnectionPool.getInstance().initialize();
			}
			catch (CAMCryptoException ex4)
			{
				CMException cmex = new CMException(ex4, "cmErrInitializingSession"); //$NON-NLS-1$
				CMIndications.logException(cmex);
				bInitSuccess = false;
			}
		}

		if (bInitSuccess)
		{
			try
			{
				// The three catch blocks log the same code; a CMConfigurationException is caught
				// first only because it is the most specific.
				store.initializeContentIndependentBeforeLock();
			}
			catch (CMConfigurationException e)
			{
				CMIndications.logException(new CMException(e, "cmErrInitContentStore")); //$NON-NLS-1$
				bInitSuccess = false;
			}
			catch (CMException ex3)
			{
				CMIndications.logException(new CMException(ex3, "cmErrInitContentStore")); //$NON-NLS-1$
				bInitSuccess = false;
			}
			catch (Exception e)
			{
				CMIndications.logException(new CMException(e, "cmErrInitContentStore")); //$NON-NLS-1$
				bInitSuccess = false;
			}
		}

		return bInitSuccess;
	}

	/**
	 * Wakes every registered waiter; each notify happens while holding that Thread object's
	 * monitor, which is required, so waiters must wait on their own Thread object.
	 */
	private void notifyRunningStateChanged()
	{
		synchronized (sleepingThreads_)
		{
			for (Thread thread : sleepingThreads_.values())
			{
				if (thread != null)
				{
					synchronized (thread)
					{
						thread.notify();
					}
				}
			}
		}
	}
	
	/**
	 * Entries are keyed by hash code, so adding the same thread twice keeps one entry, and removal
	 * uses the same key.
	 */
	public static void addSleepingThread(Thread thread)
	{
		synchronized (sleepingThreads_)
		{
			sleepingThreads_.put(new Integer(thread.hashCode()), thread);
		}
	}

	public static void removeSleepingThread(Thread thread)
	{ 
		synchronized (sleepingThreads_)
		{
			sleepingThreads_.remove(new Integer(thread.hashCode()));
		}
	}

	/*
	 * This method is used to do any first time initialization in case this CM.war started
	 * in Active mode. 
	 */
	public void initializeContentStoreForActive(boolean suspended)
	{
		// Labels the current context for start-up logging; when the sync thread calls this later,
		// the labels replace those of its own context.
		CMExecutionContext ctx = CMExecutionContext.get();
		ctx.setIPFCategory("Audit.CM"); //$NON-NLS-1$
		ctx.setIPFOperation("StartService"); //$NON-NLS-1$
		ctx.setRequestContext("Initialization_REQ"); //$NON-NLS-1$
		ctx.setSessionContext("Initialization_SESS"); //$NON-NLS-1$

		boolean bInitSuccess = true;
		// Stays 0 unless initializeContentDependent returns a value; 1 enables the creation
		// scripts and initial content below, and 3 skips the data upgrade.
		int storeDisposition = 0;
		CMStore store = null;
		CMIndications.CMTrace("cmInitCS"); //$NON-NLS-1$

		try
		{
			try
			{
				store = ctx.getStore();
			}
			catch (CMException e)
			{
				CMException cmex = new CMException(e, "cmErrExeInit"); //$NON-NLS-1$
				CMIndications.logException(cmex);
				bInitSuccess = false;
			}

			if (bInitSuccess)
			{
				try
				{
					// When the standby-readers prototype is on, the content-dependent part is
					// deinitialized first so it can be initialized again in active form.
					if (AdvancedSettings.PROTOTYPE_ENABLESTANDBYREADERS == true)
						store.deinitializeContentDependent();

					storeDisposition = store.initializeContentDependent(false, syncThread_);
				}
				catch (CMConfigurationException e)
				{
					CMIndications.logException(new CMException(e, "cmErrInitContentStore")); //$NON-NLS-1$
					bInitSuccess = false;
				}				
				catch (CMStoreException ex)
				{
					CMIndications.logException(new CMException(ex, "cmErrInitContentStore")); //$NON-NLS-1$
					bInitSuccess = false;

					// Store errors other than content errors also record a recoverable error,
					// which makes init stop the sync thread through clearError.
					if (!(ex instanceof CMStoreContentException))
						setError(ERROR_INIT_RECOVERABLE);
				}
				catch (CMException ex3)
				{
					CMException toLog;

					// The invalid tenant containment error is logged as it is, without a stack
					// trace or cause, instead of being wrapped.
					if (ex3.getCode().equals("cmInvalidTenantContainmentOnStartup")) //$NON-NLS-1$
					{
						toLog = ex3;
						toLog.setAddStackTrace(false);
						toLog.setAddCauseToMessage(false);
					}
					else
					{
						toLog = new CMException(ex3, "cmErrInitContentStore"); //$NON-NLS-1$
					}

					CMIndications.logException(toLog);
					bInitSuccess = false;
				}
				catch (Exception e)
				{
					CMIndications.logException(new CMException(e, "cmErrInitContentStore")); //$NON-NLS-1$
					bInitSuccess = false;
				}
			}

			ctx = CMExecutionContext.get(); // Refresh the context
			try
			{
				store = ctx.getStore(); // Refresh the store from the context
			}
			catch (CMException e)
			{
				CMException cmex = new CMException(e, "cmErrExeInit"); //$NON-NLS-1$
				CMIndications.logException(cmex);
				bInitSuccess = false;
			}

			if (bInitSuccess)
			{
				// Capabilities and trusted services come from cmMetadata.xml on the refreshed
				// store's context.
				bInitSuccess = initCapabilitiesAndTrustedServices();
			}

			boolean reloadBaseObjectNames = false;
			
			// For example a pre-upgrade version of 0.6 runs the base-objects script and 0.7 does
			// not; a failure is only logged and does not clear bInitSuccess.
			if (bInitSuccess && (storeDisposition == 1 || CMDbStoreFactory.versionBeforeUpgrade_ <= 0.65f))
			{
				try
				{
					executeInitScript(CREATEBASEOBJECTSSCRIPT);
				}
				catch (CMException ex3)
				{
					CMException cmex = new CMException(ex3, "cmErrCreateBaseObj"); //$NON-NLS-1$
					CMIndications.logException(cmex);
				}
			}

			if (bInitSuccess)
			{
				//sync with directory store / external name store
				try
				{
					// Fetching the ID syncs with the directory store; a failure stops start-up.
					store.getDirectoryStoreID();
				}
				catch (CMException e)
				{
					CMIndications.logException(e);
					bInitSuccess = false;
				}
			}
			
			if (bInitSuccess)
			{
				// The namespace manager runs only if the subscriptions initialized; isStandby
				// still reports the mode held before this method sets RUNNING, true when switching
				// over from standby.
				bInitSuccess = initializeSubscriptionManager(storeDisposition) && namespaceManager.initialize(store, isStandby());
			}

			if (bInitSuccess
					&& (storeDisposition == 1
							|| CMDbStoreFactory.versionBeforeUpgrade_ <= 0.65f
						)
				)
			{
				try
				{
					// Unlike the base-objects script, a failure of the creation script fails
					// start-up.
					executeInitScript(CREATESCRIPT);
				}
				catch (CMException ex3)
				{
					CMException cmex = new CMException(ex3, "cmErrExeInit"); //$NON-NLS-1$
					CMIndications.logException(cmex);
					bInitSuccess = false;
				}
			}

			if (bInitSuccess && storeDisposition == 1)
			{
				try
				{
					CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
					// Every resource in the initialContent folder is run in listed order when
					// storeDisposition is 1; the first failure stops the loop and fails start-up.
					String[] initScripts = resourceLoader.listResourceNames("/WEB-INF/cm/initialContent/"); //$NON-NLS-1$

					for (int i = 0; i < initScripts.length; i++)
					{
						executeInitScript("initialContent/" + initScripts[i]); //$NON-NLS-1$
					}
				}
				catch (Exception e)
				{
					CMException cmex = new CMException(e, "cmErrExeInit"); //$NON-NLS-1$
					CMIndications.logException(cmex);
					bInitSuccess = false;
				}
			}

			if (bInitSuccess)
			{
				try
				{
					// Copies the user account template for "::Anonymous"; any failure fails
					// start-up.
					store.copyUserAccountTemplate("::Anonymous", null); //$NON-NLS-1$
				}
				catch (Exception ex)
				{
					CMException cmex = new CMException(ex, "cmErrCreateBaseObj"); //$NON-NLS-1$
					CMIndications.logException(cmex);
					bInitSuccess = false;
				}
			}

			// Run the deferred initialization actions of the upgrade scripts
			if (bInitSuccess)
			{
				CMDbConnection dbcon = null;
				try
				{
					// Each connection taken from the factory is released in the finally block,
					// even when the deferred actions fail.
					dbcon = CMDbStoreFactory.getConnection();

					CMDeferredInitActionUtils.executeDeferredInitActions(dbcon, "CMUPGRADESCRIPT"); //$NON-NLS-1$

				}
				catch (CMException ex)
				{
					CMException cmex = new CMException(ex, "cmErrExeInit"); //$NON-NLS-1$
					CMIndications.logException(cmex);
					bInitSuccess = false;
				}
				finally
				{
					if (dbcon != null)
					{
						CMDbStoreFactory.releaseConnection(dbcon);
					}
				}
			}

			// Populate fixed user capabilities and default user policies sets.
			if (bInitSuccess)
			{
				CMDbConnection dbcon = null;
				try
				{
					dbcon = CMDbStoreFactory.getConnection();

					// Populates the capability policies before enabling all subscriptions and
					// reapplying the configured ones, in one connection scope.
					CMUserCapabilityPoliciesHandler.populateUserCapabilityPoliciesSet(dbcon);
					SubscriptionManager.getInstance().enableAllSubscritions(true);
					reconfigureSubscriptions();
				}
				catch (CMException ex)
				{
					CMIndications.logException(ex);
					bInitSuccess = false;
				}
				finally
				{
					if (dbcon != null)
					{
						CMDbStoreFactory.releaseConnection(dbcon);
					}
				}
			}


			// A failed check for a major upgrade counts as none, and an upgrade failure is only
			// audited as a warning, so neither affects bInitSuccess.
			if (bInitSuccess && storeDisposition != 3)
			{
				boolean requireMajorUpgrade = false;
				try
				{
					requireMajorUpgrade = CMDbStoreFactory.dbMajorUpgradeRequired();
				}
				catch (Throwable ex)
				{
					CMIndications.logException(ex);
				}
				CMDataUpgradeManager dataUpgradeMgr = new CMDataUpgradeManager();
				try
				{
					if (requireMajorUpgrade)
					{
						CMIndications.Audit_Message_FreeFormText("cmContentUpgradeStart", null, 50000, "Upgrade", //$NON-NLS-1$ //$NON-NLS-2$
								"ContentManagerService", "", "Info", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					dataUpgradeMgr.upgradeData(storeDisposition == 1, requireMajorUpgrade);
					if (requireMajorUpgrade)
					{
						CMIndications.Audit_Message_FreeFormText("cmContentUpgradeEnd", null, 50000, "Upgrade", //$NON-NLS-1$ //$NON-NLS-2$
								"ContentManagerService", "", "Info", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
				catch (Throwable ex)
				{
					CMIndications.Audit_Message_FreeFormText("cmDataUpgradeFail", null, 50000, "Upgrade", //$NON-NLS-1$ //$NON-NLS-2$
							"ContentManagerService", "", "Warning", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				// The upgrade log path is audited only after a major upgrade that produced the
				// file.
				File upgradeLogFile = new File(logsDir_, "upgradeLog.xml"); //$NON-NLS-1$
				if (requireMajorUpgrade && upgradeLogFile.exists())
				{
					CMIndications.Audit_Message_FreeFormText("cmUpgradeLogFilePath", new CMException.Parm[] { new CMException.Parm("PATH", upgradeLogFile.getAbsolutePath()) }, //$NON-NLS-1$ //$NON-NLS-2$
							50000, "Upgrade", "ContentManagerService", "", "Info", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}

			if (bInitSuccess)
			{
				// Force the store to regenerate updated default settings.
				bInitSuccess = ProfilesManager.getInstance().updateSystemDefaultSettings(store, true);
				// LicenseManager is initialized even when the profile defaults update returned
				// false, since both run in the same block.
				LicenseManager.initialize(store);
			}

			if (bInitSuccess)
			{
				// Initial content names are updated before the maintenance thread starts.
				updateInitialContentNames(store);
				initializeMaintenanceThread();
			}
            if (bInitSuccess)
            {
                startBackgroundTasks();
            }

			if (bInitSuccess)
			{
				// The mode becomes RUNNING and waiting threads are woken only after the store,
				// scripts, upgrade and maintenance steps succeeded.
				CMisSuspended_ = suspended;
				CMRunningMode_ = RUNNING;
				notifyRunningStateChanged();
			}
			
			if (bInitSuccess)
			{
				// Maintenance plug-ins run after the mode is RUNNING.
				initializeMaintenancePluginManager();
			}

			if (bInitSuccess)
			{
				// Must follow the switch to RUNNING because each connector start method does
				// nothing but set its flag in any other mode.
				startConnectors();
			}

			if (bInitSuccess)
			{
				logSuccessfulStartup(store);
			}
		}
		finally
		{
			// On failure the mode and gate are reset before queued initialization messages are
			// logged and completeInitialization runs, which it does on every path.
			if (bInitSuccess == false)
			{
				CMRunningMode_ = NOT_RUNNING;
				RequestsAreAccepted_ = false;
			}
			logInitializationMsgs();
			completeInitialization();
		}
	}

	private void startConnectors()
	{   
		// Starts only connectors whose flags are set; the flags start false, so on a first active
		// start none is started here.
		if(needsToStartSDSConnector)
		{
		    startSDSConnector();
        }
		
		if(needsToStartIndexConnector)
        {
		    startIndexConnector();            
        }
		
		if (needsToStartSynchromeshConnector)
		{
			startSynchromeshConnector();
		}
	}

	private boolean initCapabilitiesAndTrustedServices()
	{
		try
		{
			// The metadata document is parsed once and given to both loaders; any CMException is
			// logged and reported as false.
			Document cmMetadata = loadCmMetadata();
			TrustedServices.load(cmMetadata);
			ComponentDependentCapabilities.init(cmMetadata);
			ExtendedUserCapabilities.init();
		}
		catch (CMException ex)
		{
			CMIndications.logException(ex);
			return false;
		}

		return true;
	}

	private void initializeMaintenancePluginManager()
	{
		// The manager is created, initialized and invoked on every call, without being kept.
		CMMaintenancePluginManager maintenance = new CMMaintenancePluginManager();
		maintenance.initialize();
		maintenance.invoke();
	}

    protected void startBackgroundTasks()
    {
        try
        {
            // A new executor is created each call; outside test mode the argument passed to run is
            // true.
            IBackgroundTaskAndQueueExecutor executor = createBackgroundTaskAndQueueExecutor();
            executor.run(!ContentManager.isTestMode());
        }
        catch (CMException ex)
        {
            CMIndications.logException(ex);
        }
    }

	private void logSuccessfulStartup(CMStore store)
	{
		// Writes the started message with build, schema and implementation details, then the
		// running-active message.
		logStartupMessage(store);
		logRunningActive();
	}
	
	private void logRunningActive()
	{
		CMIndications.Audit_Message_FreeFormText("cmCMRunningActive", null, 50000, "StartService", //$NON-NLS-1$ //$NON-NLS-2$
                "ContentManagerService", "", "Info", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private void logStartupMessage(CMStore store)
	{
		CMIndications.Audit_Message_FreeFormText("cmCMStarted", new CMException.Parm[] { //$NON-NLS-1$
		        new CMException.Parm("Build", cmInfo.getVersion()), //$NON-NLS-1$
		        new CMException.Parm("ExtendedVersion", cmInfo.getExtendedVersion()), //$NON-NLS-1$
		        new CMException.Parm("SchemaVersion", cmInfo.getStoreVersion()), //$NON-NLS-1$
		        new CMException.Parm("Implementation", store.getImplementation()) //$NON-NLS-1$
		}, 50000, "StartService", "ContentManagerService", "", "Success", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * The list is created on first use and keeps every throwable until the next
	 * logInitializationMsgs call.
	 */
	public static void addInitializationMsg(Throwable ex)
	{
		if(initializationThrowablesList == null)
		{
			initializationThrowablesList = new ArrayList<Throwable>();
		}
		initializationThrowablesList.add(ex);
	}

	private static void logInitializationMsgs()
	{
		if(null == initializationThrowablesList)
		{
			return;
		}
		// Logged in the order they were added, then the list is dropped so the next start-up
		// begins empty.
		for(Throwable throwable : initializationThrowablesList)
		{
			CMIndications.logException(throwable);
		}
		initializationThrowablesList = null;
	}
	
	/*
	 * This method is used to do any first time initialization in case this CM.war started
	 * in Standby mode. 
	 */
	public void initializeContentStoreForStandby(boolean firstTime, boolean suspended)
	{
		CMExecutionContext ctx = CMExecutionContext.get();

		boolean bInitSuccess = true;
		
		// Maintenance and background tasks are stopped before the mode changes, so they do not run
		// against a standby store.
		if (maintenanceThread_ != null)
		{
			maintenanceThread_.terminate();
		}
		
		stopBackgroundTasks();

		// notify all threads waiting on the running mode
		CMisSuspended_ = suspended;
		// Waiting threads are woken with STAND_BY_MODE before any store work; a later failure
		// turns the mode to NOT_RUNNING.
		CMRunningMode_ = STAND_BY_MODE;
		notifyRunningStateChanged();

		CMStore store = null;
		String cmURI = null;

		try
		{
			try
			{
				store = CMExecutionContext.get().getStore();
				// The running store name is kept for the standby audit message.
				cmURI = store.getRunningContentStoreName();
			}
			catch (CMConfigurationException e)
			{
				CMIndications.logException(new CMException(e, "cmErrInitContentStore")); //$NON-NLS-1$
				bInitSuccess = false;
			}
			catch (CMException ex3)
			{
				CMIndications.logException(new CMException(ex3, "cmErrInitContentStore")); //$NON-NLS-1$
				bInitSuccess = false;
			}
			catch (Exception e)
			{
				CMIndications.logException(new CMException(e, "cmErrInitContentStore")); //$NON-NLS-1$
				bInitSuccess = false;
			}

			// A first start only labels the context; a switch from active releases locks,
			// deinitializes the content-dependent part and terminates the connectors.
			if (firstTime)
			{
				//in firstTime, CM is starting in Standby mode
	
				ctx.setIPFCategory("Audit.CM"); //$NON-NLS-1$
				ctx.setIPFOperation("StartService"); //$NON-NLS-1$
				ctx.setRequestContext("Initialization_REQ"); //$NON-NLS-1$
				ctx.setSessionContext("Initialization_SESS"); //$NON-NLS-1$
			}
			else
			{
				// release all CM locks
				try
				{
					store.getLockManager().releaseLocks();
				}
				catch (CMException e)
				{
					CMException cmex = new CMException(e, "cmErrExeInit"); //$NON-NLS-1$
					CMIndications.logException(cmex);
					bInitSuccess = false;
				}

				// deinitialize the content dependent store parts and terminate the connectors
				try
				{
					store.deinitializeContentDependent();
					
					// Each terminated connector is flagged for restart; an exception from one
					// skips the later terminations and their flags.
					SDSConnector.terminate();
					needsToStartSDSConnector = true;
					
					IndexConnector.terminate();
					needsToStartIndexConnector = true;
					
					SynchromeshConnector.terminate();
					needsToStartSynchromeshConnector = true;
				}
				catch (CMConfigurationException e)
				{
					CMIndications.logException(new CMException(e, "cmErrInitContentStore")); //$NON-NLS-1$
					bInitSuccess = false;
				}				
				catch (CMException ex3)
				{
					CMIndications.logException(new CMException(ex3, "cmErrInitContentStore")); //$NON-NLS-1$
					bInitSuccess = false;
				}
				catch (Exception e)
				{
					CMIndications.logException(new CMException(e, "cmErrInitContentStore")); //$NON-NLS-1$
					bInitSuccess = false;
				}
			}

			if (bInitSuccess)
			{
				try
				{
					// The store finishes its lock-independent set-up in standby form, with the
					// sync thread.
					store.initializeContentIndependentAfterLock(true, syncThread_);
				}
				catch (CMConfigurationException e)
				{
					CMIndications.logException(new CMException(e, "cmErrInitContentStore")); //$NON-NLS-1$
					bInitSuccess = false;
				}
				catch (CMException ex3)
				{
					CMIndications.logException(new CMException(ex3, "cmErrInitContentStore")); //$NON-NLS-1$
					bInitSuccess = false;
				}
				catch (Exception e)
				{
					CMIndications.logException(new CMException(e, "cmErrInitContentStore")); //$NON-NLS-1$
					bInitSuccess = false;
				}
			}

			if (bInitSuccess)
				bInitSuccess = initCapabilitiesAndTrustedServices();

			// With the standby-readers prototype on, the directory store is synced and locks are
			// released again after set-up.
			if (AdvancedSettings.PROTOTYPE_ENABLESTANDBYREADERS == true)
			{
				if (bInitSuccess)
				{
					//sync with directory store / external name store
					try
					{
						store.getDirectoryStoreID();
					}
					catch (CMException e)
					{
						CMIndications.logException(e);
						bInitSuccess = false;
					}

					try
					{
						store.getLockManager().releaseLocks();
					}
					catch (CMException e)
					{
						CMException cmex = new CMException(e, "cmErrExeInit"); //$NON-NLS-1$
						CMIndications.logException(cmex);
						bInitSuccess = false;
					}
				}
			}

			if (bInitSuccess)
			{
				// The started message is written only on a first start; the standby message is
				// written on every successful call.
				if (firstTime)
					logStartupMessage(store);
	
				logRunningStandby(cmURI);
			}
		}
		finally
		{
			// Failure resets the mode and the gate; completeInitialization runs on every path.
			if (bInitSuccess == false)
			{
				CMRunningMode_ = NOT_RUNNING;
				RequestsAreAccepted_ = false;
			}

			completeInitialization();
		}
	}
	
	/*
	 * Load the configuration file "cmMetadata.xml" for the content manager. The resource is loaded
	 * using the CMResourceLoader.
	 */
	protected Document loadCmMetadata() throws CMException
	{
		// A missing resource raises "cmNoConfigFile" and a parse failure raises "cmBadConfigFile";
		// the stream is closed either way.
		CMResourceLoader loader = CMResourceUtils.getResourceLoader();

		InputStream is = loader.getResourceInputStream("/WEB-INF/cm/cmMetadata.xml"); //$NON-NLS-1$

		if (is == null)
			throw new CMConfigurationException("cmNoConfigFile", new CMException.Parm("File", "/WEB-INF/cm/cmMetadata.xml")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		try
		{
			return CMXMLUtils.parse(new InputSource(is));
		}
		catch (Exception e)
		{
			throw new CMConfigurationException(e, "cmBadConfigFile", new CMException.Parm("File", "/WEB-INF/cm/cmMetadata.xml")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
	}

	private void logRunningStandby(String cmURI)
	{
		//send an auditMessage to note that cm running in Standby mode
		CMIndications.Audit_Message_FreeFormText("cmCMRunningStandby", new CMException.Parm[] { new CMException.Parm("URL", cmURI) }, //$NON-NLS-1$ //$NON-NLS-2$
				50000, "StartService", "ContentManagerService", "", "Info", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Stops the background tasks and queues.
	 */
	protected void stopBackgroundTasks()
	{
        // Creates a new executor and stops through it; a CMException is logged, not thrown.
        try
        {
            IBackgroundTaskAndQueueExecutor executor = createBackgroundTaskAndQueueExecutor();
            executor.stop();
        }
        catch (CMException ex)
        {
            CMIndications.logException(ex);
        }

	}

	/**
	 * Create a new executor for the background tasks and queues.
	 */
	protected IBackgroundTaskAndQueueExecutor createBackgroundTaskAndQueueExecutor()
	{
		// The executor used by both startBackgroundTasks and stopBackgroundTasks.
		return new BackgroundTaskAndQueueExecutor();
	}

	/**
	 * Updates the names for default norbevia entries ("Everybody", etc.) and audits any problem found.
	 */

	public void updateInitialContentNames(CMStore store)
	{

		// A returned exception is audited with status "Warning" when its level is 40000 or more,
		// for example 45000, and "Info" below that, for example 30000.
		CMException e = UpdateInitialContentNames.execute(store);

		if (e != null)
		{
			String status = "Info"; //$NON-NLS-1$

			if (e.ErrorLevel >= 40000)
				status = "Warning"; //$NON-NLS-1$

			CMIndications.Audit_Message_FreeFormText(e.getCode(), e.listExceptionParms_, 50000, "StartService", "ContentManagerService", "", status, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private static boolean initializeTemporaryFileDirectory()
	{

		// Stays null unless encryption is requested and the session can be created, in which case
		// temporary files are written without encryption.
		TmpCipherStreamSession tempFileCipherSession = null;
		// Property for temporary file encryption
		String encrypt = config_.getNorbeviaProp("encryptTemporaryFiles"); //$NON-NLS-1$
		// Temporary file directory
		String tempPath;

		if (encrypt == null)
		{
			encrypt = "false"; //$NON-NLS-1$
		}

		// parseBoolean is case-insensitive, so "TRUE" turns encryption on and any other text or a
		// missing property leaves it off.
		boolean bEncryptTempFiles = Boolean.parseBoolean(encrypt);

		if (bEncryptTempFiles == true)
		{
			try
			{
				tempFileCipherSession = CAMFactory_.createTmpCipherStreamSession();
			}
			catch (CAMCryptoException camCex)
			{
				CMIndications.logException(new CMException(camCex, "cmInitCAMFactoryFailed")); //$NON-NLS-1$
			}
		}

		// The "temp" property wins; otherwise "../temp" is resolved against the configuration.
		tempPath = config_.getNorbeviaProp("temp"); //$NON-NLS-1$

		if (tempPath == null)
		{
			try
			{
				IConfiguration config = ConfigurationFactory.getConfig();
				tempPath = config.resolveEffectivePath("../temp"); //$NON-NLS-1$
			}
			catch (CMConfigurationException ex)
			{
				CMIndications.logException(new CMException(ex, "cmErrConfig")); //$NON-NLS-1$
			}
		}

		File tempDir = new File(tempPath);

		temporaryFileDir_ = tempDir;

		//Initialize temporary file directory to <temp dir>/cm
		tempPath = config_.getNorbeviaProp("CMTempFileDirectory"); //$NON-NLS-1$

		if (tempPath == null)
		{
			tempPath = "cm"; //$NON-NLS-1$
		}

		// The folder is a subfolder of the temporary path, "cm" by default, so a temp of /data/tmp
		// gives /data/tmp/cm.
		temporaryFileDir_ = new File(temporaryFileDir_, tempPath);

		// A missing folder is created; an existing one is emptied recursively, since older
		// temporary files are not reused.
		if (temporaryFileDir_.isDirectory() == false)
		{
			temporaryFileDir_.mkdirs();
		}
		else
		{
			File oldFiles[] = temporaryFileDir_.listFiles();

			for (int i = 0; i < oldFiles.length; i++)
			{
				CMFileUtils.deleteComplete(oldFiles[i]);
			}
		}

		try
		{
			// Creating and deleting a probe file checks that the folder is writable; failure
			// returns false and init stops.
			File temp = File.createTempFile("temp", "temp", temporaryFileDir_); //$NON-NLS-1$ //$NON-NLS-2$
			temp.delete();
		}
		catch (IOException ex)
		{
			CMException cmex = new CMException("cmMissingTempFolder", new CMException.Parm("Path", temporaryFileDir_.getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$
			CMIndications.logException(cmex);
			return false;
		}

		String sTempPrefix = config_.getInternalProp("CMTempFilePrefix"); //$NON-NLS-1$

		if (sTempPrefix == null)
		{
			sTempPrefix = "CM_"; //$NON-NLS-1$
		}

		// The cipher session is published and passed to CMTempFileFactory together with the
		// prefix, "CM_" by default.
		tempFileCipherSession_ = tempFileCipherSession;
		CMTempFileFactory.init(sTempPrefix, temporaryFileDir_, tempFileCipherSession);

		return true;
	}

	public static String getTempDirectory()
	{
		// Valid only after initializeTemporaryFileDirectory has set the folder.
		return temporaryFileDir_.getAbsolutePath();
	}

	public static File getTempFileDir()
	{
		return temporaryFileDir_;
	}

	/**
	 * The factory that runs the MIME diagnostics (com.norbevia.cm.util, not the temporary-file
	 * cache's); one instance, since it keeps the diagnostics test thread, in the temporary folder.
	 */
	public static synchronized com.norbevia.cm.util.CMTempFileFactory getTempFileFactory()
	{
		// Synchronized so concurrent first calls create only one factory; it uses the folder
		// current at that first call.
		if (diagnosticsFileFactory_ == null)
			diagnosticsFileFactory_ = new com.norbevia.cm.util.CMTempFileFactory("CM_", temporaryFileDir_);
		return diagnosticsFileFactory_;
	}

	private static com.norbevia.cm.util.CMTempFileFactory diagnosticsFileFactory_ = null;

	/*
	 * Print Java properties
	 */
	public void PrintProps()
	{
		// Every system property is visited; each is printed to debugOut only when CM.PrintProps is
		// exactly "1", and traced when debug logging is on.
		String sPP = ConfigurationFactory.getConfig().getInternalProp("CM.PrintProps"); //$NON-NLS-1$

		Enumeration<Object> myEnum = System.getProperties().keys();

		String sKey, sMsg;

		while (myEnum.hasMoreElements())
		{
			sKey = (String) myEnum.nextElement();
			sMsg = "System properties: " + sKey + " = " + System.getProperty(sKey); //$NON-NLS-1$ //$NON-NLS-2$

			if (sPP != null && sPP.equals("1")) //$NON-NLS-1$
			{
				debugOut.println(sMsg);
			}

			if (CMIndicationGlobals.bDebugLogEnabled == true)
			{
				CMIndications.CMDebugTrace(sMsg);
			}
		}
	}

	public void PrintProp(String p)
	{
		// Builds the debug line from the property's current value; the trace below is written
		// regardless of the debug flag.
		String s = "== " + p + "= " + System.getProperty(p); //$NON-NLS-1$ //$NON-NLS-2$

		if (CMIndicationGlobals.bDebugLogEnabled == true)
		{
			CMIndications.CMDebugTrace(s);
		}

		CMIndications.CMTrace("cmProp", new CMException.Parm("Name", p), new CMException.Parm("Prop", System.getProperty(p))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * This method implements an HTTP GET operation.
	 *
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// Fills the status writer with start time, current time, mode, suspension and versions; a
		// "sc" parameter equal to "true" in any case asks for a status code reply, and any
		// throwable is swallowed.
		try
		{
			CMStatusWriter writer = new CMStatusWriter();
			writer.setTimeStarted(TimeStartedString_);
			writer.setCurrentWebTime(getCurrentWebPageTimeString());
			writer.setStatus(CMRunningMode_);
			writer.setSuspended(CMisSuspended_);
			writer.setOMVersion(new BridgeImpl().getCurrentVersion());
			writer.setVersionNumber(cmInfo.getVersion());
			writer.setReplyWithStatusCode("true".equalsIgnoreCase(request.getParameter("sc")));
			writer.writeCMStatusHTML(response);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Executes the request read from the input file and writes the response to the output file.
	 *
	 * @param inputFile the request file
	 * @param outputFile the response file
	 */

	public void ExecuteStaticRequest(File inputFile, File outputFile)
	{
		// Does nothing unless requests are accepted, and returns silently when either file cannot
		// be opened.
		if (RequestsAreAccepted_ == false)
		{
			return;
		}

		FileInputStream inReader = null;
		FileOutputStream outWriter = null;

		try
		{
			// A context is set up for the request and torn down in the finally block after both
			// files are closed.
			CMExecutionContext.setUp();
			inReader = new FileInputStream(inputFile);
			outWriter = new FileOutputStream(outputFile);
			RequestManager manager = new RequestManager(handlers, config_);

			manager.handleStaticRequest(inReader, outWriter);
		}
		catch (FileNotFoundException e)
		{
			return;
		}
		finally
		{
			if (inReader != null)
			{
				CMStreamUtils.quietClose(inReader);
			}

			if (outWriter != null)
			{
				CMStreamUtils.quietClose(outWriter);
			}
			CMExecutionContext.tearDown();
		}
	}

	/**
	 * Executes a static request; CM must be accepting requests.
	 *
	 * @param sRequest the request, including its SOAP envelope
	 *
	 * @return the response, or null
	 */

	public String ExecuteStaticRequest(String sRequest)
	{
		// Requires CM to accept requests; the request must already carry its SOAP envelope.
		return ExecuteStaticRequest(sRequest, true);
	}

	private String wrapRequestInSOAPEnvelope(String sRequest)
	{
		// The body is placed between the envelope header start plus header-to-body part and the
		// body-envelope end.
		StringBuffer sb = new StringBuffer(3000);
		sb.append(CMSOAPConstants.SOAPEnvHeaderStart);
		sb.append(CMSOAPConstants.SOAPHeaderToBody);
		sb.append(sRequest);
		sb.append(CMSOAPConstants.SOAPBodyEnvEnd);

		sRequest = sb.toString();
		return sRequest;
	}

	/**
	 * Executes a plug-in request given as SOAP body content. When CM is not running in active mode
	 * the request is always executed as system administrator.
	 */
	public String executePluginRequest(String request, boolean asSysAdmin)
	{
		String sResponse = null;

		// Returns null during or after shutdown, without checking RequestsAreAccepted_.
		if (CMhasShutdown_ == true || CMisShuttingDown_ == true)
		{
			return sResponse;
		}

		// Outside RUNNING, for example in standby, the request always runs as system
		// administrator.
		boolean isDeploymentPlugin = CMRunningMode_ == RUNNING;
		if (!isDeploymentPlugin)
			asSysAdmin = true;

		request = wrapRequestInSOAPEnvelope(request);

		CMExecutionContext orgCtx = null;

		try
		{
			if (isDeploymentPlugin)
			{
				// run on a copy of the current thread context

				orgCtx = CMExecutionContext.get();
				// In RUNNING the request runs on a clone of the caller's context, and the finally
				// block restores the original.
				CMExecutionContext.set((CMExecutionContext) orgCtx.clone());

			}

			if (CMIndicationGlobals.bCMServlet_CMAPIRequests == true)
			{
				CMIndications.CMTrace("cmCMAPIRequest", new CMException.Parm("request", request)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			byte[] baRequest = request.getBytes("utf-8"); //$NON-NLS-1$

			RequestManager manager = new RequestManager(handlers, config_);

			// Each call gets its own RequestManager; the response bytes are decoded as UTF-8.
			ByteArrayOutputStream baosResponse = manager.handleStaticRequest(baRequest, asSysAdmin);

			sResponse = baosResponse.toString("utf-8"); //$NON-NLS-1$

			if (CMIndicationGlobals.bCMServlet_CMAPIRequests == true)
			{
				CMIndications.CMTrace("cmCMAPIResponse", new CMException.Parm("response", sResponse)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch (UnsupportedEncodingException e)
		{
			CMIndications.logException(e);
		}
		finally
		{
			//if needed restore current thread context
			if (orgCtx != null)
				CMExecutionContext.set(orgCtx);
		}

		return sResponse;
	}

	/**
	 * Executes a static request.
	 *
	 * @param sRequest - request string
	 * @param mustBeInitialized - boolean to control whether request should be executed when CM is not operational
	 * @param bodyRequest - whether the request is SOAP body content that still needs the SOAP envelope
	 */
	public String ExecuteStaticRequest(String sRequest, boolean mustBeInitialized, boolean bodyRequest)
	{
		// Wraps body content in the SOAP envelope first, then applies the same acceptance checks
		// as the two-argument form.
		if (bodyRequest)
		{
			sRequest = wrapRequestInSOAPEnvelope(sRequest);
		}

		return ExecuteStaticRequest(sRequest, mustBeInitialized);
	}

	/**
	 * Executes a static request.
	 *
	 * @param sRequest - request string
	 * @param mustBeInitialized - boolean to control whether request should be executed when CM is not operational 
	 */
	public String ExecuteStaticRequest(String sRequest, boolean mustBeInitialized)
	{
		// Returns null when initialization is required and requests are not accepted, and in any
		// case during or after shutdown.
		if (mustBeInitialized && RequestsAreAccepted_ == false)
		{
			return null;
		}

		if (CMhasShutdown_ || CMisShuttingDown_)
		{
			return null;
		}

		String sResponse = null;

		try
		{
			if (CMIndicationGlobals.bCMServlet_CMAPIRequests == true)
			{
				CMIndications.CMTrace("cmCMAPIRequest", new CMException.Parm("request", sRequest)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			byte[] baRequest = sRequest.getBytes("utf-8"); //$NON-NLS-1$

			// Runs on the trusted path; only the trace needs the decoded request text, the
			// response is decoded once.
			ByteArrayOutputStream baosResponse = ExecuteStaticRequest2(baRequest);

			sResponse = baosResponse.toString("utf-8"); //$NON-NLS-1$
			if (CMIndicationGlobals.bCMServlet_CMAPIRequests == true)
			{
				CMIndications.CMTrace("cmCMAPIResponse", new CMException.Parm("response", sResponse)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch (UnsupportedEncodingException e)
		{
			CMIndications.logException(e);
		}

		return sResponse;
	}

	/**
	 * Executes an untrusted static request.
	 *
	 * @param sRequest - request string
	 * @param mustBeInitialized - boolean to control whether request should be executed when CM is not operational
	 */
	public String ExecuteUntrustedStaticRequest(String sRequest, boolean mustBeInitialized)
	{
		// Same checks as ExecuteStaticRequest, but handleStaticRequest is called with false, the
		// value the trusted path passes as true.
		if (mustBeInitialized && RequestsAreAccepted_ == false)
		{
			return null;
		}

		if (CMhasShutdown_ || CMisShuttingDown_)
		{
			return null;
		}

		String sResponse = null;

		try
		{
			if (CMIndicationGlobals.bCMServlet_CMAPIRequests == true)
			{
				CMIndications.CMTrace("cmCMAPIRequest", new CMException.Parm("request", sRequest)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			byte[] baRequest = sRequest.getBytes("utf-8"); //$NON-NLS-1$

			RequestManager manager = new RequestManager(handlers, config_);

			ByteArrayOutputStream outStream = manager.handleStaticRequest(baRequest, false);
			sResponse = outStream.toString("utf-8"); //$NON-NLS-1$

			if (CMIndicationGlobals.bCMServlet_CMAPIRequests == true)
			{
				CMIndications.CMTrace("cmCMAPIResponse", new CMException.Parm("response", sResponse)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch (UnsupportedEncodingException e)
		{
			CMIndications.logException(e);
		}

		return sResponse;
	}

	/**
	 * Executes an untrusted static request for the given passport and writes the response to the stream.
	 *
	 * @param passportID
	 * @param doc
	 * @param originalHeader
	 * @param mustBeInitialized
	 * @param os
	 * @throws SAXException
	 * @throws CMException
	 */
	public void ExecuteUntrustedStaticRequest(String passportID, XMLDoc doc, XMLElement originalHeader, boolean mustBeInitialized, OutputStream os) throws SAXException,
			CMException
	{
		// Returns without writing anything when the acceptance or shutdown checks fail; otherwise
		// the manager writes the response to os.
		if (mustBeInitialized && RequestsAreAccepted_ == false)
		{
			return;
		}

		if (CMhasShutdown_ || CMisShuttingDown_)
		{
			return;
		}

		RequestManager manager = new RequestManager(handlers, config_);
		manager.handleStaticRequest(passportID, doc, originalHeader, false, os);
		return;
	}


	/**
	 * This method proxies calls to the CAMConnector.
	 */
	@Override
	@Deprecated
	public byte[] ExecuteStaticRequest(byte[] baRequest)
	{
		// Delegates with a null tenant ID.
		return ExecuteStaticRequest(baRequest, (String) null);
	}

	/**
	 * This method proxies calls to the CAMConnector.
	 *
	 * @param baRequest
	 * @param tenantID
	 * @return
	 */
	@Override
	@Deprecated
	public byte[] ExecuteStaticRequest(byte[] baRequest, String tenantID)
	{
		// The request goes to CAMConnector's shared instance, not to a local RequestManager.
		return CAMConnector.INSTANCE.executeRequest(baRequest, tenantID);
	}

	/**
	 * Executes a static request given as bytes. A wrapper for ExecuteStaticRequest2.
	 */
	@Override
	public byte[] ExecuteStaticRequest(byte[] baRequest, boolean mustBeInitialized)
	{
		// Unlike the string forms, requests are still served while shutting down, because the
		// first check ignores the gate then; only CMhasShutdown_ stops them at the end of destroy.
		if (mustBeInitialized && RequestsAreAccepted_ == false && CMisShuttingDown_ == false)
		{
			return null;
		}

		if (CMhasShutdown_ == true)
		{
			return null;
		}

		byte[] response = null;

		try
		{
			if (CMIndicationGlobals.bCMServlet_CMAPIRequests == true)
			{
				CMIndications.CMTrace("cmCMAPIRequest", new CMException.Parm("request", new String(baRequest, "utf-8"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			// The response is decoded to text only for the trace; callers get the raw bytes.
			ByteArrayOutputStream baosResponse = ExecuteStaticRequest2(baRequest);

			//only convert the response to a string in order to log it if we want to
			if (CMIndicationGlobals.bCMServlet_CMAPIRequests == true)
			{
				String sResponse = baosResponse.toString("utf-8"); //$NON-NLS-1$
				CMIndications.CMTrace("cmCMAPIResponse", new CMException.Parm("response", sResponse)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			response = baosResponse.toByteArray();
		}
		catch (UnsupportedEncodingException e)
		{
			CMIndications.logException(e);
		}

		return response;

	}

	/**
	 * Executes the request as a trusted static request and returns the captured response.
	 */
	private ByteArrayOutputStream ExecuteStaticRequest2(byte[] baRequest)
	{
		// Every trusted static request creates a fresh RequestManager and passes true to
		// handleStaticRequest.
		RequestManager manager = new RequestManager(handlers, config_);
		return manager.handleStaticRequest(baRequest, true);

	}

	/**
	 * returns the InitializeDocument needed to set the AAA endpoint
	 *
	 * @return String which contains an Initialize document instance that can be directly provided to CAM.Initialize()
	 */

	public static String getAccManInitializeDocument()
	{
		// Builds the document from the configuration and root directories, inserting the paths
		// into the attribute values as they are.
		String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<initializeDocument xmlns=\"http://developer.norbevia.com/schemas/CAM/AAA/1/\" applicationID=\"Content Manager\">" //$NON-NLS-1$
				+ "<ipfConfig filename=\"" + CMEnvironment.getCRNConfigDir() + "/baseconfig.xml\"/>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<cryptoConfig filename=\"" + CMEnvironment.getCRNConfigDir() + "/CAM_Crypto_Config_01.xml\"/>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<installationRoot directory=\"" + CMEnvironment.getCRNRootDir() + "\"/>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "</initializeDocument>"; //$NON-NLS-1$

		return s;
	}

	/**
	 * returns the AccMan configuration document needed by the AccMan module to locate namespace/policy configuration files.
	 *
	 * @return String which contains the AccMan configuration document instance
	 */

	public static String getAccManConfigurationDocument(String fileParam, String fileDefault)
	{
		String accmanInitData = null;

		// The internal property names the file inside the configuration directory; when it is
		// missing or empty, fileDefault is used.
		String saccmanFile = config_.getInternalProp(fileParam);
		File accmanFile = null;

		if (saccmanFile != null && saccmanFile.length() > 0)
		{
			accmanFile = new File(config_.getConfigurationDirectory(), saccmanFile);
		}
		else
		{
			accmanFile = new File(config_.getConfigurationDirectory(), fileDefault);
		}

		CMIndications.CMTrace("cmLoadAMFrom", new CMException.Parm("Filename", accmanFile.getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$
		int iRead = 0;

		StringBuffer xmlBuf = new StringBuffer();

		FileInputStream inReader = null;

		try
		{
			inReader = new FileInputStream(accmanFile);

			// Each byte is appended as one char; reading stops at end of stream or at a byte of
			// value zero.
			while ((iRead = inReader.read()) > 0)
			{
				xmlBuf.append((char) iRead);
			}
		}
		catch (FileNotFoundException e)
		{
			CMIndications.logException(new CMException(e, "cmLoadAMFromFailed")); //$NON-NLS-1$
			xmlBuf = null;
		}
		catch (IOException e)
		{
			CMIndications.logException(new CMException(e, "cmLoadAMFromFailed")); //$NON-NLS-1$
			xmlBuf = null;
		}
		finally
		{
			if (inReader != null)
			{
				try
				{
					inReader.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		// On a read failure null is returned after both the read error and "cmNoAccManConfigFile"
		// are logged.
		if (xmlBuf != null)
		{
			accmanInitData = xmlBuf.toString();
		}
		else
		{
			CMIndications.logException(new CMException("cmNoAccManConfigFile")); //$NON-NLS-1$
		}

		return accmanInitData;
	}

	//terminateDocument
	String accmanTerminateDoc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<terminateDocument xmlns=\"http://developer.norbevia.com/schemas/CAM/AAA/1/\" application=\"Content Manager\" />";

	/**
	 * Returns the current time formatted in the web page locale, or null when no locale is set.
	 */
	public static String getCurrentWebPageTimeString()
	{
		String sRet = null;
		DateFormat df = null;

		// Null until init sets the web page locale; after that the full date and time style of
		// that locale is used.
		if (WebPageLocale_ != null)
		{
			df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, WebPageLocale_);
			Date d = new Date();
			sRet = df.format(d);
		}

		return sRet;
	}
	
	public void startSDSConnector()
	{
	    // Outside RUNNING only the flag is set, so startConnectors starts the connector after the
	    // next active start.
	    if (CMRunningMode_ == RUNNING)
	    {
	        try
	        {
	            SDSConnector conn = SDSConnector.getConnector();
	            // A null connector leaves the flag as it was; it is cleared only after the
	            // replicator starts.
	            if (conn != null)
	            {
	                conn.runReplicator();
	                needsToStartSDSConnector = false;
	            }
            }
	        catch (Exception e)
            {
                CMIndications.logException(new CMException(e, "cmStartSDSReplicator")); //$NON-NLS-1$
                needsToStartSDSConnector = true;
            }
	    }
	    else
	    {
	        needsToStartSDSConnector = true;
	    }
	}

	public void startIndexConnector()
    {
        // Same pattern as startSDSConnector: only in RUNNING, clearing its flag after a successful
        // synchronization start.
        if (CMRunningMode_ == RUNNING)
        {
            try
            {
                IndexConnector conn = IndexConnector.getConnector();
                if (conn != null)
                {
                    conn.runIndexSynchronization();
                    needsToStartIndexConnector = false;
                }
            }
            catch (Exception e)
            {
                CMIndications.logException(new CMException(e, "cmFailToSyncSearchIndex")); //$NON-NLS-1$
                needsToStartIndexConnector = true;
            }
        }
        else
        {
        	needsToStartIndexConnector = true;
        }
    }

	public void startSynchromeshConnector()
	{
		// Same pattern, for the synchromesh task.
		if (CMRunningMode_ == RUNNING)
		{
			try
			{
				SynchromeshConnector conn = SynchromeshConnector.getConnector();
				if (conn != null)
				{
					conn.startSynchromeshTask();
					needsToStartSynchromeshConnector = false;
				}
			}
			catch (Exception e)
			{
				CMIndications.logException(new CMException(e, "cmFailToStartSynchromeshTask")); //$NON-NLS-1$
				needsToStartSynchromeshConnector = true;
			}
		}
		else
		{
			needsToStartSynchromeshConnector = true;
		}
	}

	public static void suspend()
	{
		// Only a change from not suspended reaches the sync thread, so repeated calls notify it
		// once.
		if (CMisSuspended_ == false)
		{
			CMisSuspended_ = true;
			syncThread_.CMIsSuspended();
		}
	}
	
	public static void resume()
	{
		// Only a change from suspended reaches the sync thread.
		if (CMisSuspended_ == true)
		{
			CMisSuspended_ = false;
			syncThread_.CMIsResumed();
		}
	}
	
	public void setError(int error)
	{
		synchronized (errorSyncObject_)
		{
			// Written under errorSyncObject_ so that clearError's read-and-reset cannot interleave
			// with it.
			error_ = error;
		}
	}
	
	public int getError()
	{
		synchronized (errorSyncObject_)
		{
			return error_;
		}
	}

	/**
	 * Reads and resets in one lock: with a recoverable error recorded, it returns that code and
	 * leaves ERROR_CLEAR behind.
	 */
	public int clearError()
	{
		int returnError = 0;
		synchronized (errorSyncObject_)
		{
			returnError = error_;
			error_ = ERROR_CLEAR;
		}
		
		return returnError;
	}
	
	private void detectEdition() throws CMConfigurationException
	{
		// The edition is stored even when unrecognized, in which case the field becomes null
		// before the exception is thrown.
		String v = config_.getValue(CONFIGURATION_EDITION, false);
		setEdition(C8Edition.get(v));
		if (getEdition() == null)
		{
			throw new CMConfigurationException("cmUnknownEdition"); //$NON-NLS-1$
		}
	}
	
	public static void setEdition(C8Edition edition)
	{
		CMServlet.edition = edition;
	}
	
	public static C8Edition getEdition()
	{
		return edition;
	}

	/**
	 * True only in RUNNING mode; standby and NOT_RUNNING give false.
	 */
	public static boolean isRunning() {
		return CMServlet.CMRunningMode_ == RUNNING;
	}

	public static boolean isStandby() {
		return CMServlet.CMRunningMode_ == STAND_BY_MODE;
	}

}
