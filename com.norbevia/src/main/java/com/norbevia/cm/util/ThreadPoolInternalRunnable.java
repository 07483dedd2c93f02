package com.norbevia.cm.util;

class ThreadPoolInternalRunnable implements Runnable {
    public void run() {
        Thread myThread = Thread.currentThread();
        // Only runs when hosted by a ThreadPoolWorker; any other thread returns at once.
        if (myThread instanceof ThreadPoolWorker) {
            ThreadPoolWorker worker = (ThreadPoolWorker)
                                      myThread;
            while (worker.noStopRequested_) {
                // check if there is work in this threads handoff box
                CMThreadPoolRunnable r = null;
                synchronized (worker.handoffBox_) {
                    // wait for external source to give this thread work and notify this thread
                    while (worker.noStopRequested_ && worker.handoffBox_.size() <= 0) {
                        try {
                            worker.handoffBox_.wait();
                        } catch (InterruptedException e) {
                            // we woke up because someone filled our handoffBox, a stop was
                            // requested, or a spontaneous wakeup; the loop condition rechecks
                        }
                    }
                    // The runnable is peeked, not removed, so stopRequest can still find and stop
                    // the running task.
                    if (worker.handoffBox_.size() > 0) {
                        r = worker.handoffBox_.get(0);
                    }
                }
                if (r != null) {
                    try {
                        // run does all the work
                        r.run();
                    } catch (Exception e) {
                        // eat any exceptions the external runnables may throw, this runnable is
                        // controlled by us and will always have proper exception handling
                    } finally {
                        // Removal happens whether run finished normally or threw.
                        synchronized (worker.handoffBox_) {
                            // remove work from handoff box
                            worker.handoffBox_.remove(0);
                        }
                        // The worker is returned to the pool whether the task succeeded or failed.
                        worker.threadPool_.release(worker);
                    }
                }
            }  // while
        } // if
    } // run
}
