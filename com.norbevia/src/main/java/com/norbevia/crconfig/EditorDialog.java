package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Parameter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Base of the editors that show a value in a text field with a button opening a dialog, in a
 * table cell or on a wizard page. Subclasses open their dialog in actionPerformed and then stop
 * (or cancel) the editing.
 */
public abstract class EditorDialog extends AbstractCellEditor implements TableCellEditor, ActionListener
{
	protected Container m_parent;
	protected JTextField m_textField;
	protected CnfgButton m_button;
	protected JPanel m_panel;
	/**
	 * Set on the first call from a table and never reset.
	 */
	private boolean m_bInTable;

	public EditorDialog(Container parent, JTextField textField, boolean isTextFieldEditable)
	{
		// The default button is labeled "...".
		this(parent, textField, isTextFieldEditable, new CnfgButton("..."));
	}

	public EditorDialog(Container parent, JTextField textField, boolean isTextFieldEditable, CnfgButton button)
	{
		m_parent = parent;
		m_textField = textField;
		m_button = button;
		m_textField.setEditable(isTextFieldEditable);
		// The border is removed so the field fits inside a table cell.
		m_textField.setBorder(null);
		m_button.addActionListener(this);
		m_panel = new JPanel(new BorderLayout());
		m_panel.add(m_textField, BorderLayout.CENTER);
		m_panel.add(m_button, BorderLayout.EAST);
	}

	/**
	 * @return the text field with its button, to put on a page
	 */
	public JPanel getEditorComponent()
	{
		return m_panel;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		m_bInTable = true;
		if (value instanceof Parameter)
		{
			Parameter p = (Parameter) value;
			// An encrypted value is never put into the field.
			m_textField.setText(p.isEncrypted() ? "" : p.getDisplayValue());
		}
		return m_panel;
	}

	/**
	 * @return true when the editor edits a cell of the configuration table
	 */
	public boolean isInTable()
	{
		return m_bInTable;
	}

	/**
	 * Subclasses that override getCellEditorValue bypass getEditorValue.
	 */
	public Object getCellEditorValue()
	{
		return getEditorValue();
	}

	/**
	 * @return the edited value; the text of the field unless a subclass says otherwise
	 */
	public Object getEditorValue()
	{
		return m_textField.getText();
	}

	/**
	 * Shows a modal dialog over the editor's window: a label above the component, OK and Cancel.
	 * @return true if OK was pressed
	 */
	protected boolean showDialog(String sTitle, String sLabelKey, JComponent comp, int width, int height)
	{
		Window owner = DialogMessage.getOwner(m_parent);
		final JDialog dlg = new JDialog(owner, sTitle, Dialog.ModalityType.APPLICATION_MODAL);
		// A one-element array so the anonymous OK listener can set the result.
		final boolean[] bOK = { false };
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(new JLabel(CnfgResource.getMessage(sLabelKey)), BorderLayout.NORTH);
		panel.add(new JScrollPane(comp), BorderLayout.CENTER);
		// Cancel and the window's close box both leave the result false.
		DialogMessage.setContent(dlg, panel, new ActionListener() {
			public void actionPerformed(ActionEvent e) { bOK[0] = true; dlg.dispose(); }
		});
		// The size is fixed rather than packed, so the scroll pane takes whatever room remains.
		dlg.setSize(width, height);
		dlg.setLocationRelativeTo(owner);
		// The dialog is modal, so this blocks until OK or Cancel disposes it.
		dlg.setVisible(true);
		return bOK[0];
	}
}
