/*
 * Lists element and attribute names used in subscription responses, covering observables, classes,
 * operations, return properties, observers, services and notification settings; only string
 * constants are defined.
 */
package com.norbevia.cm.constants;

/**
 * Class: CMSubscriptionConstants String constants used for Subscription
 * related responses.
 */

public class CMSubscriptionConstants {

	/**
	 * Static Strings
	 */
	// Element Names

	public static final String ELEM_SUBSCRIPTIONS = "subscriptions";

	public static final String ELEM_SUBSCRIPTION = "subscription";

	/**
	 * ATTR_NAME and ELEM_NAME hold the same string, so code that reads them must rely on whether
	 * it is looking at an attribute or an element to tell them apart.
	 */
	public static final String ATTR_NAME = "name";

	public static final String ATTR_LOAD_ON_STARTUP = "loadOnStartup";

	public static final String ELEM_OBSERVABLE = "observable";

	public static final String ELEM_CLASSES = "classes";

	public static final String ELEM_PARENTNOTIFIEDCLASSES = "parentNotifiedClasses";

	public static final String ELEM_CLASS = "class";

	public static final String ELEM_NAME = "name";

	public static final String ELEM_STEPS = "steps";

	public static final String ELEM_PROPERTIES = "properties";

	public static final String ELEM_PROPERTY = "property";

	public static final String ELEM_OPERATIONS = "operations";

	public static final String ELEM_OPERATION = "operation";

	public static final String ELEM_RETPROPERTIES = "returnProperties";

    public static final String ELEM_RETPROPERTY = "returnProperty";

    public static final String ELEM_INCLUDE_SUBCLASSES = "includeSubclasses";

	public static final String ELEM_OBSERVER = "observer";

	public static final String ELEM_SERVICES = "services";

	public static final String ELEM_SERVICEID = "serviceId";

	/**
	 * Service entries carry an identifier, a URI and a SoapAction value; XML names are
	 * case-sensitive, and these two differ in capitalization from the camel-case names elsewhere
	 * in this class.
	 */
	public static final String ELEM_URI = "URI";

	public static final String ELEM_SOAPACTION = "SoapAction";

	public static final String ELEM_NOTIFICATIONIMPL = "notificationImplementation";

    public static final String ELEM_DEFAULTPARENTNOTIFICATION = "defaultParentNotification";

	public static final String SUBS_UPDATEPOLICIES = "updatePolicies";

	public static final String SUBS_EOS = "externalObjectStore";
}
