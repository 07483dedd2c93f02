/*
 * Servlet front end that forwards HTTP and in-process requests to one embedded Servlet held in the
 * static servlet_ field, and answers with a SOAP fault when that field is null. Lifecycle calls
 * such as stop, suspend, resume, reconfigure and allServicesStarted act on the same field and do
 * nothing while it is null; start() creates it, and init() either calls start() or only
 * initializes a servlet that already exists. Each POST passes through enterCM and exitCM, which
 * count running requests under the class lock and, when AdvancedSettings.MAXREQUESTS is positive,
 * make callers wait for a free slot. Running status is pushed to an optional RequestReporter.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.cmInfo;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.DiagnosticsConfiguration;
import com.norbevia.cm.diagnostics.DiagnosticsManager;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.testing.TestSuiteFactory;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.perfMonitor.PerfContext;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;
import com.norbevia.pogo.monitoring.RequestReporter;
import com.norbevia.pogo.monitoring.ServiceStatus;
import com.norbevia.pogo.pdk.Configuration;
import com.ibm.cognos.pogo.zipi.ZipiWrappedServlet;
import com.ibm.cognos.pogo.zipi.impl.ZipiStorage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class ContentManager extends ZipiWrappedServlet
{
	/**
	 * Shared by all request threads: doPost resets it before handling a request and calls update()
	 * afterwards, even when the request throws.
	 */
	public static DiagnosticsManager diagnosticsManager = new DiagnosticsManager(ContentManager.class);

    private static final long serialVersionUID = -7421564903260338945L;

    /**
     * Thread-local timer started in enterCM and stopped in exitCM, so its total includes time
     * spent waiting for a request slot.
     */
    public static final PerfTimer PERF_TIMER_IN_CM = PerfMonitor.getThreadLocalTimer("com.norbevia.cm.server.inCM", "Total time spent in CM", 6);
    /**
     * Thread-local accumulating counter driven by inCMTimer, which wraps only the embedded
     * servlet's doPost call.
     */
    public static final Counter inCM = new AccumulatingCounter().makeThreadLocal();
    public static final Timer inCMTimer = new Timer(inCM);

    /**
     * Set by startStandalone before start() so that getServlet passes true to the CMServlet
     * constructor.
     */
    public static boolean isStandalone_ = false;
    /**
     * True when Content Manager started itself, either from init() or startStandalone(); while
     * true, reportRunningStatus sends nothing.
     */
    public static boolean startedSelf_ = false;
    public static String startedSelfReason_ = null;
    /**
     * Null means not started: every forwarding method checks it first, and stop() sets it back to
     * null.
     */
    public static Servlet servlet_;

    public static ContentManager getInstance()
    {
    	return instance_;
    }

    public ContentManager()
    {
    	// Each new instance replaces the one returned by getInstance(), so the most recently
    	// constructed servlet wins.
    	setInstance(this);
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException
	{
    	// Tags the current thread with the service name for the whole request; the finally block
    	// clears it so a pooled thread does not carry the tag into its next request.
    	ZipiStorage.setCurrentService("contentManagerService");

    	try
    	{
    		super.service(request, response);
    	}
    	finally
    	{
    		ZipiStorage.clearCurrentService();
    	}
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	PerfContext mCtx = PerfContext.get();

    	// Recording is switched off for this request thread and mCtx.reset() in the outer finally
    	// restores the context even if the request fails.
    	mCtx.setRecording(false);
    	diagnosticsManager.reset();

    	try
    	{
            // enterCM may block here until a request slot frees up when
            // AdvancedSettings.MAXREQUESTS is positive. The start time is taken before the wait
            // for a slot, so the elapsed time also includes time spent queued.
            long startRequestSystemMillis = System.currentTimeMillis();
            PerfTimer timer = enterCM();
            try
            {
                // servlet_ is read only after a slot has been taken, so a stop() that happens
                // while this thread waits makes the client get the not-started SOAP fault.
                if(servlet_ != null)
                {
                	inCMTimer.start();
                	servlet_.doPost(request, response, startRequestSystemMillis);
                }
                else
                {
                    notStartedResponse(response);
                }
            }
            finally
            {
            	inCMTimer.stop();
                // Must run on every path to release the slot and lower the counts; skipping it
                // would leave CMThreadRunningCount high and could block waiting callers for good.
                exitCM(timer);
            }
    	}
    	finally
    	{
    		mCtx.reset();
    		diagnosticsManager.update();
    	}
    }
    /**
     * Raised and lowered only through incrementActiveThreadCount, which enterCM and exitCM call
     * once per doPost.
     */
    private static long nActiveThreadCount_ = 0;

    /** Returns the number of queries currently being executed
     *
     * 	NOTE: Currently only incremented for calls made through doPost()
     * 	      and does not count internally-generated requests
     **/
    public static long getActiveThreadCount()
    {
    	return nActiveThreadCount_;
    }

    /** Increments/decrements the current Active query count
     *  NOTE: Intended for use only within ContentManager
     * 		  (internal use only)
     *
     * @param nIncr the number to incr/decr the count by
     */
    public static synchronized void incrementActiveThreadCount(long nIncr)
    {
    	nActiveThreadCount_ += nIncr;
    	// Clamps at zero, so an extra decrement cannot make the count negative: a count of 0 with
    	// nIncr of -1 stays 0.
    	if (nActiveThreadCount_ < 0)
    	{
    		nActiveThreadCount_ = 0;
    	}
    }

    public void destroy()
    {
        // stop() destroys the embedded servlet and clears servlet_; when it is already null there
        // is nothing to release.
        if(servlet_ != null)
            stop();
    }

    public static File rootDir_ = null;

    public void init()
    {
    	PerfContext mCtx = PerfContext.get();

    	mCtx.setRecording(false);

    	ServletContext context = getServletContext();
   		// Publishes this servlet in the ServletContext under the class's qualified name.
   		context.setAttribute("com.norbevia.cm.server.ContentManager", this);

        // Root directory is the process working directory.
        rootDir_ = new File(".");

        // Logging is set up before any start-up work so that start() can report through it; a
        // failure is only logged and start-up continues.
        initializeLogging();

        // Decided solely by the CMStartStandAlone init parameter; when it is absent or false,
        // start() is left to the lifecycle calls.
        boolean CMShouldStartItSelf = shouldStartStandAlone();
        if(CMShouldStartItSelf)
        {
            startedSelf_ = true;
            start();
        }
        else
        {
            // initialize the embedded servlet if it has already been created
            if(servlet_ != null)
                servlet_.init();
        }

        mCtx.reset();
    }

    private void initializeLogging()
    {
        try
        {
            CMIndications.initialize();
        }
        catch(CMConfigurationException ex)
        {
            // Goes to the servlet container's log, since the CM logging itself failed to
            // initialize.
            log("***** FATAL ERROR, UNABLE TO INITIALIZE LOGGING: *****", ex);
        }
    }

    /** Called at the beginning of start(); reports the test runner in test mode. */
    private static void startHook() {
        if (isTestMode()) {
            // Only the runner's name is printed here; runningModeHook starts the same runner once
            // the servlet reports RUNNING.
            Thread runner = TestSuiteFactory.getTestRunner();
            System.out.println("Content Manager loaded test thread: "+runner.getName());
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        // GET requests bypass the request-slot limit, the perf context and diagnostics, and go
        // straight to the embedded servlet.
        if(servlet_ != null)
            servlet_.doGet(request, response);
        else
            notStartedResponse(response);
    }
    public void ExecuteStaticRequest(File inputFile, File outputFile)
    {
        // Returns without writing outputFile when Content Manager has not been started.
        if(servlet_ == null)
            return;

    	PerfContext mCtx = PerfContext.get();

    	mCtx.setRecording(false);

    	try
    	{
    		servlet_.ExecuteStaticRequest(inputFile, outputFile);
    	}
    	finally
    	{
    		mCtx.reset();
    	}
    }

    public String ExecuteStaticRequest(String request)
    {
        // A null result means not started, so callers must handle null as well as the servlet's
        // own response.
        if(servlet_ == null)
            return null;

    	PerfContext mCtx = PerfContext.get();

    	mCtx.setRecording(false);

    	try
    	{
    		return servlet_.ExecuteStaticRequest(request);
    	}
    	finally
    	{
    		mCtx.reset();
    	}
    }

    public String ExecuteStaticRequest(String request, boolean mustBeInitialized, boolean bodyRequest)
    {
        if(servlet_ == null)
            return null;

    	PerfContext mCtx = PerfContext.get();

    	mCtx.setRecording(false);

    	try
    	{
    		return servlet_.ExecuteStaticRequest(request, mustBeInitialized, bodyRequest);
    	}
    	finally
    	{
    		mCtx.reset();
    	}
    }

    public String ExecuteStaticRequest(String request, boolean trusted)
    {
    	// Trusted requests take the one-argument path; others go through
    	// ExecuteUntrustedStaticRequest with the same perf-context handling.
    	if(trusted)
    		return ExecuteStaticRequest(request);
    	else
    	{
	        if(servlet_ == null)
	            return null;

    		PerfContext mCtx = PerfContext.get();

    		mCtx.setRecording(false);

	    	try
	    	{
	    		return servlet_.ExecuteUntrustedStaticRequest(request, true);
    		}
	    	finally
	    	{
	    		mCtx.reset();
	    	}
    	}
    }

    public void ExecuteStaticRequest(String passportID, XMLDoc request, XMLElement originalHeader, boolean trusted, OutputStream os)
    	throws SAXException, CMException
    {
    	// When not started nothing is written to os and no exception is raised.
    	if(servlet_ == null)
    		return;

    	PerfContext mCtx = PerfContext.get();

    	mCtx.setRecording(false);

    	try
	    	{
	    	servlet_.ExecuteUntrustedStaticRequest(passportID, request, originalHeader, true, os);
    	}
    	finally
    	{
    		mCtx.reset();
    	}
    }

    /**
     * Execute a Plugin specific request.
     * @param request in XML string format
     * @param asSysAdmin
     * @return response in XML string format
     */
    public String executePluginRequest(String request, boolean asSysAdmin)
    {
        // Null is returned when not started, the same convention as the string
        // ExecuteStaticRequest overloads.
        if(servlet_ == null)
        {
            return null;
        }

        PerfContext mCtx = PerfContext.get();

        mCtx.setRecording(false);

        try
        {
            return servlet_.executePluginRequest(request, asSysAdmin);
        }
        finally
        {
            mCtx.reset();
        }
    }

    /**
     *  Set the reporter object to be used
     *
     *  @param reporter the reporter object to use in reporting status
     * 					with the dispatcher
     */
    public static void setReporter(RequestReporter reporter)
    {
    	reporter_ = reporter;
    	// Pushes the current state at once, so a reporter set after start-up still learns the
    	// running mode.
    	reportRunningStatus();
    }

    /**
     * A reporter object for reporting statistics about the state
     * of this service and its threads
     */
    private static RequestReporter reporter_ = null;

    /**
     * Notifies the reporter object of a new request
     */
    private static void reportRequestReceived()
    {
    	if (reporter_ != null)
    	{
    		reporter_.incrementInitialRequests("contentManagerService");
    	}
    }

    /**
     * Notifies the reporter object of failed request
     *
     * @param elapsedTime
     */
    public static void reportRequestFailure(long elapsedTime)
    {
    	if (reporter_ != null)
    	{
    		reporter_.reportFailure(elapsedTime);
    	}
    }

    /**
     * Notifies the reporter object of successful request
     *
     * @param elapsedTime
     */
    public static void reportRequestSuccess(long elapsedTime)
    {
    	if (reporter_ != null)
    	{
    		reporter_.reportSuccess(elapsedTime);
    	}
    }

    /**
     * Report the service status to the reporter
     * (running mode 1 = running, 2 = standby, 0 = not running)
     */
    public static void reportRunningStatus()
    {
    	// Suspension takes precedence over the running mode; a mode other than the three checked
    	// leaves the reported status unchanged.
    	if (reporter_!= null && servlet_ != null && !startedSelf_)
    	{
    		if (CMServlet.CMisSuspended_)
    		{
    			reporter_.setServiceStatus("suspended");
    		}
    		else if (CMServlet.CMRunningMode_ == Servlet.RUNNING)
    		{
    			reporter_.setServiceStatus("running");
    		}
    		else if (CMServlet.CMRunningMode_ == Servlet.STAND_BY_MODE)
    		{
    			reporter_.setServiceStatus("standby");
    		}
    		else if (CMServlet.CMRunningMode_ == Servlet.NOT_RUNNING)
    		{
    			reporter_.setServiceStatus(ServiceStatus.UNKNOWN);
    		}
    	}
    }

    /** Starts Content Manager, creating and initializing the servlet
     *  if it does not exist yet. */
    public static void start() {

        startHook();

        DiagnosticsConfiguration.configure();

        // When the servlet already exists only the diagnostics configuration is refreshed, so a
        // repeated start() does not create or initialize a second servlet.
        if (servlet_ != null) {
        	DiagnosticsConfiguration.systemConfigurationLoaded();
        }
        else {
            servlet_ = getServlet();
            // Resources and diagnostics are prepared after the servlet is constructed but before
            // init(), which may depend on them.
            CMResourceUtils.initialize();

        	DiagnosticsConfiguration.systemConfigurationLoaded();

            servlet_.init();
            // The running mode is read only after init() has set it.
            int cmMode = CMServlet.CMRunningMode_;
            // Any mode other than RUNNING counts as not running, and in test mode the process exits.
            switch (cmMode) {
            case Servlet.RUNNING:
                runningModeHook();
                break;
            default:
                notRunningModeHook(cmMode);
            }
        }
    }
     /** Called when Content Manager started in running mode; starts the test suite in test mode. */
    private static void runningModeHook() {
        // The console message appears only for self-started instances.
        if (startedSelf_) {
            System.out.println("Content Manager is running.");
        }
        if (isTestMode()) {
            Thread runner = TestSuiteFactory.getTestRunner();
            System.out.println("Content Manager starting test suite: "+runner.getClass().getName());
            runner.start(); // runs asynchronously
        }
    }
    /** Called when Content Manager did not start in running mode; exits the process in test mode. */
    private static void notRunningModeHook(int cmMode) {
        if (isTestMode()) {
            System.err.println("Content Manager is NOT running (mode="+cmMode+")! Check your logs.");
            // non-zero exit code signals the failure to the test script
            System.exit(1);
        }
    }

    private static Servlet getServlet() {
        // Creates a new CMServlet on every call, so isStandalone_ must already hold its final
        // value.
        return new CMServlet(isStandalone_);
    }

    /** Detects whether Content Manager runs in test mode. */
    public static boolean isTestMode()
    {
    	return TestSuiteFactory.isTestMode();
    }

    public static void suspend()
    {
    	// No effect while not started or while the mode is NOT_RUNNING; otherwise the new state is
    	// reported straight away.
    	if(servlet_ != null && CMServlet.CMRunningMode_ != Servlet.NOT_RUNNING)
        {
            CMServlet.suspend();
            reportRunningStatus();
        }
    }

    public static void resume()
    {
    	if(servlet_ != null && CMServlet.CMRunningMode_ != Servlet.NOT_RUNNING)
        {
            CMServlet.resume();
            reportRunningStatus();
        }
    }

    public static void stop()
    {
    	if(servlet_ != null)
            servlet_.destroy();

    	// Cleared after destroy() so later calls treat Content Manager as not started.
    	servlet_ = null;
    }

    public static void reconfigure(Configuration configuration)
    {
    	if(servlet_ != null)
            servlet_.reconfigure(configuration);
    }

    public static void configure(Configuration configuration)
    {
    	// Forwards to the same reconfigure method of the servlet as reconfigure() does.
    	if(servlet_ != null)
            servlet_.reconfigure(configuration);
    }

    public static void allServicesStarted()
    {
        // Starts the three connectors in this order, and only once the servlet exists.
        if( servlet_ != null )
        {
            servlet_.startSDSConnector();
            servlet_.startIndexConnector();
            servlet_.startSynchromeshConnector();
        }
    }

    public static Servlet startStandalone()
    {
        // Both flags are set before start() so the standalone CMServlet is built and
        // reportRunningStatus stays silent.
        isStandalone_ = true;
        startedSelf_ = true;
        try
        {
            CMIndications.initialize();
        }
        catch(CMConfigurationException ex)
        {
            System.err.println("***** FATAL ERROR, UNABLE TO START LOGGING: *****");
            ex.printStackTrace();
        }
        start();
        return servlet_;
    }

    public static void main(String[] args)
    throws CMException
    {
        // Command-line arguments are ignored.
        startStandalone();
    }

    /**
     * Writes a fixed SOAP fault envelope carrying the build version and the localized
     * cmGeneralClientError and cmNotRunning messages; any exception while writing becomes a
     * ServletException.
     */
    public void notStartedResponse(HttpServletResponse response)
        throws ServletException
    {
        try
        {
            System.gc();
            PrintWriter out = response.getWriter();

            response.setContentType("text/xml");
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            out.println("\t<SOAP-ENV:Header>");
            out.println("\t\t<bus:biBusHeader xsi:type=\"bus:biBusHeader\">");
            out.println("\t\t\t<tracking xsi:type=\"bus:tracking\">");
            out.println("\t\t\t\t<providers xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:provider[1]\">");
            out.println("\t\t\t\t\t<provider xsi:type=\"bus:provider\">");
            out.println("\t\t\t\t\t\t<name xsi:type=\"xsd:string\">cm</name>");
            out.println("\t\t\t\t\t\t<patch xsi:type=\"xsd:int\">1</patch>");
            out.println("\t\t\t\t\t\t<build xsi:type=\"xsd:string\">" + cmInfo.getVersion() + "</build>");
            out.println("\t\t\t\t\t</provider>");
            out.println("\t\t\t\t</providers>");
            out.println("\t\t\t</tracking>");
            out.println("\t\t</bus:biBusHeader>");
            out.println("\t</SOAP-ENV:Header>");
            out.println("\t<SOAP-ENV:Body>");
            out.println("\t<SOAP-ENV:Fault>");
            out.println("\t\t<faultcode>Client</faultcode>");
            out.println("\t\t<faultstring>" + CMError.getMessage("cmGeneralClientError", null, null) + "</faultstring>");
            out.println("\t\t<detail>");
            out.println("\t\t\t<bus:exception>");
            out.println("\t\t\t\t<severity>error</severity>");
            out.println("\t\t\t\t<errorCode>cmNotRunning</errorCode>");
            out.println("\t\t\t\t<bus:message>");
            out.println("\t\t\t\t\t<messageString>" + CMError.getMessage("cmNotRunning", null, null) + "</messageString>");
            out.println("\t\t\t\t</bus:message>");
            out.println("\t\t\t</bus:exception>");
            out.println("\t\t</detail>");
            out.println("\t</SOAP-ENV:Fault>");
            out.println("\t</SOAP-ENV:Body>");
            out.println("</SOAP-ENV:Envelope>");
        }
        catch(Exception ex)
        {
            throw new ServletException("Content Manager has not been started.");
        }
    }

    private boolean shouldStartStandAlone()
    {
        boolean bStartStandAlone = false;

        try
        {
            String sCMStartStandAlone = getInitParameter("CMStartStandAlone");
            if( sCMStartStandAlone != null )
            {
                // Boolean.valueOf yields true only for "true" in any letter case: "TRUE" gives
                // true and "yes" gives false; when the parameter is absent the result stays false
                // and no reason is recorded.
                bStartStandAlone = Boolean.valueOf( sCMStartStandAlone );
                startedSelfReason_ = "CMStartStandAlone=" + sCMStartStandAlone + " present in servlet configuration.";
            }
        }
        catch( Exception e )
        {
            // Any failure reading the parameter falls back to false, leaving start-up to the
            // dispatcher.
            System.err.println( "Content Manager failed to determine startStandAlone status, assuming dispatcher will start us: " + e );
            bStartStandAlone = false;
        }
        return bStartStandAlone;
    }

    private PerfTimer enterCM()
    {
        // Started before the wait, so queued time counts as time in CM.
        PERF_TIMER_IN_CM.start();

        synchronized(ContentManager.class)
        {
            // wait until a request slot is free when the number of requests is limited
            if(AdvancedSettings.MAXREQUESTS > 0)
            {
                // Rechecked after every wake-up because notifyAll wakes all waiters and only those
                // that find a free slot may go on; with MAXREQUESTS 2 and two running, a third
                // caller waits until exitCM drops the count to 1.
                while(CMThreadRunningCount >= AdvancedSettings.MAXREQUESTS)
                {
                    try
                    {
                        ContentManager.class.wait();
                    }
                    catch (InterruptedException e) {}
                }
            }

            CMThreadRunningCount++;
        }
        // incrementActiveThreadCount is static synchronized, so it takes the same class monitor,
        // but only after the block above has released it.
        incrementActiveThreadCount(1);
        reportRequestReceived();
        // The same thread-local timer is returned so exitCM stops exactly the timer started here.
        return PERF_TIMER_IN_CM;
    }

    private void exitCM(PerfTimer timer)
    {
        timer.stop();

        incrementActiveThreadCount(-1);
        synchronized(ContentManager.class)
        {
            CMThreadRunningCount--;
            // With a limit every exit wakes the waiters; without one they are woken only when the
            // count reaches zero.
            if(AdvancedSettings.MAXREQUESTS > 0 || CMThreadRunningCount == 0)
                ContentManager.class.notifyAll();
        }
    }

    /**
     * Guarded by the ContentManager.class monitor in both enterCM and exitCM.
     */
    static int CMThreadRunningCount = 0;

    private static ContentManager instance_;

    public static void setInstance(ContentManager cm)
    {
    	instance_ = cm;
    }
}
