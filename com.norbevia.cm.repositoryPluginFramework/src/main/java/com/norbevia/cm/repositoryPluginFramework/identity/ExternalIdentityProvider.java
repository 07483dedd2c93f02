/*
 * Resolves the caller's identity by sending a request to the identity endpoint and turning the
 * JSON array of strings in the response into an ExternalIdentity. The public getIdentity overloads
 * build the command from a message context or a passport cookie value, run it through the shared
 * private getIdentity, and wrap any failure in a repositoryError. setCommandFactory must be called
 * before either overload unless a command was injected through the package-private constructor.
 */
package com.norbevia.cm.repositoryPluginFramework.identity;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.client.cmapi.HttpCommand;
import com.norbevia.cm.client.cmapi.HttpCommandFactory;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.repositoryPluginFramework.RepositoryPluginErrors.REP_API;
import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.cognos.internal.camaaa.accesscontrol.Identity;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;

import java.util.LinkedList;

import javax.servlet.http.Cookie;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.StatusLine;

public class ExternalIdentityProvider implements IdentityProvider
{
	private static final String IDENTITY_REQUEST = "/1.0/objects/~~/identity";
	ICCLConfiguration config;
	HttpCommandFactory factory;
	
	HttpCommand externalCommand;

	public ExternalIdentityProvider() {
		
	}
	
	/**
	 * An injected command is returned for every request, whatever context or cookie is passed.
	 */
	ExternalIdentityProvider(HttpCommand command) {
		externalCommand = command;
	}
	
	@Override
	public void setCommandFactory(HttpCommandFactory factory) {
		this.factory = factory;
	}
	
	@Override
	public Identity getIdentity(MessageContext mc) throws RepositoryException
	{
		try {
			HttpCommand command = getCommand(mc);
			
			return getIdentity(command);
		}
		catch(Exception e) {
			// A RepositoryException thrown below, including authenticationRequired, is also caught
			// here and becomes the cause of a repositoryError.
			throw new RepositoryException(REP_API.repositoryError, e);
		}
	}
	
	@Override
	@Deprecated
	public Identity getIdentity(String cookieValue) throws RepositoryException
	{
		try {
			HttpCommand command = getCommand(cookieValue);
			
			return getIdentity(command);
		}
		catch(Exception e) {
			throw new RepositoryException(REP_API.repositoryError, e);
		}
	}
	
	private Identity getIdentity(HttpCommand command) throws Exception {
		
		int responseCode = command.execute();
	
		LinkedList<String> identityList = new LinkedList<String>();

		if(HttpStatus.SC_OK==responseCode) {
			// The body must parse to a JSON array, or the cast fails; each element is stored via
			// its toString.
			JSONArray response = (JSONArray) JSON.parse(command.getResponseBody());
			for(Object arrayVal : response) {
				identityList.add(arrayVal.toString());
			}
			
			return new ExternalIdentity(identityList);
		}
		else if(HttpStatus.SC_UNAUTHORIZED==responseCode) {
			throw buildRequestException(REP_API.authenticationRequired, command);
		}

		throw buildRequestException(REP_API.repositoryError, command);
	}
	
	private RepositoryException buildRequestException(REP_API errorCode, HttpCommand command) {
		StatusLine status = command.getStatusLine();
		// Produces a message such as "404: Not Found", carried as the root cause.
		String statusMsg = status.getStatusCode()+": "+status.getReasonPhrase();
		RuntimeException rootException = new RuntimeException(statusMsg);
		
		return new RepositoryException(errorCode, rootException);
	}
	
	protected HttpCommand getCommand(MessageContext mc) {
		if(externalCommand==null) {
			return factory.getCommand(mc, IDENTITY_REQUEST);
		}
		else {
			return externalCommand;
		}
	}
	
	private HttpCommand getCommand(String cookieValue) {
		if(externalCommand==null) {
			// The cookie value is sent unchanged under the name cam_passport.
			Cookie camPassport = new Cookie("cam_passport", cookieValue);
			return factory.getCommand(camPassport, IDENTITY_REQUEST);
		}
		else {
			return externalCommand;
		}
	}
	
}
