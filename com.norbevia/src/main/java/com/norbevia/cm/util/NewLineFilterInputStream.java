package com.norbevia.cm.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NewLineFilterInputStream extends FilterInputStream  {
  public NewLineFilterInputStream(InputStream in) {
    super(in);
  }

  // reads up to 'end' bytes, stopping after a new line (which is kept)
  public int readLine(byte bChar[], int start, int end) throws IOException {
    if (end > 0) {
      int tempChar, count = 0;
      while (-1 != (tempChar=read())) {
        bChar[start++] = (byte)tempChar;
        ++count;
        if (('\n' == tempChar) || (count == end))
          break;
      }
      return (0 == count) ? -1 : count;
    }
    return 0;
  }
}
