/*
 * Renders a CMSystemState as a readable plain-text report through a PrintWriter that wraps the
 * caller's Writer. The write method always prints the build, start time, current time and state.
 * It adds a JVM section with the memory figures and a key=value line per property only when
 * jvmInfoPresent is true. Each write ends with a flush, so the report reaches the wrapped writer,
 * and close closes that writer too.
 */
package com.norbevia.cm.cmtop.core.io;

import com.norbevia.cm.cmtop.core.data.CMSystemState;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;

public class CMSystemStateTextWriter implements CMSystemStateWriter
{
  /** name says it all */
  private PrintWriter m_writer;
  /**
   * build this guy.  the writer given can be closed at the end 
   * @param writer where we write
   */
  public CMSystemStateTextWriter(Writer writer)
  {
    m_writer = new PrintWriter(writer);
  }
  
  /**
   * @see com.norbevia.cm.cmtop.core.io.CMSystemStateWriter#write(com.norbevia.cm.cmtop.core.data.CMSystemState)
   */
  public void write(CMSystemState state) throws IOException
  {
    // The header line ends with a literal "\n", while the later lines use println and so the
    // platform line separator.
    m_writer.print("===CM SYSTEM===\n");
    m_writer.print("CM Build Number: ");
    m_writer.println(state.info_buildNumber);
    m_writer.print("Start Time: ");
    m_writer.println(state.info_startTime);
    m_writer.print("Current Time: ");
    m_writer.println(state.info_currentTime);
    m_writer.print("State: ");
    m_writer.println(state.info_state);
    
    if (state.jvmInfoPresent)
    {
      // The two blank lines set the JVM section apart from the system block above it.
      m_writer.println();
      m_writer.println();
    
      m_writer.println("===JVM===");
      m_writer.print("Total Memory: ");
      m_writer.println(Long.toString(state.jvm_mem_total));
      m_writer.print("Free Memory: ");
      m_writer.println(Long.toString(state.jvm_mem_free));
      m_writer.print("Max Memory: ");
      m_writer.println(Long.toString(state.jvm_mem_max));
      m_writer.println();
  
      m_writer.println("Properties: ");
      // Properties are printed in keySet iteration order, which is not sorted, and each key is
      // cast to String.
      Iterator props = state.jvm_properties.keySet().iterator();
      while(props.hasNext())
      {
        String key = (String)props.next();
        String val = state.jvm_properties.getProperty(key);
        m_writer.print(key);
        m_writer.print("=");
        m_writer.println(val);
      }
    }
    m_writer.flush();
  }
  
  /**
   * @see com.norbevia.cm.cmtop.core.io.CMSystemStateWriter#flush()
   */
  public void flush()
  {
    m_writer.flush();
  }
  
  /**
   * @see com.norbevia.cm.cmtop.core.io.CMSystemStateWriter#close()
   */
  public void close() throws IOException
  {
    m_writer.close();
  }

}
