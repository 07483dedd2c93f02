package com.norbevia.cm.util;

import com.norbevia.cm.server.CMException;

/**
* Special exception class that represents that an attempt to encode a property failed.
*
* <p>Input parameters:
* <ul>
* <li><b>Name</b> String that represents the name of the property 
* </ul>
* <p>Remarks:
* The contract for this constructor is similar to its base class.
* Unlike the base class, this class will not fill in the traceback.
*/
public class CMBadEncodingException extends CMException
{
    /**
     * The serial id is kept fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = -333464394132401593L;

    public CMBadEncodingException(CMException.Parm parm)
    {
        super("cmBadEncoding", parm);
    }
    
    /**
     * We do not capture the traceback when
     * a bad encoding is thrown.
     */ 
    public Throwable fillInStackTrace()
    {
        // Returning null skips capturing the stack trace when the exception is created.
        return null;
    }
}
