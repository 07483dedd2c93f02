/*
 * Wraps native timing and shell calls. initialize() loads the shared library once and then
 * recalibrates ticks per millisecond on every call. Tick queries go through a replaceable Ticker;
 * the default one forwards to the native methods and returns 0 when they throw. Millisecond
 * conversions divide by the calibrated value, so calibrate() must run before them.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.store.CMCacheImpl;

public class CMExternalUtils {

	public class CMExtException extends Exception
	{
		private static final long serialVersionUID = 5199207834040349312L;

		public CMExtException()
		{
			super();
		}
		
		public CMExtException(String msg)
		{
			super(msg);
		}

	};
	
	
    private static boolean bLibraryLoaded = false;


	public static void initialize() throws CMExtException
	{
		if (!bLibraryLoaded) {
			// Set before loading, so if loading throws, later calls skip it and only recalibrate.
			bLibraryLoaded = true;

			// load C/M shared library
			CMCacheImpl.loadLibrary();
            // A first native call, so a missing binding surfaces here as an exception.
            getSystemTicks();
		}
		calibrate();
	}
	
    
    static public interface Ticker {
		long getTicks();
		long getTicksPerSec();
	};
	
	static private Ticker tickerImpl = new Ticker() {
		@Override
		public long getTicks() {
			long ticks = 0;
			try {
				ticks = getSystemTicks();
			} catch (CMExtException e) {
			}
			return ticks;
		}

		@Override
		public long getTicksPerSec() {
			long ticks = 0;
			try {
				ticks = getSystemTicksPerSec();
			} catch (CMExtException e) {
			}
			return ticks;
		}
	};
    
	public static long getTicks() {
		return tickerImpl.getTicks();
	}
	
    private static native long getSystemTicks() throws CMExtException;
    
    public static native int system(String command) throws CMExtException;


	public static long getTicksPerSec() {
		return tickerImpl.getTicksPerSec();
	}
	
	private static native long getSystemTicksPerSec() throws CMExtException;
	
	public static long ticksToMillis(long ticks) {
		// Before calibration the divisor is -1, giving negative results; below 1000 ticks per
		// second it is 0 and division throws. With 3,000,000 ticks/sec the divisor is 3000, so
		// 7,500 ticks give 2.
		return ticks / m_ticksPerMilli;
	}
	
	public static long ticksToMillisRounded(long ticks) {
		// With the same rate, 7,500 / 3000 = 2.5 rounds to 3.
		return Math.round((double) ticks / m_ticksPerMilli);
	}
	
	
	public static double ticksToSecondsDouble(long ticks) {
		return ((double) ticks / getTicksPerSec());
	}
	
	private static long m_ticksPerMilli = -1;
	
	public static void calibrate() {
		try {
			// Uses the current Ticker, so calibrate again after setTickerImpl.
			m_ticksPerMilli = getTicksPerSec() / 1000;
		} catch (Throwable t) {
			System.err.println("Unable to invoke getSystemTicksPerSec: " + t);
		}
	}
	
	/**
	 * Get ticker implementation
	 */
	public static Ticker getTickerImpl() {
		return tickerImpl;
	}
	
	/**
	 * Set ticker implementation
	 */
	public static void setTickerImpl(Ticker ticker) {
		tickerImpl = ticker;
	}
	
}
