/*
 * Runs PathEncoder with a function that prefixes each storeID argument with i, and compares the
 * result with the expected paths, whose literals are quoted by CMStoreXPath.attributeQuoteString.
 */
package com.norbevia.cm.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.norbevia.cm.store.path.CMStoreXPath;

import org.junit.Test;

/**
 * Search paths rewritten through the path lexer: only storeID arguments change, everything else
 * comes back as written.
 */
public class PathEncoderTest {
	/**
	 * Keeps the expected strings independent of the quote character the encoder writes.
	 */
	private static String q(String s) {
		return CMStoreXPath.attributeQuoteString(s);
	}

	@Test
	public void rewritesOnlyTheArgumentsOfStoreID() {
		PathEncoder encoder = new PathEncoder(id -> "i" + id);
		// Only storeID ( 'a1' ) is a call. The doubled quote in 'it''s' and "storeID" inside a
		// literal stay text, though every literal is requoted.
		String path = "/content//folder[@name='it''s' and @id != \"storeID\"] | storeID ( 'a1' )/*";
		assertEquals("/content//folder[@name=" + q("it's") + " and @id != " + q("storeID") + "] | storeID ( "
				+ q("ia1") + " )/*", encoder.apply(path));
	}

	@Test
	public void leavesPathsWithoutStoreIDOrThatDoNotLexUnchanged() {
		PathEncoder encoder = new PathEncoder(id -> "i" + id);
		String plain = "CAMID(\"::Everyone\")/parent::*";
		// assertSame requires the very same instance back, both for a path with no storeID call
		// and for one the lexer cannot finish.
		assertSame(plain, encoder.apply(plain));
		String unterminated = "storeID(\"a1)";
		assertSame(unterminated, encoder.apply(unterminated));
	}
}
