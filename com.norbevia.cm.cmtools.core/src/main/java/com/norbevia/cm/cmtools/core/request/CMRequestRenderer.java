package com.norbevia.cm.cmtools.core.request;

import com.norbevia.cm.cmtools.core.constants.CMConstants;
import com.norbevia.cm.cmtools.core.exceptions.CAMAuthRecoverableException;
import com.norbevia.cm.cmtools.core.exceptions.CAMAuthUnrecoverableException;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Turns a CMRequest into the HTTP POST the CM expects and reads the CAM passport and the SOAP
 * faults out of its responses.
 */
public class CMRequestRenderer {

	private static final CMRequestRenderer INSTANCE = new CMRequestRenderer();

	/**
	 * Matching on local-name() ignores prefixes, so the CM's choice of SOAP prefix does not
	 * matter.
	 */
	private static final String ENVELOPE = "/*[local-name()='Envelope']";

	private CMRequestRenderer() {
	}

	public static CMRequestRenderer get() {
		return INSTANCE;
	}

	/**
	 * Builds the POST of the request's envelope to the dispatcher URL with the SOAPAction header and
	 * the request's own extra headers.
	 */
	public PostMethod renderRequest(CMRequest request, String dispatcherURL, String passportId, String soapAction,
			String biBusNS) {
		String envelope;
		if (request.managesFullEnvelope()) {
			envelope = request.getFullEnvelope(passportId, biBusNS);
		} else {
			// Only this path puts the passport into the biBus header; a full envelope has to embed
			// it itself.
			envelope = XMLRequestRenderer.renderSOAPEnvelope(request, passportId, biBusNS).asXML();
		}
		PostMethod post = new PostMethod(dispatcherURL);
		post.setRequestHeader("SOAPAction", soapAction);
		Properties headers = request.getHeaders();
		if (headers != null) {
			for (String name : headers.stringPropertyNames()) {
				// setRequestHeader replaces an existing header, so an entry named SOAPAction
				// overrides the one set above.
				post.setRequestHeader(name, headers.getProperty(name));
			}
		}
		try {
			// Every JVM supports UTF-8, so this catch exists only to satisfy the checked
			// exception.
			post.setRequestEntity(new StringRequestEntity(envelope, "text/xml", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return post;
	}

	/**
	 * Throws the exception matching a SOAP fault in the response. A CAM exception (in the biBus
	 * header, or in the fault detail for logon requests) decides between the two authentication
	 * exceptions; the CM's cmCAMRequired (a request without passport) asks for a logon as well; any
	 * other fault gives a CMToolsException with the fault's messages.
	 */
	public void checkForErrors(Document response) throws CMToolsException {
		Element fault = (Element) response.selectSingleNode(ENVELOPE + "/*[local-name()='Body']/*[local-name()='Fault']");
		if (fault == null) {
			return;
		}
		// Each messageString under the fault adds its own line. For example, faultstring "x" with
		// messages m1 and m2 gives "x\nm1\nm2".
		StringBuilder message = new StringBuilder(fault.elementTextTrim("faultstring"));
		for (Node messageString : fault.selectNodes(".//*[local-name()='messageString']")) {
			message.append('\n').append(messageString.getText().trim());
		}
		// Both codes are searched across the whole document, header included. valueOf gives ""
		// when a code is absent, and "" matches none of the constants.
		String camError = response.valueOf("//*[local-name()='exception']/*[local-name()='errorCodeString']");
		String cmError = response.valueOf("//*[local-name()='errorDetailDocument']/*[local-name()='errorCode']");
		// cmCAMRequired makes the fault recoverable even when a CAM code says unrecoverable.
		if (CMConstants.CAM_EXCEPTION_CAMAUTHUSERRECOVERABLE.equals(camError) || CMConstants.CM_ERROR_CAMREQUIRED.equals(cmError)) {
			throw new CAMAuthRecoverableException(message.toString());
		}
		if (CMConstants.CAM_EXCEPTION_CAMAUTHUNRECOVERABLE.equals(camError)) {
			throw new CAMAuthUnrecoverableException(message.toString());
		}
		// Once a fault is found every path throws; only a response without a fault returns
		// normally.
		throw new CMToolsException(message.toString());
	}

	/**
	 * @return the passport id in Header/biBusHeader/CAM/CAMPassport/id, or null if there is none
	 */
	public String grabPassportId(Document response) {
		Node id = response.selectSingleNode(ENVELOPE + "/*[local-name()='Header']/*[local-name()='biBusHeader']"
				+ "/*[local-name()='CAM']/*[local-name()='CAMPassport']/*[local-name()='id']");
		// An empty id element gives "", not null.
		return id == null ? null : id.getText();
	}
}
