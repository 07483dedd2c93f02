/*
 * Lets the user name a new instance of a templated parameter and pick one of its available
 * options. It then adds the instance folder under the parameter's parent and tells the tree. The
 * constructor fills the type combo from getAvailableOptions(true) in list order, so a combo index
 * is also an index into m_lOptions; actionOK relies on this to map the selection back to an
 * Option. checkInstanceName is static and package-visible so other code can apply the same name
 * rules, and it returns a message instead of showing one.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CnfgNodeInsertedEvent;
import com.norbevia.crconfig.data.Constants;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.Folder;
import com.norbevia.crconfig.data.Option;
import com.norbevia.crconfig.data.TemplatedParameter;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Creates an instance of a templated parameter: a name and one of the types (options) that
 * still have room. The new folder is added to the templated parameter's folder and announced to
 * the tree.
 */
public class DialogCreateNew extends JDialog
{
	private TemplatedParameter m_tp;
	private DefaultMutableTreeNode m_treeNode;
	private JTextField m_name;
	private CnfgComboBox m_type = new CnfgComboBox();
	/**
	 * Same order as the items of m_type; the two must stay in step.
	 */
	private ArrayList m_lOptions;

	public DialogCreateNew(Frame owner, String sName, TemplatedParameter tp, DefaultMutableTreeNode treeNode, String sTitle)
	{
		super(owner, sTitle, true);
		m_tp = tp;
		m_treeNode = treeNode;
		m_name = new JTextField(sName, 25);
		m_lOptions = tp.getAvailableOptions(true);
		for (int i = 0; i < m_lOptions.size(); i++)
			m_type.addItem(((Option) m_lOptions.get(i)).getLabel());

		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.add(new JLabel(CnfgResource.getMessage("Label.DialogCreateNew.name")));
		fields.add(m_name);
		fields.add(new JLabel(CnfgResource.getMessage("Label.DialogCreateNew.type")));
		fields.add(m_type);

		DialogMessage.setContent(this, fields, new ActionListener() {
			public void actionPerformed(ActionEvent e) { actionOK(); }
		});
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * @return an error message for an instance name, or null if it may be used in the folder
	 */
	static String checkInstanceName(String sName, Folder parent, Folder self)
	{
		// The checks run in order (empty, then invalid characters or the reserved default name,
		// then a duplicate), and only the first failure's message is returned.
		if (sName.length() == 0)
			return CnfgResource.getMessage("Message.errorOnNew.noname.resolution");
		if (!CnfgUtils.isValidName(sName) || sName.equalsIgnoreCase(Constants.INVALID_INST_NAME_DEFAULT))
		{
			Object[] args = { CnfgUtils.getInvalidChars() };
			return CnfgResource.getMessage("Message.errorOnValidation.invalidChars", args);
		}
		// A folder with the same name is a conflict only when it is not self, so a folder keeping
		// its own name passes; actionOK passes null for self, so any match fails there.
		Folder existing = parent.findFolder(sName, false);
		if (existing != null && existing != self)
		{
			Object[] args = { sName };
			return CnfgResource.getMessage("Message.errorOnNew.namedup.notification", args) + "\n" + CnfgResource.getMessage("Message.errorOnNew.namedup.resolution");
		}
		return null;
	}

	private void actionOK()
	{
		// Trimmed before the check, so a name made only of spaces counts as empty.
		String sName = m_name.getText().trim();
		Folder parent = m_tp.getParent();
		String sError = checkInstanceName(sName, parent, null);
		// Checked only once the name passes; a combo with no options gives a selected index of -1.
		if (sError == null && m_type.getSelectedIndex() < 0)
			sError = CnfgResource.getMessage("Menu.actions.new.empty");
		if (sError != null)
		{
			DialogMessage.showDialog(this, sError, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING, DialogMessage.OPTS_OK, 0);
			return;
		}
		Option option = (Option) m_lOptions.get(m_type.getSelectedIndex());
		Folder folder = parent.addInstanceFolder(m_tp, option.getName(), sName, sName);
		// When no folder comes back, no event is fired, but the dialog still closes below.
		if (folder != null)
			DataManager.getInstance().fireNodeInserted(new CnfgNodeInsertedEvent(folder, m_treeNode));
		dispose();
	}
}
