package com.norbevia.perfMonitor;

/**
 * Marks an entry whose values are read through bean-style getters, as PerfCounter's are by the JMX
 * session metrics.
 */
public interface PerfEntryBean {
}
