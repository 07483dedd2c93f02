package com.norbevia.cm.util;

/**
 * CMObjectRef is used to to wrap an Object so that it can be passed to a function and then used in the calling
 * function.
 *
 */
public class CMObjectRef
{
    /**
     * The holder can be changed through set, so a called method can hand a value back to its
     * caller.
     */
    private Object referred_;
    
    /**
     * The constructor.
     * 
     * @param referred - object to be referred to
     */
    public CMObjectRef(Object referred)
    {
        referred_ = referred;
    }

    /**
     * Empty Constructor to create an empty CMObjectRef.
     */
    public CMObjectRef()
    {
        this(null);
    }
    
    /**
     * Used to get the referenced Object
     * 
     * @return the referred object
     */
    public Object get()
    {
        return referred_;
    }

    /**
     * Used to set the referenced Object
     * 
     * @param object
     */
    public void set(Object object)
    {
        referred_ = object;
    }
    
}
