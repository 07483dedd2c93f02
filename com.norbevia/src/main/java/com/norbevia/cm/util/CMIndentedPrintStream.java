package com.norbevia.cm.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * A simple class to facilitate indented output
 */
public class CMIndentedPrintStream extends java.io.PrintStream
{
	/**
	 * Constructs a new CMIndentedPrintStream from a PrintStream.
	 * @param ps - The PrintStream to wrap.
	 */
	public CMIndentedPrintStream(PrintStream ps)
	{
		super(ps);
	}

	/**
	 * Constructs a new CMIndentedPrintStream from an OutputStream.
	 * @param out - The OutputStream to wrap.
	 */
	public CMIndentedPrintStream(OutputStream out)
	{
		super(out);
	}

	/**
	 * Constructs a new CMIndentedPrintStream from an OutputStream, given the other arguments.
	 * @param out - The OutputStream to wrap.
	 * @param autoFlush
	 * @param encoding
	 * @throws UnsupportedEncodingException
	 */
	public CMIndentedPrintStream(OutputStream out, boolean autoFlush, String encoding) throws UnsupportedEncodingException
	{
		super(out, autoFlush, encoding);
	}

	/**
	 * Keeps track of whether or not the current line has been indented
	 */
	private boolean bIndentedLine = false;
	/**
	 * How many indents to do for each new line.
	 */
	private int indentLevel = 0;
	/**
	 * The string to use to indent the new line.
	 */
	private String tab = "\t";

	/**
	 * Outputs the indent for a new line, if the line hasn't yet been indented.
	 */
	private void doIndent()
	{
		// The flag makes the indent appear once per line, however many print calls build that
		// line.
		if (!bIndentedLine)
		{
			for (int i = 0; i < indentLevel; i++)
			{
				// Uses super.print so writing the tab does not re-enter doIndent through the
				// overridden print(String).
				super.print(tab);
			}
			bIndentedLine = true;
		}
	}

	/**
	 * Sets the indentation string.
	 * @param s - The string to use when indenting a new line.
	 */
	public void setTab(String s)
	{
		tab = s;
	}

	/**
	 * Gets the indentation string.
	 * @return The indentation string
	 */
	public String getTab()
	{
		return tab;
	}

	/**
	 * Increases the indent level;
	 */
	public void indent()
	{
		++indentLevel;
	}

	/**
	 * Decreases the indent level;
	 */
	public void unindent()
	{
		// Not bounded below; a negative level prints no indent because the loop in doIndent runs
		// zero times.
		--indentLevel;
	}

	/**
	 * Adjusts the indent level.
	 * @param delta - The amount by which to adjust the indent level.
	 */
	public void adjustIndentLevel(int delta)
	{
		indentLevel += delta;
	}

	/**
	 * Gets the indent level.
	 * @return int - The current indent level.
	 */
	public int getIndentLevel()
	{
		return this.indentLevel;
	}

	/**
	 * Sets the indent level.
	 * @param level - The current indent level for new lines.
	 */
	public void setIndentLevel(int level)
	{
		indentLevel = level;
	}

	/**
	 * Outputs a new line.
	 */
	private void newLine()
	{
		// Goes through the overridden print(String), so a blank line still receives the current
		// indent before the newline.
		print("\n");
		// Cleared after the newline so the next print indents the following line.
		bIndentedLine = false;
	}

	/**
	 * Outputs a boolean, indenting first if needed.
	 * @see java.io.PrintStream#print(boolean)
	 */
	public void print(boolean b)
	{
		doIndent();
		super.print(b);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintStream#print(char)
	 */
	public void print(char c)
	{
		doIndent();
		super.print(c);
	}

	/**
	 * @see java.io.PrintStream#print(int)
	 */
	public void print(int i)
	{
		doIndent();
		super.print(i);
	}

	/**
	 * @see java.io.PrintStream#print(long)
	 */
	public void print(long l)
	{
		doIndent();
		super.print(l);
	}

	/**
	 * @see java.io.PrintStream#print(float)
	 */
	public void print(float f)
	{
		doIndent();
		super.print(f);
	}

	/**
	 * @see java.io.PrintStream#print(double)
	 */
	public void print(double d)
	{
		doIndent();
		super.print(d);
	}

	/**
	 * @see java.io.PrintStream#print(char[])
	 */
	public void print(char[] cArray)
	{
		doIndent();
		super.print(cArray);
	}

	/**
	 * @param ary
	 * @see java.io.PrintStream#write(byte[])
	 */
	public void print(byte[] ary)
	{
		doIndent();
		// Writes the raw bytes instead of the array's toString form that print(Object) would
		// produce.
		super.write(ary, 0, ary.length);
	}

	/**
	 * @see java.io.PrintStream#print(java.lang.String)
	 */
	public void print(String s)
	{
		doIndent();
		super.print(s);
	}

	/**
	 * @see java.io.PrintStream#print(java.lang.Object)
	 */
	public void print(Object o)
	{
		doIndent();
		super.print(o);
	}

	/**
	 * @see java.io.PrintStream#println()
	 */
	public void println()
	{
		// Unlike the other println methods this one takes no lock, so the newline and flag reset
		// are not atomic against other threads.
		newLine();
	}

	/* (non-Javadoc)
	 * @see java.io.PrintStream#println(boolean)
	 */
	public void println(boolean x)
	{
		synchronized (this)
		{
			// The lock keeps the value, its indent and the newline together when several threads
			// share the stream.
			print(x);
			newLine();
		}
	}

	/**
	 * @param x
	 * @see java.io.PrintStream#println(char)
	 */
	public void println(char x)
	{
		synchronized (this)
		{
			print(x);
			newLine();
		}
	}

	/**
	 * @param x
	 * @see java.io.PrintStream#println(int)
	 */
	public void println(int x)
	{
		synchronized (this)
		{
			print(x);
			newLine();
		}
	}

	/**
	 * @param x
	 * @see java.io.PrintStream#println(long)
	 */
	public void println(long x)
	{
		synchronized (this)
		{
			print(x);
			newLine();
		}
	}

	/**
	 * @param x
	 * @see java.io.PrintStream#println(float)
	 */
	public void println(float x)
	{
		synchronized (this)
		{
			print(x);
			newLine();
		}
	}

	/**
	 * @param x
	 * @see java.io.PrintStream#println(double)
	 */
	public void println(double x)
	{
		synchronized (this)
		{
			print(x);
			newLine();
		}
	}

	/**
	 * @param x
	 * @see java.io.PrintStream#println(char[])
	 */
	public void println(char[] x)
	{
		synchronized (this)
		{
			print(x);
			newLine();
		}
	}

	/**
	 * @param ary
	 * @see java.io.PrintStream#write(byte[])
	 */
	public void println(byte[] ary)
	{
		synchronized (this)
		{
			// Decodes with the platform default charset, unlike print(byte[]), which writes the
			// bytes unchanged.
			print(new String(ary));
			newLine();
		}
	}

	/**
	 * @see java.io.PrintStream#println(java.lang.String)
	 */
	public void println(String x)
	{
		synchronized (this)
		{
			print(x);
			newLine();
		}
	}

	/**
	 * @see java.io.PrintStream#println(java.lang.Object)
	 */
	public void println(Object x)
	{
		synchronized (this)
		{
			print(x);
			newLine();
		}
	}
}
