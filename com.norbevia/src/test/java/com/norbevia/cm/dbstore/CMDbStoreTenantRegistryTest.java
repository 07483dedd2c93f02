package com.norbevia.cm.dbstore;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.List;

import com.norbevia.cm.multitenancy.Tenant;
import com.norbevia.cm.store.path.CMStorePathFactory;

import org.junit.Test;

public class CMDbStoreTenantRegistryTest {
	/**
	 * The batch lookup that drops unknown tenants keeps a known tenant written with extra
	 * whitespace, as the single lookup finds it.
	 */
	@Test
	public void batchLookupKeepsAKnownTenantWrittenWithExtraWhitespace() throws Exception {
		CMDbStoreTenantPersistor persistor = new CMDbStoreTenantPersistor() {
			@Override
			public int loadTenants(List<Tenant> tenants) {
				// The tenant with the empty name has id 0.
				tenants.add(new Tenant("", 0));
				tenants.add(new Tenant("north east", 1));
				return 2;
			}
		};
		CMDbStoreTenantRegistry registry = new CMDbStoreTenantRegistry(persistor, new CMStorePathFactory());
		// Three names give two ids: the padded name finds tenant 1, unknown "south" is dropped,
		// and null yields the empty-named tenant's 0.
		assertArrayEquals(new int[] { 1, 0 }, registry.getTenantIdsAsIntArray(Arrays.asList(" north  east", "south", null), true));
	}
}
