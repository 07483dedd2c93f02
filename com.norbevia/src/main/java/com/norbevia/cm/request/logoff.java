/*
 * Defines the logoff request as a CAMRequest. Its action string is "logoff" and its response
 * element is "logoffResponse", and it adds no request validation of its own.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.store.CMStore;

public class logoff extends CAMRequest
{
	// ----------------------------------------------------------------------------
	// Public Interface
	// ----------------------------------------------------------------------------

	public logoff(CMStore store)
	{
		super(store);
	}

	// ----------------------------------------------------------------------------
	// Internal Methods
	// ----------------------------------------------------------------------------

	protected String getActionString()
	{
		return("logoff");
	}

	protected String getResponseString()
	{
		return("logoffResponse");
	}

	/**
	 * Performs no checks, so every configuration and request passes this step.
	 */
	public void validate(IConfiguration c, Request r) throws CMException
	{ 
		
	}

}

// end of file
