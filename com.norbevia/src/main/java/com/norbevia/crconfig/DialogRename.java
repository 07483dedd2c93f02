/*
 * A modal dialog that renames a folder. It shows the current name in a text field; on OK it trims
 * the input, checks it against the folder's siblings, then updates the folder and fires a rename
 * event carrying the tree node. An invalid name shows a warning and leaves the dialog open for
 * another try.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CnfgNodeRenamedEvent;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.Folder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Renames an instance folder; the new name must be free among its siblings.
 */
public class DialogRename extends JDialog
{
	private Folder m_folder;
	private DefaultMutableTreeNode m_treeNode;
	private JTextField m_name;

	public DialogRename(Frame owner, String sName, Folder folder, DefaultMutableTreeNode treeNode, int width)
	{
		super(owner, CnfgResource.getMessage("Title.DialogRename"), true);
		m_folder = folder;
		m_treeNode = treeNode;
		m_name = new JTextField(sName);

		JPanel field = new JPanel(new BorderLayout(5, 5));
		field.add(new JLabel(CnfgResource.getMessage("Label.DialogRename.name")), BorderLayout.WEST);
		field.add(m_name, BorderLayout.CENTER);

		DialogMessage.setContent(this, field, new ActionListener() {
			public void actionPerformed(ActionEvent e) { actionOK(); }
		});
		pack();
		// Widens the packed dialog to at least the width the caller asked for, keeping the packed
		// height.
		setSize(new Dimension(Math.max(width, getWidth()), getHeight()));
		setLocationRelativeTo(owner);
	}

	private void actionOK()
	{
		String sName = m_name.getText().trim();
		// A name that is unchanged after trimming closes the dialog with no check and no event.
		if (sName.equals(m_folder.getName()))
		{
			dispose();
			return;
		}
		// The check gets the parent as the scope of siblings, plus the folder itself. It returns
		// an error text, or null when the name is acceptable.
		String sError = DialogCreateNew.checkInstanceName(sName, m_folder.getParent(), m_folder);
		if (sError != null)
		{
			Object[] oMsg = { CnfgResource.getMessage("Message.errorOnRename.notification"), sError };
			DialogMessage.showDialog(this, oMsg, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING, DialogMessage.OPTS_OK, 0);
			return;
		}
		// Name and label are both set, so the stored name and the shown text agree before
		// listeners hear of the rename.
		m_folder.setName(sName);
		m_folder.setLabel(sName);
		DataManager.getInstance().fireNodeRenamed(new CnfgNodeRenamedEvent(m_folder, m_treeNode));
		dispose();
	}
}
