package com.norbevia.cm.util;

import java.util.function.IntSupplier;

/**
 * An simple object interface for a primitive int
 */
public class CMInt implements IntSupplier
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
	 * @param value		initial value, counted in the given unit
	 * @param unit		"KB", "MB" or "GB"; the stored int is the value in bytes
	 */
	public CMInt(int value, String unit)
	{
		theInt = Math.multiplyExact(value, unitSize(unit));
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
	 * Sets the value of the object
	 * 
	 * @param value		new value as a string - the string will be converted to an int
	 */
	public void setValue(String value)
	{
		theInt = Integer.parseInt(value.trim());
	}

	/**
	 * Same as intValue, so a CMInt can be handed to code that reads an IntSupplier and sees later
	 * setValue calls
	 */
	public int getAsInt()
	{
		return theInt;
	}

	private static int unitSize(String unit)
	{
		if ("KB".equalsIgnoreCase(unit))
			return 1024;
		if ("MB".equalsIgnoreCase(unit))
			return 1024 * 1024;
		if ("GB".equalsIgnoreCase(unit))
			return 1024 * 1024 * 1024;
		throw new IllegalArgumentException("Unknown unit: " + unit);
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
