package com.norbevia.cm.deployment;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.DeploymentCipherStreamSession;
import com.norbevia.cm.request.Deployment;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.util.MultiVolumeZipOutputStream;
import com.norbevia.cmutils.tempcache.CMTempFileFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

/**
 * This class manages the creation of a deployment archive for export.
 * It implements the creation of a zip file with multi-volume support.
 */
public class DeploymentExportArchive
{
	private static final boolean debugIgnorePassword_ = false;

	private String archiveName_;

	private File archiveFile_;

	private DeploymentCipherStreamSession cipherSession_;

	private boolean deletingArchive_;

	private MultiVolumeZipOutputStream zipStream_;

	private LinkedList<Entry> entries_;
	private Entry zipEntry_;

	/**
	 * stream_ holds an OutputStream or, after openXMLStream, the PrintWriter wrapping it; null
	 * means the caller has closed it.
	 */
	static class Entry
	{
		String name_;
		File tempFile_;
		String folder;
		boolean compress_;
		Object stream_;
	};

	/**
	 * Create a deployment archive of the given name.
	 * The overwrite flag indicates whether we should overwrite an existing file.
	 * The password is used to encrypt the archive.
	 * If no password is supplied, then the archive is not encrypted.
	 * @param name The name of the archive to be created
	 * @param password The password to be used, or null if no password is required.
	 * @param overwrite Whether we have permission to overwrite an existing file.
	 * @throws CMException If any failures occur
	 */
	public DeploymentExportArchive(String name, byte[] password, boolean overwrite)
			throws CMException
	{
		archiveName_ = name;
		entries_ = new LinkedList<Entry>();

		File deploymentFolder = Deployment.getDeploymentFolder();
		// Only the first volume's file is checked or created here; overwrite deletes every volume.
		archiveFile_ = new File(deploymentFolder,archiveName_+".zip");
		if (archiveFile_.exists())
		{
			if (overwrite)
			{
				try
				{
					if (!MultiVolumeZipOutputStream.deleteAllVolumes(archiveFile_))
					{
						throw new CMException("cmArchiveOverwriteError",
							new CMException.Parm("Archive", archiveName_));
					}
				}
				catch(SecurityException ex)
				{
					throw new CMException(ex, "cmArchiveOverwriteError", 
						new CMException.Parm[] { new CMException.Parm("Archive", archiveName_) });
				}
			}
			else
			{
				throw new CMException("cmArchiveExists",
					new CMException.Parm("Archive", archiveName_));
			}
		}
		else
		{
			try
			{
				archiveFile_.createNewFile();
			}
			catch(IOException ex)
			{
				throw new CMException(ex, "cmArchiveCreateError", 
					new CMException.Parm[] { new CMException.Parm("Archive", archiveName_) });
			}
		}
		if (password != null)
		{
			try
			{
				cipherSession_ = CMServlet.CAMFactory_.createDeploymentCipherStreamSession(password);
			}
			catch(CAMCryptoException e)
			{			
				throw new CMException(e, "cmArchiveCreateError", 
					new CMException.Parm[] { new CMException.Parm("Archive", archiveName_) });
			}
		}
		try 
		{
			zipStream_ = new MultiVolumeZipOutputStream(archiveFile_);
			// vol_size should be between 1 and 2047 MB
			long vol_size = AdvancedSettings.DEPLOYMENTVOLUMESIZE;
			// Out-of-range settings fall back to the maximum; 2047 MB is 2,146,435,072 bytes,
			// below Integer.MAX_VALUE.
			if (vol_size < 1 || vol_size > 2047)
				vol_size = 2047;

			zipStream_.setVolumeSize(vol_size * 1024 * 1024);
		}
		catch(Exception e)
		{
			throw new CMException(e, "cmArchiveCreateError",
				new CMException.Parm[] { new CMException.Parm("Archive",archiveName_) });
		}
	}

	/**
	 * Open an XML stream for the given archive entry name.
	 * The XML stream supplies a PrintWriter to which then can be written.
	 * @param name The name of the archive entry
	 * @param hasData
	 *            indicates whether there is specific archive data
	 * @return A Print Writer to which XML can be written.
	 * @throws CMException In any failures occur.
	 */
	public PrintWriter openXMLStream(String name, boolean hasData) throws CMException
	{
		// An XML entry with data always goes to a temp file, leaving the zip stream free for its
		// data entries.
		Entry entry = openEntry(name,"",true, hasData);
		OutputStream os = (OutputStream)entry.stream_;
		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(new OutputStreamWriter(os,"UTF-8"));
			//write out the XML header to indicate Unicode
			writer.write("<?xml version='1.0' encoding='UTF-8'?>\r\n");
			entry.stream_ = writer;
			return writer;
		}
		catch(IOException e)
		{
			try { os.close(); } catch(IOException ee) { /* ignore */ }
			throw new CMException(e, "cmExportDataWriteFail");
		}
	}

	public OutputStream openDataStream(String name, boolean compress)
			throws CMException
	{
		Entry entry = openEntry(name, "data/", compress, false);
		return (OutputStream) entry.stream_;
	}

	public OutputStream openStream(String path, String name, boolean compress)
		throws CMException
	{
		Entry entry = openEntry(name, path, compress, false);
		return (OutputStream) entry.stream_;
	}

	/**
	 * Close the deployment archive.
	 * Any streams still open will be forcibly closed.
	 * This method will take care of any data which must be saved into temporary files and zip and write the zip entry. 
	 * @throws CMException If any failures occur.
	 */
	public void close() throws CMException
	{
		if ( zipStream_ == null)
			return;

		try
		{
			if (zipEntry_ != null)
				closeEntryStream(zipEntry_);

			// Closing an entry removes it from entries_ through closeEntry; the loop relies on
			// that to make progress.
			while (entries_.size() != 0)
			{
				Entry en = entries_.getFirst();
				if (en.stream_ != null)
				{
					closeEntryStream(en);
					//the temp file will be cleared when the stream is closed
				}
			}
			entries_ = null;

			zipStream_.close();
			zipStream_ = null;
			return;
		}
		catch (IOException ex)
		{
			throw new CMException(ex, "cmExportDataWriteFail");
		}
	}

	/**
	 * Execution failed, cancel all operations and delete the archive.
	 * This method will not throw an exception, it will simply close and delete what it can.
	 */
	public void delete()
	{
		// Set first so temp files still pending are deleted rather than copied into the archive
		// being discarded.
		deletingArchive_ = true;

		if (entries_ != null)
		{
			zipEntry_ = null;
			while (entries_.size() != 0)
			{
				Entry en = entries_.getFirst();
				if (en.stream_ != null)
				{
					try { closeEntryStream(en); } catch (IOException e) { /* ignore */ }
				}
				if (en.tempFile_ != null)
				{
					en.tempFile_.delete();
				}
				// Removed here too, as a close or copy that failed leaves the entry in the list.
				entries_.remove(en);
			}
			entries_ = null;
		}
		if(zipStream_ != null)
		{
			try
			{
				zipStream_.close();
			}
			catch (Exception e)
			{
				//quietly eat the exception in this case
			}
			MultiVolumeZipOutputStream.deleteAllVolumes(archiveFile_);
			zipStream_ = null;
		}
	}

	private Entry openEntry(String name, String folder, boolean compress, boolean temp)
			throws CMException
	{
		Entry entry = new Entry();
		entry.name_ = name;
		entry.compress_ = compress;
		entry.folder = folder;
		OutputStream os = null;
		try
		{
			// The direct path is taken only when no entry owns the zip stream and no temp file was
			// requested.
			if (zipEntry_ == null && !temp)
			{
				addZipEntry(entry);
				os = new ExportStream(zipStream_, entry);
				if (cipherSession_ != null)
				{
					os = cipherSession_.createEncryptingOutputStream(os);
				}
			}
			else
			{
				// Write to a temporary file (another entry is active or a temporary entry was requested)
				os = createTempStream(entry);
			}
		}
		catch (Exception e)
		{
			if (os != null)
			{
				try { os.close(); } catch(Exception ee) { /* Ignore this exception */ }
			}
			throw new CMException(e, "cmExportDataWriteFail");
		}
		entry.stream_ = os;
		// Newest first, so close() and delete() handle the most recently opened entry first.
		entries_.addFirst(entry);
		return entry;
	}

	private OutputStream createTempStream(Entry entry) throws IOException,
			CAMCryptoException
	{
		OutputStream os = null;
		boolean failed = true;
		try
		{
			entry.tempFile_ = File.createTempFile("cmexp_", null,
					CMServlet.getTempFileDir());

			if (cipherSession_ != null)
			{
				// Encrypted data is written straight to the temp file.
				os = new FileOutputStream(entry.tempFile_);
				// Buffered underneath the cipher so encrypted output reaches the file in 32 KB
				// writes.
				os = new BufferedOutputStream(os, 32 * 1024);
				os = cipherSession_.createEncryptingOutputStream(os);
			}
			else
			{
				// We're not encrypting.
				CMTempFileFactory tempFileFactory = CMTempFileFactory
						.getInstance();
				os = tempFileFactory.getOutputStream(entry.tempFile_);
			}
			os = new ExportStream(os, entry);
			failed = false;
		}
		finally
		{
			if (failed)
			{
				if (os != null)
				{
					try { os.close(); } catch(Exception ee) { /* ignore */ }
				}
				if (entry.tempFile_ != null)
				{
					entry.tempFile_.delete();
					entry.tempFile_ = null;
				}
			}
		}
		return os;
	}

	private void addZipEntry(Entry entry) throws IOException
	{
		String name = entry.folder + entry.name_;
		if (cipherSession_ != null)
		{
			// Encrypted entries get an "Encrypt" suffix and are stored uncompressed, since
			// ciphertext does not compress.
			name += "Encrypt";
		}
		ZipEntry ze = new ZipEntry(name);
		if(entry.compress_ && cipherSession_ == null)
		{
			zipStream_.setLevel(Deflater.DEFAULT_COMPRESSION);
		}
		else
		{
			zipStream_.setLevel(Deflater.NO_COMPRESSION);
		}
		zipStream_.putNextEntry(ze);
		zipEntry_ = entry;
	}

	private void closeEntryStream(Entry entry) throws IOException
	{
		if (entry.stream_ != null)
		{
			if (entry.stream_ instanceof OutputStream)
			{
				((OutputStream) entry.stream_).close();
			}
			else
			{
				((PrintWriter) entry.stream_).close();
			}
		}
	}

	/**
	 * Forwards array writes without FilterOutputStream's per-byte loop, and runs entry bookkeeping
	 * on close.
	 */
	class ExportStream extends FilterOutputStream
	{
		Entry entry_;

		ExportStream(OutputStream out, Entry entry)
		{
			super(out);
			entry_ = entry;
		}

		@Override
		public void write(byte b[], int off, int len) throws IOException
		{
			out.write(b,off,len);
		}
		@Override
		public void write(byte b[]) throws IOException
		{
			out.write(b);
		}
		@Override
		public void close() throws IOException
		{
			// For a direct entry the zip stream is left open, because it is shared by later
			// entries; only the temp file stream is closed.
			if (entry_.tempFile_ != null)
			{
				super.close();
			}
			closeEntry(entry_);
		}
	}

	private void closeEntry(Entry entry) throws IOException
	{
		entry.stream_ = null;
		if (entry == zipEntry_)
		{
			zipStream_.closeEntry();
			entries_.remove(entry);
			zipEntry_ = null;
		}
		// Once the zip stream is free, every closed temp entry is copied in now, each in turn.
		if (zipEntry_ == null)
		{
			//check if any temp files are ready
			ListIterator<Entry> it = entries_.listIterator(0);
			while (it.hasNext())
			{
				Entry ent = it.next();
				if (ent.stream_ == null)
				{
					zipTempFile(ent);
					it.remove();
				}
			}
		}
	}

	private void zipTempFile(Entry entry) throws IOException
	{
		if (entry.tempFile_ != null)
		{
			InputStream is = null;
			try
			{
				if (!deletingArchive_)
				{
					if (cipherSession_ != null)
					{
						is = new FileInputStream(entry.tempFile_);
					}
					else
					{
						// We're not using encryption.
						CMTempFileFactory tempFileFactory = CMTempFileFactory
								.getInstance();
						is = tempFileFactory.getInputStream(entry.tempFile_);
					}
					addZipEntry(entry);
					byte[] buffer = new byte[32 * 1024];
					int numRead;
					while ((numRead = is.read(buffer, 0, buffer.length)) >= 0)
					{
						if (numRead != 0) // ignore the side case that 0 bytes were read
						{
							zipStream_.write(buffer, 0, numRead);
						}
					}
					zipStream_.closeEntry();
				}
			}
			finally
			{
				// Reset even on failure so later entries are not blocked; the temp file is deleted
				// whether or not it was copied.
				zipEntry_ = null;
				if (is != null)
				{
					is.close();
				}
				entry.tempFile_.delete();
				entry.tempFile_ = null;
			}
		}
	}
}
