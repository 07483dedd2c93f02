/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.collections): how a traversal
 * moves through a tree of nodes. Each method returns null where there is no such node.
 */
package com.norbevia.cmutils.collections;

public interface TreeNavigator<T>
{
	T getRoot();

	/**
	 * The first child of the node.
	 */
	T getChild(T node);

	/**
	 * The next sibling of the node.
	 */
	T getSibling(T node);

	T getParent(T node);

	void remove(T node);
}
