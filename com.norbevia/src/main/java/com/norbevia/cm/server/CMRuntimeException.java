package com.norbevia.cm.server;

import com.norbevia.pogo.util.NameValuePair;

/**
 * Base class for all run-time exceptions produced by the CM package.
 * <p>
 * This class provides a near equivalence to {@code CMException}, but doesn't share an
 * inheritance model, so is incompatible with catch clauses defined at {@code CMException}. The
 * main scenario for using this class is to throw an exception from within an execution method that
 * doesn't support checked exceptions, such as {@link java.util.Iterator#next() Iterator.next}.
 *
 * @see CMException
 *
 */
public class CMRuntimeException extends RuntimeException implements CMExceptionMessage {

    /**
     * This is a fixed serialVersionUID, so serialized forms stay compatible only while the field
     * layout is compatible.
     */
    private static final long serialVersionUID = 235531725461876352L;

    private String sCode;
    private CMException.Parm[] parms;

    /**
     * Creates a new CMRuntimeException with the given Throwable.
     *
     * @param t A Throwable used to create a CMRuntimeException.
     */
    public CMRuntimeException(Throwable t)
    {
        super(t);
    }

    public CMRuntimeException (Throwable t, String sCode)
    {
        super (sCode, t);
        this.sCode = sCode;
    }

    public CMRuntimeException (Throwable t, String sCode, CMException.Parm parm)
    {
        this(t, sCode, new CMException.Parm[] {parm});
    }

    public CMRuntimeException (String sCode)
    {
        // The cast to Parm[] picks the array constructor; a bare null would make the call
        // ambiguous.
        this (null, sCode, (CMException.Parm[]) null);
    }

    public CMRuntimeException (String sCode, CMException.Parm parm)
    {
        this (null, sCode, parm);
    }

    public CMRuntimeException (String sCode, CMException.Parm[] parms)
    {
        this ((Throwable) null, sCode, parms);
    }

    public CMRuntimeException (Throwable t, String sCode, CMException.Parm[] parms)
    {
        this (t, sCode);
        this.parms = parms;
    }

    @Override
    public String getCode ()
    {
        // Without a code, as with the Throwable-only constructor, this reports the generic
        // "cmCMError".
        String strCode = sCode;
        if (strCode == null)
            strCode = "cmCMError";
        return strCode;
    }

    @Override
    public NameValuePair [] getParms ()
    {
        // Returns the stored array itself, null when none was given.
        return parms;
    }
}
