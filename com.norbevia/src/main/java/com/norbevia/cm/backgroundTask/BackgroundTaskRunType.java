/*
 * Scheduling modes for a background task: fixed delay, fixed rate, or once.
 */
package com.norbevia.cm.backgroundTask;

public enum BackgroundTaskRunType {
	FIXED_DELAY,
	FIXED_RATE,
	RUN_ONCE
}
