/*
 * Fixed set of four lock manager thread states, each pairing an ordering number with a display
 * name. Instances exist only as the four constants, and compareTo orders them inactive, executing,
 * waiting, starving.
 */
package com.norbevia.cm.locking;

final class CMLockManagerState
	implements Comparable
{
	private int state_;
	private String strState_;
	
	private static final int INACTIVE_ = 0;
	private static final int EXECUTING_ = 1;
	private static final int WAITING_ = 2;
	private static final int STARVING_ = 3;
	
	private CMLockManagerState(int state, String strState)
	{
		state_ = state;
		strState_ = strState;
	}
	
	public String toString()
	{
		return strState_;
	}

	/**
	 * Compares only the numeric code, which differs for each constant. Casting a non-state
	 * argument throws ClassCastException.
	 */
	public boolean equals(Object o)
	{
		CMLockManagerState rhs = (CMLockManagerState) o;
		return state_ == rhs.state_;
	}

	public int compareTo(Object o)
    {
        CMLockManagerState rhs = (CMLockManagerState) o;
        if (state_ == rhs.state_)
        	return 0;
		else if (state_ < rhs.state_)
			return -1;
		else
			return 1;
	}
	
	
	public static final CMLockManagerState INACTIVE = new CMLockManagerState(INACTIVE_, "inactive");
	public static final CMLockManagerState EXECUTING = new CMLockManagerState(EXECUTING_, "executing");
	public static final CMLockManagerState WAITING = new CMLockManagerState(WAITING_, "waiting");
	public static final CMLockManagerState STARVING = new CMLockManagerState(STARVING_, "starving");
}
