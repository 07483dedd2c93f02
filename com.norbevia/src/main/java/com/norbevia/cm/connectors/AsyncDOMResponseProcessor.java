package com.norbevia.cm.connectors;

import com.norbevia.cm.server.AsyncRequestState;
import com.norbevia.cm.server.CMException;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.NamespaceContext;
import org.jaxen.SimpleNamespaceContext;
import org.xml.sax.SAXException;

/**
 * This class is a processor for handling Bibus SOAP
 * responses from calls made asynchronously. The response is
 * processed using DOM parsing.
 *
 * @see AsyncResponseProcessor
 */
public class AsyncDOMResponseProcessor implements AsyncResponseProcessor {

    /**
     * xpath for soap fault element.
     */
    private static final String XP_SOAPFAULT = "//SOAP-ENV:Fault";
    /**
     * xpath for primary request element.
     */
    private static final String XP_PRIMARYREQUEST = "//bus:primaryRequest";
    /**
     * xpath for status code.
     */
    private static final String XP_STATUS = "//bus:status";
    /**
     * xpath for message string.
     */
    private static final String XP_MESSAGESTRING = "//bus:messageString";
    /**
     * xpath for error code.
     */
    private static final String XP_ERRORCODE = "//bus:errorCode";
    /**
     * xpath for fault string.
     */
    private static final String XP_FAULTSTRING = "//faultstring";
    /**
     * xpath for fault code.
     */
    private static final String XP_FAULTCODE = "//faultcode";
    /**
     * AsyncResponseState.
     */
    AsyncRequestState response = null;

    /**
     * Constructor.
     */
    public AsyncDOMResponseProcessor() {
        // One state object per processor instance, so an instance is reused across responses only
        // if its earlier results may carry over.
        response = new AsyncRequestState(4);
    }

    /**
     * get namespace context for document.
     * @return SimpleNamespaceContext
     */
    private NamespaceContext getNamespaceContext() {
        // Prefixes must match those used in the XP_ constants; an unbound prefix would make the
        // XPath fail to evaluate.
        SimpleNamespaceContext ctx = new SimpleNamespaceContext();
        ctx.addNamespace("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
        ctx.addNamespace("bus", "http://developer.norbevia.com/schemas/bibus/3/");
        return ctx;
    }

    /**
     * {@inheritDoc}
     *
     * Note: status code not implemented in this class.
     */
    public void processStatusCodes(BusMethod method) {}

    /**
     * {@inheritDoc}
     */
    public AsyncRequestState processResponse(InputStream responseStream) throws CMException {

        SAXReader reader = new SAXReader();
        try {
            // SOAP responses carry no DTD; refuse them to keep external entities out
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            // A response that is not well-formed XML becomes a cmAsyncResponseParseFailure
            // CMException.
            Document responseDoc = reader.read(responseStream);
            // if a fault, just take this as an exception situation
            XPath faultPath = responseDoc.createXPath(XP_SOAPFAULT);
            faultPath.setNamespaceContext(getNamespaceContext());
            Node faultNode = faultPath.selectSingleNode(responseDoc);

            // A fault short-circuits status handling, so a faulted response never updates the
            // request state.
            if (null != faultNode) {
                processFault(faultNode);

            } else {
                // get the status
                XPath primaryRequestPath = responseDoc.createXPath(XP_PRIMARYREQUEST);
                primaryRequestPath.setNamespaceContext(getNamespaceContext());

                XPath statusPath = responseDoc.createXPath(XP_STATUS);
                statusPath.setNamespaceContext(getNamespaceContext());

                Node primaryRequestNode = primaryRequestPath.selectSingleNode(responseDoc);
                Node statusNode = statusPath.selectSingleNode(responseDoc);

                // Both elements are optional; a response with neither leaves the state object
                // unchanged.
                if (null != primaryRequestNode) {
                    processPrimaryRequest(primaryRequestNode);
                }

                if (null != statusNode) {
                    processStatus(statusNode);
                }
            }

        } catch (DocumentException e) {
            CMException cex = new CMException(e, "cmAsyncResponseParseFailure");
            throw cex;
        } catch (SAXException e) {
            CMException cex = new CMException(e, "cmAsyncResponseParseFailure");
            throw cex;
        }
        return response;
    }

    /**
     * Processes fault.
     * @param faultNode node containing fault info
     */
    private void processFault(Node faultNode) {
        // either a real fault or a soap fault
        Node messageNode = faultNode.selectSingleNode(XP_MESSAGESTRING);
        // Bibus fault details are preferred; the plain SOAP faultstring and faultcode are used
        // only when the bus elements are absent, and missing values stay empty strings.
        Node errorCodeNode = faultNode.selectSingleNode(XP_ERRORCODE);
        String message = "";
        String code = "";
        if (null == messageNode) {
            // maybe a soapfault
            Node faultStringNode = faultNode.selectSingleNode(XP_FAULTSTRING);
            if (null != faultStringNode) {
                message = faultStringNode.getText();
            }
        } else {
            message = messageNode.getText();
        }
        if (null == errorCodeNode) {
            Node faultCodeNode = faultNode.selectSingleNode(XP_FAULTCODE);
            if (null != faultCodeNode) {
                code = faultCodeNode.getText();
            }
        } else {
            code = errorCodeNode.getText();
        }

        CMException cex = new CMException("cmAsyncRemoteFault",
                new CMException.Parm("FaultCode", code), new CMException.Parm("FaultMessage", message));

        response.setException(cex);
    }

    /**
     * Processes status code.
     * @param statusNode node with status info
     * @throws CMException CMException
     */
    private void processStatus(Node statusNode) throws CMException {
        if (statusNode != null) {
            String status = statusNode.getText();
            // Both working states map to 0 and both finished states to 1; any other text is
            // rejected as an invalid state.
            if (status.equals("working"))
                this.response.setRequestState(0);
            else if (status.equals("stillWorking"))
                this.response.setRequestState(0);
            else if (status.equals("complete"))
                this.response.setRequestState(1);
            else if (status.equals("conversationComplete"))
                this.response.setRequestState(1);
            else {
                CMException cex = new CMException("cmAsyncResponseInvalidState");
                throw cex;
            }
        } else {
            CMException cex = new CMException("cmAsyncResponseInvalidState");
            throw cex;
        }
    }

    /**
     * Process primary request.
     * @param primaryRequestNode primary request
     */
    private void processPrimaryRequest(Node primaryRequestNode) {
        if (primaryRequestNode != null) {
            // The whole element, tags included, is stored as XML text rather than just its
            // content.
            String primaryRequestXML = primaryRequestNode.asXML();

            this.response.setPrimaryRequest(primaryRequestXML);
        }
    }
}
