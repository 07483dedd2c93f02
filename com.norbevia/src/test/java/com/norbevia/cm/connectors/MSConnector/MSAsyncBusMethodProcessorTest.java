package com.norbevia.cm.connectors.MSConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norbevia.cm.connectors.AsyncDOMResponseProcessor;
import com.norbevia.cm.connectors.BusConnectionPool;
import com.norbevia.cm.util.CMStreamUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSAsyncBusMethodProcessorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A request the monitor service answers is no longer counted once it has run.
	 */
	@Test
	public void anAnsweredRequestIsNoLongerOutstanding() throws Exception {
		byte[] envelope = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<SOAP-ENV:Body/></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/p2pd/servlet", exchange -> {
			CMStreamUtils.readInputStreamIntoByteArray(exchange.getRequestBody());
			exchange.sendResponseHeaders(200, envelope.length);
			exchange.getResponseBody().write(envelope);
			exchange.close();
		});
		server.start();
		// the pool's keys are made under the install root
		String home = System.getProperty("cm.home");
		System.setProperty("cm.home", folder.getRoot().getPath());
		try {
			BusConnectionPool pool = new BusConnectionPool("localhost", server.getAddress().getPort(),
					"/p2pd/servlet", false, 1, 1, 5000);
			MSPostMethod method = new MSPostMethod();
			method.addRequestHeaders("/p2pd/servlet");
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			request.write(envelope);
			method.setRequestOutputStream(request);
			method.setRequestHeader("Content-Length", String.valueOf(envelope.length));
			MSAsyncBusMethodProcessor processor = new MSAsyncBusMethodProcessor(pool, method,
					new AsyncDOMResponseProcessor());
			MSResponseManager manager = new MSResponseManager();
			manager.registerProcessor(processor);

			processor.run();

			assertNull(processor.getException());
			assertEquals(0, manager.getOustandingRequests());
		} finally {
			if (home == null)
				System.clearProperty("cm.home");
			else
				System.setProperty("cm.home", home);
			server.stop(0);
		}
	}
}
