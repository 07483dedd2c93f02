package com.norbevia.cm.cmsize.preferences;

import com.norbevia.cm.cmsize.CMSizePlugin;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows us to create a page
 * that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */

public class CMSizePreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	
	public CMSizePreferencePage() {
		super();
		// The page has to use the plug-in's store, because that is the store the preferred size
		// factor and suffix are read from.
		setPreferenceStore(CMSizePlugin.getDefault().getPreferenceStore());
		setDescription("CMSize Settings");
	}
	public void init(IWorkbench workbench) {
	}
	
	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	protected void createFieldEditors() {
		// ComboFieldEditor takes label/value pairs. The unit name serves as both, so the stored
		// value is exactly the string that getFactorForUnits compares against.
		String[][] doubleValues = new String[CMSizePreferenceConstants.SIZE_UNITS.length][];
		for(int i=0; i < CMSizePreferenceConstants.SIZE_UNITS.length; i++) {
			doubleValues[i] = new String[] {
				CMSizePreferenceConstants.SIZE_UNITS[i],
				CMSizePreferenceConstants.SIZE_UNITS[i]
			};
		}
		
		// The key must be P_SIZE_UNITS, the same key the initializer gives a default and the size
		// getters read.
		ComboFieldEditor units = new ComboFieldEditor(
				CMSizePreferenceConstants.P_SIZE_UNITS,
				"Size units:",
				doubleValues,
				getFieldEditorParent());
		addField(units);
	}

}
