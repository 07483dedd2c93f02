package com.norbevia.cm.connectors;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.ConnectionPool;
import com.norbevia.cm.util.TrustedSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Class <CODE>BusPostMethod</CODE> is an extension to the HttpClient GetMethod
 * class, sent as a POST, that handles the characteristics of Norbevia BI Bus messages.
 * This includes cryptographically signing the message.
 *
 */
public class BusPostMethod extends GetMethod {

    private ByteArrayOutputStream m_out = new ByteArrayOutputStream();
    private String soapHeader_;
    private String soapBody_;

    /** 
     * Constructor that takes the SOAPAction string as parameter.
     * @param soapActionValue SOAPAction string that will be associated with this
     * request.  The SOAPAction is added as a header to the request by
     * addRequestHeaders.
     */	
    public BusPostMethod( String soapActionValue) {
		super();
		this.soapActionValue_ = soapActionValue;
    }
    
	/* (non-Javadoc)
	 * @see org.apache.commons.httpclient.HttpMethodBase#getName()
	 */
	public String getName() {
		return "POST";
	}

    /** 
     * recycles a BusPostMethod - after a BIBUS post you can recycle it to
     * do another post.
     */
    public void recycle() {
        super.recycle();
        m_out = new ByteArrayOutputStream();
        soapHeader_ = null;
        fault_ = null;
        messageString_ = null;
        errorCode_ = null;
        faultIsServer_ = true;
    }
    
    /** 
     * Not supported in this class.
     */
    public void setParameter(String parameterName, String parameterValue) {
        throw new UnsupportedOperationException();
    }

    /** 
     * Not supported in this class.
     */
    public void addParameter(String parameterName, String parameterValue) {
        throw new UnsupportedOperationException();
    }

    /** 
     * Not supported in this class.
     */
    public void removeParameter(String paramName) {
        throw new UnsupportedOperationException();
    }

    /** 
     * Not supported in this class.
     */
    public void removeParameter(String paramName, String paramValue) {
        throw new UnsupportedOperationException();
    }

    protected boolean writeRequestBody(HttpState state, HttpConnection conn)
        throws IOException, HttpException {
        // Writes the signed bytes exactly as prepared. The body length reported below must match
        // this buffer's size.
        conn.write(m_out.toByteArray());
        return true;
    }

    protected int getRequestContentLength() {
        return m_out.size();
    }

    /** 
     * Gets the BusPostMethod output stream for writing
     * @return <code>ByteArrayOutputStream</code>
     */
    public OutputStream getRequestOutputStream() {
        return m_out;
    }

    /** 
     * Registers a <code>ByteArrayOutputStream</code> as the
     * resultant output stream
     * @param out a <code>ByteArrayOutputStream</code>
     */
    public void setRequestOutputStream(ByteArrayOutputStream out) {
        m_out = out;
    }

    /** 
     * Allows an HttpPostMethod to be renewed, keeping the request headers
     */
    public void renew () {
        // Headers are copied before super.recycle clears them, then set again. For example,
        // SOAPAction survives a retry.
        Header headers[] = getRequestHeaders();
        super.recycle();
        if (headers != null)
            for (int i = 0; i < headers.length; i++)
                setRequestHeader(headers[i]);
    }
    
    /**
     * adds the request headers for the Content-Type, Connection,
     * and SOAPAction.  This allows for repeat requests where the
     * SOAPAction will change over time.
     * @param path - the path to post to
     */
    public void addRequestHeaders(String path) {
        setPath(path);

        setRequestHeader("Content-Type", "text/xml; charset=utf-8");
        setRequestHeader("Connection", "Keep-Alive");
        if( null != soapActionValue_ ) {
        	setRequestHeader("SOAPAction", soapActionValue_);
        }
    }

    /** 
     * Public method to prepare a SOAP document for signing.
     * @throws CMException
     */
    public void prepareRequest() throws CMException {
        StringBuffer theRequest = new StringBuffer(2000);
        theRequest.append("<?xml version='1.0' encoding='UTF-8'?>");
            theRequest.append("<SOAP-ENV:Envelope ");
                theRequest.append("xmlns:SOAP-ENV=\"").append("http://schemas.xmlsoap.org/soap/envelope/").append("\" ");                
                theRequest.append("xmlns:bus=\"").append("http://developer.norbevia.com/schemas/bibus/3/").append("\" ");
                theRequest.append("xmlns:xsi=\"").append("http://www.w3.org/2001/XMLSchema-instance").append("\" ");
                theRequest.append("xmlns:SOAP-ENC=\"").append("http://schemas.xmlsoap.org/soap/encoding/").append("\" ");
                theRequest.append("xmlns:xsd=\"").append("http://www.w3.org/2001/XMLSchema").append("\">");
             theRequest.append("<SOAP-ENV:Header>");
             // The header is taken from the current execution context only once. After that, the
             // cached value is reused on every later prepareRequest until the method is recycled.
             if( this.soapHeader_ == null ) {
                 this.soapHeader_ = CMExecutionContext.get().getBIBUSheader();
             }
             if( this.soapHeader_ != null ) {
                 theRequest.append( this.soapHeader_ );
             }
             theRequest.append("</SOAP-ENV:Header>");
             theRequest.append("<SOAP-ENV:Body>");
             if( soapBody_ != null )
                 theRequest.append( soapBody_ );
             theRequest.append("</SOAP-ENV:Body>");
          theRequest.append("</SOAP-ENV:Envelope>");
        
        String sRequest = theRequest.toString();
        
        // Replaces the body with the signed bytes, not the plain envelope text.
        setRequestOutputStream( authorizeRequest( sRequest ) );
    }

    /** 
     * Signs the request using a trusted session from the connection pool.
     * @param request a <code>String</code> message to sign
     * @return <code>ByteArrayOutputStream</code> containing the signed request.
     * @throws CMException
     */
    public ByteArrayOutputStream authorizeRequest(String request)
        throws CMException {

        ByteArrayOutputStream authorizedRequestStream = new ByteArrayOutputStream();
        try {
            TrustedSession session = ConnectionPool.getInstance().getSession();
            // The message is signed with service name CM over the UTF-8 bytes of the envelope, and
            // the result is also kept in signedRequest_.
            try {
                signedRequest_ = session.getTrustedRequestSession().setMessageTrust("CM", request.getBytes("UTF-8"));
            } finally {
                // The session is released whether or not signing succeeds.
                session.release();
            }

            CMIndications.CMTrace( "cmSDSRequest",
            		new CMException.Parm( "request", new String(signedRequest_,"UTF-8") ) );
            
            authorizedRequestStream.write(signedRequest_);
        } catch (CAMCryptoException e) {
        	CMException cmex = new CMException( e, "cmErrInitializingSession" );
        	CMIndications.logException( cmex );

            throw cmex;
        } catch (IOException ioe) {
        	CMException cmex = new CMException( ioe, "cmErrInitializingSession" );
        	CMIndications.logException( cmex );
        	
            throw cmex;
        }

        return authorizedRequestStream;
    }
    
    public void setBody( String soapBody ) {
        soapBody_ = soapBody;
    }

    /**
     * Used to track, at a high level whether or not a bus fault occurred.
     * 
     * @param name fault or SOAP fault name
     * @param value contents of fault or SOAP fault name
     * @param el fault XML element
     */
    protected void checkForFaultInfo( String name, String value, XMLElement el ) {
        // Only the first Fault, messageString and errorCode are kept. Later ones never overwrite
        // them.
        if ( name.equalsIgnoreCase("Fault") )
        {
            if ( fault_ == null )
                fault_ = el;
        }
        else if ( name.equalsIgnoreCase("messageString") )
        {
            if ( messageString_ == null )
            {
                messageString_ = value;
                // A message mentioning actionNotify, in either of these two spellings, marks the
                // fault as not server-side.
                if ( messageString_.indexOf("actionNotify") >= 0 ||
                     messageString_.indexOf("actionnotify") >= 0 )
                    faultIsServer_ = false;
            }
        }
        else if ( name.equalsIgnoreCase("faultcode") )
        {
            // A Client faultcode marks the fault as client-side. Any other code leaves the default
            // of server-side.
            if ( value != null && value.equalsIgnoreCase("Client") )
                faultIsServer_ = false;
        }
        else if ( name.equalsIgnoreCase("errorCode") )
        {
            if ( errorCode_ == null )
                errorCode_ = value;
        }

    }

    /**
     * Gets the SOAPAction header value.
     */
    public String getSoapActionValue() {
        return soapActionValue_;
    }

    /**
     * XMLElement of the first Fault we encountered in the received message.
     */
    protected XMLElement fault_ = null;

    /**
     * If the first Fault we encountered had a messageString element, then we'll
     * set the text of that element here. this not only indicates a fault
     * happened, but what the problem was.
     */
    protected String messageString_ = null;

    /**
     * The error code provided in the errorCode SOAP element.
     */
    protected String errorCode_ = null;

    /**
     * Indicates whether the Fault occurred on the server side. Unless the
     * fault is identified as a client fault, we'll believe that the fault is
     * caused by the server.
     */
    protected boolean faultIsServer_ = true;
    
    private String soapActionValue_;

	protected byte[] signedRequest_;

}
