/*
 * Lets callers get the identity behind a request, either from a message context or from a raw
 * passport cookie value, after a command factory has been supplied.
 */
package com.norbevia.cm.repositoryPluginFramework.identity;

import com.norbevia.cm.client.cmapi.HttpCommandFactory;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.cognos.internal.camaaa.accesscontrol.Identity;

public interface IdentityProvider
{
	public void setCommandFactory(HttpCommandFactory factory);
	
	public Identity getIdentity(MessageContext mc) throws RepositoryException;
	
	@Deprecated
	public Identity getIdentity(String cookieValue) throws RepositoryException;

}
