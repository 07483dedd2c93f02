package com.norbevia.cm.cmtop.core.data.triggers;

import com.norbevia.cm.cmtop.core.data.CMTopRow;
import com.norbevia.cm.cmtop.core.data.CMTopTable;
import com.norbevia.cm.cmtop.core.data.filters.CMTopRowFilter;
import com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction;

import java.util.Iterator;

/**
 * CMTopRowFilterTrigger uses a CMTopRowFilter to trigger from.<br>
 * <br>
 * This trigger can have five different trigger types:<br>
 * TRIGGER_NONE_PASS - Fires if no row passes the filter
 * TRIGGER_ALL_PASS - Fires if all rows passes the filter
 * TRIGGER_ANY_PASS (Default) - Fires if any row passes the filter
 * TRIGGER_THRESHHOLD_PASS - Fires if at least N rows pass the filter
 * TRIGGER_THRESHHOLD_DONTPASS - Fires if at least N rows do not pass the
 * filter
 */
public class CMTopRowFilterTrigger extends AbstractCMTopTableTrigger {

	// The type of trigger this is
	public static final int TRIGGER_ALL_PASS = 0;
	public static final int TRIGGER_NONE_PASS = 1;
	public static final int TRIGGER_ANY_PASS = 2; // Default
	public static final int TRIGGER_THRESHHOLD_PASS = 3;
	public static final int TRIGGER_THRESHHOLD_DONTPASS = 4;

	private CMTopRowFilter m_filter;
	private int m_threshhold;
	private int m_triggerType;

	/**
	 * Constructs a new CMTopRowFilterTrigger. This constructor uses the
	 * TRIGGER_ANY_PASS type of trigger.
	 * 
	 * @param name
	 *            The name of this trigger
	 * @param filter
	 *            The CMTopRowFilter for the trigger to use
	 * @param run
	 *            The action for this trigger to run when triggered
	 * @param topic
	 *            The topic for this trigger
	 */
	public CMTopRowFilterTrigger(String name, CMTopRowFilter filter,
			CMTopTriggerAction run, String topic) {
		this(name, filter, run, topic, TRIGGER_ANY_PASS, 0);
	}

	/**
	 * Constructs a new CMTopRowFilterTrigger.
	 * 
	 * @param name
	 *            The name of the trigger
	 * @param filter
	 *            The CMTopRowFilter for the trigger to use
	 * @param run
	 *            The action for this trigger to run when triggered
	 * @param topic
	 *            The topic for this trigger
	 * @param triggerType
	 *            The triggerType for this trigger
	 * @throws IllegalArgumentException
	 *             if an invalid triggerType is given
	 */
	public CMTopRowFilterTrigger(String name, CMTopRowFilter filter,
			CMTopTriggerAction run, String topic, int triggerType) {
		this(name, filter, run, topic, triggerType, 0);
	}

	/**
	 * Constructs a new CMTopRowFilterTrigger
	 * 
	 * @param name
	 *            The name of the trigger
	 * @param filter
	 *            The CMTopRowFilter for the trigger to use
	 * @param run
	 *            The action for this trigger to run when triggered
	 * @param topic
	 *            The topic for this trigger
	 * @param triggerType
	 *            The triggerType for this trigger
	 * @param threshhold
	 *            The threshhold for TRIGGER_THRESHHOLD_* type triggers
	 * @throws IllegalArgumentException
	 *             if an invalid triggerType is given
	 */
	public CMTopRowFilterTrigger(String name, CMTopRowFilter filter,
			CMTopTriggerAction run, String topic, int triggerType,
			int threshhold) {
		super(name, run, topic);
		// Accepts only the five TRIGGER_* codes 0 to 4; setTriggerType performs no such check.
		if (triggerType < 0 || triggerType > 4) {
			throw new IllegalArgumentException("Invalid triggerType");
		}
		this.m_filter = filter;
		this.m_triggerType = triggerType;
		this.m_threshhold = threshhold;
	}

	protected boolean isTriggered(CMTopTable table)
			throws CMTopTableTriggerException {

		// Checked before any row is read, so a filter whose column or data type does not match the
		// table schema fails the whole evaluation.
		if (!m_filter.validate(table.getMasterRow())) {
			throw new CMTopTableTriggerException(CMTopTableTriggerException.TYPE_ROWFILTER_NOT_VALID_FOR_TABLE,"Row filter is  not valid for table schema");
		}
		int amountPassed = 0;
		int amountNotPassed = 0;
		Iterator<CMTopRow> rows = table.getRows().iterator();
		while (rows.hasNext()) {
			CMTopRow current = rows.next();
			if (m_filter.evaluate(current)) {
				amountPassed++;
				// ANY_PASS and the threshold types return at the first row that reaches their
				// condition, leaving later rows unevaluated.
				if (m_triggerType == TRIGGER_ANY_PASS) {
					return true;
				} else if (m_triggerType == TRIGGER_THRESHHOLD_PASS) {
					// A threshold of 0 or less fires on the first passing row, not on an empty
					// table; for example a threshold of 3 fires when the third passing row is
					// seen.
					if (m_threshhold <= amountPassed)
						return true;
				}
			} else {
				amountNotPassed++;
				if (m_triggerType == TRIGGER_THRESHHOLD_DONTPASS) {
					if (amountNotPassed >= m_threshhold)
						return true;
				}
			}
		}
		// An empty table passes NONE_PASS, since no row passed.
		if (m_triggerType == TRIGGER_NONE_PASS && amountPassed == 0) {
			return true;
		}
		// An empty table also passes ALL_PASS when getRowCount is 0, because zero passed equals
		// zero rows.
		if (m_triggerType == TRIGGER_ALL_PASS
				&& amountPassed == table.getRowCount()) {
			return true;
		}

		return false;
	}

	public CMTopRowFilter getFilter() {
		return m_filter;
	}

	public void setFilter(CMTopRowFilter filter) {
		this.m_filter = filter;
	}

	public int getThreshhold() {
		return m_threshhold;
	}

	public void setThreshhold(int threshhold) {
		this.m_threshhold = threshhold;
	}

	public int getTriggerType() {
		return m_triggerType;
	}

	public void setTriggerType(int type) {
		this.m_triggerType = type;
	}
}
