package com.norbevia.cm.store.path;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CMStorePathTest {
	/**
	 * A path left with no steps (its only step removed, or its parent at depth 0) is the root; a
	 * child of the root built by name gives its CAM query.
	 */
	@Test
	public void pathsBuiltFromTheRoot() {
		CMStorePath content = (CMStorePath) new CMStoreXPath(0).getChild("content");
		// Removing the child's only step leaves no steps, which prints as "/" and has an empty
		// name.
		assertEquals("/", content.removeStep(0).getFullPath());
		assertEquals("", content.removeStep(0).getName());
		assertEquals("/", content.getParent(0).getFullPath());
		assertEquals("/directory", new CMStoreXPath(0).getChild("directory").getCAMQuery());
	}
}
