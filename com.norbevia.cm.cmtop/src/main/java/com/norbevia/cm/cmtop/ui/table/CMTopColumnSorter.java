/*
 * Sorts CMTopRow elements in a JFace viewer by one named column. The dataType code given at
 * construction decides whether both cells are read as String, Long, Double or Date. compare
 * fetches each row's entry for the column and uses that type's natural compareTo. The result is
 * negated when the order is descending. A type code outside the four cases leaves the result 0, so
 * every pair counts as equal.
 */
package com.norbevia.cm.cmtop.ui.table;

import com.norbevia.cm.cmtop.core.data.CMTopConstants;
import com.norbevia.cm.cmtop.core.data.CMTopRow;

import java.util.Date;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class CMTopColumnSorter extends ViewerSorter
{
    private boolean ascending;
    private int dataType;
    private String columnName;

    public CMTopColumnSorter(String columnName, boolean ascending, int dataType)
    {
        this.columnName = columnName;
        this.ascending = ascending;
        this.dataType = dataType;
    }

    public int compare(Viewer viewer, Object o1, Object o2)
    {
        int ret = 0;
        // Both entries must be of the class that matches dataType, or the casts below throw
        // ClassCastException.
        Object v1 = ((CMTopRow) o1).getEntry(columnName);
        Object v2 = ((CMTopRow) o2).getEntry(columnName);

        switch (dataType)
        {
            case CMTopConstants.DATATYPEENUM_STRING_INT:
                String s1 = (String) v1;
                String s2 = (String) v2;
                ret = s1.compareTo(s2);
                break;
            case CMTopConstants.DATATYPEENUM_LONG_INT:
                Long l1 = (Long) v1;
                Long l2 = (Long) v2;
                ret = l1.compareTo(l2);
                break;
            case CMTopConstants.DATATYPEENUM_DOUBLE_INT:
                Double d1 = (Double) v1;
                Double d2 = (Double) v2;
                ret = d1.compareTo(d2);
                break;
            case CMTopConstants.DATATYPEENUM_DATETIME_INT:
                Date da1 = (Date) v1;
                Date da2 = (Date) v2;
                ret = da1.compareTo(da2);
                break;
        }

        // Negating flips the order: for example, "a" against "b" gives a negative value, and
        // descending turns it positive, so "b" sorts first.
        return ascending ? ret : ret * -1;
    }

    /**
     * Flips the direction in place; it only shows up the next time the viewer sorts.
     */
    public void invertAscending()
    {
        ascending = !ascending;
    }
}
