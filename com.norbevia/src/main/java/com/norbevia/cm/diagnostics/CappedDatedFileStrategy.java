/*
 * Names dated log files for a rotating file target and caps how many are kept. When maxFiles is
 * positive, each nextFile call first deletes the oldest files that match the name pattern. It then
 * returns a file in the directory named prefix, underscore, the current date as yyyy-MM-dd, and
 * the extension. getDate supplies that date, and getExistingFileNames is static so its name filter
 * can be used without an instance.
 */
package com.norbevia.cm.diagnostics;

import com.ibm.bi.cognos.shaded.org.apache.log.output.io.rotate.FileStrategy;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CappedDatedFileStrategy implements FileStrategy
{
	private static final String FORMAT_STRING = "yyyy-MM-dd";

	public static final SimpleDateFormat FORMAT = new SimpleDateFormat(FORMAT_STRING);

	public static final String DATE_SEP = "_";

	private String prefix;
	private String extension;
	private File directory;
	private int maxFiles;
	
	public CappedDatedFileStrategy(File directory, String prefix, String extension, int maxFiles)
	{
		this.directory = directory;
		this.prefix = prefix;
		this.extension = extension;
		this.maxFiles = maxFiles;
	}
	
	public File nextFile() 
	{
		// A maxFiles of zero or below turns deletion off, so files build up without limit.
		if (maxFiles > 0)
			deleteOldFiles();
			
		StringBuffer buffer = new StringBuffer();
		buffer.append(prefix).append(DATE_SEP).append(FORMAT.format(getDate())).append(extension);

		return new File(directory, buffer.toString());
	}
	
	/**
	 * Delete older files from the rotation scheme.
	 */
	private void deleteOldFiles()
	{
		String[] existingFiles = getExistingFileNames(directory, prefix, extension);
		if (existingFiles == null)
			return;
		// Every match has the same fixed-width date in the same place, so sorting by name orders
		// the files by date. With maxFiles 7 and 9 matches, the two oldest are deleted. With
		// exactly 7 matches the count is zero and nothing is deleted.
		if (existingFiles.length >= maxFiles) 
		{
			Arrays.sort(existingFiles);
			int needToDelete = existingFiles.length - maxFiles;
			for (int i = 0; i < needToDelete; i++)
			{
				File toDelete = new File(directory, existingFiles[i]);
				toDelete.delete();
			}				
		}
	}

	public static String[] getExistingFileNames(File directory, final String prefix, final String extension)
	{
		// list returns null if the directory is missing or unreadable, and deleteOldFiles then
		// skips deletion.
		String[] results = directory.list(new FilenameFilter() {
			public boolean accept(File dir, String name) 
			{
				// The length test rejects other names that share the prefix and extension. With
				// prefix cmMetrics and extension .log, only 24-character names (9 + 1 + 4 + 10)
				// pass.
				if (name.startsWith(prefix) 
						&& name.endsWith(extension) 
						&& name.length() == prefix.length()+DATE_SEP.length()+extension.length()+FORMAT_STRING.length())
					return true;
				else 
					return false;
			}
		});
		
		return results;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getExtension()
	{
		return extension;
	}

	public int getMaxFiles() 
	{
		return maxFiles;
	}
	
	/// method to hook for unit testing date-based rotation algorithms
	protected Date getDate()
	{
		return new Date();
	}

}
