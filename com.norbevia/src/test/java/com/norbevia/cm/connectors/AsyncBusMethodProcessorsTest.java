/*
 * Starts a local JDK HTTP server that reads each request body in full and answers with a fixed
 * SOAP envelope, then drives the metadata and monitor service async processors against it through
 * a BusConnectionPool. Each test builds a post method carrying the same envelope and registers the
 * processor with a fresh response manager. It then runs the processor on the test thread and
 * checks that no exception was recorded and that the manager's outstanding count is zero. cm.home
 * points at a temporary folder for each test and is restored afterwards.
 */
package com.norbevia.cm.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norbevia.cm.connectors.MDSRVConnector.MDSRVAsyncBusMethodProcessor;
import com.norbevia.cm.connectors.MDSRVConnector.MDSRVPostMethod;
import com.norbevia.cm.connectors.MDSRVConnector.MDSRVResponseManager;
import com.norbevia.cm.connectors.MSConnector.MSAsyncBusMethodProcessor;
import com.norbevia.cm.connectors.MSConnector.MSPostMethod;
import com.norbevia.cm.connectors.MSConnector.MSResponseManager;
import com.norbevia.cm.util.CMStreamUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The metadata and monitor service processors, each sending one request to a local server that
 * answers it.
 */
public class AsyncBusMethodProcessorsTest {
	/**
	 * Used both as the request body the method sends and as the body the server returns; its byte
	 * length is the Content-Length in both directions.
	 */
	private static final byte[] ENVELOPE = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<SOAP-ENV:Body/></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String home;
	private BusConnectionPool pool;

	@Before
	public void answeringServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress when the
		// pool is built.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/p2pd/servlet", exchange -> {
			// The request body is drained before the response headers are sent.
			CMStreamUtils.readInputStreamIntoByteArray(exchange.getRequestBody());
			exchange.sendResponseHeaders(200, ENVELOPE.length);
			exchange.getResponseBody().write(ENVELOPE);
			exchange.close();
		});
		server.start();
		// the pool's keys are made under the install root
		home = System.getProperty("cm.home");
		System.setProperty("cm.home", folder.getRoot().getPath());
		// Built after cm.home is switched, aimed at the same host, port and context path the
		// server serves.
		pool = new BusConnectionPool("localhost", server.getAddress().getPort(), "/p2pd/servlet", false, 1, 1, 5000);
	}

	@After
	public void stopServer() {
		// setProperty rejects a null value, so an unset property is cleared instead.
		if (home == null)
			System.clearProperty("cm.home");
		else
			System.setProperty("cm.home", home);
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/** the method carrying the envelope to the server */
	private static <M extends BusSOAPPostMethod> M request(M method) throws Exception {
		method.addRequestHeaders("/p2pd/servlet");
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(ENVELOPE);
		method.setRequestOutputStream(request);
		// The length is set explicitly to the envelope's byte count.
		method.setRequestHeader("Content-Length", String.valueOf(ENVELOPE.length));
		return method;
	}

	/**
	 * A request the metadata service answers is no longer counted once it has run.
	 */
	@Test
	public void anAnsweredMetadataRequestIsNoLongerOutstanding() throws Exception {
		MDSRVAsyncBusMethodProcessor processor = new MDSRVAsyncBusMethodProcessor(pool, request(new MDSRVPostMethod()),
				new AsyncDOMResponseProcessor());
		MDSRVResponseManager manager = new MDSRVResponseManager();
		// Registered before run, so the processor is counted as outstanding until it finishes.
		manager.registerProcessor(processor);

		// run is called directly, so the request has completed when it returns.
		processor.run();

		assertNull(processor.getException());
		assertEquals(0, manager.getOustandingRequests());
	}

	/**
	 * A request the monitor service answers is no longer counted once it has run.
	 */
	@Test
	public void anAnsweredMonitorRequestIsNoLongerOutstanding() throws Exception {
		MSAsyncBusMethodProcessor processor = new MSAsyncBusMethodProcessor(pool, request(new MSPostMethod()),
				new AsyncDOMResponseProcessor());
		MSResponseManager manager = new MSResponseManager();
		manager.registerProcessor(processor);

		processor.run();

		assertNull(processor.getException());
		assertEquals(0, manager.getOustandingRequests());
	}
}
