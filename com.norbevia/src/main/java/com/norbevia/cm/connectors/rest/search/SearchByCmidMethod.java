package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.rest.BusRESTMethod;
import com.norbevia.cm.search.indexing.TraceLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Search for Norbevia CM documents by ranges of CM ids
 */
public class SearchByCmidMethod extends BusRESTMethod {
	private static final TraceLogger logger = new TraceLogger();
	
	/**
	 * A percent-encoded "|" separates the filter and field arguments.
	 */
	private static final String PIPE = "%7C";
	private static final boolean INCLUSIVE = true;
	private static final boolean EXCLUSIVE = false;
	
	private final int start;
	private final int end;
	
	public SearchByCmidMethod(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	public int getStart() {
		return start;
	}
	
	public int getEnd() {
		return end;
	}
	
	public String getName() {
		return "GET";
	}

	@Override
	public void addRequestHeaders(String url) {
		// The query string is appended as is; its "|" separators are already percent-encoded.
		// For start 0 and end 100 the filter reads
		// cmid|0|100|true|false, with the range start included and the end excluded.
		String path = url + "/search" + "/cm" +
				(
					"?filter=cmid" + PIPE + getStart() + PIPE + getEnd() + PIPE + INCLUSIVE + PIPE + EXCLUSIVE + 
					"&fields=id" + PIPE + "version" + PIPE + "parentId" + PIPE + "cmid" +
					"&hide_internal=none" + 
					"&hideUnknown=true" + 
					"&ignoreHiddenAncestor=true"
				);
		
		setPath(path);
	}
	
	/**
	 * If UTF-8 encoding is unsupported the raw, unencoded value is used.
	 */
	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.logException(e);
		}
		
		return value;		
	}
}
