/*
 * Writes an AccumulatingCounter as two flat fields, value then callCount, through a
 * CounterPrinter; it opens no entry blocks, which is why hasEntries reports false.
 */
package com.norbevia.cm.diagnostics.serialization;

import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.Counter;

public class AccumulatingCounterSerializer implements CounterSerializer
{

    public static String[] FIELDS = { "value", "callCount" };

    @Override
    public String[] getFields() {
        return FIELDS;
    }

    @Override
    public boolean hasEntries() {
        return false;
    }

    @Override
    public void serialize(
        Counter counter,
        CounterPrinter itemPrinter)
    {
        // Any other counter type is rejected rather than cast, so the factory must map a counter's
        // reported type to this matching serializer.
        if ( !(counter instanceof AccumulatingCounter) )
        {
            throw new IllegalArgumentException("Counter must be of class " + AccumulatingCounter.class.getName());
        }
        AccumulatingCounter accumulatingCounter = (AccumulatingCounter) counter;
        itemPrinter.printField( "value", accumulatingCounter.getValue() );
        itemPrinter.printField( "callCount", accumulatingCounter.getCallCount() );
    }

}
