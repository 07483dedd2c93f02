package com.norbevia.cm.server;

import com.norbevia.pogo.pdk.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/******************************************************************************
 * Class/Interface declaration
 ******************************************************************************/
public interface Servlet {

    /**
     * Executes immediately before the Content Manager gets destroyed. Stub for extended methods to
     * implement
     */
    public void destroy();

    /**
     * Configures the Content Manager.
     */
    public void configure(Configuration configuration);

    /**
     * Reconfigures the Content Manager.
     */
    public void reconfigure(Configuration configuration);

    /**
     * Handles an HTTP POST.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res, long currentTime) throws ServletException;

    /**
     * Initializes the Content Manager.
     */
    public void init();

    /*
     * Initialize the content store before any locks have been acquired
     */
    public boolean initializeContentStoreContentIndependentBeforeLock();
    
    /**
     * Initialize the content store (that transition the standby servlet to active)
     */
    public void initializeContentStoreForActive(boolean suspended);

    /**
     * Initialize the content store (that transition the active servlet to standby)
     */
    public void initializeContentStoreForStandby(boolean firstTime, boolean suspended);
    
    /**
     * Prints the properties of this Content Manager to the console
     */
    public void PrintProps();

    /**
     * Prints a specific property of this Content Manager to the console, but only if the property
     * parameter matches one of the properties
     * 
     * @param property The property to print
     */
    public void PrintProp(String property);

    /**
     * Gets called to perform an HTTP GET.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;

    /**
     * Processes an XML request, sends the response to the indicated output file
     */
    public void ExecuteStaticRequest(File request, File output);

    /**
     * Processes an XML request, returns the response String
     * 
     * @param data The request
     */
    public String ExecuteStaticRequest(String data);

    /**
     * Executes a Custom Request and returns the result of that request in a String representation.
     */
    public String executePluginRequest(String request, boolean asSysAdmin);

    /**
     * Processes an XML request, returns the response String
     * 
     * @param data The request
     * @param mustBeInitialized true if the request must not run while the CM is not operational
     * @param bodyRequest true if the request is SOAP body content that still needs the SOAP envelope
     */
    public String ExecuteStaticRequest(String data, boolean mustBeInitialized, boolean bodyRequest);

    /**
     * Processes an XML request, returns the response String
     * 
     * @param data The request
     * @param mustBeInitialized true if the request must not run while the CM is not operational
     */
    public String ExecuteStaticRequest(String data, boolean mustBeInitialized);

    /**
     * Processes an Untrusted XML request.
     * 
     * @param data The client XML data - a String starting with "<?xml"
     */
    public String ExecuteUntrustedStaticRequest(String data, boolean mustBeInitialized);

    /**
     * Processes the caller's requestDoc as an untrusted request and writes the response to the
     * given OutputStream.
     * 
     * @param passportID The passport the request runs under
     * @throws SAXException
     * @throws CMException
     */
    public void ExecuteUntrustedStaticRequest(String passportID, XMLDoc requestDoc, XMLElement originalHeader, boolean mustBeInitialized, OutputStream output) throws SAXException,
            CMException;

    /**
     * Processes a raw XML request.
     * 
     * @param data The client XML data as raw byte array
     */
    @Deprecated
    public byte[] ExecuteStaticRequest(byte[] data);

    /**
     * Processes a raw XML request.
     * 
     * @param data The client XML data as raw byte array
     * @param tenantID The tenant the request runs for
     */
    @Deprecated
    public byte[] ExecuteStaticRequest(byte[] data, String tenantID);

    /**
     * Process a raw XML request.
     * 
     * @param data The client XML data as raw byte array
     */
    public byte[] ExecuteStaticRequest(byte[] data, boolean mustBeInitialized);

    /**
     * Creates SDS connector thread and starts it
     */
    public void startSDSConnector();

    /**
     * Creates Index/Search feeds connector thread and starts it
     */
    public void startIndexConnector();

    /**
     * Starts the Synchromesh connector, following the same pattern as the SDS and Index connectors
     * above.
     */
    public void startSynchromeshConnector();

    /**
     * Value indicating that the servlet is not running.
     */
    public static final int NOT_RUNNING = 0;

    /**
     * Value indicating that the servlet is running and ready for business.
     */
    public static final int RUNNING = 1;

    /**
     * Value indicating that the servlet has been put in stand-by mode.
     */
    public static final int STAND_BY_MODE = 2;

    /**
     * Value to indicate there is no error present
     */
    public static final int ERROR_CLEAR = 0;

    /**
     * Value to indicate a standard recoverable error occurred during init() such as a null or
     * invalid app config
     */
    public static final int ERROR_INIT_RECOVERABLE = 1;

    /**
     * Value to indicate a serious error occurred during init() from which a recovery is not likely
     * to occur
     */
    public static final int ERROR_INIT_UNRECOVERABLE = 2;

    /**
     * Flag indicating that an error has occurred
     */
    public void setError(int errorCode);

    /**
     * Indicates whether or not the servlet is running fine or whether an error has occurred
     */
    public int getError();

    /**
     * Clears the flag indicating the error and switches to normal operating mode
     */
    public int clearError();
}
