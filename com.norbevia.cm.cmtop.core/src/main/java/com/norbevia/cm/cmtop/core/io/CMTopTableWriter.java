package com.norbevia.cm.cmtop.core.io;

import com.norbevia.cm.cmtop.core.data.CMTopTable;

import java.io.IOException;

/**
 * Destination-independent output of a CMTopTable; close also closes the wrapped Writer.
 */
public interface CMTopTableWriter
{
  /**
   * write a <code>CMTopTable</code> to its destination
   * @param table the table to write
   */
  public void write(CMTopTable table) throws IOException;
  
  /**
   * close the writer
   */
  public void close() throws IOException;
  
  /**
   * flush the writer
   */
  public void flush() throws IOException;

}
