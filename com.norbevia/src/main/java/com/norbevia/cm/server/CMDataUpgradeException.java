package com.norbevia.cm.server;

/**
 * The exception class to be raised carrying a name with the error to give more information about the objects
 * that couldn't be upgraded.
 */
public class CMDataUpgradeException extends CMException
{
    private static final long serialVersionUID = 1113292298629700861L;

    /**
     * Constructor for data upgrade exception.
     * Store the objects name.
     * Create an Object Error.
     */
    public CMDataUpgradeException( Exception ex, String objectName )
    {
        // Defaults to the error code; a wrapped CMException whose ErrorLevel is 20000 downgrades
        // it to the info code instead.
        super( ex, "cmDataUpgradeError" );
        if (ex instanceof CMException)
        {
            // Only a CMException carries ErrorLevel; other exceptions always keep the error code.
            if (((CMException)ex).ErrorLevel == 20000)
            {
                sCode_ = "cmDataUpgradeInfo";
            }
        }
        objectName_ = objectName;
    }

    /**
     * Constructor for data upgrade exception.
     * Store the objects name.
     */
    public CMDataUpgradeException( Exception ex, String objectName, String errorCode )
    {
        // The caller's code is used as given, with no ErrorLevel check.
        super( ex, errorCode );
        objectName_ = objectName;
    }

    /**
     * Return the name of the object that is being upgraded
     * and raised an error.
     *
     * @return objectName_ - name of the object as a string
     */
    public String getObjectName()
    {
        return objectName_;
    }

    private String objectName_ = null;

}
