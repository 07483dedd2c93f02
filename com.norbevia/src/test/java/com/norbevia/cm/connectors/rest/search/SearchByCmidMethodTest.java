package com.norbevia.cm.connectors.rest.search;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class SearchByCmidMethodTest {
	/**
	 * The search service reads the id range and the fields from the query, after the path.
	 */
	@Test
	public void rangeAndFieldsTravelInTheQuery() throws Exception {
		SearchByCmidMethod method = new SearchByCmidMethod(0, 100);
		method.addRequestHeaders("http://localhost:9310/bi/v1");

		// getPath holds both the path and the query, and URI separates them so each is checked
		// alone.
		URI sent = new URI(method.getPath());
		// The /bi/v1 prefix of the base address stays ahead of the service path.
		assertEquals("/bi/v1/search/cm", sent.getPath());
		assertEquals("filter=cmid|0|100|true|false&fields=id|version|parentId|cmid"
				+ "&hide_internal=none&hideUnknown=true&ignoreHiddenAncestor=true", sent.getQuery());
	}
}
