package com.norbevia.cm.util;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

public class CMTempFileTest {
	/**
	 * A reader waiting for more data wakes up when the writer closes the file.
	 */
	@Test
	public void closeWakesAWaitingReader() throws Exception {
		File file = File.createTempFile("CMTempFileTest", ".tmp");
		file.deleteOnExit();
		final CMTempFile tempFile = new CMTempFile(file.getPath(), 16);
		Thread reader = new Thread() {
			public void run() {
				tempFile.waitMoreWritten();
			}
		};
		// As a daemon, a reader that stays stuck does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		// Closing before the reader blocks would let the test pass without any wait being woken.
		while (reader.getState() != Thread.State.WAITING)
			Thread.sleep(10);

		tempFile.close();

		reader.join(5000);
		assertFalse(reader.isAlive());
	}
}
