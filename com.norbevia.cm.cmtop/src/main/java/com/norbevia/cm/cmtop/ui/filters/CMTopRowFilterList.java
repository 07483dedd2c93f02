/*
 * Declares a collection of row filters tied to one table schema, returned by getSchema. For each
 * filter it stores whether it applies to the main table and the history table. It also registers
 * viewers that listen to the list.
 */
package com.norbevia.cm.cmtop.ui.filters;

import com.norbevia.cm.cmtop.core.data.CMTopMasterRow;
import com.norbevia.cm.cmtop.core.data.filters.CMTopRowFilter;

import java.util.List;

public interface CMTopRowFilterList
{
	public List<CMTopRowFilter> getFilters();
	public void filterChanged(CMTopRowFilter filter);
	
	public void addFilter(CMTopRowFilter filter);
	public void removeFilter(CMTopRowFilter filter);
	
	/**
	 * Each filter has two separate flags, one per table, set here and read back by the matching
	 * isAppliedTo methods.
	 */
	public void setFilterAppliedToMainTable(CMTopRowFilter filter, boolean appliedToMainTable);
	public void setFilterAppliedToHistoryTable(CMTopRowFilter filter, boolean appliedToHistoryTable);
	
	public boolean isAppliedToMainTable(CMTopRowFilter filter);
	public boolean isAppliedToHistoryTable(CMTopRowFilter filter);
	
	public boolean validate(CMTopRowFilter filter);
	
	public CMTopMasterRow getSchema();
	
	public void addFilterListViewer(CMTopRowFilterListViewer v);
	public void removeFilterListViewer(CMTopRowFilterListViewer v);
}
