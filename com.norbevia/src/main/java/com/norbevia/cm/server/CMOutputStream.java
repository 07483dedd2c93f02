package com.norbevia.cm.server;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * This class represents an output stream that can be used by the internal servlet in order to void
 * servlet output into a data block.
 *
 */

public class CMOutputStream extends ServletOutputStream {

    /**
     * Null when the empty constructor is used, so every write then throws a NullPointerException.
     */
    private OutputStream os_;


    /**
     * Empty constructor.
     *
     */
    public CMOutputStream() {
    }

    /**
     * Standard constructor, stores the stream.
     *
     * @param os stream
     */
    public CMOutputStream( OutputStream os ) {
        this.os_ = os;
    }


    /**
     * Writes the given string into the stream.
     *
     * @param string input string
     * @exception java.io.IOException if there was problem writting into the stream
     */
    public void print( String string )throws IOException {
        // Encodes with the platform default charset, so non-ASCII output differs between servers.
        byte[] buf = string.getBytes();
        os_.write( buf, 0, buf.length );
    }


    /**
     * Writes the given string into the stream followed by a line separator.
     *
     * @param string input string
     * @exception java.io.IOException if there was problem writting into the stream
     */
    public void println( String string ) throws IOException {
        byte[] buf = string.getBytes();
        os_.write( buf, 0, buf.length );
        // The line separator is written by the inherited println, which passes through print and
        // write to the same stream.
        this.println();
    }


    /**
     * Writes the given integer into the stream.
     *
     * @param param integer to be writtent
     * @exception java.io.IOException if there was problem writting into the stream
     */
    public void write( int param ) throws IOException {
        // Only the low eight bits of param are written, per OutputStream.write.
        os_.write( param );
    }


    /**
     * Writes the given byte array into the stream.
     *
     * @param ba byte array to be written
     * @param offset offset in the array for the data to write
     * @param len length of the data to write
     * @exception java.io.IOException if there was problem writting into the stream
     */
    public void write( byte[] ba, int offset, int len ) throws IOException {
        // Everything goes straight through; this class does no buffering, flushing or closing of
        // its own.
        os_.write( ba, offset, len );
    }


    /**
     * Writes go straight to the stored stream, so it is always ready.
     */
    public boolean isReady() {
        return true;
    }


    /**
     * This stream is never in asynchronous mode, so no write listener can be set.
     */
    public void setWriteListener( WriteListener listener ) {
        throw new IllegalStateException( "CMOutputStream is not asynchronous" );
    }
}
