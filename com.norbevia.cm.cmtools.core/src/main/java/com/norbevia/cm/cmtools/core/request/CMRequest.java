package com.norbevia.cm.cmtools.core.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * A request to the CM: it writes its SOAP body (or its whole envelope) and reads the response
 * the CM sends back into itself.
 */
public abstract class CMRequest {

	private String caption;

	/**
	 * False by default, so CMRequestRenderer builds the envelope from buildSoapBody.
	 */
	private boolean managesFullEnvelope = false;

	/**
	 * Adds the request element (in the biBus namespace) to the SOAP body.
	 */
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
	}

	/**
	 * Adds the CAM section with the passport to the biBus header; logon and logoff requests
	 * send their own passport and credentials.
	 */
	protected void buildBiBusHeader(Element biBusHeader, String passportId) {
		XMLRequestRenderer.addCAMPassport(biBusHeader, passportId);
	}

	/**
	 * Reads the response envelope of this request.
	 */
	public abstract void parse(Document doc) throws CMToolsException;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public boolean hasCaption() {
		return caption != null;
	}

	/**
	 * @return true if an authentication fault should make the job log on and send the request
	 *         again
	 */
	public boolean performLogonOnAuthenticationFault() {
		// IdentityRequest overrides this to return false.
		return true;
	}

	/**
	 * @return true if faults in the response are handed to parse instead of being thrown
	 */
	public boolean suppressErrors() {
		return false;
	}

	/**
	 * @return true if the SOAP text sent is to be kept through setHistorySOAPRequest
	 */
	public boolean wantsHistory() {
		return false;
	}

	public void setHistorySOAPRequest(String text) {
	}

	/**
	 * A request that manages its full envelope supplies it with getFullEnvelope instead of a body.
	 */
	protected void setManagesFullEnvelope(boolean managesFullEnvelope) {
		this.managesFullEnvelope = managesFullEnvelope;
	}

	public boolean managesFullEnvelope() {
		return managesFullEnvelope;
	}

	public String getFullEnvelope(String passportId, String biBusNS) {
		// This is read only when managesFullEnvelope is true; a request that sets that flag must
		// override this method.
		return null;
	}

	/**
	 * @return extra HTTP headers to send with this request, or null
	 */
	public Properties getHeaders() {
		// Null and an empty Properties both add no headers.
		return null;
	}
}
