/*
 * Callback that a find dialog calls to search backward or forward for text.
 */
package com.norbevia.cm.cmtools.core.dialogs;

public interface FindDialogListener {

	void findPrevious(String textToFind, boolean matchCase, boolean wrapSearch);

	void findNext(String textToFind, boolean matchCase, boolean wrapSearch);

}
