package com.norbevia.cm.backgroundTask.periods;

import java.util.Calendar;

/**
 * Background period object.
 *
 */
public class BackgroundPeriod implements Comparable<BackgroundPeriod> {
    private Calendar startCalendar;
    private Calendar stopCalendar;

    /**
     * Creates backgroung period.
     * @param startCalendar contains start time of background period and date when first period starts.
     *        Field set day of week, hours, minutes, seconds and milliseconds should be translated to local time. 
     * @param stopCalendar contains stop time of background period and date when first period stops.
     *        Field set day of week, hours, minutes, seconds and milliseconds should be translated to local time.
     */
    public BackgroundPeriod(Calendar startCalendar, Calendar stopCalendar) {
        // The calendars are stored, not copied; the timer advances them in place by whole weeks,
        // so callers see those changes.
        this.startCalendar = startCalendar;
        this.stopCalendar = stopCalendar;
    }

    /**
     * Gets run timer start calendar.
     * @return calendar indicating run timer start calendar.
     */
    public Calendar getStartCalendar() {
        return startCalendar;
    }

    /**
     * Gets run timer stop calendar.
     * @return calendar indicating run timer stop calendar.
     */
    public Calendar getStopCalendar() {
        return stopCalendar;
    }

    /**
     * Checks if given other period starts between starts and stops of this period.
     * @param other other period.
     * @return <tt>true</tt> if other starts within this, otherwise <tt>false</tt>.
     */
    public boolean startsWithinBackgroundPeriod(BackgroundPeriod other) {
        // Both bounds are strict: a period starting exactly at this start or stop does not count
        // as starting within it.
        if (other.getStartCalendar().after(startCalendar) && other.getStartCalendar().before(stopCalendar))
            return true;
        return false;
    }

    /**
     * Compares this background period with other.
     * The default implementation uses start calendar to compare two objects.
     * @param other background period to compare to.
     * @return -1 if this object is less than the other one, 0 if they are equal and 1 if this object is ordered after the other one.
     */
    public int compareTo(BackgroundPeriod other) {
        // Ordering uses start only, so two periods with equal starts compare as 0 even when their
        // stops differ.
        return startCalendar.compareTo(other.getStartCalendar());
    }
}
