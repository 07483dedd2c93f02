/*
 * Writes an AllInOneCounter as a list of entries. serialize walks the counter's entry iterator
 * and, inside one beginEntries/endEntries block, prints each entry's six fields in the order
 * listed in FIELDS, bracketed by beginEntry and endEntry. hasEntries returns true to match this
 * nested shape.
 */
package com.norbevia.cm.diagnostics.serialization;

import com.norbevia.cm.diagnostics.AllInOneCounter;
import com.norbevia.cm.diagnostics.Counter;

public class AllInOneCounterSerializer implements CounterSerializer
{
    public static final String[] FIELDS = { "value", "callCount", "minValue", "maxValue", "stdDev", "data" };
    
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
        // A mismatched counter type fails before anything is printed, so the printer never
        // receives a half-open entries block.
        if ( !(counter instanceof AllInOneCounter) )
        {
            throw new IllegalArgumentException("Counter must be of class " + AllInOneCounter.class.getName());
        }
        AllInOneCounter allInOneCounter = (AllInOneCounter) counter;
        printer.beginEntries();
        AllInOneCounter.Iterator iterator = allInOneCounter.entries();
        // next() is called before the first read, so a counter with no entries still yields an
        // empty beginEntries/endEntries pair.
        while ( iterator.next() )
        {
            printer.beginEntry();
            printer.printField( "value", iterator.getValue() );
            printer.printField( "callCount", iterator.getCallCount() );
            printer.printField( "minValue", iterator.getMinValue() );
            printer.printField( "maxValue", iterator.getMaxValue() );
            printer.printField( "stdDev", iterator.getStdDev() );
            printer.printField( "data", iterator.getData() );
            printer.endEntry();
            
        }
        printer.endEntries();

    }
}
