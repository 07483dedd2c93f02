/*
 * Handles an elect request. prepareRequest parses the first data element, reads parameters and
 * logs an audit message under the Audit.Admin.CM category. handle checks the caller's
 * administration capability, writes an electResponse element around doAction, and doAction calls
 * negotiate on the servlet's static sync thread. getParams keeps state across calls: once
 * executedGetParams is set, a call whose element is the one held in didGetParmUsingXMLEl_ clears
 * that field and returns.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class elect extends RequestHandler {

    public elect(CMStore store) {
        super(store);
    }

    /**
     * Set by the first getParams call and never reset in this handler.
     */
    boolean executedGetParams = false;

    /**
     * Prepare request
     *
     * @exception CMException
     */
    @Override
    public void prepareRequest(IConfiguration configuration, Request request) throws CMException {

        // If no data element is found, the method returns before reading parameters or writing the
        // audit message.
        if (!parseForFirstDataElement()) {
            return;
        }

        getParams(didGetParmUsingXMLEl_);

        // Add IPF properties / data to the execution context object.
        CMExecutionContext currentContext = CMExecutionContext.get();
        currentContext.setIPFCategory("Audit.Admin.CM");

        CMIndications.Audit_Message_FreeFormText("cmElectRequestReceived",
                                                 new CMException.Parm[0],
                                                 50000,
                                                 "Request",
                                                 "ContentManagerService",
                                                 "",
                                                 "Info",
                                                 null);

    }

    /**
     * Get the parameters out of the XML for an elect request
     *
     * @param requestElement
     *            the parsed command
     * @exception CMException
     */
    @Override
    public void getParams(XMLElement requestElement) throws CMException {
        // We get the params twice per request.
        if (didGetParmUsingXMLEl_ == requestElement && executedGetParams) {
            // Clearing the field means a further call with the same element no longer matches this
            // test.
            didGetParmUsingXMLEl_ = null;
            return;
        }
        executedGetParams = true;
    }

    /**
     * Writes the elect response around the negotiation with the sync thread.
     *
     * @param configuration
     * @param request
     * @return the result of doAction
     * @throws CMException
     */
    @Override
    public boolean handle(IConfiguration configuration, Request request) throws CMException {

        boolean rc = false;
        XMLElement xmlEl;
        CMExecutionContext currContext;
        currContext = CMExecutionContext.get();

        // The capability is demanded only when the context asks for an access check.
        if (currContext.requireAccessCheck() && !currContext.hasCapability("canUseAdministrationPortal")) {
            throw new CMException("cmNoAdminCapability");
        }

        xmlEl = getRootElement();
        out.print("\t<");
        out.print(getCMPrefixString());
        out.print(":");
        out.print("electResponse");
        out.print(" xmlns:");
        out.print("cm");
        out.print("=\"");
        out.print(getBiBusNamespace());
        // The cm1 namespace is declared only when getCMS_V1Namespace is non-null. The closing
        // quote printed after this block ends whichever attribute was written last.
        if (getCMS_V1Namespace() != null) {
            out.print("\"");
            out.print(" xmlns:");
            out.print("cm1");
            out.print("=\"");
            out.print(getCMS_V1Namespace());
        }
        out.print("\">\r\n");

        rc = doAction(xmlEl, "\t\t");

        out.print("\t</");
        out.print(getCMPrefixString());
        out.print(":");
        out.print("electResponse");
        out.print(">");

        return rc;
    }

    public boolean doAction(XMLElement requestElement, String tabPrefix) throws CMException {

        getParams(requestElement);
        // syncThread_ is static on CMServlet and shared by all requests. doAction returns true
        // whenever negotiate returns normally.
        CMServlet.syncThread_.negotiate();
        return (true);
    }

    @Override
    public void validate(IConfiguration configuration, Request request) throws CMException {
    }

}
