/*
 * Builds Subscription objects from XML descriptors read through the resource loader, resolving
 * class and property names against the store. loadSubscriptions parses every .xml resource in the
 * subscriptions folder and merges the per-file maps by name, so a name seen again replaces the
 * earlier entry. Each file needs a subscriptions root, and each subscription needs a name, an
 * observable with classes and operations, and an observer with a notificationImplementation, or a
 * CMException is thrown. With startup true, subscriptions whose loadOnStartup is not true are
 * skipped. Parsed subscriptions come back disabled.
 */
package com.norbevia.cm.notification;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SubscriptionParser {
	
	private CMResourceLoader resourceLoader;
	private CMStore store;

	public SubscriptionParser(CMResourceLoader resLoader, CMStore store) {
		this.resourceLoader = resLoader;
		this.store = store;
	}
		
	public HashMap<String, Subscription> loadSubscriptions() throws CMException {
		HashMap<String, Subscription> subscriptions = new HashMap<String, Subscription>();
		String filename;
		String [] files = this.resourceLoader.listResourceNames("/WEB-INF/cm/subscriptions/");
		// A null listing is treated as having no subscriptions and is only logged, not raised as
		// an error.
		if (files == null) {
			CMIndications.Audit_Info("cmNoSubscriptions", null, "Request");
			return subscriptions;
		}
		
		for (int i = 0; i < files.length; i++) {
			filename = files[i];
			// Null names and non-xml entries are skipped.
			if ((filename != null) && (filename.endsWith(".xml"))) {
				try {
					HashMap<String, Subscription> subs = parseDescriptorFile("/WEB-INF/cm/subscriptions/" + filename, true);
					subscriptions.putAll(subs);
				} catch (Throwable ex) {
					throw new CMException("cmErrParsingSubscriptionDesc", new CMException.Parm("Message", ex.getMessage()), new CMException.Parm("File", filename));
				}
			}
			
		}
		
		// Also logged when files exist but none yields a subscription, e.g. when all are marked
		// loadOnStartup false.
		if (subscriptions.isEmpty()) {
			CMIndications.Audit_Info("cmNoSubscriptions", null, "Request");
		}

		return subscriptions;
	}

	public HashMap<String, Subscription> parseDescriptorFile(String fileName, boolean startup) throws CMException
	{
		Element rootNode = parseDocument(fileName);
		if (!rootNode.getName().equals("subscriptions")) {
			throw new CMException("cmBadConfigFile", new CMException.Parm("File", fileName));
		}
		return parseSubscriptionsElement(rootNode, startup);
	}

	/**
	 * Parses the whole file but returns the first subscription element whose name attribute
	 * matches; no match is reported as a bad config file. Parsing uses startup false, so
	 * loadOnStartup is not consulted.
	 */
	public Subscription parseOneSubscriptionFromDescriptorFile(String subscriptionName, String fileName) throws CMException 
	{
		Element rootNode = parseDocument(fileName);
		if (!rootNode.getName().equals("subscriptions")) {
			throw new CMException("cmBadConfigFile", new CMException.Parm("File", fileName));
		}
		Subscription subscription = parseOneSubscriptionFromSubscriptionsElement(rootNode, subscriptionName);
		if (subscription == null) {
			throw new CMException("cmBadConfigFile", new CMException.Parm("File", fileName));
		}
		return subscription;
	}

	protected Element parseDocument(String fileName) throws CMException 
	{
		// A null name gets the same code as a resource that cannot be opened.
		if (fileName == null) {
			throw new CMException("cmNoConfigFile", new CMException.Parm("File", fileName));
		}
		CMIndications.Audit_Info("cmLoadingSubscriptionFile", new CMException.Parm[] {new CMException.Parm("File", fileName)}, "Request");
		InputStream descriptorStream = this.resourceLoader.getResourceInputStream(fileName);
		if (descriptorStream == null) {
			throw new CMException("cmNoConfigFile", new CMException.Parm("File", fileName));
		}
		Document descDoc;
		try {
			SAXReader reader = new SAXReader();
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Any read or parse error, including a feature the reader rejects, becomes
			// cmBadConfigFile and the original message is not kept.
			descDoc = reader.read(descriptorStream);
			descriptorStream.close();
		} catch (Exception ex) {
			throw new CMException("cmBadConfigFile", new CMException.Parm("File", fileName));
		}
		return descDoc.getRootElement();
	}

	protected Subscription parseOneSubscriptionFromSubscriptionsElement(Element subscriptionsEl, String subscriptionName) throws CMException {
		Subscription subscription = null;
		Element subscriptionEl;
		String name;

		// Only direct children named subscription are searched, and the loop stops at the first
		// name match.
		List<?> subscriptionList = subscriptionsEl.elements("subscription");		
		for (int i = 0; i < subscriptionList.size(); i++) {
			subscriptionEl = (Element) subscriptionList.get(i);
			name = subscriptionEl.attributeValue("name");
			if (name != null && name.equals(subscriptionName)) {
				subscription = parseSubscriptionElement (subscriptionEl, false);
				break;
			}
		}
		
		return subscription;
	}

	protected HashMap<String, Subscription> parseSubscriptionsElement(Element subscriptionsEl, boolean startup) throws CMException 
	{
		HashMap<String, Subscription> subscriptions = new HashMap<String, Subscription>();
		Element subscriptionEl;
		Subscription subscription;
		List<?> subscriptionList = subscriptionsEl.elements("subscription");		

		for (int i = 0; i < subscriptionList.size(); i++) {
			subscriptionEl = (Element) subscriptionList.get(i);
			// on startup, only load subscriptions which are configured to be loaded on startup
			subscription = parseSubscriptionElement (subscriptionEl, startup);
			if (subscription != null) {
				// Two subscriptions with the same name in one file leave only the last in the map.
				subscriptions.put(subscription.getName(), subscription);
			}
		}

		return subscriptions;
	}

	protected Subscription parseSubscriptionElement(Element subscrEl, boolean startup) throws CMException {
		if (subscrEl == null) {
			throw new CMException("cmExpectedElementMissing", new CMException.Parm("Name", "subscription"), new CMException.Parm("Parent", "subscriptions"));
		}
		String name = subscrEl.attributeValue("name");
		// The name is required and must be non-empty, since it becomes the map key in both the
		// parser and the manager.
		if ((name == null) || (name.length() <= 0)) {
			throw new CMException("cmExpectedAttributeMissing", new CMException.Parm("Name", "name"), new CMException.Parm("Element", "subscription"));
		}

		// if load on startup is true, continue parsing
		// if load on startup is false, return null
		// if load on startup is not set, the default behavior is to load it
		if (startup) {
			boolean loadOnStartup = true;
			String loadOnStartupString = subscrEl.attributeValue("loadOnStartup");
			if (loadOnStartupString != null) {
				// Boolean.parseBoolean gives true only for "true" in any case, so values such as
				// "yes" or "1" also skip the subscription.
				loadOnStartup = Boolean.parseBoolean(loadOnStartupString);
				if (!loadOnStartup) {
					return null;
				}
			}
		}
		// The empty implementation is replaced by parseNotificationImplementationElement, which
		// throws if the element is missing, so every returned subscription carries a non-empty
		// one.
		Subscription subscription = new Subscription(name, "");

		Element observableEl = subscrEl.element("observable");
		parseObservableElement(observableEl, subscription);
		
		Element observerEl = subscrEl.element("observer");
		parseObserverElement(observerEl, subscription);					
		return subscription;
	}

	private void parseObservableElement(Element observableEl, Subscription subscription) throws CMException {
		if (observableEl == null) {
			throw new CMException("cmExpectedElementMissing", new CMException.Parm("Name", "observable"), new CMException.Parm("Parent", "subscription"));
		}
		// classes and operations are required; parentNotifiedClasses and defaultParentNotification
		// are optional and leave the step defaults untouched when absent.
		Element classesEl = observableEl.element("classes");
		parseClassesElement(classesEl, subscription);

		Element parentNotifiedClasses = observableEl.element("parentNotifiedClasses");
		parseParentNotifiedClassesElement(parentNotifiedClasses, subscription);

		Element defaultParentNotifEl = observableEl.element("defaultParentNotification");
		parseDefaultParentNotificationElement(defaultParentNotifEl, subscription);

		Element operationsEl = observableEl.element("operations");
		parseOperationsElement(operationsEl, subscription);
	}

	private void parseClassesElement(Element classesEl, Subscription subscription) throws CMException {
		if (classesEl == null) {
			throw new CMException("cmExpectedElementMissing", new CMException.Parm("Name", "classes"), new CMException.Parm("Parent", "observable"));
		}

		List<?> classes = classesEl.elements("class");
		if (classes.size() <= 0) {
			throw new CMException("cmExpectedElementMissing", new CMException.Parm("Name", "class"), new CMException.Parm("Parent", "classes"));
		}

		// One property set serves all classes; each property name is resolved in the context of
		// its own class.
		CMPropertySet propSet = store.getPropertySets().getPropertySet();
		for (int i = 0; i < classes.size(); i++) {
			Element classEl = (Element) classes.get(i);
			String className = classEl.elementText("name");
			if ((className == null) || (className.length() <= 0)) {
				throw new CMException("cmExpectedElementMissing", new CMException.Parm("Name", "name"), new CMException.Parm("Parent", "class"));
			}

			// An unknown class name fails the whole file.
			CMObjectClass oClass = store.getObjectClasses().getClassByName (className);
			if (oClass == null) {
				throw new CMException("cmInvalidObjectClass", new CMException.Parm("Class", className));
			}

			// Stays null without a properties element but becomes an empty set when the element
			// has no property children, and the two values reach ObjectClassObservable
			// differently.
			Set<CMProperty> properties = null;
			Element propsEl = classEl.element("properties");
			if (propsEl != null) {
				properties = new HashSet<CMProperty>();
				List<?> propElList = propsEl.elements("property");
				for (int j = 0; j < propElList.size(); j++) {
					Element propertyEl = (Element) propElList.get(j);
					// The element text is used as-is, without trimming.
					properties.add(propSet.getProperty(propertyEl.getText(), oClass));
				}

			}
			String includeSubclassesString = classEl.elementText("includeSubclasses");
			// A missing includeSubclasses element gives null, which parseBoolean treats as false.
			boolean includeSubclasses = Boolean.parseBoolean(includeSubclassesString);
			subscription.addClassAndProperties(oClass, properties, includeSubclasses);
		} 
	}

	private void parseParentNotifiedClassesElement (Element parentNotifiedClasses, Subscription subscription) throws CMException  {
		// Without this element the subscription keeps null step data and every class uses the
		// default step.
		if (parentNotifiedClasses == null) {
			return;
		}

		HashMap<CMObjectClass, Integer> parentNotifiedLevels = new HashMap<CMObjectClass, Integer>();
		List<?> pNotifiedClasses = parentNotifiedClasses.elements("class");
		for (int i = 0; i < pNotifiedClasses.size(); i++) {
			Element classEl = (Element) pNotifiedClasses.get(i);
			String className = classEl.elementText("name");
			if ((className == null) || (className.length() <= 0)) {
				throw new CMException("cmExpectedElementMissing", new CMException.Parm("Name", "name"), new CMException.Parm("Parent", "parentNotifiedClasses"));
			}
			CMObjectClass oClass = store.getObjectClasses().getClassByName (className);
			String parentLevel = classEl.elementText("steps");
			if ((parentLevel == null) || (parentLevel.length() <= 0)) {
				throw new CMException("cmExpectedElementMissing", new CMException.Parm("Name", "steps"), new CMException.Parm("Parent", "parentNotifiedClasses"));
			}
			// Integer.valueOf throws NumberFormatException for text such as "two" or " 2 "; during
			// loadSubscriptions that surfaces as cmErrParsingSubscriptionDesc.
			parentNotifiedLevels.put(oClass, Integer.valueOf(parentLevel));
		}
		subscription.setParentNotificationSteps(parentNotifiedLevels);
	}

	private void parseDefaultParentNotificationElement(Element defaultParentNotifEl, Subscription subscription) {
		if (defaultParentNotifEl == null) {
			return;
		}
		String parentNotificationLevel = defaultParentNotifEl.getText();
		// The text must be a plain decimal integer; the parsed Integer is unboxed to int here.
		int pNotifLevel = Integer.valueOf(parentNotificationLevel);
		subscription.setDefaultParentNotificationStep(pNotifLevel);
	}

	private void parseOperationsElement(Element operationsEl, Subscription subscription) throws CMException {
		if (operationsEl == null) {
			throw new CMException("cmExpectedElementMissing", new CMException.Parm("Name", "operations"), new CMException.Parm("Parent", "observable"));
		}

		List<?> operations = operationsEl.elements("operation");
		// At least one operation element is required.
		if (operations.size() <= 0) {
			throw new CMException("cmExpectedElementMissing", new CMException.Parm("Name", "operation"), new CMException.Parm("Parent", "operations"));
		}

		for (int i = 0; i < operations.size(); i++) {
			Element opEl = (Element) operations.get(i);
			String opName = opEl.elementText("name");
			// The value from Operation.get, not the raw text, becomes the operationsMap key; a
			// null result rejects the file.
			String operation = Operation.get(opName);
			if (operation == null) {
				throw new CMException("cmInvalidOperation", new CMException.Parm("Operation", opName));
			}
	
			// Always a fresh list, empty when there is no returnProperties element, so the null
			// branch of addOperationAndReturnProperties is never reached from here.
			List<String> returnProperties = new ArrayList<String>();
			Element retPropsEl = opEl.element("returnProperties");
			if (retPropsEl != null) {
				List<?> retPropsList = retPropsEl.elements("returnProperty");
				for (int j = 0; j < retPropsList.size(); j++) {
					Element retPropEl = (Element) retPropsList.get(j);
					returnProperties.add(retPropEl.getText());
				}
			}
			subscription.addOperationAndReturnProperties(operation, returnProperties);
		}
	}

	private void parseObserverElement(Element observerEl, Subscription subscription) throws CMException
	{
		if (observerEl == null) {
			throw new CMException("cmExpectedElementMissing", new CMException.Parm("Name", "observer"), new CMException.Parm("Parent", "subscription"));
		}
		// services is optional, and URI and SoapAction are stored as null when their elements are
		// absent.
		parseServicesElement(observerEl.element("services"), subscription);
		subscription.setUri(observerEl.elementText("URI"));
		subscription.setSoapAction(observerEl.elementText("SoapAction"));
		parseNotificationImplementationElement(observerEl, subscription);
	}

	private void parseServicesElement(Element servicesEl, Subscription subscription) {
		if (servicesEl == null) {
			return;
		}
		// serviceIds stays null on the subscription when the services element is absent, and is an
		// empty list when it has no serviceId children.
		List<String> serviceIds = new ArrayList<String>();
		List<?> serviceIdsList = servicesEl.elements("serviceId");		
		for (int i = 0; i < serviceIdsList.size(); i++) {
			Element serviceId = (Element) serviceIdsList.get(i);
			serviceIds.add(serviceId.getText());
		}
		subscription.setServiceIds(serviceIds);
	}

	private void parseNotificationImplementationElement(Element observerEl, Subscription subscription) throws CMException {
		String notificationImpl = observerEl.elementText("notificationImplementation");

		// A missing or empty notificationImplementation fails the file, because the manager
		// registers observers by this value.
		if ((notificationImpl == null) || (notificationImpl.length() <= 0)) {
			throw new CMException("cmExpectedElementMissing", new CMException.Parm("Name", "notificationImplementation"), new CMException.Parm("Parent", "observer"));
		}
		subscription.setNotificationImplementation(notificationImpl);
	}
}
