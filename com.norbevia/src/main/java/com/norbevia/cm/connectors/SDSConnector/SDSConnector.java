/*
 * Keeps a schedule service called SDS in step with the schedule objects in the content store,
 * using SOAP messages. A single lazily built instance reads the dispatcher URL and opens a shared
 * connection pool. It then registers itself as a store observer for schedules. Each notification
 * is handed to a background replication thread, which is started on demand and woken up. The add,
 * update, delete and synchronize methods build their SOAP bodies as strings, send them over a
 * pooled connection and parse the response. The URL, pool, thread and list of replicated
 * properties are static, so getConnector must have built the instance before any send method runs.
 */
package com.norbevia.cm.connectors.SDSConnector;

import com.norbevia.cm.connectors.BusConnectionPool;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotification;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotificationObserver;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotificationObservers;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class SDSConnector implements CMDbStoreNotificationObserver
{
	/**
	 * The last namespace value is left without its closing quote on purpose. Every request builder
	 * appends "\">" right after this string, which closes both that attribute and the start tag.
	 */
	private static final String DEFAULT_NAMESPACES = " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
    "xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:ems1=\"http://developer.norbevia.com/schemas/eventManagementService/1";

	// Explicitly turn it off if we determine that we cannot create a connection
	private static boolean bEnabled_ = true;  
	/**
	 * Built once by getConnector. It stays null while the connector is disabled.
	 */
	private static SDSConnector theConnection_;
 	/**
 	 * Assigned only by the constructor. Every send method reads its path, so these methods rely on
 	 * the constructor having succeeded.
 	 */
 	private static URL url_;
    
	private static BusConnectionPool busConnectionPool_;
    
	/**
	 * replicatorTerminated resets this to null, and the next runReplicator call then starts a
	 * fresh thread. currentRequestIsFromSDS also compares it with the current thread.
	 */
	protected static ScheduleReplicationThread replicationThread_;
    /**
     * Grows by appending in setReplicateProps. getReplicateProps may add the version property to
     * the end.
     */
    private static CMProperty[] replicateProps_;
    
    //	Special optimization for scheduleReplicationStatus and version properties
	protected static int idxReplicationStatusProp_ = -1;
    /**
     * Holds a position in replicateProps_, or -1 when no property with that name has been found
     * yet.
     */
    protected static int idxVersionProp_ = -1;

	// object classes this observer is notified about
    private List<CMObjectClass> objectClasses_;

	/**
	 * Returns early when the connector is disabled, leaving url_, the pool and observer
	 * registration untouched. A malformed dispatcher URL turns the connector off until
	 * enableConnector is called, then throws.
	 */
	private SDSConnector() throws CMException
	{
		if (!isEnabled())
			return;
		IConfiguration config = ConfigurationFactory.getConfig();
		try {
			String url = config.getNorbeviaProp("internalDispatcher");
			try {
				url_ = new URL(url);
			} catch (MalformedURLException e) {
				disableConnector();
				throw new CMException(e, "cmErrDispatcherURL");
			}
            // The pool is built from the URL's host, port and path. java.net.URL returns -1 as the
            // port when the URL names none.
            busConnectionPool_ = new BusConnectionPool(url_.getHost(), url_.getPort(), url_.getPath(), config
                    .isInternalSSL(), 2, 100, AdvancedSettings.SCHEDULEREPLICATIONNOTIFICATIONTIMEOUT);
		}
		catch (CMConfigurationException ex) {
			throw new CMException(ex, "cmUnexpectedError");
		}
            
		// Registration comes last, so notifications only arrive once the URL and pool are in
		// place, and never when the constructor throws.
		CMDbStoreNotificationObservers.addObserver(this);
	}
    
    /**
     * Requires all three: the local flag, the SCHEDULEREPLICATIONENABLED setting, and
     * ContentManager.startedSelf_ being false.
     */
    public static boolean isEnabled() {return bEnabled_ && AdvancedSettings.SCHEDULEREPLICATIONENABLED && !ContentManager.startedSelf_;};
	public static void disableConnector() {bEnabled_ = false;};
	public static void enableConnector() {bEnabled_ = true;};
	/**
	 * Stops the replication thread before the pool. Either step is skipped when that part was
	 * never created.
	 */
	public static synchronized void terminate() throws IOException
	{
        if (replicationThread_ != null)
            replicationThread_.terminateReplication();
        if (busConnectionPool_ != null)
            busConnectionPool_.terminate();
	}

	// true if the current request comes from SDS or runs on the replication thread
    public static boolean currentRequestIsFromSDS()
    {
        String service = CMExecutionContext.get().getServiceId();
        // A request counts as coming from SDS when its service id is exactly "SDS", or when it
        // runs on the replication thread itself (compared by reference).
        return (service != null && service.equals("SDS")) || (replicationThread_ != null && (replicationThread_ == Thread.currentThread()));
    }
    
	/**
	 * Callers must handle a null result, which means the connector is disabled and was never
	 * built.
	 */
	public static SDSConnector getConnector() throws CMException
	{
		if (theConnection_ == null) {
			if (!isEnabled())
                return null;
			theConnection_ = new SDSConnector();
		}

		return theConnection_;
	}

	public void notify(List<CMDbStoreNotification> notifications)
	{
		// Changes made by SDS or by the replication thread are not queued again, so they are not
		// sent back to SDS. The replicator is still woken up in every case.
		if (replicationThread_ != null && !currentRequestIsFromSDS())
			replicationThread_.addNotifications(notifications);

		runReplicator();
	}

    public List<CMObjectClass> getObjectClasses() {
        // Built on first use with only the SCHEDULE class, so this observer only follows schedule
        // objects.
        if (objectClasses_ == null)
        {
            objectClasses_ = new ArrayList<CMObjectClass>();
            objectClasses_.add(CMObjectClass.SCHEDULE);
        }
        return objectClasses_;
    }
    
    /**
     * New properties go after the existing ones, so earlier positions stay valid. For example, 3
     * existing plus 2 new gives an array of length 5, with the new ones at 3 and 4.
     */
    public static void setReplicateProps(CMProperty[] newArray) {
        if (replicateProps_ == null) {
            replicateProps_ = newArray;
        }
        else {
            CMProperty[] newArray2 = new CMProperty[replicateProps_.length + newArray.length];
            System.arraycopy(replicateProps_, 0, newArray2, 0, replicateProps_.length);
            System.arraycopy(newArray, 0, newArray2, replicateProps_.length, newArray.length);
            replicateProps_ = newArray2;
        }
        
        // Find the index of some of the special attributes
        if (idxReplicationStatusProp_ == -1) {
            // The scan runs only while the index is still -1, so once found the position is kept
            // through later appends.
            for (int i = 0; i < replicateProps_.length; i++) {
                if (replicateProps_[i].getName().equals("_scheduleReplicationStatus")) {
                    idxReplicationStatusProp_ = i;
                    break;
                }
            }
        }
        if (idxVersionProp_ == -1) {
            for (int i = 0; i < replicateProps_.length; i++) {
                if (replicateProps_[i].getName().equals("version")) {
                    idxVersionProp_ = i;
                    break;
                }
            }
        }
    }
    
    // Make sure 'version' is included
    public static CMProperty[] getReplicateProps() {
        // If no "version" property was registered, CMProperty.VERSION is appended and its index
        // recorded. For example, a length-4 array becomes length 5 with idxVersionProp_ = 4, so
        // later calls skip this step.
        if (idxVersionProp_ == -1) {
            idxVersionProp_ = replicateProps_.length;
            CMProperty[] newArray2 = new CMProperty[replicateProps_.length + 1];
            System.arraycopy(replicateProps_, 0, newArray2, 0, replicateProps_.length);
            replicateProps_ = newArray2;
            replicateProps_[idxVersionProp_] = CMProperty.VERSION; 
        }
        return replicateProps_;
    }


    // Return just what SDS wants: a String or an Integer
    protected static Object getSDSDefaultValue(CMProperty sdsProp) {

        // Booleans default to the string "false"
        if (sdsProp.getType() == CMPropertyTypes.XML_BOOLEAN)
            return new String("false");
        
        // The type checks run before the name check. A property named "type" with a boolean type
        // therefore returns "false", not "monthlyAbsolute".
        if (sdsProp.getType() == CMPropertyTypes.XML_INTEGER || sdsProp.getType() == CMPropertyTypes.XML_INT || sdsProp.getType() == CMPropertyTypes.XML_POSITIVEINTEGER)
            return new Integer(1);
        
        // Special handling of the 'type' attribute for Schedule class
        if (sdsProp.getName().equals("type"))
            return new String("monthlyAbsolute");
        // Any property that is not boolean, integer-typed or named "type" gets no default.
        return null;
    }

	/**
	 * Returns null when disabled; otherwise returns the list produced by the response parser. Each
	 * schedule string is wrapped in an item element, and the whole body then goes through
	 * massageRunOptions before it is sent.
	 */
	public List<String> addNotify(List<String> adds) throws CMException, SDSResponseException
	{
		if (!isEnabled())
			return null;

        SDSAddPostMethod post = new SDSAddPostMethod();
        post.addRequestHeaders(url_.getPath());

		StringBuilder sb = new StringBuilder(3000);
        
		sb.append("<ems1:");
		sb.append("addSchedules");
		sb.append(DEFAULT_NAMESPACES);
		// Closes the open namespace value from DEFAULT_NAMESPACES and the start tag.
		sb.append("\">");

		sb.append("<search xsi:type=\"xsd:string\" xsi:nil=\"true\"/>");

		sb.append("<objects SOAP-ENC:arrayType=\"bus:schedule[]\" xsi:type=\"SOAP-ENC:Array\">");
        
        for (String schedule : adds) {
			sb.append("<item xsi:type=\"bus:schedule\">");
            // Schedule strings are inserted without escaping, so each must already be a
            // well-formed XML fragment. massageRunOptions parses the whole body and throws
            // cmErrParse otherwise.
            sb.append(schedule);
			sb.append("</item>");
		}
        sb.append("</objects>");

        sb.append("<options xsi:nil=\"true\"/>");
        
		sb.append("</ems1:");
		sb.append("addSchedules");
		sb.append(">");
        
        // The name passed here tells massageRunOptions to look for the "objects" element.
        String message = massageRunOptions(sb.toString(), "addSchedules");

        post.setBody(message);
        post.prepareRequest();

        List<String> addResult = null;
        BusConnectionPool.BusConnection connection = null;
        try {
            connection = busConnectionPool_.get();
            connection.execute(post);
            addResult = post.processResponse();
        }
        catch (IOException e) {
            // I/O failures while getting a connection, executing or reading the response become an
            // SDSResponseException naming SDS as the connector.
            throw new SDSResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "SDS"), true, null);
        }
        finally {
            // A connection is released only when the pool actually handed one out. The post is
            // passed along with it.
            if (connection != null)
                connection.release(post);
        }

        return addResult;        
    }

	/**
	 * Returns false only when disabled, and true once the response has been processed. Task IDs
	 * are inserted unescaped, and this body skips massageRunOptions because it carries no
	 * schedules.
	 */
	public boolean deleteNotify(List<String> taskIDs) throws CMException, SDSResponseException
	{
		if (!isEnabled())
			return false;

		SDSDeletePostMethod post = new SDSDeletePostMethod();
		post.addRequestHeaders(url_.getPath());
        
        StringBuilder sb = new StringBuilder(2000);
        
		sb.append("<ems1:");
		sb.append("deleteSchedules");
		sb.append(DEFAULT_NAMESPACES);
		sb.append("\">");

		sb.append("<");
		sb.append("taskIDs");
		sb.append(" xsitype");
		sb.append("=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[]");
		// The taskIDs element declares the SOAP-ENC and xsi prefixes again on itself.
		sb.append("\" xmlns:SOAP-ENC=\"");
		sb.append("http://schemas.xmlsoap.org/soap/encoding/");
		sb.append("\" xmlns:xsi=\"");
		sb.append("http://www.w3.org/2001/XMLSchema-instance");
		sb.append("\"> ");
		
		for (String taskID : taskIDs) {
			sb.append("<item xsi:type=\"xsd:string" + "\">");
            sb.append(taskID);
			sb.append("</item>");
		}

		sb.append("</");
		sb.append("taskIDs");
		sb.append(">");
		sb.append("</ems1:");
		sb.append("deleteSchedules");
		sb.append(">");

		post.setBody(sb.toString());

		post.prepareRequest();
        
		BusConnectionPool.BusConnection connection = null;
		try {
            connection = busConnectionPool_.get();
			connection.execute(post);
			post.processResponse();
		}
		catch (IOException e) {
			throw new SDSResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "SDS"), true, null);
		}
        finally {
            if (connection != null)
                connection.release(post);
        }

		return true;
	}

	/**
	 * Returns false only when disabled, and true once the response has been processed.
	 */
	public boolean updateNotify(List<String> updates) throws CMException, SDSResponseException
	{
		if (!isEnabled())
			return false;
        
		SDSUpdatePostMethod post = new SDSUpdatePostMethod();
        post.addRequestHeaders(url_.getPath());

        StringBuilder sb = new StringBuilder(3000);
        
		sb.append("<ems1:");
		sb.append("updateSchedules");
		sb.append(DEFAULT_NAMESPACES);
		sb.append("\">");
        
		sb.append("<updates SOAP-ENC:arrayType=\"bus:schedule[]\" xsi:type=\"SOAP-ENC:Array\">");
		for (String schedule : updates) {
			sb.append("<item xsi:type=\"bus:schedule\">");
            sb.append(schedule);
			sb.append("</item>");
		}

		sb.append("</updates></ems1:");
		sb.append("updateSchedules");
		sb.append(">");
        
        // Any type name other than "addSchedules" makes massageRunOptions read the "updates"
        // element built above.
        String message = massageRunOptions(sb.toString(), "updateSchedules");

        post.setBody(message);
        post.prepareRequest();

        BusConnectionPool.BusConnection connection = null;
        try {
            connection = busConnectionPool_.get();
            connection.execute(post);
            post.processResponse();
        }
        catch (IOException e) {
            throw new SDSResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "SDS"), true, null);
        }
        finally {
            if (connection != null)
                connection.release(post);
        }
        
		return true;
	}

	// Sends the known task IDs and versions to SDS for synchronization
	public XMLElement synchronizeSchedulesNotify(Collection<SynchronizationEntry> scheduleData) throws CMException, SDSResponseException
	{
		// Returns null when disabled, otherwise the root element of the parsed reply. Each entry
		// becomes an item holding its taskID and version, both appended as plain text.
		if (!isEnabled())
			return null;

		SDSSynchronizeSchedulesPostMethod post = new SDSSynchronizeSchedulesPostMethod();
		post.addRequestHeaders(url_.getPath());

        StringBuilder sb = new StringBuilder(3000);
        
		sb.append("<ems1:");
		sb.append("synchronizeSchedules");
		sb.append(DEFAULT_NAMESPACES);
		sb.append("\">");

		sb.append("<");
		sb.append("scheduleData");
		sb.append(" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:scheduleSynchronizationInput[]\">");

		for (SynchronizationEntry entry : scheduleData) {
			sb.append("<item xsi:type=\"bus:scheduleSynchronizationInput" + "\">");
            sb.append("<taskID xsi:type=\"xsd:string\">");
            sb.append(entry.taskID);
            sb.append("</taskID>");
            sb.append("<version xsi:type=\"xsd:integer\">");
            sb.append(entry.version);
            sb.append("</version>");
			sb.append("</item>");
		}

		sb.append("</");
		sb.append("scheduleData");
		sb.append(">");
		sb.append("</ems1:");
		sb.append("synchronizeSchedules");
		sb.append(">");

        post.setBody(sb.toString());
        post.prepareRequest();

		XMLElement synchronizeSchedulesResult = null;
		BusConnectionPool.BusConnection connection = null;
		try {
			connection = busConnectionPool_.get();
			connection.execute(post);
			synchronizeSchedulesResult = post.processResponse();
		}
		catch (IOException e) {
			throw new SDSResponseException(e, "cmConnectorIOError", new CMException.Parm("connector", "SDS"), true, null);
		}
		finally {
			if (connection != null)
				connection.release(post);
		}

		return synchronizeSchedulesResult;
	}
    
    /**
     * Synchronized on the instance, like replicatorTerminated, so a thread that has just ended is
     * never reused. A thread is started only if none exists, and is then told to run right away.
     */
    public synchronized void runReplicator() {
        if (!isEnabled())
            return;
        
        if (replicationThread_ == null) {
            replicationThread_ = new ScheduleReplicationThread();
            replicationThread_.start();
        }
        if (replicationThread_ != null)
            replicationThread_.runNow();
    }
    
    protected synchronized void replicatorTerminated() {
        replicationThread_ = null;
    }
    
    /**
     * Parses the request into an element tree and fixes the xsi type namespaces of each schedule's
     * run options. It then serializes the tree again, so the output is a new string rather than
     * the input.
     */
    private String massageRunOptions(String request, String requestType) throws CMException
	{
        XMLElement requestElement = null;

        try {
            XMLDocParser parser = new XMLDocParser();
            XMLDoc requestDoc = parser.readXML(request);
            requestElement = requestDoc.getRootXMLElement();
        }
        catch (CMException e) {
            throw e;
        }
        catch (Exception e) {
            // CMExceptions from the parser pass through unchanged, and any other failure becomes
            // cmErrParse.
            throw new CMException(e, "cmErrParse");
        }

        XMLElement schedules;
        if (requestType.equals("addSchedules"))
            schedules = requestElement.getChildWithName("objects");
        else
            schedules = requestElement.getChildWithName("updates");

        // When the schedule array is empty, the original string comes back untouched.
        if (!schedules.hasChildren())
            return request;
        
		for (XMLElement schedule : schedules.getChildren()) {
			XMLElement options = schedule.getOptionalChildWithName(CMProperty.OPTIONS.getName());
			// A schedule without options gets an empty options element in the bibus namespace.
			if (options == null)
				options = schedule.addChild(CMSOAPConstants.NS_BIBUS, CMProperty.OPTIONS.getName(), null, null);

			XMLElement optionsValue = options.getOptionalChildWithName("value");
			// The continue skips the replaceChild call below for this schedule, although an
			// options element may have been added just above.
			if (optionsValue == null || !optionsValue.hasChildren())
				continue;
            
			ListIterator<XMLElement> optionsIterator = optionsValue.children_.listIterator();
			while (optionsIterator.hasNext()) {
				XMLElement option = optionsIterator.next();
				XMLElement optionName = option.getChildWithName("name");
				XMLElement optionValue = option.getOptionalChildWithName("value");

				// saveAs options set namespaces on objectClass, objectName with its items and
				// values, and parentSearchPath. They also rename the class value "ReportView" to
				// "reportView". The continue then skips the generic value handling below.
				if (optionName.value_.equals("saveAs")) {
					XMLElement objectClass = option.getOptionalChildWithName("objectClass");
					if (objectClass != null) {
                        objectClass.xsiTypeNs_ = CMSOAPConstants.NS_BIBUS;
                        if ("ReportView".equals(objectClass.value_)) {
                            objectClass.value_ = "reportView";
                        }
                    }

					XMLElement objectName = option.getOptionalChildWithName("objectName");
					if (objectName != null) {
                        objectName.xsiTypeNs_ = CMSOAPConstants.NS_BIBUS;
                        if (objectName.hasChildren()){
                            for(XMLElement item : objectName.getChildren()){
                                item.xsiTypeNs_ = CMSOAPConstants.NS_BIBUS;
                                XMLElement value = item.getOptionalChildWithName("value");
                                if (value != null){
                                    value.xsiTypeNs_ = CMSOAPConstants.NS_XMLSCHEMA;
                                }
                            }
                        }
                    }

					XMLElement parentSearchPath = option.getOptionalChildWithName("parentSearchPath");
					if (parentSearchPath != null) {
                        parentSearchPath.xsiTypeNs_ = CMSOAPConstants.NS_XMLSCHEMA;
                    }
					continue;
				}

				// Boolean, int and string values (matched exactly) get the XML schema namespace.
				// Language and string arrays (matched ignoring case) are replaced by their inner
				// value child.
				if (optionValue != null && optionValue.xsiType_ != null) {
					if (optionValue.xsiType_.equals(CMPropertyTypes.XML_BOOLEAN.getName()) || optionValue.xsiType_.equals(CMPropertyTypes.XML_INT.getName())
						|| optionValue.xsiType_.equals(CMPropertyTypes.XML_STRING.getName())) {
                        optionValue.xsiTypeNs_ = CMSOAPConstants.NS_XMLSCHEMA;
					}
					else if (optionValue.xsiType_.equalsIgnoreCase(CMPropertyTypes.BIBUS_LANGUAGEARRAY.getName()) || optionValue.xsiType_.equalsIgnoreCase(CMPropertyTypes.BIBUS_STRINGARRAY.getName())) {
						optionValue = optionValue.getOptionalChildWithName("value");
						option.replaceChild(optionValue);
					}
				}
			}
			schedule.replaceChild(options);
		}

        return requestElement.makeXML(null, true, true);
	}
}
