package com.norbevia.cm.request.validator;

import java.util.Arrays;

/**
 * 
 * Application class to match validators when query responses match.
 * 
 *
 */
public class QueryResponse {
	/**
	 * the zipped response.
	 */
	private byte[] zippedResponse;
	/**
	 * checksum for a quick comparison
	 */
	private long checksum;

	/**
	 * Constructor.
	 * @param zippedResponse zipped query response
	 * @param checksum 
	 */
	public QueryResponse (byte[] zippedResponse, long checksum){
		this.zippedResponse = zippedResponse;
		this.checksum = checksum;
	}
	
	public boolean equals(QueryResponse response){
		// A zero checksum never matches, even against identical bytes.
		if (this.checksum!=0 && (response != null) && (response.checksum == this.checksum)){
			// Checksum equality only filters quickly; the bytes decide.
			if (Arrays.equals(response.zippedResponse, this.zippedResponse)){
				return true;
			}
		}
		return false;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString(){
		return Long.toString(this.checksum);
	}
}
