package com.norbevia.cm.cache;

/**
 * Holder whose value can be swapped after it is shared.
 */
public class MutableReference
{

    private Object value;

    public MutableReference()
    {
    	this(null);
    }
    public MutableReference(Object o)
    {
    	value = o;
    }

    public void setValue(Object o)
    {
        value = o;
    }

    public Object getReference()
    {
        return value;
    }

}
