/*
 * Holds one object class's count and sizes within a response item. It is a leaf of the result
 * tree, and its parent is set when an item adds it.
 */
package com.norbevia.cm.cmsize.model;

public class QuerySizeInfoPiece implements QuerySizeTreeElement {
	public String objectClass;
	public long count;
	/**
	 * -1 marks a size that was not set. toString leaves it out, and addInfoPiece adds only pieces
	 * with a size above zero to its totals.
	 */
	public long size = -1;
	public QuerySizeResponseItem parent;
	public long dataSize;
	public long metadataSize;

	public String toString() {
		String result = "";
		result += "\tobjectClass: " + objectClass + "\n";
		result += "\tcount: " + count + "\n";
		if (size != -1) {
			result += "\tsize: " + size + "\n";
		}
		return result;
	}

	// The QuerySizeTreeElement implementation
	@Override
	public QuerySizeTreeElement[] getChildren() {
		return null;
	}

	@Override
	public QuerySizeTreeElement getParent() {
		return this.parent;
	}

	@Override
	public boolean hasChildren() {
		return false;
	}
}
