package com.norbevia.cm.util;

import com.norbevia.perfMonitor.PerfTimer;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 *
 * Class to add metrics to reads of CM reads of streams
 * Adds metrics to signal the duration of the reads
 *
 */
public class CMReaderWithMetrics extends FilterReader {

    /**
     * The same timer is started and stopped around every read, so it accumulates time across all
     * reads on this reader.
     */
    final PerfTimer timer_;

    public CMReaderWithMetrics( Reader r, PerfTimer t ) {
        super(r);
        timer_ = t;
    }

    @Override
    public int read() throws IOException {
        timer_.start();
        try {
            return in.read();
        } finally {
            // Stopping in finally keeps start and stop paired even when a read throws.
            timer_.stop();
        }
    }
    @Override
    public int	read(char[] cbuf, int offset, int length) throws IOException {
        timer_.start();
        try {
            // Returning -1 at end of stream is passed through untouched.
            return in.read( cbuf, offset, length );
        } finally {
            timer_.stop();
        }
    }
    @Override
    public int	read(char[] cbuf) throws IOException {
        timer_.start();
        try {
            return in.read( cbuf );
        } finally {
            timer_.stop();
        }
    }

}
