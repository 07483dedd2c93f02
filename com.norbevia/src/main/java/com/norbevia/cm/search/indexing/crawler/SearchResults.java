/*
 * Turns a parsed search response into a map of SearchResult keyed by store id, then lets callers
 * iterate the ids and remove entries one by one. saveSearchResponse must run before iterator or
 * remove. hasValidResults and getSize treat the not-yet-loaded state as zero results.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SearchResults implements Iterable<String> {
	/**
	 * hasMaxResults reports true once getSize reaches this count, so exactly 1000 results already
	 * counts.
	 */
	public static final int MAX_SEARCH_RESULTS = 1000;

	private Map<String, SearchResult> resultsByStoreId;

	public void saveSearchResponse(JSONObject jsonResponse) {
		// Each call replaces the whole map, so results from an earlier response are dropped.
		resultsByStoreId = new HashMap<String, SearchResult>();

		JSONArray results = (JSONArray) jsonResponse.get("results");
		for (Object result : results) {
			saveResult((JSONObject) result);
		}
	}

	private void saveResult(JSONObject result) {
		String storeId = (String) result.get("id");
		String version = (String) result.get("version");
		String parentId = (String) result.get("parentId");

		SearchResult searchResult = new SearchResult(storeId, version, parentId);
		// A repeated id overwrites the earlier entry, so the map holds one result per store id.
		resultsByStoreId.put(storeId, searchResult);
	}

	public boolean hasValidResults() {
		// A null map means no response was saved yet, which differs from a saved response with
		// zero results.
		return (resultsByStoreId != null);
	}
	
	@Override
	public String toString() {
	    int size = hasValidResults() ? resultsByStoreId.size() : 0;
	    return "SearchDocuments(" + size + " results)";
	}

	public SearchResult remove(String storeId) {
		return resultsByStoreId.remove(storeId);
	}

	@Override
	public Iterator<String> iterator() {
		return resultsByStoreId.keySet().iterator();
	}

	public boolean hasMaxResults() {
		return (getSize() >= MAX_SEARCH_RESULTS);
	}

	public int getSize() {
		return hasValidResults() ? resultsByStoreId.size() : 0;
	}

}
