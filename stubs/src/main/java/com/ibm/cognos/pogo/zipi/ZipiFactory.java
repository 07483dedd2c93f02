/*
 * Stand-in for the dispatcher's request timers: per thread, timers nest and the one started
 * last and not yet stopped is the current one.
 */
package com.ibm.cognos.pogo.zipi;

public final class ZipiFactory
{
	static final ThreadLocal<ZipiTimer> current = new ThreadLocal<ZipiTimer>();

	private ZipiFactory()
	{
	}

	/**
	 * @return the running timer of this thread, or null when none runs
	 */
	public static ZipiTimer getCurrentTimer()
	{
		return current.get();
	}

	/**
	 * Starts a timer nested in the current one and makes it current.
	 */
	public static ZipiTimer startTimer()
	{
		ZipiTimer timer = new ZipiTimer(current.get());
		current.set(timer);
		return timer;
	}
}
