package com.norbevia.perfMonitor.jmx;

/**
 * 
 * MBeanNotificationQueue notification object.
 * 
 */
public class MBeanNotificationObject {
    /**
     * Values are boxed as Comparable so long and double metrics share one notification type.
     */
    private String mMetric = null;
    private Comparable<?> mOldValue;
    private Comparable<?> mNewValue;

    /**
     * Creates a notification object.
     * @param metric name of the metric attribute.
     * @param oldValue old value of the attribute.
     * @param newValue new value of the attribute.
     */
    public MBeanNotificationObject(String metric, long oldValue, long newValue) {
        mMetric = metric;
        // Old and new values keep the boxed type of the constructor used, Long here and Double in
        // the other.
        mOldValue = new Long(oldValue);
        mNewValue = new Long(newValue);
    }

    /**
     * Creates a notification object.
     * @param metric name of the metric attribute.
     * @param oldValue old value of the attribute.
     * @param newValue new value of the attribute.
     */
    public MBeanNotificationObject(String metric, double oldValue, double newValue) {
        mMetric = metric;
        mOldValue = new Double(oldValue);
        mNewValue = new Double(newValue);
    }
    
    /**
     * Get the metric for this notification object.
     * @return metric
     */
    public String getMetric() {
        return mMetric;
    }

    /**
     * Get the old value for this notification object.
     * @return old value of the metric.
     */
    public Comparable<?> getOldValue() {
        return mOldValue;
    }

    /**
     * Get the new value for this notification object.
     * @return new value of the metric.
     */
    public Comparable<?> getNewValue() {
        return mNewValue;
    }


}
