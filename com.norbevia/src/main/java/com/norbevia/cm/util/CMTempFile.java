/*
 * Wraps a temporary file that one writer can fill while readers consume it. The threshold
 * constructor empties the file and puts a BufferedOutputStream on a base stream that reopens the
 * file in append mode for each flushed write. The readable content is therefore the file's bytes
 * followed by the unflushed buffer bytes, which getBuffer and getBufferLength expose. Readers wait
 * on this object's monitor through waitMoreWritten and are woken by notifyMoreWritten or close.
 * close only ends appending and does not touch the buffered stream.
 */
package com.norbevia.cm.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CMTempFile
{

  public CMTempFile(File file)
  {
    this(file.getAbsolutePath(), file.length());
  }

  /**
   * The length argument is unused. The result is read-only: appendable_ is false and there is no
   * lock or buffer, so getOutputStream throws and getInputStream returns a plain FileInputStream.
   */
  public CMTempFile(String fileName, long length)
  {
    file_ = new File(fileName);
    appendable_ = false;
  }

  /**
   * A negative threshold keeps the default buffer size. Building the base stream creates or
   * truncates the file before any buffering starts.
   */
  public CMTempFile(String fileName, int threshold)
  throws FileNotFoundException
  {
    if (threshold >= 0)
      threshold_ = threshold;
    file_ = new File(fileName);
    readWriteLock_ = new CMManyReadersOneWriterLock();
    FileOutputStream fileIS_ = new TempFileBaseOutputStream(this);
    bufferedOS_ = new TempFileBufferedOutputStream(fileIS_, threshold_);
    appendable_ = true;
  }

  public InputStream getInputStream()
  throws FileNotFoundException
  {
    if (null == bufferedOS_ || false == appendable_)
      return new FileInputStream(file_);
    return new CMTempFileInputStream(this);
  }

  public OutputStream getOutputStream()
  throws FileNotFoundException
  {
    if (false == appendable_)
      throw new IllegalStateException("CMTempFile OutputStream is requested when writing is finished");
    if (null == bufferedOS_)
      return new FileOutputStream(file_);
    // Every call returns the same shared buffered stream.
    return bufferedOS_;
  }


  public synchronized void close()
  {
    appendable_ = false;
    notifyAll();
  }

  public CMManyReadersOneWriterLock getLock()
  {
    return readWriteLock_;
  }

  public File getFile()
  {
    return file_;
  }

  public synchronized void notifyMoreWritten()
  {
    notifyAll();
  }

  /**
   * Returns false without waiting once writing is finished, and also when the wait is interrupted.
   * A true result only means a notify arrived, so the caller must recheck the available length.
   */
  public synchronized boolean waitMoreWritten()
  {
    if (false == appendable_)
      return false;
    try
    {
      wait();
    }
    catch (Exception ex)
    {
      return false;
    }
    return true;
  }

  public byte[] getBuffer()
  {
    // Valid only for instances from the threshold constructor; the other constructors leave
    // bufferedOS_ null.
    return bufferedOS_.getBuffer();
  }

  public int getBufferLength()
  {
    // Bytes in buf[0..count) have been written but not flushed, and they logically follow the last
    // byte of the file.
    return bufferedOS_.getCount();
  }

  class TempFileBufferedOutputStream
    extends BufferedOutputStream
  {
    public TempFileBufferedOutputStream(OutputStream fileOS, int threshold)
    {
      super(fileOS, threshold);
    }

    public byte[] getBuffer()
    {
      // used in CMTempFileInputStream.read to get the buffer, if exists
      return buf;
    }

    public int getCount()
    {
      // used in CMTempFileInputStream.read to get the buffer length
      return count;
    }

  }

/**
 * Each write opens the file in append mode and closes it again, so flushed bytes show in the file
 * length at once and no descriptor stays open between writes.
 */
public class TempFileBaseOutputStream
    extends FileOutputStream
{
  TempFileBaseOutputStream(CMTempFile tempFile)
      throws FileNotFoundException
  {
    super(tempFile.getFile());
    // superclass creates the file, so we close it immediately
    try
    {
      super.close();
    }
    catch (Exception ex)
    {
    }
    tempFile_ = tempFile;
  }

  public void write(int b)
      throws IOException
  {
    FileOutputStream fileOS = null;
    try
    {
      fileOS = new FileOutputStream(tempFile_.getFile(), true);
      fileOS.write(b);
    }
    finally
    {
      if (null != fileOS)
        fileOS.close();
    }
  }

  public void write(byte[] buffer)
      throws IOException
  {
    write(buffer, 0, buffer.length);
  }

  public void write(byte[] buffer, int off, int len)
      throws IOException
  {
    if (null == buffer)
      throw new NullPointerException();
    if (off < 0 || len < 0 || off + len > buffer.length)
      throw new IndexOutOfBoundsException();
    if (0 == len)
      return;

    FileOutputStream fileOS = null;
    try
    {
      fileOS = new FileOutputStream(tempFile_.getFile().getAbsolutePath(), true);
      fileOS.write(buffer, off, len);
      fileOS.close();
    }
    finally
    {
      if (null != fileOS)
        fileOS.close();
    }
  }

  /**
   * Left empty because BufferedOutputStream.close delegates here after flushing, and there is no
   * open descriptor to release.
   */
  public void close()
      throws IOException
  {
    // we never close this stream explicitely
  }

  public void flush()
      throws IOException
  {
    // we don't do anything explicitely with the stream
  }

  private CMTempFile tempFile_;
}

public String toString()
{
  String ret = "CMTempFile(fileName="+
      file_ + ", appendable=" + appendable_ +
      ", fileLength=" + getLength() + ", contentSize=" + getContentSize() + ")";
  return ret;
}

public long getLength()
{
  return file_.length();
}

/**
 * contentSize_ changes only through these methods and is independent of the file length reported
 * by getLength.
 */
public void incrContentSize(int length)
{
  contentSize_ += length;
}

public void setContentSize(long length)
{
  contentSize_ = length;
}

public long getContentSize()
{
  return contentSize_;
}

private final static int INMEMORY_THRESHOLD = 256 * 1024 * 2; // not to flush the buffer on each write

private boolean appendable_;

private File file_ = null;
private long contentSize_ = 0;

private int threshold_ = INMEMORY_THRESHOLD;
private TempFileBufferedOutputStream bufferedOS_ = null;
private CMManyReadersOneWriterLock readWriteLock_ = null;

}
