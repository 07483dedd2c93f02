/*
 * Holds three strings for a package IPF (operation, display path and object class) behind plain
 * getters and setters, with no validation.
 */
package com.norbevia.cm.util;

/**
 * Placeholder for a package IPF.
 * 
 */
public class CMIPFData
{
    private String displayPath_;
    private String objectClass_;
    private String operation_;

    /**
     * Constructor.
     */
    public CMIPFData()
    {
        displayPath_ = null;
        objectClass_ = null;
        operation_   = null;
    }
    
    /**
     * The operation is left null here.
     */
    public CMIPFData(String displayPath, String objectClass)
    {
        displayPath_ = displayPath;
        objectClass_ = objectClass;
    }

    /**
     * The operation comes first, ahead of the display path and object class.
     */
    public CMIPFData(String operation, String displayPath, String objectClass)
    {
        displayPath_ = displayPath;
        objectClass_ = objectClass;
        operation_ = operation;
    }

    public void setDisplayPath(String displayPath)
    {
        displayPath_ = displayPath;
    }
    
    public String getDisplayPath()
    {
      return(displayPath_);

    }
    
    public void setObjectClass(String objectClass)
    {
        objectClass_ = objectClass;
    }
    
    public String getObjectClass()
    {
      return(objectClass_);
    }

    public String getOperation()
    {
      return(operation_);
    }

    public void setOperation(String operation)
    {
      operation_ = operation;
    }

}
