/*
 * Wraps a reader so each of the three read methods is timed by the supplied timer; the timer
 * starts before the wrapped read and stops in a finally block, so it stops even when the read
 * throws.
 */
package com.norbevia.cm.util.io;

import com.norbevia.cm.diagnostics.Timer;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader that times each read with the given timer.
 */
public class TimedReader 
      extends FilterReader
{
   private final Timer timer;

   public TimedReader(Reader src, 
                      Timer timer)
   {
      super( src );
      this.timer = timer;
   }

   public int read() 
         throws IOException
   {
      timer.start();
      try 
      {
         return in.read();
      }
      finally 
      {
         timer.stop();
      }
   }

   public int read(char[] cbuf, 
                   int off, 
                   int len)
         throws IOException
   {
      timer.start();
      try 
      {
         return in.read( cbuf, off, len );
      }
      finally 
      {
         timer.stop();
      }
   }

   public int read(char[] cbuf) 
         throws IOException
   {
      timer.start();
      try 
      {
         // Calls the wrapped reader directly, so this read is not timed a second time by the
         // three-argument read.
         return in.read( cbuf );
      }
      finally 
      {
         timer.stop();
      }
   }
}
