/*
 * Keeps one connector per dispatcher URL, and a connection pool for that URL, in two static maps,
 * and sends bus SOAP requests through them. Callers get a connector with getConnector and then
 * call electNotify, getActiveContentManager or CMIsActivetNotify. Each of these builds an XML
 * body, sets up a per-thread execution context, borrows a pooled connection and runs the request
 * through executeMethod; finally blocks release the connection and tear down the context. ping
 * opens and closes a plain socket on a worker thread to test reachability within a bounded wait,
 * and terminate shuts down every pool. Every public static call goes through the swappable
 * implementation field.
 */
package com.norbevia.cm.connectors.CMConnector;

import com.norbevia.cm.connectors.BusConnectionPool;
import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.ConfigurationFactory;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Connector to a Content Manager reached through a dispatcher URL.
 *
 */
public class CMConnector
{


    // Hashmap with a list of CMConnector objects. 
    // Each is for a given dispatcher URL. 
    // Objects of this class are obtained through the getConnector() call.
    protected static HashMap<URL, CMConnector> theConnections_ = new HashMap<URL, CMConnector>();

    // Hashmap with the connection pools, one per dispatcher URL.
    protected static HashMap<URL, BusConnectionPool> busConnectionPools_ = new HashMap<URL, BusConnectionPool>();
    /**
     * Holds the logic behind the public static calls so that setImplementation_test can replace
     * it; it works directly on the shared static maps.
     */
    static class CMConnectorImplementation
    {
        /**
         * Parses the URL first, so a malformed string fails with cmErrDispatcherURL before either
         * map is touched; connectors are keyed by the parsed URL object, not by the raw string.
         */
        protected CMConnector getConnector(String url) throws CMException
        {
            URL urlObject = null;
            try
            {
                urlObject = new URL(url);
            }
            catch (MalformedURLException e)
            {
                throw new CMException(e, "cmErrDispatcherURL");
            }

            CMConnector theConnection = theConnections_.get(urlObject);

            // Creating a connector also registers its pool in busConnectionPools_, so the first
            // call for a URL fills both maps.
            if (theConnection == null)
            {
                theConnection = new CMConnector(url);
               theConnections_.put(urlObject, theConnection);
            }

            // The timeout is reset to 0 on every lookup of the shared instance. A timeout set by
            // an earlier caller therefore does not carry over, and requests run on the calling
            // thread unless the caller sets a timeout again after this call.
            theConnection.setTimeoutInMilliseconds(0);

            return theConnection;
        }

        /**
         * Checks only that a TCP connection to the URL's host and port can be opened; no HTTP
         * request is sent. The caller waits at most
         * AdvancedSettings.CMSYNC_SHORTNETWORKINTERRUPTIONTIME, and after that the worker thread
         * is left running on its own.
         */
        protected void ping(String url) throws CMException, CMResponseException, CMResponseTimeoutException
        {
            URL urlObject = null;

            try
            {
                urlObject = new URL(url);
            }
            catch (MalformedURLException e)
            {
                throw new CMException(e, "cmErrDispatcherURL");
            }

            String host = urlObject.getHost();
            // getPort returns -1 when the URL names no port, and the protocol's default port is
            // then used.
            int port = urlObject.getPort();
            if (port == -1)
                port = urlObject.getDefaultPort();

            PingRunnable pingRunnable = new PingRunnable(host, port);
            Thread t = new Thread(pingRunnable);
            t.start();

            try
            {
                // wait must hold the runnable's monitor, which is the same monitor
                // PingRunnable.run notifies on when it finishes.
                synchronized (pingRunnable)
                {
                    pingRunnable.wait(AdvancedSettings.CMSYNC_SHORTNETWORKINTERRUPTIONTIME);
                }
            }
            catch (java.lang.InterruptedException e)
            {
                // Ignore any InterruptedException that may occur
            }

            // The exception is checked before completion, so a failed connect reports its own
            // cause rather than the generic unreachable error below.
            Exception ex = pingRunnable.getException();
            if (ex != null)
            {
                /*
                 * The ping throws other exceptions: (IOE,Exception). In each case we need to convert those exceptions
                 * into a CMResponseException so that the caller code prints a generic message and logs details.
                 */
                try
                {
                    // Rethrowing lets the catch clauses map the cause by type. The specific
                    // java.net subclasses of IOException come first: BindException becomes a
                    // timeout that names the URL, ProtocolException and non-I/O failures become a
                    // dispatcher URL error, and the rest become server-side I/O errors.
                    throw ex;
                }
                catch (java.net.UnknownHostException e)
                {
                    throw new CMResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "CM"), true, null);
                }
                catch (java.net.BindException e)
                {
                    throw new CMResponseTimeoutException("cmConnectorTimeoutError", new CMException.Parm("connector", url));
                }
                catch (java.net.ConnectException e)
                {
                    throw new CMResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "CM"), true, null);
                }
                catch (java.net.NoRouteToHostException e)
                {
                    throw new CMResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "CM"), true, null);
                }
                catch (java.net.ProtocolException e)
                {
                    throw new CMException(e, "cmErrDispatcherURL");
                }
                catch (IOException e)
                {
                    throw new CMResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "CM"), true, null);
                }
                catch (Exception e)
                {
                    throw new CMException(e, "cmErrDispatcherURL");
                }
            }

            // Reached with no exception and no completion when the wait ran out or was interrupted
            // before the socket attempt ended; this case is reported as an I/O error, not as a
            // timeout.
            if (!pingRunnable.isCompleted())
            {
                throw new CMResponseException("cmConnectorIOError", new CMException.Parm("connector", "CM"), true, null);
            }
        }

        /**
         * Calls terminate on each pool in turn and leaves the pools in the map; an IOException
         * from one pool stops the loop and skips the pools after it.
         */
        protected synchronized void terminate() throws IOException
        {
            if (busConnectionPools_ == null)
                return;

            // Terminate all connection pools.

            Collection<BusConnectionPool> col = busConnectionPools_.values();

            if (col == null)
                return;

            Iterator<BusConnectionPool> iter = col.iterator();

            while (iter.hasNext())
            {
                BusConnectionPool pool = iter.next();

                pool.terminate();
            }
        }
    }

    /**
     * Every public static entry point delegates to this instance; the test hooks near the end of
     * the class replace or restore it.
     */
    protected static CMConnectorImplementation implementation = new CMConnectorImplementation();

    /**
     * Closes the HTTP client network sessions.
     *  
     */
    public synchronized static void terminate() throws IOException
    {
        implementation.terminate();
    }

    /**
     * Returns a connector, given an URL
     * 
     * @param url
     *            an URL
     * @return a CMConnector
     */
    public static CMConnector getConnector(String url) throws CMException
    {
        return implementation.getConnector(url);
    }

    /**
     * pings the HTTP server
     * 
     * @param url
     *            an URL
     */
    public static void ping(String url) throws CMException, CMResponseException, CMResponseTimeoutException
    {
        implementation.ping(url);
    }

    /**
     * class data
     */
    private URL url_ = null; // the url
    /**
     * Zero or negative means executeMethod runs the request on the caller's thread; a positive
     * value is a wait limit in milliseconds.
     */
    private int timeout_ = 0; // the time out setting

    /**
     * Creates a CMConnector object
     * 
     * @param url
     *            an URL
     */
    private CMConnector(String url) throws CMException
    {
        // Parses the URL and registers a new pool under it, replacing any pool already stored for
        // an equal URL; host, port and path for the pool are taken from the URL as parsed.
        try
        {
            url_ = new URL(url);
        }
        catch (MalformedURLException e)
        {
            throw new CMException(e, "cmErrDispatcherURL");
        }

        boolean secure = false;
        String protocol = url_.getProtocol();

        // Any protocol starting with https marks the pool secure; for example, https gives true
        // and http gives false.
        if (protocol != null && protocol.startsWith("https"))
            secure = true;

        busConnectionPools_.put(url_, new BusConnectionPool(url_.getHost(), url_.getPort(), url_.getPath(), secure, 2,
                100, 0));
    }

    /**
     * sets the time out.
     * @param timeout
     */
    public void setTimeoutInMilliseconds(int timeout)
    {
        timeout_ = timeout;
    }

    /**
     * gets the time out.
     * @return 0 if using default settings, otherwise, timeout_in_milliseconds
     */
    public int getTimeoutInMilliseconds()
    {
        return timeout_;
    }

    /**
     * executeMethod allows implementors supply a time out if a response is not returned within the given time interval.
     * If unspecified, the method is executed directly on the calling thread.
     * 
     * @param obj
     * @param method
     */
    private void executeMethod(com.norbevia.cm.connectors.BusConnectionPool.BusConnection obj, BusMethod method)
            throws Exception
    {
        // With no positive timeout the request blocks this thread, and any exception goes straight
        // to the caller.
        if (timeout_ <= 0)
        {
            obj.execute(method);
        }
        else
        {
            Thread thread = null;
            CMConnectorRunnable connectorRunnable = null;
            try
            {
                // Otherwise the request runs on a new thread, and this thread waits up to timeout_
                // milliseconds on the runnable's monitor, which run notifies when it is done.
                connectorRunnable = new CMConnectorRunnable(obj, method);
                thread = new Thread(connectorRunnable);
                thread.start();
                try
                {
                    synchronized (connectorRunnable)
                    {
                        connectorRunnable.wait(timeout_);
                    }
                }
                catch (java.lang.InterruptedException e)
                {
                    // Ignore any InterruptedException that may occur
                }

                // Completion is checked before the exception, so a request still running when the
                // wait ends raises a timeout even if it fails later; the worker thread is not
                // stopped.
                if (!connectorRunnable.isCompleted())
                {
                    throw new CMResponseTimeoutException("cmConnectorTimeoutError");
                }

                // A failure on the worker thread is rethrown here, just as if the call had run
                // inline.
                Exception ex = connectorRunnable.getException();
                if (ex != null)
                {
                    throw ex;
                }
            }
            finally
            {
                // In the threaded path, reset closes the method's connection in every case,
                // whether the request completed or not.
                if (connectorRunnable != null)
                    connectorRunnable.reset(method);

                connectorRunnable = null;
                thread = null;
            }
        }
    }

    /**
     * Sends an empty elect element and does not read the response. A CMResponseTimeoutException
     * passes through unchanged; any other failure, including the cmUnexpectedError raised for a
     * missing pool, is wrapped as cmConnectorIOError with the server flag set.
     */
    public void electNotify() throws CMException, CMResponseException, CMResponseTimeoutException
    {
        try
        {
            // This call sits inside the outer try, so CMExecutionContext.tearDown runs even when
            // building or sending the request throws.
            setThreadExecutionContext("Election_SESS", "Election_REQ");

            CMElectPostMethod post = new CMElectPostMethod();
            post.addRequestHeaders(url_.getPath());
           
           

            // The body is a single bus element with no children that declares the SOAP, schema and
            // bus namespaces; the capacity of 3000 only presizes the buffer.
            StringBuffer sb = new StringBuffer(3000);
            sb.append("<bus:");
            sb.append("elect");

            sb.append(" xmlns:SOAP-ENV=\"");
            sb.append("http://schemas.xmlsoap.org/soap/envelope/");
            sb.append("\"");

            sb.append(" xmlns:xsi=\"");
            sb.append("http://www.w3.org/2001/XMLSchema-instance");
            sb.append("\"");

            sb.append(" xmlns:SOAP-ENC=\"");
            sb.append("http://schemas.xmlsoap.org/soap/encoding/");
            sb.append("\"");

            sb.append(" xmlns:xsd=\"");
            sb.append("http://www.w3.org/2001/XMLSchema");
            sb.append("\"");

            sb.append(" xmlns:bus=\"");
            sb.append("http://developer.norbevia.com/schemas/bibus/3/");
            sb.append("\"");

            sb.append(" xmlns:cm=\"");
            sb.append("http://developer.norbevia.com/schemas/bibus/3/");
            sb.append("\"");

            sb.append(">");

            sb.append("</bus:");
            sb.append("elect");
            sb.append(">");

            String message = sb.toString();

            post.setBody(message);
            post.prepareRequest();

            BusConnectionPool.BusConnection obj = null;
            
            try
            {
                // The pool is looked up under url_, the same key the constructor registered it
                // with.
                BusConnectionPool busPool = busConnectionPools_.get(url_);

                if (busPool == null)
                    throw new CMException("cmUnexpectedError");

                obj = busPool.get();

                executeMethod(obj, post);                
            }
            catch (IOException e)
            {
                throw new CMResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "CM"), true, null);
            }
            catch (CMResponseTimeoutException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new CMResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "CM"), true, null);
            }
            finally
            {
                // The connection goes back to the pool only if one was obtained, and it does so
                // after both success and failure.
                if (obj != null)
                    obj.release(post);
            }
        }
        finally
        {
            CMExecutionContext.tearDown();
        }
    }

    /**
     * Follows the same flow as electNotify with a different element, then parses the reply. The
     * URI that processResponse returns is not used here. A reply with neither a URI nor a fault
     * raises cmErrGetActiveCM, which the generic catch then wraps as cmConnectorIOError.
     */
    public void getActiveContentManager() throws CMException, CMResponseException
    {
        try
        {
            setThreadExecutionContext("Election_SESS", "Election_REQ");

            CMGetActiveContentManagerPostMethod post = new CMGetActiveContentManagerPostMethod();
            post.addRequestHeaders(url_.getPath());

            StringBuffer sb = new StringBuffer(3000);
            sb.append("<bus:");
            sb.append("getActiveContentManager");

            sb.append(" xmlns:SOAP-ENV=\"");
            sb.append("http://schemas.xmlsoap.org/soap/envelope/");
            sb.append("\"");

            sb.append(" xmlns:xsi=\"");
            sb.append("http://www.w3.org/2001/XMLSchema-instance");
            sb.append("\"");

            sb.append(" xmlns:SOAP-ENC=\"");
            sb.append("http://schemas.xmlsoap.org/soap/encoding/");
            sb.append("\"");

            sb.append(" xmlns:xsd=\"");
            sb.append("http://www.w3.org/2001/XMLSchema");
            sb.append("\"");

            sb.append(" xmlns:bus=\"");
            sb.append("http://developer.norbevia.com/schemas/bibus/3/");
            sb.append("\"");

            sb.append(" xmlns:cm=\"");
            sb.append("http://developer.norbevia.com/schemas/bibus/3/");
            sb.append("\"");

            sb.append(">");

            sb.append("</bus:");
            sb.append("getActiveContentManager");
            sb.append(">");

            String message = sb.toString();

            post.setBody(message);
            post.prepareRequest();

            BusConnectionPool.BusConnection obj = null;
            
            try
            {
                BusConnectionPool busPool = busConnectionPools_.get(url_);

                if (busPool == null)
                    throw new CMException("cmUnexpectedError");

                obj = busPool.get();

                executeMethod(obj, post);
                // Parsing happens before the finally block releases the connection, so the
                // response is read while the connection is still held.
                post.processResponse();                
            }
            catch (IOException e)
            {
                throw new CMResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "CM"), true, null);
            }
            catch (CMResponseTimeoutException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new CMResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "CM"), true, null);
            }
            finally
            {
                if (obj != null)
                    obj.release(post);
            }
        }
        finally
        {
            CMExecutionContext.tearDown();
        }
    }

    /**
     * Sends a notify element that carries the active URI and always asks for propagation; the
     * response is not parsed.
     */
    public void CMIsActivetNotify(String activeCMURI) throws CMException, CMResponseException
    {
        try
        {
            setThreadExecutionContext("NotifyCMIsActive_SESS", "NotifyCMIsActive_REQ");
            CMNotifyPostMethod post = new CMNotifyPostMethod();
            post.addRequestHeaders(url_.getPath());

            StringBuffer sb = new StringBuffer(3000);
            sb.append("<bus:");
            sb.append("notify");

            sb.append(" xmlns:SOAP-ENV=\"");
            sb.append("http://schemas.xmlsoap.org/soap/envelope/");
            sb.append("\"");

            sb.append(" xmlns:xsi=\"");
            sb.append("http://www.w3.org/2001/XMLSchema-instance");
            sb.append("\"");

            sb.append(" xmlns:SOAP-ENC=\"");
            sb.append("http://schemas.xmlsoap.org/soap/encoding/");
            sb.append("\"");

            sb.append(" xmlns:xsd=\"");
            sb.append("http://www.w3.org/2001/XMLSchema");
            sb.append("\"");

            sb.append(" xmlns:bus=\"");
            sb.append("http://developer.norbevia.com/schemas/bibus/3/");
            sb.append("\"");

            sb.append(">");

            sb.append("<notificationActiveContentManager>");
            sb.append("<uri xsi:type=\"xs:string\">");
            // The URI is escaped because it is inserted as element text; a null URI comes back
            // from escapeXml unchanged, and StringBuffer.append then writes the text null.
            sb.append(escapeXml(activeCMURI));
            sb.append("</uri>");
            sb.append("</notificationActiveContentManager>");
            sb.append("<propagate xsi:type=\"xsd:boolean\">true</propagate>");

            sb.append("</bus:");
            sb.append("notify");
            sb.append(">");

            String message = sb.toString();

            post.setBody(message);
            post.prepareRequest();

            BusConnectionPool.BusConnection obj = null;
            
            try
            {
                BusConnectionPool busPool = busConnectionPools_.get(url_);

                if (busPool == null)
                    throw new CMException("cmUnexpectedError");

                obj = busPool.get();

                executeMethod(obj, post);                
            }
            catch (IOException e)
            {
                throw new CMResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "CM"), true, null);
            }
            catch (CMResponseTimeoutException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new CMResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "CM"), true, null);
            }
            finally
            {
                if (obj != null)
                    obj.release(post);
            }
        }
        finally
        {
            CMExecutionContext.tearDown();
        }
    }

    /**
     * Escapes the XML special characters of a text value.
     */
    private static String escapeXml(String value)
    {
        // Null comes back unchanged. Example: a<b becomes a&lt;b.
        if (value == null)
            return value;

        // The buffer is presized to the input length and grows for each entity written. Every
        // character other than the five listed is copied as it is, so an empty string returns an
        // empty string.
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * sets up the execution context for this thread, using the server locale and the given session and request
     * contexts for the bibus header.
     *  
     */
    private void setThreadExecutionContext(String sessionContext, String requestContext)
    {
        // setUp must run before get so that get returns this thread's new context. The server
        // locale is used for both content and product locale; for example, a server locale of
        // en_US sets both preferences to en_US.
        CMExecutionContext.setUp();

        CMExecutionContext thisExecutionContext = CMExecutionContext.get();
        String strSessionContentLocale = ConfigurationFactory.getConfig().getServerLocale().toString();
        thisExecutionContext.setPreference(CMPreference.CONTENTLOCALE, strSessionContentLocale);
        thisExecutionContext.setPreference(CMPreference.PRODUCTLOCALE, strSessionContentLocale);
         // The bibus header is built from that locale together with the given session and request
         // contexts.
         thisExecutionContext.setBIBUSheader(CMExecutionContext.getDefaultBIBUSheader(strSessionContentLocale, 
        strSessionContentLocale, sessionContext, requestContext));
        thisExecutionContext.setRequestContext("Election_REQ");
        thisExecutionContext.setSessionContext("Election_SESS");

    }
    
   //test support
    public static void setImplementation_test(CMConnectorImplementation impl)
    {
        // Replaces the shared delegate for every later static call until resetImplementation_test
        // installs a new default.
        implementation = impl;
    }

    public static void resetImplementation_test()
    {
        implementation = new CMConnectorImplementation();
    }
    
    /**
     * Runs one request on a worker thread and publishes its outcome. exception_ and completed_ are
     * guarded by syncObject_, while completion is signalled on the runnable's own monitor, which
     * executeMethod waits on.
     */
    class CMConnectorRunnable implements Runnable
    {
        private com.norbevia.cm.connectors.BusConnectionPool.BusConnection obj_ = null;
        private BusMethod method_ = null;
        private Exception exception_ = null;
        private boolean completed_ = false;
        private Object syncObject_ = new Object();

        CMConnectorRunnable(com.norbevia.cm.connectors.BusConnectionPool.BusConnection obj, BusMethod method)
        {
            obj_ = obj;
            method_ = method;
        }

        /**
         * Closes the connection for the given method and ignores any IOException; the outcome
         * fields are left as they are.
         */
        public void reset(BusMethod method)
        {
            synchronized (syncObject_)
            {
                if (obj_ != null)
                {
                    try
                    {
                        obj_.closeConnection(method);
                    }
                    catch (java.io.IOException e)
                    {
                        // Ignore ... we are closing anyways
                    }
                }
            }
        }

        public Exception getException()
        {
            synchronized (syncObject_)
            {
                return exception_;
            }
        }

        public boolean isCompleted()
        {
            synchronized (syncObject_)
            {
                return completed_;
            }
        }

        public void run()
        {
            try
            {
                synchronized (syncObject_)
                {
                    // Cleared at the start so that a reused runnable never reports a previous
                    // outcome.
                    exception_ = null;
                    completed_ = false;
                }

                obj_.execute(method_);
            }
            catch (Exception ex)
            {
                synchronized (syncObject_)
                {
                    exception_ = ex;
                }
            }

            // Set after either a normal return or a caught exception, so a stored exception is
            // always paired with completed_ being true.
            synchronized (syncObject_)
            {
                completed_ = true;
            }

            // notify needs this monitor; it wakes the thread waiting in executeMethod.
            synchronized (this)
            {
                notify();
            }
        }
    }

    /**
     * Tries one socket connect to the host and port and closes the socket at once; completed_
     * becomes true only after both steps succeed, and exception_ holds any failure.
     */
    private static class PingRunnable implements Runnable
    {
        private String host_;
        private int port_;
        private boolean completed_ = false;
        private Exception exception_ = null;

        PingRunnable(String host, int port)
        {
            host_ = host;
            port_ = port;
        }

        public Exception getException()
        {
            return exception_;
        }

        public boolean isCompleted()
        {
            return completed_;
        }

        public void run()
        {
            try
            {
                // new Socket connects immediately and has no connect timeout of its own, so the
                // caller's bounded wait is what limits ping.
                Socket sock = new Socket(host_, port_);
                sock.close();
                completed_ = true;
            }
            catch (Exception e)
            {
                exception_ = e;
            }
            finally
            {
                // notify runs in finally, so the waiting caller is woken after both success and
                // failure.
                synchronized(this)
                {
                    notify();
                }
            }
        }
    }
}
