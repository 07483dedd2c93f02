package com.norbevia.cm.cmtop.preferences;

import com.norbevia.cm.cmtop.CMTopPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that
 * is contributed to the Preferences dialog. By 
 * subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows
 * us to create a page that is small and knows how to 
 * save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */

public class CMTopRequestPreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {

	/**
	 * Shares the plug-in preference store so the requests panel reads the values set here.
	 */
	public CMTopRequestPreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(CMTopPlugin.getDefault().getPreferenceStore());
		setDescription("Settings for CMTop Requests Panel");
	}

  @Override
	public void createFieldEditors() {
    IntegerFieldEditor maxObjects = new IntegerFieldEditor(
               CMTopPreferenceConstants.P_REQUESTSMAXOBJECTS,
                "Max Objects (0 for infinite):", getFieldEditorParent());

    // 0 is allowed and means no limit on objects; negatives are rejected.
    maxObjects.setValidRange(0, Integer.MAX_VALUE);
    addField(maxObjects);

    BooleanFieldEditor enableHistory = new BooleanFieldEditor(
               CMTopPreferenceConstants.P_ENABLE_REQUESTS_HISTORY,
                "Enable History:", BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent());
    addField(enableHistory);

    // Limits how many past request entries are shown; the default is 400.
    IntegerFieldEditor maxHistory = new IntegerFieldEditor(
               CMTopPreferenceConstants.P_MAX_REQUESTS_HISTORY,
                "History Show Last(0 for infinite):", getFieldEditorParent());

    // 0 allowed to mean keep all history; this editor stays enabled whether or not history is on.
    maxHistory.setValidRange(0, Integer.MAX_VALUE);
    addField(maxHistory);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
  public void init(IWorkbench workbench) {
  }
}
