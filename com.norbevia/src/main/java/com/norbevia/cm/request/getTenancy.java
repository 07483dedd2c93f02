package com.norbevia.cm.request;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.UserSessionCacheEntry;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;

/**
 * Returns the tenancy information of the current user: the write tenant
 * and the read tenants, serialized as a SOAP response.
 */
public class getTenancy extends RequestHandler
{
    /**
     * Public constructor for creating request handlers for requests.
     *
     * @param store A CMStore handle that the request should use when serving the request.
     */
    public getTenancy(CMStore store) {
        super(store);
    }

    @Override
    public void getParams(XMLElement requestElement) throws CMException {
        // This request does not send any params.
    }

    @Override
    public boolean handle(IConfiguration c, Request r) throws CMException
    {
        boolean rc = true;  // assume success, since no actual request real work to do

        final CMExecutionContext context = CMExecutionContext.get();

        // Ensure user is an admin as a quick rejection of non-admin access.
        final boolean isAdmin = context.getCurrentUserIsAdministrator();
        // Non-administrators get the same error as an unknown request, so the request's existence
        // is not revealed to them.
        if(!isAdmin)
        {
            throw new CMException("cmUnknownRequest", new CMException.Parm("Name", "getTenancy"));
        }

        printResponse();
        return rc;
    }


    private void printResponse()
    {
		UserSessionCacheEntry user = CMExecutionContext.get().getContext().getCurrentUserSession();
		// A null session throws an unchecked exception, not a CMException.
		if (user == null) throw new IllegalStateException("getTenancy request must be run as a user.");

        CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
        // begin request response element.
        out.indent();
        out.print("<"); out.print(getCMPrefixString()); out.print(":getTenantsResponse");
        out.print(" xmlns:cm=\"" + getBiBusNamespace() + "\"");
        out.print(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        out.print(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
        out.println(" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");

        out.indent();
        out.println("<writeTenantID xsi:type=\"bus:stringProp\">");
            out.indent();
                out.print("<value xsi:type=\"xsd:string\" xml:space=\"preserve\">");
                out.print(tenantRegistry.getTenantIdStringFromInt(user.getTenantId()));
                out.println("</value>");
            out.unindent();
       out.println("</writeTenantID>");

       int[] readTenantId = user.getReadTenantIds();
       out.print("<readTenantIDs xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[");
       // A null read-tenant list is written as an empty nil array of size 0; an empty array gives
       // size 0 with no items.
       if (readTenantId == null) {
           out.println("0]\" xsi:isNil=\"true\" />");
       } else {


           out.print(readTenantId.length);
           out.println("]\" >");

                 out.indent();
	                 for (int tenantId : readTenantId) {
	                     out.print("<item xsi:type=\"xsd:string\" xml:space=\"preserve\">");
	                     out.print(tenantRegistry.getTenantIdStringFromInt(tenantId));
	                     out.println("</item>");
	                 }
                 out.unindent();

           out.println("</readTenantIDs>");
       }
       out.unindent();

        // end request response element
        out.print("</"); out.print(getCMPrefixString()); out.println(":getTenantsResponse>");
        out.unindent();
    }

    /**
     * This request does no validation.
     *
     * {@inheritDoc}
     */
    public void validate(IConfiguration c, Request r) throws CMException {
    }
}
