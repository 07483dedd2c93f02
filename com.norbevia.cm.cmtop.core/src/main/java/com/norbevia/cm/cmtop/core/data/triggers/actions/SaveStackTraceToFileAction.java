package com.norbevia.cm.cmtop.core.data.triggers.actions;

import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopTriggerException;
import com.norbevia.cm.cmtop.core.io.PlainTextStackTraceWriter;
import com.norbevia.cm.cmtop.core.request.StackTraceRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Asynchronous action: run only sends a stack trace request, and the file is written later when
 * the communicator calls notifyCompletion on this object.
 */
public class SaveStackTraceToFileAction implements CMTopTriggerAction, RequestCompletionCallback
{
  /** save the file as XML */
  public static final int AS_XML = 0;
  /** save the file as plain text */
  public static final int AS_PLAINTEXT = 1;
  
  /**
   * Settings are read at completion time, so changing them after run but before the reply arrives
   * affects the pending write.
   */
  private File m_saveTo;
  
  private boolean m_appendTimestamp;
  
  /**
   * AS_XML or AS_PLAINTEXT; any other value is written as XML.
   */
  private int m_type;
  
  /**
   * Creates a new <code>SaveStackTraceToFileAction</code>
   * @param saveTo the place to save to
   * @param type the type of file to save. see the static values
   */
  public SaveStackTraceToFileAction(File saveTo, int type)
  {
    this(saveTo, false, type);
  }
  
  /**
   * Creates a new <code>SaveStackTraceToFileAction</code>
   * @param saveTo the place to save to
   * @param appendTimestamp if true, will append unix time in ms to the file name
   * (before the extension).  if false, will use saveTo as is
   * @param type the type of file to save. see the static values
   */
  public SaveStackTraceToFileAction(File saveTo, boolean appendTimestamp, int type)
  {
    m_saveTo = saveTo;
    m_appendTimestamp = appendTimestamp;
    m_type = type;
  }
  
  /**
   * get the file this will save to
   * @return the file this will save to
   */
  public File getFile()
  {
    return m_saveTo;
  }
  
  /**
   * set the file this will save to
   * @param file the file this will save to
   */
  public void setFile(File file)
  {
    m_saveTo = file;
  }
  
  /**
   * see <code>SaveStackTraceToFileAction(File, boolean, int)</code>
   * @return the appendTimestamp flag
   */
  public boolean getAppendTimestamp()
  {
    return m_appendTimestamp;
  }
  
  /**
   * see <code>SaveStackTraceToFileAction(File, boolean, int)</code>
   * @param append the appendTimestamp flag
   */
  public void setAppendTimestamp(boolean append)
  {
    m_appendTimestamp = append;
  }
  
  /**
   * get the type of file this is saving.  see the static values
   * @return the type of file this is saving.  see the static values
   */
  public int getType()
  {
    return m_type;
  }
  
  /**
   * set the type of file this is saving.  see the static values
   * @param type the type of file to set
   */
  public void setType(int type)
  {
    m_type = type;
  }
  
  /**
   * get the timestamped file
   * @return the timestamped file
   */
  private File getTimestampedFile()
  {
    // Parent may be null for a bare file name, in which case the new File resolves against the
    // working directory.
    File dir = m_saveTo.getParentFile();
    String fileName = m_saveTo.getName();
    String extension = "";
    
    // Only the last period counts, so "trace.tar.xml" with time 1000 becomes "trace.tar1000.xml";
    // a name with no period gets the time appended at the end.
    int periodIndex = fileName.lastIndexOf(".");
    if (periodIndex != -1)
    {
      extension = fileName.substring(periodIndex);
      fileName = fileName.substring(0, periodIndex);
    }
    
    // Milliseconds since the epoch, which do not depend on the time zone given here.
    long time = Calendar.getInstance(TimeZone.getTimeZone("GMT-0")).getTime().getTime();
    
    return new File(dir, fileName+time+extension);
  }
  
  /**
   * @see com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction#run()
   */
  public void run() throws CMTopTriggerException
  {
    StackTraceRequest request = new StackTraceRequest();
    CMCommunicator communicator = CMCommunicator.getInstance();
    communicator.sendRequest(request, this);
  }
  
  /**
   * @see com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction#getDescriptor()
   */
  public String getDescriptor()
  {
    return "Save Stack Trace";
  }
  
  /**
   * @see com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback#notifyCompletion(com.norbevia.cm.cmtools.core.request.CMRequest, com.norbevia.cm.cmtools.core.exceptions.CMToolsException)
   */
  public void notifyCompletion(
    CMRequest request, CMToolsException e)
  {
    // A failed request writes nothing and reports nothing to the caller.
    if (e != null) return;
    
    StackTraceRequest traceRequest = (StackTraceRequest)request;
    // The timestamped name is computed per completion, so each reply gets its own file unless two
    // land in the same millisecond.
    File toUse = m_saveTo;
    if (m_appendTimestamp) toUse = getTimestampedFile();
    
    FileWriter writer = null;
    try
    {
      // FileWriter truncates an existing file, so without a timestamp each run overwrites the
      // previous trace.
      writer = new FileWriter(toUse);
      switch(m_type)
      {
        case AS_XML:
          writer.write(traceRequest.getTracesAsXML());
          break;
        case AS_PLAINTEXT:
          // The plain text writer wraps this writer without closing it; the finally block below
          // closes the underlying file.
          PlainTextStackTraceWriter ptstWriter = new PlainTextStackTraceWriter(writer);
          ptstWriter.write(traceRequest.getStackTraces());
          break;
        default:
          writer.write(traceRequest.getTracesAsXML());
      }
    }
    catch (IOException e1)
    {
      // nothing we can do really.
    }
    finally
    {
      try
      {
        if (writer != null) writer.close();
      }
      catch (Exception e1) {} // fail quietly
    }
  }
  
  /**
   * @see com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback#notifyCompletion(com.norbevia.cm.cmtools.core.request.CMRequest, com.norbevia.cm.cmtools.core.exceptions.CMToolsException, boolean)
   */
  public void notifyCompletion(
    CMRequest request, CMToolsException e, boolean fatal)
  {
    // The fatal flag is ignored; both callbacks behave the same.
    notifyCompletion(request, e);
  }
}
