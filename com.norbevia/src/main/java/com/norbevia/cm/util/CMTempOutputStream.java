package com.norbevia.cm.util;

import com.norbevia.cmutils.setting.AdvancedSettingsFetcher;
import com.norbevia.cmutils.setting.Fetcher;
import com.norbevia.cmutils.setting.SettingInteger;
import com.norbevia.cmutils.tempcache.CMTempFileFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Like ByteOutputStream, but it spools contents to a file if it exceeds the
 * DATAFILEMIN limit
 */

public class CMTempOutputStream extends OutputStream
{
	/**
	 * Spool threshold in bytes, read through the fetcher on every write; it defaults to 512 KiB,
	 * so 524288 bytes stay in memory and the next byte moves everything to a temp file.
	 */
	SettingInteger dataFileMin = new SettingInteger(512 * 1024, new Fetcher[] { new AdvancedSettingsFetcher("DATAFILEMIN") });

	public CMTempOutputStream()
	{
		super();
	}

	@Override
	public void write(int b) throws IOException
	{
		if (closed_)
			throw new IllegalStateException(
					"CMTempOutputStream.write: file is closed");

		/*
		 * If we haven't already spooled, and are at the datafileMin limit, spool
		 * the byte array contents to a file*
		 */
		if ((null == os_) && ((size_ + 1) > dataFileMin.getValue().intValue()))
			spoolToFile();

		if (null != os_)
		{
			os_.write(b);
		}
		else
		{
			baos_.write(b);
		}
		// size_ counts every byte written, whether it went to memory or to the file, and
		// getInputStream reports it as the length.
		size_++;
	}

	@Override
	public void write(byte[] buffer) throws IOException
	{
		write(buffer, 0, buffer.length);
	}

	/**
	 * The order matters: buffered bytes are copied to the file before baos_ is dropped, so the
	 * file keeps the write order. Any existing fileName_ is reused, which lets
	 * ensureFileNameExists pick the file before spooling.
	 */
	private void spoolToFile() throws IOException
	{
		CMTempFileFactory tempFileFactory = CMTempFileFactory.getInstance();

		if (fileName_ == null)
			fileName_ = tempFileFactory.createTempFile();

		os_ = tempFileFactory.getOutputStream(fileName_);

		if (baos_.size() > 0)
			baos_.writeTo(os_);

		// From here on baos_ is null, so every later write has to go through os_.
		baos_ = null;

	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		if (closed_)
			throw new IllegalStateException(
					"CMTempOutputStream.write: file is closed");

		/*
		 * If we haven't already spooled, and are at the datafileMin limit, spool
		 * the byte array contents to a file*
		 */
		if ((null == os_)
				&& ((size_ + length) > dataFileMin.getValue().intValue()))
			spoolToFile();

		if (null != os_)
		{
			os_.write(buffer, offset, length);
		}
		else
		{
			baos_.write(buffer, offset, length);
		}
		size_ += length;

	}

	@Override
	public void flush() throws IOException
	{
		if (closed_)
			return;

		// Flushing always forces a spool to disk, even for an empty or small stream, so flush()
		// also turns a memory stream into a file stream.
		if (os_ == null)
			spoolToFile();

		if (os_ != null)
			os_.flush();
	}

	/**
	 * Ensure that a temp file name has been assigned.
	 * 
	 * @throws IOException
	 */

	public void ensureFileNameExists() throws IOException
	{
		if (fileName_ == null)
		{
			CMTempFileFactory tempFileFactory = CMTempFileFactory.getInstance();
			fileName_ = tempFileFactory.createTempFile();
		}
	}

	@Override
	public void close() throws IOException
	{

		// closed_ is set even when closing the file stream fails, so later writes are refused.
		try
		{
			if (os_ != null)
			{
				os_.close();
			}
		}
		finally
		{
			closed_ = true;
		}
	}

	public CMInputStreamWithSize getInputStream() throws IOException
	{
		// Reading is allowed only after close(), so size_ and the file contents are final.
		if (!(closed_))
			throw new IllegalStateException(
					"CMTempOutputStream.getInputStream: file is not closed for write");

		InputStream is;

		// A file name assigned through ensureFileNameExists without spooling does not switch
		// reading to that file; unspooled contents are read from baos_.
		if (baos_ == null)
		{
			CMTempFileFactory tempFileFactory = CMTempFileFactory.getInstance();
			is = tempFileFactory.getInputStream(fileName_);
		}
		else
			is = new ByteArrayInputStream(baos_.toByteArray());

		return new CMInputStreamWithSize(is, size_);
	}

	public File getFile()
	{
		return fileName_;
	}

	public void delete() throws IOException
	{
		try
		{
			// close() is called only when a file stream exists, but the temp file is deleted in
			// any case, even if closing throws.
			if (os_ != null)
				this.close();
		}
		finally
		{
			if (fileName_ != null)
				fileName_.delete();
		}
	}

	public long getSize()
	{
		return size_;
	}

	/** Return true if the stream is using a file */
	public boolean isFile()
	{
		return (null != os_);
	}

	/**
	 * This renames the temp file; on success, later reads and deletes use the new location. It
	 * returns false when no file exists or the rename fails.
	 */
	public boolean moveTempFile(File file)
	{
		boolean hasMoved = fileName_ != null && fileName_.renameTo(file);
		if (hasMoved)
		{
			fileName_ = file;
		}
		return hasMoved;
	}

	private long size_ = 0;

	private boolean closed_;

	private ByteArrayOutputStream baos_ = new ByteArrayOutputStream(32 * 1024);

	private OutputStream os_ = null;

	private File fileName_ = null;

}
