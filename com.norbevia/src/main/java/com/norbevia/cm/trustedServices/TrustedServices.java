/*
 * Reads trusted service definitions from the metadata document into a static map keyed by service
 * name, which getServiceInfo then serves. Until load has run, or for an unknown name, lookups
 * return null.
 */
package com.norbevia.cm.trustedServices;

import com.norbevia.cm.server.CMException;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrustedServices
{
	/**
	 * Never cleared, so a second load adds to earlier entries, and a service with the same name
	 * replaces the older one.
	 */
	private static HashMap<String, trustedService> services = new HashMap<String, trustedService>();

	public TrustedServices() { }

	public static void load(Document metadataDoc) throws CMException
	{
		Element docElement = metadataDoc.getDocumentElement();
		NodeList groups = docElement.getChildNodes();

		try
		{
			for (int i = 0; i < groups.getLength(); i++)
			{
				Node curNode = groups.item(i);
				if (curNode.getNodeType() == Node.ELEMENT_NODE)
				{
					if (curNode.getNodeName().equals("trustedServices"))
					{
						// Searches at any depth under the trustedServices element, and each
						// service element's grant descendants become that service's permissions.
						NodeList servicesNL = ((Element) curNode).getElementsByTagName("service");
						for (int iService = 0; iService < servicesNL.getLength(); iService++) 
						{
							Element serviceElem = (Element) servicesNL.item(iService);
							String serviceName = serviceElem.getAttribute("name");
							trustedService service = new trustedService(serviceName,
								serviceElem.getElementsByTagName("grant"));
							services.put(serviceName, service);
						}
					}
				}
			}
		}
		catch (CMException e)
		{
			// A configuration error from building a service is rethrown with the metadata file
			// path attached.
			throw new CMException(e, "cmBadConfigFile", new CMException.Parm[] { new CMException.Parm("File", "/WEB-INF/cm/cmMetadata.xml") });
		}
	}

	public static trustedService getServiceInfo(String serviceId)
	{
		return services.get(serviceId);
	}
}
