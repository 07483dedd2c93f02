package com.norbevia.cm.cmtools.ui.tree;

/**
 * A node shown in a TreeItemTree.
 */
public interface TreeItem {

	/**
	 * The text shown for the node.
	 */
	String getText();

	TreeItem getParent();

	TreeItem[] getChildren();

	/**
	 * Lets the tree show an expand marker without loading children.
	 */
	boolean hasChildren();

	/**
	 * @return the key of the node's image in the tree's image registry, or null for none
	 */
	String getImageId();
}
