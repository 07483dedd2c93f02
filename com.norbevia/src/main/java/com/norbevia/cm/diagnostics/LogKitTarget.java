/*
 * Sends report lines to a LogKit logger whose target is a dated file that rotates by day count and
 * keeps a capped number of files. The constructors set the logger to INFO, build the file and
 * rotation strategies, and install the header-and-footer file target on the logger. print logs
 * each line at INFO, and close detaches the target before closing it.
 */
package com.norbevia.cm.diagnostics;

import com.ibm.bi.cognos.shaded.org.apache.log.Hierarchy;
import com.ibm.bi.cognos.shaded.org.apache.log.LogTarget;
import com.ibm.bi.cognos.shaded.org.apache.log.Logger;
import com.ibm.bi.cognos.shaded.org.apache.log.Priority;
import com.ibm.bi.cognos.shaded.org.apache.log.format.PatternFormatter;
import com.ibm.bi.cognos.shaded.org.apache.log.output.io.rotate.RotateStrategy;
import com.ibm.bi.cognos.shaded.org.apache.log.output.io.rotate.RotateStrategyByTime;

import java.io.File;
import java.io.IOException;

public class LogKitTarget extends AbstractReportTarget
{
	
	public static final String CM_LOGGER_CATEGORY = "com.norbevia.cm";
	
	//the logger
	private Logger logger;
	private int daysPerFile;
	
	//file-based specific members
	private CappedDatedFileStrategy strategy;
	private HeaderFooterRotatingFileTarget loggerTarget;
	
	private class NeverRotateStrategy implements RotateStrategy 
	{
		public boolean isRotationNeeded(String data, File file){
			return false;
		}

		public void reset() {
			return;
		}
	}
	
	public LogKitTarget(String name, File logsDir, String fileName, String fileExtension, int maxFiles, int daysPerFile, String header, String footer) 
		throws IOException 
	{
		// The logger category is "com.norbevia.cm." followed by name.
		this(Hierarchy.getDefaultHierarchy().getLoggerFor(CM_LOGGER_CATEGORY+"."+name), logsDir, fileName, fileExtension, maxFiles, daysPerFile, header, footer);
	}

	public LogKitTarget(Logger logger, File logsDir, String fileName, String fileExtension, int maxFiles, int daysPerFile, String header, String footer) 
		throws IOException 
	{
		this.logger = logger;
		logger.setPriority(Priority.INFO);
		this.daysPerFile = daysPerFile;
		setupLogTarget(logsDir, fileName, fileExtension, maxFiles, header, footer);
	}
	
	private void setupLogTarget(File directory, String fileName, String fileExtension, int maxFiles, String header, String footer) throws IOException
	{
		this.strategy = new CappedDatedFileStrategy(directory, fileName, fileExtension, maxFiles);
		RotateStrategy rotateStrategy ;
		// A daysPerFile of zero or below never rotates, so all output stays in the file opened at
		// construction. Otherwise one day gives a period of 86,400,000 ms.
		if (daysPerFile <= 0) 
			rotateStrategy = new NeverRotateStrategy();			
		else
			rotateStrategy = new RotateStrategyByTime(86400L*1000*daysPerFile);
		// The pattern holds only the message, so lines reach the file as print received them, with
		// no level or time added.
		loggerTarget = new HeaderFooterRotatingFileTarget(new PatternFormatter("%{message}"), rotateStrategy, strategy, header, footer);
		logger.setLogTargets(new LogTarget[] {loggerTarget});
	}

	public void print(String msg)
	{
		logger.info(msg);
	}
	
	public void close()
	{
		// Removing the targets first stops new messages from reaching the file while the footer is
		// written and the file closes.
		logger.unsetLogTargets();
		loggerTarget.close();
	}
	
	public String getName()
	{ 
		return getFileName();
	}
	
	//getters
	public String getFileName()
	{
		return strategy.getPrefix();
	}

	public int getMaxFiles()
	{
		return strategy.getMaxFiles();
	}

	public int getDaysPerFile()
	{
		return daysPerFile;
	}

}
