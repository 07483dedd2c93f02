package com.norbevia.cm.server;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cmutils.xml.XMLUtils;
import com.norbevia.pogo.util.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * This class is used to specify customized execution errors.
 * CM exceptions may have a cause and are identified by a CMExceptionCode,
 * and optionally limited parameters. These exceptions can be thrown during
 * normal operation or could be used as warnings in a try-catch block.
 */
public class CMException extends Exception implements CMExceptionMessage {

    /**
     * Fixed serialization identity; changing it makes instances serialized under the old value
     * unreadable.
     */
    private static final long serialVersionUID = -1092787211459349798L;

    protected String sCode_;
    /**
     * For the Exception constructors this is the wrapped exception itself; getFullMessage walks
     * it, following nested CMException links.
     */
    public Exception ex_ = null; // Set if there was an Exception that preceded
    private Exception ex2_ = null; // Optional second exception
    /**
     * The Throwable constructors set this to the given throwable. The Exception constructors then
     * reset it to that exception's own cause, so it can differ from getCause().
     */
    public Throwable cause_ = null; // Same as super class
    protected String name_;
    protected Parm[] listExceptionParms_;
    /**
     * Numeric level carried with the exception; only setErrorLevel changes it here.
     */
    public int ErrorLevel = 50000;
    private boolean addStackTrace = false;  //if true then stack traces are added even for non-runtime exceptions
    /**
     * When false, getFullMessage leaves out the trailing " Cause: " section.
     */
    private boolean addCauseToMessage_ = true;   //Append to the exceptionMessage the current/nested cause exceptions? 
    
    /**
     * Name value pair of exception parameters
     */
	public static class Parm extends NameValuePair
    {
        public Parm(String name, String value)
        {
            super(name, value);
        }

        /**
         * String.valueOf turns a null value into the text "null" rather than failing. A String
         * argument binds to the String overload instead.
         */
        public Parm(String name, Object value)
        {
            super(name, String.valueOf(value));
        }
        
        public String toString()
        {
            return "CMException.Parm("+getName()+"="+getValue()+")";
        }
    }
	
    /**
     * Constructs the basic CMException with no parameters.
     */
    public CMException() {
        this((Throwable)null);
    }
    
    /**
     * Constructs the CMException from a basic Exception
     * @param e a basic java exception
     */
	public CMException(Throwable e) {
        this(e, null);
    }
    
    /**
     * Constructs the CMException with a custom CMExceptionCode and no parameter.
     * @param sCode custom CMExceptionCode
     */
    public CMException(String sCode) {
        this((Throwable)null, sCode);
    }
    
    /**
     * Constructs the CMException from a basic Exception and a custom CMExceptionCode.
     * @param e a basic java exception
     * @param sCode custom CMExceptionCode
     */
    public CMException(Throwable e, String sCode) {
        // The Throwable is also handed to the superclass, so getCause() reports it even after the
        // Exception constructors reset cause_.
        super(e);
        //initialize the class from the input parms
        sCode_ = sCode;
        cause_ = e;
        // A missing code is replaced at once, so instances built here never carry a null code.
        if (sCode_ == null)
        {
            // This may also install an "Error" parameter. The varargs constructors overwrite it
            // afterwards with the caller's parameters, even when the code was defaulted.
            setDefaultCode(e);
        }
    }
    
    /**
     * Constructs the CMException from an exception with a CMExceptionCode which
     * include parameters.
     * @param e an exception
     * @param sCode CMExceptionCode
     * @param parms list of parameters
     */
    public CMException(Throwable e, String sCode, Parm ... parms) {
        this(e, sCode);
        listExceptionParms_ = parms;
    }

    /**
     * Constructs a CMException using a CMExceptionCode and a list of parameter
     * pairs
     * @param sCode
     * @param parms a list of parameter name-value pairs
     */
    public CMException(String sCode, Parm ... parms) {
        this((Throwable)null, sCode, parms);
    }

    /**
     * Constructs a CMException using a CMExceptionCode and a single parameter.
     * @param sCode CMExceptionCode
     * @param parmName the named parameter
     * @param parmValue a parameter value
     */
    public CMException(String sCode, String parmName, Object parmValue) {
        this((Throwable)null, sCode, new Parm(parmName, parmValue));
    }
    
    /**
     * Constructs a CMException from a basic Exception.
     * @param e the exception
     */
    public CMException(Exception e) {
        // Java picks this overload for any Exception argument and the Throwable one only for other
        // throwables such as Errors. That choice decides how ex_ and cause_ are filled.
        this((Throwable)e);
        initException(e);
    }

    // Set the ex_ field to the exception provided
    // Set the cause_ field to the cause of the exception provided, or null
    private void initException(Exception e) {
        ex_ = e;
        // Runs after the chained constructor, so cause_ ends up as e's cause (possibly null)
        // rather than e. For a wrapped exception with no cause, no " Cause: " section is printed.
        cause_ = (e!=null) ? e.getCause() : null;
    }
    
    /**
     * Constructs a CMException from a basic Exception and CMExceptionCode
     * @param e the exception
     * @param sCode CMExceptionCode
     */
    public CMException(Exception e, String sCode) {
        this((Throwable)e, sCode);
        initException(e);
    }

    /**
     * Constructs a CMException from a basic Exception, CMExceptionCode,
     * and second exception 
     * @param e the basic exception
     * @param sCode CMExceptionCode
     * @param ex2 second exception
     */
    public CMException(Exception e, String sCode, Exception ex2) {
    	// The second exception is only stored and returned by getException2. It is never part of
    	// any message.
    	this((Throwable)e, sCode);
    	initException(e);
    	ex2_ = ex2;
	}
    
    /**
     * Constructs a CMException from a basic Exception, CMExceptionCode,
     * and a list of parameters
     * @param e the basic exception
     * @param sCode CMExceptionCode
     * @param parms a list of parameters
     */
    public CMException(Exception e, String sCode, Parm ... parms) {
        this((Throwable)e, sCode, parms);
        initException(e);
    }
    
    /**
     * Constructs a CMException from a basic Exception, CMExceptionCode,
     * and a named parameter
     * @param e a basic exception 
     * @param sCode CMExceptionCode
     * @param parmName a named parameter
     * @param parmValue the parameter value
     */
    public CMException(Exception e, String sCode, String parmName, Object parmValue) {
        this((Throwable)e, sCode, new Parm(parmName, parmValue));
        initException(e);
    }

    /**
    * Returns the Exception (if any) that preceded this one
    */
    public Exception getException()
    {
       return ex_;
    }

    /**
    * Returns the second Exception (if any)
    */
    public Exception getException2()
    {
       return ex2_;
    }

	@Override
	public String toString() {
		// Gives the localized, code-based message instead of the class name plus message. It is
		// also what printStackTrace prints as the first line.
		return getMessage();
	}

	public void setErrorLevel(int el)
	{
		ErrorLevel = el;
	}

    /**
     * Returns the CMExceptionCode associated with this exception
     */
    public String getCode() {
        // Guards any path that left the code null. The default is then derived from cause_, not
        // from getCause().
        if (sCode_ == null) {
            setDefaultCode(cause_);
        }
        return sCode_;
    }

	/**
	 * Sets a default code: if there is a cause, the code names a CM error with
	 * the simple name of the cause's class as parameter, otherwise a general
	 * CM error code.
	 */
    private void setDefaultCode(Throwable cause) {
        // Example: a cause of type NullPointerException yields code "cmCMError" with parameter
        // Error=NullPointerException. This replaces any parameters set before.
        if (cause != null) {
	        String errorName = cause.getClass().getSimpleName();
	    	sCode_ = "cmCMError";
	    	Parm[] parms = { new Parm("Error", errorName) };
	    	listExceptionParms_ = parms;
	    } else {
	    	sCode_ = "cmGeneralCMError";
	    }
    }

    public String getFullMessageSys(boolean putStackTrace) {
        return getFullMessage(getDefaultServerLocale(), putStackTrace);
    }

    private Locale getDefaultServerLocale() {
        // Before configuration is loaded there is no server locale, so the JVM default is used.
        if (!ConfigurationFactory.isConfigLoaded()) {
            return Locale.getDefault();
        } else {
            return ConfigurationFactory.getConfig().getServerLocale().toLocale();    
        }
    }
    
    public String getFullMessageSys() {
        return getFullMessageSys(true);
    }
    
    /**
     * Gets the product locale for the current request.
     * 
     * @return the product locale.
     */
    protected Locale getLocale() {
        // English is used unless CMError resources are enabled.
        Locale locale = Locale.ENGLISH;

        if (CMError.getUseResources()) {
            try {
                // Needs a current execution context with a request product locale. Any failure
                // falls back to the server locale, and failing that to English.
                locale = CMExecutionContext.get().getRequestLocale("productLocale").toLocale();
            } catch (Exception e) {
                try {
                    locale = getDefaultServerLocale();
                } catch (Exception ignore) {
                    locale = Locale.ENGLISH;
                }
            }
        }

        return locale;
    }
    
    /**
     * Gets the exception message including the message of the exception nested
     * within or the message of the current exception if the exception is not
     * nested, based on current environment product locale
     * 
     */
    public String getFullMessage() {
        return getFullMessage(getLocale());
    }
    
    /**
     * Gets the exception message including the message of the exception nested
     * within or the message of the current exception if the exception is not
     * nested, based on the specified product locale.
     * This function is just like getMessage() except that it also dives into the nested exception. 
     * @param Locale to get the message for
     * 
     */
    public String getFullMessage(Locale locale) {
        return getFullMessage(locale, true);
    }

    /**
     * Gets the exception message including the message of the exception nested
     * within or the message of the current exception if the exception is not
     * nested, based on the specified product locale.
     * This function is just like getMessage() except that it also dives into the nested exception. 
     * @param Locale to get the message for
     * @param boolean Should the trace include a stack dump 
     * 
     */
    public String getFullMessage(Locale locale, boolean putStackTrace) {
        // A null locale means the server locale, not the request locale.
        if ( null==locale){ // fall back to the server locale
            locale = getDefaultServerLocale();
        }
        StringBuilder ret = new StringBuilder();
        ret.append(getMessage(locale));
        Exception ex = ex_;
        // Stops on reaching cause_ so the cause is not printed both in the chain and in the "
        // Cause: " section. A non-CMException link ends the walk after its own message.
        while(ex != null && ex != cause_) {
        	ret.append(CMConstants.NEW_LINE_SEPERATOR);    // separate multiple exceptions //$NON-NLS-1$
        	// ex is typed Exception, so this binds to the Exception overload. There a stack trace
        	// is added only for RuntimeExceptions or when addStackTrace is set.
        	ret.append(getLocalizedMessage(ex, putStackTrace)); // add the message
        	if (ex instanceof CMException)		// move to next exception in chain
        	{
        		CMException cmex = (CMException)ex;
        		ex = cmex.getException();
        		
        	}
        	else
        	{
        		ex = null;
        	}
        }
        if ( cause_ != null && addCauseToMessage_ ) {
            ret.append(" Cause: ");
            // cause_ is typed Throwable, so this binds to the Throwable overload. That overload
            // always appends a stack trace when putStackTrace is true.
            ret.append(getLocalizedMessage(cause_, putStackTrace));
        }

        
    	return ret.toString();
    }

    
    /**
    * Returns the exception message using the current environment
    * product locale
    */
    @Override
    public String getMessage() {
        return getMessage(getLocale());
    }
    
    /**
     * Returns the exception message for the specified locale
     */
    public String getMessage(Locale locale)
    {
        if ( null==locale){ // fall back to the server locale
            locale = getDefaultServerLocale();
        }
        // Reads sCode_ directly. A null from the message lookup means no text is available, and a
        // message is then built here.
        String strMessage = CMError.getMessage(sCode_, listExceptionParms_, locale);
        
        if(strMessage != null) {
            return strMessage;
        }
        
        /* No message available: build one from the code, class and parameters. */
        StringBuilder ret = new StringBuilder();
        if ( ret.length() == 0 ) {
            // Example fallback: "cmGeneralCMError  class com.norbevia.cm.server.CMException,
            // name=value" for each parameter.
            ret.append(getCode());
            ret.append("  ");
            ret.append(this.getClass().toString());
        }
        
        if(null != listExceptionParms_) {
            for (int i=0; i<listExceptionParms_.length; i++) {
                ret.append(", ");
                ret.append(listExceptionParms_[i].getName());
                ret.append("="); //$NON-NLS-1$
                ret.append(listExceptionParms_[i].getValue());
            }
        }
        
        return ret.toString();
    }
    /**
     * A localizable exception message.
     */
    @Override
    public String getLocalizedMessage()
    {
        return getMessage();
    }

    // Gets the localized message from the passed Throwable including
    // the stack trace
	public String getLocalizedMessage(Throwable throwable) {
		return getLocalizedMessage(throwable, true);
	}

    /**
     * Utility method to fetch the localized message from the passed Throwable, optionally followed by its stack trace.
     * @param throwable to extract the message from
     * @return String message
     */
    public String getLocalizedMessage(Throwable throwable, boolean putStackTrace) {
        StringBuilder ret = new StringBuilder();
        // Unlike the Exception overload, AAAException text is not parsed here and a null message
        // is appended as "null".
        ret.append(throwable.getLocalizedMessage());
        if (putStackTrace ) {
        	ret.append(CMConstants.NEW_LINE_SEPERATOR);
        	ret.append(CMConstants.NEW_LINE_SEPERATOR + "Stack trace:" + CMConstants.NEW_LINE_SEPERATOR); //$NON-NLS-1$
        	ByteArrayOutputStream traceBytes = new ByteArrayOutputStream();
           	PrintStream ps = new PrintStream(traceBytes);
           	throwable.printStackTrace(ps);
           	ret.append(traceBytes.toString());
        }
        return ret.toString();
    }


   
	public String getLocalizedMessage(Exception ex) {
		return getLocalizedMessage(ex, true);
	}

	public String getLocalizedMessage(Exception ex, boolean allowStackTrace) {
	    
		// For an AAAException the message is treated as an XML document of messages.
		String localizedMessage = ex.getLocalizedMessage();
		
		if (ex instanceof AAAException)
		{
			boolean wroteSomething = false;
			StringBuilder ret = new StringBuilder();
			try
			{
		    	XMLDocParser parser = new XMLDocParser();
		    	XMLDoc xmlDoc = null;
		    	xmlDoc = parser.readXML(localizedMessage);
		    	// A missing "messages" element or a parse error throws, and the catch below
		    	// swallows it. The raw text is then used escaped instead.
		    	if (xmlDoc != null && xmlDoc.getRootXMLElement() != null)
		    	{
		    		XMLElement messagesEL = xmlDoc.getRootXMLElement().getChildWithName("messages");
		    		List<XMLElement> messagesList = messagesEL.getChildren();
		    		if (messagesList != null)
		    		{
		    			ListIterator<XMLElement> iter = messagesList.listIterator();
		    			while (iter.hasNext())
		    			{
		    				XMLElement xmlEl = iter.next();
		    				// Only children with a messageString are kept. They are joined with
		    				// new lines and no leading separator.
		    				String message = xmlEl.getOptionalChildValueWithName("messageString");
		    				if (message != null)
		    				{
			    				if ( wroteSomething )
			    					ret.append(CMConstants.NEW_LINE_SEPERATOR);
		    					ret.append(message);
			    				wroteSomething = true;
		    				}
		    				
	    				}
		    		}
		    	}
			}
			catch (Exception e)
			{
				// silent
			}
			// If nothing was extracted the whole raw message is XML-escaped. After this, an
			// AAAException always has non-null text.
			if ( !wroteSomething )
    			ret.append(XMLUtils.escape(localizedMessage));
    		localizedMessage = ret.toString();
		}
		if ( localizedMessage == null ) {
			// Other exceptions with no message fall back to their class name.
			localizedMessage = ex.getClass().toString(); //$NON-NLS-1$
		}
		boolean isRuntimeException = ex instanceof RuntimeException;
		// Checked exceptions get a trace only when addStackTrace is set. RuntimeExceptions get one
		// whenever the caller allows it.
		if ((allowStackTrace && (isRuntimeException || addStackTrace) ))  {
    			StringBuilder ret = new StringBuilder(localizedMessage);
    			ret.append(CMConstants.NEW_LINE_SEPERATOR + "Stack trace:" + CMConstants.NEW_LINE_SEPERATOR); //$NON-NLS-1$
    			ByteArrayOutputStream traceBytes = new ByteArrayOutputStream();
    			PrintStream ps = new PrintStream(traceBytes);
    			ex.printStackTrace(ps);
    			ret.append(traceBytes.toString());
    		
	    	localizedMessage = ret.toString();
		}

		return localizedMessage;
	}

	/**
	 * Accessor method, this method may return null.  It also may return an
	 * empty array.
	 * @return the exception parameters
	 */
	public Parm[] getListExceptionParms_() {
		return listExceptionParms_;
	}

    public NameValuePair[] getParms()
    {
        // Returns the internal array itself, not a copy, and it may be null. Changes made by the
        // caller show up in later messages.
        return listExceptionParms_;
    }
    
    /**
     * Sets a boolean to add stack traces to Exceptions even if the CMException
     * is not based on a RuntimeException.
     * @param addStackTrace the addStackTrace to set
     */
    public void setAddStackTrace(boolean addStackTrace) {
        // Affects only traces added by the Exception overload of getLocalizedMessage, not the
        // Throwable one.
        this.addStackTrace = addStackTrace;
    }

    public void setAddCauseToMessage(boolean addCause) {
        addCauseToMessage_ = addCause;
    }
        
}
