package com.norbevia.cm.store;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.CMExecutionContext;

// Class for server exception
public class CMCacheCAMException extends CMCacheException
{
    /**
     * The message text decides the error code: a plain failure gives an unexpected cache query
     * code, and a passport failure leads to revalidation.
     */
    private static final long serialVersionUID = -1012238816192200363L;

    /**
     * Leaves the code and the cause unset.
     */
    public CMCacheCAMException()
    {
    }

    /**
     * @param msg
     */
    public CMCacheCAMException(String msg)
    {
        // This is the default code, replaced below when the message shows the passport must be
        // revalidated.
        sCode_ = "cmStoreUnexpectedCacheQuery"; //$NON-NLS-1$
        ex_ = new Exception(msg);

        // msg must not be null, because needReAuthenticate calls indexOf on it.
        if (needReAuthenticate(msg))
        {
            sCode_ = "cmCAMReAuthenticate"; //$NON-NLS-1$
            // If revalidation fails the code becomes an authentication failure and the cause is
            // replaced by that error.
            reValidatePassport();
        }
    }

    /*
     * Analyze the CAM msg for the case that the passport is invalid.
     */
    private boolean needReAuthenticate(String msg)
    {
        // Using > 0 means a match at position 0 is not counted; the code must appear after the
        // start of the message.
        return (msg.indexOf("CAM-AAA-0002") > 0); //$NON-NLS-1$
    }

    /*
     * Validate the current passport to try to recover if the passport is invalid.
     */
    private void reValidatePassport()
    {
        // Uses the passport of the current execution context, not one from the message.
        String sPassportId = CMExecutionContext.get().getAccManPassportID();
        try
        {
            // If the passport is valid, the code stays as the reauthenticate code.
            AccMan.validatePassport(sPassportId);
        }
        catch (AAAException e)
        {
            sCode_ = "cmAuthenticateFailed"; //$NON-NLS-1$
            ex_ = e;
        }
    }
}
