/*
 * Cell editor for an array parameter. Its button opens a modal dialog that works on clones of the
 * current elements, keeping a list of elements and a list model of their texts in step, index for
 * index. Adding builds a new element from the typed text or the chosen allowed value and validates
 * it; removing and moving act on the selected index in both lists at once. OK hands the working
 * list back, and the outer editor then stops editing and returns that list as its value. Cancel,
 * or closing the dialog, leaves the result null and cancels editing.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.ArrayParameter;
import com.norbevia.crconfig.data.Parameter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Edits the values of an array parameter in a dialog: values are added (typed, or chosen from
 * the allowed ones), removed and, for sorted arrays, moved. The value of the editor is the new
 * list of items, or null when the dialog was cancelled.
 */
public class EditorArrayParameter extends EditorDialog
{
	private ArrayParameter m_param;
	private ArrayList m_lItems;

	public EditorArrayParameter(Container parent, JTextField textField, boolean isSupportContext, CnfgButton button, ArrayParameter param)
	{
		super(parent, textField, isSupportContext, button);
		m_param = param;
		// Shows the parameter's current value as text in the field before any dialog opens.
		m_textField.setText(String.valueOf(param.getValue()));
	}

	public void actionPerformed(ActionEvent e)
	{
		Window owner = DialogMessage.getOwner(m_parent);
		Object[] args = { m_param.getLabel() };
		ArrayDialog dlg = new ArrayDialog(owner, CnfgResource.getMessage("Title.DialogEditValue.Parameter", args));
		dlg.setVisible(true);
		// setVisible returns only after the modal dialog is disposed, so the result can be read
		// straight after it.
		m_parent.requestFocus();
		if (dlg.m_lResult != null)
		{
			m_lItems = dlg.m_lResult;
			stopCellEditing();
		}
		else
		{
			cancelCellEditing();
		}
	}

	public Object getCellEditorValue()
	{
		// Returns the list from the last confirmed dialog; it is null until OK has been pressed
		// once.
		return m_lItems;
	}

	private static String textOf(Parameter item)
	{
		// Elements with a non-empty name are listed by that name; all others by their display
		// value.
		return (item.getName() != null && item.getName().length() > 0) ? item.getName() : item.getDisplayValue();
	}

	private class ArrayDialog extends JDialog
	{
		/**
		 * Stays null unless OK is pressed, which is how the outer editor tells OK apart from
		 * cancel.
		 */
		ArrayList m_lResult;
		private DefaultListModel m_model = new DefaultListModel();
		/**
		 * Index i of m_lWork always matches index i of m_model; the constructor, add, remove and
		 * the movers each update both lists.
		 */
		private ArrayList m_lWork = new ArrayList();
		private JList m_list = new JList(m_model);
		private JTextField m_input = new JTextField(20);
		private CnfgComboBox m_choices;

		ArrayDialog(Window owner, String sTitle)
		{
			super(owner, sTitle, Dialog.ModalityType.APPLICATION_MODAL);
			for (Iterator it = m_param.getCurrentValues().iterator(); it.hasNext(); )
			{
				// Clones are edited so that the parameter's own elements stay untouched until the
				// list is applied.
				Parameter item = (Parameter) ((Parameter) it.next()).clone();
				m_lWork.add(item);
				m_model.addElement(textOf(item));
			}
			JPanel input = new JPanel(new BorderLayout(5, 5));
			input.add(new JLabel(CnfgResource.getMessage("Label.DialogArrayParameter.inputHdrValue")), BorderLayout.NORTH);
			// Allowed values get a combo of their keys; otherwise the user types free text.
			// Element parameters get no input at all, and for them add() returns at once.
			if (m_param.getValues() != null)
			{
				m_choices = new CnfgComboBox();
				for (Iterator it = m_param.getValues().keySet().iterator(); it.hasNext(); )
					m_choices.addItem(it.next());
				input.add(m_choices, BorderLayout.CENTER);
			}
			else if (!m_param.isElementParameter())
			{
				input.add(m_input, BorderLayout.CENTER);
			}
			input.add(CnfgButton.create("Label.DialogArrayParameter.Button.Add", new ActionListener() {
				public void actionPerformed(ActionEvent e) { add(); }
			}), BorderLayout.EAST);

			JPanel moves = new JPanel(new GridLayout(0, 1, 0, 5));
			moves.add(CnfgButton.create("Label.DialogGlobalConfig.ButtonRemove", new ActionListener() {
				public void actionPerformed(ActionEvent e) { remove(); }
			}));
			if (m_param.isOrdered())
			{
				// Reordering buttons appear only for ordered arrays. MIN_VALUE and MAX_VALUE as
				// deltas clamp to the first and last index.
				moves.add(CnfgButton.create("Label.DialogArrayParameter.ButtonTop", mover(Integer.MIN_VALUE)));
				moves.add(CnfgButton.create("Label.DialogArrayParameter.ButtonUp", mover(-1)));
				moves.add(CnfgButton.create("Label.DialogArrayParameter.ButtonDown", mover(1)));
				moves.add(CnfgButton.create("Label.DialogArrayParameter.ButtonBottom", mover(Integer.MAX_VALUE)));
			}
			JPanel list = new JPanel(new BorderLayout(5, 5));
			list.add(new JLabel(CnfgResource.getMessage("Label.DialogArrayParameter.outputHdrValue")), BorderLayout.NORTH);
			list.add(new JScrollPane(m_list), BorderLayout.CENTER);
			JPanel east = new JPanel(new BorderLayout());
			east.add(moves, BorderLayout.NORTH);
			list.add(east, BorderLayout.EAST);

			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(CnfgButton.create("Label.ButtonOK", new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					m_lResult = m_lWork;
					dispose();
				}
			}));
			buttons.add(CnfgButton.create("Label.ButtonCancel", new ActionListener() {
				public void actionPerformed(ActionEvent e) { dispose(); }
			}));

			JPanel content = new JPanel(new BorderLayout(5, 10));
			content.setBorder(new EmptyBorder(10, 10, 10, 10));
			content.add(input, BorderLayout.NORTH);
			content.add(list, BorderLayout.CENTER);
			content.add(buttons, BorderLayout.SOUTH);
			setContentPane(content);
			setSize(450, 350);
			setLocationRelativeTo(owner);
		}

		private ActionListener mover(final int delta)
		{
			return new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					int from = m_list.getSelectedIndex();
					if (from < 0)
						return;
					// The sum is taken in long so extreme deltas cannot overflow. With 5 items,
					// from 2 and delta MAX_VALUE, min(4, 2 + MAX_VALUE) gives 4, whereas an int
					// sum would wrap negative and clamp to 0. From 0 with delta -1 gives 0, so the
					// item stays put.
					int to = (int) Math.max(0L, Math.min(m_lWork.size() - 1, (long) from + delta));
					// Removing and then inserting at the clamped index moves the item the same way
					// in both lists; the selection follows it.
					Object item = m_lWork.remove(from);
					m_lWork.add(to, item);
					Object text = m_model.remove(from);
					m_model.add(to, text);
					m_list.setSelectedIndex(to);
				}
			};
		}

		private void add()
		{
			// With a combo, the selected key is used as the text; otherwise the trimmed input is
			// used. Empty text is ignored.
			String sValue = (m_choices != null) ? String.valueOf(m_choices.getSelectedItem()) : m_input.getText().trim();
			if (m_param.isElementParameter() || sValue.length() == 0)
				return;
			Parameter item = m_param.createParamElement(m_param.getElemType());
			// The new element is loaded from the parameter's metadata with change events off, so
			// validating it fires no value changes.
			item.load(null, m_param.getMetaData());
			item.setFireValueChanged(false);
			// A duplicate is rejected before setValue runs. Either failure shows the element's
			// error messages under a general heading, and nothing is added.
			if (!m_param.isUnique(sValue) || !item.setValue(sValue))
			{
				ArrayList lMsg = new ArrayList(item.getErrorMsg());
				lMsg.add(0, CnfgResource.getMessage("Message.errorOnValidation.info"));
				DialogMessage.showDialog(this, lMsg, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING, DialogMessage.OPTS_OK, 0);
				return;
			}
			m_lWork.add(item);
			m_model.addElement(textOf(item));
			// Clearing the input after a successful add readies it for the next value.
			m_input.setText("");
		}

		private void remove()
		{
			int index = m_list.getSelectedIndex();
			// Without a selection there is nothing to remove.
			if (index < 0)
				return;
			m_lWork.remove(index);
			m_model.remove(index);
		}
	}
}
