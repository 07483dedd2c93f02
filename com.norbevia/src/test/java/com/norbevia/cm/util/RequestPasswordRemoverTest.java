package com.norbevia.cm.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestPasswordRemoverTest {
	/**
	 * A plain password element, with no CAM or credential names around it, is masked.
	 */
	@Test
	public void plainPasswordElementIsMasked() {
		String filtered = RequestPasswordRemover.filterOutPassword(
				"<Envelope><Body><logon><password>secret</password></logon></Body></Envelope>");

		// The secret must be gone and the replacement marker put where it was.
		assertFalse(filtered.contains("secret"));
		assertTrue(filtered.contains(RequestPasswordRemover.PASSWORD_REPLACEMENT));
	}
}
