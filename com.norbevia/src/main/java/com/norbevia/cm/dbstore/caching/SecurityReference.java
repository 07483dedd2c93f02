/*
 * Wraps an object's security reference string so that sets of references compare by that string
 * alone. Two CMObjectReference values with the same string count as one entry.
 */
package com.norbevia.cm.dbstore.caching;

import com.norbevia.cm.properties.CMObjectReference;

class SecurityReference {
	private final String securityReference;

	public SecurityReference(CMObjectReference ref) {
		this(ref.getSecurityReference());
	}

	protected SecurityReference(String refStr) {
		this.securityReference = refStr;
	}

	@Override
	public boolean equals(Object rhs) {
		if (this == rhs)
			return true;
		if (rhs instanceof SecurityReference) {
			SecurityReference other = (SecurityReference) rhs;
			// Any other type, including null, is unequal.
			return securityReference.equals(other.securityReference);
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return securityReference.hashCode();
	}
	
	@Override
	public String toString() {
		return securityReference;
	}
}
