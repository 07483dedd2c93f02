package com.norbevia.cm.server.testing;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

public class CMRegressionRunner extends Thread {

	private static final String PROPSFILE_KEY = "com.norbevia.cm.server.CMRegressionRunner.propsFile";

	static {
		// This runs once, when the class loads, so the file's properties are in place before
		// millisToWaitForCAM and run() read system properties.
		String propsFileStr = System.getProperty(PROPSFILE_KEY);
		if (propsFileStr != null) {
			loadPropertiesFile(propsFileStr);
		}
	}

	private static void loadPropertiesFile(String propsFileStr) {
		try {
			File propsFile = new File(propsFileStr);
			// Set the system properties and let override system properties that were set. 
			FileInputStream fileIn = new FileInputStream(propsFile);
			Properties sysProps = System.getProperties();
			// Keys in the file replace system properties already set, including ones given on the
			// command line.
			sysProps.load(fileIn);
			fileIn.close();
			// Last but of little importance, print to stderr that this happened.
			System.err.println("CMRegressionRunner loaded properties from "+propsFileStr);
		} catch (Exception e) {
			// Convert all exceptions to run time exceptions.  If there is a problem, then we must fail the process
			throw new RuntimeException(e);
		}
	}

	public CMRegressionRunner() {
		super("CM Regression Test Suite Thread");
	}

	private static final String REGRESSION_HOME_PROP_NAME = "com.norbevia.cm.regressionHome";
	private static final String REGRESSION_OUTPUT_DIR_PROP_NAME = "com.norbevia.cm.regressionOutputDir";

	/** Length of time to wait in milliseconds before running the test suite. */
	private static final int millisToWaitForCAM = getMillisToWaitForCAM();

	/**
	 * This is a static initializer, so a value that is not a number makes class loading fail with
	 * an error.
	 */
	private static Integer getMillisToWaitForCAM() {
		return Integer.valueOf(
				System.getProperty("com.norbevia.cm.server.regression.CMRegressionRunner.millisToWaitForCAM", 
				"90000"));
	}

	public void run() {
		try {
			// An interrupt cuts the wait short and the suite starts at once.
			sleep(millisToWaitForCAM);
		} catch (InterruptedException e1) {
			// Do nothing.
		}
		String regressionHome = System.getProperty(REGRESSION_HOME_PROP_NAME);
		String outputDirPathName = getOutputDirPathName(regressionHome);
		File outputDirPath = new File(outputDirPathName);
		cleanOutputDir(outputDirPath);
		// The output directory must be cleaned or created before the arguments are built and the
		// suite runs.
		String[] args = createArgumentsArray(regressionHome, outputDirPath.getPath());
		try {
			Class<?> cmtClass = Class.forName("com.norbevia.cm.cmt1.CMBatchTestMain");
			Method mainMethod = cmtClass.getMethod("main", args.getClass());
			// A null receiver is passed because main is static. Errors thrown inside main reach
			// the catch wrapped in InvocationTargetException, so the real error is the cause.
			mainMethod.invoke(null, new Object[] { args });
		}
		catch (Exception ex) {
		    System.err.println("CM Regression Mode FAILED");
		    System.err.println("Exception Class: " + ex.getClass().getName());
		    System.err.println("Exception Message: " + ex.getMessage());
		    System.err.println("Stack Trace:");
		    ex.printStackTrace();
		    if (null != ex.getCause()) {
		        System.err.println("Root Exception: " + ex.getCause().getClass().getName());
	            System.err.println("Root Message: " + ex.getCause().getMessage());
	            System.err.println("Root Stack Trace:");
	            ex.getCause().printStackTrace();
		    }
		    System.exit(1);
		}
		System.exit(0);
	}

	private String getOutputDirPathName(String regressionHome) {
		String outputDirPathName = System.getProperty(REGRESSION_OUTPUT_DIR_PROP_NAME);
		if (outputDirPathName == null) {
			// If a directory path was not provided from the command line, append _output to the regression home directory.
			outputDirPathName = regressionHome+"_output";
		}
		return outputDirPathName;
	}

	private String[] createArgumentsArray(String regressionHome, String outputDirPath) {
		// TODO make the level programmatically adjustable.
		String cmtPropertiesFile = System.getProperty("cmt.propertiesFilename", "cmt.properties");
		// The properties path is always resolved under the regression home, e.g. home "/r" gives
		// "/r/cmt.properties".
		String args [] = {"-r", regressionHome,
				"--props", regressionHome+"/"+cmtPropertiesFile,
				"--outputDir", outputDirPath,
				"--level", "warn"
		};
		return args;
	}

	private void cleanOutputDir(File path) {
		// If the file does not exist, just create a directory.
		if (path.exists()) {
			cleanExistingOutputDir(path);
		}
		else {
			path.mkdirs();
		}
	}

	private void cleanExistingOutputDir(File path) {
		// If the output path is a directory, just delete all the files in the directory.
		if (path.isDirectory()) {
			deleteOutputDirContents(path);
		}
		else {
			// If the output path is a file, delete that file and create a directory of the same name.
			replaceFileNamedAsOutputDir(path);
		}
	}

	private void deleteOutputDirContents(File path) {
		// Delete all of the contents of the decided on directory
		File[] children = path.listFiles();
		// listFiles returns null if the directory cannot be read, and the loop then throws
		// NullPointerException.
		for (int i = 0; i<children.length; i++) {
			recursivelyDeletePath(children[i]);
		}
	}

	private void recursivelyDeletePath(File path) {
		// Remove paths recursively.
		// The path might not be a directory, then this inner call is skipped. 
		if (path.isDirectory()) {
			File [] children = path.listFiles();
			for (int i=0; i<children.length; i++) {
				recursivelyDeletePath(children[i]);
			}
		}
		// Delete the file or the directory at this path.  
		path.delete();
	}

	private void replaceFileNamedAsOutputDir(File path) {
		// Delete the file that has the same name as the decided on output directory.
		path.delete();
		// Create a directory with the same name as the file that was just deleted.
		path.mkdir();
	}

}
