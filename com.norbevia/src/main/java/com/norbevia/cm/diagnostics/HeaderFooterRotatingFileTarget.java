/*
 * A LogKit file target that writes a header at the start of each file and a footer at its end, and
 * switches files when the rotate strategy asks. The rotate strategy is checked before each write.
 * Rotating closes the current file, which writes the footer, then opens the next file from the
 * file strategy and writes the header.
 */
package com.norbevia.cm.diagnostics;

import com.ibm.bi.cognos.shaded.org.apache.log.format.Formatter;
import com.ibm.bi.cognos.shaded.org.apache.log.output.io.FileTarget;
import com.ibm.bi.cognos.shaded.org.apache.log.output.io.rotate.FileStrategy;
import com.ibm.bi.cognos.shaded.org.apache.log.output.io.rotate.RotateStrategy;

import java.io.File;
import java.io.IOException;

public class HeaderFooterRotatingFileTarget extends FileTarget 
{
	
	private RotateStrategy rotateStrategy;
	private FileStrategy fileStrategy;
	
	private String header;
	private String footer;
	
	public HeaderFooterRotatingFileTarget(Formatter formatter, RotateStrategy rotateStrategy, FileStrategy fileStrategy, String header, String footer) throws IOException 
	{
		super(null, false, formatter);
		this.rotateStrategy = rotateStrategy;
		this.fileStrategy = fileStrategy;
		this.header = header;
		this.footer = footer;
		 
		openNewFile();
		writeHeader();
	}
	
	private void writeHeader(){
		if(header != null){
			// Header and footer go through the superclass write, so they never trigger the
			// rotation check themselves.
			super.write(header);
		}
	}
	
	private void writeFooter(){
		if (footer != null){
			super.write(footer);
		}
	}
	
	private void openNewFile() throws IOException
	{
		File newFile = fileStrategy.nextFile();
		setFile(newFile, false);
		openFile();
	}

	protected void rotate() throws IOException 
	{
		close();
		openNewFile();
		writeHeader();
	}

	protected synchronized void write(String data) 
	{
		if (rotateStrategy.isRotationNeeded(data, getFile())) 
		{
			try 
			{
				rotate();
				rotateStrategy.reset();
			} 
			catch (IOException e) 
			{
				// If rotation fails, the error is reported and the data is still written.
				getErrorHandler().error("Unable to rotate file", e, null);
			}
		}
		super.write(data);
	}

	public synchronized void close() {
		writeFooter();
		super.close();
		
	}
}
