/*
 * Callback that the name-change handler invokes with the renamed tree item.
 */
package com.norbevia.cm.cmbrowser.data;

public interface CMBrowserTreeItemNameChangeListener
{
	public void nameChanged(CMBrowserTreeItem item);
}
