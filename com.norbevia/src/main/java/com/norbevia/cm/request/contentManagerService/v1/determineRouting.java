/*
 * Tells a client which server group should handle a set of object paths. prepareRequest parses the
 * request's objectPaths into store paths and registers each one, plus /configuration and
 * /directory, for locking. handle then takes those locks and asks the shared RoutingManager for a
 * server-group name, which it writes as the SOAP response.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.server.routing.RoutingManager;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.ListIterator;

public class determineRouting extends RequestHandler
{

    /**
     * Stays null when the request's objectPaths element has no children, and that null is what
     * goes to RoutingManager.
     */
    private ArrayList objectPaths_;

    public determineRouting(CMStore store)
    {
        super(store);
    }

    public void prepareRequest(IConfiguration c, Request rq) throws CMException
    {
        setReqParams(c, rq);
        // The root element is kept in the inherited field as well as parsed, so the base class can
        // use it later.
        didGetParmUsingXMLEl_ = getRootElement();
        getParams(didGetParmUsingXMLEl_);
    }

    public void getParams(XMLElement requestElement) throws CMException
    {
        // Starts a fresh lock list, so only paths registered by this call get locked in handle.
        lockedPaths_ = new ArrayList();
        XMLElement objectPathsEl = requestElement.getChildWithName("objectPaths");
        if (objectPathsEl.hasChildren())
        {
            objectPaths_ = new ArrayList();
            ListIterator iter = objectPathsEl.getChildren().listIterator();
            while (iter.hasNext())
            {
                XMLElement objectPath = (XMLElement)iter.next();
                // Empty or null entries are skipped instead of being parsed into a path.
                if ((objectPath.value_ != null) && (objectPath.value_.length() > 0))
                {
                    ICMStorePath path = new CMStoreXPath(objectPath.value_);
                    objectPaths_.add(path);
                    addObjectContextToLockPaths(path);
                }
            }
        }

        // These two are always registered for locking, even when no object paths were given.
        addObjectContextToLockPaths(new CMStoreXPath("/configuration"));
        addObjectContextToLockPaths(new CMStoreXPath("/directory"));
    }

    public boolean handle(IConfiguration c, Request rq) throws CMException
    {
        // Locks must be held before routing is determined, so the decision is made with the
        // registered contexts locked.
        LockPaths();
        RoutingManager routingManager = RoutingManager.getInstance();
        // The false argument is passed to the routing lookup unchanged.
        String serverGroupName = routingManager.determineRouting(objectPaths_, false);

        CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
        out.indent();

        out.print(baLT);
        out.print(getCMPrefixString());
        out.print(baColon);
        out.print("determineRoutingResponse");
        out.print(baPropNSDecl_Seg1);
        out.print(getCMPrefixString());
        out.print(baEqualsQuote);
        out.print(getNamespace());
        out.print(baQuote);
        // With no server group, the response element is closed immediately and has no result
        // child.
        if (serverGroupName == null)
        {
            out.print(baSlash_GT_EOL);
        } else
        {
            out.print(baGT_EOL);

            out.indent();

            out.print(baLT);
            out.print("result");
            out.print(baElemSP_Seg1);
            out.print("xsd");
            out.print(baColon);
            out.print("string");
            out.print(baQuote_GT);
            // The group name is XML-encoded so characters such as < or & cannot break the response
            // markup.
            out.print(XMLUtils.encode(serverGroupName));
            out.print(baLT_Slash);
            out.print("result");
            out.print(baGT_EOL);

            out.unindent();

            out.print(baLT_Slash);
            out.print(getCMPrefixString());
            out.print(baColon);
            out.print("determineRoutingResponse");
            out.print(baGT);
        }

        return true;
    }

    /**
     * Shared with getCMPrefixString to produce the namespace declaration on the response element.
     */
    protected String getNamespace()
    {
        return "http://developer.norbevia.com/schemas/contentManagerService/1";
    }

    protected String getCMPrefixString()
    {
        return "cm1";
    }

    /**
     * @see com.norbevia.cm.server.RequestHandler#validate(com.norbevia.cm.server.IConfiguration, com.norbevia.cm.server.Request)
     */
    public void validate(IConfiguration c, Request r) throws CMException
    {
    }

}
