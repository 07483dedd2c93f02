package com.norbevia.cm.configTest;

import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.crconfig.ICnfgTaskPrompt;

import java.util.ResourceBundle;

/**
 * Base of the content manager's configuration test tasks: texts come from the test bundle,
 * tasks are mandatory unless they say otherwise, need no prompts and cannot be cancelled.
 */
public abstract class CMConfigTask implements ICnfgTask {

	private final ResourceBundle bundle;
	/**
	 * Starts at 0 until setStatus is called.
	 */
	private int status;

	/**
	 * Detail of the last failure, shown by run after its generic error; null if none.
	 */
	protected String message;

	protected CMConfigTask(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * @return the bundle key of the task's label.
	 */
	protected abstract String getLabelResourceKey();

	protected String getResourceString(String key) {
		// ResourceBundle.getString throws MissingResourceException for an unknown key.
		return bundle.getString(key);
	}

	public String getLabel() {
		return getResourceString(getLabelResourceKey());
	}

	public String getMessage() {
		return message;
	}

	public boolean isMandatory() {
		// Subclasses override this to make a task optional.
		return true;
	}

	public ICnfgTaskPrompt[] getPrompts() {
		// Null rather than an empty array means the task has no prompts.
		return null;
	}

	/**
	 * Does nothing, so a running task is never interrupted.
	 */
	public void cancel(ICnfgFeedback feedback) throws Exception {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
