/*
 * Provides a grid-laid-out workbench preference page with one checkbox that edits the
 * include-policies-in-queries flag in the browser plugin's preference store; the inherited
 * field-editor handling loads the stored value into the checkbox and writes it back when the user
 * applies the page.
 */
package com.norbevia.cm.cmbrowser.preferences;

import com.norbevia.cm.cmbrowser.CMBrowserPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for CMBrowser settings
 * 
 */
public class CMBrowserPreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage
{
	
   // instance fields
	private BooleanFieldEditor queryPoliciesEditor;

	public CMBrowserPreferencePage()
	{
		super(FieldEditorPreferencePage.GRID);
		// Field editors created later load from and save to this store, so it must be set before
		// the page's contents are built.
		setPreferenceStore(CMBrowserPlugin.getDefault().getPreferenceStore());
		setDescription("CMBrowser Settings");
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench)
	{
	}
	
	/**
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() 
	{
		queryPoliciesEditor = 
		   new BooleanFieldEditor( PreferenceConstants.P_INCLUDE_POLICIES_IN_QUERIES,
		                           "Include policies property in construction query", getFieldEditorParent() );
       addField( queryPoliciesEditor );
   }	
}
