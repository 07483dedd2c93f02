/*
 * Wraps an input stream so each of the three read methods is timed by the supplied timer and
 * counted in a counter shared across the class.
 */
package com.norbevia.cm.util.io;

import com.norbevia.cm.diagnostics.Timer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that times each read with the given timer and counts the read calls.
 */
public class TimedInputStream 
      extends FilterInputStream
{
   private final Timer timer;
   
   /**
    * Shared by every instance; increments lock on the class object, so counts from several streams
    * and threads add up without lost updates.
    */
   public static volatile int callCount = 0;

   public TimedInputStream(InputStream src, 
                           Timer timer)
   {
      super( src );
      this.timer = timer;
   }

   public int read() 
         throws IOException
   {
      timer.start();
      synchronized( TimedInputStream.class )
      {
         ++callCount;
      }
      try 
      {
         return in.read();
      }
      finally 
      {
         // Stopping in finally ends the timing even when the wrapped read throws, so each start is
         // paired with one stop.
         timer.stop();

      }
   }

   public int read(byte[] buf, 
                   int off, 
                   int len)
         throws IOException
   {
      timer.start();
      synchronized( TimedInputStream.class )
      {
         ++callCount;
      }
      try 
      {
         return in.read( buf, off, len );
      }
      finally 
      {
         timer.stop();
      }
   }

   public int read(byte[] buf) 
         throws IOException
   {
      synchronized( TimedInputStream.class )
      {
         ++callCount;
      }
      timer.start();
      try 
      {
         // Goes straight to the wrapped stream rather than through the three-argument read, so one
         // call is counted and timed once.
         return in.read( buf );
      }
      finally 
      {
         timer.stop();
      }
   }
}
