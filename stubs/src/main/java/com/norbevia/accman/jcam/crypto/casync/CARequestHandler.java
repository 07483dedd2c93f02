/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto.casync): answers a
 * trusted service's request for the trusted certificate authorities with the certificates this
 * Java runtime trusts, PEM encoded.
 */
package com.norbevia.accman.jcam.crypto.casync;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CARequestHandler {

	public byte[] handleCARequest(byte[] request) throws CAMCryptoException {
		if (request == null || request.length == 0) {
			throw new CAMCryptoException("The request for the certificate authorities carries no trusted value");
		}
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			StringBuilder pem = new StringBuilder();
			Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[] { '\n' });
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
						pem.append("-----BEGIN CERTIFICATE-----\n");
						pem.append(encoder.encodeToString(certificate.getEncoded()));
						pem.append("\n-----END CERTIFICATE-----\n");
					}
				}
			}
			return pem.toString().getBytes(StandardCharsets.US_ASCII);
		} catch (GeneralSecurityException e) {
			throw new CAMCryptoException("The trusted certificate authorities cannot be read", e);
		}
	}
}
