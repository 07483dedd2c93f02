/*
 * Reads a CMTempFile while it is still being written. It treats the file's bytes followed by the
 * writer's unflushed buffer as one sequence whose position is nextByteIndex. Each read waits under
 * the file's read lock until the requested range exists or writing ends. It then copies first from
 * a lazily opened FileInputStream and then from the in-memory buffer, and returns -1 when nothing
 * could be copied.
 */
package com.norbevia.cm.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CMTempFileInputStream
    extends InputStream
{
  CMTempFileInputStream(CMTempFile tempFile)
      throws FileNotFoundException
  {
    fileIS_ = null;
    nextByteIndex = 0;

    tempFile_ = tempFile;
  }

  public int read()
      throws IOException
  {
    // The mask maps byte 0xFF to 255 so that it is not mistaken for end of stream.
    if (read(oneByteBuffer_, 0, 1) > 0)
      return oneByteBuffer_[0] & 0xff;

    return -1;
  }

  public int read(byte[] buffer)
      throws IOException
  {
    return read(buffer, 0, buffer.length);
  }

  public int read(byte[] buffer, int offset, int len)
      throws IOException
  {
    int result = -1;
    int nbRead = 0;

    if (null == buffer)
      throw new NullPointerException();
    if (offset < 0 || len < 0 || offset + len > buffer.length)
      throw new IndexOutOfBoundsException();
    if (len == 0)                       /* 0 bytes have been read */
      return 0;

    int bytesToRead = len;

    try
    {
      boolean bCanReadData = false;
      while (!bCanReadData)
      {
        /* we need correct values of length, contentSize in the tempFile_ */
        tempFile_.getLock().acquireRead();
        if (nextByteIndex + bytesToRead <= tempFile_.getLength() + tempFile_.getBufferLength())
        {
          // Enough data is available, so the loop exits still holding the read lock, which the
          // finally below releases.
          bCanReadData = true;
          break;
        }
        tempFile_.getLock().release();
        // False means writing ended or the wait was interrupted; the lock is retaken and whatever
        // is available gets read.
        if (!tempFile_.waitMoreWritten())
        {
          bCanReadData = true;          /* no data can be read */
          tempFile_.getLock().acquireRead();
          break;
        }
        /* It is possible that we hold an open file - close it now */
        if (fileIS_ != null)
        {
          fileIS_.close();
          fileIS_ = null;
        }
      }

      try
      {
         /*
          We assume that if the skip(N) below failed, then 'length'
          will grow sooner than 'length from skip', thereby we do
          not have to recreate the 'input' stream.
         */
        if (tempFile_.getFile() != null && tempFile_.getLength() > 0 && fileIS_ == null)
        {
          fileIS_ = new FileInputStream(tempFile_.getFile());
          long skipped = fileIS_.skip(nextByteIndex);
          // skip may move fewer bytes than asked, so single reads advance the rest, stopping early
          // at end of file.
          for (long c = 0; c >= 0 && skipped < nextByteIndex; c = fileIS_.read(), skipped++)
          {
          }
        }

        int bytesToReadFromFile = 0;
        // Splits the request at the file end. With length 100, nextByteIndex 90 and 30 requested,
        // 10 bytes come from the file and 20 from the buffer.
        if (nextByteIndex < tempFile_.getLength())
        {
          if (nextByteIndex + bytesToRead <= tempFile_.getLength())
            bytesToReadFromFile = bytesToRead;
          else
            bytesToReadFromFile = (int) (tempFile_.getLength() - nextByteIndex);
        }

        int bytesToReadFromBuffer = 0;
        if (bytesToRead > bytesToReadFromFile)
        {
          bytesToReadFromBuffer = bytesToRead - bytesToReadFromFile;
        }
        if (bytesToReadFromFile > 0 && fileIS_ != null)
        {
          nbRead = fileIS_.read(buffer, offset, bytesToReadFromFile);
          // Buffer bytes follow the file's end, so copying them after a short file read would
          // leave a gap in the returned data.
          if (nbRead < bytesToReadFromFile)
          {
            // short read from the file
            result = nbRead;
            // skip the buffered read
            bytesToReadFromBuffer = 0;
          }
          else if (nbRead > 0)
          {
            result = nbRead;
          }
          if (nbRead > 0)
          {
            nextByteIndex += nbRead;
            offset += nbRead;
          }
        }

        /********
         * Buffered read
         ********/
        byte[] fileBuffer = tempFile_.getBuffer();
        int fileBufferLength = tempFile_.getBufferLength();
        // After the file part, nextByteIndex minus the file length is the offset into the buffer;
        // in the example above it is 100 - 100 = 0.
        int fileBufferFirstByteIndex = (int) (nextByteIndex - tempFile_.getLength());
        if (bytesToReadFromBuffer > 0 && fileBuffer != null)
        {
          nbRead = Math.min(fileBufferLength - fileBufferFirstByteIndex, bytesToReadFromBuffer);
          // Also bounded by the space left in the caller's array after the file bytes.
          nbRead = Math.min(nbRead, buffer.length - offset);
          if (nbRead > 0)
          {
            System.arraycopy(fileBuffer, fileBufferFirstByteIndex, buffer, offset, nbRead);
            if (result < 0)
              result = 0;
            result += nbRead;
            nextByteIndex += nbRead;
          }
        }
      }
      finally
      {
        tempFile_.getLock().release();
      }
    }
    catch (InterruptedException ex)
    {
    }
    // An interruption while taking the lock is swallowed, and result is returned as it stands.
    return result;
  }

  public void close()
      throws IOException
  {
    if (null != fileIS_)
    {
      fileIS_.close();
      fileIS_ = null;
    }
  }

  public long skip(long n)
      throws IOException
  {
    // Only the logical position moves, and n is reported as skipped without checking how much data
    // exists.
    nextByteIndex += n;
    return n;
  }

  private FileInputStream fileIS_; /* set to null after the file is closed */
  private long nextByteIndex;
  private CMTempFile tempFile_;

  private byte[] oneByteBuffer_ = new byte[1];
}
