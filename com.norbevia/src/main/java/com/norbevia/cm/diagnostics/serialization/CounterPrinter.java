/*
 * Callback sink for serializers: fields are printed either directly or between beginEntry and
 * endEntry, with all entries enclosed by beginEntries and endEntries.
 */
package com.norbevia.cm.diagnostics.serialization;

public interface CounterPrinter
{    
    public void printHeader();
    public void printField( String name, long value );
    public void printField( String name, double value );
    public void printField( String name, String value );
    public void beginEntries();
    public void endEntries();
    public void beginEntry();
    public void endEntry();
    public void printFooter();

}
