/*
 * Parent and child navigation over results: items have no parent, and pieces have no children.
 */
package com.norbevia.cm.cmsize.model;

public interface QuerySizeTreeElement {
	public QuerySizeTreeElement	getParent();
	public QuerySizeTreeElement[] getChildren();
	public boolean	hasChildren();
}
