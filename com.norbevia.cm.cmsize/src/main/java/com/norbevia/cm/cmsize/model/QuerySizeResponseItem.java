/*
 * Top node of the result tree: a search path with string properties and one info piece per object
 * class, plus running totals over those pieces. addInfoPiece links each piece back to this item
 * and updates the totals. The getters, the tree methods and toString all read the same map, so
 * pieces come back in HashMap order, not in the order they were added.
 */
package com.norbevia.cm.cmsize.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class QuerySizeResponseItem implements QuerySizeTreeElement {

	public static enum QuerySizeField {
		objectClass, count, size, dataSize, metadataSize;
	}

	// contains the property fields
	private Properties props = new Properties();

	// size info pieces keyed by object class
	private Map<String, QuerySizeInfoPiece> sizeInfoPieces = new HashMap<String, QuerySizeInfoPiece>();

	/**
	 * Kept apart from props, so getSearchPath does not read a PROP_SEARCHPATH property set through
	 * setProperty.
	 */
	private String searchPath;

	// Size sum total
	private long size;
	private long countSummary;
	private long dataSizeSummary;
	private long metadataSizeSummary;

	public QuerySizeResponseItem() {
	}

	/* The parent is not kept; items are always at the top of the tree */
	public QuerySizeResponseItem(QuerySizeTreeElement parent) {
		this();
	}

	public void setProperty(String name, String value) {
		props.setProperty(name, value);
	}

	public String getProperty(String name) {
		return props.getProperty(name);
	}

	/**
	 * Sets the back link first, so getParent works for every piece stored here.
	 */
	public void addInfoPiece(QuerySizeInfoPiece piece) {
		piece.parent = this;

		// Only pieces with size above zero add to any total, count included. Pieces (size 100,
		// count 2) and (size -1, count 5) give size 100 and countSummary 2.
		if (piece.size > 0) {
			size += piece.size;
			countSummary += piece.count;
			dataSizeSummary += piece.dataSize;
			metadataSizeSummary += piece.metadataSize;
		}
		// A piece whose class is already present replaces the earlier one in the map, but the
		// earlier piece's numbers stay in the totals.
		sizeInfoPieces.put(piece.objectClass, piece);
	}

	public List<QuerySizeInfoPiece> getInfoPieces() {
		// Returns a new list on each call, so changes to the list do not reach the map.
		return new ArrayList<QuerySizeInfoPiece>(sizeInfoPieces.values());
	}

	public boolean hasInfoPieceWithObjectClass(String objectClass) {
		return sizeInfoPieces.containsKey(objectClass);
	}

	public QuerySizeInfoPiece getInfoPieceForObjectClass(String objectClass) {
		return sizeInfoPieces.get(objectClass);
	}

	public String toString() {
		StringBuffer result = new StringBuffer();

		// Properties iterate in hashtable order, so the lines of this text have no fixed order.
		Iterator<Object> iProps = props.keySet().iterator();
		while (iProps.hasNext()) {
			String key = (String) iProps.next();
			result.append(key + ": " + props.getProperty(key) + "\n");
		}

		Iterator<QuerySizeInfoPiece> iInfo = sizeInfoPieces.values().iterator();
		while (iInfo.hasNext()) {
			result.append(iInfo.next().toString());
		}

		return result.toString();
	}

	@Override
	public QuerySizeTreeElement getParent() {
		return null;
		// always at the top of the tree
	}

	@Override
	public QuerySizeTreeElement[] getChildren() {
		// The array is sized to the map, so toArray fills it in place instead of allocating a new
		// one.
		QuerySizeTreeElement[] result = new QuerySizeTreeElement[sizeInfoPieces
				.size()];
		sizeInfoPieces.values().toArray(result);
		return result;
	}

	@Override
	public boolean hasChildren() {
		if (sizeInfoPieces.size() > 0) {
			return true;
		}
		return false;
	}

	// getters and setters
	public long getSize() {
		return size;
	}

	public String getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public long getCountSummary() {
		return countSummary;
	}

	public long getDataSizeSummary() {
		return dataSizeSummary;
	}

	public long getMetadataSizeSummary() {
		return metadataSizeSummary;
	}
}
