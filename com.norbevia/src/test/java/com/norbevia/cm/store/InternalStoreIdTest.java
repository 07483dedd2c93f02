package com.norbevia.cm.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.cm.cache.storeid.CacheStoreId;
import com.norbevia.cm.cache.storeid.StoreIDMap;
import com.norbevia.cm.util.CMUUID;

import org.junit.Test;

public class InternalStoreIdTest {
	/**
	 * A generated store ID parses back to the same text, and the cache's map finds the id it holds
	 * from a plain InternalStoreId parsed from that text.
	 */
	@Test
	public void generatedStoreIdIsFoundByItsText() {
		StoreIDMap map = new StoreIDMap(4);
		String[] ids = new String[20];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new CMUUID().toStoreID();
			// put returns true only for an id not yet held; each freshly generated id is new.
			assertTrue(map.put(new CacheStoreId(ids[i]), null));
		}
		for (String id : ids) {
			InternalStoreId sid = InternalStoreId.fromString(id);
			assertEquals(id, sid.stringValue());
			// A plain InternalStoreId must equal the CacheStoreId held for the same text, so this
			// put sees a duplicate.
			assertFalse(map.put(sid, null));
		}
		// Removing by a plain id frees the entry, so putting it again counts as new.
		map.remove(InternalStoreId.fromString(ids[3]));
		assertTrue(map.put(InternalStoreId.fromString(ids[3]), null));
	}

	@Test
	public void rejectsTextThatIsNotAnInternalStoreId() {
		// The letter i, then 32 lower-case hex digits read as two longs: 00000000000000ff is 0xff
		// and 0123456789abcdef is 0x0123456789abcdef.
		String good = "i00000000000000ff0123456789abcdef";
		assertTrue(InternalStoreId.validate(good));
		assertEquals(new InternalStoreId(0xffL, 0x0123456789abcdefL), InternalStoreId.fromString(good));
		// the index crawler's form: upper-case digits after the prefix
		assertEquals(InternalStoreId.fromString(good), InternalStoreId.fromString("i" + good.substring(1).toUpperCase()));
		// The rejected forms are null, empty, no prefix, one digit too many, an upper-case prefix,
		// another prefix letter, a non-hex digit and a CAM id.
		for (String bad : new String[] { null, "", good.substring(1), good + "0", good.toUpperCase(),
				"x" + good.substring(1), "i00000000000000ff0123456789abcdeg", "CAMID(\"::Everyone\")" }) {
			assertFalse(bad, InternalStoreId.validate(bad));
			assertNull(bad, InternalStoreId.fromString(bad));
		}
		try {
			// Four characters are far short of the 33 the form needs.
			new CacheStoreId("i123");
			fail("IllegalArgumentException expected");
		} catch (IllegalArgumentException e) {
			// the cache turns this into a CacheException naming the bad id
		}
	}
}
