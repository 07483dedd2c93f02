package com.norbevia.cm.util;

import java.util.LinkedList;

class ThreadPoolWorker extends Thread {
  public CMThreadPool threadPool_;
  public LinkedList<CMThreadPoolRunnable> handoffBox_;
  public int threadId_;
  public Runnable internalRunnable_;
  /**
   * Volatile because stopRequest writes it from another thread while the worker loop reads it.
   */
  public volatile boolean noStopRequested_;
  
  public ThreadPoolWorker(int threadId, ThreadPoolInternalRunnable internalRunnable, 
                          CMThreadPool threadPool) {
    super(internalRunnable);
    threadId_ = threadId;
    internalRunnable_ = internalRunnable;
    threadPool_ = threadPool;
    handoffBox_ = new LinkedList<CMThreadPoolRunnable>();
    noStopRequested_ = true;
  }  //constructor

  /**
   * This method will add an external runnable to the end of the linked list
   * and wake up the internal runnable waiting on it.
   */
  public void process(CMThreadPoolRunnable target) {
    synchronized(handoffBox_) {
      handoffBox_.add(target);
      // notify internal runnable that there is work in its handoff box
      handoffBox_.notifyAll();
    } // synchronized
  }
  
  /**
   * Requests the worker to stop. The first runnable in the handoff box may be
   * running, or about to run, while this is called, so it is asked to stop
   * as well.
   **/
  public void stopRequest() {
    // Set before reading the box so the worker loop will not take new work after the current task.
    noStopRequested_ = false;
    CMThreadPoolRunnable r = null;
    synchronized(handoffBox_) {
      if (handoffBox_.size() > 0) {
        r = handoffBox_.get(0);
      }
      // wake the internal runnable if it is idle waiting for work
      handoffBox_.notifyAll();
    }
    if (r!= null) {
      // Called outside the lock so a slow stop cannot block process or the worker loop.
      r.stop();
    }
  }
  
  
}
