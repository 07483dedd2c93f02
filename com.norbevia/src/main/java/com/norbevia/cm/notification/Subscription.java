/*
 * Holds one notification subscription: the object classes it observes, each with an optional
 * property filter, the operations it reacts to with their return properties, the delivery target
 * fields, and how many parent levels to notify per class. isSatisfied combines a lookup in
 * operationsMap with a scan of the observed classes. Only "update" is checked against the changed
 * properties; any other listed operation needs just an observed class. A subscription starts
 * disabled, so enable(true) must be called before callers that check isEnabled treat it as active.
 */
package com.norbevia.cm.notification;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Subscription {
	private String name;
	private String notificationImplementation;
    private String uri;
    private String soapAction;
    private List<String> serviceIds;
    /**
     * Starts false, so a freshly built or parsed subscription matches nothing in the manager's
     * lookups until it is enabled.
     */
    private boolean enabled = false;
	/**
	 * Keyed by class, so adding the same class twice keeps only the last observable with its
	 * property set and subclass flag.
	 */
	protected HashMap<CMObjectClass, ObjectClassObservable> observedClasses;
	protected HashMap<String, List<String>> operationsMap; // key='operation name', value=list of return properties
	/**
	 * Null until setParentNotificationSteps is called; getParentNotificationSize then falls back
	 * to the default step.
	 */
	protected HashMap<CMObjectClass, Integer> parentNotificationSteps = null; // number of parent notification steps per object class
	protected int parentNotificationDefaultStep = 0;

	public Subscription(String name, String notificationImplementation) {
		this.name = name;
		this.notificationImplementation = notificationImplementation;
		this.observedClasses = new HashMap<CMObjectClass, ObjectClassObservable>();
		this.operationsMap = new HashMap<String, List<String>>();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void enable(boolean enable) {
		this.enabled = enable;
	}

	/**
	 * Both conditions must hold: the operation is listed, and some observable matches the class
	 * (and, for "update", the properties).
	 */
	public boolean isSatisfied(CMObjectClass objClass, List<CMProperty> properties, String operation) {
		if (containsOperation(operation) && checkObservablesSatisfied(objClass, properties, isOperationPropertySpecific(operation))) {
			return true;
		}
		return false;
	}

	protected boolean containsOperation(String operation) {
		if (operationsMap.containsKey(operation)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns on the first observable that matches, so the unordered HashMap iteration does not
	 * change the result; an empty observedClasses always gives false.
	 */
	protected boolean checkObservablesSatisfied(CMObjectClass objClass, List<CMProperty> properties, boolean operationIsPropertySpecific) {
		Iterator<ObjectClassObservable> iterator = observedClasses.values().iterator();
		ObjectClassObservable observable;	
		while (iterator.hasNext()) {
			observable = iterator.next();
			if (operationIsPropertySpecific) {
				if (observable.isSatisfied(objClass, properties)) {
					return true;
				}
			} else if (observable.isObjectClassObserved(objClass)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the operation is restricted to certain properties
	 */
	protected boolean isOperationPropertySpecific(String operation) {
		// only the 'update' operation is property-specific
		return "update".equals(operation);
	}

	public void addClass(CMObjectClass oClass) {
		// Uses a null property set, the same value the parser passes when a class has no
		// properties element.
		addClassAndProperties(oClass, null, false);
	}

	public void addClassAndProperties(CMObjectClass oClass, Set<CMProperty> properties) {
		addClassAndProperties(oClass, properties, false);
	}

	public void addClassAndProperties(CMObjectClass oClass, Set<CMProperty> properties, boolean includeSubclasses) {
		ObjectClassObservable observable = new ObjectClassObservable(oClass, properties);
		observable.setIncludeSubclasses(includeSubclasses);
		observedClasses.put(oClass, observable);
	}

	public void addOperationAndReturnProperties(String operation, List<String> returnProperties) {
		// Null is stored as the immutable empty list so containsOperation still sees the key and a
		// listed operation never maps to null.
		if (returnProperties == null) {
			returnProperties = Collections.emptyList();
		}
		operationsMap.put(operation, returnProperties);
	}

	/**
	 * Returns null for an operation that was never added.
	 */
	public List<String> getReturnPropertiesForOperation(String operation) {
		return operationsMap.get(operation);
	}

	public boolean containsClass(CMObjectClass oClass) 
	{
		return observedClasses.containsKey(oClass);
	}

	public String getName() {
		return name;
	}

	public String getNotificationImplementation() {
		return notificationImplementation;
	}	

	public void setNotificationImplementation(String notificationImplementation) {
		this.notificationImplementation = notificationImplementation;
	}

	public List<String> getServiceIds() {
		return serviceIds;
	}

	public void setServiceIds(List<String> serviceIds) {
		this.serviceIds = serviceIds;
	}
	
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public void setDefaultParentNotificationStep (int size) {
		this.parentNotificationDefaultStep = size;
	}

	public void setParentNotificationSteps(HashMap<CMObjectClass, Integer> levels) {
		this.parentNotificationSteps = levels;
	}

	/**
	 * An entry for the exact class wins over the default, e.g. steps {A=2} with default 1 gives 2
	 * for A and 1 for any other class; no subclass lookup happens here.
	 */
	public int getParentNotificationSize(CMObjectClass objectClass) {
		if (parentNotificationSteps != null && parentNotificationSteps.containsKey(objectClass)) {
			Integer level = parentNotificationSteps.get(objectClass);
			return level.intValue();
		} else {
			return parentNotificationDefaultStep;
		}
	}

}
