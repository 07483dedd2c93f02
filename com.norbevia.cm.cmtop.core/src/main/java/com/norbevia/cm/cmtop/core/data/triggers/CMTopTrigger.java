package com.norbevia.cm.cmtop.core.data.triggers;

import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction;

/**
 * Interface for the Object representation of Triggers
 * 
 * 
 */
public interface CMTopTrigger {

	/**
	 * Sets the TriggerAction to be run when the trigger is triggered
	 * 
	 * @param trigAct
	 *            The action to set as the trigger action
	 */
	public void setTriggerAction(CMTopTriggerAction trigAct);

	/**
	 * Gets the TriggerAction
	 * 
	 * @return the action to be performed
	 */
	public CMTopTriggerAction getTriggerAction();

	/**
	 * Evaluates whether a trigger is activated and then runs the trigger action
	 * 
	 * @throws CMTopTriggerException
	 *             When an exception is thrown during evaluation of this trigger
	 */
	public void evaluate(CMRequest newRequest) throws CMTopTriggerException;

	/**
	 * 
	 * @return true if the trigger is enabled. false otherwise
	 */
	public boolean isEnabled();

	/**
	 * @param enabled
	 *            whether the trigger is enabled.
	 */
	public void setEnabled(boolean enabled);

	/**
	 * @param name
	 *            the name to set for this trigger
	 */
	public void setName(String name);

	/**
	 * 
	 * @return the name for this trigger
	 */
	public String getName();

	/**
	 * 
	 * @return the topic for this trigger
	 */
	public String getTopic();

	/**
	 * 
	 * @param topic
	 *            The topic for this trigger
	 */
	public void setTopic(String topic);
}
