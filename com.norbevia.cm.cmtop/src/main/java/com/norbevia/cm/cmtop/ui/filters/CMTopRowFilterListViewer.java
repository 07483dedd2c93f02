/*
 * Listens to a filter list: it receives filters added, removed or changed, with each change
 * carrying both table flags, and schema changes through the parent interface.
 */
package com.norbevia.cm.cmtop.ui.filters;

import com.norbevia.cm.cmtop.core.data.CMTopTableSchemaChangeListener;
import com.norbevia.cm.cmtop.core.data.filters.CMTopRowFilter;

public interface CMTopRowFilterListViewer extends CMTopTableSchemaChangeListener
{
	public void filterAdded(CMTopRowFilter f);
	public void filterRemoved(CMTopRowFilter f);
	public void filterChanged(CMTopRowFilter f, boolean appliedToMainTable, boolean appliedToHistoryTable);
}
