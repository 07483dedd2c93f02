package com.norbevia.crconfig;

import com.norbevia.crconfig.data.DataManagerException;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JTextField;

/**
 * Edits the fonts map (the physical font that stands in for each font name) of the global
 * configuration in a dialog. The value stays in coglocale.xml; the cell keeps its text.
 */
public class EditorFontsMap extends EditorDialog
{
	private String m_sTitle;

	public EditorFontsMap(Container parent, JTextField textField, boolean isSupportContext, CnfgButton button, String sTitle)
	{
		super(parent, textField, isSupportContext, button);
		m_sTitle = sTitle;
	}

	/**
	 * All editing happens inside the global-config dialog, so this cell is always cancelled
	 * afterwards and keeps its text. A DataManagerException is logged and then shown to the user.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			DialogEditGlobalConfig dlg = new DialogEditGlobalConfig(DialogMessage.getOwner(m_parent), new FontsMappingModel(), m_sTitle);
			dlg.setVisible(true);
		}
		catch (DataManagerException ex)
		{
			CnfgLog.error(ex);
			DialogMessage.showDialog(m_parent, ex.getMessage(), DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_ERROR, DialogMessage.OPTS_OK, 0);
		}
		m_parent.requestFocus();
		cancelCellEditing();
	}
}
