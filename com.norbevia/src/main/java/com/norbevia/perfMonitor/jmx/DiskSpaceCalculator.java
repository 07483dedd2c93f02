package com.norbevia.perfMonitor.jmx;

import com.norbevia.cm.util.CMDateUtils;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Helper class to calculate metrics value
 * 
 */
abstract class DiskSpaceCalculator implements Runnable {
    /**
     * Recalculation runs at most once per 24 hours: 24 * 3,600,000 = 86,400,000 ms.
     */
    private static final long RECALCULATION_INTERVAL_HOURS = 24;
    private static final long MILLIS_PER_HOUR = 60 * 60 * 1000;
    static final long RECALCULATION_INTERVAL_MILLIS = RECALCULATION_INTERVAL_HOURS
            * MILLIS_PER_HOUR;

    private final Log log = LogFactory.getLog(DiskSpaceCalculator.class);

    private final CMDateUtils.Clock clock;

    /**
     * Fields are volatile because run() executes on an executor thread while JMX getters read them
     * from other threads.
     */
    private volatile double value;
    private volatile long lastCalculated; // in milliseconds
    private volatile boolean isRunning;

    /**
     * lastCalculated starts at 0, so the first isTimeToExecute() call is always true and the first
     * read triggers a calculation.
     */
    DiskSpaceCalculator(CMDateUtils.Clock clock) {
        this.clock = clock;
        this.reset();
    }

    /**
     * Calculates disk space value in bytes
     */
    abstract double calculateValue();

    /**
     * Setting lastCalculated to 0 makes the next check due at once, so the next metric read
     * schedules a fresh calculation.
     */
    public void reset() {
        this.value = 0;
        this.lastCalculated = 0;
    }

    public Date getLastCalculated() {
        return new Date(this.lastCalculated);
    }

    /**
     * Returns the last calculated value, stored in gigabytes. It does not
     * recalculate, so it can be used directly from JMX.
     */
    public double getValue() {
        return this.value;
    }

    /**
     * lastCalculated is set before the calculation, so a failing calculateValue() still waits the
     * full interval before retrying, and the old value is kept.
     */
    public void run() {
        if (checkAndStartRunning()) {
            try {
                lastCalculated = clock.getTimeMillis();
                log.debug("Starting calculation...");
                value = convertBytesToGigabytes(calculateValue());
                if (log.isDebugEnabled()) {
                    log.debug("Calculation result: " + value);
                }
            } finally {
                isRunning = false;
            }
        }
    }

    /**
     * Also true when lastCalculated is 0 after construction or reset.
     */
    public boolean isTimeToExecute() {
        return clock.getTimeMillis() >= lastCalculated
                + RECALCULATION_INTERVAL_MILLIS;
    }

    /**
     * atomic check&set for the isRunning state and isTimeToExecute
     */
    private synchronized boolean checkAndStartRunning() {
        // Checking and setting under one lock stops two executor threads that both saw
        // isTimeToExecute() from calculating at the same time.
        boolean startCalculation = !isRunning && isTimeToExecute();
        if (startCalculation) {
            isRunning = true;
        }
        return startCalculation;
    }

    /**
     * 
     * Helper: convert space value in bytes to gigabytes (1/1024^3)
     * 
     * @param bytes
     *            Bytes
     * @return the value in gigabytes, rounded
     */
    private double convertBytesToGigabytes(double bytes) {
        // Simple calculation for gigabytes
        double gigabytes = bytes * 9.31323E-10;

        // For display reasons, display with different precision.
        // Use rounding and more or less precision depending on actual value
        double precision;
        // Thresholds are in bytes and give about two significant digits. For example, 53,687,091
        // bytes is about 0.05 GB, which falls in the 0.01 GB band and rounds to 0.05.
        if (bytes >= 107374000) { // >= 0.1 GB
            // rounding to 10^-1
            precision = 10;
        } else if (bytes >= 10737400) { // >= 0.01 GB
            // rounding to 10^-2
            precision = 100;
        } else if (bytes >= 1073740) { // >= 0.001 GB
            // rounding to 10^-3
            precision = 1000;
        } else if (bytes >= 107374) { // >= 0.0001 GB
            // rounding to 10^-4
            precision = 10000;
        } else if (bytes >= 10737) { // >= 0.00001 GB
            precision = 100000;
        } else {
            precision = 1000000;
        }
        // Math.round returns a long, so the division by a double precision restores the decimal
        // places.
        gigabytes = Math.round(gigabytes * precision) / precision;

        return gigabytes;
    }
}
