/*
 * Decodes Base64 text written as characters and sends the resulting bytes to a wrapped
 * OutputStream. Each write passes complete four-character groups to Base64.decode and buffers up
 * to three leftover characters across calls. Those characters are completed by the next write.
 * After close, further writes throw.
 */
package com.norbevia.cm.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class Base64DecodeWriter extends Writer {
  
  public Base64DecodeWriter(OutputStream os) {
    ostream_ = os;
  }

  // ---------------------------------------------------------------------------
  
  public void write(char[] cbuf, int off, int len) throws IOException {
    if (closed_) { throw new IllegalStateException("CMTempOutputStream.write: file is closed"); }
    int ending = off + len;
    // Complete a pending partial group first. With 2 buffered and 7 new chars, 2 fill the group,
    // and the remaining 5 yield one group plus 1 buffered char.
    if (toWrite_ > 0) {
      while(toWrite_ < 4 && off < ending) {
        toWriteChars_[toWrite_++] = cbuf[off++];
      }
      if (toWrite_ == 4) {
        Base64.decode(toWriteChars_, 0, 4, ostream_);
        toWrite_ = 0;
      }
    }
    len = ending - off;
    // Round down to whole groups, for example 5 gives 4.
    int sendLen = (len / 4) * 4;
    if (sendLen > 0) { Base64.decode(cbuf, off, sendLen, ostream_); }
    int leftOverOff = ending-(sendLen+off);
    if (leftOverOff > 0) {
      for (int i=0; i<leftOverOff; i++){
        toWriteChars_[toWrite_++] = cbuf[off+sendLen+i];
      }
    }
  }

  // ---------------------------------------------------------------------------
  
  public void flush() throws IOException {
    if (ostream_ != null) { ostream_.flush(); }
  }

  // ---------------------------------------------------------------------------
  
  public void close() throws IOException {
    try {
      if (ostream_ != null) { 
        ostream_.close();
      }
    } finally {
      // Marks the writer closed even if closing the stream throws.
      closed_ = true;
    }
  }

  // ---------------------------------------------------------------------------
  
  private boolean closed_ = false;
  private OutputStream ostream_ = null;
  private char[] toWriteChars_ = new char[4];
  private int toWrite_ = 0;
}
