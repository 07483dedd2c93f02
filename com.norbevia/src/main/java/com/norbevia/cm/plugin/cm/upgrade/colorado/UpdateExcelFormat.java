/*
 * Rewrites Excel output formats inside an options property: the first XLS, singleXLS or XLWA item
 * of the outputFormat option becomes XLWA, and any further ones are removed. upgrade first does a
 * cheap text check, then parses the options inside a wrapper root, edits the matched nodes and
 * serializes the result. It returns the new options, an error, or not required.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class UpdateExcelFormat implements CMUpgradePlugin 
{

	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception 
	{
		String options = null;
		CMUpgradeResult result = null;
		
		if(data != null)
		{
			options = (String)data.getPropertyValue("options");
		}
		
		if (isUpgradeRequired(options))
		{
			String upgradedOptions = null;
			String errorMessage = null;
			
			try
			{
				upgradedOptions = upgradeOptions(options);
			}
			catch(Exception ex)
			{
				// Some exceptions have no message; falling back to toString keeps errorMessage
				// non-null, otherwise the failure would be reported as not required.
				errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			}
			
			if(errorMessage != null)
			{
				result = CMUpgradeResultFactory.createErrorUpgradeResult(errorMessage);
			}
			else if(upgradedOptions != null)
			{
				HashMap<String,String> upgradedData = new HashMap<String,String>();
				
				upgradedData.put("options", upgradedOptions);
				
				result = CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
			}
			else
			{
				// Reached when the XML held no matching output format item, so upgradeOptions
				// returned null.
				result = CMUpgradeResultFactory.createUpgradeNotRequiredResult();
			}
		}
		else
		{
			result = CMUpgradeResultFactory.createUpgradeNotRequiredResult();
		}
		
		return result;
	}

	private boolean isUpgradeRequired(String options)
	{
		// This is a substring test on the raw text: XLS and singleXLS pass, but options whose only
		// Excel format is XLWA are never parsed.
		if(options != null && options.indexOf("XLS") != -1)
		{
			return true;
		}
		
		return false;
	}
	
	private String upgradeOptions(String options) throws Exception
	{
		String upgradedOptionsXML = null;
		
		SAXReader reader = new SAXReader(); 
		// do not resolve external entities or DTDs
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = null;
		List<Node> nodes = null;
		boolean caseMultiOpFormatUpgrade = false;
		StringBuffer optionsWithRoot = new StringBuffer();
		
		// The options fragment is wrapped in one root that declares the CM namespace prefixes, so
		// the prefixed types in it resolve and the text has a single root element.
		optionsWithRoot.append("<root ").append(XMLElement.getCMPrefixes()).append(">")
		.append(options)
		.append("</root>");
				
		document = reader.read(new StringReader(optionsWithRoot.toString()));
					
		nodes = document.getRootElement().selectNodes("/root/options/value/item[name=\"outputFormat\"]/value/item[.=\"XLS\" or .=\"singleXLS\" or .=\"XLWA\"]");
				
		if(!nodes.isEmpty())
		{
			// the first Excel output format becomes XLWA, the others are removed
			for(Node n : nodes)
			{
				// Example: outputFormat items XLS, PDF, singleXLS become XLWA, PDF, with singleXLS
				// detached; PDF is never matched.
				if(!caseMultiOpFormatUpgrade)
				{
					n.setText("XLWA");
					caseMultiOpFormatUpgrade = true;
				}
				else
				{
					n.detach();					
				}
			}
			
			// The wrapper root is serialized as well and then passed to removeContainerElements
			// with the argument 1.
			upgradedOptionsXML = CMXMLUtils.removeContainerElements(document.getRootElement().asXML(), 1); 
		}
		
		return upgradedOptionsXML;
		
	}

	@Override
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
			throws Exception {
	}

	@Override
	public void terminate() throws Exception {
	}
	
}
