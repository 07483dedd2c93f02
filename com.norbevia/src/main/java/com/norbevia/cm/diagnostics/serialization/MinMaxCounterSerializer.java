/*
 * Writes a MinMaxCounter as three flat fields, value, minValue and maxValue, in FIELDS order and
 * with no entry blocks, so hasEntries returns false.
 */
package com.norbevia.cm.diagnostics.serialization;

import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.MinMaxCounter;

public class MinMaxCounterSerializer implements CounterSerializer
{
    public static final String[] FIELDS = { "value", "minValue", "maxValue" };
    
    @Override
    public String[] getFields()
    {
        return FIELDS;
    }

    @Override
    public boolean hasEntries()
    {
        return false;
    }

    @Override
    public void serialize(Counter counter, CounterPrinter printer)
    {
        // Other counter types are refused with IllegalArgumentException before any field is
        // printed, so the printer never receives partial output.
        if ( !(counter instanceof MinMaxCounter) )
        {
            throw new IllegalArgumentException("Counter must be of class " + MinMaxCounter.class.getName());
        }
        MinMaxCounter minMaxCounter = (MinMaxCounter) counter;
        printer.printField( "value", minMaxCounter.getValue() );
        printer.printField( "minValue", minMaxCounter.getMinValue() );
        printer.printField( "maxValue", minMaxCounter.getMaxValue() );
    }
}
