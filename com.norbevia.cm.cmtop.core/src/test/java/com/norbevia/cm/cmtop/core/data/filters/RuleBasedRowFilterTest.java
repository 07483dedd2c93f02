/*
 * Checks that a rule-based filter on a date column with a text operation such as "starts with"
 * compares the typed text with the value as text, and checks how the rule is summarised.
 */
package com.norbevia.cm.cmtop.core.data.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.cm.cmtop.core.data.CMTopConstants;
import com.norbevia.cm.cmtop.core.data.CMTopRow;

import org.junit.Test;

public class RuleBasedRowFilterTest
{
    @Test
    public void dateColumnWithStringOperationComparesText() throws Exception
    {
        // the filter dialog keeps the operand of a string-based operation as the typed text
        RuleBasedRowFilter filter = new RuleBasedRowFilter("today", "Start Time", "starts with", "2026-12-13", 3);
        CMTopRow row = new CMTopRow();
        // The row holds a parsed date, not text, so the test passes only if the filter turns it
        // back into text that begins with the typed day.
        row.putEntry("Start Time", CMTopConstants.DATETIME_FORMAT.parse("2026-12-13T10:15:00:000"));
        assertTrue(filter.evaluate(row));
        // The summary is the column, the operation and the operand, joined by spaces.
        assertEquals("Start Time starts with 2026-12-13", filter.getSummary());
    }
}
