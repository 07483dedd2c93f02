/*
 * Builds an ExportTree over three stub object classes (root contains folder, folder contains
 * agentDefinition) and checks that a set discarded after its only batch leaves the tree with no
 * further sets.
 */
package com.norbevia.cm.deployment.exportTree;

import static org.junit.Assert.assertFalse;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.store.InternalStoreId;

import java.util.Iterator;

import org.junit.Test;

public class ExportSetTest {
	/** an object class that may contain the given classes */
	private static class ObjectClass extends CMObjectClass {
		/**
		 * initClassData runs before the class lists are filled, and the class counts itself among
		 * its derived classes.
		 */
		ObjectClass(String name, int id, CMObjectClass... children) {
			name_ = name;
			id_ = id;
			initClassData();
			derivedClasses_.add(this);
			for (CMObjectClass child : children)
				validChildClasses_.add(new ChildClass(child, 0, MAX_OCCURS_UNLIMITED, false, null));
		}
	}

	/**
	 * A set discarded after its last batch was taken releases that batch, so the tree offers its
	 * entries in no later set.
	 */
	@Test
	public void discardAfterTheLastBatchReleasesItsEntries() {
		final CMObjectClass agent = new ObjectClass("agentDefinition", 3);
		final CMObjectClass folder = new ObjectClass("folder", 2, agent);
		final CMObjectClass root = new ObjectClass("root", 1, folder);
		ExportTree tree = new ExportTree(new CMObjectClasses() {
			public CMObjectClass getClassByName(String name) {
				return getClassByName(name, false);
			}

			public CMObjectClass getClassByName(String name, boolean includeHidden) {
				for (CMObjectClass cls : getAllClasses())
					if (cls.getName().equals(name))
						return cls;
				return null;
			}

			public CMObjectClass getClassByID(int id) {
				// IDs 1 to 3 index the array in order, so they must match getAllClasses.
				return getAllClasses()[id - 1];
			}

			public CMObjectClass[] getAllClasses() {
				return new CMObjectClass[] { root, folder, agent };
			}
		});
		// A single root object is added, so the tree yields one set.
		tree.add(1, 0, new InternalStoreId(0, 1), root, 0);
		tree.build(1);
		Iterator<ExportSet> sets = tree.exportSets().iterator();
		ExportSet set = sets.next();
		// Takes the set's only batch before discarding it.
		set.next();

		set.discard();

		assertFalse(sets.hasNext());
	}
}
