/*
 * Stand-in for the dispatcher's request timer: one timed step of a request, numbered by its
 * place among the steps (1, 1.1, 1.2, ...).
 */
package com.ibm.cognos.pogo.zipi;

public class ZipiTimer
{
	private final ZipiTimer parent;
	private final String step;
	private final long start = System.currentTimeMillis();
	private int children;
	private long elapsed = -1;
	private String objectPath;
	private String action;
	private String targetService;

	ZipiTimer(ZipiTimer parent)
	{
		this.parent = parent;
		this.step = (parent == null) ? "1" : parent.step + "." + (++parent.children);
	}

	public String getCurrentStep()
	{
		return step;
	}

	public void setObjectPath(String objectPath)
	{
		this.objectPath = objectPath;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public void setTargetService(String targetService)
	{
		this.targetService = targetService;
	}

	/**
	 * Ends the step and makes its parent the thread's current timer again.
	 */
	public void stop()
	{
		if (elapsed < 0)
		{
			elapsed = System.currentTimeMillis() - start;
			if (ZipiFactory.current.get() == this)
			{
				if (parent == null)
					ZipiFactory.current.remove();
				else
					ZipiFactory.current.set(parent);
			}
		}
	}
}
