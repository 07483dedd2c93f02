package com.norbevia.cm.store;

import com.norbevia.cm.server.CMException;

// Class for server exception
public class CMCacheException extends CMException
{
    /**
     * Every constructor except the two-argument one fixes the code to cmStoreUnexpectedCacheQuery.
     */
    private static final long serialVersionUID = 8220832311137468279L;

    /**
     * Leaves the code and the cause unset.
     */
    public CMCacheException()
    {
    }

    /**
     * @param msg
     */
    public CMCacheException(String msg)
    {
        /*
         * The exception will always be a cmStoreUnexpectedCacheQuery
         */
        super(new Exception(msg), "cmStoreUnexpectedCacheQuery"); //$NON-NLS-1$
    }

    /**
     * CMCacheException constructor with the Exception 
     * @param his_ex will be the Exception or Exception Class 
     */
    public CMCacheException(Object his_ex)
    {
        /*
         * The exception will always be a cmStoreUnexpectedCacheQuery
         */
        super((Exception)his_ex, "cmStoreUnexpectedCacheQuery"); //$NON-NLS-1$
    }

    /**
     * The only constructor that lets the caller choose the error code.
     */
    public CMCacheException(Throwable t, String rcStr)
    {
        super(t, rcStr);
    }
}
