/*
 * Writes a TopTenCounter as a list of entries, each holding a value and the string form of its
 * data, inside one beginEntries/endEntries block; hasEntries returns true accordingly.
 */
package com.norbevia.cm.diagnostics.serialization;

import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.TopTenCounter;

public class TopTenCounterSerializer implements CounterSerializer
{
    public static final String[] FIELDS = { "value", "data" };
    
    @Override
    public String[] getFields()
    {
        return FIELDS;
    }

    @Override
    public boolean hasEntries()
    {
        return true;
    }

    @Override
    public void serialize(Counter counter, CounterPrinter printer)
    {
        if ( !(counter instanceof TopTenCounter) )
        {
            throw new IllegalArgumentException("Counter must be of class " + TopTenCounter.class.getName());
        }
        TopTenCounter topTenCounter = (TopTenCounter) counter;
        printer.beginEntries();
        // Slots are read from index 0 up to maxEntries, and the first slot whose data is null ends
        // the loop, so filled slots must come first; any slot after a gap is not printed.
        for ( int i=0; i < topTenCounter.maxEntries(); i++ )
        {
            TopTenCounter.Entry entry = topTenCounter.getEntry(i);
            if ( entry.data == null )
            {
                break;
            }
            printer.beginEntry();
            printer.printField( "value", entry.value );
            printer.printField( "data", entry.data.toString() );
            printer.endEntry();
        }
        printer.endEntries();

    }

}
