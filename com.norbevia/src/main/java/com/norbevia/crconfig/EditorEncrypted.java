/*
 * Editor for an encrypted value. The button opens a dialog asking for the value and its
 * confirmation. On OK, the typed value is kept as the editor's value while the field's text is
 * left unchanged, so the value itself never appears. Any other outcome cancels editing.
 */
package com.norbevia.crconfig;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JPasswordField;

/**
 * Edits an encrypted value: it is typed twice and never shown.
 */
public class EditorEncrypted extends EditorDialog
{
	private String m_value;

	public EditorEncrypted(Container parent, JPasswordField field, boolean isSupportContext, CnfgButton button)
	{
		super(parent, field, isSupportContext, button);
	}

	public void actionPerformed(ActionEvent e)
	{
		String sTitle = DialogMessage.DEFAULT_CAPTION;
		DialogGetCredential dlg = null;
		// Only a Frame or Dialog parent can own the dialog; with any other parent, editing is
		// cancelled.
		if (m_parent instanceof Frame)
			dlg = new DialogGetCredential((Frame) m_parent, sTitle, "", "Label.DialogEditEncrypted.value", "Label.DialogEditEncrypted.confirm", true, null);
		else if (m_parent instanceof Dialog)
			dlg = new DialogGetCredential((Dialog) m_parent, sTitle, "", "Label.DialogEditEncrypted.value", "Label.DialogEditEncrypted.confirm", true, null);
		if (dlg != null)
		{
			dlg.show();
			if (dlg.m_bOK)
			{
				m_value = dlg.m_password;
				m_parent.requestFocus();
				stopCellEditing();
				return;
			}
		}
		m_parent.requestFocus();
		cancelCellEditing();
	}

	public Object getCellEditorValue()
	{
		// Null until a dialog is confirmed; a later cancel keeps the last confirmed value.
		return m_value;
	}
}
