/*
 * Supplies database connection settings: URL, credentials, retry count and delay, and extra string
 * parameters; the credential getters may throw a crypto exception.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

import java.util.Map;

public interface ICMDbConnectionParameters
{
	public String getConnectionURL();
	public String getUserName() throws CAMCryptoException;
	public String getPassword() throws CAMCryptoException;
	public int getMaxConnectionAttempts();
	public int getSecondsBetweenConnectionAttempts();
	public Map<String,String> getConnectionAdvancedParameters();
}
