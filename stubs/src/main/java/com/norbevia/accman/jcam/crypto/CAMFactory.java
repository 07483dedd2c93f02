/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): makes the crypto
 * sessions over the installation's keys (see CryptoKeys).
 */
package com.norbevia.accman.jcam.crypto;

import com.norbevia.accman.jcam.crypto.casync.CARequestHandler;
import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.HttpClient;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class CAMFactory {

	/**
	 * Takes the initialize document (the server's <initializeDocument><serviceID>..</serviceID>
	 * ..., or the configuration tool's cogstartup.xml) and makes sure the keys can be had; where
	 * they are kept is read from the configuration.
	 */
	public void initialize(byte[] initDocument) throws CAMCryptoException {
		try {
			new SAXReader().read(new ByteArrayInputStream(initDocument));
		} catch (DocumentException e) {
			throw new CAMCryptoException("The crypto initialize document cannot be read", e);
		}
		CryptoKeys.encryptionKey();
		CryptoKeys.signingKey();
	}

	public void initialize(String initDocument) throws CAMCryptoException {
		initialize(initDocument.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Drops the keys read so far; the next session reads them again.
	 */
	public void terminate() {
		CryptoKeys.forget();
	}

	public EncryptingSession createEncryptingSession() throws CAMCryptoException {
		return new EncryptingSession(CryptoKeys.encryptionKey());
	}

	public SystemProtectionSession createSystemProtectionSession() throws CAMCryptoException {
		return new SystemProtectionSession(CryptoKeys.commonSymmetricKey());
	}

	public ConfiguringSession createConfiguringSession() throws CAMCryptoException {
		return new ConfiguringSession();
	}

	public SigningSession createSigningSession() throws CAMCryptoException {
		return new SigningSession(CryptoKeys.signingKey());
	}

	public TrustedRequestSession createTrustedSession() throws CAMCryptoException {
		return new TrustedRequestSession(createSigningSession());
	}

	public BATrustedRequestSession createBATrustedSession() throws CAMCryptoException {
		return new BATrustedRequestSession(createSigningSession());
	}

	public GenericTrustedSession createGenericTrustedSession() throws CAMCryptoException {
		return new GenericTrustedSession(createSigningSession());
	}

	public TmpCipherStreamSession createTmpCipherStreamSession() throws CAMCryptoException {
		return new TmpCipherStreamSession();
	}

	public DeploymentCipherStreamSession createDeploymentCipherStreamSession(byte[] encryptedPassword)
			throws CAMCryptoException {
		return new DeploymentCipherStreamSession(encryptedPassword, createEncryptingSession());
	}

	public CSKRequestHandler createCSKRequestHandler() throws CAMCryptoException {
		return new CSKRequestHandler(CryptoKeys.commonSymmetricKey(), createEncryptingSession());
	}

	public CARequestHandler createCARequestHandler() throws CAMCryptoException {
		return new CARequestHandler();
	}

	/**
	 * An HTTP client bound to the dispatcher at host:port, over https when secure.
	 */
	public HttpClient createHttpClient(String host, int port, boolean secure) throws CAMCryptoException {
		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(host, port, secure ? "https" : "http");
		return client;
	}
}
