/*
 * Shows one row per table column, each pairing the column name with a read-only combo of the
 * formats in ColumnFormat.FORMATS. The constructor copies each column's current format from the
 * preferences into a working map, combo selections update only that map, and okPressed copies the
 * whole map back to the preferences. Cancelling therefore leaves the preferences untouched.
 */
package com.norbevia.cm.cmdiagnostics.ui.report;

import com.norbevia.cm.cmdiagnostics.prefs.ReportPanelColumnPreferences;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

public class ColumnFormatDialog extends Dialog
{

	/**
	 * formatNames and this lookup are filled in FORMATS order, so combo index i always means
	 * FORMATS[i]; for example, FORMAT_TIME maps to 1.
	 */
	private Map<ColumnFormat, Integer> formatIndexLookup;
	private String[] formatNames;
	/**
	 * Keyed by column text, so two columns with the same header share one entry and one row.
	 */
	private HashMap<String, ColumnFormat> workingSet;
	private ReportPanelColumnPreferences preferences;
	
	public ColumnFormatDialog(Shell parent,
							  TableColumn[] currentColumns,
							  ReportPanelColumnPreferences preferences)
	{
		super(parent);
		this.preferences = preferences;
		workingSet = new HashMap<String, ColumnFormat>();
		for (TableColumn column : currentColumns)
		{
			String columnName = column.getText();
			// eagerly load formats into workingSet
			workingSet.put(columnName, preferences.getColumnFormat(columnName));
		}
		formatIndexLookup = new HashMap<ColumnFormat, Integer>();
		formatNames = new String[ColumnFormat.FORMATS.length];
		for (int i = 0; i < ColumnFormat.FORMATS.length; i++)
		{
			formatNames[i] = ColumnFormat.FORMATS[i].getFormatName();
			formatIndexLookup.put(ColumnFormat.FORMATS[i], new Integer(i));
		}
	}

	/**
	 * Lays out the dialog area and button bar in a single grid column, with the area filling the
	 * space.
	 */
	protected Control createContents(Composite parent)
	{
		parent.setLayout(new GridLayout(1, false));
		Control dialogArea = createDialogArea(parent);
		dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createButtonBar(parent);
		return parent;
	}

	protected Control createDialogArea(Composite parent)
	{

		Composite dialogArea = new Composite(parent, SWT.NONE);
		dialogArea.setLayout(new GridLayout(2, false));

		GUIHelper.createLabel(dialogArea, SWT.NONE, "Column Name");
		GUIHelper.createLabel(dialogArea, SWT.NONE, "Column Format");

		// HashMap iteration order is used, so rows need not follow the table's column order.
		for (Map.Entry<String, ColumnFormat> entry : workingSet.entrySet())
		{

			final String columnName = entry.getKey();
			ColumnFormat format = entry.getValue();

			GUIHelper.createLabel(dialogArea, SWT.NONE, columnName);
			final Combo combo = GUIHelper.createCombo(dialogArea, SWT.DROP_DOWN | SWT.READ_ONLY,
					formatNames, null);
			combo.addSelectionListener(new SelectionListener()
			{

				public void widgetSelected(SelectionEvent e)
				{
					String selection = combo.getItem(combo.getSelectionIndex());
					ColumnFormat format = ColumnFormat.getColumnFormat(selection);
					// A null here means no format has this name, and the previous choice is kept.
					if (format == null)
					{
						return;
					}
					workingSet.put(columnName, format);
				}

				public void widgetDefaultSelected(SelectionEvent e)
				{
					widgetSelected(e);
				}
			});
			// An unknown or null format gives -1, which SWT ignores as out of range, so no item is
			// selected.
			combo.select(lookupFormatIndex(format));
		}

		return dialogArea;
	}

	protected void okPressed() {
		// Writes every column back, including ones the user did not change.
		for (Map.Entry<String, ColumnFormat> entry : workingSet.entrySet()) {
			preferences.setColumnFormat(entry.getKey(), entry.getValue());
		}
		super.okPressed();
	}
	
	private int lookupFormatIndex(ColumnFormat format)
	{
		Integer index = formatIndexLookup.get(format);
		if (index != null)
		{
			return index.intValue();
		}
		return -1;
	}

}
