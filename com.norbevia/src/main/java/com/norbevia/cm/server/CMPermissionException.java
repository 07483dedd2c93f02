package com.norbevia.cm.server;

/**
 * Content Manager permission exception class.
 * Produces exceptions related to permission errors. The error message is formatted depending on the permission.
 * If the permission is "read", "write" or "setPolicy" this will produce the corresponding exception.
 * Otherwise it will produce a generic "no permission" exception naming the permission.
 */
public class CMPermissionException extends CMException
{
    private static final long serialVersionUID = 4663311162186078973L;

    /**
     * Public constructor: stores the permission and object name and selects the error code.
     */
    public CMPermissionException( String permission,
                                  String objectName)
    {
        permission_ = permission;
        objectName_ = objectName;
        // A null permission throws a NullPointerException here.
        if ( permission.equals("read") )
        {
            sCode_ = "cmNoRead";
        }
        else if ( permission.equals("write") )
        {
            sCode_ = "cmNoWrite";
        }
        else if ( permission.equals("setPolicy") )
        {
            sCode_ = "cmNoSetPolicy";
        }
        else
        {
            sCode_ = "cmNoPermission";
            // Only the generic code gets the permission name, since the other codes already imply
            // it.
            listExceptionParms_ =
                    new Parm[] { new Parm("object", objectName),
                                 new Parm("permission", permission)
                               };
        }
        // The three specific codes carry just the object name.
        if( listExceptionParms_ == null )
            listExceptionParms_ =
                    new Parm[] { new Parm("object", objectName)
                               };
    }

    /** the operation permission **/
    protected String permission_;

    /** the name of the object involved in the CMPermissionError exception. **/
    protected String objectName_;

}
