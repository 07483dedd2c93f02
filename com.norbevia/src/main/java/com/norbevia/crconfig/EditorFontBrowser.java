/*
 * Editor that lets the user pick a font name from a modal list. The list model gathers the system
 * font families, then scans each folder named in the font paths parameter for .ttf and .ttc files.
 * It adds the base name of each file not already listed and sorts the result without regard to
 * case. OK with a selection writes the name into the field and stops editing; anything else
 * cancels.
 */
package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.data.Constants;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.Parameter;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JTextField;

/**
 * Chooses a physical font: the fonts installed on the system and the TrueType files found in
 * the folders of the fontPaths parameter.
 */
public class EditorFontBrowser extends EditorDialog
{
	/**
	 * The fonts that can be chosen, sorted by name.
	 */
	public static class FontMapperListModel extends AbstractListModel
	{
		/**
		 * The names are collected once, when the model is built.
		 */
		private ArrayList m_lFonts = getFontNames();

		public int getSize()
		{
			return m_lFonts.size();
		}

		public Object getElementAt(int index)
		{
			return m_lFonts.get(index);
		}

		static ArrayList getFontNames()
		{
			ArrayList list = new ArrayList();
			String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			for (int i = 0; i < families.length; i++)
				list.add(families[i]);
			Parameter fontPaths = DataManager.getInstance().findParm(Constants.CRN_FONTPATHS_PARM);
			Object value = (fontPaths != null) ? fontPaths.getValue() : null;
			// A missing parameter or value gives an empty tokenizer, so only the system families
			// are listed.
			StringTokenizer st = new StringTokenizer(value != null ? value.toString() : "", Constants.CRN_FONTPATHS_SEP);
			while (st.hasMoreTokens())
			{
				// Each token is trimmed and resolved before its folder is listed. A folder that
				// cannot be listed returns null and is skipped by the loop test.
				File[] files = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(st.nextToken().trim())).listFiles();
				for (int i = 0; files != null && i < files.length; i++)
				{
					String sName = files[i].getName();
					if (sName.toLowerCase().endsWith(".ttf") || sName.toLowerCase().endsWith(".ttc"))
					{
						// Cuts the four-character extension, so Sample.ttf becomes Sample.
						sName = sName.substring(0, sName.length() - 4);
						// A name already listed, as a family or from an earlier file, is not added
						// again.
						if (!list.contains(sName))
							list.add(sName);
					}
				}
			}
			Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
			return list;
		}

		/**
		 * @return true if a font of that name can be used
		 */
		public static boolean isValidFont(String sName)
		{
			// Builds the full list again on every call, folder scan included, then compares names
			// without regard to case.
			ArrayList list = getFontNames();
			for (int i = 0; i < list.size(); i++)
			{
				if (((String) list.get(i)).equalsIgnoreCase(sName))
					return true;
			}
			return false;
		}
	}

	public EditorFontBrowser(Container parent, JTextField textField, boolean isSupportContext, CnfgButton button)
	{
		super(parent, textField, isSupportContext, button);
	}

	public java.awt.Component getTableCellEditorComponent(javax.swing.JTable table, Object value, boolean isSelected, int row, int column)
	{
		super.getTableCellEditorComponent(table, value, isSelected, row, column);
		// The cell shows the value's plain string rather than the display value the superclass
		// set.
		m_textField.setText(value != null ? value.toString() : "");
		return m_panel;
	}

	public void actionPerformed(ActionEvent e)
	{
		JList list = new JList(new FontMapperListModel());
		// Preselects the current text, and scrolls to it, when it is in the list.
		list.setSelectedValue(m_textField.getText(), true);
		if (showDialog(CnfgResource.getMessage("Title.DialogFontBrowser"), "Label.DialogFontBrowser.selectFont", list, 350, 400)
				&& list.getSelectedValue() != null)
		{
			m_textField.setText(list.getSelectedValue().toString());
			stopCellEditing();
		}
		else
		{
			cancelCellEditing();
		}
	}
}
