/*
 * Writes one counter kind to a CounterPrinter, and reports its field names and whether it emits
 * entries.
 */
package com.norbevia.cm.diagnostics.serialization;

import com.norbevia.cm.diagnostics.Counter;

public interface CounterSerializer
{
    public void serialize( Counter counter, CounterPrinter itemPrinter );
    public String[] getFields();
    public boolean hasEntries();
}
