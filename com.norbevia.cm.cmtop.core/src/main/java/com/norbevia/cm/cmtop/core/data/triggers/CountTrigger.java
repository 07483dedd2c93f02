package com.norbevia.cm.cmtop.core.data.triggers;

import com.norbevia.cm.cmtop.core.data.CMTopTable;
import com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction;

/**
 * CountTrigger fires based on the number of rows in a table.
 * 
 * 
 */
public class CountTrigger extends AbstractCMTopTableTrigger {

	// The type of trigger this is

	public static final int TRIGGER_ABOVE = 0;
	public static final int TRIGGER_BELOW = 1;
	public static final int TRIGGER_EQUAL = 2;

	private int m_triggerType;

	private int m_threshhold;

	/**
	 * Constructs a new CountTrigger.
	 * 
	 * @param name
	 *            The name of this trigger
	 * @param triggerAction
	 *            The action for this trigger to run when triggered
	 * @param topic
	 *            The topic for this trigger
	 * @param triggerType
	 *            The triggerType for this trigger
	 * @param threshhold
	 *            The row count to compare against
	 * @throws IllegalArgumentException
	 *             if an invalid triggerType is given
	 */
	public CountTrigger(String name, CMTopTriggerAction triggerAction,
			String topic, int triggerType, int threshhold) {
		super(name, triggerAction, topic);
		// Accepts only codes 0 to 2; setType performs no such check, and an out-of-range type
		// never fires.
		if (triggerType < 0 || triggerType > 2) {
			throw new IllegalArgumentException("Invalid triggerType");
		}
		m_triggerType = triggerType;
		m_threshhold = threshhold;
	}

	protected boolean isTriggered(CMTopTable table)
			throws CMTopTableTriggerException {
		boolean result = false;
		switch (m_triggerType) {
		case TRIGGER_ABOVE:
			// The comparisons are strict for ABOVE and BELOW; for example with a threshold of 5,
			// six rows fire ABOVE and four rows fire BELOW, but exactly five fires only EQUAL.
			if (table.getRowCount() > m_threshhold) {
				result = true;
			}
			break;
		case TRIGGER_BELOW:
			if (table.getRowCount() < m_threshhold) {
				result = true;
			}
			break;
		case TRIGGER_EQUAL:
			if (table.getRowCount() == m_threshhold) {
				result = true;
			}
			break;
		default:
		}
		return result;
	}

	public int getType() {
		return m_triggerType;
	}

	public void setType(int type) {
		this.m_triggerType = type;
	}

	public int getThreshhold() {
		return m_threshhold;
	}

	public void setThreshhold(int threshhold) {
		this.m_threshhold = threshhold;
	}
}
