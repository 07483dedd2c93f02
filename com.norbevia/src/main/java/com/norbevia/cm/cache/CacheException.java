package com.norbevia.cm.cache;

/**
 * Unchecked error of the Java cache. The location names the method that failed, for example
 * "Cache.Init", and leads the message.
 */
public class CacheException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CacheException(String msg) {
        super(msg);
    }

    public CacheException(String location, String msg) {
        super(location + ": " + msg);
    }

    /**
     * Unlike the two-argument form, the message gets no location prefix, and the cause is kept for
     * the stack trace.
     */
    public CacheException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
