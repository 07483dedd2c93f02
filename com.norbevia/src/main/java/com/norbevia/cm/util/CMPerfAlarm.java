package com.norbevia.cm.util;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.util.clock.CMClock;

/**
 * Class to capture the mechanisms to perform the following functions:
 * 1. capturing of current system time
 * 2. doing duration computations
 * 3. filtering out of results below a specified threshold
 * 4. reporting the values of entries and exits for methods and their arguments
 * 
 * 5. testing rates to determine if they exceed a specified threshold
 *  
 *
 */
public class CMPerfAlarm {
    /** value of ratio used to indicate testing should not be done */
    public static final double NO_RATIO_ALARM = -1.0;

    /**
     * Obtain the system clock represented in the units we choose to use
     *
     * @return the ticks corresponding to the current time of the underlying computing platform.
     */
    static public long getSystemTicks() {
        return CMClock.getTicks();
    }

    /**
     * Converts the specified <code>ticks</code> into milliseconds.
     *
     * @param  ticks  The ticks.
     *
     * @return  The milliseconds.
     */
    static public long ticksToMillis(long ticks) {
        return (long)CMClock.convertTicksToMillis(ticks);
    }

    /**
     *
     * Alarm a violation of the max execution duration
     *
     * @param start the time the method operation started in currently operative ticks time units
     * @param maxExecTimeMillis the max allowed execution time in millis.
     * @param theClass the class issuing the alarm
     * @param method the method issuing the alarm
     * @param arg the single argument to be reported when throwing the alarm
     */
    static public void alarmTicksNow1Arg(long start, long maxExecTimeMillis, String theClass, String method,
                                         Object arg) {
        // Durations are measured from a tick value taken from getSystemTicks(), so start must come
        // from the same clock. Converting to millis before comparing makes the threshold
        // independent of the tick unit.
        long durationTicks = getSystemTicks() - start;
        long durationMillis = ticksToMillis(durationTicks);
        // A duration exactly equal to the limit is not alarmed; only strictly longer runs are
        // reported.
        if (durationMillis > maxExecTimeMillis) {
            StringBuffer sb = new StringBuffer();
            writeAlarmDetail(theClass, method, sb);
            writeDuration(durationMillis, sb);
            // A single argument is written directly, so a null arg appears as "null" inside the
            // parentheses rather than as an empty list.
            sb.append(", args=(").append(arg).append(")");
            // The alarm is reported as a logged exception and never thrown, so the caller's flow
            // continues.
            logException(sb.toString());
        }
    }

    /**
     *
     * Alarm a violation of the max execution duration
     *
     * @param start the time the method operation started in currently operative ticks time units
     * @param maxExecTimeMillis the max allowed execution time in millis.
     * @param theClass the class issuing the alarm
     * @param method the method issuing the alarm
     * @param args the arguments to be reported when throwing the alarm
     */
    static public void alarmTicksNowArgs(long start, long maxExecTimeMillis, String theClass, String method,
                                         Object[] args) {
        long durationTicks = getSystemTicks() - start;
        long durationMillis = ticksToMillis(durationTicks);
        // This shares the threshold check and formatting with callers that already hold a measured
        // duration.
        alarmMillisDurationArgs(durationMillis, maxExecTimeMillis, theClass, method, args);
    }

    /**
     *
     * Alarm a violation of the max execution duration
     *
     * @param durationMillis the measured execution duration in millis.
     * @param maxExecTimeMillis the max allowed execution time in millis.
     * @param theClass the class issuing the alarm
     * @param method the method issuing the alarm
     * @param args the arguments to be reported when throwing the alarm
     */
    static public void alarmMillisDurationArgs(long durationMillis, long maxExecTimeMillis, String theClass,
                                               String method, Object[] args) {
        // Output has the form "CM-PERF-ALARM: Cls.meth: duration=N, args=(a,b)". The message is
        // built only when the limit is exceeded, so calls that stay within it do no formatting
        // work.
        if (durationMillis > maxExecTimeMillis) {
            StringBuffer sb = new StringBuffer();
            writeAlarmDetail(theClass, method, sb);
            writeDuration(durationMillis, sb);
            writeArgs(args, sb);
            logException(sb.toString());
        }
    }

    /**
     * Alarm method for the hit and eviction testing activity.  Associated with
     * alarm text identification.
     * 
     * @param hits the number of hits
     * @param evictions the number of evictions
     * @param theClass the class for which alarm is taking place
     * @param method the method being checked for performance alarms
     * @return true if the alarm method determined that the ratio had been violated
     */
    static public boolean alarmRatioViolation(long hits, long evictions, String theClass, String method) {
        // The return value lets callers react, for example by resetting counters, whether or not
        // they also want the logged alarm.
        boolean isFail = isRatioFail(hits, evictions);
        if(isFail) {
            issueRatioAlarm(theClass, method, hits, evictions);
        }
        return isFail;
    }

    /**
     * the method used to determine whether the ratio cutoff has been violated
     * @param hits the number of hits measured in the time interval
     * @param evictions the number of evictions 
     * @return true if a ratio failure occurred
     */
    static public boolean isRatioFail(long hits, long evictions) {
        double maxHitEvictRatio = AdvancedSettings.HIT_EVICTION_ALARM_RATIO;
        // The sentinel is matched exactly, so only a setting of -1.0 disables the check. Other
        // negative ratios are still evaluated.
        if( maxHitEvictRatio == NO_RATIO_ALARM ) {
            // the user has requested that no alarm testing be performed
            return false;
        }
        
        // With no hits the division below would yield Infinity, or NaN when both counts are zero.
        // This branch reports any eviction as a failure when the ratio is positive.
        if(maxHitEvictRatio > 0.0 && evictions > 0 && hits == 0                ) {
            return true; // special case - evictions without any hits
        } else {
            // Example: with a ratio of 0.5, 10 hits and 6 evictions give 0.6, which fails. With 0
            // hits and 0 evictions the result is NaN, and any comparison with NaN is false, so it
            // passes.
            return maxHitEvictRatio < ((double)evictions)/((double)hits);
        }
    }
    
    /**
     * Issues an alarm to capture the fact that the indicated hits per eviction had been violated
     * @param theClass the class that issued the ratio check
     * @param method the method that issued the ratio check
     * @param hits the hits measured in the ratio period
     * @param evictions the evictions measured in the ratio period
     */
    static private void issueRatioAlarm(String theClass, String method, long hits, long evictions) {
        StringBuffer sb = new StringBuffer();
        writeAlarmDetail(theClass, method, sb);
        sb.append(": hits=").append(hits);
        sb.append(": evictions=").append(evictions);
        logException(sb.toString());
    }    
    
    /**
     * Emit the arguments as a comma-separated list.
     * @param args the arguments
     * @param sb the buffer to which the arguments are to be emitted
     */
    static private void writeArgs(Object[] args, StringBuffer sb) {
        sb.append(", args=(");
        String sep = "";
        // A null array prints as "args=()", the same as an empty array.
        if (args != null) {
            for (int ii = 0; ii < args.length; ++ii) {
                sb.append(sep).append(args[ii]);
                // The separator is set after the first element so no comma precedes it.
                sep = ",";
            }
        }
        sb.append(")");
    }

    /**
     * Perform the work to throw the alarm event.
     * @param s the alarm text
     */
    static private void logException(String s) {
        // An Exception is created only to carry the text with a stack trace into the indication
        // log.
        Exception ex = new Exception(s);
        CMIndications.logException(ex);
    }

    /**
     * Put the duration in the alarm output
     * @param durationMillis the duration
     * @param sb the string buffer for output
     */
    static private void writeDuration(long durationMillis, StringBuffer sb) {
        sb.append(": duration=").append(durationMillis);
    }

    /**
     * The class and method information is put into the output.
     * @param theClass the class name
     * @param method the method name 
     * @param sb the string buffer for output
     */
    static private void writeAlarmDetail(String theClass, String method, StringBuffer sb) {
        // The fixed prefix lets these alarms be found in the log.
        sb.append("CM-PERF-ALARM: ").append(theClass).append(".").append(method);
    }
}
