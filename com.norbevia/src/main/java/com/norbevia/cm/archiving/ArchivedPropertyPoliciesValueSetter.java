/*
 * Stores a policy property as the text that AznUtil.describePolicy builds from its byte array. It
 * also records whether the value was acquired under a derived "is...Acquired" metadata name.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.cam.azn.AznUtil;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;

public class ArchivedPropertyPoliciesValueSetter extends
		ArchivedPropertyValueSetter {

	public ArchivedPropertyPoliciesValueSetter(String metadataPropertyName) {
		super(metadataPropertyName);
	}

	@Override
	public void setValue(IDataDescriptor metadata, Object value,
			boolean wasAcquired, CMProperty cmProperty) {
		if (value != null) {
			if (value instanceof byte[]) {
				byte[] policyArray = (byte[]) value;
				value = getXMLPolicy(policyArray, cmProperty);
			} else {
				throw new IllegalStateException(
						"ArchivedPropertyOwnerValueSetter only accepts instances of byte[]");
			}
		}
		// The flag is written before the value, so both names must be unset. A repeat call on the
		// same descriptor therefore fails on the flag first.
		setIsAcquiredInMetadata(metadata, wasAcquired);
		super.setValue(metadata, value, wasAcquired, cmProperty);
	}

	private String getXMLPolicy(byte[] policyArray, CMProperty property) {
		// An empty array, or a logged CMException from describePolicy, gives null, which the base
		// setter stores as EMPTY_PROPERTY_VALUE.
		if (policyArray.length > 0) {
			AznUtil azn = createAznUtil();
			try {
				return azn.describePolicy(property.getName(), policyArray);
			} catch (CMException e) {
				CMIndications.logException(e);
			}
		}
		return null;
	}

	/**
	 * Builds a fresh AznUtil for each non-empty policy from the context returned by
	 * CMExecutionContext.get().
	 */
	protected AznUtil createAznUtil() {
		CMExecutionContext context = CMExecutionContext.get();
		return new AznUtil(CMServlet.AAA, context.getAccManPassportID(),
				context.getCAMAdditionalInfo());
	}
}
