package com.norbevia.cm.dbstore.serializers;

import static org.junit.Assert.assertEquals;

import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRuleArray;

import org.junit.Test;

public class CMDbStoreRetentionRuleSerializerTest {
	/**
	 * A stored rule line with fewer than three fields (an empty property name) is skipped, and the
	 * rest of the stored value is still read.
	 */
	@Test
	public void ruleLineWithFewerThanThreeFieldsIsSkipped() {
		// The empty second field leaves the line with fewer than three fields, so no rule is read
		// and the array stays empty.
		Object rules = new CMDbStoreRetentionRuleSerializer().deserialize("11\nhistory,,5,");
		assertEquals(0, ((CMDbStoreRetentionRuleArray) rules).getSize());
	}
}
