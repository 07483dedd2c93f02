/*
 * Keeps one shared instance per distinct string value: allocate returns the stored instance equal
 * to its argument, and lookup returns that instance or null. Keys are weak and each value is a
 * WeakReference to the same key string, so strings no caller holds drop out.
 */
package com.norbevia.cm.cache;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Interned strings, implemented via a WeakHashMap.
 */
public class InternedStrings implements ISymbolTable
{
protected WeakHashMap<String,WeakReference<String>> map;
public InternedStrings()
  { this(65535, 1.0f);  }

public InternedStrings(int initialCapacity, float loadFactor)
  { map = new WeakHashMap<String,WeakReference<String>>(
        initialCapacity, loadFactor); }

public synchronized void clear()
  { map.clear(); }

public synchronized String lookup(String string)
  { WeakReference<String> tableRef = map.get(string);
    String tableString = null;
    if (tableRef != null)
      tableString = tableRef.get();
    return tableString; }

public synchronized String allocate(String string)
  { String symbol = null;
    WeakReference<String> tableRef = map.get(string);
    if (tableRef != null)
      symbol = tableRef.get();
    // A cleared reference counts as absent, so the argument itself is stored and returned.
    if (symbol == null)
      { map.put(string, new WeakReference<String>(string));
        symbol = string;  }
    return symbol;  }
}
