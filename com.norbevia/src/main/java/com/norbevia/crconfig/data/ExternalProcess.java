package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgPreferences;
import com.norbevia.crconfig.CnfgResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ExternalProcess
{
	public ExternalProcess(String sProcessName, String[] args) 
	{
		// The defaults are a 500 ms wait interval and 3600 tries, so an idle process is abandoned
		// after roughly 3600 × 0.5 s = 30 minutes.
		Integer iWaitInterval = (Integer)CnfgPreferences.getInstance().getProperty("ExternalProcessWaitInterval", "500",
																				   Integer.class);
		Integer iMaxTries = (Integer)CnfgPreferences.getInstance().getProperty("ExternalProcessMaxTries", "3600", 
																			   Integer.class);

		commonInit(sProcessName, args, iWaitInterval, iMaxTries);
	} 
	
	/**
	 * A null interval or try count causes a NullPointerException only when executeExternalProcess
	 * runs.
	 */
	public ExternalProcess(String sProcessName, String[] args, Integer iWaitInterval,
					   Integer iMaxTries) 
	{
		commonInit(sProcessName, args, iWaitInterval, iMaxTries);
	} 

	private void commonInit(String sProcessName, String[] args, Integer iWaitInterval,
					   Integer iMaxTries) 
	{
		m_sProcessName = sProcessName;
		m_argsArray = args; 

		m_waitInterval = iWaitInterval;
		m_maxTries = iMaxTries;
	} 

	/** 
	 * Builds the argument array for the process; slot 0 is left free for the process name.
	 */
	public static String[] resolveArguments( HashMap arguments, ArrayList paramList, HashMap valueMap ) 
	{ 
		String[] argsArray = null; 
	
		// To hold the intermediate arguments found so far.
		ArrayList argsList = new ArrayList();
	
		for ( int index = 0; index < arguments.size(); index++ ) 
		{ 
			// Get the argument 
			Integer iIndex = new Integer( index ); 
			// A gap in the keys makes arg null, and the next line then throws.
			Object[] arg = (Object[]) arguments.get( iIndex ); 
	
			// First get the value 
			String sValue = ""; // The final value that is added to the list 
			if ( ((String)arg[0]).length() > 0 ) 
			{ 
				// This is a constant and we just use it 
				argsList.add( (String)arg[0] ); 
			} 
			
			else
			{ 
				// This is a parameter that must be resolved to its value 
	
				String sReference = (String)arg[1]; 
	
				if ( sReference.length() != 0 ) 
				{ 
					// Check the local params first
					Parameter p = null;
	
					for ( int j = 0; j < paramList.size(); j++ ) 
					{ 
						Parameter param = (Parameter) paramList.get( j ); 
	
						if ( param.getName().equals( sReference ) ) 
						{ 
							p = param; 
							break; 
						} 
					} 
	
					// Parameters from the supplied list shadow global ones that have the same
					// name.
					if ( p == null ) // We didn't find a parameter in the given list 
					{ 
						p = DataManager.getInstance().findParm( sReference ); 
					} 
	
					// An unresolved reference, or an empty constant with an empty reference, adds
					// no slot at all. Later arguments therefore shift left.
					if ( p != null ) 
					{ 
						// We found the parameter so use its value 
						Object oValue = p.getValue(); 
						sValue = ( oValue == null ) ? "" : oValue.toString(); 
	
						HashMap map = (HashMap)valueMap.get( iIndex ); // valueMap contains the hashmap of all the mapped values 
						
						if ( map != null ) 
						{ 
							String sMappedValue = (String)map.get( sValue ); 
							// Once a value map exists for an index, any value not found in it
							// becomes the empty string instead of being passed through.
							sValue = ( sMappedValue != null ) ? sMappedValue : ""; 
						} 
	
					// Add this value to the list for now 
						argsList.add( sValue ); 
					} 
				} 
				
			} 
			
		} 

		// Now that we have the list of args ready, copy it to the args array. 
		// Put the first argument as the name of the program that we are going 
		// to execute. Now the following are the args to the process. 
		argsArray = new String[argsList.size() + 1]; 
		// Slot 0 stays null here. executeExternalProcess fills it with the process name.
		for ( int i = 0; i < argsList.size(); i++ ) 
		{ 
			argsArray[i+1] = (String)argsList.get( i ); 
		} 

		return argsArray;	
	} 
		
	/** 
	 * 
	 * @exception ExternalProcessException When an IO exception has occurred or the process timed out 
	 * @exception InterruptedException When an externalprocess execution has been interrupted  
	 * @return int The exit value of the process 
	 */ 
	public int executeExternalProcess() throws ExternalProcessException, InterruptedException 
	{ 
		Process process = null; 
		int retVal = 0; 

		try 
		{ 
			// need to make the first arg the name of the executable
			m_argsArray[0] = m_sProcessName;
			
			process = Runtime.getRuntime().exec( m_argsArray ); 

			if ( CnfgLog.isDebugEnabled() ) 
			{ 
				StringBuffer cmdLine = new StringBuffer(1024);
				// quote arguments and put a space between each argument
				for (int j = 0; j < m_argsArray.length; j++)
				{
					// Quoting is only for the debug log. The real exec call receives the array
					// unquoted.
					if (-1 != m_argsArray[j].indexOf(' '))
					{
						cmdLine.append('"').append(m_argsArray[j]).append('"');
					}
					else
					{
						cmdLine.append(m_argsArray[j]);
					}

					if (j < m_argsArray.length - 1)
					{
						cmdLine.append(" ");
					}
				}
				CnfgLog.debug("Process (" + process.toString() + ") excecuting : " + cmdLine); 
			} 

			InputStream input = process.getInputStream(); 
			InputStream error = process.getErrorStream(); 

			byte[]  b = new byte[ 512 ]; 
			boolean alive = true; 

			boolean incrementTries = false; 
			int numberOfTries = 0; 

			// Each idle poll counts as a try, and any output received resets the count to 0. So
			// the timeout measures inactivity, not total run time.
			while ( alive && ( numberOfTries < m_maxTries.intValue() ) ) 
			{ 
				try 
				{ 
					retVal = process.exitValue(); 
					alive = false; 
				} 
				catch( IllegalThreadStateException e ) 
				{ 
					// Continue to poll the process 
					if ( CnfgLog.isDebugEnabled() ) 
					{ 
						CnfgLog.debug("No response from the process (" + process.toString() + ") , so keep polling. This is attempt # " + numberOfTries );
 					} 
				} 

				incrementTries = false; 

				// Pipes are drained while polling so that a child blocked on a full output buffer
				// can still finish. Output still pending at exit is not read.
				if ( input.available() > 0 ) 
				{ 
					int r = input.read( b ); 
					if ( r > 0 ) 
					{ 
						String str = new String( b, 0, r ); 
						m_sbInputMsg.append(str); 
						numberOfTries = 0; 
					} 
				} 
				else 
				{ 
					// A single idle stream is enough to count a try, even if the other stream
					// produced data.
					incrementTries = true; 
				} 

				if ( error.available() > 0 ) 
				{ 
					int r = error.read( b ); 
					if ( r > 0 ) 
					{ 
						String str = new String( b, 0, r ); 
						m_sbErrorMsg.append( str ); 
						numberOfTries = 0; 
					} 
				} 
				else 
				{ 
					incrementTries = true; 
				} 

				if ( incrementTries ) 
				{ 
					numberOfTries++; 
				} 

				if ( alive ) 
				{ 
					Thread.sleep( m_waitInterval.longValue() ); 
				} 
				else 
				{
					if ( CnfgLog.isDebugEnabled() ) 
					{ 
						CnfgLog.debug("Process (" + process.toString() + ") is done, retval = " + retVal + ", number of tries = " + numberOfTries ); 
					} 
				} 
			} 

			// A process that never exited after maxTries idle polls is reported as a timeout. It
			// is not destroyed on this path.
			if ( numberOfTries >= m_maxTries.intValue() ) 
			{ 
				String[] args = { m_sProcessName };
				String sMessage = CnfgResource.getMessage("Message.extps.timeout.notification", args); 
				CnfgLog.error( sMessage ); 
				throw new ExternalProcessException( sMessage ); 
			} 
		} 
		catch ( InterruptedException ie ) 
		{ 
			if ( CnfgLog.isDebugEnabled() ) 
			{ 
				CnfgLog.debug(ie); 
			} 
			
			// Only an interrupt kills the child before rethrowing.
			if (process != null)
			{
				process.destroy();
			}
			throw ie; 
		} 
		catch (IOException e) 
		{ 
			CnfgLog.error( e ); 
			String[] args = { m_sProcessName, e.getLocalizedMessage() };
			String sMessage = CnfgResource.getMessage("Message.extps.ioexception.notification",args); 
			throw new ExternalProcessException( sMessage, e ); 
		} 
		finally 
		{ 
			// All three streams are closed on every path. Each close is tried independently so
			// that one failure does not skip the others.
			if ( null != process ) 
			{ 
				try 
				{ 
					process.getOutputStream().close(); 
				} 
				catch ( IOException e ) 
				{ 
					if ( CnfgLog.isDebugEnabled() ) 
					{ 
						CnfgLog.debug("Exception occurred while closing input stream of Process (" + process.toString() + ")."); 
					} 
					//ignore, nothing we can do 
				} 

				try 
				{ 
					process.getInputStream().close(); 
				} 
				catch ( IOException e ) 
				{ 
					if ( CnfgLog.isDebugEnabled() ) 
					{ 
						CnfgLog.debug("Exception occurred while closing output stream of Process (" + process.toString() + ")."); 
					} 
					//ignore, nothing we can do 
				} 

				try 
				{ 
					process.getErrorStream().close(); 
				} 
				catch ( IOException e ) 
				{ 
					if ( CnfgLog.isDebugEnabled() ) 
					{ 
						CnfgLog.debug("Exception occurred while closing error stream of Process (" + process.toString() + ")."); 
					} 
					//ignore, nothing we can do 
				} 
			} 
		} 

		return retVal; 
	} 
						
	public String getErrorMsg() 
	{ 
		// Standard output comes first, followed by standard error. Each stream is kept in order,
		// but the two are not interleaved.
		return m_sbInputMsg.toString() + m_sbErrorMsg.toString();
	} 

	private String   m_sProcessName; 
	private String[] m_argsArray; 
	
	private StringBuffer m_sbInputMsg = new StringBuffer(); 
	private StringBuffer m_sbErrorMsg = new StringBuffer(); 
	
	private Integer m_maxTries; 
	private Integer m_waitInterval; 

	
	/**
	 * These are not returned by executeExternalProcess, which returns the child's own exit value.
	 */
	public static final int SUCCESS = 0; 
	public static final int FAILED = -1; 
}
