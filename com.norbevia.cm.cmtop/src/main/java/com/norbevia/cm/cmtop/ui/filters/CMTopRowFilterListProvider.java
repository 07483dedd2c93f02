/*
 * Looks up the filter list kept for a given subject string.
 */
package com.norbevia.cm.cmtop.ui.filters;

public interface CMTopRowFilterListProvider
{
	public CMTopRowFilterList getListForSubject(String subject);
}
