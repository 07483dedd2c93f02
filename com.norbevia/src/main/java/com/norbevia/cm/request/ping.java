/*
 * Answers a ping request with an empty pingResponse element in the cm namespace. prepareRequest
 * parses the first data element, applies any options/delay value as the response delay and sets
 * the audit category, and handle then writes the response.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;

public class ping extends com.norbevia.cm.server.RequestHandler
{
	public ping(CMStore s) {
		super(s);
	}

	public void prepareRequest(IConfiguration c, Request r) throws CMException
	{
		if (!parseForFirstDataElement())
			return;

		getParams(didGetParmUsingXMLEl_);

		CMExecutionContext currentContext = CMExecutionContext.get();
		currentContext.setIPFCategory("Audit.Admin.CM");
	}

	public void getParams(XMLElement requestElement) throws CMException {
		XMLElement		optionsXmlElm = requestElement.getOptionalChildWithName("options");
		XMLElement		responseDelayElm;

		if (optionsXmlElm != null) {
			responseDelayElm = optionsXmlElm.getOptionalChildWithName("delay");

			if (responseDelayElm != null && responseDelayElm.value_ != null) {
				// Long.parseLong throws NumberFormatException on a non-numeric delay, which is not
				// a CMException. An element with no value leaves the delay unset.
				this.setResponseDelay(Long.parseLong(responseDelayElm.value_));
			}
		}
	}

	public boolean handle(IConfiguration c, Request r) throws CMException
	{
		boolean rc = true;
		CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
		out.indent();
		out.print(baLT);
		out.print(s2ba(getCMPrefixString()));
		out.print(baColon);
		out.print("pingResponse");

		out.print(" xmlns:"); out.print("cm"); out.print("=\""); out.print(getBiBusNamespace()); out.print("\">\r\n");

		// The indent and unindent calls are paired, so the element body stays empty and
		// indentation returns to its starting level before the flush.
		out.println();
		out.indent();

		out.unindent();
		out.print(baLT_Slash);
		out.print(s2ba(getCMPrefixString()));
		out.print(baColon);
		out.print("pingResponse");
		out.print(baGT);
		out.unindent();
		out.flush();

		return rc;
	}

	public void validate(IConfiguration c, Request r) throws CMException
	{
	}
}
