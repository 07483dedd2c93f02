package com.norbevia.cm.cmtop.core.data;

import java.util.LinkedList;

/**
 * CMTopTable which keeps at most a given number of rows in memory.  If the size of the list 
 * reaches that count, then the front elements will be removed causing rolling data.  A count
 * of 0 means the table does not roll.
 */
public class RollingCMTopTable extends CMTopTable 
{
	protected int m_rollingCount;
	
	/**
	 * A roll of 0 means unlimited; the exception message says bigger than 0 but 0 is accepted.
	 */
	public RollingCMTopTable(int roll)
	{
		// no rolling checks or anything for the base CMTopTable
		super();

		// make sure the roll is a valid value(0 for not rolling), throw an exception to let the ui respond
		if( roll < 0 )
		{
			throw new IllegalArgumentException("Roll count must be bigger than 0");
		}
		
		m_rollingCount = roll;
	}
	
	/**
	 * LinkedList makes remove(0) cheap, which the rolling trim relies on for every add once full.
	 */
	protected void initializeRows()
	{
		rows = new LinkedList<CMTopRow>();
	}
		
	/**
	 * overrides the super class to ensure that the "roll" specifications are abided 
	 * 
	 * @param row
	 */
	public void addRow( CMTopRow row )
	{
		// for a rolling table drop the oldest rows before adding a new one
		if( m_rollingCount != 0 )
		{
			// Example: with a count of 3 and 3 rows, the oldest is dropped so the new row leaves
			// 3.
			if( rows.size() >= m_rollingCount )
			{
				adjustRows( true );
			}
		}
		
		super.addRow( row );
	}
	
	/**
	 * changes the rolling count and trims the table to it
	 * 
	 * @param roll
	 */
	public void setRollingCount( int roll )
	{
		// make sure the roll is a valid value(0 for not rolling), throw an exception to let the ui respond
		if( roll < 0 )
		{
			throw new IllegalArgumentException("Roll count must be bigger than 0");
		}

		m_rollingCount = roll;
	
		// Trims at once to the new count, e.g. lowering from 10 to 4 drops the 6 oldest rows.
		adjustRows( false );
	}
		
	/** 
	 *  those adjustments needed to ensure the table does not hold rows outside of the max
	 *  count for this table. typically called within addRow method to allow for the addition
	 */
	public void adjustRows( boolean makeRoomForOneMore )
	{
		if( m_rollingCount != 0 && rows.size() >= m_rollingCount )
		{
			// if somehow we have too many old rows, then just truncate till we are good
			while( ( rows.size() > m_rollingCount ) && rows.size() > 0 )
			{
				// Index 0 is the oldest row since addRow always appends at the end.
				rows.remove( 0 );
			}

			// Leaves one slot free for the row about to be added, so the table reaches exactly the
			// rolling count.
			if( makeRoomForOneMore && rows.size() > 0 )
			{
				rows.remove( 0 );
			}
		}
	}
}
