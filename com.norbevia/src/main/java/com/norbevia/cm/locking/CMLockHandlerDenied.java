package com.norbevia.cm.locking;

import com.norbevia.cm.server.CMException;

/**
 * Object thrown when the lock handler is denied
 *
 */
public class CMLockHandlerDenied extends CMException
{

    private static final long serialVersionUID = -1567481035133911076L;
    private boolean critical;
    private String object;

    /**
     * handleCritical runs here a second time, after the object is set, so the "Path" parameter
     * holds the object and not null.
     */
    public CMLockHandlerDenied(boolean critical, String object, String code) {
        this(critical, code);
        this.setObject(object);
        this.handleCritical();
    }
    
    CMLockHandlerDenied(boolean critical, String code)
    {
        super(code);
        this.setCritical(critical);
        this.handleCritical();
    }
    
    /**
     * Only critical denials record a stack trace and a "Path" parameter.
     */
    private void handleCritical() {
        if (this.isCritical()) {
            setAddStackTrace(true);
            listExceptionParms_ = new Parm[] { new CMException.Parm("Path", object) };
        }
    }

    /**
     * Determines whether the exception is critical.
     * @return true if the exception is critical, false otherwise
     */
    public boolean isCritical() {
        return critical;
    }

    /**
     * Sets the critical flag.
     * @param critical the new value of the critical flag.
     */
    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * Retrieves the object which triggered the exception.
     * @return the object involved in the exception. 
     */
    public String getObject() {
        return this.object;
    }

    /**
     * Sets the object which triggered the exception.
     * @param object the object involved in the exception.
     */
    public void setObject(String object) {
        this.object = object;
    }
    
}
