/*
 * Wraps each line of a named thread's trace in a ThreadStackTraceElement that links back to this
 * trace, keeping the lines in input order.
 */
package com.norbevia.cm.cmtop.core.data;

public class ThreadStackTrace 
{
	private ThreadStackTraceElement[] m_traceElements;
	private String name;
	
	public ThreadStackTrace( String name, String[] traceElements )
	{
		this.name = name;
		
		// A null traceElements array throws NullPointerException here; an empty one gives zero
		// elements.
		m_traceElements = new ThreadStackTraceElement[traceElements.length];
		for( int i = 0; i < m_traceElements.length; i++ )
		{
			m_traceElements[i] = new ThreadStackTraceElement( this, traceElements[i] );
		}
	}
	
	public ThreadStackTraceElement[] getThreadStackTraceElements()
	{
		return m_traceElements;
	}
	
	public String getName()
	{
		return name;
	}
	
}
