/*
 * Turns an owner value, a CMBaseClassArray of object references, into the search path of its first
 * reference and stores that through the base setter.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;

public class ArchivedPropertyOwnerValueSetter extends
		ArchivedPropertyValueSetter {

	public ArchivedPropertyOwnerValueSetter(String metadataPropertyName) {
		super(metadataPropertyName);
	}

	@Override
	public void setValue(IDataDescriptor metadata, Object value,
			boolean wasAcquired, CMProperty cmProperty) {
		if (value != null) {
			// Any non-null value that is not a CMBaseClassArray throws IllegalStateException
			// before anything is stored.
			if (value instanceof CMBaseClassArray) {
				CMBaseClassArray array = (CMBaseClassArray) value;
				CMObjectReference ownerAccount = getOwnerAccount(array);
				// An empty array yields null, which the base setter stores as
				// EMPTY_PROPERTY_VALUE. With two or more references, only the first is used.
				if (ownerAccount == null) {
					value = null;
				} else {
					value = getOwnerCAMId(ownerAccount);
				}
			} else {
				throw new IllegalStateException(
						"ArchivedPropertyOwnerValueSetter only accepts instances of CMBaseClassArray");
			}
		}
		super.setValue(metadata, value, wasAcquired, cmProperty);
	}

	private String getOwnerCAMId(CMObjectReference account) {
		return account.getSearchPath();
	}

	private CMObjectReference getOwnerAccount(CMBaseClassArray array) {
		if (array.getSize() == 0) {
			return null;
		} else {
			return array.getReference(0);
		}
	}
}
