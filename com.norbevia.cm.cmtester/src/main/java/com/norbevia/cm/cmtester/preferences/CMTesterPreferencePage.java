package com.norbevia.cm.cmtester.preferences;

import com.norbevia.cm.cmtester.CMTesterPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that
 * is contributed to the Preferences dialog. By 
 * subclassing <samp>FieldEditorPreferencePage</samp>, 
 * we can use the field support built into JFace that allows
 * us to create a page that is small and knows how to 
 * save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */

public class CMTesterPreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {

	public CMTesterPreferencePage() {
		// GRID lays the field editors out as label and control columns.
		super(GRID);
		// The page edits the plug-in's own store, the same one the initializer fills with
		// defaults.
		setPreferenceStore(CMTesterPlugin.getDefault().getPreferenceStore());
		setDescription("Settings for CMTester");
	}
/**
 * Creates the field editors. Field editors are abstractions of
 * the common GUI blocks needed to manipulate various types
 * of preferences. Each field editor knows how to save and
 * restore itself. 
 */
	public void createFieldEditors() {
		addField(new BooleanFieldEditor(CMTesterPreferenceConstants.P_USE_DEFAULT_REQUEST_TEMPLATES,
				"Use Default Request Templates", getFieldEditorParent()));
		addField(new DirectoryFieldEditor(CMTesterPreferenceConstants.P_REQUEST_TEMPLATES_DIR,
				"Request Templates Directory", getFieldEditorParent()));
		// Integer field editor rejects non-numeric input before the history limit is saved.
		addField(new IntegerFieldEditor(CMTesterPreferenceConstants.P_MAX_HISTORY,
			"Maximum history requests", getFieldEditorParent()));
	}
	public void init(IWorkbench workbench) {
	}
}
