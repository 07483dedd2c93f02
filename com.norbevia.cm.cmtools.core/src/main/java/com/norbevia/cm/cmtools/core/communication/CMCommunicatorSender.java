package com.norbevia.cm.cmtools.core.communication;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.core.exceptions.CAMAuthRecoverableException;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.exceptions.CommunicationException;
import com.norbevia.cm.cmtools.core.exceptions.ParsingException;
import com.norbevia.cm.cmtools.core.logging.RequestResponseLogger;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.core.request.IdentityRequest;
import com.norbevia.cm.cmtools.core.request.authentication.AbstractCMLogonRequest;
import com.norbevia.cm.cmtools.core.request.authentication.CMLogoffRequest;
import com.norbevia.cm.cmtools.util.HTTPClientHelper;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Utility class used by the CMCommunicator
 * 
 * This class is responsible for generating the post method and returning responses
 * in the form of XML documents and CMRequest objects. It also handles the "suppressErrors"
 * flag to determine whether or not to throw an exception
 */
public class CMCommunicatorSender {

    /** Holds an http client */
    private HttpClient httpClient;
    
    /** This holds information such as dispatcher URI, passport id etc */
    private CMCommunicatorConfiguration configuration;
    
    private CMRequestRenderer requestRenderer = CMRequestRenderer.get();
    
    private RequestResponseLogger logger;
    

    /**
     * Constructs a CMCommunicatorSender. It will add the trusting socket factory so 
     * that SSL errors are ignored
     * 
     * @param configuration
     */
    public CMCommunicatorSender(CMCommunicatorConfiguration configuration) {
        this.configuration = configuration;

        ProtocolSocketFactory trustFac = new TrustingSocketFactory();
        Protocol trustProtocol = new Protocol("https", trustFac, 443);
        Protocol.registerProtocol("https", trustProtocol);

        // The multi-threaded connection manager lets this single client serve requests from
        // several threads.
        httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
        
        logger = CMToolsCorePlugin.getDefault().getLogger();
    }

    /**
     * Sends the request and parses the response into it
     * @param request The request to send
     * @return The same request, with the response parsed into it
     * @throws CMToolsException
     * @throws CAMAuthRecoverableException
     */
    public CMRequest sendRequest(CMRequest request)
            throws CMToolsException, CAMAuthRecoverableException {
        
        // Rendering happens before the try, so a rendering failure leaves no connection to
        // release.
        PostMethod postMethod = handleRequest(request);
        
        try {
            sendPostMethod(postMethod);

            handleResponse(request, postMethod);
        } finally {
            // The connection is released even when the response cannot be parsed or holds an
            // error.
            postMethod.releaseConnection();
        }
        return request;
    }
    
    public RestResponse sendRestRequest(String resource)
            throws CMToolsException, CAMAuthRecoverableException {
    
        try {
        	
        	// The REST call needs a passport header, so an identity request is sent first. A
        	// passport in its response is stored by updatePassportInConfiguration.
        	if (configuration.getPassportId() == null) {
        		sendRequest(new IdentityRequest());
        	}
        	
			GetMethod method = generateGetMethod(resource);
			method.setRequestHeader("X-Norbevia-CAM-passportID", configuration.getPassportId());
			method.setRequestHeader("X-Norbevia-ContentManager-ToolRequest", "true");
			httpClient.executeMethod(method);
			return new RestResponse(method);
		} catch (HttpException e) {
			throw new RestException(e);
		} catch (IOException e) {
			throw new RestException(e);
		}
       
    }



	private PostMethod handleRequest(CMRequest request) {
        PostMethod postMethod = generatePostMethod(request); 

        if (request.wantsHistory()) {
        	// History is taken from the real post method, never from the filtered copy used for
        	// logging.
        	saveRequestHistory(request, postMethod);
        }
        
        // clear our state if we are logging off
        if (request instanceof CMLogoffRequest) {
        	// The client state is cleared before the logoff request is sent, so the logoff goes
        	// out without the stored cookies.
        	httpClient.getState().clear();
        }
        
        if (request instanceof AbstractCMLogonRequest) {
        	// Logon requests are logged from a separately rendered copy from
        	// generateSafeToLogRequest, not from the post method that is sent.
        	logFilteredLogonRequest((AbstractCMLogonRequest)request);
        } else { 
        	logger.logRequest(postMethod);
        }
		return postMethod;
	}


	private void logFilteredLogonRequest(AbstractCMLogonRequest real) {
		AbstractCMLogonRequest fake = real.generateSafeToLogRequest();
		PostMethod fakePostMethod = generatePostMethod(fake);
		logger.logRequest(fakePostMethod);		
	}


	private void handleResponse(CMRequest request, PostMethod postMethod)
			throws CMToolsException, CAMAuthRecoverableException {
		logger.logResponse(postMethod);
        
        Document response = parseResponseToDocument(postMethod);
        
        // The passport is updated before the error check, so a new passport is kept even when the
        // response later throws.
        updatePassportInConfiguration(response);
        
        // The error check must come before parse, so that the request only parses responses that
        // passed or whose errors are suppressed.
        checkRequestForErrors(request, response);
        
        request.parse(response);
	}


	private void checkRequestForErrors(CMRequest request,
			Document response) throws CAMAuthRecoverableException,
			CMToolsException {
		try {
        	requestRenderer.checkForErrors(response);
        } catch (CMToolsException e) {
        	// When the request asks for suppression, a CMToolsException is dropped and parsing
        	// still goes ahead on the error response.
        	if (!request.suppressErrors()) {
        		throw e;
        	}
        } 
	}


    private Document parseResponseToDocument(PostMethod postMethod)
			throws ParsingException {
    	 Document response;
		try {
			SAXReader reader = new SAXReader();
			// never resolve external entities from the response
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
	         response = reader.read(postMethod.getResponseBodyAsStream());
        } catch (DocumentException e) {
        	throw new ParsingException(
                    "Error: Could not parse response, it was not valid xml", e);
        } catch (IllegalArgumentException e) {
        	throw new ParsingException(
                    "Error: " + e.getMessage(), e);
        } catch (IOException e) {
        	throw new ParsingException(
                    "Error: Could not obtain response body", e);
		}
         
         return response;
		
	}


	private void sendPostMethod(PostMethod postMethod) throws CommunicationException {


		try {
            int returnCode = httpClient.executeMethod(postMethod);
            
            //returnCode 404
            if (returnCode == 404) {
            	throw new CommunicationException(
                        "ERROR: Server returned 404, not found. Make sure CMURL is correct.");
            }
            

        } catch (HttpException e) {
        	throw new CommunicationException("HTTP Exception caught: " + e.getMessage(), e);
        } catch (IOException e) {
			throw new CommunicationException(
                "Error: Could not contact CM, please insure that CM is running and that the correct URL is configured"
            );
		}
		
	}


	private void updatePassportInConfiguration(Document response) {
		//Grab passport id (may not have one if an error occurs)
        String newPassport = requestRenderer.grabPassportId(response);
        
        //Update in configuration if there is one
        if (newPassport != null) {
            configuration.updatePassportId(newPassport);
        }
		
	}



	/**
     * Saves the request out to the History on the CMRequest object
     * @param request
     */
    private void saveRequestHistory(CMRequest request, PostMethod postMethod) {
    	request.setHistorySOAPRequest(HTTPClientHelper.getRequestBodyAsString(postMethod));
    }

    /**
     * Generates the a PostMethod and renders it with a request, ready to send
     * @param request
     * @return the rendered PostMethod
     */
    private PostMethod generatePostMethod(CMRequest request) {
        String soapAction = configuration.getSoapAction();
        
        PostMethod req = requestRenderer.renderRequest(request,  
                configuration.getDispatcherURL(), configuration.getPassportId(), soapAction, configuration.getBIBusNamespace());
        // setRequestHeader replaces any header of the same name that the renderer set.
        req.setRequestHeader("X-Norbevia-ContentManager-ToolRequest", "true");
        req.setRequestHeader("Content-type", "text/xml; charset=UTF-8");
        
        return req;
    }
    
    private GetMethod generateGetMethod(String resource)
    {

        // The resource is appended as it stands, so any separator it needs must already be in the
        // URL or the resource.
        return new GetMethod(configuration.getDispatcherURL()+resource);

    }

}
