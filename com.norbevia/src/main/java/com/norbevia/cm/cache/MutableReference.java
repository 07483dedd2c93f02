/*
 * Holds one value of type T that callers can read and replace; it is null when constructed without
 * an argument.
 */
package com.norbevia.cm.cache;

public class MutableReference<T>
{

    private T value;

    public MutableReference()
    {
    	this(null);
    }
    public MutableReference(T o)
    {
    	value = o;
    }

    public void setValue(T o)
    {
        value = o;
    }

    public T getReference()
    {
        return value;
    }

}
