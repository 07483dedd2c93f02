package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Folder;
import com.norbevia.crconfig.data.Parameter;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.dom4j.Element;

/**
 * The table model for the table used displaying the Parameter Data (values).
 *
 * <p>Each row holds one Parameter of the selected folder. Rows are reached through
 * an index table that maps view rows to entries of the display data.
 * </p>
 */
public class CnfgTableModel extends AbstractTableModel
{
    private int[] m_iIndexes;
    private ArrayList m_displayData = new ArrayList();

    public CnfgTableModel()
    {

    }

    public void buildDisplayData( Folder f )
    {
        Parameter p;
        // Old rows are cleared before the null check, so a null folder leaves an empty table.
        m_displayData.clear();

        if ( f == null )
        {
            return;
        }
            // Global folders list every enabled parameter, including ones marked not visible;
            // other folders list only visible ones.
            if ( f.isGlobal())
            {

            for ( int i = 0; i < f.getParameters().size(); i++ )
            {
                p = (Parameter) f.getParameters().get( i );
                if ( p.getDisabled() == false)
                {
                    m_displayData.add( p );
                }
            }

        } else {
        for ( int i = 0; i < f.getParameters().size(); i++ )
        {
            p = (Parameter) f.getParameters().get( i );
            if ( p.getDisabled() == false )
            {
                    if ( p.getVisibility() )
                    {
                m_displayData.add( p );
                    }
                }
            }
        }

        // The index table is reset to identity, so view row i is display entry i.
        m_iIndexes = new int[m_displayData.size()];
        for (int iIndex = 0; iIndex < m_displayData.size(); iIndex++) {
            m_iIndexes[iIndex] = iIndex;
        }
        // The change is reported only after both the data and the indexes are in place, so
        // listeners never read a half-built model.
        fireTableDataChanged(); // This should be last.
    }
    public int getRowCount() {
        return m_displayData.size();
    }

    public int getColumnCount() {
        return CnfgTable.COL_TOTAL_COUNT;
    }

    /** Return the Parameter shown in the given row; every column of a row returns the same Parameter.
     */
    public Object getValueAt( int iRow, int iCol)
    {
        getIndexes();
        // Every column of a row returns the same Parameter, so renderers and editors pick their
        // output by column. A row past the end throws instead of returning null.
        if ( m_displayData.size() > 0 && m_displayData.size() > m_iIndexes[iRow] )
        {
            Parameter p = (Parameter) m_displayData.get( m_iIndexes[iRow] );
            return  p;
        }
        else
        {
            return null;
        }
    }

    public Parameter getItem( int iIndex )
    {
        // A negative row, such as -1 for no selection, returns null.
        if(iIndex < 0) return null;
        getIndexes();
        if ( m_displayData.size() > 0 && m_displayData.size() > m_iIndexes[iIndex] )
        {
            return (Parameter) m_displayData.get( m_iIndexes[iIndex] );
        }
        return null;
    }

    /**
     * Returns the mapping of view rows to display data entries, rebuilding it
     * when the row count has changed.
     *
     * @return int[] The indexes of the rows in this MODEL
     */
    public int[] getIndexes()
    {
        int iRowCount = getRowCount();
        // The indexes are rebuilt as an identity map whenever their length no longer matches the
        // row count.
        if ( m_iIndexes == null || m_iIndexes.length != iRowCount )
        {
            m_iIndexes = new int[ iRowCount ];
            for ( int i = 0; i < iRowCount; i++ )
            {
                m_iIndexes[ i ] = i;
            }
        }
        return m_iIndexes;
    }

    public boolean isCellEditable( int row, int col )
    {
        if ( col == CnfgTable.COL_VALUE )
        {
            //  Find the parameter so we can see if it is readonly or not.
            Parameter p = this.getItem( row );
            // Throws when the row has no parameter, because getItem can return null.
            if ( !p.isReadOnly())
                return true;
            else
            return false;
        } else {
        return false;
    }
    }

    protected String getCaption()
    {
        return "";
    }

    protected void load( Element parentElement )
    {
    }

    protected void cancelParamChanges()
    {
    }

    /**
     * Always reports the model as valid.
     * @return boolean
     */
    protected boolean isValid()
    {
        return true;
    }

    protected int getLastErrorRow()
    {
        return 0;
    }

    protected int getLastErrorCol()
    {
        return 0;
    }

    protected ArrayList getLastErrorMessage()
    {
        return new ArrayList();
    }

    protected void save( Element parentElement )
    {
    }
}
