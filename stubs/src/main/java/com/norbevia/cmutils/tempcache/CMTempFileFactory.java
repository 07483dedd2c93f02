/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.tempcache): makes temporary files
 * in one folder and opens them, encrypted with the server's temporary-file cipher when one is set.
 */
package com.norbevia.cmutils.tempcache;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.TmpCipherStreamSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CMTempFileFactory
{
	private static CMTempFileFactory instance;

	private final String prefix;
	private final File directory;
	private final TmpCipherStreamSession cipherSession;

	/**
	 * Files named prefix + a number + ".tmp" in the folder, not encrypted. File.createTempFile
	 * needs a prefix of at least 3 characters.
	 */
	public CMTempFileFactory(String prefix, File directory)
	{
		this(prefix, directory, null);
	}

	private CMTempFileFactory(String prefix, File directory, TmpCipherStreamSession cipherSession)
	{
		this.prefix = prefix;
		this.directory = directory;
		this.cipherSession = cipherSession;
	}

	/**
	 * Sets up the factory getInstance returns; a null cipher session leaves the files in clear.
	 */
	public static synchronized void init(String prefix, File directory, TmpCipherStreamSession cipherSession)
	{
		instance = new CMTempFileFactory(prefix, directory, cipherSession);
	}

	/**
	 * The factory set up by init; before init, one for the system's temporary folder.
	 */
	public static synchronized CMTempFileFactory getInstance()
	{
		if (instance == null)
			instance = new CMTempFileFactory("CM_", new File(System.getProperty("java.io.tmpdir")));
		return instance;
	}

	public boolean isEncryptionActive()
	{
		return cipherSession != null;
	}

	public File createTempFile() throws IOException
	{
		return File.createTempFile(prefix, null, directory);
	}

	/**
	 * A new empty file that may be read while it is written. Writes go straight to disk, where
	 * readers see them at once, so no buffer of the given size is kept.
	 */
	public CMTempFile createCMTempFile(int bufferSize) throws IOException
	{
		return new CMTempFile(createTempFile(), this, true);
	}

	/**
	 * Writes the file from its start.
	 */
	public OutputStream getOutputStream(File file) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		if (cipherSession == null)
			return out;
		try
		{
			return cipherSession.createEncryptingOutputStream(out);
		}
		catch (CAMCryptoException e)
		{
			out.close();
			throw new IOException(e);
		}
	}

	public InputStream getInputStream(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		if (cipherSession == null)
			return in;
		try
		{
			return cipherSession.createDecryptingInputStream(in);
		}
		catch (CAMCryptoException e)
		{
			in.close();
			throw new IOException(e);
		}
	}
}
