/*
 * Supplies rows and cell text for a TableViewer that shows a CMTopTable. getElements returns the
 * table's filtered rows. setInput with a non-null value swaps in a new table, and a null input
 * keeps the old one. getColumnText turns the column index into a column name through the table's
 * master row, then looks up that entry in the row. Date values use the shared DATETIME_FORMAT and
 * all other values use toString. No column has an image.
 */
package com.norbevia.cm.cmtop.ui.table;

import com.norbevia.cm.cmtop.core.data.CMTopConstants;
import com.norbevia.cm.cmtop.core.data.CMTopRow;
import com.norbevia.cm.cmtop.core.data.CMTopTable;

import java.util.Date;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class CMTopTableRenderer extends LabelProvider implements IStructuredContentProvider, ITableLabelProvider
{
	private CMTopTable table;

	/**
	 * The table is kept from construction, so getElements works even before any setInput call.
	 */
	public CMTopTableRenderer(TableViewer viewer, CMTopTable table)
	{
		this.table = table;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement)
	{
		// Builds a fresh array from the current filtered rows on every refresh, so changes to the
		// filter show on the next refresh.
		return table.getFilteredRows().toArray();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IStructuredContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 * java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		if (newInput != null)
		{
			table = (CMTopTable) newInput;
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex)
	{
		return null;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object element, int columnIndex)
	{
		// The viewer's column order must match the master row's column order, since the index is
		// mapped to a name through it.
		String columnName = table.getMasterRow().getColumnName(columnIndex);
		CMTopRow row = (CMTopRow) element;
		Object rowVal = row.getEntry(columnName);

		String text;
		// Dates get the shared format, and any other value uses toString, so a Long 1500 shows as
		// "1500".
		if (rowVal instanceof Date)
		{
			text = CMTopConstants.DATETIME_FORMAT.format((Date) rowVal);
		}
		else
		{
			text = rowVal.toString();
		}

		return text;
    }
}
