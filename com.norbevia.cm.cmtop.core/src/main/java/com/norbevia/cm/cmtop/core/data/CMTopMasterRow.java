package com.norbevia.cm.cmtop.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * /rowTable			:	CMTopTable
 * 		/row			:	CMTopRow( i.e. watchpointUtilizations )
 * 			/entry		:	Object( i.e. requestID )
 * 
 * CMTopMasterRow is the start point to adding as well as parsing through the data( mainly 
 * CMTopTable ).  It hosts a list of all the EntryInfo objects which are single entries into the 
 * columns of the given row tables.  Each entry within CMTopMasterRow represents one column within 
 * the related CMTopTable.  The related CMTopTable will have its schema field set to a reference 
 * of this CMTopMasterRow and both shall share the same number of columns at all times.  
 */
public class CMTopMasterRow 
{
	/**
	 * Describes one column of the schema; a null units value only equals another null units value.
	 */
	private class EntryInfo
	{
		// the three pieces of data from the schema tag specifications
		String name;
		int dataType;
		String units;		// units, may be null
		
		EntryInfo( String name, int dataType, String units )
		{ this.name = name; this.dataType = dataType; this.units = units; }
		
		public boolean equals( Object obj )
		{
			if( obj instanceof EntryInfo )
			{
				EntryInfo entry = (EntryInfo)obj;
				
				// Name and data type must both match before units are compared; name must not be
				// null or this throws.
				if( name.equals( entry.name ) && dataType == entry.dataType )
				{
					if( units == null )
					{
						if( units == entry.units )
						{
							return true;
						}
					}
					else 
					{ 
						if( units.equals( entry.units ) )
						{
							return true;
						}
					}
				}
			}
						
			return false;
		}
	}
	
	private List<EntryInfo> entries = new ArrayList<EntryInfo>();

	public CMTopMasterRow()
	{
		
	}
	
	/**
	 * checks the CMTopMasterRow to see if any entries have yet been recorded
	 * 
	 * @return boolean indicating if there are entries
	 */
	public boolean hasEntries()
	{
		if( entries.size() > 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * @return the number of columns in this master row
	 */
	public int getEntriesLength()
	{
		return entries.size();
	}
	
	/**
	 * add a new potential column to the CMTopMasterRow, populating all relevant information
	 * along the way
	 * 
	 * @param name 		: the name of the active column
	 * @param dataType 	: the CMTopConstant for the related data type
	 * @param units 	: the units of the data type
	 */
	public void addColumn( String name, int dataType, String units )
	{
		// Duplicate names are not checked here, so calling this twice with one name adds two
		// columns; merge is the path that skips existing names.
		entries.add( new EntryInfo( name, dataType, units ) );
		return;		
	}
		
	/**
	 * merging of two master rows.  Columns of the other master row whose names are not yet
	 * present in this one are appended.
	 * 
	 * @param toMerge :  the other master row to merge with this one
	 */
	public void merge( CMTopMasterRow toMerge )
	{
		List<EntryInfo> mergeEntries = toMerge.entries;
		// Snapshot of names taken before the loop, so duplicate names inside toMerge itself are
		// all appended.
		List<String> curColumns = Arrays.asList( getColumnNames() );
		
		for( int i = 0; i < mergeEntries.size(); i++ )
		{
			EntryInfo cur = mergeEntries.get( i );
			
			// Only the name decides; a matching name with another data type or units keeps this
			// row's definition.
			if( !curColumns.contains( cur.name ) )
			{
				addColumn( cur.name, cur.dataType, cur.units );
			}
		}
	}
	
	/**
	 * true if the column name specified is a part of the CMTopMasterRow's columns
	 * @param colName
	 * @return
	 */
	public boolean containsColumnName( String colName )
	{
		for( int i=0; i < entries.size(); i++ )
		{
			// colName must not be null or this throws.
			if( colName.equals( entries.get( i ).name ) )
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * @return the names of all columns, in order
	 */
	public String[] getColumnNames()
	{
		String[] cols = new String[ entries.size() ];
		
		for( int i = 0; i < entries.size(); i++ )
		{
			cols[ i ] = entries.get( i ).name;
		}

		return cols;
	}
	
	/**
	 * get the name of the column at the index given
	 * 
	 * @param index
	 * @return
	 */
	public String getColumnName( int index )
	{
		if( index >= 0 && index < entries.size() )
		{
			return entries.get( index ).name;
		}
		else
		{
			// Out of range indexes give an empty string rather than throwing.
			return "";
		}
	}

	/**
	 * get the dataType specified by the column name given
	 * 
	 * @param colName
	 * @return
	 */
	public int getDataType( String colName )
	{
		for( EntryInfo cur : entries )
		{
			if( cur.name.equals( colName ) )
			{
				return cur.dataType;
			}
		}
		
		// -1 signals an unknown column, since every valid DATATYPEENUM code is 0 or more.
		return -1;
	}
	
	/**
	 * get the dataType of the column specified by the index
	 * 
	 * @param colIndex
	 * @return
	 */
	public int getDataType( int colIndex )
	{
		if( colIndex >= 0 && colIndex < entries.size() )
		{
			return entries.get( colIndex ).dataType;
		}
		else
		{
			return -1;
		}
	}
	
	public String getUnits( String colName )
	{
		for( EntryInfo cur : entries )
		{
			if( cur.name.equals( colName ) )
			{
				return cur.units;
			}
		}
		
		return null;
	}
	
	public String getUnits( int colIndex )
	{
		if( colIndex >= 0 && colIndex < entries.size() )
		{
			return entries.get( colIndex ).units;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Equal only when both rows hold the same columns in the same order; the same set in another
	 * order is not equal.
	 */
	public boolean equals( Object obj )
	{
		if( obj != null && obj instanceof CMTopMasterRow )
		{
			CMTopMasterRow other = (CMTopMasterRow)obj;
			
			if( other.getEntriesLength() == this.getEntriesLength() )
			{
				for( int i = 0; i < getEntriesLength(); i++ )
				{
					EntryInfo otherInfo = other.entries.get( i );
					EntryInfo thisInfo  = this.entries.get( i );
				
					if( !thisInfo.equals(otherInfo) )
					{
						return false;
					}
				}
				
				return true;
			}
		}

		return false;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		Iterator<EntryInfo> it = entries.iterator();
		
		while( it.hasNext() )
		{
			EntryInfo info = it.next();
			buff.append("|").append(info.name).append(",").append(info.dataType).append(",").append(info.units).append("|");
		}
		
		return buff.toString();
	}
	
}
