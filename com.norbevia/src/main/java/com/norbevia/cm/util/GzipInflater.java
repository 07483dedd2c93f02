package com.norbevia.cm.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Gets the uncompressed size of a compressed input stream.
 * <p>
 */

public class GzipInflater {

    /**
     * Measures the uncompressed size of a gzip stream by reading it fully.
     */
    public GzipInflater() {
    }

    /**
     *
     * Reads the input stream. Returns the total number of bytes read.
     *
     * @param in gzip compressed input stream
     * @return total number of bytes read
     */
    public long inflate( InputStream in ) throws IOException {

        long written = 0;

        try {

            in = new GZIPInputStream(new BufferedInputStream(in, 32768));

            byte[] buf = new byte[8192];

            // Data is only counted, never kept; a read returning 0 would end the loop early.
            int bytesRead = in.read( buf );
            while ( bytesRead > 0 ) {
                written += bytesRead;
                bytesRead = in.read( buf );
            }
        } finally {
            // Closing the gzip stream also closes the caller's stream.
            if ( in != null ) {
                in.close ();
            }
        }

        return written;
    }
}
