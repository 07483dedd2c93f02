/*
 * Holds one search hit's store id, numeric version and optional parent store id, built by
 * SearchResults from each JSON result.
 */
package com.norbevia.cm.search.indexing.crawler;

import org.apache.commons.lang.StringUtils;

public class SearchResult {

	private static final String NO_PARENT_ID = null;

	private final String storeId;
	private final int version;
	private final boolean isParentStoreIdSupported;
	private final String parentStoreId;

	public SearchResult(String storeId,
	                    String version,
	                    String parentStoreId) {
		this.storeId = storeId;
		// The version string must hold a decimal integer, since Integer.valueOf throws
		// NumberFormatException otherwise, including on null.
		this.version = Integer.valueOf(version);
		// Support is judged before blanking, so a present but empty parentId counts as supported
		// while getParentStoreId returns null.
		this.isParentStoreIdSupported = (parentStoreId != null);
		this.parentStoreId = (StringUtils.isEmpty(parentStoreId) ? NO_PARENT_ID : parentStoreId);
	}

	public String getStoreId() {
		return storeId;
	}

	public int getVersion() {
		return version;
	}

	public boolean isParentStoreIdSupported() {
		return isParentStoreIdSupported;
	}

	public String getParentStoreId() {
		return parentStoreId;
	}

}
