package com.norbevia.cm.deployment;

import com.norbevia.cm.deployment.exportTree.ExportEntry;
import com.norbevia.cm.deployment.exportTree.HomeFolderExportTree;
import com.norbevia.cm.server.CMException;
import com.norbevia.cmutils.collections.TraverseOrder;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Class for serializing the contents of a home folder export reference tree.
 *
 * The purpose of this class is to create a file containing the traversal IDs of all home folders that might be included in a relationship as the result of
 * an import.
 *
 */
public class HomeFolderIndexWriter
{

	public static final String INDEX_NAME = "homeFolders.idx";
	private final HomeFolderExportTree referenceTree;

	public HomeFolderIndexWriter(HomeFolderExportTree tree)
	{
		referenceTree = tree;
	}

	/**
	 * Write out a new index file using the current reference tree to determine which nodes need to flagged in the archive.
	 *
	 * @param archive
	 *     The deployment archive to write to
	 *
	 * @throws CMException
	 *     Thrown if anything goes wrong during creation of the index
	 */
	public void writeTo(DeploymentExportArchive archive) throws CMException
	{
		Writer wrt = null;
		try
		{
			wrt = openIndexForWriting(archive);
			writeTo(wrt);
		}
		catch (Exception e)
		{
			throw new CMException(e, "cmBadOutputFile", new CMException.Parm[]{new CMException.Parm("Filename", INDEX_NAME)});
		}
		finally
		{
			CMStreamUtils.quietClose(wrt);
		}
	}

	/**
	 * Writes the index to the passed writer.
	 */
	void writeTo(Writer writer) throws IOException
	{
		// Entries in post-order; the order only affects line order, since each line is
		// independent.
		for (ExportEntry entry : referenceTree.entries(TraverseOrder.postorder, null))
		{
			if (isDeployedReferenceEntry(entry))
			{
				writeEntry(writer, (HomeFolderExportTree.DocumentExportEntry) entry);
			}
		}
	}

	private void writeEntry(Writer wrt, HomeFolderExportTree.DocumentExportEntry refentry) throws IOException
	{
		StringBuilder buf = new StringBuilder(128);

		buf.append(refentry.getDocumentId());

		// Walks up to the root, whose ID is 0 and is not written; e.g. document 9 under folder 4
		// gives "docId 9 4".
		for (ExportEntry entry = refentry; entry.getID() != 0; entry = entry.getParent())
		{
			buf.append(" ");
			buf.append(entry.getID());
		}
		buf.append('\n');

		wrt.write(buf.toString());
	}

	private boolean isDeployedReferenceEntry(ExportEntry entry)
	{
		// An ID of -1 marks an entry that is not deployed, so it gets no line.
		return entry.getID() != -1 && entry instanceof HomeFolderExportTree.DocumentExportEntry;
	}

	private Writer openIndexForWriting(DeploymentExportArchive archive) throws CMException
	{
		// Written at the archive root under INDEX_NAME, the name HomeFolderIndex reads back.
		OutputStream os = archive.openStream("", INDEX_NAME, true);
		return new OutputStreamWriter(os, StandardCharsets.US_ASCII);
	}
}
