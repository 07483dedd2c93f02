/*
 * Wraps another iterator and yields only the elements for which the subclass's matches returns
 * true. hasNext pulls from the wrapped iterator until it finds a match and holds that match as a
 * look-ahead. next hands the look-ahead out and remembers it, so that remove can delegate to the
 * wrapped iterator.
 */
package com.norbevia.cm.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class FilteringIterator<T> implements Iterator<T>
{
    public FilteringIterator(Iterator<T> iterator)
    {
        it_ = iterator;
    }

    public boolean hasNext()
    {
        // A held look-ahead is reported without consuming more input, so repeated hasNext calls do
        // not skip elements.
        if(next_ != null)
            return true; 
        while(it_.hasNext())
        {
            next_ = it_.next();
            if(matches(next_))
                return true;
        }
        next_ = null;
        return false;
    }

    public T next()
    {
        if(next_ == null)
            hasNext();
        if(next_ != null)
        {
            current_ = next_;
            next_ = null;
            return current_;
        } else
        {
            throw new NoSuchElementException();
        }
    }

    public void remove()
    {
        if(current_ != null)
        {
            it_.remove();
            current_ = null;
        } else
        {
            throw new IllegalStateException();
        }
    }

    protected abstract boolean matches(Object obj);

    private Iterator<T> it_;
    private T next_;
    private T current_;
}
