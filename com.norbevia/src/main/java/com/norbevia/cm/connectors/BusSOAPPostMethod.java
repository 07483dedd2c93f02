package com.norbevia.cm.connectors;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.ConnectionPool;
import com.norbevia.cm.util.TrustedSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;

/**
 * Bibus SOAP POST Method for communicating with Bibus servers.
 * This extends from {@link BusMethod}, sending its request as a POST.
 * Part of the BusConnection mechanism for communicating
 * with Bibus for SOAP calls.
 */
public class BusSOAPPostMethod extends BusMethod {
	/**
	 * HTTP SOAP action parameter.
	 */
	private String soapActionValue_;
	/**
	 * HTTP SOAP Header.
	 */
	private String soapHeader_;
	/**
	 * HTTP SOAP Body.
	 */
	private String soapBody_;

	/**
	 * xml fault.
	 */
	protected XMLElement fault_;

	/**
	 * message string.
	 */
	protected String messageString_;

	/**
	 * error code.
	 */
	protected String errorCode_;

	/**
	 * fault is from server.
	 */
	protected boolean faultIsServer_;

	/**
	 * signed request.
	 */
	protected byte[] signedRequest_;
	
	/**
	 * Holds the signed request bytes; it is replaced by prepareRequest and reset to empty by
	 * recycle.
	 */
	private ByteArrayOutputStream m_out = new ByteArrayOutputStream();

	/**
	 * Instantiates a new <tt>BusSOAPPostMethod</tt>.
	 *
	 * @param soapActionValue a value from the SOAPAction HTTP header
	 */
	public BusSOAPPostMethod(String soapActionValue){
		soapActionValue_=soapActionValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		// The class extends a GET method, so the verb is overridden here to send a POST.
		return "POST";
	}

	/**
	 * Adds Bibus specific SOAP headers.
	 *
	 * @param path path to add the headers to
	 */
	public void addRequestHeaders(String path) {
		setPath(path);
		setRequestHeader("Content-Type", "text/xml; charset=utf-8");
		setRequestHeader("Connection", "Keep-Alive");
		if (soapActionValue_ != null)
			setRequestHeader("SOAPAction", soapActionValue_);
	}
	
	public ByteArrayOutputStream getRequestOutputStream() {
		return m_out;
	}

	public void setRequestOutputStream(ByteArrayOutputStream out) {
		m_out = out;
	}

	/**
	 * Prepares the request for execution.
	 * Generates the request body as a String.
	 *
	 * @throws CMException if an error occurred in constructing the request
	 */
	public void prepareRequest() throws CMException{ //UTFDebug must have UTF-8 encoding
		// top of the request
		StringBuffer theRequest = new StringBuffer(2000);
		theRequest.append("<?xml version='1.0' encoding='UTF-8'?><SOAP-ENV:Envelope ");
		theRequest.append("xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		theRequest.append(" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"");
		theRequest.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		theRequest.append(" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"");
		theRequest.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		theRequest.append(">");

		// header
		theRequest.append("<SOAP-ENV:Header>");

		// A header set earlier is kept; otherwise the one from the current execution context is
		// used, and the section stays empty if that is null too.
		if (this.soapHeader_ == null) this.soapHeader_ = CMExecutionContext.get().getBIBUSheader(); // allow add later if needed
		if (this.soapHeader_ != null) 
			theRequest.append(this.soapHeader_);

		theRequest.append("</SOAP-ENV:Header>");

		// body
		theRequest.append("<SOAP-ENV:Body>");
		if (this.soapBody_ != null) 
			theRequest.append(this.soapBody_);
		theRequest.append("</SOAP-ENV:Body>");

		// end of soap envelope
		theRequest.append("</SOAP-ENV:Envelope>");

		String sRequest = theRequest.toString();

		// The body sent is the signed form of the envelope, not the envelope text itself.
		this.setRequestOutputStream(authorizeRequest(sRequest));
		// Content-Length is the size of the signed bytes, so it must be set after signing.
		setRequestHeader("Content-Length", String.valueOf(getRequestContentLength()));
	}

	/**
	 * {@inheritDoc}
	 */
	protected int getRequestContentLength() {
		return m_out.size();
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected boolean writeRequestBody(final HttpState state, final HttpConnection connection) throws IOException, HttpException {
		// Writes exactly the bytes counted by getRequestContentLength, keeping the header and body
		// consistent.
		connection.write(m_out.toByteArray());
		return true;
	}

	/**
	 * Authorize the request using CAM.
	 *
	 * @param request request to authorize
	 * @return signed request
	 * @throws CMException if an error occurred during CAM authorization
	 */
	protected ByteArrayOutputStream authorizeRequest(String request) throws CMException { //UTFDebug .getBytes() must be UTF-8
		ByteArrayOutputStream authorizedRequestStream = new ByteArrayOutputStream();
		try {
			TrustedSession session = ConnectionPool.getInstance().getSession();
			try {
				// Text is encoded as UTF-8 to match the encoding declared in the envelope.
				signedRequest_ = session.getTrustedRequestSession().setMessageTrust("CM", request.getBytes("UTF-8"));
			} finally {
				// The session is released whether or not signing succeeds.
				session.release();
			}
			CMIndications.CMTrace("cmSDSRequest", new CMException.Parm("request", new String(signedRequest_,"UTF-8")));
			authorizedRequestStream.write(signedRequest_);
		} catch (CAMCryptoException e) {
			CMException cmex = new CMException(e, "cmErrInitializingSession");
			CMIndications.logException(cmex);
			throw cmex;
		} catch(IOException ioe){
			CMException cmex = new CMException(ioe, "cmErrInitializingSession");
			CMIndications.logException(cmex);
			throw cmex;

		}
		return authorizedRequestStream;
	}

	/**
	 * Checks for fault information.
	 * If the name param is one of the fault elements, and the element is not
	 * already set, the value is set to fault.
	 *
	 * @param name name of node to check
	 * @param value value of node to check
	 * @param el element of node to check
	 */
	protected void checkForFaultInfo(String name, String value, XMLElement el) {
		if (name.equalsIgnoreCase("Fault")) {
			// Only the first occurrence of each element is kept; later ones are ignored.
			if (fault_ == null)
				fault_ = el;
		} else if (name.equalsIgnoreCase("messageString")) {
			if (messageString_ == null) {
				messageString_ = value;
				// An actionNotify message marks the fault as not from the server, even after a
				// faultcode of Server set the flag.
				if (messageString_.indexOf("actionNotify") >= 0 ||
						messageString_.indexOf("actionnotify") >= 0)
					faultIsServer_ = false;
			}
		} else if (name.equalsIgnoreCase("faultcode")) {
			if (value != null && value.equalsIgnoreCase("Server"))
				faultIsServer_ = true;
		} else if (name.equalsIgnoreCase("errorCode")) {
			if (errorCode_ == null)
				errorCode_ = value;
		}
	}


	/**
	 * {@inheritDoc}
     * In this case, the body will be a String containing the SOAP
     * Body section.
	 */
	@Override
	public void setBody(Object body) {
	   	// The body must be a String, or this cast throws ClassCastException.
	   	this.soapBody_= (String)body;
	}

	public void recycle() {
		super.recycle();
		// Clears the prepared bytes so a recycled method sends nothing stale until prepareRequest
		// runs again.
		m_out = new ByteArrayOutputStream();
		soapHeader_ = null;
		fault_ = null;
		messageString_ = null;
		errorCode_ = null;
		faultIsServer_ = false;
	}
	
	/**
	 * {@inheritDoc}
     * Does nothing in this class.
	 */
	@Override
	public void makeRequestTrusted(CAMFactory camFactory) throws CMException {
		// not implementing this, requests are trusted in prepareRequest
		// assumption is that this is not going to be used
	}

}
