/*
 * Forwards configuration to a library session when one was supplied; with a null session,
 * configuring does nothing and reports success.
 */
package com.norbevia.crconfig.data.crypto;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.crconfig.ICnfgFeedback;

public class ConfiguringSession implements IConfiguringSession 
{
	com.norbevia.accman.jcam.crypto.ConfiguringSession m_cs;

	public ConfiguringSession(com.norbevia.accman.jcam.crypto.ConfiguringSession cs)
	{
		m_cs = cs;
	}
	
	@Override
	public void configure() throws CAMCryptoException
	{
		if (m_cs != null)
			m_cs.configure();	
	}

	@Override
	public boolean configure(ICnfgFeedback feedback) throws CAMCryptoException
	{
		if (m_cs != null)
			return m_cs.configure(feedback);	
		// Without a library session there is nothing to configure, so success is reported.
		return true;
	}

}
