package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.data.Constants;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.Parameter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import javax.swing.AbstractListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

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
			StringTokenizer st = new StringTokenizer(value != null ? value.toString() : "", Constants.CRN_FONTPATHS_SEP);
			while (st.hasMoreTokens())
			{
				File[] files = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(st.nextToken().trim())).listFiles();
				for (int i = 0; files != null && i < files.length; i++)
				{
					String sName = files[i].getName();
					if (sName.toLowerCase().endsWith(".ttf") || sName.toLowerCase().endsWith(".ttc"))
					{
						sName = sName.substring(0, sName.length() - 4);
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
		m_textField.setText(value != null ? value.toString() : "");
		return m_panel;
	}

	public void actionPerformed(ActionEvent e)
	{
		Window owner = (m_parent instanceof Window) ? (Window) m_parent : SwingUtilities.getWindowAncestor(m_parent);
		final JDialog dlg = new JDialog(owner, CnfgResource.getMessage("Title.DialogFontBrowser"), Dialog.ModalityType.APPLICATION_MODAL);
		final JList list = new JList(new FontMapperListModel());
		list.setSelectedValue(m_textField.getText(), true);
		final boolean[] bOK = { false };
		CnfgButton ok = new CnfgButton(CnfgResource.getMessage("Label.ButtonOK"), CnfgResource.getLastAccelerator());
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) { bOK[0] = true; dlg.dispose(); }
		});
		CnfgButton cancel = new CnfgButton(CnfgResource.getMessage("Label.ButtonCancel"), CnfgResource.getLastAccelerator());
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) { dlg.dispose(); }
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(CnfgResource.getMessage("Label.DialogFontBrowser.selectFont")), BorderLayout.NORTH);
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dlg.setContentPane(content);
		dlg.setSize(350, 400);
		dlg.setLocationRelativeTo(owner);
		dlg.setVisible(true);
		if (bOK[0] && list.getSelectedValue() != null)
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
