package com.norbevia.cm.notification;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Simple class that just holds and ObjectClass and a Set of properties which
 * will be "observed".
 */
public class ObjectClassObservable {
	private CMObjectClass objectClass;
	/**
	 * A null set is treated the same as an empty set through getProperties.
	 */
	private Set<CMProperty> properties; // if empty, means ALL
	// this is false by default.
	private boolean includeSubclasses;
	/**
	 * Subclasses are captured at the moment setIncludeSubclasses(true) is called. Classes derived
	 * later are not matched, and calling it with false does not clear the cache.
	 */
	private Set<CMObjectClass> cacheOfSubclasses = new HashSet<CMObjectClass>();

	public ObjectClassObservable(CMObjectClass objectClass) {
		this(objectClass, new HashSet<CMProperty>());
	}

	public ObjectClassObservable(CMObjectClass objectClass, Set<CMProperty> properties){
		setObjectClass(objectClass);
		setProperties(properties);
	}

	/**
	 * Is this ObjectClassObservable as matched by the
	 * incoming 'objClass'
	 * @param objClass
	 *            the class to be checked
	 * @param properties
	 *            the properties to be checked
	 * @return true if the object class instance and property filters are
	 *         satisfied
	 */
	public boolean isSatisfied(CMObjectClass objClass,
	                           List<CMProperty> properties) {
		if (checkObjectClass(objClass)) {
			return checkProperties(properties);
		}
		return false;
	}

	public boolean isObjectClassObserved(CMObjectClass objClass) {
		return checkObjectClass(objClass);
	}

	/**
	 * Checks to see if the specified instance of objectclass matches the one
	 * held
	 * by this class or its derived classes (if the includeSubclassesFlag is
	 * true)
	 * @param objClass
	 *            - the specified object class to be checked
	 * @return true means that the check is passed.
	 */
	private boolean checkObjectClass(CMObjectClass objClass) {
		// Classes are compared by reference, so the same CMObjectClass instance is required.
		if (objClass == getObjectClass()) {
			return true;
		} else if (areSubclassesIncluded() &&
		           cacheOfSubclasses.contains(objClass)) {
			return true;
		}

		return false;
	}

	private boolean checkProperties(List<CMProperty> properties) {
		// With no property filter, any property list matches, including null. With a filter, at
		// least one of the incoming properties must be in it.
		if (hasProperties()) {
			// incoming list must have at least 1!
			if (properties == null) {
				return false;
			}

			if (!anyMatch(properties)) {
				return false;
			}
		}
		return true;
	}


	protected boolean anyMatch(List<CMProperty> properties) {
		for (CMProperty property : properties) {
			if (containsProperty(property)) {
				return true;
			}
		}
		return false;
	}

	// from here on -- trivial accessors

	public CMObjectClass getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(CMObjectClass objectClass) {
		this.objectClass = objectClass;
	}

	public boolean hasProperties() {
		return !getProperties().isEmpty();
	}

	protected void setProperties(Set<CMProperty> properties) {
		this.properties = properties;
	}

	public Set<CMProperty> getProperties() {
		if (properties == null) {
			return Collections.emptySet();
		}
		return properties;
	}

	public boolean containsProperty(CMProperty property) {
		return getProperties().contains(property);
	}

	public boolean areSubclassesIncluded() {
		return includeSubclasses;
	}

	public void setIncludeSubclasses(boolean includeSubclasses) {
		this.includeSubclasses = includeSubclasses;

		if (includeSubclasses) {
			// getObjectClass() must be set and non-null before this is called.
			cacheOfSubclasses.addAll(getObjectClass().getDerivedClasses());
		}
	}

}
