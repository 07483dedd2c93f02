/*
 * Validates a response by comparing its gzip-compressed bytes and CRC with a response held in a
 * static, access-ordered LRU map shared by all instances. getNewValidator looks up the previous
 * validator's string in that map; if the stored response is equal, the old validator's key is
 * returned and validated() becomes true, otherwise a NotSupportedValidator carrying the new
 * response and this object is cached. Entry reads, writes and size changes synchronize on the map,
 * and an AdvancedSettings observer keeps its size in step with the setting. passportID and the
 * match result are per-call state held in instance fields.
 */
package com.norbevia.cm.request.validator.responseActions;

import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.request.validator.IValidator;
import com.norbevia.cm.request.validator.NotSupportedValidator;
import com.norbevia.cm.request.validator.QueryResponse;
import com.norbevia.cm.request.validator.ValidatorLookupCache;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.AdvancedSettingsObserver;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMGZIPOutputStream;
import com.norbevia.cm.util.LRUMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class responseCompare implements ResponseValidator {

	private boolean responseMatched = false;
	private String passportID;
	/**
	 * Picked at random on first use and then kept for the loaded class, so it is added to every
	 * key built afterwards.
	 */
	private static Double salt = null;
	/**
	 * Thread-local counters: hits count successful lookups, misses count failed ones except for
	 * null or "?" keys.
	 */
	public static final Counter hits = new AccumulatingCounter().makeThreadLocal();
	public static final Counter miss = new AccumulatingCounter().makeThreadLocal();
	public static LRUMap<String, QueryResponse> responses = new LRUMap<String, QueryResponse>(
	                    AdvancedSettings.VALIDATOR_RESPONSE_COMPARE_CACHE_SIZE, LRUMap.LRU_Ordering.ACCESS);

	static {
		AdvancedSettings.addObserver(new SizeObserver());
	}
	
	public static void setResponseCacheSize(int size) {
		synchronized (responses) {
			responses.setMaxSize(size);
		}
	}

	private static class SizeObserver implements AdvancedSettingsObserver {
		@Override
		public void updateSettings() {
			// Resizes only when the setting differs from the current size.
			if (AdvancedSettings.VALIDATOR_RESPONSE_COMPARE_CACHE_SIZE != responses.getMaxSize()
			) {
				setResponseCacheSize(AdvancedSettings.VALIDATOR_RESPONSE_COMPARE_CACHE_SIZE);
			}
		}
	}

	@Override
	public String getNewValidator(
			String passportID, ValidatorLookupCache cache,
			IValidator validator, InputStream response) {
		// Kept for getResponseKey.
		this.passportID = passportID;
		QueryResponse queryResponse = getQueryResponse(response);
		if( validator != null ) {
			// The previous validator's string form is the lookup key in the shared map.
			String key = validator.toString();
			responseMatched = responsesMatch(key, queryResponse);

			if( responseMatched ) {
				// On a match the earlier validator is reused and nothing new is cached.
				return validator.getKey(); // don't bother creating+caching a set of suggested validators if the response is already cached and validated
			}
		}
		// Cache a new validator with the new response
		NotSupportedValidator newValidator = new NotSupportedValidator(queryResponse,this);
		return cache.cacheNewValidator(newValidator);
	}

	public boolean responsesMatch(
			String key,
			QueryResponse response
	) {
		// Nothing cached under the key means no match; otherwise QueryResponse.equals decides.
		QueryResponse myResponse = getResponse(key);
		if(myResponse == null ) {
			return false;
		}
		return myResponse.equals(response);
	}

	@Override
	public boolean validated() {
		return responseMatched;
	}

	private QueryResponse getQueryResponse(InputStream response) {
		ByteArrayOutputStream byteResponseOutStream = new ByteArrayOutputStream(1024);
		CMGZIPOutputStream zipoutputStream = getZipOutputStream(response,byteResponseOutStream);
		// The CRC is 0 when reading or compressing the response failed.
		long responseCRC = getCheckSum(zipoutputStream);
		byte[] zippedResponseBytes = byteResponseOutStream.toByteArray();
		return new QueryResponse(zippedResponseBytes, responseCRC);
	}

	private CMGZIPOutputStream getZipOutputStream(InputStream responseStream,ByteArrayOutputStream byteResponseOutStream) {
		CMGZIPOutputStream zipoutputStream = null;
		try {
			zipoutputStream = new CMGZIPOutputStream(byteResponseOutStream);
			byte buf[]=new byte[2048];
			// Copies 2048 bytes at a time until read returns 0 or -1.
			int nBytesRead = responseStream.read(buf);
			while(nBytesRead>0)
			{
					zipoutputStream.write(buf,0,nBytesRead);
					nBytesRead = responseStream.read(buf);
			}
			// Closing completes the gzip stream, so the buffer holds the whole compressed data
			// before toByteArray reads it.
			zipoutputStream.close();
		} catch (Exception ex) {
			CMIndications.logException(new com.norbevia.cm.server.CMException(ex,"cmValidatorErrorReadingResponse"));
			return null;
		}
	return zipoutputStream;
	}

	private long getCheckSum(CMGZIPOutputStream zipoutputStream) {
		if(zipoutputStream == null){
			return 0;
		}
		return zipoutputStream.getCRC();
	}

	public void setResponse(
			String key,
			QueryResponse queryResponse
	) {
		synchronized (responses) {
			responses.put( key, queryResponse );
		}
	}

	public String getResponseKey( QueryResponse response ) {
		// Joins passportID, the response's string form and the salt: "p1", "R" and 0.25 give
		// "p1R0.25".
		return passportID + response.toString() + getSalt();
	}

	private Double getSalt() {
		if( salt == null ) {
			salt = Math.random();
		}
		return salt;
	}

	public QueryResponse getResponse( String key )
	{
		QueryResponse resp;
		synchronized (responses) {
			resp = responses.get( key );
			if( resp != null ) {
				hits.increment( 0 );
			} else if( key != null && !key.equals( "?" ) ) {
				miss.increment( 0 );
			}
		}
		return resp;
	}
}
