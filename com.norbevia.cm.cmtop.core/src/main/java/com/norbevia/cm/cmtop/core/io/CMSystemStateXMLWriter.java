/*
 * Serializes a CMSystemState as a pretty-printed XML document built with dom4j. The buildDoc
 * method creates a CMSystemState root holding an info element with build, startTime, currentTime
 * and state. It adds a jvm element with memory and properties children only when jvmInfoPresent is
 * true. The write method hands that document to the XMLWriter and flushes it, and close closes the
 * wrapped writer.
 */
package com.norbevia.cm.cmtop.core.io;

import com.norbevia.cm.cmtop.core.data.CMSystemState;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class CMSystemStateXMLWriter implements CMSystemStateWriter
{
  /** name says it all */
  private XMLWriter m_writer;
  
  /**
   * build this guy.  the writer given can be closed at the end.
   * @param writer where we write to 
   */
  public CMSystemStateXMLWriter(Writer writer)
  {
    // Pretty-print output indents nested elements and puts each one on its own line.
    m_writer = new XMLWriter(writer, OutputFormat.createPrettyPrint());
  }

  /**
   * @see com.norbevia.cm.cmtop.core.io.CMSystemStateWriter#write(com.norbevia.cm.cmtop.core.data.CMSystemState)
   */
  public void write(CMSystemState state) throws IOException
  {
    // Each call builds and writes a complete new document, so two writes to one writer produce two
    // documents in a row.
    m_writer.write(buildDoc(state));
    m_writer.flush();
  }
  
  /**
   * build a document for this state
   * @param state the state we want to write
   * @return a document for this state
   */
  private Document buildDoc(CMSystemState state)
  {
    Document result = DocumentHelper.createDocument();
    Element root = result.addElement("CMSystemState");
    Element info = root.addElement("info");
    info.addElement("build").addText(state.info_buildNumber);
    info.addElement("startTime").addText(state.info_startTime);
    info.addElement("currentTime").addText(state.info_currentTime);
    info.addElement("state").addText(state.info_state);
    
    // Both branches return the same document, and this test only decides whether the jvm subtree
    // is attached.
    if (state.jvmInfoPresent)
    {
      Element jvm = root.addElement("jvm");
      Element jvmMem = jvm.addElement("memory");
      // The memory figures are written as decimal text from the long values, for example 1048576.
      jvmMem.addElement("total").addText(Long.toString(state.jvm_mem_total));
      jvmMem.addElement("free").addText(Long.toString(state.jvm_mem_free));
      jvmMem.addElement("max").addText(Long.toString(state.jvm_mem_max));
      Element properties = jvm.addElement("properties");
      // Each property becomes a property element with name and value children, in the keySet
      // iteration order of the Properties.
      Iterator props = state.jvm_properties.keySet().iterator();
      while(props.hasNext())
      {
        Element propertyEle = properties.addElement("property");
        String key = (String)props.next();
        String val = state.jvm_properties.getProperty(key);
        propertyEle.addElement("name").addText(key);
        propertyEle.addElement("value").addText(val);
      }
      return result;
    }
    else
    {
      return result;
    }
  }
  
  /**
   * @see com.norbevia.cm.cmtop.core.io.CMSystemStateWriter#flush()
   */
  public void flush() throws IOException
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
