package com.norbevia.cm.connectors;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.cm.server.CMException;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;

/**
 * Connection pool of bus connections.
 * This pool will manage a set of connections, and provide
 * an OO interface for Bibus connections
 * to make semantically clearer what type of channel is available.
 * <p>The connection pool dynamically expands up to a configured pool size.  Use of
 * objects is by acquiring an object (get) and when finished using the object, you
 * release it back into the pool (put)
 */
public class BusConnectionPool {
	String m_host;
	int m_port;
	String m_url;
	boolean m_secure;
	int m_size;

	/**
	 * Opens a connection to a Bibus Dispatcher
	 * <p> Calling {@code refreshConnection} will renew a used method for another execution
	 */
	public class BusConnection {
		String m_host = null;
		int m_port = 0;
		String m_url = null;
		boolean m_secure = false;
		HttpClient m_client = null;
		BusConnectionPool m_pool = null;

		/**
		 * Protected BusConnection constructor: only creatable by pool
		 * @param pool Connectionpool that will be maintaining this connection
		 * @param host host dispatcher name
		 * @param port port dispatcher listens on
		 * @param url dispatcher name
		 * @throws CMException if the HTTP client could not be created
		 */
		protected BusConnection(BusConnectionPool pool,String host, int port, String url, boolean secure, CAMFactory camFactory, int timeout) throws CMException {
			m_pool = pool;
			m_host = host;
			m_port = port;
			m_url = url;
			m_secure = secure;
			try {
				m_client = camFactory.createHttpClient(m_host,m_port,m_secure);
				m_client.setTimeout(timeout);

			}
			catch (CAMCryptoException e) {	throw new CMException(e, "cmErrCAMSessionFailed");}

		}

		/**
		 * Execute method over this connection
		 * @param method Method to execute
		 * @throws IOException
		 * @throws HttpException if anything goes wrong - i.e. http stuff
		 */
		public void execute(BusMethod method) throws IOException, HttpException {
			try {
				// On any failure the method is refreshed and retried exactly once; a second
				// failure propagates to the caller.
				m_client.executeMethod(method);
			}
			catch (Exception e) {
				refreshConnection(method);
				m_client.executeMethod(method);
			}
		}

		/**
		 * Renew connection, to make it available for execution of a method
		 * @throws IOException
		 */
		public void refreshConnection(BusMethod method) throws IOException {
			method.releaseConnection();
			// Only a used method is renewed, and its headers are then reapplied for the path.
			if (method.hasBeenUsed()) {
				method.renew();
				method.addRequestHeaders(m_url);
			}
		}
		
		/**
		 * Close connection
		 * @throws IOException
		 */
		public void closeConnection(BusMethod method) throws IOException {
			method.releaseConnection();
		}


		/**
		 * Release or return connection for use by other. If no pool, assume just being done
		 */
		public void release(BusMethod method) {
			// recycle clears headers, so they are added back for the stored path before the
			// connection is reused.
			method.recycle();
			method.addRequestHeaders(m_url);
			if (m_pool != null) {
				m_pool.put(this);
			}
		}

		/**
		 * terminate connection
		 */
		protected void terminate() throws IOException{
			m_host = null;
			m_url = null;
			m_pool = null;
			m_secure = false;
			m_client = null;
		}

	}

	/**
	 * The constructor always overwrites this default with its max argument.
	 */
	int m_max = 5; // default
	int m_cursize;
	int m_timeout;
	CAMFactory m_camFactory;
	/**
	 * Connection pool
	 */
	LinkedList<BusConnection> m_freeList = new LinkedList<BusConnection>();

	/**
	 * Constructor: requires info to create connections
	 * @param host host
	 * @param port port
	 * @param url url
	 * @param secure secure
	 */
	public BusConnectionPool(String host, int port, String url, boolean secure, int size, int max, int timeout) throws CMException {
		m_host = host;
		m_port = port;
		m_url = url;
		m_secure = secure;
		m_size=size;
		// The connections created up front count toward m_max.
		m_cursize=size;
		m_max=max;
		m_timeout=timeout;

		try {
			m_camFactory = new CAMFactory();
			// The CAM factory is shared by all connections in this pool, including ones created
			// later on demand.
			m_camFactory.initialize("<initializeDocument><serviceID>CM</serviceID></initializeDocument>".getBytes());
		} catch (CAMCryptoException e) { throw new CMException(e, "cmErrCAMSessionFailed"); }


		for (int i = 0; i < m_size; i++) {
			m_freeList.addLast(createConnection());
		}
	}

	/**
	 * Creates new Bus connection in the pool if there is room
	 * will return one from the pool if exists
	 * @throws IOException
	 * @return BusConnection
	 */
	public synchronized BusConnection get() throws IOException, CMException {
		// Free connections are reused first; a new one is only created while the total is below
		// m_max.
		if (m_freeList.size() > 0) {
			return m_freeList.removeFirst();
		}
		else if (m_cursize < m_max) {
			m_cursize++;
			return createConnection();

		}
		try {
			while(true) {
				if (m_freeList.size() > 0) {
					return m_freeList.removeFirst();
				} else {
					// Blocks until put() notifies; the loop rechecks the list because the wake-up
					// may find it empty.
					wait();
				}
			}
		}
		catch (InterruptedException e) {
			// Interruption yields null instead of a connection, so callers must handle a null
			// result.
			return null;
		}

	}

	/**
	 * returns connection to pool for reuse by another
	 * @param con BusConnection to return
	 */
	public synchronized void put(BusConnection con) {

		// Returned connections go to the front, so the most recently used connection is handed out
		// next.
		m_freeList.addFirst(con);
		// One waiter is woken per returned connection, matching the single connection added.
		notify();
		
	}

	/**
	 * shutdown and clean up pool
	 * @throws IOException if problem with connection occurs
	 */
	public synchronized void terminate()throws IOException {
		while (m_freeList.size() > 0) {
			BusConnection con = m_freeList.removeFirst();
			con.terminate();
		}
		// Resetting the count lets get() create new connections after termination, up to m_max
		// again.
		m_cursize=0;
	}

	/**
	 * Creates a new bus connection to return to caller
	 * @return BusConnection
	 * @throws CMException
	 */
	private BusConnection createConnection() throws CMException {

		return new BusConnection(this,m_host,m_port,m_url,m_secure,m_camFactory,m_timeout);
	}

	public CAMFactory getCAMFactory() {
		return m_camFactory;
	}

}
