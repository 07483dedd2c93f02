package com.norbevia.perfMonitor;

/**
 * The value of a counter that a notification is about.
 */
public enum PerfCounterTypeEnum {
	/**
	 * Reordering these constants changes their ordinals and compareTo order.
	 */
	CTR_COUNT,
	CTR_HIGH_WATERMARK,
	CTR_LOW_WATERMARK
}
