package com.norbevia.cm.cmtop.core.data;

/**
 * a single line of a thread stack trace, linked to its owning trace
 */

public class ThreadStackTraceElement 
{
	/**
	 * Back reference to the trace holding this line, letting a single line find its thread name.
	 */
	private ThreadStackTrace m_parent;
	private String m_content;
	
	public ThreadStackTraceElement( ThreadStackTrace parent, String content )
	{
		m_parent = parent;
		m_content = content;
	}
	
	public ThreadStackTrace getParent()
	{
		return m_parent;
	}
	
	public String getContent()
	{
		return m_content;
	}
}
