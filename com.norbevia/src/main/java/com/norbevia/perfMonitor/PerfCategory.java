package com.norbevia.perfMonitor;

import java.io.PrintStream;

/**
 * Holds only a name, description and flags; the output, reset, notification and percentage methods
 * do nothing, so a category carries no values of its own.
 */
public class PerfCategory implements PerfEntry {
	private String name;
	private String description;
	private boolean bEnabled;
	private boolean bMandatory;
	private boolean bPermanent;

	protected PerfCategory(final String name, final String description, final int flags) {
		this.name = name;
		this.description = description;
		// Bit 2 marks the entry mandatory and bit 4 permanent; other bits are ignored. Example:
		// flags 6 sets both, flags 1 sets neither.
		bMandatory = (flags & 2) > 0;
		bPermanent = (flags & 4) > 0;
		bEnabled = bMandatory;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#disable()
	 */
	@Override
	public void disable() {
		// A mandatory category never changes its enabled state here, and bEnabled starts true
		// for it in the constructor, so isEnabled stays true for a mandatory category.
		if (!bMandatory) {
			bEnabled = false;
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#enable()
	 */
	@Override
	public void enable() {
		if (!bMandatory) {
			bEnabled = true;
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#getDescription()
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return bEnabled;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#isMandatory()
	 */
	@Override
	public boolean isMandatory() {
		return bMandatory;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#isPermanent()
	 */
	@Override
	public boolean isPermanent() {
		return bPermanent;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#outputToCsv(java.io.PrintStream)
	 */
	@Override
	public void outputToCsv(final PrintStream out) {
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#outputToXml(java.io.PrintStream,
	 *      boolean)
	 */
	@Override
	public void outputToXml(final PrintStream out, final boolean bOutputLastPeriod) {
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#resetAll()
	 */
	@Override
	public void resetAll() {
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#resetPeriod()
	 */
	@Override
	public void resetPeriod() {
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(final boolean bEnabled) {
		// Same rule as enable and disable: the request is dropped silently for a mandatory
		// category.
		if (!bMandatory) {
			this.bEnabled = bEnabled;
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.perfMonitor.PerfEntry#setNotificationObject(com.norbevia.perfMonitor
	 * .PerfNotification)
	 */
	@Override
	public void setNotificationObject(final PerfNotification notif) {
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.perfMonitor.PerfEntry#setPct(com.norbevia.perfMonitor.PerfEntry)
	 */
	@Override
	public void setPct(final PerfEntry base) {
	}

	/**
	 * Returns a string representation of this object. In general, the toString
	 * method returns a string that "textually represents" this object.
	 *
	 * @return a string representation of this object.
	 */
	public String toString() {
		return name;
	}
}
