/*
 * Collects counter readings into per-group histories of fixed-length intervals and hands intervals
 * to a ReportGenerator. Configuration is allowed only while INITIALIZING; start moves the
 * aggregator to RUNNING and shutdown moves it to STOPPED, each once. For global counters, a shared
 * daemon timer calls updateHistory shortly before each interval boundary and then resets this
 * aggregator's private slaves. Thread-local counters are enabled instead, and the caller drives
 * update(timestamp). The histories map is guarded by mutex, while report output happens outside
 * it.
 */
package com.norbevia.cm.diagnostics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Aggregator of statistical information about events and their duration
 */
public class Aggregator {

    /**
     * Create aggregator
     *
     * @param name aggregator name to use in reports
     * @param counters array of counter descriptors to aggregate
     */
    public Aggregator(String name, CounterDescriptor... counters) {
        this.name = name;

        // The caller's array is copied. At least one descriptor is required, since counters[0] is
        // read below.
        this.descriptors = new CounterDescriptor[counters.length];
        this.counters = new Counter[counters.length];

        for (int i = 0; i < counters.length; i++) {
            this.descriptors[i] = counters[i];
            this.counters[i] = counters[i].getCounter();
        }

        // All counters must share both type and wrapper class, so inferring isGlobal from
        // counters[0] holds for every one.
        checkCounterTypeConsistency();

        // Defaults of 600000 ms intervals, keeping 6, until setHistory changes them.
        intervalDuration = 600000;
        numberOfIntervals = 6;

        isGlobal = this.counters[0] instanceof AbstractCounter.SynchronizedCounter;

        // Global counters are replaced by one private slave each. Otherwise every counter must be
        // a ThreadLocalCounter, or the cast in enableCounters throws ClassCastException.
        if (isGlobal)
            createSlaves();
        else
            enableCounters(true);

        state = State.INITIALIZING;
    }

    /**
     * Returns aggregator name
     *
     * @return aggregator name
     */
    public String getName() {
        return name;
    }

    /**
     * Set context filter
     *
     * @param filter context filter
     */
    public void setFilter(ContextFilter filter) {
        checkState(State.INITIALIZING);
        if (isGlobal)
            throw new IllegalStateException("can not use filter with global counters");

        // An empty filter is stored as null, which updateHistory treats as matching every context.
        if (filter.isEmpty())
            filter = null;

        this.filter = filter;
    }

    /**
     * Returns filter
     *
     * @return filter
     */
    public ContextFilter getFilter() {
        return filter;
    }

    /**
     * Sets group names for diagnostic context
     *
     * @param groups list of group names
     */
    public void setGroups(DiagnosticsContext.Param... groups) {
        checkState(State.INITIALIZING);

        if (isGlobal)
            throw new IllegalStateException("can not apply grouping to global counters");

        // With no groups, every history is kept under the empty group name.
        if (groups.length == 0) {
            this.groups = null;
            return;
        }

        this.groups = new DiagnosticsContext.Param[groups.length];

        for (int i = 0; i < groups.length; i++) {
            this.groups[i] = groups[i];
            // Duplicates are found by identity against earlier entries, so (A, B, A) fails at i =
            // 2.
            for (int j = 0; j < i; j++) {
                if (this.groups[i] == groups[j])
                    throw new IllegalArgumentException("Duplicate group: " + groups[i]);
            }
        }
    }

    /**
     * Returns groups
     *
     * @return groups
     */
    public DiagnosticsContext.Param[] getGroups() {
        return groups;
    }

    /**
     * Check if aggregator has groups
     *
     * @return true if aggregator has groups
     */
    public boolean hasGroups() {
        return getGroups() != null;
    }

    /**
     * Returns array of counters
     *
     * @return array of counters
     */
    public CounterDescriptor[] getCounters() {
        return descriptors;
    }

    /**
     * Returns type of counters in aggregator
     *
     * @return type of counters in aggregator
     */
    public Class<? extends Counter> getCounterType() {
        return counters[0].getType();
    }

    /**
     * Sets history parameters
     *
     * @param duration duration of interval
     * @param intervals number of intervals to keep
     */
    public void setHistory(long duration, int intervals) {
        checkState(State.INITIALIZING);

        // Accepts 1 to 100 intervals, each of at least 1000 ms.
        if (intervals < 1 || intervals > 100)
            throw new IllegalArgumentException("invalid number of intervals");
        if (duration < 1000)
            throw new IllegalArgumentException("invalid interval duration");

        intervalDuration = duration;
        numberOfIntervals = intervals;
    }

    /**
     * Returns number of intervals in history
     *
     * @return number of intervals in history
     */
    public int getNumberOfInntervals() {
        return numberOfIntervals;
    }

    /**
     * Returns interval duration
     *
     * @return interval duration
     */
    public long getInntervalDuration() {
        return intervalDuration;
    }

    /**
     * Set report generator
     *
     * @param rg report generator
     */
    public void setReportGenerator(ReportGenerator rg) {
        checkState(State.INITIALIZING);

        reporter = rg;
    }

    /**
     * Returns report generator associated with this aggregator
     *
     * @return report generator associated with this aggregator
     */
    public ReportGenerator getReportGenerator() {
        return reporter;
    }

    /**
     * Start this aggregator
     */
    public void start() {
        checkState(State.INITIALIZING);

        state = State.RUNNING;

        // Only global counters use the timer; thread-local aggregators rely on update being
        // called.
        if (isGlobal)
            scheduleUpdates();
    }

    /**
     * Shutdown this aggregator
     */
    public void shutdown() {
        checkState(State.RUNNING);

        state = State.STOPPED;

        if (isGlobal) {
            // The timer task is cancelled, then each slave is detached from its master so the
            // master stops feeding it.
            cancelTimerTask();
            deleteSlaves();
        } else
            enableCounters(false);

        // The current interval of each group is printed, and then the reporter is closed.
        if (reporter != null) {
            for (Map.Entry<String, History> entry : histories.entrySet())
                reporter.print(descriptors, entry.getKey(), entry.getValue().getCurrentInterval());
            reporter.printFooter();
            reporter.close();
        }
    }

    /**
     * Update history; does nothing for global counters
     *
     * @param timestamp current time
     */
    public void update(long timestamp) {
        checkState(State.RUNNING);

        // Global counters are recorded by the timer, so a manual update does nothing.
        if (isGlobal)
            return;

        updateHistory(timestamp);
    }

    /**
     * Generate report from history
     *
     * @param generator report generator
     */
    public void generateReport(ReportGenerator generator) {
        checkState(State.RUNNING);

        // Interval lists are gathered under mutex and printed after releasing it, so report output
        // does not hold the lock.
        HashMap<String, List<History.Interval>> map = new HashMap<String, List<History.Interval>>();

        synchronized (mutex) {
            for (Map.Entry<String, History> entry : histories.entrySet()) {
                History history = entry.getValue();
                map.put(entry.getKey(), history.getIntervals());
            }
        }

        generator.printHeader();

        for (Map.Entry<String, List<History.Interval>> entry : map.entrySet()) {
            String group = entry.getKey();
            // The empty group name means no grouping and is passed as null in that case.
            if (group.length() == 0 && groups == null)
                group = null;

            for (History.Interval interval : entry.getValue())
                generator.print(descriptors, group, interval);
        }

        generator.printFooter();
    }

    /**
     * Joins the context values of the group params with '|', writing nothing for a missing value.
     * For example, groups (A, B) with A = "x" and B unset give "x|".
     */
    protected String getCurrentGroup(DiagnosticsContext context) {
        if (groups == null)
            return "";

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < groups.length; i++) {
            if (i != 0)
                buf.append('|');

            String param = context.get(groups[i]);
            if (param != null)
                buf.append(param);
        }

        return buf.toString();
    }

    /**
     * Callers hold mutex, since histories is a plain HashMap.
     */
    protected History getGroupHistory(String group, long timestamp) {
        History history = histories.get(group);

        if (history == null) {
            // A new history starts at the interval boundary at or before timestamp: with 600000,
            // 1234567 becomes 1200000.
            timestamp -= timestamp % intervalDuration;
            history = new History(counters, intervalDuration, numberOfIntervals, timestamp);
            histories.put(group, history);
        }

        return history;
    }

    private void scheduleUpdates() {
        if (task != null)
            task.cancel();
        else
            task = new TimerTask() {
                public void run() {
                    long timestamp = System.currentTimeMillis();
                    updateHistory(timestamp);
                }
            };

        // initial delay is the time remaining in the current interval less 0.5 seconds
        long delay = intervalDuration - System.currentTimeMillis() % intervalDuration - 500;
        // With 600000: at 100000 ms into an interval the delay is 499500; at 599800 it is -300,
        // and adding one interval gives 599700.
        if (delay < 0)
            delay += intervalDuration;

        // A fixed rate keeps each run at the same offset before a boundary, even after a late run.
        updateTimer.scheduleAtFixedRate(
                task,
                delay,
                intervalDuration
        );
    }

    private void cancelTimerTask() {
        if (task != null)
            task.cancel();
    }

    protected void updateHistory(long timestamp) {

        // The context comes from the current thread: the timer thread for global counters, the
        // caller's thread otherwise.
        DiagnosticsContext diagCtx = DiagnosticsContext.get();

        // True when the context passes; with no filter, everything passes.
        final boolean isFiltered = filter == null || filter.match(diagCtx);

        if (isFiltered) {
            String group = getCurrentGroup(diagCtx);

            History.Interval interval = null;

            synchronized (mutex) {
                History history = getGroupHistory(group, timestamp);
                // An interval is requested only when a reporter exists, and a returned interval is
                // printed after leaving the lock.
                interval = history.update(timestamp, reporter != null);

                // Slaves are reset in the same locked step as the history update, so the next run
                // starts from zero.
                if (isGlobal)
                    resetSlaves();
            }

            if (interval != null)
                reporter.print(descriptors, group, interval);
        }
    }

    /**
     * Each reset goes through a Slave, so it leaves the master and other aggregators' slaves
     * untouched.
     */
    private void resetSlaves() {
        for (Counter c : counters) {
            c.reset();
        }
    }

    private void createSlaves() {
        for (int i = 0; i < descriptors.length; i++) {
            AbstractCounter.SynchronizedCounter master =
                    (AbstractCounter.SynchronizedCounter) descriptors[i].getCounter();

            // counters[i] holds the slave of descriptor i's master, and deleteSlaves relies on
            // this pairing.
            counters[i] = master.createSlave();
        }
    }

    private void deleteSlaves() {
        for (int i = 0; i < descriptors.length; i++) {
            AbstractCounter.SynchronizedCounter master =
                    (AbstractCounter.SynchronizedCounter) descriptors[i].getCounter();

            master.removeSlave(counters[i]);
        }
    }

    /**
     * Each lifecycle step accepts exactly one state, so setters fail after start, and start and
     * shutdown cannot repeat.
     */
    private void checkState(State expected) {
        if (state != expected)
            throw new IllegalStateException("Operation can not be performed at this state (" + state.name() + ")");
    }

    private void checkCounterTypeConsistency() {
        if (counters.length > 1) {
            Class<? extends Counter> type = counters[0].getType();
            Class<? extends Counter> cls = counters[0].getClass();

            for (int i = 1; i < counters.length; i++) {
                if (counters[i].getType() != type ||
                        counters[i].getClass() != cls)
                    throw new IllegalArgumentException("Inconsistent counter types");
            }
        }
    }

    /**
     * Enabling raises each ThreadLocalCounter's count so threads get real counters; shutdown
     * lowers it again.
     */
    private void enableCounters(boolean enable) {
        for (Counter c : counters) {
            ((AbstractCounter.ThreadLocalCounter) c).enable(enable);
        }
    }

    protected String name;
    protected State state;

    protected CounterDescriptor[] descriptors;
    protected Counter[] counters;

    protected ContextFilter filter = null;
    protected DiagnosticsContext.Param[] groups = null;

    protected long trackingPeriod;
    protected long intervalDuration;
    protected int numberOfIntervals;
    protected boolean isGlobal;

    protected ReportGenerator reporter = null;

    protected Object mutex = new Object();

    protected java.util.TimerTask task = null;

    protected HashMap<String, History> histories = new HashMap<String, History>();

    private enum State {
        INITIALIZING,
        RUNNING,
        STOPPED
    }

    /**
     * One daemon timer thread is shared by all aggregators, so a slow run delays the others.
     */
    private static final java.util.Timer updateTimer =
            new java.util.Timer("AggregatorUpdateTimer", true);
}
