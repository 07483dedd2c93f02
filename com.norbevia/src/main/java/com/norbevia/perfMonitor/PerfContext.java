package com.norbevia.perfMonitor;

import com.norbevia.perfMonitor.impl.PerfTimerImpl;

import java.lang.reflect.Method;

/**
 * Thread-specific context.
 */
public class PerfContext {
  /** object stored in thread local storage */
  private static ThreadLocal data = new ThreadLocal() {
    // Each thread gets its own context on first use, so settings made on one thread never show on
    // another.
    protected Object initialValue() {
      return new PerfContext();
    }
  }; // ThreadLocal

  /**
   * Times into the caller's measure through the superclass and adds the same elapsed time to the
   * benchmark measure, so one start and stop updates both.
   */
  private static class PerfTimerWrapper extends PerfTimerImpl {
    private PerfMeasure altMeasure;

    public PerfTimerWrapper(PerfTimer realTimer, PerfMeasure altMeasure) {
      super(realTimer.getMeasure());
      this.altMeasure = altMeasure;
    }

    /**
     * Stop the timer and also add the elapsed time to the alternate measure.
     */
    public long stop() {
      long timerResult = super.stop();
      altMeasure.incr(timerResult);
      return timerResult;
    }

    /**
     * Reports the benchmark measure, not the measure of the timer it wraps.
     */
    public PerfMeasure getMeasure() {
      return altMeasure;
    }
  } // inner class

  /**
   * Returned when the thread is not recording: start and stop do nothing and stop reports 0. All
   * no-op timers share one static measure.
   */
  private static class PerfTimerNoOp implements PerfTimer {
    private static final PerfMeasure NULL_MEASURE = new PerfMeasure("Time",
        "", "", 1);

    public boolean isStarted() {
      return false;
    }

    public void start() {
    }

    public long stop() {
      return 0;
    }

    public PerfMeasure getMeasure() {
      return NULL_MEASURE;
    }
  } // inner class PerfTimerNoOp

  protected PerfContext() {
  }

  /**
   * Retrieve the PerfContext object for the current thread.
   * 
   * @return perf context for current thread;
   */
  public static PerfContext get() {
    // Never null, since the thread-local supplies a fresh context on first access.
    return (PerfContext) data.get();
  }

  public void setRecording(boolean recording) {
    bRecording = recording;
  }

  public boolean isRecording() {
    return bRecording;
  }

  /**
   * Set the benchmark identifier to be associated with this thread.
   * 
   * @param newId the benchmark identifier
   */
  public void setId(String newId) {
    // Read by getTimer(String) to build the counter name; a null id ends up in the name as the
    // text "null".
    id = newId;
  }

  /** Return the identifier associated with this thread. */
  public String getId() {
    return id;
  }

  public PerfTimer getTimer(PerfTimer otherTimer, Class clazz, Method method) {
    return getTimer(otherTimer, clazz.getName() + "." + method.getName());
  }

  /**
   * When recording, the returned timer feeds both otherTimer's measure and the benchmark counter
   * for counterName; otherwise otherTimer itself comes back unwrapped.
   */
  public PerfTimer getTimer(PerfTimer otherTimer, String counterName) {
    PerfTimer timer;

    if (isRecording()) {
      PerfMeasure altMeasure = getTimer(counterName).getMeasure();
      timer = new PerfTimerWrapper(otherTimer, altMeasure);
    }
    else {
      timer = otherTimer;
    }

    return timer;
  }

  /**
   * This function returns a PerfTimer associated with Benchmarking.
   * If the PerfContext is not recording, a timer that does nothing is returned.
   * 
   * @param clazz Class which owns counter
   * @param method Method counter associated with
   * @return PerfTimer
   */
  public PerfTimer getTimer(Class clazz, Method method) {
    return getTimer(clazz.getName() + "." + method.getName());
  }

  /**
   * This function returns a PerfTimer associated with Benchmarking.
   * If the PerfContext is not recording, a timer that does nothing is returned.
   * 
   * @param clazz Class which owns counter
   * @param methodName The name of the method to associate with the counter
   * @return PerfTimer
   */
  public PerfTimer getTimer(Class clazz, String methodName) {
    return getTimer(clazz.getName() + "." + methodName);
  }

  /**
   * This function returns a PerfTimer associated with Benchmarking.
   * If the PerfContext is not recording, a timer that does nothing is returned.
   * 
   * @param counterName The name to associate with the counter
   * @return PerfTimer
   */
  public PerfTimer getTimer(String counterName) {
    PerfTimer timer;

    if (isRecording()) {
      // The id prefix keeps counters of different benchmark runs apart. Example: id "run1" and
      // counter "A.b" give "BENCHMARK(run1)!A.b".
      String fqn = "BENCHMARK(" + id + ")!" + counterName;
      timer = PerfMonitor.getTimer(fqn);
    }
    else {
      // A new no-op timer is built on every call while not recording.
      timer = new PerfTimerNoOp();
    }
    return timer;
  }

  /**
   * Puts the context back to its initial state; the thread-local still holds the same object, so
   * pooled threads must call this to drop a previous request's benchmark.
   */
  public void reset() {
    bRecording = false;
    id = null;
  }

  /** whether benchmark timers are recorded for this thread */
  private boolean bRecording = false;

  /** benchmark identifier set using the setId method */
  private String id = null;

} // class PerfContext
