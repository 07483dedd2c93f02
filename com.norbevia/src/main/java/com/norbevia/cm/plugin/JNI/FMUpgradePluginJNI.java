/*
 * Upgrade plugin that loads a native library once per class and runs each upgrade in two steps.
 * First, upgrade writes an XML list of option names into the caller's data map under
 * "FMUpgrade_Options" and passes the map to native code. Then upgradePackage queries the package's
 * userInterfaces, adds the studios mapped to each selected option, and writes the merged list back
 * through ContentManager. Failures from the package step, a missing searchPath, and any
 * UPGRADE_ERROR entry left in the map by native code all become error-severity messages on the
 * result. The options key is removed again before the result is returned.
 */
package com.norbevia.cm.plugin.JNI;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class FMUpgradePluginJNI implements CMUpgradePlugin
{
	/**
	 * Static, so the library load and native initialize happen once for all instances. It stays
	 * false if the descriptor has no library name or native initialize fails.
	 */
	private static boolean bLibraryLoaded_ = false;
	/**
	 * Map key through which native code can report an error; upgrade turns its value into a
	 * message and removes the key.
	 */
	public static final String UPGRADE_ERROR_IN_JNI = "UPGRADE_ERROR";
	
	/**
	 * Maps each option name to the studios it adds; the static block maps "isPowercube" to a list
	 * holding "powerPlayStudio".
	 */
	private static final Map<String,List<String>> optionsMap = new HashMap<String,List<String>>();
	private static List<String> supportedStudios = new ArrayList<String>();
	private static final String ROOT_OPTIONS = "upgradeOptions";
	static
	{
		supportedStudios.add("powerPlayStudio");
		optionsMap.put("isPowercube", supportedStudios);
	}
	
	
	public native boolean initializeImpl();
	public native boolean terminateImpl();
	/**
	 * Its result is read as two ints: upgrade status at index 0 and next action at index 1.
	 */
	public native		 int[] upgradeDataImpl(Map<String,String> data);

	public void initialize( CMPluginDescriptor desc, ICCLConfiguration config) throws Exception
	{
		//can get props frm descriptor
		if (!bLibraryLoaded_  && desc != null)
		{
			try
			{
				String libName = desc.getCLibName();
				if (libName != null)
				{
					// An empty name is treated like null: nothing is loaded, so upgrade later
					// returns null.
					if (libName.length() > 0)
					{
						System.loadLibrary(libName);
						if (!this.initializeImpl()) 
						{
							throw new Exception("Failed to initialize in FM Upgrade plugin");
						}
						// Set only after native initialize succeeds, so terminate and upgrade
						// never call into native code when initialization failed.
						bLibraryLoaded_ = true;
					}
				}
			}
			catch (UnsatisfiedLinkError exLink) 
			{
				// Link and security errors reach the caller unchanged.
				throw exLink;
			} 
			catch (SecurityException exLink) 
			{
				throw exLink;
			}
		}
	}

	public void terminate() throws Exception
	{
		// Nothing to terminate if loading never succeeded.
		if (!bLibraryLoaded_)
			return;
		if( ! this.terminateImpl()) 
		{
			throw new Exception ("Failed to terminate in FM Upgrade plugin");
		}
	}
	
	public CMUpgradeResult upgrade( CMUpgradeData data ) throws Exception
	{
		CMUpgradeResult result = null;
		// Returns null rather than an empty result when the library is not loaded, data is null,
		// or data has no map.
		if (!bLibraryLoaded_)
			return null;

		if( data == null )
			return null;
		
		Map<String,String> theData = data.getData();
		if( theData == null )
			return null;
		
		//add the options to the dataMap, so it can be use in the native code
		Object[] options = optionsMap.keySet().toArray();
		// With the static options this gives "<upgradeOptions><isPowercube/></upgradeOptions>".
		String optionsXML = buildOptionsXML(options);
		// Written into the caller's own map so the native call can read it; upgradePackage reads
		// it back from data.getData().
		theData.put("FMUpgrade_Options",optionsXML);

		// The native step runs first, and the package step below still runs whatever the native
		// code reports.
		int[] upgradeResult = this.upgradeDataImpl(theData );
		// Every message this method adds uses error severity.
		int severity = CMUpgradeConstants.SEVERITY_ERROR;
		String errorMessage = null;

		//get the package path and upgrade the package.
		String modelSearchPath = getPropertyValue(data,"searchPath");
		
		String packageSearchPath = null;
		CMException cmEX = null;
		// Without a searchPath property the package step is skipped and a fixed message is
		// reported instead.
		if (modelSearchPath!= null)
		{
			try
			{
				CMStoreXPath modelPath = new CMStoreXPath(modelSearchPath);
				// If this line throws, packageSearchPath is still null when it is passed as the
				// PATH parameter below.
				packageSearchPath = modelPath.getSubpath(modelPath.size() -1);
				upgradePackage(data, packageSearchPath);
			}
			catch(Exception e)
			{
				// Package failures are turned into a message rather than thrown, so the native
				// result is still returned.
				cmEX = new CMException(e, "cmUpgradePackageFailed", 
						new CMException.Parm("studio", "powerPlayStudio"),
						new CMException.Parm("name", "userInterfaces"),
						new CMException.Parm("PATH", packageSearchPath));
			}
			catch(Throwable t)
			{
				// Also covers Errors, which the Exception clause does not catch.
				cmEX = new CMException(t, "cmUpgradePackageFailed", 
						new CMException.Parm("studio", "powerPlayStudio"),
						new CMException.Parm("name", "userInterfaces"),
						new CMException.Parm("PATH", packageSearchPath));
			}
		}
		else
		{
			errorMessage = "Missing searchPath in Plugin Descriptor";
		}
		
		//do this to get the exception message
		if (cmEX != null)
		{
			errorMessage = cmEX.getFullMessage();
		}
			
		// Removed so the options XML is not handed back as upgrade data.
		theData.remove("FMUpgrade_Options");
		
		result = new CMUpgradeResult();
		result.setData( theData );

		//back onto cm whether or not we have an error.
		List<CMUpgradeMessage> errorMsgs = new ArrayList<CMUpgradeMessage>();

		if (errorMessage != null)
		{
			CMUpgradeMessage msg = new CMUpgradeMessage( errorMessage, severity);
			errorMsgs.add(msg);
		}
		
		// The native error follows any package-step message; its key is removed so it does not
		// appear in the returned data.
		if( theData.get(UPGRADE_ERROR_IN_JNI) != null )
		{
			CMUpgradeMessage msg = new CMUpgradeMessage( theData.get(UPGRADE_ERROR_IN_JNI), severity);
			errorMsgs.add(msg);
			theData.remove(UPGRADE_ERROR_IN_JNI);
		}
		
		// setMessages is called only when there is at least one message.
		if (errorMsgs.size() > 0)
		{
			result.setMessages( errorMsgs );
		}

		// A null native result leaves status and next action unset on the result.
		if(upgradeResult != null)
		{
			result.setUpgradeStatus(upgradeResult[0]);
			result.setNextAction(upgradeResult[1]);
		}
		
		return result;
		
	}
	
	/**
	 * Reads the options XML from the data map. When no option is selected it returns without any
	 * request; otherwise it turns a shutdown or SOAP fault into an Exception carrying the fixed
	 * text or the whole fault response.
	 */
	private  void upgradePackage(CMUpgradeData data, String searchPath)throws CMException, Exception
	{
		String errorMessage = null;
		boolean bDoPackageUpgrade = true;
		List<String> userInterfacesToAdd = null;
		Map<String,String> theData = data.getData();
		String optionsXML = theData.get("FMUpgrade_Options");
		userInterfacesToAdd = getUserInterfacesToAdd(optionsXML);
		if (userInterfacesToAdd== null || userInterfacesToAdd.size()<=0)
		{
			bDoPackageUpgrade = false;
		}
	
		if (bDoPackageUpgrade) 
		{
			String query = null;
			String update = null;
			String response = null;
			boolean abortUpgrade = false;
			boolean stopCurUpgrade = false;

			query = buildQuery(searchPath, new String[] {"userInterfaces"});
			
			response = ContentManager.getInstance().ExecuteStaticRequest(query, false, true);
	
			// A null response is treated as CM having shut down; a response containing a SOAP
			// fault means the query failed. Either case skips the update.
			if (response == null) 
			{
				abortUpgrade = true;
				stopCurUpgrade = true;
				errorMessage = "CM has been shutdown. Abort data upgrade!";
			}
			else if (response.indexOf("<SOAP-ENV:Fault") != -1) 
			{
				stopCurUpgrade = true;
				errorMessage  = response;
			}
	
			if (!abortUpgrade && !stopCurUpgrade) 
			{
				// Example: the response lists "powerReportStudio" and "isPowercube" is selected,
				// so the list becomes "powerReportStudio", "powerPlayStudio".
				List<String> userInterfaces = extractUserInterfacesFromResponseXML(response);
				for (int i =0; i < userInterfacesToAdd.size(); i++)
				{
					String userInterface  = userInterfacesToAdd.get(i);
					// Studios are added only for an option whose own name is not already listed
					// among the package's interfaces, and a studio already listed is not added again.
					if (!userInterfaces.contains(userInterface))
					{
						List<String> studiosToAdd = optionsMap.get(userInterface);
						Iterator<String> iter = studiosToAdd.iterator();
						while (iter.hasNext())
						{
							String studioEnum = iter.next();
							if (!userInterfaces.contains(studioEnum))
								userInterfaces.add(studioEnum);
						}
					}
				}
				
				// The whole merged list is written back, even when the loop added nothing.
				update = buildUpdatePackageUserInterfaces(searchPath, userInterfaces);
				response = ContentManager.getInstance().ExecuteStaticRequest(update, false, true);
				if (response == null) 
				{
					abortUpgrade = true;
					errorMessage = "CM has been shutdown. Abort data upgrade!";
				}
				else if (response.indexOf("<SOAP-ENV:Fault") != -1)
				{
					errorMessage  = response;
				}
			}
		}
		
		if (errorMessage != null)
		{
			throw new Exception(errorMessage);
		}
	}

	/**
	 * Builds a cm:query for a single search path; the arrayType count equals properties.length.
	 * Property names are appended without escaping.
	 */
	private  String buildQuery(String searchPath,  String[] properties) 
	{
		StringBuffer gather = new StringBuffer(  );

		gather.append("<cm:query xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
		"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
		"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
		"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");
		// searchPath is appended with XML escaping.
		gather.append("\t<search xsi:type=\"xsd:string\">").append(XMLUtils.escape(searchPath)).append("</search>\n");
		gather.append("\t<properties xsi:type=\"SOAP-ENC:Array\" " +
		"SOAP-ENC:arrayType=\"cm:propEnum[").append(properties.length).append("]\">\n");

		for (int i = 0; i < properties.length; i++) 
		{
			gather.append("\t\t<item xsi:type=\"cm:propEnum\">").append(properties[i]).append("</item>\n");
		}

		gather.append("\t</properties>\n");
		gather.append("</cm:query>");
		return gather.toString();
		}

	/**
	 * Builds a cm:update for one package that sets its userInterfaces to exactly the given list.
	 * The items are not escaped.
	 */
	private String buildUpdatePackageUserInterfaces(String searchPath,  List<String> userInterfaces) 
	{
		StringBuffer gather = new StringBuffer();

		gather.append("<cm:update " +
				"xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
				"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");
		gather.append("\t<objects xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:baseClass[1]\">\n");
		
		gather.append("\t\t<item xsi:type=\"cm:package\">\n");
		gather.append("\t\t\t<searchPath xsi:type=\"cm:stringProp\">\n");
		gather.append("\t\t\t\t<value xsi:type=\"xsi:string\">").append(XMLUtils.escape(searchPath)).append("</value>\n");
		gather.append("\t\t\t</searchPath>\n");
		gather.append("\t\t\t<userInterfaces xsi:type=\"cm:uiComponentEnumArrayProp\">\n");
		gather.append("\t\t\t\t<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:uiComponentEnum[").append(userInterfaces.size()).append("]\">\n");

		for (int i = 0; i < userInterfaces.size(); i++)
		{
			gather.append("\t\t\t\t\t<item xsi:type=\"cm:uiComponentEnum\">").append(userInterfaces.get(i)).append("</item>\n");
		}

		gather.append("\t\t\t\t</value>\n");
		gather.append("\t\t\t</userInterfaces>\n");
		gather.append("\t\t</item>\n");

		gather.append("\t</objects>\n");
		gather.append("</cm:update>");
		return gather.toString();
	}
	
	/**
	 * The property value is an XML fragment whose root has a child named propName. The text of
	 * that child's optional "value" element is returned, or null when either is absent.
	 */
	private String getPropertyValue(CMUpgradeData upgradeData, String propName)throws Exception
	{
		String propXML = (String)upgradeData.getPropertyValue(propName);
		if (propXML != null)
		{
			XMLDocParser parser = new XMLDocParser();
			XMLElement propEl = parser.readXMLFragment(propXML).getRootXMLElement().getChildWithName(propName);
			XMLElement propValueEl = propEl.getOptionalChildWithName("value");
			if (propValueEl != null)
			{
				return propValueEl.value_;
			}
		}
		return null;
	}


	
 /*
  * This is the xml response that below to the extract method.  Everything else has been removed from the xml
  * doc.  The value we are interested in is the userIterface values.

  <queryResult>
		<item>
        <userInterfaces>
            <value>
                <item>powerReportStudio</item>
                <item>powerPlayStudio</item>
            </value>
        </userInterfaces>
      </item>
  </queryResult>
 */	
	private List<String> extractUserInterfacesFromResponseXML(String response) throws Exception
	{
		// Follows the first element of each name from the root through Body, queryResponse,
		// queryResult, item, userInterfaces and value.
		List<String> toReturn = new ArrayList<String>();
		Document document;
		SAXReader reader = new SAXReader();
		// the response is a SOAP message, which never carries a DTD
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		try
		{
			document = reader.read(new StringReader(response));
		}
		catch(DocumentException e)
		{
			throw new Exception ( "Response is not valid XML");
		}
		
		try
		{
			Element soapBodyEle = document.getRootElement().element("Body");
		    Element queryResponseEle = soapBodyEle.element("queryResponse");
		    Element queryResultEle = queryResponseEle.element("queryResult");
		    Element queryResultItemEle = queryResultEle.element("item");
		    Element userInterfacesEle =  queryResultItemEle.element("userInterfaces");
		    Element valueEle = userInterfacesEle.element("value");
		    
		    // A missing value element gives an empty list. A missing element higher up causes a
		    // NullPointerException, which becomes "Unable to parse XML".
		    if (valueEle == null)
		    {
		    	return toReturn;
		    }
		    
		    List userIterfaceItems = valueEle.elements("item");
	
		    for (int i =0; i <userIterfaceItems.size(); i++)
			{
				Node node = (Node)userIterfaceItems.get(i);
				// Trimmed so that surrounding whitespace does not defeat the contains checks in
				// upgradePackage.
				toReturn.add(node.getText().trim());
			}
		}
		catch (NullPointerException e)
		{
			throw new Exception ( "Unable to parse XML");
		}
		
		return toReturn;
	}
	/**
	 * Each option name becomes an empty, unescaped element inside the ROOT_OPTIONS root.
	 */
	private String buildOptionsXML(Object[] options)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<");
		buf.append(ROOT_OPTIONS);
		buf.append(">");
		for (int i = 0; i< options.length;i++)
		{
			buf.append("<");
			buf.append((String)options[i]);
			buf.append("/>");
		}
		buf.append("</");
		buf.append(ROOT_OPTIONS);
		buf.append(">");
		
		return buf.toString();
	}
	
	/**
	 * Returns each known option present under the root whose value CMXMLUtils.isBooleanAttrTrue
	 * accepts; a parse failure becomes a CMException.
	 */
	private List<String> getUserInterfacesToAdd(String optionsXML) throws CMException
	{
		List<String> ret = new ArrayList<String>();
		XMLDocParser parser = new XMLDocParser();
		XMLDoc xmlDoc = null;
		try
		{
			xmlDoc = parser.readXML(optionsXML);
		}
		catch(Exception ex)
		{
			throw new CMException(ex,"cmFailedToParseXMLString",
					new CMException.Parm("String", optionsXML));
		}
		
		XMLElement rootEl = null;
		if( xmlDoc != null && xmlDoc.baseElement_ != null )
			rootEl = xmlDoc.getRootXMLElement();

		if (rootEl != null)
		{
			// Iterates over the known option keys rather than the XML children, so names missing
			// from optionsMap are never returned; order follows the HashMap.
			String[] optionsArray = optionsMap.keySet().toArray(new String[0]);
			for (int i =0; i < optionsArray.length; i++)
			{
				XMLElement option = rootEl.getChildWithName(optionsArray[i]);
				if (option != null)
				{
					String value = option.value_;
					if (CMXMLUtils.isBooleanAttrTrue(value))
					{
						ret.add(optionsArray[i]);
					}
				}
			}
		}
		return ret;
	}
}
