/*
 * Stores one string value per locale code as a singly linked chain of MLEntry nodes starting at
 * head, and tracks in maxEntry the node that compares greatest. add either replaces the node with
 * the same locale in place or appends the new node at the tail. It keeps maxEntry current,
 * rescanning the chain when the replaced node was the maximum. setAll rebuilds the chain in list
 * order, and the readers walk it from head, so get, size and the contains checks take time
 * proportional to its length.
 */
package com.norbevia.cm.cache;

import java.util.List;

public class MLProp
{
    private MLEntry head;
    private MLEntry maxEntry;

    public MLProp()
    {
    }

    public void add(String value, int localeCode)
    {
        MLEntry newEntry = MLEntry.createMLEntry(value, localeCode);
        if (head == null)
        {
        	maxEntry = newEntry;
            head = newEntry;
        }
        else
        {
            // Raising maxEntry before the splice matters: if the new node wins, a replaced old
            // maximum no longer equals maxEntry, so findAndReplace will not clear it and no rescan
            // runs.
            if (newEntry.compareTo(maxEntry) > 0)
            {
            	maxEntry = newEntry;
            }
            // Head is non-null here, so a null result means a same-locale node was swapped out,
            // and a non-null result is the tail to append to.
            MLEntry l = findAndReplace(newEntry);
            if (l != null)
            {
            	l.setNext(newEntry);
            }
            else if (maxEntry == null)
            {
            	// maxEntry is null only when the replaced node was the maximum and the new node
            	// did not beat it, so the greatest node must be found again over the whole chain.
            	updateMaxEntry();
            }
        }
    }

    private void updateMaxEntry()
    {
    	MLEntry p = head;
        while (p != null)
        {
            if (p.compareTo(maxEntry) > 0)
            {
                maxEntry = p;
            }
            p = p.getNext();
        }
    }

    /**
     * Only the first node whose locale matches is replaced, and the replacement inherits its
     * successor so the rest of the chain stays linked.
     */
    private MLEntry findAndReplace(MLEntry replacement)
    {
        MLEntry l = null;
        MLEntry p = head;
        while (p != null)
        {
            if (p.matchesLocale(replacement.localeCode))
            {
                replacement.setNext(p.getNext());
                if (l == null)
                	head = replacement;
                else
                	l.setNext(replacement);
                if (p == maxEntry)
                {
                    maxEntry = null;
                }
                return null;
            }
            l = p;
            p = p.getNext();
        }
        return l;
    }

    public void setAll(List<String> values, List<Integer> locales)
    {
        clear();
        MLEntry l = null;
        for (int i = 0; i < values.size(); i++)
        {
            // Unlike add, no locale check is made, so repeated locale codes give repeated nodes;
            // locales must be at least as long as values.
            MLEntry p = MLEntry.createMLEntry(values.get(i), locales.get(i).intValue());
            if (p.compareTo(maxEntry) > 0)
                maxEntry = p;
            if (l == null)
            	head = p;
            else
            	l.setNext(p);
            l = p;
        }
    }

    public void clear()
    {
        head = null;
        maxEntry = null;
    }

    public String get(int locale)
    {
        for (MLEntry p = head; null != p; p = p.getNext())
        {
            if (p.matchesLocale(locale))
            {
                return p.getValue();
            }
        }
        return null;
    }

    public boolean containsValue(String value)
    {
        if (value == null)
            return false;
        for (MLEntry p = head; null != p; p = p.getNext())
        {
            if (p.compareValue(value))
                return true;
        }
        return false;
    }

    public boolean containsEntry(MLEntry other)
    {
        if (other == null)
            return false;
        for (MLEntry p = head; null != p; p = p.getNext())
        {
            if (p.compareEntry(other))
                return true;
        }
        return false;
    }

    /**
     * Tries each requested locale in order for an exact match. During the first pass only, it also
     * remembers the last node whose mapped locale equals the final requested locale, and the last
     * node marked default. Without an exact match it falls back to that mapped node, then the
     * default node, then head. For example, with locales {a, b} and no node for a or b, a node
     * mapped to b wins. An empty array returns head, and an empty chain returns null.
     */
    public MLEntry getDefaultEntry(int[] locales)
    {
        MLEntry mappedEntry = null;
        MLEntry defaultEntry = null;
        for (int i = 0; i < locales.length; i++)
        {
            int localeId = MLEntry.getLocale(locales[i]);
            for (MLEntry p = head; null != p; p = p.getNext())
            {
                if (localeId == p.getLocale())
                    return p;
                if (0 == i)
                {
                    if (p.getMappedLocale() == MLEntry.getLocale(locales[locales.length-1]))
                        mappedEntry = p;
                    if (p.isDefault())
                        defaultEntry = p;
                }
            }
        }
        if (null == mappedEntry)
        {
            if (null != defaultEntry)
                mappedEntry = defaultEntry;
            else if (null != head)
                mappedEntry = head;
        }
        return mappedEntry;
    }

    /**
     * Appends to the caller's lists in chain order, so index i in both lists describes the same
     * node.
     */
    public void getAll(List<String> values, List<Integer> locales)
    {
        for (MLEntry p = head; null != p; p = p.getNext())
        {
            values.add(p.getValue());
            locales.add(new Integer(p.getLocaleCode()));
        }
    }

    public int size()
    {
        int size = 0;
        for (MLEntry p = head; null != p; p = p.getNext())
        {
            size++;
        }
        return size;
    }

    public MLEntry getFirst()
    {
        return head;
    }

    public MLEntry getMaxEntry()
    {
        return maxEntry;
    }
}
