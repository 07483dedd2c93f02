/*
 * Holds the name, topic, enabled flag and action shared by triggers. evaluate runs the action
 * whenever the subclass's isTriggered returns true for a request. This class does not check the
 * enabled flag itself. CMTopTriggerManager.notifyTriggers skips triggers that are disabled or
 * whose topic differs.
 */
package com.norbevia.cm.cmtop.core.data.triggers;

import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction;

/**
 * Abstract partial implementation of CMTopTrigger. Provides for the basic
 * Trigger action
 * 
 * 
 */
public abstract class AbstractCMTopTrigger implements CMTopTrigger {

	protected CMTopTriggerAction m_triggerAction;
	protected String m_topic;
	protected String m_name;
	/**
	 * Starts false, so a new trigger is skipped by the manager until setEnabled(true) is called.
	 */
	protected boolean m_enabled;

	public AbstractCMTopTrigger(String name,
			CMTopTriggerAction triggerAction, String topic) {
		m_triggerAction = triggerAction;
		m_topic = topic;
		m_name = name;
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public void setTriggerAction(CMTopTriggerAction triggerAction) {
		m_triggerAction = triggerAction;

	}

	public CMTopTriggerAction getTriggerAction() {
		return m_triggerAction;
	}

	public String getTopic() {
		return m_topic;
	}

	public void setTopic(String topic) {
		m_topic = topic;
	}

	/**
	 * If isTriggered throws, the exception propagates and the action does not run.
	 */
	public void evaluate(CMRequest newRequest) throws CMTopTriggerException {
		if (isTriggered(newRequest)) {
			m_triggerAction.run();
		}
	}

	protected abstract boolean isTriggered(CMRequest request)
			throws CMTopTriggerException;

}
