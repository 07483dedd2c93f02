package com.norbevia.cm.cmtop.core.io;

import com.norbevia.cm.cmtop.core.data.CMSystemState;

import java.io.IOException;

/**
 * Destination-independent output of a CMSystemState; implementations own the Writer they wrap.
 */
public interface CMSystemStateWriter
{
  /**
   * write a <code>CMSystemState</code> to its destination
   * @param state the state to write
   */
  void write(CMSystemState state) throws IOException;

  /**
   * close the writer
   */
  void close() throws IOException;
  
  /**
   * flush the writer
   */
  void flush() throws IOException;
}
