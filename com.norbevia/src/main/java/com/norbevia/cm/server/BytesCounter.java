package com.norbevia.cm.server;

/**
 * Instances of {@link java.io.InputStream} can implement the this interface
 * in order to provide their clients with the amount of bytes read.
 */
public interface BytesCounter
{
    /**
     * Gets the number of bytes read so far.
     * 
     * @return the number of bytes read
     */
    public long getBytesRead();
}
