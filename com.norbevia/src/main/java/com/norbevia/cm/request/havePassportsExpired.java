package com.norbevia.cm.request;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Given a list of Passports, determine which of the passports have expired and which are still valid.
 * An expired passport is the same as invalid on client side.
 */
public class havePassportsExpired extends RequestHandler
{
	public havePassportsExpired(CMStore store)
	{
		super(store);
	}

	public boolean handle(IConfiguration c, Request rq) throws CMException
	{
		// Always returns true; the response holds one boolean for each passport.
		final boolean rc = true; // assume success - since we do not do any action on the content store
		final CMExecutionContext currContext = CMExecutionContext.get();
		// Only callers with a trusted service may use this request.
		if (currContext.getTrustedService() == null)
			throw new CMException("cmRequestNotTrusted");
		XMLElement xmlEl = getRootElement();
		out.print("\t<");
		out.print(getCMPrefixString());
		out.print(":");
		out.print("havePassportsExpiredResponse");
		out.print(" xmlns:");
		out.print("cm");
		out.print("=\"");
		out.print(getBiBusNamespace());
		if(getCMS_V1Namespace() != null)
		{
			out.print("\"");
			out.print(" xmlns:");
			out.print("cm1");
			out.print("=\"");
			out.print(getCMS_V1Namespace());
		}
		out.print("\">\r\n");

		doAction(xmlEl);

		out.print("\t</");
		out.print(getCMPrefixString());
		out.print(":");
		out.print("havePassportsExpiredResponse");
		out.print(">");

		return rc;
	}

	public void doAction(XMLElement requestElement) throws CMException
	{
		List<String> results = getResults(requestElement);
		//output the list of booleans (in the same order as they are in the incoming list)
		emitArrayElement("result", "xsd", "boolean");
		
		// Completes the array type opened by emitArrayElement with the size, for example
		// xsd:boolean[3].
		out.print(results.size());
		out.print("]\">\r\n");
		for (int i = 0; i < results.size(); i++ )
			emitElement("item", "xsd", "boolean", results.get(i));
		emitEndElement("result");
	}

	/**
	 * @return a List(String) which will either contain a string representation of either true or false
	 */
	public List <String> getResults(XMLElement requestElement)throws CMException
	{
		final List<String> results = new ArrayList<String>();
		final XMLElement passportIDsXmlElm = requestElement.getChildWithName("passportIDs");
		final List<XMLElement> items = passportIDsXmlElm.getChildren();
		// A passportIDs element with no children gives an empty result array.
		if( items != null )
		{
			for(int i = 0; i < items.size() ; i++)
			{
				XMLElement item = items.get(i);
				String passport = item.value_;
				//if passport is in the session cache , then it has not expired ...
				if( passport != null && CMExecutionContext.sessionCacheContainsPassport(passport))
					results.add("false");
				else
					results.add("true");

			}
		}
		return results;
	}

	public void validate(IConfiguration c, Request r)
	throws CMException 
	{
	}
}
