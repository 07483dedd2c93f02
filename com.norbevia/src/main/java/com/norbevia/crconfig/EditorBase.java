/*
 * Table cell editor that wraps either a text field or a combo box. For a combo, it refills the
 * items with the display label of each allowed value and keeps the values themselves in a parallel
 * list, so the selected index maps back to a value. Pressing Enter in a text field stops editing.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Parameter;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * The editor of plain values: a text field, or a combo box listing the allowed values by their
 * labels (its value is the chosen value, not the label).
 */
public class EditorBase extends AbstractCellEditor implements TableCellEditor
{
	protected Container m_parent;
	private JComponent m_component;
	private ArrayList m_lValues = new ArrayList();

	public EditorBase(Container parent, JComponent component)
	{
		m_parent = parent;
		m_component = component;
		if (component instanceof JTextField)
			((JTextField) component).addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					stopCellEditing();
				}
			});
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		Parameter p = (Parameter) value;
		Object current = p.getValue();
		if (m_component instanceof CnfgComboBox)
		{
			CnfgComboBox cbox = (CnfgComboBox) m_component;
			cbox.removeAllItems();
			// The combo and m_lValues are cleared and refilled together, so combo index i always
			// names m_lValues entry i.
			m_lValues.clear();
			for (Iterator it = p.getValues().keySet().iterator(); it.hasNext(); )
			{
				Object key = it.next();
				m_lValues.add(key);
				cbox.addItem(labelOf(p, key));
			}
			// The current value is matched by its string form against the keys. No match, or no
			// current value, gives index -1, which leaves nothing selected.
			cbox.setSelectedIndex(current != null ? m_lValues.indexOf(current.toString()) : -1);
		}
		else if (m_component instanceof JTextField)
		{
			((JTextField) m_component).setText(current != null ? current.toString() : "");
		}
		return m_component;
	}

	/**
	 * The label of an allowed value, as the parameter displays it.
	 */
	private static String labelOf(Parameter p, Object key)
	{
		// Formats the label on a clone with change events off, so the edited parameter's value and
		// listeners are not touched.
		Parameter copy = (Parameter) p.clone();
		copy.setFireValueChanged(false);
		copy.setValue(key);
		return copy.getDisplayValue();
	}

	public Object getCellEditorValue()
	{
		if (m_component instanceof CnfgComboBox)
		{
			int index = ((CnfgComboBox) m_component).getSelectedIndex();
			// With no selection, the value is null.
			return (index >= 0) ? m_lValues.get(index) : null;
		}
		if (m_component instanceof JTextField)
			return ((JTextField) m_component).getText();
		// Any other component yields null.
		return null;
	}
}
