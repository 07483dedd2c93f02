/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.tempcache): a temporary file of a
 * cache, with named metadata. While it is still being written (until close) readers may stream
 * what is on disk so far and wait for more.
 */
package com.norbevia.cmutils.tempcache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class CMTempFile
{
	/**
	 * The lock a writer of the file holds while writing.
	 */
	public static class Lock
	{
		private final ReentrantLock lock = new ReentrantLock();

		public void acquireWrite()
		{
			lock.lock();
		}

		public void release()
		{
			lock.unlock();
		}
	}

	private final File file;
	private final CMTempFileFactory factory;
	private final Map<String, Object> metadata = new HashMap<String, Object>();
	private final Lock lock = new Lock();
	private boolean writing;
	private long contentSize;

	// kept by the cache that holds the file, under its monitor
	CMTempFileLRUCacheBase cache;
	int users;
	boolean removed;
	long lastUse;

	CMTempFile(File file, CMTempFileFactory factory, boolean writing)
	{
		this.file = file;
		this.factory = factory;
		this.writing = writing;
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * The size of the file on disk.
	 */
	public long getLength()
	{
		return file.length();
	}

	/**
	 * The data written so far, in bytes (or characters, for data read from a reader).
	 */
	synchronized long getContentSize()
	{
		return contentSize;
	}

	public synchronized void incrContentSize(int length)
	{
		contentSize += length;
	}

	public Object getMetadata(String name)
	{
		synchronized (metadata)
		{
			return metadata.get(name);
		}
	}

	public void setMetadata(String name, Object value)
	{
		synchronized (metadata)
		{
			metadata.put(name, value);
		}
	}

	public boolean hasMetadata(String name)
	{
		synchronized (metadata)
		{
			return metadata.containsKey(name);
		}
	}

	public Lock getLock()
	{
		return lock;
	}

	/**
	 * Writes the file from its start; only while it is being written.
	 */
	public OutputStream getOutputStream() throws FileNotFoundException
	{
		if (!isWriting())
			throw new IllegalStateException("The temporary file is already written: " + file);
		try
		{
			return factory.getOutputStream(file);
		}
		catch (IOException e)
		{
			throw notOpened(e);
		}
	}

	/**
	 * The data of the file. While the file is being written the stream follows the writer and
	 * ends only after close.
	 */
	public InputStream getInputStream() throws FileNotFoundException
	{
		try
		{
			if (isWriting())
				return new GrowingFileInputStream();
			return factory.getInputStream(file);
		}
		catch (IOException e)
		{
			throw notOpened(e);
		}
	}

	private FileNotFoundException notOpened(IOException e)
	{
		if (e instanceof FileNotFoundException)
			return (FileNotFoundException) e;
		FileNotFoundException fnfe = new FileNotFoundException("The temporary file cannot be opened: " + file);
		fnfe.initCause(e);
		return fnfe;
	}

	/**
	 * Writing has finished: readers that reach the end of the file see the end of the data.
	 */
	public synchronized void close()
	{
		writing = false;
		notifyAll();
	}

	/**
	 * Wakes readers waiting for more data.
	 */
	public synchronized void notifyMoreWritten()
	{
		notifyAll();
	}

	/**
	 * Gives back the lock taken by the cache's get (or add); the last release of a file that
	 * has left its cache deletes it.
	 */
	public void release()
	{
		CMTempFileLRUCacheBase owner = cache;
		if (owner != null)
			owner.release(this);
	}

	synchronized boolean isWriting()
	{
		return writing;
	}

	private class GrowingFileInputStream extends InputStream
	{
		private final RandomAccessFile in;

		GrowingFileInputStream() throws IOException
		{
			in = new RandomAccessFile(file, "r");
		}

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			if (len == 0)
				return 0;
			while (true)
			{
				// the state is taken before reading, so data written before close is not missed
				boolean more = isWriting();
				int read = in.read(b, off, len);
				if (read > 0)
					return read;
				if (!more)
					return -1;
				synchronized (CMTempFile.this)
				{
					if (writing)
					{
						try
						{
							CMTempFile.this.wait(1000);
						}
						catch (InterruptedException e)
						{
							Thread.currentThread().interrupt();
							throw new IOException("Interrupted while waiting for the temporary file", e);
						}
					}
				}
			}
		}

		public void close() throws IOException
		{
			in.close();
		}
	}
}
