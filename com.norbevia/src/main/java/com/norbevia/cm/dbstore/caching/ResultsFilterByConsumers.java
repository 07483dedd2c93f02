/*
 * Drops result rows whose consumers list shares no security reference with the caller's identity.
 * The inherited next() keeps calling source.next() until accepted() returns true, so rejected rows
 * never reach the caller. Both the identity and each row's consumers become sets of
 * SecurityReference, which compare by their reference string.
 */
package com.norbevia.cm.dbstore.caching;

import com.norbevia.cm.dbstore.CMDbStoreObjects;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.ICMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * ResultsFilterByConsumers
 * 
 * A security filter for removing objects whose consumers do not
 * match the given identity.
 * 
 * Objects whose class has no consumers property pass unfiltered.
 * Otherwise an object is kept only if its consumers list is present
 * and shares at least one security reference with the identity.
 * 
 *
 */
public class ResultsFilterByConsumers extends ResultsFilter {
	private ICMProperty consumersProp;
	private Set<SecurityReference> identitySet;
	
	public ResultsFilterByConsumers(CMDbStoreObjects source) {
		// The identity is read from the current execution context once, at construction, and the
		// filter keeps it from then on.
		this(source, CMProperty.CONSUMERS, CMExecutionContext.get().getCurrentUserIdentity());
	}

	public ResultsFilterByConsumers(CMDbStoreObjects source, ICMProperty consumersProp, List<CMObjectReference> identity) {
		super(source);
		this.consumersProp = consumersProp;
		this.identitySet = asCMIDSet(identity);
	}
	
	public ResultsFilterByConsumers(CMDbStoreObjects source, ICMProperty consumersProp, Set<SecurityReference> identitySet) {
		super(source);
		this.consumersProp = consumersProp;
		// The given set is kept as is, not copied.
		this.identitySet = identitySet;
	}

    
	@Override
	protected boolean accepted() throws CMException {
        if (!getObjectClass().hasProperty(consumersProp))
            return true;
        // An empty identity matches nothing, so every row whose class has the consumers property
        // is then rejected.
        return hasConsumersInIdentity(getValue(consumersProp));
	}

	private boolean hasConsumersInIdentity(Object value) {
		if (value == null)
			return false;
		
		// The value is cast to CMDbStoreBaseClassArray, so any other type throws
		// ClassCastException.
		Set<SecurityReference> consumersSet = asCMIDSet((CMDbStoreBaseClassArray) value);

		return CollectionUtils.containsAny(identitySet, consumersSet);
	}

	private Set<SecurityReference> asCMIDSet(CMDbStoreBaseClassArray bcArray) {
		// Initial capacity equals the element count with load factor 1, so the set does not resize
		// while it is filled.
		HashSet<SecurityReference> cmidSet = new HashSet<SecurityReference>(bcArray.getSize(), 1);
		for (int i = 0; i < bcArray.getSize(); ++i) {
			CMObjectReference ref = bcArray.getReference(i);
			SecurityReference secRef = new SecurityReference(ref);
			cmidSet.add(secRef);
		}
		return cmidSet;
	}
	
	private Set<SecurityReference> asCMIDSet(List<CMObjectReference> refList) {
		HashSet<SecurityReference> asCMIDSet = new HashSet<SecurityReference>(refList.size(), 1);
		for (CMObjectReference ref : refList) {
			SecurityReference secRef = new SecurityReference(ref);
			asCMIDSet.add(secRef);
		}
		return asCMIDSet;
	}
}
