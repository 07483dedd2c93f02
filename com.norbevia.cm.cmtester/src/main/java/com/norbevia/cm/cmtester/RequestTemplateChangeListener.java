package com.norbevia.cm.cmtester;

/**
 * Told when the set of request templates has been read again.
 */
public interface RequestTemplateChangeListener {

	/**
	 * Called after the new map is in place, so getRequestsMap already returns the new templates.
	 */
	void requestTemplateChanged();
}
