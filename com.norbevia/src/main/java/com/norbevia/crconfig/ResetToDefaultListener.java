package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Folder;
import com.norbevia.crconfig.data.Parameter;

import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Keeps the Edit -> Reset To Default action pointed at the current selection: the folder in the
 * tree or the parameter in the table, whichever was focused or selected last.
 */
public class ResetToDefaultListener
	implements ListSelectionListener, TreeSelectionListener, FocusListener
{
	private CRConfigFrame m_frame;
	private CnfgTable m_table;
	private CnfgTableModel m_tableModel;

	/**
	 * Creates a ResetToDefaultListener attached to a CRConfigFrame and all of its standard
	 * components
	 * 
	 * @param frame
	 */
	public ResetToDefaultListener(CRConfigFrame frame)
	{
		m_frame = frame;
		m_table = frame.cCnfgTable;
		m_tableModel = frame.cCnfgTableModel;
	}

	/**
	 * This allows for a CRConfigFrame and a separate table/tablemodel to be used
	 * 
	 * @param frame the CRConfigFrame that this listener will update
	 * @param table the CnfgTable whose selection this listener reads
	 * @param tableModel table model used by the CnfgTable
	 */
	public ResetToDefaultListener(CRConfigFrame frame, CnfgTable table, CnfgTableModel tableModel)
	{
		m_frame = frame;
		m_table = table;
		m_tableModel = tableModel;
	}

	// //////////////////////////////////////////////
	/* FocusListener Specific Methods and Variables */
	// //////////////////////////////////////////////

	/**
	 * Causes the ActionPerformed for the Edit -> Reset To Default Menu Item to be the selected
	 * Parameter or Folder
	 * 
	 * @param focusEvent
	 */
	public void focusGained(FocusEvent focusEvent)
	{
		Object obj = focusEvent.getSource();
		if (obj != null)
		{
			// Exact class match on the event source; other components are ignored.
			if (obj.getClass() == CnfgTree.class)
			{
				if (m_frame.cCnfgTree.getSelectionPath() != null)
				{
					DefaultMutableTreeNode cNode =
						(DefaultMutableTreeNode) m_frame.cCnfgTree.getSelectionPath().getLastPathComponent();
					// Tree nodes must carry Folder user objects; anything else fails this cast.
					Folder f = (Folder) cNode.getUserObject();
					m_frame.m_actionEditResetToDefault.userObject1 = f;
					// The renderers colour selected cells by whether their component has focus, so
					// the selected row is repainted to switch between highlight and inactive
					// colours.
					m_frame.cCnfgTree.repaint(m_frame.cCnfgTree.getRowBounds(m_frame.cCnfgTree.getMinSelectionRow()));
				}
			}
			else if (obj.getClass() == CnfgTable.class)
			{
				// -1 means no row is selected.
				int row = m_table.getSelectionModel().getMinSelectionIndex();

				if (row != -1)
				{
					Parameter parm = m_tableModel.getItem(row);
					m_frame.m_actionEditResetToDefault.userObject1 = parm;
					Rectangle update = new Rectangle();
					// Repaint the union of every cell in the row, not only the focused cell.
					for (int column = 0; column < m_tableModel.getColumnCount(); column++)
					{
						Rectangle rect = m_table.getCellRect(row, column, false);
						update.add(rect);
					}
					m_table.repaint(update);
				}
			}
		}
	}

	/**
	 * Repaints the selected tree row or the entire selected table row when focus is lost
	 * 
	 * @param focusEvent
	 */
	public void focusLost(FocusEvent focusEvent)
	{
		Object obj = focusEvent.getSource();
		if (obj != null)
		{
			// Only repaints; the reset target stays as last set.
			if (obj.getClass() == CnfgTree.class)
			{
				if (m_frame.cCnfgTree.getMinSelectionRow() != -1)
				{
					m_frame.cCnfgTree.repaint(m_frame.cCnfgTree.getRowBounds(m_frame.cCnfgTree.getMinSelectionRow()));
				}
			}
			else if (obj.getClass() == CnfgTable.class)
			{
				int row = m_table.getSelectionModel().getMinSelectionIndex();

				if (row != -1)
				{
					Rectangle update = new Rectangle();
					for (int column = 0; column < m_tableModel.getColumnCount(); column++)
					{
						Rectangle rect = m_table.getCellRect(row, column, false);
						update.add(rect);
					}
					m_table.repaint(update);
				}
			}
		}
	}

	// ///////////////////////////////////////////////////////
	/* ListSelectionListener and TreeSelectionListener Methods */
	// ///////////////////////////////////////////////////////

	/*
	 * (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// The table's row index is passed straight to the model's getItem.
		int row = m_table.getSelectionModel().getMinSelectionIndex();
		if (row != -1)
		{
			Parameter parm = m_tableModel.getItem(row);
			m_frame.m_actionEditResetToDefault.userObject1 = parm;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		// Uses the frame's tree, not the event source. getSelectionPath is non-null whenever a row
		// is selected.
		if (m_frame.cCnfgTree.getMinSelectionRow() != -1)
		{
			DefaultMutableTreeNode cNode =
				(DefaultMutableTreeNode) m_frame.cCnfgTree.getSelectionPath().getLastPathComponent();
			Folder f = (Folder) cNode.getUserObject();
			m_frame.m_actionEditResetToDefault.userObject1 = f;
		}
	}
}
