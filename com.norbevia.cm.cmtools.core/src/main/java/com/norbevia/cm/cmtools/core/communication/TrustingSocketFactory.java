/*
 * Hands out TLS sockets to commons-httpclient from one SSLContext that is set up in the
 * constructor. Every createSocket variant delegates to that context's socket factory. The variant
 * that takes HttpConnectionParams uses the configured connection timeout, binding and connecting
 * the socket itself when a timeout is set. Setup failures surface when the factory is constructed
 * rather than when a socket is first made.
 */
package com.norbevia.cm.cmtools.core.communication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https sockets that accept any server certificate, so a CM with a self-signed certificate can
 * be reached.
 */
public class TrustingSocketFactory implements SecureProtocolSocketFactory {

	/**
	 * Set once in the constructor and used by every createSocket call.
	 */
	private SSLSocketFactory factory;

	public TrustingSocketFactory() {
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// A missing TLS algorithm or a failing init becomes an unchecked exception, so no instance
		// is left with a null factory.
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustAll }, null);
			factory = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		int timeout = params.getConnectionTimeout();
		// A timeout of 0 means no limit, so the plain overload connects straight away.
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		// The socket is created unconnected so that connect can take the timeout; with 5000 ms,
		// connect throws SocketTimeoutException after at most 5 seconds.
		Socket socket = factory.createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	/**
	 * Layers TLS over a socket that is already connected; autoClose decides whether closing the
	 * TLS socket also closes that one.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}
}
