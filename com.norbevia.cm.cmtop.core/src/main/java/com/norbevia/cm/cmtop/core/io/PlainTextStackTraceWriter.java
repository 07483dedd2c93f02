package com.norbevia.cm.cmtop.core.io;

import com.norbevia.cm.cmtop.core.data.ThreadStackTrace;
import com.norbevia.cm.cmtop.core.data.ThreadStackTraceElement;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes each thread's name, its frames indented by a tab, then a blank line.
 */
public class PlainTextStackTraceWriter implements StackTraceWriter
{
  /** name says it all */
  private PrintWriter m_writer;
  /**
   * build this guy.  the writer given can be closed at the end 
   * @param writer where we write
   */
  public PlainTextStackTraceWriter(Writer writer)
  {
    m_writer = new PrintWriter(writer);
  }
  
  /**
   * @see com.norbevia.cm.cmtop.core.io.StackTraceWriter#write(com.norbevia.cm.cmtop.core.data.ThreadStackTrace[])
   */
  public void write(ThreadStackTrace[] traces) throws IOException
  {
    for(int x = 0 ; x < traces.length; x++)
    {
      m_writer.println(traces[x].getName());
      ThreadStackTraceElement[] elements = traces[x].getThreadStackTraceElements();
      for (int y = 0; y < elements.length; y++)
      {
        m_writer.print("\t");
        m_writer.println(elements[y].getContent());
      }
      m_writer.println();
    }
    
    // Flushed here because the caller may close only the underlying writer, not this one.
    flush();
  }
  
  /**
   * @see com.norbevia.cm.cmtop.core.io.StackTraceWriter#flush()
   */
  public void flush() throws IOException
  {
    m_writer.flush();
  }
  
  /**
   * @see com.norbevia.cm.cmtop.core.io.StackTraceWriter#close()
   */
  public void close() throws IOException
  {
    m_writer.close();
  }
}
