package com.norbevia.cm.cache;

/**
 * An int that a method can add to on behalf of its caller.
 */
public class MutableInteger {
    /**
     * Changed only through increment, which adds n. n may be negative, and overflow wraps as plain
     * int arithmetic does.
     */
    private int value;

    public MutableInteger(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    /**
     * Pass a negative n to subtract.
     */
    public void increment(int n) {
        value += n;
    }
}
