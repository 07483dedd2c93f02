/*
 * Passes name-change notices to registered listeners in the order they were added. Duplicates are
 * kept, so a listener added twice is called twice, and removeListener drops only one occurrence.
 */
package com.norbevia.cm.cmbrowser.data;

import java.util.ArrayList;
import java.util.List;

public class CMBrowserTreeItemNameChangeHandler
{
	private List<CMBrowserTreeItemNameChangeListener> listeners = new ArrayList<CMBrowserTreeItemNameChangeListener>();
	
	public void addListener(CMBrowserTreeItemNameChangeListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeListener(CMBrowserTreeItemNameChangeListener listener)
	{
		listeners.remove(listener);
	}
	
	public void notifyNameChange(CMBrowserTreeItem item)
	{
		for (CMBrowserTreeItemNameChangeListener listener : listeners)
		{
			listener.nameChanged(item);
		}
	}
}
