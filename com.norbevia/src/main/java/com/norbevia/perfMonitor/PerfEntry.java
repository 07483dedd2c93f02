package com.norbevia.perfMonitor;

import java.io.PrintStream;

/**
 * An entry registered with the PerfMonitor: a category, a counter or a measure. Flags given at
 * creation make an entry mandatory (2), which keeps it enabled, or permanent (4), which keeps it
 * registered when its category is disabled.
 */
public interface PerfEntry {
	public String getName();

	public String getDescription();

	public boolean isEnabled();

	public void enable();

	public void disable();

	/**
	 * In PerfCategory and PerfMeasure, enable, disable and setEnabled are ignored for a mandatory
	 * entry.
	 */
	public void setEnabled(boolean bEnabled);

	public boolean isMandatory();

	public boolean isPermanent();

	/**
	 * Writes the entry's values as the rest of one row in the column layout of PerfOutputCsv.
	 */
	public void outputToCsv(PrintStream out);

	/**
	 * Writes the entry's values as XML elements; the last period when bOutputLastPeriod is set,
	 * else the current period, followed by the totals.
	 */
	public void outputToXml(PrintStream out, boolean bOutputLastPeriod);

	/**
	 * PerfMeasure ignores this for a mandatory entry, and PerfCategory has nothing to reset.
	 */
	public void resetAll();

	/**
	 * Closes the current period: its values become the last period and are added to the totals.
	 */
	public void resetPeriod();

	/**
	 * PerfCategory and PerfMeasure accept the object and ignore it.
	 */
	public void setNotificationObject(PerfNotification notif);

	/**
	 * Sets the base entry that percentages are computed against.
	 */
	public void setPct(PerfEntry base);
}
