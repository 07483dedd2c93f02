package com.norbevia.perfMonitor;

import com.norbevia.perfMonitor.impl.PerfOutputFormatUtil;

import java.io.PrintStream;

/**
 * A performance measure.
 * Each incr adds one sample, a time in milliseconds or a size, so the measure keeps the number of
 * samples, their sum, minimum, maximum and sum of squares (for the average and the standard
 * deviation) for the total, the last period and this period, like PerfCounter does for a count.
 */
public class PerfMeasure implements PerfEntry {
  /** a flag to indicate whether this is a mandatory measure */
  private final boolean bMandatory;
  /** a flag to indicate whether this is a permanent measure */
  private final boolean bPermanent;

  /** a flag to indicate whether this measure is enabled or not */
  private volatile boolean bEnabled;

  /** Type of the samples, "Time" or "Size" */
  protected String sType;
  /** Measure short name */
  protected String sName;
  /** Measure long name */
  protected String sDescription;

  /** Number of samples, per time period */
  protected long[] nCount = new long[NUMBER_OF_TIME_PERIODS];
  /** Sum of the samples, per time period */
  protected long[] nValue = new long[NUMBER_OF_TIME_PERIODS];
  /** Smallest sample, per time period; meaningful only when the count is not 0 */
  protected long[] nMin = new long[NUMBER_OF_TIME_PERIODS];
  /** Largest sample, per time period; meaningful only when the count is not 0 */
  protected long[] nMax = new long[NUMBER_OF_TIME_PERIODS];
  /** Sum of the squared samples, per time period */
  protected double[] dSumSquares = new double[NUMBER_OF_TIME_PERIODS];
  /** Share of the base entry's value in percent, per time period; set by setPct */
  protected double[] dPct = new double[NUMBER_OF_TIME_PERIODS];

  /** Time period index*/
  protected final static int TOTAL                  = 0;
  /** Time period index*/
  protected final static int LASTPERIOD             = 1;
  /** Time period index*/
  protected final static int THISPERIOD             = 2;

  /** Number of time periods*/
  protected final static int NUMBER_OF_TIME_PERIODS = 3;

  /**
   * Create a new measure.
   * @param type type of the samples ("Time" or "Size")
   * @param name short measure name
   * @param description long measure description
   * @param flags setup flags (2 for mandatory, 4 for permanent)
   */
  protected PerfMeasure(final String type, final String name, final String description, final int flags) {
    // The same bits as PerfCategory: flags 6 give both, flags 1 give neither.
    bMandatory = (flags & 2) > 0;
    bPermanent = (flags & 4) > 0;
    // As for counters, a mandatory measure starts enabled and stays so.
    bEnabled = bMandatory;

    sType = type;
    sName = name;
    sDescription = description;
  }

  public String getName() {
    return sName;
  }

  public String getDescription() {
    return sDescription;
  }

  public boolean isEnabled() {
    // A mandatory measure reports enabled whatever the field holds.
    return bMandatory ? true : bEnabled;
  }

  public void enable() {
    if (!bMandatory) {
      bEnabled = true;
    }
  }

  public void disable() {
    if (!bMandatory) {
      bEnabled = false;
    }
  }

  public void setEnabled(final boolean bEnabled) {
    if (!bMandatory) {
      this.bEnabled = bEnabled;
    }
  }

  public boolean isMandatory() {
    return bMandatory;
  }

  public boolean isPermanent() {
    return bPermanent;
  }

  /**
   * Measures send no notifications.
   */
  public void setNotificationObject(final PerfNotification notif) {
  }

  /**
   * Add one sample.
   * @param n the sample, a time in milliseconds or a size
   */
  public synchronized void incr(final long n) {
    // The first sample of the period sets both its minimum and maximum.
    if (nCount[THISPERIOD] == 0 || n < nMin[THISPERIOD]) {
      nMin[THISPERIOD] = n;
    }
    if (nCount[THISPERIOD] == 0 || n > nMax[THISPERIOD]) {
      nMax[THISPERIOD] = n;
    }
    nCount[THISPERIOD]++;
    nValue[THISPERIOD] += n;
    // n is cast before squaring so the product cannot overflow a long: 4,000,000,000 squared is
    // 1.6e19, above Long.MAX_VALUE of about 9.2e18.
    dSumSquares[THISPERIOD] += (double) n * n;
  }

  /**
   * Like PerfCounter, TOTAL holds only the closed periods until resetPeriod folds the open one in,
   * so the running figures add the open period.
   */
  public synchronized long getTotalCount() {
    // Example: 3 samples in closed periods and 2 in the open one give 5.
    return nCount[TOTAL] + nCount[THISPERIOD];
  }

  public synchronized long getTotalValue() {
    return nValue[TOTAL] + nValue[THISPERIOD];
  }

  public synchronized void resetAll() {
    // A mandatory measure ignores resetAll and keeps every value.
    if (!bMandatory) {
      // All three periods and their percentages go back to 0.
      for (int i = 0; i < NUMBER_OF_TIME_PERIODS; i++) {
        setPeriod(i, 0, 0, 0, 0, 0.0);
        dPct[i] = 0.0;
      }
    }
  }

  public synchronized void resetPeriod() {
    // Fold this period into the total; the minimum and maximum only count where there are samples.
    if (nCount[THISPERIOD] > 0) {
      // With an empty total its minimum is only a 0 placeholder, so a first minimum of 5 must
      // replace it rather than lose to it.
      if (nCount[TOTAL] == 0 || nMin[THISPERIOD] < nMin[TOTAL]) {
        nMin[TOTAL] = nMin[THISPERIOD];
      }
      if (nCount[TOTAL] == 0 || nMax[THISPERIOD] > nMax[TOTAL]) {
        nMax[TOTAL] = nMax[THISPERIOD];
      }
      nCount[TOTAL] += nCount[THISPERIOD];
      nValue[TOTAL] += nValue[THISPERIOD];
      dSumSquares[TOTAL] += dSumSquares[THISPERIOD];
    }
    // The last period takes the open one's figures even when it had no samples, so an empty period
    // shows zeros.
    setPeriod(LASTPERIOD, nCount[THISPERIOD], nValue[THISPERIOD], nMin[THISPERIOD], nMax[THISPERIOD],
        dSumSquares[THISPERIOD]);
    // The zero minimum and maximum do no harm, since incr overwrites both on the first sample.
    setPeriod(THISPERIOD, 0, 0, 0, 0, 0.0);
  }

  /**
   * Sets the share of the base measure's value, in percent, for every period. A base that is not
   * a measure, or has no value, gives 0.
   */
  public void setPct(final PerfEntry base) {
    // For a base that is not a measure these stay 0, so every percentage comes out 0.
    long[] baseValues = new long[NUMBER_OF_TIME_PERIODS];
    if (base instanceof PerfMeasure) {
      PerfMeasure measure = (PerfMeasure) base;
      // The base is read under its own lock first, so no thread holds two measure locks at once.
      synchronized (measure) {
        baseValues[TOTAL] = measure.getTotalValue();
        baseValues[LASTPERIOD] = measure.nValue[LASTPERIOD];
        baseValues[THISPERIOD] = measure.nValue[THISPERIOD];
      }
    }
    synchronized (this) {
      // Total uses the running figure (closed plus open periods), as for the base.
      long[] values = { getTotalValue(), nValue[LASTPERIOD], nValue[THISPERIOD] };
      for (int i = 0; i < NUMBER_OF_TIME_PERIODS; i++) {
        // Example: a value of 25 against a base of 200 gives 12.5.
        dPct[i] = baseValues[i] == 0 ? 0.0 : 100.0 * values[i] / baseValues[i];
      }
    }
  }

  /**
   * Output the measure in comma-separated value form: the last period and the running total, in
   * the columns of the PerfOutputCsv header.
   * @param out output stream to write to.
   */
  public synchronized void outputToCsv(final PrintStream out) {
    out.print("\"" + sDescription + "\"" + ",");
    // Leaves the second column empty.
    out.print(",");
    printCsvFigures(out, LASTPERIOD, nCount[LASTPERIOD], nValue[LASTPERIOD], nMin[LASTPERIOD], nMax[LASTPERIOD],
        dSumSquares[LASTPERIOD]);
    out.print(",");
    printCsvFigures(out, TOTAL, getTotalCount(), getTotalValue(), getTotalMin(), getTotalMax(),
        dSumSquares[TOTAL] + dSumSquares[THISPERIOD]);
    out.println();
  }

  /**
   * Output the measure in XML form.
   * @param out output stream to write to.
   */
  public synchronized void outputToXml(final PrintStream out, final boolean bOutputLastPeriod) {
    // Only one of the last and the current period is written, never both.
    final int period = bOutputLastPeriod ? LASTPERIOD : THISPERIOD;
    final String sPeriod = bOutputLastPeriod ? "LastPeriod" : "ThisPeriod";

    out.print("<Description>");
    out.print(sDescription);
    out.println("</Description>");

    out.print("<Type>");
    out.print(sType);
    out.println("</Type>");

    out.println("<" + sPeriod + ">");
    printXmlFigures(out, period, nCount[period], nValue[period], nMin[period], nMax[period], dSumSquares[period]);
    out.println("</" + sPeriod + ">");

    out.println("<Total>");
    printXmlFigures(out, TOTAL, getTotalCount(), getTotalValue(), getTotalMin(), getTotalMax(),
        dSumSquares[TOTAL] + dSumSquares[THISPERIOD]);
    out.println("</Total>");
  }

  /**
   * Returns a string representation of this object, its name.
   */
  public String toString() {
    return sName;
  }

  /**
   * dPct is not touched here, so percentages stay as they are until the next setPct or resetAll.
   */
  private void setPeriod(int period, long count, long value, long min, long max, double sumSquares) {
    nCount[period] = count;
    nValue[period] = value;
    nMin[period] = min;
    nMax[period] = max;
    dSumSquares[period] = sumSquares;
  }

  private long getTotalMin() {
    // A side with no samples holds only a 0 placeholder and is not compared. If both sides are
    // empty, TOTAL's 0 is returned.
    if (nCount[THISPERIOD] == 0) return nMin[TOTAL];
    if (nCount[TOTAL] == 0) return nMin[THISPERIOD];
    return Math.min(nMin[TOTAL], nMin[THISPERIOD]);
  }

  private long getTotalMax() {
    if (nCount[THISPERIOD] == 0) return nMax[TOTAL];
    if (nCount[TOTAL] == 0) return nMax[THISPERIOD];
    return Math.max(nMax[TOTAL], nMax[THISPERIOD]);
  }

  private static double average(long count, long value) {
    // Example: count 4 and value 10 give 2.5. A count of 0 gives 0, not NaN.
    return count == 0 ? 0.0 : (double) value / count;
  }

  private static double standardDeviation(long count, long value, double sumSquares) {
    if (count == 0) {
      return 0.0;
    }
    double avg = average(count, value);
    // Rounding can leave a tiny negative variance when all samples are equal.
    return Math.sqrt(Math.max(0.0, sumSquares / count - avg * avg));
  }

  /** Writes the count, value, min, max, avg, std and pct columns, each followed by a comma. */
  private void printCsvFigures(PrintStream out, int period, long count, long value, long min, long max,
      double sumSquares) {
    out.print(PerfOutputFormatUtil.formatNumber(count) + ",");
    out.print(PerfOutputFormatUtil.formatNumber(value) + ",");
    out.print(PerfOutputFormatUtil.formatNumber(min) + ",");
    out.print(PerfOutputFormatUtil.formatNumber(max) + ",");
    out.print(PerfOutputFormatUtil.formatNumber(average(count, value)) + ",");
    out.print(PerfOutputFormatUtil.formatNumber(standardDeviation(count, value, sumSquares)) + ",");
    // The percentage from the last setPct call; it is not recomputed here.
    out.print(PerfOutputFormatUtil.formatNumber(dPct[period]) + ",");
  }

  private void printXmlFigures(PrintStream out, int period, long count, long value, long min, long max,
      double sumSquares) {
    printXmlElement(out, "Count", PerfOutputFormatUtil.formatNumber(count));
    printXmlElement(out, "Value", PerfOutputFormatUtil.formatNumber(value));
    printXmlElement(out, "Min", PerfOutputFormatUtil.formatNumber(min));
    printXmlElement(out, "Max", PerfOutputFormatUtil.formatNumber(max));
    printXmlElement(out, "Avg", PerfOutputFormatUtil.formatNumber(average(count, value)));
    printXmlElement(out, "Std", PerfOutputFormatUtil.formatNumber(standardDeviation(count, value, sumSquares)));
    printXmlElement(out, "Pct", PerfOutputFormatUtil.formatNumber(dPct[period]));
  }

  private static void printXmlElement(PrintStream out, String name, String value) {
    out.print("<" + name + ">");
    out.print(value);
    out.println("</" + name + ">");
  }
} // class
