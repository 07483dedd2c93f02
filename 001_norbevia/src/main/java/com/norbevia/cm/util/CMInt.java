package com.norbevia.cm.util;

/**
 * An simple object interface for a primitive int
 */
public class CMInt
{

	/**
	 * Constructor
	 * 
	 * @param value		initial value of the int
	 */
	public CMInt(int value)
	{
		theInt = value;
	}

	/**
	 * Constructor
	 * 
	 * @param iStr		initial value of the string - the string will be converted to an int
	 */
	public CMInt(String iStr)
	{
		// Throws NumberFormatException when the string is not a valid int, including null or empty
		// input.
		theInt = Integer.parseInt(iStr);
	}

	/**
	 * Returns a the stored int
	 * 
	 * @return		stored int
	 */
	public int intValue()
	{
		return theInt;
	}

	/**
	 * Sets the value of the object
	 * 
	 * @param value		new value
	 */
	public void setValue(int value)
	{
		theInt = value;
	}

	/**
	 * Returns a the stored int as a string
	 * 
	 * @return		stored int as a string
	 */
	public String toString()
	{
		return String.valueOf(theInt);
	}

	/** Store the int */
	private int theInt = 0;
}
