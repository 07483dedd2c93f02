/*
 * Splits a deployment reference array into one combined subproperty value with
 * getComplexTypeSubpropertyValue, then merges that value back with mergeComplexType and checks the
 * objects end up under the right reference. The objects helper builds the object array that each
 * named reference wraps.
 */
package com.norbevia.cm.util;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreDeploymentReferenceArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMNamedReference;

public class CMIDBasedReferencesUtilsTest {
	/** Deployment references with one, no and one object: split and merged again, each keeps its own. */
	@Test
	public void anEmptyReferenceKeepsTheLaterOnesInPlace() {
		// These are two distinct instances, and assertSame later compares identity, so only this
		// exact object passes, not an equal copy.
		CMDbStoreObjectReference first = new CMDbStoreObjectReference(1, null, "/content/folder[@name='A']", "A");
		CMDbStoreObjectReference last = new CMDbStoreObjectReference(2, null, "/content/folder[@name='B']", "B");
		CMDbStoreDeploymentReferenceArray refs = new CMDbStoreDeploymentReferenceArray();
		refs.add(new CMNamedReference(null, objects(first)));
		// The middle reference holds zero objects, so last is the second object overall but must
		// sit at index 0 of the third reference's own array.
		refs.add(new CMNamedReference(null, objects()));
		refs.add(new CMNamedReference(null, objects(last)));
		Object all = CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue(refs);
		CMDbStoreDeploymentReferenceArray merged = (CMDbStoreDeploymentReferenceArray) CMIDBasedReferencesUtils.mergeComplexType(refs, all);
		// Index 2 is the third named reference.
		assertSame(last, merged.getReference(2).getObjects().getReference(0));
	}

	/**
	 * Returns the given references in argument order, or an empty array when called with none.
	 */
	private static CMDbStoreBaseClassArray objects(CMDbStoreObjectReference... references) {
		CMDbStoreBaseClassArray objects = new CMDbStoreBaseClassArray();
		for (CMDbStoreObjectReference reference : references)
			objects.add(reference);
		return objects;
	}
}
