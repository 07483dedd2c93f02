/*
 * Upgrade plugin that rewrites a pagelet layout so its columns sit inside a single row and their
 * widths become percentages. upgrade reads the layout property, sums the width attributes of the
 * column children, and appends a new row. It then moves each column into that row while rescaling
 * its width. The rewritten layout is returned as escaped XML inside a new layout property, with
 * version set to 1.1 if that attribute exists. A layout without columns is reported as not
 * required, and any failure as not upgraded with an error message.
 */
package com.norbevia.cm.plugin.cps.upgrade.bering;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class UpgradePageletLayout implements CMUpgradePlugin
{
    private final static Namespace XSI_NAMESPACE  = DocumentHelper.createNamespace( "xsi", "http://www.w3.org/2001/XMLSchema-instance" );

	public void initialize( CMPluginDescriptor descriptor, ICCLConfiguration config ) throws Exception
	{
	}

	public void terminate() throws Exception
	{
	}

	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		if ( data == null )
		{
			return null;
		}

		boolean upgraded = false;
		Map<String, String> resultData = null;
		String errorMessage = null;

		try
		{
			String layout = getPropertyValue(data, "layout");
			if ( layout != null )
			{
				Document layoutDoc = DocumentHelper.parseText( layout );
				Element layoutElement = layoutDoc.getRootElement();
				// Columns are matched by local name so any namespace prefix works; the new row
				// below is created without a namespace.
				List columns = layoutElement.selectNodes( "*[local-name()='column']" );
				if ( ( columns != null ) &&
					 ( columns.size() > 0 ) )
				{
					// get total of the width attributes		
					int totalWidths = 0;
					for ( Iterator it = columns.iterator(); it.hasNext(); )
					{
						Element col = ( Element ) it.next();
						String width = col.attributeValue( "width" );
						if ( ( width != null ) &&
							 ( !"".equals( width ) ) )
						{
							// A width that is not an integer throws here and the layout is
							// reported as not upgraded.
							totalWidths += Integer.parseInt( col.attributeValue( "width" ) );
						}
					}

					// create row element
					Element row = DocumentHelper.createElement( "row" );
					// The row is appended after the layout's existing children, and columns are
					// moved into it in their original order.
					layoutElement.add( row );

					// re-org column elements and adjust the width attribute if needed
					for ( Iterator it = columns.iterator(); it.hasNext(); )
					{
						Element col = ( Element ) it.next();
						
						// adjust width of the element if needed
						if ( totalWidths > 0 )
						{
							Attribute widthAttr = col.attribute( "width" );
							if ( widthAttr != null )
							{
								String width = widthAttr.getValue();
								if ( ( width != null ) &&
								     ( !"".equals( width ) ) )
								{
									int newWidth = Integer.parseInt( width );
									// Integer division truncates: widths 1, 1 and 1 total 3, and
									// each becomes 100/3 = 33, so the sum can fall short of 100.
									// Columns without a width keep none, and when the total is
									// zero no width is changed.
									newWidth = newWidth * 100 / totalWidths;
									widthAttr.setValue( Integer.toString( newWidth ) );
								}
							}
						}

						// A dom4j element must be detached from its current parent before it can
						// be added to another.
						col.detach();
						row.add( col );
					}

					// set version to 1.1
					Attribute versionAttr = layoutElement.attribute( "version" );
					if ( versionAttr != null )
					{
						versionAttr.setValue( "1.1" );
					}

					Element layoutUpdate = DocumentHelper.createElement( "layout" );
					layoutUpdate.addAttribute( new QName( "type", XSI_NAMESPACE ), "cm:xmlEncodedXMLProp" );
					Element layoutUpdateValue = layoutUpdate.addElement( "value" );
					layoutUpdateValue.addAttribute( new QName( "type", XSI_NAMESPACE ), "cm:xmlEncodedXML" );
					layoutUpdateValue.addText( layoutElement.asXML() );

					resultData = new HashMap<String, String>();
					resultData.put( "layout", layoutUpdate.asXML() );

					upgraded = true;
				}
			}
		}
		catch ( Throwable t )
		{
			// Falls back to toString when the throwable has no message, so an error result always
			// carries some text.
			errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
		}

		CMUpgradeResult upgradeResult = new CMUpgradeResult();
		if ( upgraded )
		{
			upgradeResult.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED );
			upgradeResult.setData( resultData );
		}
		else if ( errorMessage != null )
		{
			upgradeResult.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED );

			ArrayList<CMUpgradeMessage> messages = new ArrayList<CMUpgradeMessage>();
			messages.add( new CMUpgradeMessage( errorMessage, CMUpgradeConstants.SEVERITY_ERROR ) );
			upgradeResult.setMessages(messages);
		}
		else
		{
			upgradeResult.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED );
		}

		upgradeResult.setNextAction( CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE );
		return upgradeResult;
	}
	
	/**
	 * Returns the text of the value child under the child named propName, or null when the
	 * property is missing or empty, or has no value child.
	 */
	private String getPropertyValue( CMUpgradeData upgradeData, String propName ) throws Exception
	{
		String propXML = ( String ) upgradeData.getPropertyValue( propName );
		if ( ( propXML != null ) &&
		     ( propXML.length() > 0 ) )
		{
			XMLDocParser parser = new XMLDocParser();
			XMLElement propEl = parser.readXMLFragment( propXML ).getRootXMLElement().getChildWithName( propName );
			XMLElement propValueEl = propEl.getOptionalChildWithName( "value" );
			if ( propValueEl != null )
			{
				return propValueEl.value_;
			}
		}

		return null;
	}
}
