package com.norbevia.perfMonitor.jmx;

import java.util.Date;

public interface ExternalObjectStoreMetricsMBean {

    /**
     * 
     * Returns free space in the external object store in Gigabytes
     * 
     * @return free space in Gigabytes
     */
    public double getFreeSpace();

    /**
     * Taken from the calculator's last start time; before any calculation this is the epoch.
     */
    public Date getFreeSpaceLastUpdateTime();

    /**
     * 
     * Returns total used space in the external object store in Gigabytes
     * 
     * @return used space in Gigabytes
     */
    public double getUsedSpace();

    /**
     * Same as the free space time: the start of the last calculation, or the epoch if none has
     * run.
     */
    public Date getUsedSpaceLastUpdateTime();

    /** Resets all metrics to their default values. */
    public void reset();

    /**
     * The last external object store reset time.
     * 
     * @return the last time this counter was reset
     */
    public Date getLastExternalObjectStoreResetTime();

}
