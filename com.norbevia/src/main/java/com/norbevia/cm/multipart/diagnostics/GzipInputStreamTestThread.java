/*
 * Runs a background thread that pulls gzip input streams from a queue and inflates each one,
 * logging success or failure with the CRC32 of the bytes pulled from the source and the time
 * taken. Streams arrive through enqueue(), through enqueueAll(), which turns matching files in the
 * errors directory into streams, or through getStockGzipData(). run() sleeps for the polling
 * interval and then takes at most one queued stream. It stops when shutdown() is called, or when
 * the queue is empty at a poll after gracefulShutdown() or setExitWhenEmpty(true). With tracing
 * on, each stream's raw input is also copied to a temp file in the errors directory.
 */
package com.norbevia.cm.multipart.diagnostics;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.GzipInflater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPInputStream;

/**
 * Inflates queued gzip InputStreams and logs the outcome of each, together
 * with the CRC32 of the data read.
 * <li> The createXyz() methods may be overridden by a subclass for a particular
 * application.
 */
public class GzipInputStreamTestThread extends Thread
{
	/**
	 * Single shared instance handed out by getInstance(); null until first requested.
	 */
	private static GzipInputStreamTestThread instance;
	/**
	 * Holds the InputStreams waiting to be inflated; enqueue() adds at the tail and
	 * processQueueEntry() takes from the head, so streams are inflated in arrival order.
	 */
	private LinkedQueue queue = new LinkedQueue();
	private PrintWriter log = new PrintWriter(System.out); // init to prevent null reference if setter not used
	private boolean shutdown = false;
	/**
	 * When set, every log line carries this date instead of the current time, so the output can be
	 * repeated.
	 */
	private Date fixedIsoDate = null;
	private boolean exitWhenEmpty = false;
	private boolean enableDurationTimer = true;
	private boolean gracefulShutdown;
	private File errorsDirectory;
	private boolean trace = false;
    /**
     * Milliseconds run() sleeps before each poll; since one entry is taken per poll, five queued
     * streams need at least 5 × 5000 ms = 25 s at the default.
     */
    private long pollingInterval = 5000;

    public void setTrace(boolean b)
    {
        this.trace = b;
    }

    public void setErrorsDirectory(File dir)
    {
        this.errorsDirectory = dir;
    }

    public void setPollingInterval(long millis)
    {
        this.pollingInterval = millis;
    }

    /**
     * Wraps the stream in a new PrintWriter; log() flushes after each message, so lines are not
     * held in the writer's buffer.
     */
    public void setLog(PrintStream out)
    {
        this.log = new PrintWriter(out);
    }

    public void setLog(PrintWriter out)
    {
        this.log = out;
    }

    /**
     * Returns the count reported by GzipInflater, or 0 when inflation throws an IOException, which
     * is logged and not rethrown. The CRC32 covers the bytes read through the
     * DiagnosticInputStream, that is the compressed input, including a partial read when inflation
     * fails midway. That stream's own debug logging stays off because its log level is never
     * raised here.
     */
    public long inflate(InputStream in)
    {
        long read = 0;
        GZIPInputStream stream = null;
        DiagnosticInputStream diagStream = null;
        try
        {
            diagStream = new DiagnosticInputStream(in, log);
            // Trace setup runs inside the try, so an IOException while creating the trace file is
            // logged as an inflate failure and no inflation happens.
            setupTrace(diagStream);
            long millis = startTimer();
            GzipInflater inflater = new GzipInflater();
            read = inflater.inflate(diagStream);
            millis = stopTimer(millis);
            String crc32Str = Long.toHexString(diagStream.getCrc32());
            log(in.toString() + " inflate succeeded. Bytes read: " + read + ", crc32: " + crc32Str + ", duration: " + millis);
        }
        catch (IOException e)
        {
            String crc32Str = Long.toHexString(diagStream.getCrc32());
            log("IOException! " + in.toString() + " inflate failed. crc32: " + crc32Str + ". " + e.toString());
        }
        finally
        {
            try {
                if(stream != null) stream.close();
                // Closing the diagnostic stream also closes the source stream and any trace clone
                // stream, and flushes the log.
                if(diagStream != null) diagStream.close();
            } catch (IOException e1) {
                e1.printStackTrace(log);
            }
        }
        return read;
    }

    /**
     * With the duration timer disabled, both timer methods return 0, so the logged duration is 0.
     */
    private long startTimer()
    {
        return enableDurationTimer ? System.currentTimeMillis() : 0;
    }

    private long stopTimer(long millis)
    {
        return enableDurationTimer ? System.currentTimeMillis()-millis : 0;
    }

    private void setupTrace(DiagnosticInputStream diagStream)
            throws IOException
    {
        // Needs both the trace flag and an errors directory; otherwise no clone stream is attached
        // and nothing is written to disk.
        if(trace && errorsDirectory != null)
        {
            OutputStream out = createOutputStream();
            log("Created trace output: " + out.toString());
            diagStream.setCloneStream(out);
        }
    }

    /**
     * Creates a temporary file in the errors directory for tracing data received.
     * @return File to be traced to.
     * @throws IOException
     */
    protected File createFile()
            throws IOException
    {
        return File.createTempFile("CMGZ-trace-", ".dat", errorsDirectory);
    }

    /**
     * Creates an OutputStream that can be traced to.
     * @return OutputStream to be traced to.
     * @throws IOException
     */
    protected OutputStream createOutputStream()
            throws IOException
    {
        final File file = createFile();
        // toString() returns the bare file name, so log lines name the trace file instead of
        // showing default object text.
        return new FileOutputStream(file) {
            public String toString() {
                return file.getName();
            }
        };
    }

    /**
     * Creates an InputStream to read data from.
     * @return InputStream to read.
     * @throws IOException
     */
    protected InputStream createInputStream(File file)
            throws IOException
    {
        return new FileInputStream(file) {
            public String toString() {
                return file.getName();
            }
        };
    }

    private void log(String msg)
    {
        String logMsg = getIsoDateString() + ": " + msg;
        log.println(logMsg);
        log.flush();
    }

    protected void setIsoDate(Date isoDate)
    {
        fixedIsoDate = isoDate;
    }

    /**
     * Uses the fixed date from setIsoDate() when one is set; otherwise asks CMDateUtils for the
     * current time.
     */
    private String getIsoDateString()
    {
        Date isoDate;
        if(fixedIsoDate != null) {
            isoDate = fixedIsoDate;
        } else {
            isoDate = CMDateUtils.getTime();
        }
        return CMDateUtils.getIsoDate(isoDate);
    }

    public void run()
    {
        log("GzipInputStreamTestDriver started");
        do
        {
            try
            {
                // The sleep comes before the queue check, so even the first queued stream waits
                // one polling interval. shutdown() interrupts this sleep; the interrupt flag is
                // restored and the loop ends on the shutdown flag.
                Thread.sleep(pollingInterval);
                if(!queue.isEmpty()) {
                    processQueueEntry();
                } else if(exitWhenEmpty || gracefulShutdown) {
                    shutdown = true;
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        } while(!shutdown);
        log("GzipInputStreamTestDriver shutdown");
    }

    private void processQueueEntry()
            throws InterruptedException
    {
        // take() would block on an empty queue, but it is reached only after isEmpty() returned
        // false on this consumer thread.
        InputStream in = (InputStream)queue.take();
        inflate(in);
    }

    public void enqueue(InputStream in)
    {
        try {
            // On interruption the error is logged to the log writer and the interrupt flag is
            // restored for the caller.
            queue.put(in);
        } catch (InterruptedException e) {
            e.printStackTrace(log);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lazily creates the shared instance under the class lock. The thread is not started here, so
     * a caller must call start() once before queued streams are processed.
     */
    public synchronized static GzipInputStreamTestThread getInstance()
    {
        if(instance == null) {
            instance = new GzipInputStreamTestThread();
        }
        return instance;
    }

    public void shutdown()
    {
        // The flag is set before the interrupt so that run(), woken from its sleep, sees it and
        // leaves the loop without taking another entry.
        this.shutdown = true;
        this.interrupt();
        log.flush();
    }

    /**
     * Shutdown after all elements in queue processed.
     */
    public void gracefulShutdown()
    {
        this.gracefulShutdown = true;
    }

    public void setExitWhenEmpty(boolean b)
    {
        exitWhenEmpty = b;
    }

    public void setEnableDurationTimer(boolean b)
    {
        enableDurationTimer = b;
    }

    public InputStream getStockGzipData()
    {
        String resource = "good-gzip.dat";
        // The resource name is resolved relative to this class's package; a missing resource is
        // logged and null is returned.
        InputStream is = this.getClass().getResourceAsStream(resource);
        if(is == null) {
            log("Unable to load resource: " + resource);
        }
        return is;
    }

    public void enqueueAll()
            throws IOException
    {
        // Without an errors directory this does nothing; otherwise it queues one file stream per
        // matching file, in sorted order.
        if(errorsDirectory == null) return;
        File[] tempFiles = listTempFiles();
        for (int i = 0; i < tempFiles.length; i++)
        {
            enqueue(createInputStream(tempFiles[i]));
        }
    }

    private File[] listTempFiles()
    {
        File[] tmpFiles = errorsDirectory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Only names ending in .tmp are picked up.
                return name.endsWith(".tmp") ? true : false;}
        });
        // listFiles returns null when the directory cannot be read
        if(tmpFiles == null) return new File[0];
        // Sorting by path fixes the order in which the files are queued and so inflated.
        Arrays.sort(tmpFiles);
        return tmpFiles;
    }
}
