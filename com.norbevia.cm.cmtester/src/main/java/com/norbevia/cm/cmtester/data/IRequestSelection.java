package com.norbevia.cm.cmtester.data;

/**
 * Told which request (a template id containing "t" or a history id containing "h") the active
 * editor shows, to select it.
 */
public interface IRequestSelection {

	/**
	 * Called for each registered listener in registration order, on the thread that calls
	 * CMTesterPlugin.selectRequest.
	 */
	void selectRequest(String id);
}
