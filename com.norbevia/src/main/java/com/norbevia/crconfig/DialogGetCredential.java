/*
 * Collects a password, and optionally a user name and a confirming second password, in a modal
 * form built by DialogMessage.setContent. init decides once which fields exist: the user field
 * only for a non-empty user label key, and the confirm field only when bConfirm is set. actionOK
 * checks only the fields that exist. On OK it copies the entries into the public fields, sets
 * m_bOK and disposes; Cancel disposes with m_bOK still false. The constructors do not show the
 * dialog.
 */
package com.norbevia.crconfig;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for a user name (when a user name label is given) and a password, typed twice when a
 * confirmation is asked for. After show, m_bOK tells whether the user confirmed; m_username and
 * m_password hold the entries.
 */
public class DialogGetCredential extends JDialog
{
	/**
	 * Stays false on Cancel or close; m_username and m_password are set only when it is true.
	 */
	public boolean m_bOK;
	/**
	 * Null when the dialog had no user field, otherwise the trimmed entry.
	 */
	public String m_username;
	public String m_password;

	private JTextField m_userField;
	private JPasswordField m_passwordField = new JPasswordField(20);
	private JPasswordField m_confirmField;

	public DialogGetCredential(Frame owner, String sTitle, String sUserLabelKey, String sPasswordLabelKey, String sConfirmLabelKey, boolean bConfirm, String sPassword)
	{
		super(owner, sTitle, true);
		// The constructors that take no user pass null, so the user field starts empty.
		init(sUserLabelKey, sPasswordLabelKey, sConfirmLabelKey, bConfirm, null, sPassword);
	}

	public DialogGetCredential(Dialog owner, String sTitle, String sUserLabelKey, String sPasswordLabelKey, String sConfirmLabelKey, boolean bConfirm, String sPassword)
	{
		super(owner, sTitle, true);
		init(sUserLabelKey, sPasswordLabelKey, sConfirmLabelKey, bConfirm, null, sPassword);
	}

	public DialogGetCredential(Frame owner, String sTitle, String sUserLabelKey, String sPasswordLabelKey, String sConfirmLabelKey, boolean bConfirm, String sUser, String sPassword)
	{
		super(owner, sTitle, true);
		init(sUserLabelKey, sPasswordLabelKey, sConfirmLabelKey, bConfirm, sUser, sPassword);
	}

	public DialogGetCredential(Dialog owner, String sTitle, String sUserLabelKey, String sPasswordLabelKey, String sConfirmLabelKey, boolean bConfirm, String sUser, String sPassword)
	{
		super(owner, sTitle, true);
		init(sUserLabelKey, sPasswordLabelKey, sConfirmLabelKey, bConfirm, sUser, sPassword);
	}

	private void init(String sUserLabelKey, String sPasswordLabelKey, String sConfirmLabelKey, boolean bConfirm, String sUser, String sPassword)
	{
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		// Without a user label, m_userField stays null; actionOK uses that null to skip the user
		// check and to return a null user name.
		if (sUserLabelKey != null && sUserLabelKey.length() > 0)
		{
			m_userField = new JTextField(sUser != null ? sUser : "", 20);
			fields.add(new JLabel(CnfgResource.getMessage(sUserLabelKey)));
			fields.add(m_userField);
		}
		// A null password starts as an empty field.
		m_passwordField.setText(sPassword != null ? sPassword : "");
		fields.add(new JLabel(CnfgResource.getMessage(sPasswordLabelKey)));
		fields.add(m_passwordField);
		if (bConfirm)
		{
			// Prefilled with the same password, so an unchanged preset password passes the
			// confirmation at once.
			m_confirmField = new JPasswordField(sPassword != null ? sPassword : "", 20);
			fields.add(new JLabel(CnfgResource.getMessage(sConfirmLabelKey)));
			fields.add(m_confirmField);
		}

		DialogMessage.setContent(this, fields, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				actionOK();
			}
		});
		pack();
		setLocationRelativeTo(getOwner());
	}

	private void actionOK()
	{
		// A user name made only of spaces is refused as empty.
		if (m_userField != null && m_userField.getText().trim().length() == 0)
		{
			Object[] oMsg = { CnfgResource.getMessage("Message.errorOnEditCredential.usernameempty.notification"),
				CnfgResource.getMessage("Message.errorOnEditCredential.usernameempty.resolution") };
			DialogMessage.showDialog(this, oMsg, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING, DialogMessage.OPTS_OK, 0);
			return;
		}
		// The two entries are compared as char arrays; an empty password with an empty
		// confirmation passes.
		if (m_confirmField != null && !Arrays.equals(m_passwordField.getPassword(), m_confirmField.getPassword()))
		{
			Object[] oMsg = { CnfgResource.getMessage("Message.errorOnEditCredential.confirm.notification"),
				CnfgResource.getMessage("Message.errorOnEditCredential.confirm.resolution") };
			DialogMessage.showDialog(this, oMsg, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING, DialogMessage.OPTS_OK, 0);
			return;
		}
		// Unlike the user name, the password is not trimmed, so leading and trailing spaces are
		// kept.
		m_username = (m_userField != null) ? m_userField.getText().trim() : null;
		m_password = new String(m_passwordField.getPassword());
		m_bOK = true;
		dispose();
	}
}
