/*
 * Dialog-based editor for a user name and password. The button opens a credential dialog prefilled
 * from the edited parameter. On OK, the editor keeps the password, builds the credential value and
 * shows only the password placeholder label in the field. The parameter comes from the selected
 * table row when editing in the table, and from the constructor otherwise.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CredentialParameter;
import com.norbevia.crconfig.data.Parameter;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JTextField;

/**
 * Edits a user name and password (a credential parameter); the value is a credential element,
 * or null while nothing was entered.
 */
public class EditorCredential extends EditorDialog
{
	/**
	 * Null when one of the first two constructors was used.
	 */
	protected Parameter m_param;
	protected String m_password;
	private Object m_credential;

	public EditorCredential(Container parent, JTextField textField, boolean isSupportContext)
	{
		super(parent, textField, isSupportContext);
	}

	public EditorCredential(Container parent, JTextField textField, boolean isSupportContext, CnfgButton button)
	{
		super(parent, textField, isSupportContext, button);
	}

	public EditorCredential(Container parent, JTextField textField, boolean isSupportContext, CnfgButton button, Parameter param)
	{
		super(parent, textField, isSupportContext, button);
		m_param = param;
	}

	/**
	 * The parameter edited: the one given, else the selected row of the configuration table.
	 */
	private Parameter getParameter()
	{
		// The table selection counts only after getTableCellEditorComponent has run. With no row
		// selected, or outside the table, the parameter given to the constructor is used.
		if (isInTable())
		{
			int row = CRConfigFrame.getInstance().cCnfgTable.getSelectionModel().getMinSelectionIndex();
			if (row != -1)
				return CRConfigFrame.getInstance().cCnfgTableModel.getItem(row);
		}
		return m_param;
	}

	public void actionPerformed(ActionEvent e)
	{
		Parameter param = getParameter();
		String sUser = null;
		String sPassword = null;
		String sLabel = "";
		// A parameter that is not a credential opens the dialog empty, with a blank label in the
		// title.
		if (param instanceof CredentialParameter)
		{
			sUser = ((CredentialParameter) param).getUsername();
			sPassword = ((CredentialParameter) param).getPassword();
			sLabel = param.getLabel();
		}
		Object[] args = { sLabel };
		String sTitle = CnfgResource.getMessage("Title.DialogEditValue.Parameter", args);
		DialogGetCredential dlg = null;
		// The dialog needs a Frame or Dialog owner; any other parent opens nothing, and editing is
		// cancelled.
		if (m_parent instanceof Frame)
			dlg = new DialogGetCredential((Frame) m_parent, sTitle, "Label.DialogEditCredential.username",
					"Label.DialogEditCredential.password", "Label.DialogEditCredential.confirm", true, sUser, sPassword);
		else if (m_parent instanceof Dialog)
			dlg = new DialogGetCredential((Dialog) m_parent, sTitle, "Label.DialogEditCredential.username",
					"Label.DialogEditCredential.password", "Label.DialogEditCredential.confirm", true, sUser, sPassword);
		if (dlg != null)
		{
			dlg.show();
			if (dlg.m_bOK)
			{
				m_password = dlg.m_password;
				m_credential = CredentialParameter.buildCredentials(dlg.m_username, dlg.m_password);
				// The field shows the fixed password label rather than the text that was typed.
				m_textField.setText(Parameter.cnfgPasswordLabel);
				m_parent.requestFocus();
				stopCellEditing();
				return;
			}
		}
		// Reached on cancel or when no dialog was built; focus returns to the parent before
		// editing is cancelled.
		m_parent.requestFocus();
		cancelCellEditing();
	}

	public Object getCellEditorValue()
	{
		// Null until a dialog is confirmed.
		return m_credential;
	}
}
