package com.norbevia.cm.cmtools.core.request.authentication;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The CM logoff method for the session of a passport (the communicator forgets the passport
 * before the request is sent).
 */
public class CMLogoffRequest extends CMRequest {

	/**
	 * The passport of the session to end.
	 */
	private String passportId;

	public CMLogoffRequest(String passportId) {
		this.passportId = passportId;
	}

	@Override
	protected void buildBiBusHeader(Element biBusHeader, String currentPassportId) {
		// Sends its own passport instead of currentPassportId, because the communicator has
		// already forgotten it.
		super.buildBiBusHeader(biBusHeader, passportId);
	}

	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
		// The method element is empty; the header's passport alone names the session.
		soapBody.addElement(new QName("logoff", biBusNS));
	}

	@Override
	public void parse(Document doc) throws CMToolsException {
		// logoffResponse is empty
	}

	/**
	 * Logging off must not start a logon.
	 */
	@Override
	public boolean performLogonOnAuthenticationFault() {
		return false;
	}
}
