/*
 * Parses a logon request for a CAMRequest and reads its credentials and optional roles from the
 * request's root element. The credentials element holds XML as text, so parseRequest parses that
 * text and may replace the result with the decrypted contents of an encryptedValue element. Any
 * parse, Base64 decode or decryption failure is reported as cmNoPassport. The action string is
 * "logonAs" and the response element is "logonResponse".
 */
package com.norbevia.cm.request;

import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class logon extends CAMRequest
{
	// ----------------------------------------------------------------------------
	// Public Interface
	// ----------------------------------------------------------------------------

	public logon(CMStore store)
	{
		super(store);
	}

	/**
	 * Uses the required-child lookup, so a missing credentials child ends in CMException;
	 * parseRequest relies on that to find out whether a nested credentials element exists.
	 */
	protected XMLElement getCredentials(XMLElement requestElement)
		throws CMException
	{
		return requestElement.getChildWithName("credentials");
	}

	/**
	 * Roles are optional, so this may return null.
	 */
	protected XMLElement getRoles(XMLElement requestElement)
	{
		return requestElement.getOptionalChildWithName("roles");
	}

	protected void parseRequest()
		throws CMException
	{
		// The root element is read twice: once for credentials here and again for roles at the
		// end.
		XMLElement requestElement = getRootElement();
		credentialsElement_ = getCredentials(requestElement);

		try
		{
			// credentialsElement_.value_ contains the XML that we need to parse,
			// so wrap it in a credentials element and read it.
			XMLDocParser parser = new XMLDocParser(); 
			// The credentials text may hold several sibling elements, so it is wrapped in one
			// credentials tag to give the parser a single root.
			StringBuffer sb = new StringBuffer();
			sb.append("<").append("credentials").append(">");
			sb.append(credentialsElement_.value_);
			sb.append("</").append("credentials").append(">");
			XMLDoc doc = parser.readXML(sb.toString());

			credentialsElement_ = doc.getRootXMLElement();
			XMLElement encryptedElement = null;

			try
			{
				// If a nested credentials element exists, 'credentials' points
				// to it.
				XMLElement credentialsChildElement = getCredentials(credentialsElement_); 
				credentialsElement_ = credentialsChildElement;
				encryptedElement = credentialsElement_.getOptionalChildWithName("encryptedValue");
			}
	        catch (CMException cme)
		    {
				// Otherwise 'credentials' stays the root element and the
				// encrypted value is looked up under a credential element.
				XMLElement credentialElement = credentialsElement_.getOptionalChildWithName("credential");
				// Without a credential child, no encrypted value is used and the wrapped root
				// stays as the credentials.
				if (credentialElement != null)
				{
					encryptedElement = credentialElement.getOptionalChildWithName("encryptedValue");
				}
			}

			// An encryptedValue element with no text is treated as absent, and the plain
			// credentials are kept.
			if (encryptedElement != null && encryptedElement.value_ != null)
			{
				// We have an optional encryptedValue
				EncryptingSession es = CMServlet.CAMFactory_.createEncryptingSession();
				byte[] encryptedData = Base64.decode(encryptedElement.value_);
				byte[] decryptedData = es.decryptData(encryptedData);
				String credentials = new String(decryptedData, "utf-8");
				parser = new XMLDocParser(); 
				doc = parser.readXML(credentials);
				credentialsElement_ = doc.getRootXMLElement();
			}
		}
        catch (Exception e)
	    {
			// Every failure in the block, whether a CMException or a parser, decoding or
			// decryption error, becomes a cmNoPassport error.
			throw new CMException(e, "cmNoPassport");
		}
		
		// Runs only after the credentials parse succeeds, because any failure above throws before
		// this line.
		rolesElement_ = getRoles(requestElement);
	}

	// ----------------------------------------------------------------------------
	// Internal Methods
	// ----------------------------------------------------------------------------

	protected String getActionString()
	{
		return("logonAs");
	}

	protected String getResponseString()
	{
		return("logonResponse");
	}

	public void validate(IConfiguration c, Request r) throws CMException
	{
		
	}
}

// end of file
