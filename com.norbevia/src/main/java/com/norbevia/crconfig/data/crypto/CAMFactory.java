/*
 * Wraps an optional library crypto factory chosen once at construction: when bUseJCAM is false
 * every call becomes a no-op. Each create method still returns a local session object, wrapping
 * null in that case, so the sessions pass data through unchanged instead of failing.
 */
package com.norbevia.crconfig.data.crypto;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

public class CAMFactory implements ICAMFactory
{

	private com.norbevia.accman.jcam.crypto.CAMFactory m_cf;

	public CAMFactory(boolean bUseJCAM)
	{
		// A null m_cf is the marker for the disabled mode that every other method checks.
		m_cf = (bUseJCAM) ? new com.norbevia.accman.jcam.crypto.CAMFactory() : null;
	}

	@Override
	public void initialize(byte[] initDocument) throws CAMCryptoException
	{
		if (m_cf != null)
			m_cf.initialize(initDocument);		
	}

	@Override
	public IEncryptingSession createEncryptingSession()
			throws CAMCryptoException
	{
		com.norbevia.accman.jcam.crypto.EncryptingSession es = null;
		if (m_cf != null)
			es = m_cf.createEncryptingSession();	
		// es may be null here, which EncryptingSession treats as pass-through.
		return new EncryptingSession(es);
	}

	@Override
	public void initialize(String config) throws CAMCryptoException
	{
		if (m_cf != null)
			m_cf.initialize(config);		
	}

	@Override
	public IConfiguringSession createConfiguringSession()
			throws CAMCryptoException
	{
		com.norbevia.accman.jcam.crypto.ConfiguringSession cs = null;
		if (m_cf != null)
			cs = m_cf.createConfiguringSession();	
		return new ConfiguringSession(cs);
	}

	@Override
	public ISystemProtectionSession createSystemProtectionSession()
			throws CAMCryptoException 
	{
		com.norbevia.accman.jcam.crypto.SystemProtectionSession sps = null;
		if (m_cf != null)
			sps = m_cf.createSystemProtectionSession();	
		return new SystemProtectionSession(sps);
	}
}
