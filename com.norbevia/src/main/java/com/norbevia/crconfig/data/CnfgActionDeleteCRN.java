/*
 * Removes the configuration's CBS folder from its parent and, if a service under the current
 * ServiceManager name is registered, uninstalls it; undo puts both back. getTasks builds a
 * folder-removal task whenever DataManager has a CBS folder, and adds an unregister task only if
 * the service is registered when getTasks runs. The tasks save the removed folder, its parent and
 * the service name in instance fields, and undo reads them, so undo does nothing until the removal
 * task has run. When the configuration frame is visible, both removal and restore call
 * DataManager's newConfig.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CRConfigFrame;
import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;

import java.util.ArrayList;

import org.dom4j.Element;

public class CnfgActionDeleteCRN extends CnfgActionOld {
	/**
	 * Set together with m_cbsParentFolder by the removal task; undo acts only when both are
	 * non-null.
	 */
	private Folder m_cbsFolder = null;
	private Folder m_cbsParentFolder = null;
	/**
	 * Null when no registered service was found, which makes undo skip reinstalling.
	 */
	private String m_sServiceName = null;

	public void load(Element elem) {
		loadCommon(elem);
	}

	public void undo(ArrayList errorList) {
		if (null != m_cbsParentFolder && null != m_cbsFolder) {
			// Marks where this undo's own errors begin: with 2 earlier entries and a failed
			// install, the size grows to 3, so the heading is inserted at index 2.
			int beginIdx = errorList.size();
			m_cbsParentFolder.addFolder(m_cbsFolder);
			if (CRConfigFrame.getInstance().isVisible()) {
				DataManager.getInstance().newConfig();
			}
			Folder cbsFolder = DataManager.getInstance().getCBS();
			if (null != cbsFolder) {
				try {
					if (null != m_sServiceName) {
						// Installs only when no service by that name is registered now.
						if (false == ServiceManager.isRegistered(m_sServiceName)) {
							ServiceManager.setName(m_sServiceName);
							ServiceManager.install(true);
						}
					}							
				} catch (ServiceManagerException e) {
					// A failed reinstall is logged and reported through errorList rather than
					// thrown.
					CnfgLog.error(e);
					errorList.add(e.getLocalizedMessage());
				}
			}
			if (errorList.size() > beginIdx) {
				errorList.add(beginIdx, new StringBuffer(CnfgResource.getMessage("Message.action.deletecrn.undo.failed.notification")).append("\n").toString());
			}
		}
	}

	public ICnfgTask[] getTasks(ArrayList paramList, ICnfgFeedback feedback) {
		ArrayList taskList = new ArrayList();
		// Without a CBS folder no tasks are built and an empty array is returned.
		if(null != DataManager.getInstance().getCBS()){
			taskList.add(new CnfgTask() {
				public boolean run(Object[] args, ICnfgFeedback feedback)throws Exception {
					// Reads the folder again at run time; if it is gone by then, the task still
					// reports success.
					Folder cbsFolder = DataManager.getInstance().getCBS();
					if(null != cbsFolder){
						// remember the folder and its parent before we remove it
						m_cbsFolder = cbsFolder;
						m_cbsParentFolder = cbsFolder.getParent();
						cbsFolder.getParent().remove(cbsFolder);
						if (CRConfigFrame.getInstance().isVisible()) {
							DataManager.getInstance().newConfig();
						}
					}
					return true;
				}
		
				public boolean isMandatory() {
					return true;
				}
		
				public String getLabel() {
					return CnfgResource.getMessage("Message.actiondeletecrn.taskname");
				}

				public String getDescription() {
					return CnfgResource.getMessage("Message.actiondeletecrn.tasktext");
				}
			});
			
			// The service name is read here, so the unregister task is added only if that service
			// is registered at this moment.
			m_sServiceName = ServiceManager.getName();
			if (null != m_sServiceName && ServiceManager.isRegistered(m_sServiceName)) {
				// unregister the service
				taskList.add(new CnfgTask() {
					public boolean run(Object[] args, ICnfgFeedback feedback)throws Exception {
						ServiceManager.uninstall();
						// The name is kept before it is cleared, so undo can reinstall under it.
						m_sServiceName = ServiceManager.getName();
						ServiceManager.setName(null);
						return true;
					}

					public String getLabel() {
						return CnfgResource.getMessage("Message.task.unregisterservice"); 
					}

					public String getDescription() {
						Object[] args = new Object[1];
						args[0] = ServiceManager.getName();
						return CnfgResource.getMessage("Message.silent.unregistering", args); 
					}

					public boolean isMandatory() {
						return true;
					}
				});
			} else {
				// Cleared so undo does not install a service that was never registered.
				m_sServiceName = null;
			}
		}
		ICnfgTask[] tasks = new ICnfgTask[taskList.size()];
		for (int i = 0; i < taskList.size(); ++i) {
			tasks[i] = (ICnfgTask) taskList.get(i);
		}

		return tasks;
	}

	/**
	 * Falls back to the resource text when the base class has no label; getDesc and getHelp follow
	 * the same pattern.
	 */
	public String getLabel() {
		String s = super.getLabel();
		if (s == null) {
			s = CnfgResource.getMessage("Message.actiondeletecrn.actionlabel");
		}
		return s;
	}

	public String getDesc() {
		String s = super.getDesc();
		if (s == null) {
			s = CnfgResource.getMessage("Message.actiondeletecrn.actiondesc");
		}
		return s;
	}

	public String getHelp() {
		String s = super.getHelp();
		if (s == null) {
			s = CnfgResource.getMessage("Message.actiondeletecrn.actionhelp");
		}
		return s;
	}
 
}
