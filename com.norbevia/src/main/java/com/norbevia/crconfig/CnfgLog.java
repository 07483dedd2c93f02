package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * CnfgLog - Debug and Error Logging framework.
 * All configuration output is routed through the CnfgLog class.
 * Debug output is conditional upon debug mode being enabled.
 * Error output is always output to the console.
 * CnfgLog can be used to redirect all output to a debug log file.
 * 
  */
public class CnfgLog {
	// Is DebugMode enabled
	private static boolean m_bDebugEnabled = false;
	/**
	 * Tags written as the second comma-separated field of every log line.
	 */
	static final String DEBUG_TAG = "Dbg";
	static final String ERROR_TAG = "Err";
	
	/**
	 * Send a debug message to the system console
	 * @param msg The message to output <b>String</b>
	 */
	public static void debug( String msg ) {
		output(System.out, DEBUG_TAG, msg);
	}
	
	/**
	 * Send a debug exception to the system console
	 * @param t The exception to output <b>Throwable</b>
	 */		
	public static void debug( Throwable t ) {
		output(System.out, DEBUG_TAG, t);
	}
	
	/**
	 * Send an error message to the system console
	 * @param msg The message to output <b>String</b>
	 */	
	public static void error( String msg ) {
		output(System.err, ERROR_TAG, msg);
	}
	
	/**
	 * Send an error exception to the system console
	 * @param t The exception to output <b>Throwable</b>
	 */		
	public static void error( Throwable t ) {
		output(System.err, ERROR_TAG, t);
	}
	
	/**
	 * Check to see if debug is enabled
	 * @return <b>boolean</b> true if debug is enabled.
	 */	
	public static boolean isDebugEnabled()
	{
		return m_bDebugEnabled;
	}
	
	/**
	 * Enable debug output
	 */
	public static void enableDebug()
	{
		m_bDebugEnabled = true;
	}

	/**
	 * Redirect all debug and error output to a log file
	 * @param dir the target directory
	 * @param filePrefix the filename prefix
	 */
	@SuppressWarnings("resource")
	public static void redirectOutput( String dir, String filePrefix )
	{	// get timestamp
		// Hour uses kk (1-24), so midnight appears as 24, e.g. 20240101_240512.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd_kkmmss");
		String timeStamp = formatter.format(new Date());
		// build filename <dirname>/<filename prefix>_<timestamp>.log
		String sDebugFile = dir + "/" + filePrefix + "_" + timeStamp + ".log";
		try {
			File file = new File( CCLConfigurationFactory.getInstance().resolveEffectivePath( sDebugFile ) );
			// make sure directory exists
			File parent = new File(file.getParent());
			// If the log directory cannot be created, output stays on the console.
			if (!parent.isDirectory())
				if (!parent.mkdirs())
					return;
			// Standard output is pointed at the same stream as standard error so both end up in
			// one file.
			System.setErr( new PrintStream( new FileOutputStream( file ) ));
			System.setOut( System.err );
		}
		catch( FileNotFoundException e ) {
			System.err.println( e.toString() );
		}
	}
	
	/**
	 * Line format is date,time,tag,message because the timestamp itself holds a comma.
	 */
	private static void output(PrintStream ps, String msgType, String msg) {
		StringBuffer sb = new StringBuffer(getTimeStamp()).append(",").append(msgType).append(",").append(msg);	
		ps.println(sb.toString());
	}
	
	private static void output(PrintStream ps, String msgType, Throwable t) {
		final StringBuffer sb = new StringBuffer();
		// collect the exception text and the first crconfig stack frame into sb
		PrintStream stream = new PrintStream(new OutputStream() {
			private int m_scan;
			public void close() throws IOException {
			}
			public void flush() throws IOException {
			}
			public void write(byte[] b) throws IOException {
			}
			public void write(byte[] b, int off, int len) throws IOException {
				if(m_scan==0) {
					String s = new String(b, off, len);
					sb.append(s).append(", ");
					m_scan++;
				}
				else if(m_scan==1) {
					// find the first crconfig class in the stack trace
					String s = new String(b, off, len);
					int pos = s.indexOf("com.norbevia.crconfig");
					if(pos!=-1) {
						sb.append(s.substring(pos));
						m_scan++;
					}
				}
			}
			public void write(int b) throws IOException {
			}
		});
		
		// scan output
		sb.append(getTimeStamp()).append(",").append(msgType).append(",");
		// Writes into sb through the stream above, so it must run after the timestamp and tag are
		// appended.
		t.printStackTrace(stream);
		ps.println(sb.toString());
	}
	private static String getTimeStamp() {
		SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy','kk:mm:ss");
		return formatter.format(new Date());
	}
}
