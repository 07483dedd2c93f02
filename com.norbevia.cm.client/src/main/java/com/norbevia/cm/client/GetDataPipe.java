/*
 * Fetches an object's data from CM and streams it to a Response, using an optional temp-file cache
 * keyed by search path. A cached file's ETag is sent as If-None-Match. A 200 reply is streamed to
 * the client through the cache, and selected headers are stored with it. A 304 reply is served
 * from the cached file and its stored headers. Any other status passes the CM body straight
 * through. Hits and misses record elapsed time and length in static counters, which are registered
 * with JMX when it is available.
 */
package com.norbevia.cm.client;

import com.norbevia.cm.client.mbean.ClientCacheCounter;
import com.norbevia.cm.client.mbean.ClientCacheCounterMBean;
import com.norbevia.cmutils.http.HttpMethodFactory;
import com.norbevia.cmutils.io.CMStreamUtils;
import com.norbevia.cmutils.tempcache.CMTempFile;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This class orchestrates fetching data from a CM and storing it in a cache temporarily.
 */
public class GetDataPipe
{
	public static final String ETAG = "ETag";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_DISPOSITION = "Content-Disposition";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
	public static final String IF_NONE_MATCH = "If-None-Match";
	public static final String CONTENT_LENGTH = "Content-Length";
	/**
	 * These headers must be present when storing or replaying a cached file; a missing one raises
	 * a RuntimeException.
	 */
	public static final String[] MANADATORY_HEADER_NAMES = {  CONTENT_TYPE, ETAG, CONTENT_DISPOSITION, CONTENT_LENGTH};
	public static final String[] OPTIONAL_HEADER_NAMES = {  CONTENT_ENCODING, CONTENT_TRANSFER_ENCODING};
	public static final Set<String> MANDATORY_HEADER_NAMES_SET = new HashSet<String>(Arrays.asList(MANADATORY_HEADER_NAMES));
	/**
	 * Static fields initialize in textual order, so this line has to stay below the mandatory set
	 * and the optional names it reads.
	 */
	public static final Set<String> STORED_HEADER_NAMES_SET = getStoredHeaderNameSet();
	public static final String MBEAN_COUNTER_PACKAGE = "com.norbevia.cm.client";
	public static final String MBEAN_MISS_COUNTER = "cacheMissCounter";
	public static final String MBEAN_HIT_COUNTER = "cacheHitCounter";
	/**
	 * This length is recorded when Content-Length is absent or when the fetch fails before the
	 * length is read.
	 */
	public static final long CONTENT_LENGTH_DEFAULT_VAL = -1;
	
	/**
	 * Declared before the counters because getCacheCounterMBean logs through it during static
	 * initialization.
	 */
	private static Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(GetDataPipe.class.getName());
	private static ClientCacheCounterMBean cacheMissCounter = getCacheCounterMBean(MBEAN_MISS_COUNTER);
	private static ClientCacheCounterMBean cacheHitCounter = getCacheCounterMBean(MBEAN_HIT_COUNTER);
	private HttpMethodFactory p2pdPipe;
	private TempDataCache cache;

	/**
	 * Construct the pipe without a cache
	 * @param pipe
	 */
	public GetDataPipe(HttpMethodFactory pipe)
	{
		this(pipe, null);
	}

	/**
	 * Construct the pipe with a cache
	 * @param httpPipe
	 * @param cache
	 */
	public GetDataPipe(HttpMethodFactory httpPipe, TempDataCache cache)
	{
		this.p2pdPipe = httpPipe;
		this.cache = cache;
	}

	/**
	 * Gets the data as passed by the given searchPath
	 * @param searchPath the search id or path for the object in question
	 * @param reqHeaders the http headers from the user request
	 * @param response an outputstream and header target for the response from the dispatcher.
	 * @throws IOException thrown if the stream is not available
	 */
	public void getData(String searchPath, Map<String, String> reqHeaders, Response response) throws IOException
	{
		// With no cache or no cached file, getEtag yields null and the request carries no
		// If-None-Match.
		CMTempFile tempFile = hasCache() ? cache.getCachedFile(searchPath) : null;
		HttpMethod method = null;
		try
		{
			String etag = getEtag(tempFile);
			logger.debug("getEtag("+searchPath+") returned: "+etag);
			method = executeGet(CMObjectsAPI.toUrl(searchPath, "data"), reqHeaders, etag);
			// Every CM response header is copied before the status is checked; a cache hit then
			// sets the stored ones again.
			copyHeaders(method, response);
			switch (method.getStatusCode())
			{
			case HttpStatus.SC_OK: // cache miss
				// cacheMiss returns the reference to release, which may be a fresh file that
				// replaces the one looked up above.
				tempFile = cacheMiss(tempFile, response, method, searchPath);
				break;
			case HttpStatus.SC_NOT_MODIFIED: // cache hit
				cacheHit(tempFile, response);
				break;
			default: // Something went wrong in norbevia
				error(response, method);
				break;
			}

		}
		finally
		{
			// Runs on every path, releasing the connection and whichever temp-file reference is
			// current.
			quietRelease(method);
			quietRelease(tempFile);
		}

	}

	private void quietRelease(HttpMethod method)
	{
		if (method != null)
		{
			method.releaseConnection();
		}

	}

	private void quietRelease(CMTempFile tempFile)
	{
		if (tempFile != null)
		{
			tempFile.release();
		}
	}

	private void error(Response response, HttpMethod method) throws IOException
	{
		InputStream is = method.getResponseBodyAsStream();
		// A null key makes copyToResponse skip the cache, so error bodies are not stored.
		copyToResponse(is, response, null);
		logger.debug("the get data operation was not successful.");
	}

	private CMTempFile cacheMiss(CMTempFile tempFile, Response response, HttpMethod method, String searchPath) throws IOException
	{
		long startTime = System.nanoTime();
		long dataLength = CONTENT_LENGTH_DEFAULT_VAL;
		try
		{
			InputStream is = method.getResponseBodyAsStream();
			// With the search path as key and a cache present, the body goes through
			// cache.transfer instead of a plain copy.
			copyToResponse(is, response, searchPath);

			if (hasCache())
			{
				// The file is looked up again after the transfer, so its headers are stored on the
				// current entry.
				CMTempFile cachedFile = cache.getCachedFile(searchPath);
				try
				{
					storeResponseHeadersInCache(cachedFile, method);
				}
				catch (RuntimeException e)
				{
					// A missing mandatory header releases the fresh reference before rethrowing,
					// since the caller's finally only holds the old one.
					quietRelease(cachedFile);
					throw e;
				}
				if (tempFile != null)
				{
					// The stale file reference is released once a fresh one holds the headers of the
					// data just stored.
					tempFile.release();
				}
				tempFile = cachedFile;
			}
			dataLength = getContentLength(method);
			logger.debug("cache miss. Queried CM for storeId "+searchPath);
		}
		finally
		{
			// The miss is counted even on failure, with length -1 if Content-Length was not
			// reached.
			long timeDiff = System.nanoTime() - startTime;
			cacheMissCounter.addData(timeDiff, dataLength);
		}
		return tempFile;
	}

	private void cacheHit(CMTempFile tmpFile, Response response) throws IOException
	{
		InputStream in = null;
		long startTime = System.nanoTime();
		long dataLength = CONTENT_LENGTH_DEFAULT_VAL;
		try
		{
			// Stored headers are replayed with setHeader, after the CM values copied earlier;
			// optional ones that were never stored are skipped.
			for (String headerName : STORED_HEADER_NAMES_SET)
			{
				Object headerVal = tmpFile.getMetadata(headerName);
				if (headerVal != null)
				{
					response.setHeader(headerName, headerVal.toString());
				} else if(MANDATORY_HEADER_NAMES_SET.contains(headerName)){
					String errMsg = "An expected cached header '"+headerName+"' was missing.";
					throw new RuntimeException(errMsg); 
				}
			}
			// The length comes from the cached file before its stream is opened, so a failed open
			// still records it.
			dataLength = tmpFile.getLength();
			in = tmpFile.getInputStream();
			copyToResponse(in, response, null);
			logger.debug("cache hit.");
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			long timeDiff = System.nanoTime() - startTime;
			cacheHitCounter.addData(timeDiff, dataLength);
			CMStreamUtils.quietClose(in);
		}
	}

	private void copyToResponse(InputStream is, Response response, String key) throws IOException
	{
		OutputStream os = response.getOutputStream();
		int bufferSize = 8192;
		// The cache is used only when the key is non-null and a cache exists; the 8192-byte buffer
		// applies only to the plain copy.
		if (key != null && hasCache())
		{
			cache.transfer(key, is, os);
		}
		else
		{
			// simply copy to output without attempting to cache.
			CMStreamUtils.copyStream(is, os, bufferSize);
		}
	}

	private void storeResponseHeadersInCache(CMTempFile tmpFile, HttpMethod method)
	{
		if (tmpFile != null)
		{
			// HashSet order is unspecified, so which headers were already stored when a mandatory
			// one turns out to be missing can vary.
			for (String headerName : STORED_HEADER_NAMES_SET)
			{
				Header header = method.getResponseHeader(headerName);
				if (header != null)
				{
					tmpFile.setMetadata(headerName, header.getValue());
				}
				else if (MANDATORY_HEADER_NAMES_SET.contains(headerName))
				{
					StringBuffer errMsg = new StringBuffer("An expected header '");
					errMsg.append(headerName);
					errMsg.append("' was missing during caching.");
					throw new RuntimeException(errMsg.toString());
				}
			}
		}
	}

	private String getEtag(CMTempFile tmpFile)
	{
		// Null when there is no file or the file has no ETag metadata.
		String validator = null;
		if (tmpFile != null)
		{
			Object validatorObj = tmpFile.getMetadata(ETAG);
			if (validatorObj != null)
			{
				validator = validatorObj.toString();
			}
		}
		return validator;
	}

	/**
	 * Client headers are added first, then If-None-Match is set from the cache or removed, so any
	 * validator the client sent never reaches CM.
	 */
	private HttpMethod executeGet(String uri, Map<String, String> reqHeaders, String cacheValidator)
	{
		HttpMethod method = p2pdPipe.get(uri);
		for (Map.Entry<String, String> reqheader : reqHeaders.entrySet())
		{
			method.addRequestHeader(reqheader.getKey(), reqheader.getValue());
		}
		if (cacheValidator != null)
		{
			method.setRequestHeader(IF_NONE_MATCH, cacheValidator);
		}
		else
		{
			method.removeRequestHeader(IF_NONE_MATCH);
		}
		int httpCode;
		try
		{
			httpCode = p2pdPipe.execute(method);
		}
		catch (IOException e)
		{
			// IOException is wrapped so callers see it unchecked.
			throw new RuntimeException(e);
		}
		logger.info("request for '"+uri+"' returned: "+httpCode);
		return method;
	}

	private void copyHeaders(HttpMethod src, Response dst)
	{
		Header[] headers = src.getResponseHeaders();
		for (Header vHeader : headers)
		{
			dst.setHeader(vHeader.getName(), vHeader.getValue());
		}
	}

	private boolean hasCache()
	{
		return (cache != null);
	}

	private long getContentLength(HttpMethod method)
	{
		Header header = method.getResponseHeader(CONTENT_LENGTH);
		String lengthStr = (header == null) ? null : header.getValue();
		// For example, a header of 1024 gives 1024 and a missing one gives -1; a non-numeric value
		// throws NumberFormatException.
		return (lengthStr == null) ? CONTENT_LENGTH_DEFAULT_VAL : Long.parseLong(lengthStr);
	}

	private static Set<String> getStoredHeaderNameSet()
	{
		Set<String> storedHeaderNameSet = new HashSet<String>();
		storedHeaderNameSet.addAll(MANDATORY_HEADER_NAMES_SET);
		storedHeaderNameSet.addAll(Arrays.asList(OPTIONAL_HEADER_NAMES));
		return storedHeaderNameSet;
	}

	private static ClientCacheCounterMBean getCacheCounterMBean(String counterName)
	{
		ClientCacheCounterMBean counter = null;
		try
		{
			ObjectName objectName = new ObjectName(MBEAN_COUNTER_PACKAGE + ":type=" + counterName);
			// The counter is created before registration, so it is still returned when JMX is off
			// or registration fails; only an ObjectName error leaves it null.
			counter = new ClientCacheCounter();
			if (!PogoMBeanServer.isNoJMX())
			{
				MBeanServer mbs = PogoMBeanServer.getInstance().getProxyMBeanServer();
				mbs.registerMBean(counter, objectName);
			}
		}
		catch (Exception e)
		{
			logger.error("Cannot register ClientCacheCounterMBean", e);
		}
		return counter;
	}

}
