package com.norbevia.cm.server;

public interface IBackgroundTaskAndQueueExecutor {
  /**
   * The flag tells the executor whether a scheduled interval is currently active.
   */
  public void run(boolean isScheduledIntervalActive) throws CMException;
  public void stop() throws CMException;
}
