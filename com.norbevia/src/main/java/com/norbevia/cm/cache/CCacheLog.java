package com.norbevia.cm.cache;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;

/**
 * Provide an abstraction for a CCache logging capability.
 */
class CCacheLog
{

	/**
	 * Shared process-wide logger; it starts with logging off.
	 */
	private static CCacheLog gblLog = new CCacheLog();

	private boolean logEnabled = false;

	/**
	 * Swaps in a new instance, so logging is off again afterwards.
	 */
	public static void reset()
	{
		gblLog = new CCacheLog();
	}

	/**
	 * Retrieve instance of the global logger.
	 * 
	 * @return The global logger
	 */
	public static CCacheLog getGlobalCCacheLog()
	{
	    return gblLog;
	}

	/**
	 * Lets a subclass or test install a different global logger.
	 */
	protected static void setGlobalCCacheLog(CCacheLog log)
	{
		gblLog = log;
	}

	/**
	 * Set the logging enabled value. If true, logging is turned on. If false,
	 * no logging occurs.
	 * 
	 * @param enabled
	 *            Flag to turn logging on/off.
	 */
	public void setLogging(boolean enabled)
	{
		this.logEnabled = enabled;
	}

	/**
	 * Determines if logging is enabled or disabled
	 * 
	 * @return true if logging is enabled, false otherwise
	 */
	public boolean isLoggingEnabled()
	{
		return this.logEnabled;
	}

	/**
	 * Writes only when logging is on, unlike trace, which always writes.
	 */
	public void debugTrace(String msg)
	{
		if (!this.isLoggingEnabled())
		{
			return;
		}
		trace(msg);
	}

	/**
	 * Passes the message to the Java log capability
	 * CMIndications.CMDebugTrace(String traceStr).
	 */
	public void trace(String msg)
	{
		CMIndications.CMDebugTrace(msg);
	}

	/**
	 * General logging capability. Passes msgCode and the parameters built from
	 * parmList and valList to CMIndications.CMTrace.
	 * 
	 * @param msgCode
	 *            The message code being logged
	 * @param parmList
	 *            A list of parameter names
	 * @param valList
	 *            A list of values that correspond to parmList
	 */
	public void log(String msgCode, ArrayList<String> parmList, ArrayList<Object> valList)
	{
		CMException.Parm parms[] = null;
		// If either list is null, null parms are passed and only the message code is logged.
		if (parmList != null && valList != null)
		{
			// Sized by parmList, so valList needs at least as many entries or get throws
			// IndexOutOfBoundsException.
			int numParms = parmList.size();
			parms = new CMException.Parm[numParms];
			for (int ip = 0; ip < numParms; ip++)
			{
				String sVal = null;
				// A null value is passed on as a null string instead of throwing.
				if (valList.get(ip) != null)
				{
					sVal = valList.get(ip).toString();
				}
				parms[ip] = new CMException.Parm(parmList.get(ip), sVal);
			}
		}
		CMIndications.CMTrace(msgCode, parms);

	}

	/**
	 * Always reports success; there is nothing to set up.
	 */
	public boolean initJavaLogging()
	{
		return true;
	}

	public void logJavaMsg(String msgCode)
	{
		if (!isLoggingEnabled())
		{
			return;
		}
		log(msgCode, null, null);
	}

	public void logJavaMsg2Ints(String msgCode, String parm1, int p1Val, String parm2, int p2Val)
	{
		if (!isLoggingEnabled())
		{
			return;
		}
		ArrayList<String> aParms = new ArrayList<String>();
		ArrayList<Object> vParms = new ArrayList<Object>();
		aParms.add(parm1);
		aParms.add(parm2);
		// Ints are boxed here and turned into text later in log.
		vParms.add(new Integer(p1Val));
		vParms.add(new Integer(p2Val));

		log(msgCode, aParms, vParms);
	}

	public void logJavaMsg2IntsAndString(String msgCode, String parm1, int p1Val, String parm2, int p2Val,
			String parm3, String p3Val)
	{
		if (!isLoggingEnabled())
		{
			return;
		}
		ArrayList<String> aParms = new ArrayList<String>();
		ArrayList<Object> vParms = new ArrayList<Object>();
		aParms.add(parm1);
		aParms.add(parm2);
		aParms.add(parm3);
		vParms.add(new Integer(p1Val));
		vParms.add(new Integer(p2Val));
		vParms.add(p3Val);

		log(msgCode, aParms, vParms);
	}

	public void logJavaMsg2Strings(String msgCode, String parm1, String parm1Val, String parm2,
			String parm2Val)
	{
		logJavaMsg2Strings(msgCode, parm1, parm1Val, parm2, parm2Val, false);

	}

	/**
	 * When override is true the message is written even with logging off.
	 */
	public void logJavaMsg2Strings(String msgCode, String parm1, String parm1Val, String parm2,
			String parm2Val, boolean override)
	{
		if (!override && !isLoggingEnabled())
		{
			return;
		}

		ArrayList<String> aParms = new ArrayList<String>();
		ArrayList<Object> vParms = new ArrayList<Object>();
		aParms.add(parm1);
		aParms.add(parm2);
		vParms.add(parm1Val);
		vParms.add(parm2Val);
		log(msgCode, aParms, vParms);
	}

	public void logJavaMsgInt(String msgCode, String parm1, int p1Val)
	{
		if (!isLoggingEnabled())
		{
			return;
		}

		ArrayList<String> aParms = new ArrayList<String>();
		ArrayList<Object> vParms = new ArrayList<Object>();
		aParms.add(parm1);
		vParms.add(new Integer(p1Val));

		log(msgCode, aParms, vParms);
	}

	public void logJavaMsgString(String msgCode, String parm1, String p1Val)
	{
		logJavaMsgString(msgCode, parm1, p1Val, false);
	}

	/**
	 * When override is true the message is written even with logging off.
	 */
	public void logJavaMsgString(String msgCode, String parm1, String p1Val, boolean override)
	{
		if (!override && !isLoggingEnabled())
		{
			return;
		}

		ArrayList<String> aParms = new ArrayList<String>();
		ArrayList<Object> vParms = new ArrayList<Object>();
		aParms.add(parm1);
		vParms.add(p1Val);

		log(msgCode, aParms, vParms);
	}

	public void logJavaMsgStringAndInt(String msgCode, String parm1, String p1Val, String parm2, int p2Val)
	{
		if (!isLoggingEnabled())
		{
			return;
		}
		ArrayList<String> aParms = new ArrayList<String>();
		ArrayList<Object> vParms = new ArrayList<Object>();
		aParms.add(parm1);
		aParms.add(parm2);
		vParms.add(p1Val);
		vParms.add(new Integer(p2Val));

		log(msgCode, aParms, vParms);
	}

}
