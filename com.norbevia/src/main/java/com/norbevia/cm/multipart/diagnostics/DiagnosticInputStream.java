package com.norbevia.cm.multipart.diagnostics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.zip.CRC32;

/**
 * Debugging InputStream that can be used to wrap another InputStream and log all calls to it.
 * Pass a PrintWriter object to the constructor to send all logging messages to it.
 * Calculates a CRC32 on the data flowing through it.
 */
public class DiagnosticInputStream extends InputStream
{
    /**
     * Constants to be used with setLogLevel()
     */
    public final static int LOG_OFF   = 0;
    public final static int LOG_DEBUG = 1;
	
	private InputStream in;
	private OutputStream clone;
	private CRC32 crc32 = new CRC32();
	private PrintWriter log;
	private int logLevel = LOG_OFF;

    /**
     * Construct a DiagnosticInputStream and wrap an InputStream.  This stream does nothing at this point (logging is off).
     * @param in Another InputStream to wrap.
     */
    public DiagnosticInputStream(InputStream in)
    {
        this(in, null);
    }

    /**
     * Construct a DiagnosticInputStream and wrap an InputStream.  This stream does nothing at this point (logging is off).
     * @param in Another InputStream to wrap.
     * @param log PrintWriter to receive logging messages if setLogLevel() is used.
     */
    public DiagnosticInputStream(InputStream in, PrintWriter log)
    {
        this.in = in;
        this.log = log;
    }

    /**
     * Get the calculated CRC32
     * @return long CRC32
     */
    public long getCrc32()
    {
        return crc32.getValue();
    }

    /**
     * Set a second output stream to "clone" all data to as it is fed by the input stream.
     * @param out OutputStream to write all data to.
     */
    public void setCloneStream(OutputStream out)
    {
        this.clone = out;
    }

    /**
     * Set the logging level of this DiagnosticInputStream (see constants)
     * @param level Logging level
     */
    public void setLogLevel(int level)
    {
        this.logLevel = level;
    }

    private void debug(String msg)
    {
        // Returns before log is used while the level is LOG_OFF, so a stream built without a
        // PrintWriter works as long as logging stays off.
        if(logLevel < LOG_DEBUG) return;
		log.println(this.getClass().getName() + " [DEBUG] " + in.toString() + ": " + msg);
    }
	
    public int available()
            throws IOException
    {
		int n = in.available();
		debug("available() returned: " + n);
		return n;
    }

    public void close()
            throws IOException
    {
		debug("close()");
		in.close();
		// Closing this stream also closes the clone stream.
		if(clone != null) this.clone.close();
		if(log != null) log.flush();
    }

    public void mark(int readlimit)
    {
		debug("mark(" + readlimit + ")");
		in.mark(readlimit);
    }

    public boolean markSupported()
    {
		return in.markSupported();
    }

    public int read()
            throws IOException
    {
		int n = in.read();
		// Only real bytes (n >= 0) feed the CRC and the clone; -1 marks end of stream.
		if(n >= 0) crc32.update(n);
		debug("read() returned: " + n);
        if(clone != null && n >= 0) clone.write(n);
		return n;
    }

    public int read(byte[] b)
            throws IOException
    {
		int n = in.read(b);
		debug("read(byte[] b) returned: " + n);
		// n may be 0 for an empty buffer. The -1 returned at end of stream never reaches the CRC
		// or the clone.
		if(n >= 0) crc32.update(b, 0, n);
        if(clone != null && n >= 0) clone.write(b, 0, n);
		return n;
    }

    public int read(byte[] b, int offset, int length)
            throws IOException
    {
		int n = in.read(b, offset, length);
		debug("read(byte[] b, " + offset + ", " + length + ") returned: " + n);
		// The CRC and the clone cover exactly b[offset, offset+n), the bytes this call filled.
		if(n >= 0) crc32.update(b, offset, n);
        if(clone != null && n >= 0) clone.write(b, offset, n);
        return n;
    }

    public void reset()
            throws IOException
    {
		debug("reset()");
		// The CRC is not rewound on reset, so bytes that are read again are counted again.
		in.reset();
    }

    public long skip(long n)
            throws IOException
    {
		// Skipped bytes never enter the CRC or the clone.
		long skipped = in.skip(n);
		debug("skip(" + n + ") returned: " + skipped);
		return skipped;
    }
	

}
