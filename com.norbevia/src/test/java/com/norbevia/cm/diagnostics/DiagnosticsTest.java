/*
 * Two unit checks: a capped dated-file strategy naming its next file before its folder exists, and
 * one top-ten counter of capacity three merged into another.
 */
package com.norbevia.cm.diagnostics;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Diagnostics logs rotated into dated files, and counters merged into an interval.
 */
public class DiagnosticsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rotationWithMaxFilesNamesTheNextFileWhileTheLogFolderIsMissing() throws Exception {
		File logs = new File(tmp.getRoot(), "logs");
		// The logs folder is never created; the next file must still be placed inside it.
		File next = new CappedDatedFileStrategy(logs, "cmMetrics", ".log", 3).nextFile();
		assertEquals(logs, next.getParentFile());
	}

	@Test
	public void mergedTopTenKeepsTheLargestValuesOfBoth() {
		TopTenCounter ours = new TopTenCounter(3);
		TopTenCounter other = new TopTenCounter(3);
		for (long v : new long[] { 5, 10, 20 })
			ours.increment(v, "ours" + v);
		for (long v : new long[] { 1, 2, 30 })
			other.increment(v, "other" + v);
		// Merging keeps the three largest of both sets in descending order: 30 from other, then 20
		// and 10 from ours, while 5, 2 and 1 drop out.
		ours.update(other);
		assertEquals(30, ours.getEntry(0).value);
		assertEquals(20, ours.getEntry(1).value);
		assertEquals(10, ours.getEntry(2).value);
		// The data string stays with its value through the merge.
		assertEquals("ours10", ours.getEntry(2).data);
	}
}
