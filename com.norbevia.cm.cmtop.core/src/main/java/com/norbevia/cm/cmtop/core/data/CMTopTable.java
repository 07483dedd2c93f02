package com.norbevia.cm.cmtop.core.data;

import com.norbevia.cm.cmtop.core.data.filters.CMTopRowFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * /rowTable			:	CMTopTable
 * 		/row			:	CMTopRow( i.e. watchpointUtilizations )
 * 			/entry		:	Object( i.e. requestID )
 * 
 * CMTopTable shall contain a CMTopMasterRow which represents only a list(or columns) of the data 
 * it is to contain( and parse out ) and a list( rows ) of those CMTopRow objects.
 */
public class CMTopTable 
{
	protected CMTopMasterRow schema = new CMTopMasterRow();
	protected List<CMTopRow> rows;
	protected List<CMTopRowFilter> filters = new ArrayList<CMTopRowFilter>();
	
	public CMTopTable()
	{
		// Called from the constructor so subclasses can choose the list type; an override runs
		// before the subclass's own fields are set.
		initializeRows();
	}
	
	protected void initializeRows()
	{
		rows = new ArrayList<CMTopRow>();
	}
	
	/**
	 * add the presented CMTopRow to the list of rows to track for this CMTopTable
	 * 
	 * @param row
	 */
	public void addRow( CMTopRow row )
	{
		rows.add(row);
	}
	
	/**
	 * add a bunch of rows at once( accessor method )
	 * @param rows
	 */
	public void addAllRows( List<CMTopRow> rows )
	{
		for( int i = 0; i < rows.size(); i++ )
		{
			addRow( rows.get( i ) );
		}
	}

	/**
	 * set the CMTopMasterRow to be used for all interactions involving the data within its related CMTopTable
	 * @param master - the master row to use with this table
	 */
	public void setMasterRow( CMTopMasterRow master )
	{
		schema = master;
	}
	
	/**
	 * merge another master row with this table's current master row( folding in new columns found during
	 * parsing which were not previously represented in the master row )
	 * @param toMerge - the new master row with one or more columns to inject into the table's existing master row
	 */
	public void mergeMasterRow( CMTopMasterRow toMerge )
	{
		if( toMerge == null )
			return;
		
		// schema starts non-null but setMasterRow may set it to null, so the first merge then
		// adopts toMerge itself rather than a copy.
		if( schema == null )
		{
			setMasterRow(toMerge);
			return;
		}
		
		schema.merge( toMerge );
	}
	
	/**
	 * checks to see if the schema( table master row ) has had it's value set
	 * 
	 * @return
	 */
	public boolean hasMasterRow()
	{
		if( schema != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public CMTopMasterRow getMasterRow()
	{
		return schema;
	}
	
	/**
	 * checks to see if the CMTopTable's CMTopMasterRow is configured and has entries in it
	 * @return
	 */
	public boolean isMasterRowConfigured()
	{
		if( schema != null && schema.hasEntries() )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * gets a referential collection of the rows in this CMTopTable
	 * @return collection of CMTopRow
	 */
	public List<CMTopRow> getRows()
	{
		return rows;
	}
	
	/**
	 * get the number of active rows in the table
	 * @return integer greater or equal to 0
	 */
	public int getRowCount()
	{
		return rows.size();
	}
	
	/**
	 * is this a table which contains no data or definition 
	 * @return
	 */
	public boolean isEmptyTable()
	{
		if( !isMasterRowConfigured() && !hasRows() )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * @return true if the table holds at least one row
	 */
	public boolean hasRows()
	{
		return !rows.isEmpty();
	}
	
	/**
	 * @return the rows that pass every filter applicable to the current schema
	 */
	public List<CMTopRow> getFilteredRows()
	{
		// if no filters just send back the actual rows ref
		if( filters.isEmpty() )
		{
			// Returns the live row list when there are no filters, so callers must not modify it;
			// otherwise a new list is returned.
			return rows;
		}
		
		// try to validate the filter(s) against the current schema for the table
		// if it fails, then it is simply ignored...just don't filter for that one
		List<CMTopRow> result = new ArrayList<CMTopRow>();
		result.addAll( rows );
		
		// Walks backwards so remove(x) does not shift rows not yet visited.
		for( int x = result.size() - 1; x >= 0 ; x-- )
		{
			CMTopRow curRow = result.get( x );
		
			for( int y = 0; y < filters.size(); y++ )
			{
				CMTopRowFilter filter = filters.get( y );
			
				// A filter that does not fit the current schema is skipped rather than removing
				// rows.
				if( filter.validate( schema ) )
				{
					if ( !filter.evaluate( curRow ) )
					{
	 					result.remove( x );
	 					// One failing filter is enough to drop the row, so the remaining filters
	 					// are not checked.
	 					break;
					}
				}
			}	
		}
		
		return result;
	}
	
	public void setFilters( List<CMTopRowFilter> filters )
	{
		// Stores the caller's list as is; later changes to it change this table's filtering, and
		// null would break getFilteredRows.
		this.filters = filters;
	}
	
	public List<CMTopRowFilter> getFilters()
	{
		return filters;
	}
	
	public boolean isFilterApplied( CMTopRowFilter filter )
	{
		return filters.contains( filter );
	}
	
	public void addFilter( CMTopRowFilter filter )
	{
		// Duplicate filters are kept out, as judged by the filter's equals.
		if( !filters.contains( filter ) )
		{
			filters.add( filter );
		}
	}
	
	public boolean removeFilter( CMTopRowFilter filter )
	{
		return filters.remove( filter );
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append( this.schema.toString() ).append("\n");
		
		String[] colNames = this.schema.getColumnNames();
		Iterator<CMTopRow> it = rows.iterator();
		
		while( it.hasNext() )
		{
			CMTopRow row = it.next();
			
			for( int i = 0; i < colNames.length; i++ )
			{
				buf.append("|").append( row.getEntry( colNames[ i ] ) ).append("|");
			}
			
			buf.append("\n");
		}
		
		return buf.toString();
	}
	
}
