/*
 * Supplies the CAMRequest base with this request's action and response names and with the optional
 * roles child of the request root.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class selectRoles extends CAMRequest 
{

	public selectRoles(CMStore store)
	{
		super( store);	
	}

	// protected for use if we get extended
	protected XMLElement getRoles( XMLElement requestElement)
	{
		return requestElement.getOptionalChildWithName( "roles");
	}

	protected void parseRequest() throws CMException
	{
		// copy params in
		XMLElement requestElement = getRootElement();
		// rolesElement_ is null when the request has no roles child.
		rolesElement_ = getRoles( requestElement);		
	}
	
	protected String getActionString()
	{
		return "selectRole";	
	}
	
	protected String getResponseString()
	{
		return "selectRolesResponse";	
	}

	public void validate(IConfiguration c, Request r) throws CMException
	{
	}
}
