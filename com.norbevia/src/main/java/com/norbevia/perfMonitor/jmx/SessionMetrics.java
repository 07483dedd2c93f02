/*
 * Bridges the sessions-total PerfCounter to JMX. The getters read counts, watermarks and their
 * timestamps directly from the counter, and the PerfNotification callbacks turn counter changes
 * into attribute-change notifications queued on MBeanNotificationQueue. The counter is held in a
 * static field, so every instance reports the same figures; each instance keeps only its name and
 * last reset time.
 */
package com.norbevia.perfMonitor.jmx;

import com.norbevia.cm.server.UserSessionCache;
import com.norbevia.perfMonitor.PerfCounter;
import com.norbevia.perfMonitor.PerfCounterTypeEnum;
import com.norbevia.perfMonitor.PerfNotification;
import com.norbevia.pogo.monitoring.CounterMbeanInterface;

import java.util.Date;

/**
 * 
 * SessionMetrics is a PerfNotification to JMX bridge providing a simple API
 * to access session metrics.
 * 
 * 
 */

public class SessionMetrics implements SessionMetricsMBean,
        CounterMbeanInterface,
        PerfNotification {
    
    private static final PerfCounter SESSIONS_TOTAL = UserSessionCache.PERF_COUNTER_SESSIONS_TOTAL;

    private final String name;

    /**
     * Starts at the epoch and is set to the current time in the constructor. It is changed in
     * place, so the getter always returns this same object.
     */
    private Date lastResetTime = new Date(0);

    public SessionMetrics(String sName) {
        name = sName;
        setLastResetTime();
    }

    public String getName() {
        return name;
    }

    /**
     * Resets the current period of the session counter and records the reset time.
     */
    public void reset()
    {
        // Resets the period on the shared counter that every SessionMetrics instance reads.
        SESSIONS_TOTAL.resetPeriod();
        setLastResetTime();
    }
    
    public Date getLastSessionResetTime(){
        return lastResetTime;
    }

    
    public long getNumberOfSessions() {
        return SESSIONS_TOTAL.getTotalCount();
    }

    /**
     * Each timestamp getter turns the counter's millisecond value into a new Date on every call.
     */
    public Date getNumberOfSessionsLastUpdateTime() {
        long time = SESSIONS_TOTAL.getTotalCountLastUpdateTime();
        return getLastUpdateTime( time );
    }

    public long getNumberOfSessionsHighWaterMark() {
        return SESSIONS_TOTAL.getThisPeriodHighWatermark();
    }

    public Date getNumberOfSessionsHighWaterMarkLastUpdateTime() {
        long time = SESSIONS_TOTAL.getThisPeriodHighWatermarkLastUpdateTime();
        return getLastUpdateTime( time );
    }

    public long getNumberOfSessionsLowWaterMark() {
        return SESSIONS_TOTAL.getThisPeriodLowWatermark();
    }

    public Date getNumberOfSessionsLowWaterMarkLastUpdateTime() {
        long time = SESSIONS_TOTAL.getThisPeriodLowWatermarkLastUpdateTime();
        return getLastUpdateTime( time );
    }

    /**
     * Only the high and low watermark types produce a notification; any other counter type is
     * ignored. The attribute names match the watermark getters.
     */
    public void sendThisPeriodValueChangeNotification( PerfCounterTypeEnum counter, long oldValue, long newValue) {
        
        if( counter == PerfCounterTypeEnum.CTR_HIGH_WATERMARK ) {
            MBeanNotificationObject obj = new MBeanNotificationObject( "NumberOfSessionsHighWaterMark", oldValue, newValue);
            MBeanNotificationQueue.getMBeanNotificationQueue().add(obj);
        } else if (counter == PerfCounterTypeEnum.CTR_LOW_WATERMARK){
            MBeanNotificationObject obj = new MBeanNotificationObject( "NumberOfSessionsLowWaterMark", oldValue, newValue);
            MBeanNotificationQueue.getMBeanNotificationQueue().add(obj);
        }
    }
 
    /**
     * Only CTR_COUNT maps to an attribute, NumberOfSessions; any other type sends nothing.
     */
    public void sendTotalValueChangeNotification( PerfCounterTypeEnum counter, long oldValue, long newValue){
        if(counter == PerfCounterTypeEnum.CTR_COUNT) {
            MBeanNotificationObject obj = new MBeanNotificationObject( "NumberOfSessions", oldValue, newValue);
            MBeanNotificationQueue.getMBeanNotificationQueue().add(obj);
        }
    }

    private void setLastResetTime() {
        lastResetTime.setTime(System.currentTimeMillis());
    }
    
    private Date getLastUpdateTime( long lastUpdateTime ) {
        Date numberOfSessionsLowWaterMarkLastUpdateTime = new Date();
        numberOfSessionsLowWaterMarkLastUpdateTime.setTime(lastUpdateTime);
        return numberOfSessionsLowWaterMarkLastUpdateTime;
    }
}
