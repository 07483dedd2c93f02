package com.norbevia.cm.maintenanceTasks;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.AdvancedSettingsObserver;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CMMaintenanceThread extends Thread implements AdvancedSettingsObserver {

  HashMap tasks_;
  private boolean terminate_ = false;
  /**
   * Minutes; run multiplies by 60 * 1000 to get milliseconds for wait, e.g. 5 becomes 300000.
   */
  private long maintenanceWaitTime_ = AdvancedSettings.CMMAINTENANCEWAITTIME;

  public CMMaintenanceThread() {
    super("CRN.CM.MaintenanceThread");
    tasks_ = new HashMap();
    AdvancedSettings.addObserver(this);
  }

  /**
   * Add a new maintenance task to the execution list.
   * Note that if there is already a task in the list with 
   * the same name it will be replaced.
   * @param taskName name of the task to be added.
   * @param task the task execution object
   */
  public void addTask(String taskName, CMMaintenanceTask task) {
    // The map is guarded by its own monitor rather than the thread's, so adding tasks does not
    // contend with wait and notify.
    synchronized (tasks_) {
      tasks_.put(taskName, task);
    }
  }

  /**
   * Remove a task that is queued for execution.
   * This does not stop the currently running task.
   * @param taskName name of the task to stop
   */
  public void removeTask(String taskName) {
    synchronized (tasks_) {
      tasks_.remove(taskName);
    }
  }

  /**
   * Signal that someone wants immediate maintenance to occur right now.
   * Will re-execute the maintenance task list.
   * This does not wait for the list of maintenance tasks to finish execution.
   */
  public synchronized void runNow() {
    notify();
  }

  public void updateSettings() {
    // Wakes the sleeping thread only when the setting changed, so the new interval takes effect at
    // once instead of after the old wait.
    if (maintenanceWaitTime_ != AdvancedSettings.CMMAINTENANCEWAITTIME) {
      maintenanceWaitTime_ = AdvancedSettings.CMMAINTENANCEWAITTIME;
      synchronized (this) {
        notify();
      }
    }
  }

  public synchronized void terminate() {
    terminate_ = true;
    this.notify();
  }

  public void run() {
    // Clears any earlier terminate request, so a terminate() made before start is lost.
    terminate_ = false;

    do {
      executeTasks();
      synchronized (this) {
        try {

          // A notify from runNow, terminate or updateSettings ends the wait early; a value of 0
          // means wait until notified.
          if (!terminate_) {
            wait(maintenanceWaitTime_ * 60 * 1000);
          }
        } catch (InterruptedException ex) {
          // An interrupt is treated as a stop request.
          terminate_ = true;
        }
      }
    } while (!terminate_);
  }

  /**
   * Executes the maintenance tasks.
   * Note that if it needs to terminate during the iteration
   * of tasks, it will return right away, and not clean up the
   * completed tasks.
   */
  public void executeTasks() {
    // Runs on a snapshot taken under the lock, so tasks are run without holding tasks_ and added
    // tasks wait for the next cycle.
    HashMap currentTasks = new HashMap();

    synchronized (tasks_) {
      //find out what tasks are not completed yet
      ArrayList tasksToDelete = new ArrayList();
      Set entryTasks = tasks_.entrySet();
      Iterator iter = entryTasks.iterator();
      while (iter.hasNext()) {
        Map.Entry taskEntry = (Map.Entry) iter.next();
        CMMaintenanceTask task = (CMMaintenanceTask) taskEntry.getValue();
        // Completed tasks are dropped here on the next cycle, not right after they run.
        if (task.isCompleted()) {
          tasksToDelete.add(taskEntry.getKey());
        } else {
          currentTasks.put(taskEntry.getKey(), task);
        }
      }

      //remove the completed tasks
      for (int i = 0; i < tasksToDelete.size(); i++) {
        tasks_.remove(tasksToDelete.get(i));
      }
    }

    //execute the tasks that are not completed yet
    Set entryTasks = currentTasks.entrySet();
    // Checks terminate_ between tasks, so a stop request lets the running task finish but skips
    // the rest.
    for (Iterator iter = entryTasks.iterator(); iter.hasNext() && !terminate_;) {
      Map.Entry taskEntry = (Map.Entry) iter.next();
      CMMaintenanceTask task = (CMMaintenanceTask) taskEntry.getValue();
      try {
        task.run();
      } catch (Throwable ex) {
        CMIndications.logException(new CMException(ex, "cmFailedExecuteMaintenanceTask", new CMException.Parm("name", (String) taskEntry.getKey())));
      }
    }
  }
}
