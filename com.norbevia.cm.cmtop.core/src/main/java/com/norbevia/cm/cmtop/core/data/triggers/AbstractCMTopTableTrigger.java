package com.norbevia.cm.cmtop.core.data.triggers;

import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtop.core.data.CMTopTable;
import com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction;
import com.norbevia.cm.cmtop.core.request.SessionStateRequest;

/**
 * Abstract partial implementation of a CMTopTrigger, which takes in a
 * CMRequest, Checks if it is a session/request request. and passes it into the
 * 'isTriggered' method of abstract topic trigger
 * 
 * 
 */
public abstract class AbstractCMTopTableTrigger extends AbstractCMTopTrigger {

	/**
	 * These fields hide the same-named fields of the superclass, which the constructor sets; these
	 * copies stay at their defaults.
	 */
	protected String m_topic;
	protected String m_name;
	protected boolean m_enabled;

	public AbstractCMTopTableTrigger(String name,
			CMTopTriggerAction triggerAction, String topic) {
		super(name, triggerAction, topic);
	}

	public void evaluate(CMRequest request) throws CMTopTriggerException {
		// Requests of any other kind are ignored without evaluation, so only session-state
		// requests can fire a table trigger.
		if (request instanceof SessionStateRequest) {
			SessionStateRequest sReq = (SessionStateRequest) request;
			if (isTriggered(sReq.getTable())) {
				m_triggerAction.run();
			}
		}
	}

	/**
	 * Overrides the base hook so the base evaluate path also reaches the table check; non-session
	 * requests return false.
	 */
	protected boolean isTriggered(CMRequest request)
			throws CMTopTriggerException {
		if (request instanceof SessionStateRequest) {
			return isTriggered(((SessionStateRequest) request).getTable());
		}
		return false;
	}

	protected abstract boolean isTriggered(CMTopTable table)
			throws CMTopTableTriggerException;

}
