package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.properties.CMRetentionRule;

/**
 * Content object retention rule
 */
public class RetentionContentObjectSelectionRule implements
		IContentObjectSelectionRule {
	/** The retention rule */
	private final CMRetentionRule retentionRule;

	/**
	 * Constructor.
	 * 
	 * @param retentionRule
	 *            the retention rule
	 */
	public RetentionContentObjectSelectionRule(CMRetentionRule retentionRule) {
		// No null check; a null rule only fails when getRetentionRule is used.
		this.retentionRule = retentionRule;
	}

	/**
	 * Returns the retention rule.
	 * 
	 * @return the retention rule
	 */
	public CMRetentionRule getRetentionRule() {
		return retentionRule;
	}
}
