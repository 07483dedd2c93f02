package com.norbevia.cm.server;

public interface IBackgroundTaskAndQueueExecutor {
  /**
   * The flag tells the executor whether to start the background tasks.
   */
  public void run(boolean startTasks) throws CMException;
  public void stop() throws CMException;
}
