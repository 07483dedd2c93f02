package com.norbevia.cm.connectors;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.cm.server.CMException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Bibus SOAP Method base class.
 * This extends from {@code GetMethod}. Part of the BusConnection mechanism for communicating
 * with Bibus for SOAP calls.
 */
public abstract class BusMethod extends GetMethod {

    /**
	 * Prepares the request for execution.
	 * @throws CMException if an error occurred in constructing the request
	 */
	public abstract void prepareRequest() throws CMException ;

	/**
     * Public interface for adding soap headers to request.
	 * @param path path for method to run on
	 */
    abstract public void addRequestHeaders(String path);

    /**
	 * Sets the body for this method.
	 * Subclasses must handle requisite changes in
	 * transmitted content length.
	 * This method exists to establish runtime polymorphism.
	 * @param body Java object that should contain the
	 * correctly formatted content for this method
	 */
	public abstract void setBody(Object body);

    /**
     * Not supported. Parameters should already be present in the URL.
	 */
	public void setParameter(String parameterName, String parameterValue) {
		// All parameter setters throw, so callers must put any parameters in the path instead.
		throw new UnsupportedOperationException();
	}

	/**
     * Not supported. Some parameters are set in the URL.
	 */
	public void addParameter(String parameterName, String parameterValue) {
		throw new UnsupportedOperationException();
	}

	/**
     * Not supported. Some parameters are set in the URL.
	 */
	public void removeParameter(String paramName) {
		throw new UnsupportedOperationException();
	}

	/**
     * Not supported. Some parameters are set in the URL.
	 */
	public void removeParameter(String paramName, String paramValue) {
		throw new UnsupportedOperationException();
	}

    /**
	 * Makes the request trusted.
     *
	 * @param camFactory CAMFactory.
	 * @throws CMException if an error occurred
	 */
	abstract public void makeRequestTrusted(CAMFactory camFactory)throws CMException;


    /**
	 * Recycles the method while keeping its request headers. The call to
     * recycle removes all the headers, so the headers are saved and added
     * back after calling it.
	 */
	public void renew(){
		// Headers are captured before super.recycle() clears them, then restored one by one.
		Header[] headers =this.getRequestHeaders();
		super.recycle();
		if(headers!=null){
			for(int i=0;i<headers.length;i++)
				setRequestHeader(headers[i]);
		}
	}
}
