/*
 * Edits a string preference in an editable SWT combo whose items come from a list preference,
 * which can live in a different store. Loading fills the items from that list and sets the text to
 * the current or default value. Storing saves the text as the preference and moves it to the front
 * of the list. Every text change, including the one made while loading, is passed to valueChanged
 * for subclasses.
 */
package com.norbevia.cm.cmtools.core.preferences;

import java.util.List;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A string preference edited in an editable drop-down that offers the values used before (kept
 * in a second, list preference). The value stored goes to the front of that list.
 */
public class DropDownFeildEditor extends FieldEditor {

	/**
	 * This is the name of the list preference, which is read and written through PreferenceUtils.
	 */
	private String listPreferenceName;
	/**
	 * This store can differ from the one FieldEditor stores the value in.
	 */
	private IPreferenceStore listStore;
	private Combo combo;

	public DropDownFeildEditor(String name, String listPreferenceName, String labelText, Composite parent,
			IPreferenceStore listStore) {
		// These fields are assigned before createControl, which calls doFillIntoGrid.
		this.listPreferenceName = listPreferenceName;
		this.listStore = listStore;
		init(name, labelText);
		createControl(parent);
	}

	/**
	 * The label takes one column and the combo the rest; with 3 columns the combo spans 2.
	 */
	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) combo.getLayoutData()).horizontalSpan = numColumns - 1;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		getLabelControl(parent);
		combo = new Combo(parent, SWT.DROP_DOWN);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = numColumns - 1;
		combo.setLayoutData(data);
		// SWT also sends Modify events for setText in doLoad, so valueChanged runs while loading
		// too.
		combo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				valueChanged();
			}
		});
	}

	@Override
	protected void doLoad() {
		combo.setItems(PreferenceUtils.getListPreference(listStore, listPreferenceName).toArray(new String[0]));
		combo.setText(getPreferenceStore().getString(getPreferenceName()));
	}

	@Override
	protected void doLoadDefault() {
		combo.setItems(PreferenceUtils.getListPreference(listStore, listPreferenceName).toArray(new String[0]));
		// The default text is set while the items stay the values used before.
		combo.setText(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	@Override
	protected void doStore() {
		String value = getStringValue();
		getPreferenceStore().setValue(getPreferenceName(), value);
		List<String> values = PreferenceUtils.getListPreference(listStore, listPreferenceName);
		// List.remove(Object) drops the value's first occurrence before it is re-added, so storing
		// "a" on [b, a, c] gives [a, b, c], and storing "d" gives [d, b, a, c].
		values.remove(value);
		values.add(0, value);
		PreferenceUtils.setListPreference(listStore, listPreferenceName, values);
	}

	@Override
	public int getNumberOfControls() {
		// These two controls are the label and the combo.
		return 2;
	}

	/**
	 * This returns the text shown in the combo, which is not yet stored until doStore runs.
	 */
	public String getStringValue() {
		return combo.getText();
	}

	/**
	 * Called on every change of the text.
	 */
	protected void valueChanged() {
	}
}
