/*
 * Upgrades a WSRP portlet binding for the nav and utility portlet services so that it routes
 * through the dashboardportlets fragment handle. upgrade reads the binding property and parses it
 * with dom4j. When the WSRPBaseService port's address ends with one of the two service paths,
 * addCPSPortletAddress and addFragmentRouting edit that same document in place. The edited XML is
 * then wrapped as encoded text in a new binding element and returned as the upgraded data.
 * initialize and terminate keep no state, so each upgrade call is independent.
 */
package com.norbevia.cm.plugin.cps.upgrade.bering;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class UpgradeWSRPPortletToFragment implements CMUpgradePlugin
{
	public void initialize(CMPluginDescriptor cpdPluginDescriptor,
			ICCLConfiguration cfgCCLConfig) throws Exception 
	{
	}

	/**
	 * The outcome has three cases. A matched address with a rewritten binding gives UPGRADED plus
	 * the new binding. Any Throwable gives NOT_UPGRADED. Anything else gives NOT_REQUIRED,
	 * including a missing binding, service or port, or an address that does not match. The next
	 * action is CONTINUE in every case, and a null input returns null.
	 */
	public CMUpgradeResult upgrade(CMUpgradeData cudUpgradeData) throws Exception 
	{
		if(cudUpgradeData == null)
		{
			return null;
		}
		
		boolean upgraded = false;
		String errorMessage = null;
		Map<String,String> upgradedData = null;

		try{
			String bindingXML = getPropertyValue(cudUpgradeData, "binding");
			if(bindingXML != null)
			{
				Document bindingDoc = DocumentHelper.parseText(bindingXML);
				Element bindingElement = bindingDoc.getRootElement();
				// The local-name() tests ignore namespace prefixes, so the service and port match
				// whatever namespace the binding uses.
				Element wsrpService = (Element) bindingElement.selectSingleNode("*[local-name()='service']");
				if(wsrpService != null)
				{
					Element wsrpBaseServicePort = (Element) wsrpService.selectSingleNode("*[local-name()='port' and @name='WSRPBaseService']");
					if(wsrpBaseServicePort != null)
					{
						// valueOf yields an empty string when there is no address or location,
						// which fails both endsWith tests below and ends as NOT_REQUIRED.
						String wsrpAddress = wsrpBaseServicePort.valueOf("*[local-name()='address']/@location");
						// Example: a location ending in …/wsrp/cps4/portlets/nav gets
						// portletAddress handle viewer and segments viewer, navigator and search.
						// One ending in …/portlets/utility gets handle htmlsource and segments
						// htmlsource, html, bookmarks, image and rss.
						if(wsrpAddress.endsWith("wsrp/cps4/portlets/nav") || wsrpAddress.endsWith("wsrp/cps4/portlets/utility"))
						{
							addCPSPortletAddress(wsrpBaseServicePort, wsrpAddress);
							addFragmentRouting(wsrpService, wsrpAddress);

							Element fragmentBinding = DocumentHelper.createElement("binding");
							fragmentBinding.addAttribute(new QName("type", XSI_NAMESPACE), "cm:xmlEncodedXMLProp");
							Element fragmentBindingValue = fragmentBinding.addElement("value");
							fragmentBindingValue.addAttribute(new QName("type", XSI_NAMESPACE), "cm:xmlEncodedXML");
							// addText stores the serialized, already edited binding as escaped
							// text inside value rather than as nested elements, which matches the
							// cm:xmlEncodedXML type.
							fragmentBindingValue.addText(bindingElement.asXML());

							upgradedData = new HashMap<String,String>();
							upgradedData.put("binding", fragmentBinding.asXML());
							upgraded = true;
						}
					}
				}
			}
		}catch(Throwable t){
			// Falls back to toString when the Throwable has no message, so errorMessage is
			// non-null and the status becomes NOT_UPGRADED.
			errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
		}
		
		CMUpgradeResult upgradeResult = new CMUpgradeResult();
		if(upgraded){
			upgradeResult.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
			upgradeResult.setData(upgradedData);
		}else if(errorMessage != null){
			upgradeResult.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}else{
			upgradeResult.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
		}
		upgradeResult.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		
		return upgradeResult;
	}

	public void terminate() throws Exception 
	{
	}

	/**
	 * Builds one r:segment named dashboardportlets whose child segments map each handle to a set
	 * path. For an address matching neither suffix, the parent is still added with no children.
	 */
	private void addFragmentRouting(Element wsrpService, String wsrpAddress) 
	{
		//remove existing segment elements
		QName segmentQName = new QName("segment", CPS_ROUTING_NAMESPACE);
		// Existing r:segment children are removed first so that routing trees do not stack up in
		// the service.
		List list = wsrpService.elements(segmentQName);
		if(list != null)
		{
			Iterator i = list.iterator();
			while(i.hasNext())
			{
				wsrpService.remove((Element)i.next());
			}
		}

		Element routing = DocumentHelper.createElement(segmentQName);
		routing.addAttribute("name", "dashboardportlets");
		
		if(wsrpAddress.endsWith("wsrp/cps4/portlets/nav"))
		{
			Element subSegment = routing.addElement(segmentQName);
			subSegment.addAttribute("name", "viewer");
			subSegment.addAttribute("set", "/fragmentproducer/utilities/universal-viewer$path");
			
			subSegment = routing.addElement(segmentQName);
			subSegment.addAttribute("name", "navigator");
			subSegment.addAttribute("set", "/wsrp/$segment[1]");

			subSegment = routing.addElement(segmentQName);
			subSegment.addAttribute("name", "search");
			subSegment.addAttribute("set", "/wsrp/$segment[1]");
		} else if(wsrpAddress.endsWith("wsrp/cps4/portlets/utility")) {
			Element subSegment = routing.addElement(segmentQName);
			subSegment.addAttribute("name", "htmlsource");
			subSegment.addAttribute("set", "/fragmentproducer/utilities/htmlviewer$path");
			
			subSegment = routing.addElement(segmentQName);
			subSegment.addAttribute("name", "html");
			subSegment.addAttribute("set", "/wsrp/$segment[1]");

			subSegment = routing.addElement(segmentQName);
			subSegment.addAttribute("name", "bookmarks");
			subSegment.addAttribute("set", "/wsrp/$segment[1]");

			subSegment = routing.addElement(segmentQName);
			subSegment.addAttribute("name", "image");
			subSegment.addAttribute("set", "/wsrp/$segment[1]");

			subSegment = routing.addElement(segmentQName);
			subSegment.addAttribute("name", "rss");
			subSegment.addAttribute("set", "/wsrp/$segment[1]");
		}
		
		List content = wsrpService.content();
		// Index 0 puts the new routing segment ahead of the service's other children, including
		// its ports.
		content.add(0, routing);
		wsrpService.setContent(content);
	}

	/**
	 * Replaces any cpsext:portletAddress children of the port with one that points at the
	 * dashboardportlets handle location. Its handle is chosen by the address suffix.
	 */
	private void addCPSPortletAddress(Element wsrpBaseServicePort, String wsrpAddress) 
	{
		//remove existing portletAddress elements
		QName portletAddressQName = new QName("portletAddress", CPS_WSDL_EXT_NAMESPACE);
		List list = wsrpBaseServicePort.elements(portletAddressQName);
		if(list != null)
		{
			Iterator i = list.iterator();
			while(i.hasNext())
			{
				wsrpBaseServicePort.remove((Element)i.next());
			}
		}
		
		Element portletAddress = wsrpBaseServicePort.addElement(portletAddressQName);
		portletAddress.addAttribute("location", "bus://wsrp/fragments/markup/handle/dashboardportlets");
		if(wsrpAddress.endsWith("wsrp/cps4/portlets/nav"))
		{
			portletAddress.addAttribute("handle", "viewer");
		} else if(wsrpAddress.endsWith("wsrp/cps4/portlets/utility")) {
			portletAddress.addAttribute("handle", "htmlsource");
		}
	}

	/**
	 * The stored property is an XML fragment whose root holds a child named propName. Returns the
	 * text of that child's optional value element, or null when the property is null, empty or has
	 * no value element.
	 */
	private String getPropertyValue(CMUpgradeData upgradeData,String propName) throws Exception
	{
		String propXML = (String) upgradeData.getPropertyValue(propName);
		
		if(propXML != null && propXML.length() > 0)
		{
			// extract the value element
			XMLDocParser parser = new XMLDocParser();
			XMLElement propEl;
			propEl =  parser.readXMLFragment( propXML).getRootXMLElement().getChildWithName(propName);
			XMLElement propValueEl = propEl.getOptionalChildWithName("value");
			if(propValueEl != null)
			{
				return propValueEl.value_;
			}
		}
		return null;
	}

	private static final Namespace CPS_ROUTING_NAMESPACE = 
		new Namespace("r",  "http://developer.norbevia.com/schemas/fragments/routing/1/");
	private static final Namespace CPS_WSDL_EXT_NAMESPACE = 
		new Namespace("cpsext", "http://developer.norbevia.com/schemas/cps/wsdl/extensions/1/");
	private static final Namespace XSI_NAMESPACE = 
		DocumentHelper.createNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
}
