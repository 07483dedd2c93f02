package com.norbevia.cm.util;

import java.util.UUID;

/**
 * CMUUID wraps up java.util.UUID.
 * 
 */
public class CMUUID {
	private UUID uuid;
	
	/**
	 * Construct a unique identifier based on an existing java UUID
	 * @param newUUID existing UUID to wrap up.
	 */
	public CMUUID(UUID newUUID) {
		this.uuid = newUUID;
	}
	
	/**
	 * Construct a random unique identifier
	 * @see java.util.UUID#randomUUID()
	 */
	public CMUUID() {
		this(UUID.randomUUID());
	}
	
	public String toString() {
		return uuid.toString();
	}
	
	/**
	 * Builds "i" followed by the 32 hex digits of the UUID without dashes, 33 characters in all,
	 * which matches the buffer size.
	 */
	public String toStoreID() {
		String sUUID = toString();
		StringBuffer b = new StringBuffer(33);
		b.append('i');
		b.append(CMStringUtils.removeChar(sUUID,'-'));
		return b.toString();
	}
}
