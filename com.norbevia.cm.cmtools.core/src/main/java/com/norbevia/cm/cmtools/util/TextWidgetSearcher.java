/*
 * Adds find-in-text to an SWT Text widget. A key listener opens a find dialog on Ctrl+F (Command
 * on macOS, through SWT.MOD1), and this object is passed to the dialog as its listener. The dialog
 * is prefilled with the last search text and options from the core plug-in's preference store.
 * Each search writes its text and options back to that store before it searches, so the next
 * dialog opens with them.
 */
package com.norbevia.cm.cmtools.util;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.core.dialogs.FindDialog;
import com.norbevia.cm.cmtools.core.dialogs.FindDialogListener;
import com.norbevia.cm.cmtools.core.preferences.CMPreferenceConstants;

import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Text;

/**
 * Gives a Text widget a find dialog on Ctrl+F that selects the next or previous match; the last
 * search and its options are kept in the core preferences.
 */
public class TextWidgetSearcher implements FindDialogListener {

	private Text text;

	public TextWidgetSearcher(Text text) {
		this.text = text;
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == 'f' || e.keyCode == 'F')) {
					openFindDialog();
				}
			}
		});
	}

	private void openFindDialog() {
		IPreferenceStore prefs = CMToolsCorePlugin.getDefault().getPreferenceStore();
		new FindDialog(text.getShell(), this, prefs.getString(CMPreferenceConstants.P_FIND_TEXT),
				prefs.getBoolean(CMPreferenceConstants.P_FIND_WRAP),
				prefs.getBoolean(CMPreferenceConstants.P_FIND_CASE_SENSITIVE)).open();
	}

	public void findNext(String textToFind, boolean matchCase, boolean wrapSearch) {
		find(textToFind, matchCase, wrapSearch, true);
	}

	public void findPrevious(String textToFind, boolean matchCase, boolean wrapSearch) {
		find(textToFind, matchCase, wrapSearch, false);
	}

	/**
	 * Case-insensitive search lowers both the content and the wanted text with Locale.ROOT, so the
	 * result does not depend on the user's locale.
	 */
	private void find(String textToFind, boolean matchCase, boolean wrapSearch, boolean forward) {
		IPreferenceStore prefs = CMToolsCorePlugin.getDefault().getPreferenceStore();
		prefs.setValue(CMPreferenceConstants.P_FIND_TEXT, textToFind);
		prefs.setValue(CMPreferenceConstants.P_FIND_WRAP, wrapSearch);
		prefs.setValue(CMPreferenceConstants.P_FIND_CASE_SENSITIVE, matchCase);

		String content = text.getText();
		String wanted = textToFind;
		if (!matchCase) {
			content = content.toLowerCase(Locale.ROOT);
			wanted = wanted.toLowerCase(Locale.ROOT);
		}
		int found;
		if (forward) {
			// Forward search starts at the selection end, so a match that is already selected is
			// skipped. In "abcabc" with 0..3 selected, "abc" is next found at 3.
			found = content.indexOf(wanted, text.getSelection().y);
			if (found < 0 && wrapSearch) {
				found = content.indexOf(wanted);
			}
		} else {
			// Backward search starts one before the selection start for the same reason. With 0..3
			// selected that is -1, so nothing is found, and only wrapping gives the match at 3.
			found = content.lastIndexOf(wanted, text.getSelection().x - 1);
			if (found < 0 && wrapSearch) {
				found = content.lastIndexOf(wanted);
			}
		}
		if (found >= 0) {
			// The match is selected, not just the caret moved, so the next forward or backward
			// call starts from its ends.
			text.setSelection(found, found + wanted.length());
			text.showSelection();
		} else {
			text.getDisplay().beep();
		}
	}
}
