/*
 * Runs the tasks of one action on a worker thread while the calling thread waits in run until the
 * worker ends. run wraps each task, marks the action current, initializes the client and starts a
 * CnfgActionThread, which takes tasks from the front of its list, reports each status to the
 * client and stops when the list is empty or a counted mandatory task fails. cancel, pause and
 * continueRunning are called from other threads and act on the same m_thread; m_lock keeps cancel
 * and the worker's hand-over of the current task apart. When the loop ends, the worker sets the
 * action to completed or failed and calls the client's end. A pause makes the worker return after
 * its current task; continueRunning then runs the same run loop on a new Thread to go on with the
 * remaining list.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.ICnfgActionClient;
import com.norbevia.crconfig.ICnfgTask;

import java.util.LinkedList;

public class CnfgActionEngine {
	/**
	 * Status codes passed to the client's updateTaskStatus and to the action's setStatus.
	 */
	public final static int TASK_STATUS_NONE = 0;
	public final static int TASK_STATUS_CURRENT = 1;
	public final static int TASK_STATUS_COMPLETED = 2;
	public final static int TASK_STATUS_FAILED = 3;
	public final static int TASK_STATUS_CANCELLED = 4;

	/**
	 * Set by each run call; when false, cancel does nothing.
	 */
	private boolean m_cancellable = true;
	private CnfgActionThread m_thread;
	/**
	 * Pairs a task with its argument array; run always stores null arguments.
	 */
	private class CnfgActionTask {
		private ICnfgTask m_task;
		private Object[] m_arguments;
	}
	
	private class CnfgActionThread extends Thread {
		/**
		 * Filled by start and drained from the front by run.
		 */
		private LinkedList m_list = new LinkedList();
		/**
		 * These flags are written by cancel and pause on other threads and read by the worker,
		 * hence volatile.
		 */
		private volatile boolean m_keepRunning = true;
		private volatile boolean m_isPaused = false;
		/**
		 * Set when a counted mandatory task fails; the engine's run returns its negation.
		 */
		private volatile boolean m_tasksFailed;
		/**
		 * The task now running, null between tasks.
		 */
		private volatile ICnfgTask m_currentTask;
		private Object m_lock = new Object();
		private ICnfgActionClient m_client;
		private ICnfgAction m_action;
		
		private CnfgActionThread(ICnfgActionClient client) {
			if (CnfgLog.isDebugEnabled()) {
				CnfgLog.debug("CnfgActionThread()");
			}
			m_client = client;
		}

		private void pause() {			
			m_isPaused = true;
		}
		
		private void unpause() {			
			m_isPaused = false;
		}
		
		private boolean isPaused() {
			return m_isPaused;
		}
		
		/**
		 * Holding m_lock keeps this from interleaving with the worker setting m_currentTask: if
		 * the worker has not set it yet, it later sees m_keepRunning false, which the engine's
		 * cancel sets first, and breaks.
		 */
		private void cancel() {
			if (CnfgLog.isDebugEnabled()) {
				CnfgLog.debug("CnfgActionThread::cancel()");
			} 
				// Make cancellation synchronous, it needs the m_lock lock 
				// before processing.
			synchronized (m_lock) { 
				m_client.cancel();
				m_client.getFeedback().showWarning(CnfgResource.getMessage("Message.task.cancel"));
				if (null != m_currentTask) {
					try {
						m_currentTask.cancel(m_client.getFeedback());
						m_client.updateTaskStatus(m_currentTask, TASK_STATUS_CANCELLED);
					} catch (Exception e) {
						m_client.getFeedback().showWarning(e.getMessage());
					}
				}
			}
		}
		
		/**
		 * The list is filled before super.start, so run sees every task from its first pass.
		 */
		private void start(ICnfgAction action, CnfgActionTask[] actionTasks) {
			if (CnfgLog.isDebugEnabled()) {
				CnfgLog.debug("CnfgActionThread::start()");
			}
			m_action = action;
			m_list.clear();
			for(int i=0; i<actionTasks.length; i++) {
				m_list.add(actionTasks[i]);
			}
			super.start();
		}
		
		public void run() {
			int numOfTasks = 0;

			if (CnfgLog.isDebugEnabled()) {
				CnfgLog.debug("CnfgActionThread.run()");
			}
	        yield();
			while (m_keepRunning) {
				CnfgActionTask actionTask = null;
				// The size is read before removal and later passed to setTasksLeft, so the first
				// of three tasks reports 3; at 1 the client is told the last task is up.
				int whatsLeft = m_list.size();
				if (0 < whatsLeft) {
					if (1 == whatsLeft) {
						m_client.lastTaskDisabled();
					}
					actionTask = (CnfgActionTask) m_list.removeFirst();
					numOfTasks++;
				}
				boolean result;
				if (null != actionTask) {
					ICnfgTask task = actionTask.m_task;
					Object[] args = actionTask.m_arguments;
	
					try {
						if(CnfgLog.isDebugEnabled()) {
							CnfgLog.debug("CnfgActionThread::run() - m_client.updateTaskStatus(current)");
						}
						m_client.updateTaskStatus(task, TASK_STATUS_CURRENT);
						// Publishing the task and checking m_keepRunning under the same lock: a
						// cancel that came first stops the loop here; one that comes after finds
						// this task and cancels it.
						synchronized (m_lock) {
							m_currentTask = task;
							if(!m_keepRunning) {
								break;
							}
						}
						result = task.run(args, m_client.getFeedback());		
						if (CnfgLog.isDebugEnabled()) {
							CnfgLog.debug("CnfgActionThread.run() - task.run(), result is " + result);
						}
						// If a pause arrived during the task, the worker returns without reporting
						// status or calling end; continueRunning marks this task completed later.
						if (!m_isPaused) {
							synchronized (m_lock) {
								m_currentTask = null;
							}	
							
			                m_client.setTasksLeft(whatsLeft);

			                if (result) {
			                    m_client.updateTaskStatus(task, TASK_STATUS_COMPLETED);
			                } else {
			                	m_client.updateTaskStatus(task, TASK_STATUS_FAILED);
			                    // Only mandatory failures stop the run, and for an action named
			                    // "test" only when it is the first task: a mandatory second task
			                    // failing in "test" lets the rest run.
			                    if(!m_action.getName().equals("test") || (m_action.getName().equals("test") && numOfTasks == 1)){
			                        if ((task.isMandatory())) {
		                    			m_tasksFailed |= true;
			                            m_keepRunning = false;
			                        }
			                    }
			                }				
						} else {
							if (CnfgLog.isDebugEnabled()) {
								CnfgLog.debug("CnfgActionThread.run() - task.run(), the task is paused");
							}
							return; // supports Test task's pause/continue operations
						}
					} catch (Throwable e) {
                            // The cause's text is preferred over the throwable's own message.
                            Throwable th = e.getCause();
                            if(th!=null)
                               m_client.getFeedback().showError(th.toString());
                            else
							   m_client.getFeedback().showError(e.getMessage());
							m_currentTask = null;
							m_client.updateTaskStatus(task, TASK_STATUS_FAILED);
		                    if(!m_action.getName().equals("test") || (m_action.getName().equals("test") && numOfTasks == 1)){
						        if ((task.isMandatory())) {
						            m_tasksFailed |= true;
						            m_keepRunning = false;
						        }
		                    }
					}
				} else {
					// A null entry, which run leaves for a null task, also ends the loop, like an
					// empty list.
					m_keepRunning = false;
				}
			}
			if (CnfgActionEngine.this.m_thread.m_tasksFailed) {
				m_action.setStatus(TASK_STATUS_FAILED);	
			} else {
				m_action.setStatus(TASK_STATUS_COMPLETED);
			}
			m_action = null;
			if (CnfgLog.isDebugEnabled()) {
				CnfgLog.debug("CnfgActionThread.run() - m_client.end()");
			}
			// Reached after a normal finish, a stop on failure or the break on cancel, but not
			// after a pause.
			m_client.end();
		}
	}

	public CnfgActionEngine () {
	}

	public boolean run(ICnfgAction action, ICnfgActionClient client) {
		return run(action, client, true);
	}

	/**
	 * synchronized so one engine runs one action at a time; cancel and pause are not, so they can
	 * act while this method waits in join.
	 */
	public synchronized boolean run(ICnfgAction action, ICnfgActionClient client, boolean cancellable) {
		if( (null == action) || (null == client)) {
			return false;
		}
		m_cancellable = cancellable;
		client.setCancellable(cancellable);
		ICnfgTask[] tasks = action.getTasks();
		
		// Nothing is started and the client is not initialized when there are no tasks.
		if ((null == tasks) || (0 >= tasks.length)) {
			return false;
		}
		CnfgActionTask[] actionTasks = new CnfgActionTask[tasks.length];
		for (int iTask = 0; iTask < tasks.length; iTask++) {
			ICnfgTask task = tasks[iTask];
			if (null != task) {
				Object[] promptAnswers = null;
				CnfgActionTask actionTask = new CnfgActionTask();
				actionTask.m_task = task;
				actionTask.m_arguments = promptAnswers;
				actionTasks[iTask] = actionTask;
			}
		}				
		if (CnfgLog.isDebugEnabled()) {
			CnfgLog.debug("CnfgActionThread::run() - action.setStatus(running)");
		}
		// The action is marked current and the client initialized before the worker starts; begin
		// is called while the worker may already be running.
		action.setStatus(TASK_STATUS_CURRENT);
		client.initialize(action, tasks);
		m_thread = new CnfgActionThread(client);
		m_thread.start(action, actionTasks);
		client.begin();

		try {
			if (CnfgLog.isDebugEnabled()) {
				CnfgLog.debug("CnfgActionThread::run() - m_thread.join()");
			}
			// Interruption is ignored, and the result is read right after.
			m_thread.join();
		} catch (InterruptedException e) {
		}
		return !m_thread.m_tasksFailed; 
	}

	/**
	 * m_keepRunning is cleared first so the worker stops before its next task. A paused worker has
	 * already returned, so this method finishes the action itself: it fails the action and calls
	 * the client's end.
	 */
	public void cancel() {
		if(m_cancellable) {
			m_thread.m_keepRunning = false;
			m_thread.cancel();
			// When the tasks are cancelled while in paused state,
			// we must un-block the paused thread and terminate it.
			if(m_thread.isPaused()) {
				m_thread.unpause();
				m_thread.m_client.setEnginePaused(false);
				m_thread.m_action.setStatus(TASK_STATUS_FAILED);	
				m_thread.m_action = null;
	
				if (CnfgLog.isDebugEnabled()) {
					CnfgLog.debug("CnfgActionThread.cacel() - canceling a paused action");
				}
				
				// update the UI during the late pause cancellation.
				m_thread.m_client.end();
			}
		}
	}
	
	/**
	 * Only sets the flag; the worker acts on it when its current task's run returns.
	 */
	public void pause() {
		if (CnfgLog.isDebugEnabled()) {
			CnfgLog.debug("CnfgActionThread::pause() - m_thread.join()");
		}
		m_thread.pause();
	}
	
	/**
	 * Marks the task running at pause time as completed, since the worker returned without
	 * reporting it, then clears the pause and runs the same loop on a new Thread, which goes on
	 * with the tasks left in m_list.
	 */
	public void continueRunning() {
		// this is called when the engine is paused
		// try to resume
		
		m_thread.m_client.updateTaskStatus(m_thread.m_currentTask, TASK_STATUS_COMPLETED);
		m_thread.unpause();
		m_thread.m_client.setEnginePaused(false);
		new Thread(m_thread).start();
		// wait for the paused thread to finish
		
		try {
			if (CnfgLog.isDebugEnabled()) {
				CnfgLog.debug("CnfgActionThread::continueRunning() - m_thread.join()");
			}
			m_thread.join();
		} catch (InterruptedException e) {
		}
	}
}
