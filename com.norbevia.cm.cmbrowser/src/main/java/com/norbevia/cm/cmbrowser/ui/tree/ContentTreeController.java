/*
 * Callback interface through which ContentTree and its context menu report expansion, selection,
 * refresh, add, delete and paste (copy with a clipboard reference) to the code that owns the tree
 * data.
 */
package com.norbevia.cm.cmbrowser.ui.tree;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmtools.core.dnd.CMObjectReference;

import java.util.List;

public interface ContentTreeController {

	void expanded(CMBrowserTreeItem item);

	/**
	 * May receive null when the selection becomes empty.
	 */
	void selected(CMBrowserTreeItem selected);

	void refreshTree();

	void addAt(CMBrowserTreeItem itemToAdd);
	
	void delete(List<CMBrowserTreeItem> items);
	
	void copy(CMBrowserTreeItem selectedItem, CMObjectReference objectRef);
}
