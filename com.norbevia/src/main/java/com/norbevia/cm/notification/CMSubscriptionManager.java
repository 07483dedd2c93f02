package com.norbevia.cm.notification;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CMSubscriptionManager 
{
    /**
     * The instance is built during class initialization, so every descriptor is loaded and every
     * observer is registered the first time this class is touched.
     */
    private static CMSubscriptionManager theSubscriptionManager = new CMSubscriptionManager();
    /**
     * This stays null until at least one subscription is parsed, which is why every reader checks
     * it for null before use. Keys are subscription names, so a later file or element with the
     * same name replaces the earlier entry.
     */
    private ConcurrentHashMap mSubscriptions;
    
    protected CMSubscriptionManager() 
    {
        initialize();
    }
    
    /**
     * get the (only) instance of the CMSubscriptionManager class
     * 
     * @return the singleton CMSubscriptionManager
     */
    public static CMSubscriptionManager getInstance() 
    {
        return theSubscriptionManager;
    }
    
    /**
     * Initialize the list of subscription objects that define Observables that the Content Manager is subscribed to.
     */
    private void initialize() 
    {
    	CMIndications.Audit_Info("cmInitializeSubscriptionMgr", null, "Request");
    	
    	String subscriptionFiles[] = CMResourceUtils.getResourceLoader().listResourceNames("/WEB-INF/cm/subscriptions/");
    	if (subscriptionFiles == null) {
        	CMIndications.Audit_Info("cmNoSubscriptions", null, "Request");
    		return;
    	}
    	
    	for (int i = 0; i < subscriptionFiles.length; i++) {
    		String desc = subscriptionFiles[i];
    		if (desc != null && desc.endsWith(".xml")) {
    			try {
    				loadSubscriptionDescriptor("/WEB-INF/cm/subscriptions/" + desc);
    			} catch (Throwable ex) {
    				CMIndications.Audit_Warning("cmErrParsingSubscriptionDesc", new CMException.Parm[] { new CMException.Parm("Message", ex.getMessage()), new CMException.Parm("File", desc) }, "Request");
    			}
    		}
    	}
    	
    	// This can still be null after the loop, either when no file ended in ".xml" or when every
    	// file failed or lacked a complete subscription.
    	if (mSubscriptions == null) {
        	CMIndications.Audit_Info("cmNoSubscriptions", null, "Request");
        	return;
    	}
    	
    	//For each subscription that has been loaded, attempt to load the associated notification implementation.  If this fails, unload the subscription because it cannot function properly.
    	//Once the observer implementation has been loaded, initialize it and then add it to CMNotificationManager.
    	Iterator iter = mSubscriptions.values().iterator();
    	while (iter.hasNext()) {
    		CMSubscription subscription = (CMSubscription) iter.next();
    		if (subscription == null)
    			continue;
    		String name = subscription.getName();
    		String notificationImplementation = subscription.getNotificationImplementation();
    		Class cls = null;
    		try {
    			cls = Class.forName(notificationImplementation);
    		} catch (ClassNotFoundException ex) {
    			// The entry is removed by name, so a subscription that fails to load its class is
    			// never offered to the lookup methods below.
    			mSubscriptions.remove(name);
    			CMIndications.logException(new CMException(ex, "cmErrLoadingNotificationImpl", new CMException.Parm[] { new CMException.Parm("Class", notificationImplementation) }));
    			continue;
    		}

    		if (cls == null) {
    			mSubscriptions.remove(name);
    			CMIndications.logException(new CMException("cmErrLoadingNotificationImpl", new CMException.Parm[] { new CMException.Parm("Class", notificationImplementation) }));
    			continue;
    		}

    		CMNotificationObserver observer = null;
    		try {
    			observer = (CMNotificationObserver) cls.newInstance();
    		} catch (Exception e) {
    			mSubscriptions.remove(name);
    			CMIndications.logException(new CMException(e, "cmErrLoadingNotificationImpl", new CMException.Parm[] { new CMException.Parm("Class", notificationImplementation) }));
    			continue;
    		}
    		
    		if (observer == null) {
    			mSubscriptions.remove(name);
    			CMIndications.logException(new CMException("cmErrLoadingNotificationImpl", new CMException.Parm[] { new CMException.Parm("Class", notificationImplementation) }));
    			continue;
    		}
    		
    		String soapAction = subscription.getSOAPAction();
    		String uri = subscription.getUri();
    		List serviceIDs = subscription.getServiceIDs();
    		
    		// The observer is registered under its implementation class name. Two subscriptions
    		// that share an implementation therefore register under the same key.
    		observer.initialize(notificationImplementation, soapAction, uri, serviceIDs);
    		CMNotificationManager.getInstance().addObserver(notificationImplementation, observer);
    	}
    }    
    
    /**
     * Load and parse a single subscription.  Create the corresponding CMSubscription object that will tell the CMNotificationManager which observables are of interest. 
     * 
     * @param desc String containing the location and name of the subscription file to load and parse.
     * @throws CMException if there are any errors with the file that is being loaded.
     */
    @SuppressWarnings("unchecked")
	private void loadSubscriptionDescriptor(String desc) throws CMException 
    {
    	if (desc == null)
    		return;
		
    	CMIndications.Audit_Info("cmLoadingSubscriptionFile", new CMException.Parm[] { new CMException.Parm("Subscription", desc) }, "Request");
		
    	InputStream descStream = CMResourceUtils.getResourceLoader().getResourceInputStream(desc);
    	if (descStream == null)
    		throw new CMException("cmNoConfigFile", new CMException.Parm[] { new CMException.Parm("File", desc) });
    	
    	try {
    		// Every failure inside this try, including the cmBadConfigFile thrown for a missing
    		// root or wrong root name, is caught below and rethrown as a new cmBadConfigFile
    		// without the cause, so the original message is lost.
    		Document descDoc = CMXMLUtils.parse(new InputSource(descStream));
    		if (descDoc == null)
    			throw new CMException("cmBadConfigFile", new CMException.Parm[] { new CMException.Parm("File", desc) });

    		Element rootNode = descDoc.getDocumentElement();
    		if (rootNode == null)
    			throw new CMException("cmBadConfigFile", new CMException.Parm[] { new CMException.Parm("File", desc) });
			
    		if (rootNode.getNodeType() == Node.ELEMENT_NODE && rootNode.getNodeName().equals("subscriptions")) {
    			// getElementsByTagName searches all descendants, not only direct children, so
    			// nested "subscription" elements are also picked up.
    			NodeList subscriptions = rootNode.getElementsByTagName("subscription");
    			if (subscriptions == null)
    				throw new CMException("cmBadConfigFile", new CMException.Parm[] { new CMException.Parm("File", desc) });
				
    			for (int i = 0; i < subscriptions.getLength(); i++) {
    				Element subscrEl = (Element) subscriptions.item(i);
    				if (subscrEl == null)
    					continue;
					
    				String name = subscrEl.getAttribute("name");
    				// A subscription without a name is skipped without any warning, since the name
    				// is the map key.
    				if (name == null || name.length() <= 0)
    					continue;
					
    				Element observableEl = CMXMLUtils.getElementByTagName(subscrEl, "observable");
    				if (observableEl != null) {
    					//Get the list of classes and their property that are to be observed.
    					Element classesEl = CMXMLUtils.getElementByTagName(observableEl, "classes");
    					if (classesEl != null) {
    						NodeList classes = classesEl.getElementsByTagName("class");
    						if (classes != null) {
    							// Resolving class and property names needs a store from the
    							// current execution context, so loading depends on that context
    							// being available.
    							CMStore store = CMExecutionContext.get().getStore();
    							CMPropertySet propSet = store.getPropertySets().getPropertySet();
    							ConcurrentHashMap classPropertyPairs = new ConcurrentHashMap();
    							
    							for (int j = 0; j < classes.getLength(); j++) {
    								Element classEl = (Element) classes.item(j);
    								if (classEl == null)
    									continue;
		
    								String className = CMXMLUtils.getCharacterContent(CMXMLUtils.getElementByTagName(classEl, "name"));
    								if (className == null || className.length() <= 0)
    									continue;											
									
									// An unknown class name gives null and the class is dropped
									// from the pairs. A class is still kept when its property name
									// is unknown.
									CMObjectClass oClass = store.getObjectClasses().getClassByName(className);
									
    								String propertyName = CMXMLUtils.getCharacterContent(CMXMLUtils.getOptionalElementByTagName(classEl, "property"));
    								CMProperty property = null;
    								if (propertyName != null && propertyName.length() > 0 && oClass != null)
    									property = propSet.getProperty(propertyName, oClass);
    							
									if (oClass != null) {
										if (property != null)
											classPropertyPairs.put(oClass, property);
										else
											classPropertyPairs.put(oClass, "");
    								}
    							}
    							
    							//Load the classes and steps that are of interest for parent-notification. 
    							ConcurrentHashMap parentNotifiedLevels = null;
    							Element parentNotifiedClasses = CMXMLUtils.getOptionalElementByTagName(observableEl, "parentNotifiedClasses");
    							if (parentNotifiedClasses != null) {
    								NodeList pNotifiedClasses = parentNotifiedClasses.getElementsByTagName("class");
    								if (pNotifiedClasses != null) {
    									for (int j = 0; j < pNotifiedClasses.getLength(); j++) {
    										Element classEl = (Element) pNotifiedClasses.item(j);
    										if (classEl == null)
    											continue;
    										
    										String className = CMXMLUtils.getCharacterContent(CMXMLUtils.getElementByTagName(classEl, "name"));
    	    								if (className == null || className.length() <= 0)
    	    									continue;

    										CMObjectClass oClass = store.getObjectClasses().getClassByName(className);
    										
    										String parentLevel = CMXMLUtils.getCharacterContent(CMXMLUtils.getElementByTagName(classEl, "steps"));
    										if (parentLevel == null || parentLevel.length() <= 0)
    											continue;

											// A non-numeric steps value throws
											// NumberFormatException. That fails the whole file
											// through the catch below, not just this entry.
											Integer pLevel = Integer.valueOf(parentLevel);
    										if (parentNotifiedLevels == null)
    											parentNotifiedLevels = new ConcurrentHashMap();
        									// oClass can be null when the class name is unknown,
        									// and a null key would throw here. That failure also
        									// rejects the whole file.
        									parentNotifiedLevels.put(oClass, pLevel);
    									}
    								}
    							}
							
    							//Load the list of operations on the classes being observed that are of interest.  
    							Element operationsEl = CMXMLUtils.getElementByTagName(observableEl, "operations");
    							if (operationsEl != null) {
    								NodeList operations = operationsEl.getElementsByTagName("operation");
    								if (operations != null) {
    									ConcurrentHashMap operationReturnPropertiesPairs = new ConcurrentHashMap();
									
    									for (int j = 0; j < operations.getLength(); j++) {
    										Element opEl = (Element) operations.item(j);
    										if (opEl == null)
    											continue;

    										String opName = CMXMLUtils.getCharacterContent(CMXMLUtils.getElementByTagName(opEl, "name"));
    										if (opName == null || opName.length() <= 0)
    											continue;
										
    										Element retPropsEl = CMXMLUtils.getElementByTagName(opEl, "returnProperties");
    										List retPropNames = CMXMLUtils.getCharacterContentListByTagName(retPropsEl, "returnProperty");
    										if (retPropNames == null)
    											retPropNames = new ArrayList();

    										// An operation with no return properties maps to an
    										// empty list, never null, so later lookups always find
    										// a list.
    										operationReturnPropertiesPairs.put(opName, retPropNames);								
    									}

    									// Get the observer details of the subscription.
    									Element observerEl = CMXMLUtils.getElementByTagName(subscrEl, "observer");
    	    							if (observerEl != null) {
    	    								Element servicesEl = CMXMLUtils.getOptionalElementByTagName(observerEl, "services");
    	    								List serviceIDs = CMXMLUtils.getCharacterContentListByTagName(servicesEl, "serviceID");
    	    								String uri = CMXMLUtils.getCharacterContent(CMXMLUtils.getOptionalElementByTagName(observerEl, "URI"));
    	    								String soapAction = CMXMLUtils.getCharacterContent(CMXMLUtils.getOptionalElementByTagName(observerEl, "SOAPaction"));
    	    								String notificationImpl = CMXMLUtils.getCharacterContent(CMXMLUtils.getElementByTagName(observerEl, "notificationImplementation"));
								
    	    								// Without an implementation class the subscription is
    	    								// dropped, because initialize() could not create an
    	    								// observer for it.
    	    								if (notificationImpl != null && notificationImpl.length() > 0) {
    	    									CMSubscription subscription = new CMSubscription(name, classPropertyPairs, operationReturnPropertiesPairs, serviceIDs, uri, soapAction, notificationImpl);
										
    	    									//See if there are any entries indicating which steps should result in notification for parents of objects.
    	    									Element parentEl = CMXMLUtils.getOptionalElementByTagName(subscrEl, "defaultParentNotification");
    	    									if (parentEl != null) {
    	    										String parentNotificationLevel = CMXMLUtils.getCharacterContent(parentEl);
												
													// An empty or non-numeric value throws here and
													// rejects the whole file, including any
													// subscriptions already parsed from it.
													int pNotifLevel = Integer.valueOf(parentNotificationLevel);
    	    										subscription.setDefaultParentNotificationStep(pNotifLevel);
    	    									}
    	    									if (parentNotifiedLevels != null)	subscription.setParentNotificationSteps(parentNotifiedLevels);

    	    									if (mSubscriptions == null)
    	    										mSubscriptions = new ConcurrentHashMap();
    	    									mSubscriptions.put(name, subscription);
    	    								}
    	    							}
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    		else
    			throw new CMException("cmBadConfigFile", new CMException.Parm[] { new CMException.Parm("File", desc) });
    	} 
    	catch (Exception ex) {
    		// The caller catches any Throwable from a single file and only audits a warning, so
    		// one bad descriptor never stops the other files from loading.
    		throw new CMException("cmBadConfigFile", new CMException.Parm[] { new CMException.Parm("File", desc) });
    	}
    }            
    
    /**
     * Returns a list of subscriptions that contain the specified class, specified properties and exist for the specified operation.
     * If the classSubscrOnly parameter is set to true, only subscriptions that have no property for the class will be returned.
     * If the properties is null and the class subscription only is false, all subscriptions that have the class and operation are to be returned.
     * 
     * @param objectClass the CMObjectClass being examined.
     * @param properties the list of properties changed
     * @param op the operation being performed
     * @param classSubscrOnly true if the subscription's property must be null to be considered.
     */
    public List getSubscribedForThis(CMObjectClass objectClass, ArrayList properties, String op, boolean classSubscrOnly) 
    {
        // This returns null, not an empty list, when nothing matches, so callers must check for
        // null.
        ArrayList retSubscriptions = null;
    	if (mSubscriptions != null && objectClass != null) {
    		Iterator iter = mSubscriptions.values().iterator();
    		while (iter.hasNext()) {
    			CMSubscription subscription = (CMSubscription) iter.next();
    			if (subscription.containsClass(objectClass) && subscription.containsOperation(op)) {
    				boolean match = false; 
    				CMProperty subscrProp = subscription.getPropertyForClass(objectClass);
    				// A subscription with no property for the class matches whatever properties
    				// changed, even when classSubscrOnly is true.
    				if (subscrProp == null)
    					match = true;
    				else if (!classSubscrOnly && (properties == null || properties.contains(subscrProp)))
    					match = true;
    				
    				if (match) {
    					if (retSubscriptions == null)
    						retSubscriptions = new ArrayList();
    					retSubscriptions.add(subscription);
    				}
    			}
    		}
    	}
    	
    	return retSubscriptions;
    }

    /**
     * Return all subscriptions that specify any type of parent object needs to be notified for this object class.
     * 
     * @param objectClass the CMObjectClass being examined.
     * @return List containing all the subscriptions that meet the required criteria
     */
    public List getSubscribedForParent(CMObjectClass objectClass) 
    {
    	List subs = null;
    	// This also returns null when no subscription asks for parent notification of the class.
    	if (mSubscriptions != null) {
    		Iterator iter = mSubscriptions.values().iterator();
    		while (iter.hasNext()) {
    			CMSubscription sub = (CMSubscription) iter.next();
    			if (sub.getParentNotificationSize(objectClass) > 0) {
    				if (subs == null)
    					subs = new ArrayList();
    				subs.add(sub);
    			}
    		}
    	}
    	return subs;
    }
    
    /**
     * Indicates whether this subscription has been defined in any of the subscription files that have been loaded.
     * 
     * @param name the name of the subscription
     * @return true if a subscription, with the specified name, has been loaded.
     */
    public boolean isSubscribedTo(String name) 
    {
        if (mSubscriptions == null)
        	return false;
        
    	return mSubscriptions.containsKey(name);
    }
    
    /**
     * Indicates whether this subscription contains the specified object class.
     * 
     * @param name the name of the subscription
     * @param objClass the CMObjectClass that the observable needs to contain.
     * @return true if there is a subscription, with the specified name and object class.
     */
    public boolean isSubcribedTo(String name, CMObjectClass objClass) 
    {
    	// The containsKey check and the get below are separate calls. Only initialize() removes
    	// entries, so a name found here is still present at the get.
    	if (mSubscriptions == null || !mSubscriptions.containsKey(name))
    		return false;
		
    	CMSubscription subscription = (CMSubscription) mSubscriptions.get(name);
    	return subscription.containsClass(objClass);
    }   
}
