package com.norbevia.cm.util;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.DeploymentCipherStreamSession;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.request.Deployment;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMServlet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Reads the entries of a deployment archive, either through a zip file or a
 * sequential zip input stream, decrypting entries whose names end in
 * "Encrypt".
 */

public final class CMDeploymentArchive
{
	private File archiveFile_;
	/**
	 * Null means the archive is taken as unencrypted; reading an encrypted entry then fails with
	 * cmArchiveEncrypted.
	 */
	private byte[] archivePassword_;
	private String archiveName_;

	private ZipFile zipFile_;
	private ZipInputStream zipStream_;
	/**
	 * Names of entries already passed on the sequential stream, used to decide when the stream
	 * must be reopened.
	 */
	private HashSet<String> seenEntries_;

	private DeploymentCipherStreamSession cipherSession_;
	public static boolean debug_ = false;

	public static final String decryptedArchiveDir_ = "decryptedArchive";
	private File decryptDir_ = null;

	/**
	 * CMDeploymentArchive constructor.
	 * 
	 * @param archiveName
	 *            Name of archive.
	 * @param archiveEncryptPassword
	 *            Encryption password (or null if archive is not encrypted).
	 * @throws CMException
	 *             If archive does not exist or is corrupt or encrypted password
	 *             is incorrect.
	 */
	public CMDeploymentArchive(String archiveName, byte[] archiveEncryptPassword) throws CMException
	{
		archiveName_ = archiveName;
		archivePassword_ = archiveEncryptPassword;

		try
		{
			File deploymentFolder = Deployment.getDeploymentFolder();
			archiveFile_ = new File(deploymentFolder, archiveName_ + ".zip");
		}
		catch (Exception e)
		{
			throw new CMException(e, "cmArchiveNotExist", new CMException.Parm[] { new CMException.Parm("Archive",
				archiveName_) });
		}

		if (!archiveFile_.exists())
			throw new CMException("cmArchiveNotExist", new CMException.Parm("Archive", archiveName_));

		// Opening comes before validation, because validation reads content.xml through the open
		// archive.
		open();

		validate();
	}

	/*
	 * Open this archive as a zip file, falling back to a sequential zip input
	 * stream when it cannot be opened as a zip file.
	 */
	private void open() throws CMException
	{
		try
		{
			zipFile_ = new MultiVolumeZipFile(archiveFile_);
		}
		catch (CMException ce)
		{
			// The code is compared by reference, so a code that equals "cmArchiveBad" but is a
			// different String instance is wrapped again.
			if (ce.getCode() == "cmArchiveBad")
			{
				throw ce;
			}
			throw new CMException(ce, "cmArchiveBad", new CMException.Parm[] { new CMException.Parm("Archive",
				archiveName_) });
		}

		catch (Exception e)
		{
			// Any non-CMException failure is retried as a sequential stream, and the archive is
			// accepted that way only if it has neither volume.id nor data/0.dat.
			resetStream();
			if (isSingleStreamArchive())
			{
				// Note: for now we will just use the base zipStream_ for
				// this.
				return;
			}

			close();

			String message = e.getMessage();
			// The message is assumed to be non-null here.
			if (message.indexOf("filename") != -1 && message.indexOf("incorrect") != -1)
			{
				// The file name is incorrect.
				throw new CMException(e, "cmBadArchiveName1", new CMException.Parm[] { new CMException.Parm(
					"Archive", archiveName_) });
			}
			else
			{
				throw new CMException(e, "cmArchiveBad", new CMException.Parm[] { new CMException.Parm("Archive",
					archiveName_) });
			}
		}
	}

	/**
	 * Returns a List<String> of archive entry names.
	 * 
	 * @return List<String> of archive entry names.
	 */
	public List<String> entries()
	{
		// This is empty when the archive was opened as a stream, because there is no zip directory
		// to list.
		List<String> list = new ArrayList<String>();

		if (zipFile_ != null)
		{
			for (Enumeration<? extends ZipEntry> it = zipFile_.entries(); it.hasMoreElements();)
			{
				ZipEntry entry = it.nextElement();
				list.add(getEntryName(entry));
			}
		}

		// Entries are only listed when the archive was opened as a zip file.

		return list;
	}

	// Strips the "Encrypt" suffix from an entry name
	private String getEntryName(ZipEntry e)
	{
		String s = e.getName();
		if (s.endsWith("Encrypt"))
		{
			return s.substring(0, s.length() - "Encrypt".length());
		}
		return s;
	}

	// Returns true if the archive has neither a volume index nor a first data
	// stream entry.
	private boolean isSingleStreamArchive()
	{
		boolean isSingleStreamArchive = false;
		// On a stream, each lookup reads forward through the entries, so these checks move the
		// stream position and fill seenEntries_.
		if (!archiveContains("volume.id"))
		{
			if (!archiveContains("data/0.dat"))
			{
				isSingleStreamArchive = true;
			}
		}

		return isSingleStreamArchive;
	}

	// Returns true if the named entry can be opened from this archive.
	private boolean archiveContains(String property)
	{
		try
		{
			getInputStream(property);
			return true;
		}
		catch (Exception ne)
		{
		}

		return false;
	}

	// Checks that content.xml can be read and starts as an XML document
	private void validate() throws CMException
	{
		try
		{
			InputStream is = getInputStream("content.xml");
			// 14 is the length of "<?xml version=", the prefix every valid content.xml must start
			// with.
			byte[] buffer = new byte[14];

			// attempt to read 14 bytes, which are then turned into a UTF-8
			// string
			int rc = 0;
			for (int i = 0; i < buffer.length; i += rc)
			{
				// read can return fewer bytes than asked for, so the loop keeps reading until the
				// buffer is full or the stream ends.
				rc = is.read(buffer, i, buffer.length - i);
				if (rc == -1)
				{
					throw new CMException("cmArchiveBad", new CMException.Parm("Archive", archiveName_));
				}
			}

			String str = new String(buffer, 0, buffer.length, "UTF-8");

			// With a wrong password the decrypted bytes do not match this prefix, so a mismatch is
			// reported as a crypto failure.
			if (!str.equals("<?xml version="))
			{
				// Content that doesn't start as XML means decryption failed.
				throw new CMException("cmImportCryptoFailed", new CMException.Parm("Archive", archiveName_));
			}

			is.close();
		}
		catch (CMException ce)
		{
			close();
			throw ce;
		}
		catch (Exception e)
		{
			close();
			throw new CMException(e, "cmArchiveBad", new CMException.Parm[] { new CMException.Parm("Archive",
				archiveName_) });
		}
	}

	private void resetStream() throws CMException
	{
		try
		{
			if (zipStream_ != null)
			{
				zipStream_.close();
			}

			// Seen names are cleared together with reopening, because they describe positions on
			// the old stream.
			seenEntries_ = new HashSet<String>();
			zipStream_ = new ZipInputStream(new FileInputStream(archiveFile_));
		}
		catch (Exception e)
		{
			throw new CMException(e, "cmArchiveBad", new CMException.Parm[] { new CMException.Parm("Archive",
				archiveName_) });
		}

		return;
	}

	// Finds the entry with the given name or with the "Encrypt" suffix.
	// Note you should never append the Encrypt postfix to entryName.
	private ZipEntry findEntry(String entryName) throws CMException
	{
		ZipEntry entry = null;

		if (zipFile_ == null)
		{
			String encryptEntryName = entryName + "Encrypt";
			// A stream can only move forward, so an entry already passed can be reached only by
			// reopening from the start.
			if (seenEntries_.contains(entryName) || seenEntries_.contains(encryptEntryName))
			{
				// The entry has already been passed in the stream, so start
				// reading the stream again from the beginning.
				resetStream();
			}

			try
			{
				// If neither name is found, the stream is left at its end and entry is null, which
				// gives cmArchiveBad below.
				while ((entry = zipStream_.getNextEntry()) != null)
				{
					String eName = entry.getName();

					// Mark the fact we have now seen this entry on this stream.
					seenEntries_.add(eName);

					if (eName.equals(entryName) || eName.equals(encryptEntryName))
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				throw new CMException(e, "cmArchiveBad", new CMException.Parm[] { new CMException.Parm("Archive",
					archiveName_) });
			}
		}
		else
		{
			// The plain name is looked up first, so it wins when both forms are present.
			entry = zipFile_.getEntry(entryName);
			if (entry == null)
			{
				entry = zipFile_.getEntry(entryName + "Encrypt");
			}
		}

		if (entry == null)
		{
			throw new CMException("cmArchiveBad", new CMException.Parm("Archive", archiveName_));
		}
		return entry;
	}

	// Note: the entry passed in is assumed to perhaps have an additional
	// trailing "Encrypt" name.
	private InputStream getInputStream(ZipEntry entry) throws CMException
	{
		boolean isEncrypted = false;

		if (entry.getName().endsWith("Encrypt"))
		{
			isEncrypted = true;
		}

		InputStream stream = null;

		try
		{
			// Start with the base stream and add the decryption later if
			// needed.
			if (zipFile_ != null)
			{
				stream = zipFile_.getInputStream(entry);
			}
			else
			{
				// Sequential zip input stream; closing the entry stream must
				// not close the underlying zip stream.
				stream = new FilterInputStream(zipStream_)
				{
					public void close()
					{
					}
				};
			}

			if (isEncrypted)
			{
				if (archivePassword_ != null)
				{
					if (cipherSession_ == null)
					{
						// One cipher session is created lazily from the password and reused for
						// every encrypted entry.
						cipherSession_ = CMServlet.CAMFactory_.createDeploymentCipherStreamSession(archivePassword_);
					}
					stream = cipherSession_.createDecryptingInputStream(stream);
					stream = new BufferedInputStream(stream);
				}
				else
				{
					throw new CMException("cmArchiveEncrypted", new CMException.Parm("Archive", archiveName_));
				}
			}
		}
		catch (CAMCryptoException ce)
		{
			throw new CMException(ce, "cmImportCryptoFailed", new CMException.Parm[] { new CMException.Parm("Archive",
				archiveName_) });
		}
		catch (CMException ce)
		{
			throw ce;
		}
		catch (Exception e)
		{
			throw new CMException(e, "cmArchiveBad", new CMException.Parm[] { new CMException.Parm("Archive",
				archiveName_) });
		}

		return stream;
	}

	/**
	 * Returns an input stream for the named entry, decrypting it if the
	 * archive holds it with the "Encrypt" suffix. Never append the Encrypt
	 * postfix to entryName.
	 */
	public InputStream getInputStream(final String entryName) throws CMException
	{
		return getInputStream(findEntry(entryName));
	}

	/*
	 * Close any open archive streams.
	 */
	public void close()
	{
		try
		{
			if (zipFile_ != null)
			{
				zipFile_.close();
				zipFile_ = null;
			}

			if (zipStream_ != null)
			{
				zipStream_.close();
				zipStream_ = null;
			}
		}
		catch (Exception e)
		{
			CMException ce = new CMException(e, "cmArchiveBad", new CMException.Parm[] { new CMException.Parm("Archive",
				archiveName_) });
			CMIndications.logException(ce);
		}
	}

	/*
	 * Writes the decrypted archive entries to the decryptedArchive folder when
	 * debugging is enabled.
	 */

	public void dump()
	{
		if (debug_ == false)
		{
			return;
		}
		
		if (zipFile_ == null && zipStream_ == null)
		{
			return;
		}

		try
		{
			File deploymentFolder = Deployment.getDeploymentFolder();
			decryptDir_ = new File(deploymentFolder, decryptedArchiveDir_);
			decryptDir_.mkdir();

			if (zipFile_ != null)
			{
				// Zip File object based approach
				for (Enumeration<? extends ZipEntry> it = zipFile_.entries(); it.hasMoreElements();)
				{
					ZipEntry entry = it.nextElement();
					if (entry.isDirectory())
					{
						File newDir = new File(decryptDir_, entry.getName());
						// Directory entries that resolve outside decryptDir_ (for example names
						// containing "..") are not created.
						if (isInsideDecryptDir(newDir))
						{
							newDir.mkdirs();
						}
					}
					else
					{
						InputStream is = getInputStream(entry);
						dumpEntry(is, entry.getName());
						is.close();
					}
				}
			}
			else
			{
				// Zip input stream based approach
				resetStream();
				ZipEntry entry;
				// getInputStream(entry) reads from the current stream position, which is the entry
				// just returned.
				while ((entry = zipStream_.getNextEntry()) != null)
				{
					InputStream is = getInputStream(entry);
					dumpEntry(is, entry.getName());
					zipStream_.closeEntry();
				}

				// The stream is reset at the end so later lookups start from the beginning.
				resetStream();
			}
		}
		catch (Exception ne)
		{
		}
	}

	private void dumpEntry(InputStream istream, String entryName)
	{
		try
		{
			// Strip encrypted part of the name
			if (entryName.endsWith("Encrypt"))
			{
				int len = entryName.length() - "Encrypt".length();
				entryName = entryName.substring(0, len);
			}

			File archiveFile = new File(decryptDir_, entryName);
			// Entries whose canonical path falls outside decryptDir_ are skipped, so no file is
			// written elsewhere.
			if (!isInsideDecryptDir(archiveFile))
			{
				return;
			}
			File parent = archiveFile.getParentFile();

			if (parent != null && !parent.exists())
				parent.mkdirs();

			if (archiveFile.exists())
			{
				archiveFile.delete();
			}

			archiveFile.createNewFile();
			FileOutputStream outStream = new FileOutputStream(archiveFile);

			int numBytes;
			byte[] buffer = new byte[8096];
			while ((numBytes = istream.read(buffer)) >= 0)
			{
				outStream.write(buffer, 0, numBytes);
			}

			outStream.close();
		}
		catch (Exception fnf)
		{
		}
	}

	// Returns true if the given file lies within the decryptedArchive folder.
	private boolean isInsideDecryptDir(File f) throws IOException
	{
		String base = decryptDir_.getCanonicalPath();
		String path = f.getCanonicalPath();
		// The separator is added so that a sibling folder such as "decryptedArchive2" is not
		// counted as inside.
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	/**
	 * Get the archive name
	 * 
	 * @return archive name
	 */
	public String getName()
	{
		return archiveName_;
	}
}
