package com.norbevia.cm.cmbrowser.ui.wizard;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;

import java.util.Collections;
import java.util.Set;

/**
 * A simple data holder for the archive wizards: the tree items, the spec name
 * and whether the archive should be run.
 *
 */
public class TreeWizardModel {

	/**
	 * The treeItems to export
	 */
	private Set<CMBrowserTreeItem> treeItems;

	private boolean shouldRun;

	private String specName;
	
	/**
	 * Constructor.
	 */
	public TreeWizardModel() {
		// A new model has no spec name, an empty immutable item set and shouldRun set to true.
		setSpecName(null);
		// This shared empty set rejects additions; replace it with setTreeItems rather than adding
		// to it.
		treeItems = Collections.emptySet();
		setShouldRun(true);
	}
	
	
	/**
	 * Sets the value for treeItemset.
	 * 
	 * @param treeItems new value for treeItems
	 */
	public void setTreeItems(Set<CMBrowserTreeItem> treeItems) {
		this.treeItems = treeItems;
	}

	/**
	 * Retrieves a list of items in the tree
	 * @return Set
	 */
	public Set<CMBrowserTreeItem> getTreeItems() {
		return treeItems;
	}

	
	/**
	 * Sets the value for shouldRun.
	 * 
	 * @param shouldRun new value for shouldRun
	 */
	public void setShouldRun(boolean shouldRun) {
		this.shouldRun = shouldRun;
	}

	/**
	 * Retrieves value of shouldRun
	 * @return boolean
	 */
	public boolean isShouldRun() {
		return shouldRun;
	}

	public void setSpecName(String specName) {
		this.specName = specName;
	}


	public String getSpecName() {
		return specName;
	}
	
}
