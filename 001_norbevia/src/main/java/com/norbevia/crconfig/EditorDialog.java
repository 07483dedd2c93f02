package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Parameter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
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
	private boolean m_bInTable;

	public EditorDialog(Container parent, JTextField textField, boolean isTextFieldEditable)
	{
		this(parent, textField, isTextFieldEditable, new CnfgButton("..."));
	}

	public EditorDialog(Container parent, JTextField textField, boolean isTextFieldEditable, CnfgButton button)
	{
		m_parent = parent;
		m_textField = textField;
		m_button = button;
		m_textField.setEditable(isTextFieldEditable);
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

	public String getText()
	{
		return m_textField.getText();
	}
}
