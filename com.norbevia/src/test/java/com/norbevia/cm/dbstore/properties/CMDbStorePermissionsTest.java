package com.norbevia.cm.dbstore.properties;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CMDbStorePermissionsTest {
	/**
	 * Removing a permission that is not the last keeps the others listed in order, and the items
	 * are only the permissions held.
	 */
	@Test
	public void removingAPermissionKeepsTheOthersListed() {
		CMDbStorePermissions permissions = new CMDbStorePermissions();
		permissions.add("read");
		permissions.add("execute");
		permissions.add("write");
		// Index 0 is "execute", not the first added: the items are kept in alphabetical order, as
		// the later list read, traverse, write also shows.
		assertEquals("execute", permissions.removeItem(0));
		permissions.add("traverse");

		List<String> items = new ArrayList<String>();
		for (String item : permissions.items())
			items.add(item);
		assertEquals(Arrays.asList("read", "traverse", "write"), items);
		assertEquals("write", permissions.getString(2));
	}
}
