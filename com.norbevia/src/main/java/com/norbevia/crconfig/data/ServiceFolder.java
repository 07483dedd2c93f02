/*
 * Tracks whether a service is running and builds the task lists that start, stop or restart it
 * from the folder's named actions. After a load, every action named "isRunning" is cached.
 * checkServiceStatus polls these actions: those of type "cnfg" ask ServiceManager, and the others
 * run their first task silently. The two results are folded into one state (0 running, 1 stopped,
 * 2 mixed) and stored in m_isRunning. When that state changes, the icon is updated, a change event
 * is fired and, under a "CBS" parent, the result is reported back to ServiceManager. isRunning
 * polls lazily when no state is known, and the stop and restart builders depend on it.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgTaskFeedback;
import com.norbevia.crconfig.CnfgUtils;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ServiceFolder extends Folder implements
		ServiceManager.ServiceManagerListener, CnfgNodeRenamedListener {
	// Running state: 0 = running, 1 = stopped, 2 = mixed
	private Integer m_isRunning = null;
	/**
	 * Rebuilt by findRunningActions. While it is empty, checkServiceStatus does nothing, so
	 * m_isRunning stays null and isRunning returns false.
	 */
	protected ArrayList m_lActionIsRunning = new ArrayList();
	private String m_sServiceName;

	/**
	 * The service name, not the folder name from getName, is used in error messages and as the
	 * debug id of silent feedback.
	 */
	public ServiceFolder(String name) {
		m_sServiceName = name;
	}

	public String getIcon() {
		if (m_icon != null) {
			return m_icon;
		}
		// Fallback used until serviceFolderStatusChanged sets a status icon.
		return "resource";
	}

	public boolean load(Folder parentFolder, Element elem) {
		boolean bRet = super.load(parentFolder, elem);
		// The isRunning list is rebuilt only after a successful load; on failure the previous list
		// is kept.
		if (bRet) {
			// Create the list of isRunning actions
			findRunningActions();
		}
		return bRet;
	}

	public CnfgActionOld findAction(String name) {
		if (name == null) {
			return null;
		}
		List alist = getActions();
		for (int i = 0; i < alist.size(); i++) {
			CnfgActionOld action = (CnfgActionOld) alist.get(i);
			// Matching ignores case, and the first of several same-named actions wins.
			if (action.getName().equalsIgnoreCase(name)) {
				return action;
			}
		}
		return null;
	}

	public void findRunningActions() {
		ArrayList lActions = new ArrayList();
		List alist = getActions();
		for (int i = 0; i < alist.size(); i++) {
			CnfgActionOld action = (CnfgActionOld) alist.get(i);
			// Several isRunning actions may exist, for example one of type "cnfg" and one
			// user-defined, and all are kept in order.
			if (action.getName().equalsIgnoreCase("isRunning")) {
				lActions.add(action);
			}
		}
		// Replaces the previous list rather than appending to it.
		m_lActionIsRunning = lActions;
	}

	public ICnfgTask[] createStartTasks(CnfgActionOld action) {
		if (action == null) {
			return null;
		}
		ICnfgTask[] startTasks = action.getTasks(null, new CnfgTaskFeedback());

		// Special handling of Windows service -- register if not registered
		ICnfgTask[] regTaskList = null;

		// Registration is considered only on Windows, and only when the start action does not opt
		// out.
		if (CnfgUtils.isWindowsPlatform() && !action.requiresNoRegistration()) {
			// Find out if the service is registered
			boolean bRegistered = false;
			CnfgActionOld isRegAction = findAction("isRegistered");
			if (isRegAction != null) {
				// Only the first task of the isRegistered action is run, and an exception counts
				// as not registered, so register tasks get prepended.
				ICnfgTask checkRegisteredTask = isRegAction
						.getTasks(null, new CnfgSilentActionFeedback())[0];
				try {
					bRegistered = checkRegisteredTask.run(null,
							new CnfgSilentActionFeedback(m_sServiceName));
				} catch (Exception e) {
					bRegistered = false;
				}
			}

			// A folder with no isRegistered action leaves bRegistered false, so registration is
			// always attempted for it.
			if (!bRegistered) {
				// Not registered -- use the tasks of the register action
				CnfgActionOld regAction = findAction("register");
				if (regAction == null) {
					if (CnfgLog.isDebugEnabled()) {
						CnfgLog
								.debug("No register action is defined for service folder '"
										+ getName() + "'.");
					}
				} else {
					regTaskList = regAction.getTasks(null,
							new CnfgTaskFeedback());
					// A register action without tasks is logged, yet the null or empty list still
					// goes to mergeTaskList with the start tasks.
					if (regTaskList == null || regTaskList.length == 0) {
						CnfgLog.error("No register action is defined for "
								+ "service folder '" + getName() + "'.");
					}
				}
			}

			// Register tasks, if any, run before the start tasks
			return DataManager.getInstance().mergeTaskList(regTaskList,
					startTasks);
		} else {
			return startTasks;
		}
	}

	public ICnfgTask[] createStopTasks(CnfgActionOld action) {
		if (action == null) {
			return null;
		}
		// Mixed state 2 counts as running, so stop tasks are built for it; an unknown state
		// triggers a status poll first.
		if (isRunning()) {
			return action.getTasks(null, new CnfgTaskFeedback());
		}
		CnfgLog.error("The service '" + m_sServiceName
				+ "' is not running. ");
		return null;
	}

	public ICnfgTask[] createRestartTasks() {
		// When the service is not running, stopList is null and mergeTaskList receives null for
		// it.
		ICnfgTask[] stopList = createStopTasks(findAction("stop"));
		ICnfgTask[] startList = createStartTasks(findAction("start"));
		return DataManager.getInstance().mergeTaskList(stopList, startList);
	}

	/**
	 * Appends into the caller's lists instead of merging; a null array adds nothing.
	 */
	public void createRestartTasks(List stopList, List startList) {
		ICnfgTask[] stopTaskList = createStopTasks(findAction("stop"));
		ICnfgTask[] startTaskList = createStartTasks(findAction("start"));
		if (stopTaskList != null) {
			for (int i = 0; i < stopTaskList.length; i++) {
				stopList.add(stopTaskList[i]);
			}
		}
		if (startTaskList != null) {
			for (int j = 0; j < startTaskList.length; j++) {
				startList.add(startTaskList[j]);
			}
		}
	}

	/**
	 * Each input is -1 for no result, 0 for running and 1 for stopped. For example, CBS 0 with CDS
	 * 1 gives 2 (mixed), CBS 0 with CDS -1 gives 0, and CBS -1 with CDS -1 gives 1. A CBS value
	 * outside -1..1 falls back to 1.
	 */
	private Integer getRunningState(int CBSState, int CDSState) {
		int iRunning = 1;
		if (CBSState == -1) { // no CBS status
			iRunning = CDSState == 0 ? 0 : 1; // CDS running returns running,
												// others return stopped
		} else if (CBSState == 0) {
			iRunning = CDSState == 1 ? 2 : 0; // CDS stopped returns mixed
		} else if (CBSState == 1) {
			iRunning = CDSState == 0 ? 2 : 1;
		}
		return new Integer(iRunning);
	}

	public void checkServiceStatus() throws InterruptedException {
		int iCBSState = -1;
		int iCDSState = -1;
		if (m_lActionIsRunning.size() > 0) {
			for (int i = 0; i < m_lActionIsRunning.size(); i++) {
				CnfgActionOld action = (CnfgActionOld) m_lActionIsRunning.get(i);
				// When several actions of the same kind exist, the last one polled sets the state.
				if (action.getType().equals("cnfg")) {
					// check CBS
					boolean bCBSRunning = ServiceManager.checkServiceStatus();
					if (bCBSRunning) {
						iCBSState = 0;
					} else {
						iCBSState = 1;
					}

					if (CnfgLog.isDebugEnabled()) {
						CnfgLog.debug((new StringBuilder())
								.append(
										"ServiceFolder::servicdStatusChecking() -- launch ServiceManager.checkServiceStatus(), iCBSState=")
								.append(iCBSState).append(
										" Folder name=")
								.append(super.getLabel()).toString());
					}
				} else {
					// check CDS
					ICnfgTask checkStatusTask = action.getTasks(null,
							new CnfgSilentActionFeedback())[0];
					try {
						// A true result maps to 0 (running); false or an exception maps to 1
						// (stopped).
						iCDSState = checkStatusTask.run(null, new CnfgSilentActionFeedback(m_sServiceName))? 0 : 1;
					} catch (Exception e) {
						iCDSState = 1;
					}

					if (CnfgLog.isDebugEnabled()) {
						CnfgLog.debug((new StringBuilder())
								.append(
										"ServiceFolder::servicdStatusChecking() -- launch user defined isRunning action, iCDSState=")
								.append(iCDSState).append(
										" Folder name=")
								.append(super.getLabel()).toString());
					}
				}
			}
			Integer iRunning = getRunningState(iCBSState, iCDSState);
			boolean bNotify = false;
			// The first poll result always notifies, even when it is "stopped".
			if (null == m_isRunning) {
				m_isRunning = iRunning;
				bNotify = true;
			} else {
				synchronized (m_isRunning) {
					// Only a changed state notifies, so repeated polls with the same result fire
					// no events.
					if (m_isRunning.intValue() != iRunning.intValue()) {
						m_isRunning = iRunning;
						bNotify = true;
					}
				}
			}
			if (bNotify) {
				serviceFolderStatusChanged(iRunning);
				// Running or mixed (anything but 1) is reported as running.
				if (this.getParent() != null
						&& this.getParent().getName().equals("CBS")) {
					ServiceManager
							.updateRunningStatus(m_isRunning.intValue() != 1);
				}
			}
		}
	}

	/**
	 * Callback method for ServiceManager. Re-checks the status of the service
	 * when a non-empty message is posted, which refreshes the icon of the
	 * service folder. A user defined action named 'isRunning' is associated
	 * with the service if a status polling is required.
	 * 
	 * @param msg
	 *            the notification message; null or empty messages are ignored.
	 * @exception InterruptedException
	 *                thrown if the current thread was interrupted
	 */
	public void serviceStatusChecking(String msg) throws InterruptedException {
		// Only emptiness is checked; the message text itself does not affect the poll.
		if (msg != null && msg.length() != 0) {
			checkServiceStatus();
		}
		return;
	}

	public void serviceFolderStatusChanged(Integer iRunning) {
		int iState = iRunning.intValue();
		// A state outside 0..2 keeps the previous icon but still fires the change event.
		if (iState == 1) {
			m_icon = "resource_stop";
		} else if (iState == 0) {
			m_icon = "resource_start";
		} else if (iState == 2) {
			m_icon = "resource_mixed";
		}
		CnfgServiceFolderChangedEvent e = new CnfgServiceFolderChangedEvent(this);
		DataManager.getInstance().fireServiceFolderChanged(e);
	}

	public void serviceFolderStatusChanged() {
		// An unknown state is displayed as stopped.
		serviceFolderStatusChanged(m_isRunning != null ? m_isRunning
				: new Integer(1));
	}

	public boolean isRunning() {
		if (null == m_isRunning) {
			try {
				// An interruption during the lazy poll is reported as not running.
				checkServiceStatus();
			} catch (InterruptedException e) {
				return false;
			}
		}
		// Still null here when no isRunning actions exist.
		if (null == m_isRunning) {
			return false;
		}
		synchronized (m_isRunning) {
			return m_isRunning.intValue() != 1;
		}
	}

	public void resetIsRunning() {
		// Forces the next isRunning call to poll again.
		m_isRunning = null;
	}

	/**
	 * This CnfgSilentActionFeedback is used for all "getTasks" and "run" used
	 * to poll a status. No user feedback is given; all messages are only
	 * logged at debug level.
	 */
	private class CnfgSilentActionFeedback implements ICnfgFeedback {
		/**
		 * Prefix for every debug message this feedback logs.
		 */
		private String m_sDbgId;

		public CnfgSilentActionFeedback() {
			m_sDbgId = "[No debug id]";
		}

		public CnfgSilentActionFeedback(String sIdentifier) {
			m_sDbgId = sIdentifier;
		}

		public void showError(String message) {
			if (CnfgLog.isDebugEnabled()) {
				CnfgLog.debug((new StringBuilder()).append(m_sDbgId)
						.append(" ").append(message).toString());
			}
		}

		public void showInformational(String message) {
			if (CnfgLog.isDebugEnabled()) {
				CnfgLog.debug((new StringBuilder()).append(m_sDbgId)
						.append(" ").append(message).toString());
			}
		}

		public void showWarning(String message) {
			if (CnfgLog.isDebugEnabled()) {
				CnfgLog.debug((new StringBuilder()).append(m_sDbgId)
						.append(" ").append(message).toString());
			}
		}

		public void invalidateParameter(String parameterPath) {
		}

		/**
		 * Non-interactive: confirmations are declined and prompts return null.
		 */
		public boolean promptForConfirmation(String message) {
			return false;
		}

		public String prompt(String arg) {
			return null;
		}
	}

	/**
	 * Update service folder when detected a node renamed event.
	 */
	public void nodeRenamed(CnfgNodeRenamedEvent e) {
		// Refreshes the icon from the cached state without polling again.
		serviceFolderStatusChanged();
	}
}
