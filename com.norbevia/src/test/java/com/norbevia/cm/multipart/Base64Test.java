package com.norbevia.cm.multipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norbevia.cm.util.CMCAMIDHelper;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

public class Base64Test {
	/**
	 * Attachment text arrives in pieces of any size; the decode writer keeps the partial groups.
	 */
	@Test
	public void decodeWriterRestoresDataSentInPiecesOfAnySize() throws Exception {
		byte[] data = new byte[1000];
		new Random(7).nextBytes(data);
		char[] text = Base64.encode(data).toCharArray();
		assertEquals(Base64.getEncodedLength(data.length), text.length);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64DecodeWriter writer = new Base64DecodeWriter(out);
		// Piece lengths cycle 1 to 7, since len % 7 + 1 goes 1, 2, ..., 7, 1, so pieces end at
		// every position within a 4-character group; the last piece is clipped to the remaining
		// text.
		for (int off = 0, len = 1; off < text.length; off += len, len = len % 7 + 1) {
			writer.write(text, off, Math.min(len, text.length - off));
		}
		// The decoded bytes are compared only after close.
		writer.close();
		assertArrayEquals(data, out.toByteArray());
	}

	/**
	 * CAMIDs are kept as store IDs made of characters the store can handle in paths.
	 */
	@Test
	public void camidStoreIdRoundTripsWithoutSlashOrPlus() {
		String camid = "LDAP:u:cn=a??>";
		String storeID = CMCAMIDHelper.CAMID2storeID(camid);
		// The store ID may contain neither "/" nor "+", and must convert back to exactly the same
		// CAMID.
		assertFalse(storeID.contains("/") || storeID.contains("+"));
		assertEquals(camid, CMCAMIDHelper.storeID2CAMID(storeID));
	}
}
