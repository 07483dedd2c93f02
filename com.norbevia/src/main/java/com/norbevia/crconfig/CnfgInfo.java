/*
 * Builds the version string once, when the class loads, from the root element of an XML file whose
 * path the configuration factory resolves. It joins the productMajor and productMinor attributes
 * with a dot and adds a localized label when isRelease is "false". A parse failure, a missing root
 * or a missing attribute makes it use CNFG_VERSION instead, and getVersion returns the stored
 * result.
 */
package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import java.io.File;
import java.io.StringReader;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class CnfgInfo {

	// so basically we want Major.Minor.BuildMajor.BuildMinor.
	private static final String CNFG_VERSION = "${ProductMajorNo}." +
			"${ProductMinorNo}." +
			"${BuildMajorNo}." +
			"${BuildMinorNo}";
	
	//The version file, resolved through the configuration factory.
	private static final String VERSION_FILE = "./version.xml";
	
	//The following are attribute keys in the version.xml
	private static final String PRODUCT_MAJOR = "productMajor";
	private static final String PRODUCT_MINOR = "productMinor";
	private static final String IS_RELEASE    = "isRelease";
	
	private static final String VERSION_SEPARATOR= ".";
	
	private static String m_sVersion;
	
	static
	{
		StringBuffer sb   = new StringBuffer();
		// Each step runs only while bContinue is true, so the first failure skips the rest and
		// leads to the fallback.
		boolean   bContinue = true;
		Document versionDoc = null;
		
		try{
			SAXReader saxReader = new SAXReader();
			// never resolve external entities or DTDs
			saxReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		
			versionDoc = saxReader.read(new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(VERSION_FILE)));
				
				
		}catch(DocumentException e)
		{
			CnfgLog.debug(e);
			bContinue = false;
		}
		
		if (bContinue)
		{
			Element rootElem = versionDoc.getRootElement();
		
			if (rootElem == null)
			{
				if (CnfgLog.isDebugEnabled())
					CnfgLog.debug("Root element is null.");
				
				bContinue = false;
			}
			
			if (bContinue)
			{
				Attribute attribute = rootElem.attribute(PRODUCT_MAJOR);
				if (attribute == null)
				{
					if (CnfgLog.isDebugEnabled())
					{
						CnfgLog.debug("Unable to find attribute : "+PRODUCT_MAJOR);
					}
					bContinue = false;
				}
				
				if (bContinue)
				{
					sb.append(attribute.getValue()).append(VERSION_SEPARATOR);
					
					attribute = rootElem.attribute(PRODUCT_MINOR);
					if (attribute == null) 
					{
						if (CnfgLog.isDebugEnabled())
						{
							CnfgLog.debug("Unable to find attribute : "+PRODUCT_MINOR);
						}
						bContinue = false;
					}
					
					if (bContinue)
					{
						sb.append(attribute.getValue());
						
						// For example, productMajor="4", productMinor="2" and isRelease="false"
						// give "4.2" followed by a space and the label. A missing isRelease is
						// treated as a release.
						String sIsRelease = rootElem.attributeValue(IS_RELEASE);

						if (sIsRelease != null && sIsRelease.equalsIgnoreCase("false"))
						{
							sb.append(" "+CnfgResource.getMessage("Label.DialogAbout.notforresale"));
						}
					}
				}
				
			}
		}
		
		if (!bContinue)
		{
			if (CnfgLog.isDebugEnabled())
			{
				CnfgLog.debug("Was unsuccessful in reading from version.xml -- falling back to CNFG's build number");
			}
			
			// Discards any partial text, such as "4." when the minor attribute is missing, before
			// the fallback is written.
			sb.delete(0, sb.length());
			sb.append(CNFG_VERSION);
		}
		
		m_sVersion = sb.toString();
	}
	
	public static String getVersion()
	{
		return m_sVersion;
	}
	
}
