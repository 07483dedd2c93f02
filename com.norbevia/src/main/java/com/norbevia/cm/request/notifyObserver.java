/*
 * Handles an observer notification request by appending data to a per-observer file and then
 * sending a fixed reply. prepareRequest creates a static map on first use, then passes the parsed
 * data element to getParams. getParams reads the observer name and the string form of its "rows"
 * child, and appends that text to the observer's file. The stream for each name stays open in the
 * map for later requests. handle then prints a notificationResponse element, and validate checks
 * nothing.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class notifyObserver extends RequestHandler {
    public notifyObserver(CMStore store) {
        super(store);
    }

    /**
     * Maps each observer name to its open appending stream and is shared by every instance;
     * getParams relies on prepareRequest having created it first.
     */
    private static HashMap hm_ = null;

    /**
     * Prepare for CM request - doing things like access checking
     *      @param c the connection
     *      @param rq the request
     *      @exception CMException for problems
     */
    @Override
    public void prepareRequest(IConfiguration c, Request rq) throws CMException {
        if (hm_ == null)
            hm_ = new HashMap();

        if (!parseForFirstDataElement())
            return; // enumerating open requests

        getParams(didGetParmUsingXMLEl_);
    }

    /**
     * Get the parameters
     *      @param requestElement XMLElement containing the parameters
     *      @exception CMException for problems
     */
    @Override
    public void getParams(XMLElement requestElement) throws CMException {
        // Process the param info
        if (didGetParmUsingXMLEl_ == requestElement && requestsInfo_.size() > 0) {
            // Clearing the marker means a later call with this same element takes the normal
            // parsing path below.
            didGetParmUsingXMLEl_ = null;
            return; // unused placeholder parms already filled in via parseForFirstDataElement call
        }

        String notificationData = null;
        String observerName = requestElement.getChildValueWithName("name");
        XMLElement xmlElm = requestElement.getChildWithName("rows");
        if (xmlElm != null)
            notificationData = xmlElm.toString();

        // One appending output file per observer, kept open.
        FileOutputStream fos = (FileOutputStream) hm_.get(observerName);
        // A null stream is stored when the file can't be opened, so later requests for that name
        // find null again and retry.
        if (fos == null) {
            // A null name passes the check, and concatenation then yields the file name
            // c:\null.txt.
            if (isPlainFileName(observerName)) {
                String fileName = "c:\\" + observerName + ".txt";
                try {
                    // Opening with true appends, so each notification adds to the file instead of
                    // replacing it.
                    fos = new FileOutputStream(fileName, true);
                } catch (FileNotFoundException fnfe) {
                    System.out.println("Can't create file");
                }
            } else {
                System.out.println("Can't create file");
            }
            hm_.put(observerName, fos);
        }

        try {
            // With no rows child or no stream, nothing is written and no error is raised.
            if (notificationData != null && fos != null) {
                fos.write(notificationData.getBytes());
                fos.flush();
            }
        } catch (IOException ioe) {
            // The failed stream remains in the map, so later requests reuse it.
            throw new CMException(ioe, "cmBadOutputFile", new CMException.Parm("Filename", "c:\\" + observerName + ".txt"));
        }
    }

    private static boolean isPlainFileName(String name) {
        // For example, "alerts" gives true, while "a/b" and "..\\x" give false.
        return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0);
    }

    @Override
    public void validate(IConfiguration c, Request rq) throws CMException {}

    /**
     * Handle the request.
     * @param c connection for current request
     * @param rq request for current request
     */
    @Override
    public boolean handle(IConfiguration c, Request rq) throws CMException {

        // The reply is written regardless of what getParams managed to store, and the result is
        // always true.
        generateResponse();

        return true;
    }

    public void generateResponse() {
        CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
        out.indent();
        out.print(baLT);
        out.print("cm");
        out.print(baColon);
        out.print("notificationResponse");
        out.print(baPropNSDecl_Seg1);
        out.print("cm");
        out.print(baEqualsQuote);
        out.print("http://developer.norbevia.com/schemas/bibus/3/");
        out.print(baQuote);
        out.print(baGT);
        out.indent();
        out.print(baLT);
        out.print("resultValue");
        out.print(baGT);
        // The result value is the constant 2 and does not depend on the request.
        int value = 2;
        out.print(value);
        out.print(baLT);
        out.print("/resultValue");
        out.print(baGT);
        out.print(baLT);
        out.print("/cm");
        out.print(baColon);
        out.print("notificationResponse");
        out.print(baGT);

    }
}
