/*
 * Shows a context menu over a table row on a popup trigger. It first selects the row under the
 * mouse and moves focus to the table. The popup trigger is recorded on press and checked again on
 * release, because platforms differ on which of the two events reports it.
 */
package com.norbevia.crconfig;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;

class TablePopupListener
	implements MouseListener
{
	private JPopupMenu m_popup;
	private Container m_parent;
	private CnfgTable m_table;
	/**
	 * This holds whether the last press was a popup trigger. mouseReleased reads it so that menus
	 * also open on platforms that signal the trigger on press.
	 */
	private boolean m_isPopup;

	public TablePopupListener(JPopupMenu popup, CRConfigFrame parent, CnfgTable table)
	{
		m_popup = popup;
		m_parent = parent;
		m_table = table;
	}

	public TablePopupListener(JPopupMenu popup, Dialog parent, CnfgTable table)
	{
		m_popup = popup;
		m_parent = parent;
		m_table = table;
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e)
	{}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e)
	{
		m_isPopup = e.isPopupTrigger();
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger() || m_isPopup)
		{
			m_table.requestFocus();
			int row = m_table.rowAtPoint(e.getPoint());
			// A release outside any row returns -1, and in that case no menu opens and the
			// selection is left alone.
			if (row != -1)
			{
				m_table.getSelectionModel().setSelectionInterval(row, row);
				Point p1 = m_parent.getLocationOnScreen();
				Point p2 = m_table.getLocationOnScreen();
				// Table coordinates are converted into parent coordinates through the screen
				// offset. For example, a parent at (100,100), a table at (120,160) and a click at
				// (10,5) place the menu at (30,65).
				m_popup.show(m_parent, (p2.x - p1.x) + e.getX(), (p2.y - p1.y) + e.getY());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e)
	{}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e)
	{}

}
