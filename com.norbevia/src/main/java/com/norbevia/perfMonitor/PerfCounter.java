package com.norbevia.perfMonitor;

import com.norbevia.perfMonitor.impl.PerfOutputFormatUtil;

import java.io.PrintStream;

/**
 * A perfomance counter.
 * This class implements PerfEntry to hold the base counter information and adds methods
 * to read and write the counter value.  The count, its high and low watermarks and
 * their last update times are kept for the total, the last period and this period.
 */
public class PerfCounter implements PerfEntry, PerfEntryBean {
    /** a flag to indicate whether this is a mandatory counter */
  private final boolean bMandatory;
  /** a flag to indicate whether this is a permanent counter */
  private final boolean bPermanent;

  /** a flag to indicate whether this counter is enabled or not */
  private volatile boolean bEnabled;

  /** Counter short name */
  protected String sName = "";
  /** Counter long name */
  protected String sDescription = "";

  /** 
   * Counter value. Array as follows:
   *   3 elements long
   *     0 is Total
   *     1 is Last Period
   *     2 is This Period
   */
  protected long[] nCount = new long[NUMBER_OF_TIME_PERIODS];
  /** 
   * Last update time per count
   * 3 elements long
   *   0 is Total
   *   1 is Last Period
   *   2 is This Period
   */
  protected long[] nCountLastUpdateTime = new long[NUMBER_OF_TIME_PERIODS];
  /** 
   * Counter value high watermark
   * 3 elements long
   *   0 Total
   *   1 is Last Period
   *   2 is This Period
   */
  private long[] nHighWatermark = new long[NUMBER_OF_TIME_PERIODS];
  /** 
   * Last update time per high watermark
   * 3 elements long
   *   0 is Total
   *   1 is Last Period
   *   2 is This Period
   */
  private long[] nHighWatermarkLastUpdateTime = new long[NUMBER_OF_TIME_PERIODS];
  /** 
   * Counter value low watermark
   * 3 elements long
   *   0 is Total
   *   1 is Last Period
   *   2 is This Period
   */
  private long[] nLowWatermark     = new long[NUMBER_OF_TIME_PERIODS];
  /** 
   * Last update time per low watermark
   * 3 elements long
   *   0 is Total
   *   1 is Last Period
   *   2 is This Period
   */
  private long[] nLowWatermarkLastUpdateTime     = new long[NUMBER_OF_TIME_PERIODS];
  
  /** Internal flags*/
  private boolean bDirty               = false;
  /** Internal flags*/
  private boolean bResetingPeriod      = false;
  /** Flag that indicates that a resetAll is currently taking place */
  private boolean bResetingAll        = false;

  /** Notification object that stores the event queue */
  protected PerfNotification mNotification = null;

  /** Time period index*/
  protected final static int TOTAL                  = 0;
  /** Time period index*/
  protected final static int LASTPERIOD             = 1;
  /** Time period index*/  
  protected final static int THISPERIOD             = 2;
  
  /** Number of time periods*/
  protected final static int NUMBER_OF_TIME_PERIODS = 3;
  
  /**
   * Create a new counter with a name and long description.  Initialize to zero.
   * @param name short counter name
   * @param description long counter description
   * @param flags setup flags (2 for mandatory, 4 for permanent)
   */
	protected PerfCounter(final String name, final String description, final int flags) {
    // Bit 2 marks the counter mandatory and bit 4 permanent; example: flags 6 sets both.
    bMandatory = (flags & 2) > 0;
    bPermanent = (flags & 4) > 0;
    
    // A mandatory counter starts enabled and enable, disable and setEnabled can never change that.
    if (bMandatory) {
      bEnabled = true;
    } else {
      bEnabled = false;
    }

    sName = name;
    sDescription = description;
   
    // LASTPERIOD is not set here and stays at its default of 0.
    setCount(TOTAL, (long)0);
    setCount(THISPERIOD, (long)0);

    setLowWatermark(TOTAL, (long)0);
    setLowWatermark(THISPERIOD, (long)0);
    
    setHighWatermark(TOTAL, (long)0);
    setHighWatermark(THISPERIOD, (long)0);
  } 

  /**
   * Indicate whether or not this is a permanent counter.
   * @return true if permanent.
   */
  public boolean isPermanent() {
    return bPermanent;
  }
  
  /** 
   * Mark this counter as disabled.  Mandatory counters stay enabled.
   */
  public void disable() {
    if (!bMandatory) {
      bEnabled = false;
    }
  }

  /** 
   * Mark this counter as enabled.  Has no effect on mandatory counters.
   */
  public void enable() {
    if (!bMandatory) {
      bEnabled = true;
    }
  }

  /** 
   * Mark this counter as either enabled or disabled.
   * @param bEnabled true to mark the counter as enabled.
   */
  public void setEnabled(final boolean bEnabled) {
    if (!bMandatory) {
      this.bEnabled = bEnabled;
    }
  }

  public void setNotificationObject(PerfNotification notif){
    this.mNotification = notif;
  }
  public String getName() {
    return sName;
  }
  public String getDescription() {
    return sDescription;
  }

  /**
   * Get total count
   * @return long - total count
   */
  public long getTotalCount(){
    // TOTAL holds only the periods already closed by resetPeriod, so the running total adds the
    // open period. Example: 40 closed plus 5 now gives 45.
    return nCount[TOTAL] + nCount[THISPERIOD];
  }
  public long getTotalCountLastUpdateTime(){
    // While the open period has changes not yet folded into TOTAL, its update time is the most
    // recent one.
    if (bDirty) return  nCountLastUpdateTime[THISPERIOD];
    return nCountLastUpdateTime[TOTAL];
  }

  public long getThisPeriodCount(){
    return nCount[THISPERIOD];
  }
  public long getThisPeriodCountLastUpdateTime(){
    return nCountLastUpdateTime[THISPERIOD];
  }

  public long getLastPeriodCount(){
    return nCount[LASTPERIOD];
  }
  public long getLastPeriodCountLastUpdateTime(){
    return nCountLastUpdateTime[LASTPERIOD];
  }  
  
  public long getTotalHighWatermark(){
    // Same folding as the count: the open period's mark wins only while it is beyond the closed
    // total.
    if (nHighWatermark[THISPERIOD] > nHighWatermark[TOTAL]) return nHighWatermark[THISPERIOD];
    return nHighWatermark[TOTAL]; 
  }
  public long getTotalHighWatermarkLastUpdateTime(){
    if (nHighWatermark[THISPERIOD] > nHighWatermark[TOTAL]) return nHighWatermarkLastUpdateTime[THISPERIOD];
    return nHighWatermarkLastUpdateTime[TOTAL]; 
  } 

  public long getThisPeriodHighWatermark(){
    return nHighWatermark[THISPERIOD];
  }
  public long getThisPeriodHighWatermarkLastUpdateTime(){
    return nHighWatermarkLastUpdateTime[THISPERIOD];
  }

  public long getLastPeriodHighWatermark(){
    return nHighWatermark[LASTPERIOD];
  } 
  public long getLastPeriodHighWatermarkLastUpdateTime(){
    return nHighWatermarkLastUpdateTime[LASTPERIOD];
  } 

  
  public long getTotalLowWatermark(){
    if (nLowWatermark[THISPERIOD] < nLowWatermark[TOTAL]) return nLowWatermark[THISPERIOD];
    return nLowWatermark[TOTAL]; 
  } 
  public long getTotalLowWatermarkLastUpdateTime(){
    if (nLowWatermark[THISPERIOD] < nLowWatermark[TOTAL]) return nLowWatermarkLastUpdateTime[THISPERIOD];
    return nLowWatermarkLastUpdateTime[TOTAL]; 
  } 
  
  public long getThisPeriodLowWatermark(){
    return nLowWatermark[THISPERIOD];
  } 
  public long getThisPeriodLowWatermarkLastUpdateTime(){
    return nLowWatermarkLastUpdateTime[THISPERIOD];
  } 
  
  public long getLastPeriodLowWatermark(){
    return nLowWatermark[LASTPERIOD];
  } 
  public long getLastPeriodLowWatermarkLastUpdateTime(){
    return nLowWatermarkLastUpdateTime[LASTPERIOD];
  } 

  public boolean isMandatory(){
    return bMandatory;
  }

  public boolean isEnabled(){
    // Reports true for a mandatory counter whatever bEnabled holds.
    return bMandatory ? true : bEnabled;
  }

  /**
   * Increment a counter.
   * The value is automatically incremented by 1.
   */
  public synchronized void incr() {
    incr((long) 1);
  }

  /**
   * Increment a counter.
   * The value is increased by the passed in n amount.
   * @param n value to add to the counter.
   */
  public synchronized void incr(final long n) {
    // Changes only the open period; TOTAL takes the value in when resetPeriod runs.
    setCount(THISPERIOD, nCount[THISPERIOD] + n);      
    // Watermarks follow the running total, not the period count, so they are set after the count.
    setWatermarks();

    // The count is dirty in the sense that total is no longer considered up to date
    bDirty = true;
  }

  /**
   * Decrement a counter.
   * The value is automatically decremented by 1.
   */
  public synchronized void decr() {
    decr((long) 1);
  }
  
  /**
   * Decrement a counter.
   * The value is decreased by the passed in n amount.
   * @param n value to subtract from the counter.
   */
  public synchronized void decr(final long n) {
    setCount(THISPERIOD, nCount[THISPERIOD] - n);      
    setWatermarks();
    // The count is dirty in the sense that total is no longer considered up to date
    bDirty = true;
  }

  /**
   * Output the counter value in comma-separated value form.
   * @param out output stream to write to.
   */
  public void outputToCsv(final PrintStream out) {
    // The column layout is fixed: the description, last period count and running total sit in set
    // positions among empty fields, and moving any of them shifts every column after it.
    out.print("\"" + sDescription + "\"" + ",");
    out.print(",");
    out.print(PerfOutputFormatUtil.formatNumber(nCount[LASTPERIOD]) + ",");
    out.print(",");
    out.print(",");
    out.print(",");
    out.print(",");
    out.print(",");
    out.print(",");
    out.print(",");
    out.print(PerfOutputFormatUtil.formatNumber(getTotalCount()) + ",");
    out.print(",");
    out.print(",");
    out.print(",");
    out.print(",");
    out.print(",");
    out.println(",");
  }

  /**
   * Output the counter value in XML form.
   * @param out output stream to write to.
   */
  public void outputToXml(final PrintStream out, final boolean bOutputLastPeriod) {

    // Selects which period's count is written; the Total block is always written as the running
    // total.
    final int period = bOutputLastPeriod ? LASTPERIOD : THISPERIOD;
    final String sPeriod = bOutputLastPeriod ? "LastPeriod" : "ThisPeriod";

    out.print("<Description>");
    out.print(sDescription);
    out.println("</Description>");

    out.println("<" + sPeriod + ">");

    out.print("<Count>");
    out.print(PerfOutputFormatUtil.formatNumber(nCount[period]));
    out.println("</Count>");

    out.println("</" + sPeriod + ">");

    out.println("<Total>");

    out.print("<Count>");
    out.print(PerfOutputFormatUtil.formatNumber(getTotalCount()));
    out.println("</Count>");

    out.println("</Total>");
  }

  public synchronized void resetAll() {
    // A mandatory counter ignores resetAll and keeps every value.
    if (!bMandatory) {
      bResetingAll = true;
      // Walks from THISPERIOD down to TOTAL. bResetingAll makes the THISPERIOD step report the
      // total dropping to 0.
      for (int i = NUMBER_OF_TIME_PERIODS-1; i >= 0; i--){
        setCount(i, 0);
        setHighWatermark(i, 0);
        setLowWatermark(i, 0);
      }
      bDirty = false;
      bResetingAll = false;
    }
  }

  public synchronized void resetPeriod() {
    // Suppresses total notifications while values move between periods, since the running total
    // does not change.
    bResetingPeriod = true;
 
    // Must run before THISPERIOD is cleared, because getTotalCount reads it. Example: TOTAL 40,
    // this period 5 gives TOTAL 45, LASTPERIOD 5, this period 0.
    if (bDirty){
      // Update total when "resetting" period
      setCount(TOTAL, getTotalCount(),  nCountLastUpdateTime[THISPERIOD]); 
    }
    // Update last period when "resetting" period
    setCount(LASTPERIOD, nCount[THISPERIOD], nCountLastUpdateTime[THISPERIOD]);
    // Reset this period
    setCount(THISPERIOD, 0);

    // Update total when "resetting" period  
    if (nHighWatermark[THISPERIOD] > nHighWatermark[TOTAL])
      setHighWatermark(TOTAL, nHighWatermark[THISPERIOD], nHighWatermarkLastUpdateTime[THISPERIOD]);
    
    // Update last period when "resetting" period    
    setHighWatermark(LASTPERIOD, nHighWatermark[THISPERIOD], nHighWatermarkLastUpdateTime[THISPERIOD]);
    // Reset this period                      
    setHighWatermark(THISPERIOD, 0);
    
    // Update total when "resetting" period    
    if (nLowWatermark[THISPERIOD] < nLowWatermark[TOTAL])
      setLowWatermark(TOTAL, nLowWatermark[THISPERIOD], nLowWatermarkLastUpdateTime[THISPERIOD]);
    
    // Update last period when "resetting" period        
    setLowWatermark(LASTPERIOD, nLowWatermark[THISPERIOD], nLowWatermarkLastUpdateTime[THISPERIOD]);
    // Reset this period  
    setLowWatermark(THISPERIOD, 0);
    
    // The period is closed, so the next incr or decr sets both watermarks fresh from the total.
    bDirty = false;
    bResetingPeriod = false;
  }
  
  public void setPct(final PerfEntry base) {
  }

  /**
   * @param period is the time period to set
   * @param n the value to set
   */
  private void setCount(int period, long n){
    setCount(period, n, System.currentTimeMillis());
  }
  
  /**
   * @param period is the time period to set
   * @param n the value to set
   * @param lastUpdateTime last update time
   */
  private void setCount(int period, long n, long lastUpdateTime){
    // Send notification for changes in this time period only
    if(mNotification != null && period == THISPERIOD) {
      // Only THISPERIOD changes send notifications; writes to TOTAL or LASTPERIOD change the
      // stored value quietly.
      mNotification.sendThisPeriodValueChangeNotification(PerfCounterTypeEnum.CTR_COUNT,
                                                          nCount[THISPERIOD], 
                                                          n);
      // Send notification for changes in all time periods
      // We check for period reset because it is the only event that should 
      // not cause a notification.
      if (!bResetingPeriod && !bResetingAll) {
        // The new total is figured before nCount is written, as closed total plus the new period
        // value.
        mNotification.sendTotalValueChangeNotification(PerfCounterTypeEnum.CTR_COUNT,
                                                       getTotalCount(), 
                                                       nCount[TOTAL]+n);
      } else {
        // Total changes only when a "resetAll" happens
        if(bResetingAll) {
          mNotification.sendTotalValueChangeNotification(PerfCounterTypeEnum.CTR_COUNT,
                                                         getTotalCount(), 
                                                         n);
        }
      }
    }
    // The arrays are written after notifying, so notifications carry the old value next to the new
    // one.
    nCount[period] = n;
    nCountLastUpdateTime[period] = lastUpdateTime;
  }
  
  /**
   * @param period is the time period to set
   * @param n the value to set
   */
  private void setHighWatermark(int period, long n) {
    setHighWatermark(period, n, System.currentTimeMillis());
  }

  /**
   * @param period is the time period to set
   * @param n the value to set
   * @param lastUpdateTime last update time
   */
  private void setHighWatermark(int period, long n, long lastUpdateTime){
    // Send notification for changes in this time period only
    if(mNotification != null && period == THISPERIOD) {
      mNotification.sendThisPeriodValueChangeNotification(PerfCounterTypeEnum.CTR_HIGH_WATERMARK,
                                                          nHighWatermark[THISPERIOD], 
                                                          n);
      // Send notification for changes in all time periods
      // We check for period reset because it is the only event that should not cause
      // a notification.
      if (!bResetingPeriod) {
        // A total notice goes out only when the value passes the stored TOTAL mark, or during
        // resetAll.
        if ( (n > nHighWatermark[TOTAL]) || bResetingAll){
          mNotification.sendTotalValueChangeNotification(PerfCounterTypeEnum.CTR_HIGH_WATERMARK,
                                                         getTotalHighWatermark(), 
                                                         n);
        }
      }
    }
    nHighWatermark[period] = n;
    nHighWatermarkLastUpdateTime[period] = lastUpdateTime;
  }
  
  /**
   * @param period is the time period to set
   * @param n the value to set
   */
  private void setLowWatermark(int period, long n) {
    setLowWatermark(period, n, System.currentTimeMillis());
  }

  /**
   * @param period is the time period to set
   * @param n the value to set
   * @param lastUpdateTime last update time
   */
  private void setLowWatermark(int period, long n, long lastUpdateTime){
    // Send notification for changes in this time period only
    if(mNotification != null && period == THISPERIOD) {
      mNotification.sendThisPeriodValueChangeNotification(PerfCounterTypeEnum.CTR_LOW_WATERMARK,
                                                          nLowWatermark[THISPERIOD], 
                                                          n);
      
      // Send notification for changes in all time periods
      // We check for period reset because it is the only event that 
      // should not cause a notification.
      if (!bResetingPeriod) {
        if ( (n < nLowWatermark[TOTAL]) || bResetingAll ) {
          mNotification.sendTotalValueChangeNotification(PerfCounterTypeEnum.CTR_LOW_WATERMARK,
                                                                 getTotalLowWatermark(), 
                                                                 n);
        }
      }
    }
    nLowWatermark[period] = n;
    nLowWatermarkLastUpdateTime[period] = lastUpdateTime;
  }

  /** 
   * Update internal count variables after a change to the count to check for high and low
   * watermark values.  
   */
  private void setWatermarks() {
    // The first change after a reset makes the running total both marks; later changes move at
    // most one mark, since one value cannot pass both.
    if (!bDirty) {
      // If the count has not changed since the last reset then the new count becomes both
      // the high and low watermark.
      setLowWatermark(THISPERIOD, getTotalCount());
      setHighWatermark(THISPERIOD, getTotalCount());
    } else {
      if (getTotalCount() > nHighWatermark[THISPERIOD]) {
        setHighWatermark(THISPERIOD, getTotalCount());
      } else {
        if (getTotalCount() < nLowWatermark[THISPERIOD]) {
          setLowWatermark(THISPERIOD, getTotalCount());
        }
      } 
    }
    
  }
  
  /**
   * Returns a string representation of this object. In general, the toString
   * method returns a string that "textually represents" this object.
   *
   * @return a string representation of this object.
   */
  public String toString() {
    return sName;
  }
  
} // class
