/*
 * Holds distinct ints in a chained hash table where each value is its own hash, placed in bucket
 * (value & 0x7FFFFFFF) % table.length. add ignores values already present and, once count reaches
 * threshold, rebuilds the table with 2n+1 buckets before inserting. remove unlinks the matching
 * entry, and clear empties the buckets but keeps the current capacity.
 */
package com.norbevia.cm.util;

/**
 * A minimal hash set of primitive ints, avoiding the boxing overhead of
 * java.util.HashSet.
 */
public class  CMIntSet
{
    public CMIntSet(int initialCapacity, float loadFactorValue) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal Initial Capacity: "+
                                               initialCapacity);
        if (loadFactorValue <= 0 || Float.isNaN(loadFactorValue))
            throw new IllegalArgumentException("Illegal Load factor: "+
                                               loadFactorValue);
        // A zero capacity becomes 1 so the modulo in every bucket lookup never divides by zero.
        if (initialCapacity==0)
            initialCapacity = 1;
        loadFactor = loadFactorValue;
        table = new Entry[initialCapacity];
        // With the defaults, 11 * 0.75 = 8.25 truncates to 8. With capacity 1 the threshold is 0,
        // so the first add already grows the table to 3 buckets.
        threshold = (int)(initialCapacity * loadFactorValue);
    }
    public CMIntSet(int initialCapacity) {
        this(initialCapacity, 0.75f);
    }
    public CMIntSet() {
        this(11, 0.75f);
    }

    public int size() {
        return count;
    }
    public boolean isEmpty() {
        return count == 0;
    }

    public boolean contains(int value) {
        if (count == 0)
            return false;

        Entry tab[] = table;
        int hash = value;
        // Masking the sign bit keeps the index non-negative for negative values. For example, -5
        // becomes 2147483643, and 2147483643 % 11 = 8.
        int index = (hash & 0x7FFFFFFF) % tab.length;

        for (Entry e = tab[index] ; e != null ; e = e.next) {
            if ((e.hash == hash) && value==e.key)
                return true;
        }
        return false;
    }

    private void rehash() {
        int oldCapacity = table.length;
        Entry oldMap[] = table;

        // Capacity stays odd: 11 becomes 23, then 47.
        int newCapacity = oldCapacity * 2 + 1;
        Entry newMap[] = new Entry[newCapacity];

        modCount++;
        threshold = (int)(newCapacity * loadFactor);
        table = newMap;

        // Existing Entry objects are relinked rather than copied. Each one is pushed onto the
        // front of its new bucket, so chain order can reverse.
        for (int i = oldCapacity ; i-- > 0 ;) {
            for (Entry old = oldMap[i] ; old != null ; ) {
                Entry e = old;
                old = old.next;

                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    /**
     * A duplicate returns before anything changes. With 11 buckets, the ninth distinct value sees
     * count 8 >= threshold 8 and triggers the rebuild before it is stored.
     */
    public void add(int value) {
        // Makes sure the value is not already in the hashtable.
        if(contains(value))
            return;

        Entry tab[] = table;
        int hash = value;
        int index = (hash & 0x7FFFFFFF) % tab.length;

        modCount++;

        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            // rehash replaced table, so the local array and index must be recomputed, or the entry
            // would land in the discarded array.
            tab = table;
            index = (hash & 0x7FFFFFFF) % tab.length;
        }

        // Creates the new entry.
        Entry e = new Entry(hash, value, tab[index]);
        tab[index] = e;
        count++;
    }

    /**
     * Removing a value that is absent leaves the set untouched.
     */
    public void remove(int value) {
        Entry tab[] = table;
        int hash = value;
        int index = (hash & 0x7FFFFFFF) % tab.length;
        Entry e = tab[index];

        for (Entry prev = null ; e != null ; prev = e, e = e.next) {
            if ((e.hash == hash) && value==e.key) {
                modCount++;
                if (prev != null) {
                    prev.next = e.next;
                    }
                else {
                    tab[index] = e.next;
                }
                count--;
                return;
            }
        }
    }

    public void clear() {
        Entry tab[] = table;
        modCount++;
        for (int index = tab.length; --index >= 0; )
            tab[index] = null;
        count = 0;
    }

    private transient Entry table[];
    private transient int count;
    private int threshold;
    private float loadFactor;
    private transient int modCount = 0;

    // hash bucket has: hashvalue and value
    private static class Entry
    {
        int hash;
        int key;
        Entry next;

        /**
         * Copies the whole remaining chain recursively, not just this entry.
         */
        protected Object clone() {
            return new Entry(hash, key,
                             (next==null ? null : (Entry)next.clone()));
        }

        public int getKey() {
            return key;
        }

        public boolean equals(int value) {
            return (key==value);
        }

        public int hashCode() {
            return hash;
        }

        public String toString() {
            return String.valueOf(this.key);
        }

        Entry(int hash, int key, Entry next) {
            this.hash = hash;
            this.key =  key;
            this.next = next;
        }
    }
}
