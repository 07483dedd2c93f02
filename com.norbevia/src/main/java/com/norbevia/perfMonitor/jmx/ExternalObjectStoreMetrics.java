/*
 * Exposes the used and free space of the external object store as a JMX MBean, refreshing each
 * figure in the background at most once per recalculation interval. Each getter passes its
 * DiskSpaceCalculator to the executor when the content manager is in RUNNING mode and the interval
 * has elapsed, then returns the cached gigabyte value right away. A read that starts a
 * recalculation therefore still sees the previous figure, which is zero after a reset. A single
 * shared instance is built at class load from the process-wide provider, state helper, clock and
 * executor.
 */
package com.norbevia.perfMonitor.jmx;

import com.norbevia.cm.backgroundTask.BackgroundTasksManager;
import com.norbevia.cm.externalRepository.ExternalObjectStoreConnectionProvider;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.service.CMRunningMode;
import com.norbevia.cm.util.service.ServiceStateHelper;
import com.norbevia.pogo.monitoring.CounterMbeanInterface;

import java.util.Date;
import java.util.concurrent.Executor;

/**
 * 
 * ExternalObjectStoreMetrics metrics for External Object Store Management of
 * content archive
 * 
 * 
 */
public class ExternalObjectStoreMetrics implements
        ExternalObjectStoreMetricsMBean, CounterMbeanInterface {
    // Singleton implementation for cross class access.
    private static ExternalObjectStoreMetrics instance = new ExternalObjectStoreMetrics(
            "externalObjectStore");

    private final ServiceStateHelper serviceStateHelper;
    private final Executor executor;
    private final String name;
    private final DiskSpaceCalculator usedSpaceCalculator;
    private final DiskSpaceCalculator freeSpaceCalculator;
    private Date lastExternalObjectStoreResetTime;

    /**
     * Creates the metrics MBean with specified name
     * 
     * @param name
     */
    ExternalObjectStoreMetrics(String name) {
        // Wires in the process-wide singletons; the other constructor takes the same collaborators
        // as parameters.
        this(name, ExternalObjectStoreConnectionProvider.getInstance(),
                ServiceStateHelper.getInstance(), CMDateUtils.getClock(),
                BackgroundTasksManager.getManager().getExecutorService());
    }

    ExternalObjectStoreMetrics(String name,
            final ExternalObjectStoreConnectionProvider provider,
            final ServiceStateHelper serviceStateHelper, CMDateUtils.Clock clock,
            final Executor executor) {
        this.name = name;
        this.serviceStateHelper = serviceStateHelper;
        this.executor = executor;
        // Each anonymous calculator reads one byte figure from the provider;
        // DiskSpaceCalculator.run converts it to gigabytes and records when it ran.
        this.usedSpaceCalculator = new DiskSpaceCalculator(clock) {

            @Override
            double calculateValue() {
                return provider.getUsedSpace();
            }
        };
        this.freeSpaceCalculator = new DiskSpaceCalculator(clock) {
            @Override
            double calculateValue() {
                return provider.getFreeSpace();
            }
        };

        // Resetting zeroes both calculators' lastCalculated, so isTimeToExecute is true on the
        // first read (clock time >= 0 + 86,400,000 ms).
        this.reset();
    }

    /**
     * Returns the singleton instance of external object store metrics MBean
     * 
     * @return singleton instance of ExternalObjectStoreMetrics
     */
    public static ExternalObjectStoreMetrics getInstance() {
        return instance;
    }

    // ----------------------------------------------------------
    // METRICS GETTERS
    // ----------------------------------------------------------

    /**
     * Returns the name of this MBean
     * 
     * @return the MBean name.
     */
    public String getName() {
        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.perfMonitor.jmx.ExternalObjectStoreMetricsMBean#getFreeSpace()
     */
    public double getFreeSpace() {
        return getOrCalculateMetric(freeSpaceCalculator);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.perfMonitor.jmx.ExternalObjectStoreMetricsMBean#getUsedSpace()
     */
    public double getUsedSpace() {
        return getOrCalculateMetric(usedSpaceCalculator);
    }

    /**
     * The time check here is not atomic, so two concurrent reads may both submit the calculator.
     * DiskSpaceCalculator.run then rechecks under its synchronized checkAndStartRunning, and only
     * one calculation runs. Example: last calculated at 10:00; a read at 09:59 the next day
     * returns the cached value without submitting, while a read at 10:00 submits and still returns
     * the old value.
     */
    private double getOrCalculateMetric(DiskSpaceCalculator calculator) {
        if (isCMRunning() && calculator.isTimeToExecute()) {
            this.executor.execute(calculator);
        }
        return calculator.getValue();
    }

    protected boolean isCMRunning() {
        return this.serviceStateHelper.getCMRunningMode().equals(
                CMRunningMode.RUNNING);
    }

    /**
     * The reset time comes from the system clock via new Date, while the calculators' timestamps
     * come from the injected clock.
     */
    public void reset() {
        this.lastExternalObjectStoreResetTime = new Date();
        this.usedSpaceCalculator.reset();
        this.freeSpaceCalculator.reset();
    }

    public Date getLastExternalObjectStoreResetTime() {
        return this.lastExternalObjectStoreResetTime;
    }

    /**
     * Returns new Date(0), the epoch, after a reset until the first calculation has started.
     */
    public Date getFreeSpaceLastUpdateTime() {
        return this.freeSpaceCalculator.getLastCalculated();
    }

    public Date getUsedSpaceLastUpdateTime() {
        return this.usedSpaceCalculator.getLastCalculated();
    }

}
