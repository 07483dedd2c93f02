package com.norbevia.cm.cmtop.core.io;

import com.norbevia.cm.cmtop.core.data.ThreadStackTrace;

import java.io.IOException;

/**
 * Output of an array of thread stack traces; implementations flush or close the Writer they wrap.
 */
public interface StackTraceWriter
{

  /**
   * write an array of <code>ThreadStackTrace</code> to its destination
   * @param traces the array to write
   */
  void write(ThreadStackTrace[] traces) throws IOException;

  /**
   * close the writer
   */
  void close() throws IOException;
  
  /**
   * flush the writer
   */
  void flush() throws IOException;

}
