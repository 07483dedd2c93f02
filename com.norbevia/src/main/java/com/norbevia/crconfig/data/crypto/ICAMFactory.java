/*
 * Declares the factory contract: an initialize overload taking bytes or a string, then creation of
 * encrypting, configuring and system-protection sessions.
 */
package com.norbevia.crconfig.data.crypto;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

// Interface to the Client Access Module crypto factory

public interface ICAMFactory
{
	
   public void initialize(byte[] initDocument) throws CAMCryptoException;
   public IEncryptingSession createEncryptingSession() throws CAMCryptoException;

  
   public void initialize(String config) throws CAMCryptoException;
   public IConfiguringSession createConfiguringSession()throws CAMCryptoException;
   public ISystemProtectionSession createSystemProtectionSession()throws CAMCryptoException;

}
