package com.norbevia.cm.diagnostics;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Diagnostics logs rotated into dated files.
 */
public class DiagnosticsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rotationWithMaxFilesNamesTheNextFileWhileTheLogFolderIsMissing() throws Exception {
		File logs = new File(tmp.getRoot(), "logs");
		File next = new CappedDatedFileStrategy(logs, "cmMetrics", ".log", 3).nextFile();
		assertEquals(logs, next.getParentFile());
	}
}
