/*
 * Editor for two font lists edited together. The dialog shows a table with one row per font and
 * two check columns, always and never. The rows are the known font names plus any configured names
 * not among them, and the flags start from the two parameters' current lists. On OK, the always
 * list becomes this editor's value and the never list is written straight into the second
 * parameter, then editing stops. Cancel leaves both unchanged.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Constants;
import com.norbevia.crconfig.data.Parameter;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * Chooses the fonts always embedded in PDF output and those never embedded: the edited
 * parameter takes the first list, the parameter given with it the second (lists separated by
 * ';').
 */
public class EditorFontEmbedBrowser extends EditorDialog
{
	private String m_sTitle;
	private Parameter m_embed;
	private Parameter m_nonEmbed;
	private String m_value;

	public EditorFontEmbedBrowser(Container parent, JTextField textField, boolean isSupportContext, CnfgButton button, String sTitle, Parameter embed, Parameter nonEmbed)
	{
		super(parent, textField, isSupportContext, button);
		m_sTitle = sTitle;
		m_embed = embed;
		m_nonEmbed = nonEmbed;
	}

	/**
	 * Splits a parameter's value on the font path separator and trims each entry; a null parameter
	 * or value gives an empty list.
	 */
	private static ArrayList split(Parameter p)
	{
		ArrayList list = new ArrayList();
		Object value = (p != null) ? p.getValue() : null;
		StringTokenizer st = new StringTokenizer(value != null ? value.toString() : "", Constants.CRN_FONTPATHS_SEP);
		while (st.hasMoreTokens())
			list.add(st.nextToken().trim());
		return list;
	}

	/**
	 * Joins the fonts whose flag equals bWanted, with the separator between entries but not around
	 * them. For fonts A, B and C with flags true, false and true and bWanted true, the result is
	 * A, the separator, then C.
	 */
	private static String join(ArrayList fonts, Boolean[] flags, boolean bWanted)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fonts.size(); i++)
		{
			if (flags[i].booleanValue() != bWanted)
				continue;
			if (sb.length() > 0)
				sb.append(Constants.CRN_FONTPATHS_SEP);
			sb.append(fonts.get(i));
		}
		return sb.toString();
	}

	public void actionPerformed(ActionEvent e)
	{
		final ArrayList fonts = new ArrayList(EditorFontBrowser.FontMapperListModel.getFontNames());
		ArrayList always = split(m_embed);
		ArrayList never = split(m_nonEmbed);
		// keep configured fonts that are not installed locally so they are not lost on save
		for (int i = 0; i < always.size(); i++)
			if (!fonts.contains(always.get(i)))
				fonts.add(always.get(i));
		for (int i = 0; i < never.size(); i++)
			if (!fonts.contains(never.get(i)))
				fonts.add(never.get(i));
		// The flag arrays are sized after the extra names are added, so index i in both arrays and
		// in fonts refers to the same font.
		final Boolean[] alwaysFlags = new Boolean[fonts.size()];
		final Boolean[] neverFlags = new Boolean[fonts.size()];
		for (int i = 0; i < fonts.size(); i++)
		{
			// Each row starts checked where its name appears in the matching configured list.
			alwaysFlags[i] = Boolean.valueOf(always.contains(fonts.get(i)));
			neverFlags[i] = Boolean.valueOf(never.contains(fonts.get(i)));
		}
		AbstractTableModel model = new AbstractTableModel() {
			public int getRowCount() { return fonts.size(); }
			public int getColumnCount() { return 3; }
			public String getColumnName(int col)
			{
				String[] keys = { "Label.DialogFontEmbedBrowser.FontTitle", "Label.DialogFontEmbedBrowser.AlwaysTitle", "Label.DialogFontEmbedBrowser.NeverTitle" };
				return CnfgResource.getMessage(keys[col]);
			}
			public Class getColumnClass(int col) { return col == 0 ? String.class : Boolean.class; }
			// Only the two check columns are editable; the name column is fixed.
			public boolean isCellEditable(int row, int col) { return col > 0; }
			public Object getValueAt(int row, int col)
			{
				return col == 0 ? fonts.get(row) : (col == 1 ? alwaysFlags[row] : neverFlags[row]);
			}
			public void setValueAt(Object value, int row, int col)
			{
				// a font is either always or never embedded, not both
				boolean b = ((Boolean) value).booleanValue();
				if (col == 1)
				{
					alwaysFlags[row] = Boolean.valueOf(b);
					if (b)
						neverFlags[row] = Boolean.FALSE;
				}
				else
				{
					neverFlags[row] = Boolean.valueOf(b);
					if (b)
						alwaysFlags[row] = Boolean.FALSE;
				}
				// Updates the whole row, since a change in one column may clear the other.
				fireTableRowsUpdated(row, row);
			}
		};

		boolean bOK = showDialog(m_sTitle, "Label.DialogFontEmbedBrowser.selectFont", new JTable(model), 450, 400);
		// Focus goes back to the parent whether or not the dialog was confirmed.
		m_parent.requestFocus();
		if (bOK)
		{
			m_value = join(fonts, alwaysFlags, true);
			// The second parameter is set directly, because no cell editor value carries it. When
			// no second parameter was given, the never choices are dropped.
			if (m_nonEmbed != null)
				m_nonEmbed.setValue(join(fonts, neverFlags, true));
			// The field shows the new always list.
			m_textField.setText(m_value);
			stopCellEditing();
		}
		else
		{
			cancelCellEditing();
		}
	}

	public Object getCellEditorValue()
	{
		return m_value;
	}
}
