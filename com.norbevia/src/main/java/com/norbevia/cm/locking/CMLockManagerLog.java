/*
 * Records lock manager activity to a file as XML-style elements, one per acquire, request,
 * release, analysis or debug event, written one after another with no enclosing root element.
 * Initialize must run first. It reads the CM.recordLocking system property, and if that property
 * is set it opens the shared static writer. Until a file is open, the path and release methods
 * return without writing. Each log method builds the whole record in a StringBuffer from the
 * current execution context and lock context, then writes and flushes it while holding the
 * writer's lock. Any exception is printed to the console and swallowed, so the caller never sees
 * it.
 */
package com.norbevia.cm.locking;

import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class CMLockManagerLog
{	
   /**
    * Set only by whether the property is present. It stays true even when the file could not be
    * opened, so the path and release methods test the writer for null rather than this flag.
    */
   public static boolean bLockManagerLogging_ = false;
   
   /**
    * Static, so one writer is shared by every instance and thread. A null value makes the path and
    * release methods write nothing.
    */
   private static OutputStreamWriter lockManagerLog_ = null;
    
   public void Initialize() {
       // default lock log file
       final String DefaultRecordFilePath = "../logs/cm_locking.xml";
       // The relative default path resolves against the process working directory.
       String sRecordFilePath = DefaultRecordFilePath;
       String sProp = null;
       Properties sysProps = System.getProperties();
      
       sProp = "CM.recordLocking";
       bLockManagerLogging_ = false;
       // Presence alone turns logging on. An empty -DCM.recordLocking logs to the default path,
       // while -DCM.recordLocking=/tmp/lock.xml logs to /tmp/lock.xml.
       if (sysProps.containsKey(sProp)) {
           //
           // Flag is set for recording lock activity; a non-empty
           // value overrides the default file path.
           //
           bLockManagerLogging_ = true;
           String sPath = sysProps.getProperty(sProp);
           if (sPath != null && sPath.length() > 0) {
               sRecordFilePath = sPath;
           }              
       }
       if (!bLockManagerLogging_) {
          // Returns before touching lockManagerLog_, so a writer opened by an earlier call stays
          // in use.
          return;
       }

       try { 
       // FileOutputStream built from a path truncates an existing file, so each successful
       // Initialize starts the log empty. The writer uses the platform default charset.
       lockManagerLog_ = new OutputStreamWriter (new FileOutputStream(sRecordFilePath));
       System.out.println("*** Using property '" + sProp + "' to log CM lock activity to file '" + sRecordFilePath + "'...");
       } catch (FileNotFoundException e) {
       System.out.println("!!! Using property '" + sProp + "', unable to log CM lock activity to file '" + sRecordFilePath + "': " + e);
       // With no writer, the path and release methods stay silent even though bLockManagerLogging_
       // is true.
       lockManagerLog_ = null;
       }
    }
    
    
    /**
     * Method to always put the field value in double quotes.
     */
    private void appendNameValue(StringBuffer msgBuf, String name, String value) {
        msgBuf.append(name);
        msgBuf.append("=\"");
        // The value goes in unescaped, and a null value is appended as the text null.
        msgBuf.append(value);
        msgBuf.append("\" ");
    }

    /**
     * Method to put the field value in double quotes and
     * XML encode the value.
     */
    private void appendNameValueEncoded(StringBuffer msgBuf, String name, String value) {
        msgBuf.append(name);
        msgBuf.append("=\"");
        // Used for path values, which go through CMXMLUtils.encode before being placed inside the
        // quotes.
        msgBuf.append(CMXMLUtils.encode(value));
        msgBuf.append("\" ");
    }

    /**
     * Adds handle, coarse and waited attributes. A failing getHandle is recorded as -1 so the
     * remaining attributes are still written, but the other two getters are not guarded.
     */
    private void appendLockCtx(StringBuffer msgBuf, CMLockManagerContext lockCtx)
    {
        msgBuf.append("handle=\"");
        try {
            msgBuf.append(lockCtx.getHandle());
        } catch (Exception e) {
            msgBuf.append("-1");
        }
        msgBuf.append("\" ");
        msgBuf.append("coarse=\"");
        msgBuf.append(lockCtx.hasCoarseLocking());
        msgBuf.append("\" ");

        msgBuf.append("waited=\"");
        msgBuf.append(lockCtx.getTimeWaitedString());
        msgBuf.append("\" ");
    }

    public void logAcquire(CMStorePath path)
    {
        logPathOperation(path, "acquire");
    }

    public void logRequest(CMStorePath path)
    {
        logPathOperation(path, "request");
    }

    private void logPathOperation(CMStorePath path, String sElementName)
    {
        // Returns when logging is off or the log file failed to open.
        if (lockManagerLog_ == null) { return; }

        StringBuffer msgBuf = new StringBuffer();
        try {
            CMExecutionContext ctx = CMExecutionContext.get();
            CMLockManagerContext lockCtx = CMLockManagerContext.getContext();
            Date curDate = new Date();

            msgBuf.append("<").append(sElementName).append(" ");
            
            appendNameValue(msgBuf, "date", curDate.toString());
            appendNameValue(msgBuf, "context", String.valueOf(ctx.getId()));
            appendNameValue(msgBuf, "thread", Thread.currentThread().getName());
            appendNameValue(msgBuf, "user", ctx.getCurrentUser());

            appendNameValue(msgBuf, "operation", ctx.getIPFOperation());
            appendNameValueEncoded(msgBuf, "object", ctx.getIPFObjectPath());
            
            if (lockCtx != null) {
                appendLockCtx(msgBuf, lockCtx);
            }
            if (path != null) {
                appendNameValueEncoded(msgBuf, "path", path.getOriginalPath());
                // The type label comes from the path's lock manager usage flag, converted to text
                // by CMLockManager.
                appendNameValue(msgBuf, "type", CMLockManager.LockHandlerTypeStringFromPathUsage(path.getLockManagerUsageFlag()));
            }
            
            msgBuf.append("/>\n");
            // Locking the shared writer keeps each record whole when threads log at the same time.
            // Flushing after each record puts it in the file at once instead of leaving it
            // buffered.
            synchronized(lockManagerLog_) {
                lockManagerLog_.write(msgBuf.toString());
                lockManagerLog_.flush();
            }
        } catch (Exception e) {
            // Any exception, from the context getters or from the write, is reported together with
            // the partly built record and not rethrown.
            e.printStackTrace();
            System.out.println(e + ": Unable to log message: " + msgBuf.toString());
        }
    }

    public void logAcquire(List paths)
    {
        logPathOperation(paths, "acquire");
    }

    public void logRequest(ArrayList paths)
    {
        logPathOperation(paths, "request");
    }
    
    /**
     * Unlike the single-path form, omits thread and user attributes and writes the paths as nested
     * child elements.
     */
    private void logPathOperation(List paths, String sElementName)
    {
        if (lockManagerLog_ == null) { return; }

        StringBuffer msgBuf = new StringBuffer();
        try {
            CMExecutionContext ctx = CMExecutionContext.get();
            CMLockManagerContext lockCtx = CMLockManagerContext.getContext();
            Date curDate = new Date();

            msgBuf.append("<").append(sElementName).append(" ");
            
            appendNameValue(msgBuf, "date", curDate.toString());
            appendNameValue(msgBuf, "context", String.valueOf(ctx.getId()));
            
            appendNameValue(msgBuf, "operation", ctx.getIPFOperation());
            appendNameValueEncoded(msgBuf, "object", ctx.getIPFObjectPath());
            
            if (lockCtx != null) {
                appendLockCtx(msgBuf, lockCtx);
            }

            // Two paths give an opening acquire tag, two indented path lines, then the closing
            // tag. An empty list gives an opening and a closing tag with nothing between them. A
            // null list gives a self-closing element.
            if (paths != null) {
                msgBuf.append(">\n");
                
                for (int i=0; i<paths.size(); i++) {
                    // Each entry must be a CMStorePath. Any other type throws ClassCastException,
                    // which the catch below reports, and that record is never written.
                    CMStorePath 	path = (CMStorePath)paths.get(i);
                    msgBuf.append("  <path ");
                    appendNameValueEncoded(msgBuf, "value", path.getOriginalPath());
                    appendNameValue(msgBuf, "type", CMLockManager.LockHandlerTypeStringFromPathUsage(path.getLockManagerUsageFlag()));
                    msgBuf.append("/>\n");
                }
                
                msgBuf.append("</").append(sElementName).append(">\n");
            } else {
                msgBuf.append("/>\n");
            }
            synchronized(lockManagerLog_) {
                lockManagerLog_.write(msgBuf.toString());
                lockManagerLog_.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e + ": Unable to log message: " + msgBuf.toString());
        }
    }

    public void logRelease()
    {
        // Same early return as the path methods when no log file is open.
        if (lockManagerLog_ == null) { return; }

        StringBuffer msgBuf = new StringBuffer();
        try {
            CMExecutionContext ctx = CMExecutionContext.get();
            CMLockManagerContext lockCtx = CMLockManagerContext.getContext();
            Date curDate = new Date();
          
            msgBuf.append("<release ");
           
            appendNameValue(msgBuf, "date", curDate.toString());
            appendNameValue(msgBuf, "context", String.valueOf(ctx.getId()));
            appendNameValue(msgBuf, "thread", Thread.currentThread().getName());
            appendNameValue(msgBuf, "user", ctx.getCurrentUser());

            appendNameValue(msgBuf, "operation", ctx.getIPFOperation());
            appendNameValueEncoded(msgBuf, "object", ctx.getIPFObjectPath());
            
            if (lockCtx != null) {
                appendLockCtx(msgBuf, lockCtx);
                // Duration is written only when a lock context exists, beside the waited time from
                // appendLockCtx.
                appendNameValue(msgBuf, "duration", lockCtx.getTimeSinceAcquiredString());
            }
            msgBuf.append("/>\n");
            synchronized(lockManagerLog_) {
                lockManagerLog_.write(msgBuf.toString());
                lockManagerLog_.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e + ": Unable to log message: " + msgBuf.toString());
        }
    }

    /**
     * Has no early return on a null writer. With no file open, the synchronized statement throws
     * NullPointerException, and the catch reports it.
     */
    public void logAnalysis(AnalyzedLockInfo info)
    {
        StringBuffer msgBuf = new StringBuffer();
        try {
            CMExecutionContext ctx = CMExecutionContext.get();
            CMLockManagerContext lockCtx = CMLockManagerContext.getContext();
            Date curDate = new Date();
          
            msgBuf.append("<").append("analysis ");
           
            appendNameValue(msgBuf, "date", curDate.toString());
            appendNameValue(msgBuf, "context", String.valueOf(ctx.getId()));

            appendNameValue(msgBuf, "operation", ctx.getIPFOperation());
            appendNameValueEncoded(msgBuf, "object", ctx.getIPFObjectPath());
            
            if (lockCtx != null) {
                appendLockCtx(msgBuf, lockCtx);
            }
            // Maps lockMode codes 0 to 5 to their labels, and any other code is labelled UNKNOWN.
            if (info.lockMode == 0) {
                appendNameValue(msgBuf, "type", "LOCK_QUERY_PATH");
            } else if (info.lockMode == 2) {
                appendNameValue(msgBuf, "type", "LOCK_ALTERNATE_PATH");
            } else if (info.lockMode == 3) {
                appendNameValue(msgBuf, "type", "LOCK_OBJECTS_BY_ID");
            } else if (info.lockMode == 1) {
                appendNameValue(msgBuf, "type", "LOCK_STORE");
            } else if (info.lockMode == 4) {
                appendNameValue(msgBuf, "type", "LOCK_DEFERRED");
            } else if (info.lockMode == 5) {
                appendNameValue(msgBuf, "type", "LOCK_PROXY_PATH");
            } else {
                appendNameValue(msgBuf, "type", "UNKNOWN");
            }
            appendNameValue(msgBuf, "lockManagerUsage", CMLockManager.LockHandlerTypeStringFromPathUsage(info.lockManagerUsage));
            // Unlike the path records, this element always has a closing tag, even when no child
            // is written.
            msgBuf.append(">\n");

            // query, alternate and proxy path modes
            if (info.lockMode == 0
            ||  info.lockMode == 2
            ||  info.lockMode == 5
            ) {
                // A path child is written only while the locks for that path have not yet been
                // obtained. Otherwise the element has no children.
                if (!info.path.getLocksHaveBeenObtained()) {
                    msgBuf.append("  <path ");
                    appendNameValueEncoded(msgBuf, "value", info.path.toString());
                    appendNameValue(msgBuf, "type", CMLockManager.LockHandlerTypeStringFromPathUsage(info.lockManagerUsage));
                    if (info.ifNotExistLockPath != null ) {
                        // The alternate path is added only when one was supplied.
                        appendNameValueEncoded(msgBuf, "ifNotExistPath", info.ifNotExistLockPath.toString());
                    }
                    msgBuf.append("/>\n");
                }
            } else if (info.lockMode == 3) {
                for (int i=0; i<info.objectsToLock.length; i++) {
                    // Writes one objectID child per array entry, with the id placed in the quotes
                    // without encoding.
                    msgBuf.append("  <objectID id=\""+ info.objectsToLock[i] +"\"/>\n");
                }
            } else if (info.lockMode == 1) {
                msgBuf.append("  <lockStore/>\n");
            }else {
                // Mode 4 is labelled LOCK_DEFERRED above but reaches this branch, so its body is
                // unknown.
                msgBuf.append("  <unknown/>\n");
            }
            msgBuf.append("</analysis>\n");
            synchronized(lockManagerLog_) {
                lockManagerLog_.write(msgBuf.toString());
                lockManagerLog_.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e + ": Unable to log message: " + msgBuf.toString());
        }
    }

    /**
     * Writes only the date, the context id and the message. Like logAnalysis, it has no early
     * return when no writer is open.
     */
    public void logDebug(String msg)
    {
        StringBuffer msgBuf = new StringBuffer();
        try {
            CMExecutionContext ctx = CMExecutionContext.get();
            CMLockManagerContext.getContext();
            Date curDate = new Date();
          
            msgBuf.append("<").append("debug ");
           
            appendNameValue(msgBuf, "date", curDate.toString());
            appendNameValue(msgBuf, "context", String.valueOf(ctx.getId()));
            appendNameValue(msgBuf, "message", msg);
            
            msgBuf.append("/>\n");
            synchronized(lockManagerLog_) {
                lockManagerLog_.write(msgBuf.toString());
                lockManagerLog_.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e + ": Unable to log message: " + msgBuf.toString());
        }
    }

}
