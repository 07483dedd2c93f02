/*
 * Creates temporary files and named subdirectories under one directory with a fixed prefix, and
 * owns at most one diagnostic GzipInputStreamTestThread. setupDiagnostics and tearDownDiagnostics
 * are synchronized, so a new thread replaces a running one only after the running one is shut
 * down.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.multipart.diagnostics.GzipInputStreamTestThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class CMTempFileFactory
{

  public final static String CM_ERRORS_DIR = "cm_errors";

  private String prefix;
  private String suffix;
  private File directory;
  private GzipInputStreamTestThread testThread;
  


  public CMTempFileFactory(String prefix, File dir)
  {
    super();
    this.prefix = prefix;
    this.suffix = null;
    this.directory = dir;
  }

  public File createTempFile()
      throws IOException
  {
    // A null suffix makes File.createTempFile use ".tmp".
    return File.createTempFile(this.prefix, this.suffix, this.directory);
  }

  public File createTempDirectory(String name)
  {
    File dir = new File(this.directory, name);
    // The mkdir result is ignored, so an already existing directory is returned as is.
    dir.mkdir();
    return dir;
  }

  /**
   * Create a directory, set up a log file, start the GzipInputStreamTest thread
   */
  public synchronized void setupDiagnostics()
  {
    File cmErrorsDir = createTempDirectory(CM_ERRORS_DIR);

    if (testThread != null)
      testThread.shutdown();

    testThread = new GzipInputStreamTestThread();
    File log;
    try
    {
      log = File.createTempFile("CMGZ-test-", ".log", cmErrorsDir);

      PrintStream logStream = new PrintStream(new FileOutputStream(log));
      testThread.setLog(logStream);
      testThread.setErrorsDirectory(cmErrorsDir);
      testThread.setTrace(true);
    }
    catch (IOException e)
    {
      // On failure the thread still starts, but without the log, errors directory and trace
      // settings.
      e.printStackTrace();
    }
    testThread.enqueue(testThread.getStockGzipData());
    testThread.start();
  }

  public GzipInputStreamTestThread getTestThread()
  {
    return testThread;
  }

  /**
   * Shutdown GzipInputStreamTest thread
   */
  public synchronized void tearDownDiagnostics()
  {
    if (testThread != null)
    {
      testThread.shutdown();
      testThread = null;
    }
  }

}
