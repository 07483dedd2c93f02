/*
 * Builds the tasks to run from the run options map, in a fixed order: security reference check,
 * class upgrade, internal consistency, content cleanup, then content store utilization info. Most
 * tasks are chosen only by whether their option key is present, whatever its value. Cleanup also
 * needs its XML value to be on. An options map with none of these keys yields an empty array.
 */
package com.norbevia.cm.contentTasks;

import com.norbevia.cm.constants.ContentTaskOption;
import com.norbevia.cm.contentTasks.cleanupTask.CleanupTask;
import com.norbevia.cm.contentTasks.cleanupTask.StoreWithLockManager;
import com.norbevia.cm.contentTasks.csutilization.CreateContentStoreUtilizationInfo;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Factory class for generating the array of tasks requested by the run options.
 *
 */
public class TaskFactory {

	public TaskFactory() {
	}

	/**
	 * General method for determining tasks from options run.
	 *
	 * @param store
	 * @param lockManager
	 * @param taskOptions i.e. runOptions
	 * @return
	 * @throws CMException
	 */
	public Task[] getTasks(CMStore store, ICMLockManager lockManager, Map<String, Object> taskOptions) throws CMException {
		ArrayList<Task> taskList = new ArrayList<Task>();
		
		// The check key and the repair key add the same single task, so giving both still adds
		// only one ConsistencyCheckTask.
		if ( containsOption(taskOptions, ContentTaskOption.checkSecurityReferences) ||
				containsOption(taskOptions, ContentTaskOption.repairSecurityReferences) ) {
			taskList.add(new ConsistencyCheckTask(store, taskOptions));
		}

		if ( containsOption(taskOptions, ContentTaskOption.upgradeClasses) ) {
			taskList.add(new DataUpgradeTask(store, lockManager, taskOptions));
		}

		if ( containsOption(taskOptions, ContentTaskOption.checkInternalInconsistencies) ||
				containsOption(taskOptions, ContentTaskOption.repairInternalInconsistencies)) {
			taskList.add(new InternalConsistencyTask(store, lockManager, taskOptions));
		}

		// Presence is tested first, so isBooleanOptionOn only runs when the key exists. For
		// example, a value whose XML has no "value" child counts as on, because the default passed
		// is true.
		if (containsOption(taskOptions, ContentTaskOption.cleanupContent) && isBooleanOptionOn(taskOptions, ContentTaskOption.cleanupContent) ) {
			taskList.add(new CleanupTask(new StoreWithLockManager(store, lockManager), taskOptions));
		}


		if ( containsOption(taskOptions, ContentTaskOption.createContentStoreUtilizationInfo) ) {
			taskList.add(new CreateContentStoreUtilizationInfo(store,taskOptions));
		}
		
		
		
		// Copies the list into a fixed array in list order, which is the order of the checks
		// above.
		Task[] tasks = new Task[taskList.size()];

		for (int i = 0; i < taskList.size(); i++) {
			tasks[i] = taskList.get(i);
		}

		return tasks;
	}

	/**
	 *
	 * @param taskOptions
	 * @param option
	 * @return boolean
	 */
	@SuppressWarnings("static-method")
	private boolean containsOption(Map<String, Object> taskOptions, ContentTaskOption option) {
		// Only the key is checked, so a key mapped to null still counts as present.
		return taskOptions.containsKey(option.name());
	}


	/**
	 *
	 * @param taskOptions
	 * @param option
	 * @return boolean
	 * @throws CMException
	 */
	@SuppressWarnings("static-method")
	private boolean isBooleanOptionOn(Map<String, Object> taskOptions, ContentTaskOption option) throws CMException {

		boolean bSet = false;
		String value = taskOptions.get(option.name()).toString();
		if (value != null) {
			XMLElement root = CMXMLUtils.convertXMLString2XMLElement(value);
			if (root != null) {
				bSet = root.getOptionalChildBooleanValueWithName("value", true);
			}
		}

		return bSet;
	}

}
