package com.norbevia.perfMonitor;

/**
 * Receives the value changes of a counter, carrying the old value next to the new one.
 */
public interface PerfNotification {
	/**
	 * Carries a change of the current period's value.
	 */
	public void sendThisPeriodValueChangeNotification(PerfCounterTypeEnum counter, long oldValue, long newValue);

	/**
	 * Carries a change of the total value.
	 */
	public void sendTotalValueChangeNotification(PerfCounterTypeEnum counter, long oldValue, long newValue);
}
