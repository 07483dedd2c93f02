/*
 * Upgrade plugin that pulls navigation references out of a portlet's encoded state and
 * re-expresses them as explicit deployment references. upgrade reads the context property,
 * extracts its portletState text, base64-decodes and gunzips it, and scans the resulting param
 * elements for four known names. For each match it writes an externalRef into a new extensions
 * element appended to the context. Through getSearchPath and getSearchPathFromNavId it turns the
 * reference value into a search path, which addDeploymentReference wraps as an item. Both
 * rewritten properties are returned as result data; nothing is written when deploymentReferences
 * already exists or no matching param is found.
 */
package com.norbevia.cm.plugin.cps.upgrade.bering;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cps.upgrade.baltic.helper.base64;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class UpgradeDeploymentReferences implements CMUpgradePlugin
{
	final static private String NAV_ID_MARKER      = "_";
	final static private String SYSTEM_DEFAULT_PATH = "/content";
	final static private String USER_DEFAULT_PATH = "~/folder";
	final static private String ROOT_DEFAULT_ID = "rootDefault";
	final static private String SYSTEM_DEFAULT_ID = "systemDefault";
	final static private String USER_DEFAULT_ID = "userDefault";

	/**
	 * Param names treated as navigation references; getSearchPath relies on the plain names having
	 * companions with a _dep suffix.
	 */
	final static private List<String> NAV_EXTERNAL_REF_PARAM_LIST = new ArrayList<String>();
	static
	{
		NAV_EXTERNAL_REF_PARAM_LIST.add("display_id");
		NAV_EXTERNAL_REF_PARAM_LIST.add("display_id_dep");
		NAV_EXTERNAL_REF_PARAM_LIST.add("display_folder");
		NAV_EXTERNAL_REF_PARAM_LIST.add("display_folder_dep");
	}

	/**
	 * Namespaces stamped onto the generated XML; the xsi one qualifies every type attribute
	 * written below.
	 */
	private final static Namespace WSRP_NAMESPACE  = new Namespace( "wsrp", "urn:oasis:names:tc:wsrp:v1:types" );
	private final static Namespace CPS_EXT_NAMESPACE  = new Namespace( "cpsext", "http://developer.norbevia.com/schemas/cps/wsrp/extensions/1/" );
	private final static Namespace CM_NAMESPACE  = DocumentHelper.createNamespace( "cm", "http://developer.norbevia.com/schemas/bibus/3/" );
	private final static Namespace XSD_NAMESPACE  = DocumentHelper.createNamespace( "xsd", "http://www.w3.org/2001/XMLSchema" );
	private final static Namespace SOAPENC_NAMESPACE  = DocumentHelper.createNamespace( "SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/" );
	private final static Namespace XSI_NAMESPACE  = DocumentHelper.createNamespace( "xsi", "http://www.w3.org/2001/XMLSchema-instance" );

	public void initialize(CMPluginDescriptor pluginDescriptor, ICCLConfiguration configuration) throws Exception
	{
	}

	public void terminate() throws Exception
	{
	}

	public CMUpgradeResult upgrade( CMUpgradeData upgradeData ) throws Exception
	{
		if ( upgradeData == null )
		{
			return null;
		}

		CMUpgradeResult upgradeResult = new CMUpgradeResult();
		boolean upgraded = false;
		Map<String, String> resultData = null;
		boolean hasError = false;

		try
		{
			// Runs only when a context exists and deploymentReferences has not been set, so a
			// property that already carries references is left untouched and reported as not
			// required.
			String portletContext = getPropertyValue( upgradeData, "context" );
			if ( ( portletContext != null ) && 
					( upgradeData.getPropertyValue( "deploymentReferences" ) == null ) )
			{
				resultData = new HashMap<String, String>();

				Document portletContextDoc = DocumentHelper.parseText( portletContext );
				Element portletContextRootElem = portletContextDoc.getRootElement();
				// Matching by local-name finds portletState whatever namespace prefix the context
				// uses; valueOf yields the element's text, or an empty string when it is absent.
				String portletState = portletContextRootElem.valueOf( "*[local-name()='portletState']" );

				if ( ( portletState != null ) && 
						( portletState.length() > 0 ) )
				{
					// A state that is not valid gzip yields null here, which skips the upgrade and
					// leads to a not-required status rather than an error.
					byte[] decodedBytes = base64Decode( portletState, true );
					if ( decodedBytes != null )
					{
						String decodedPortletState = new String( decodedBytes, "UTF-8" );

						// The decoded state is a sequence of sibling param elements, so it is
						// wrapped in a single root to be parseable.
						Document stateDoc = DocumentHelper.parseText( "<params>" + decodedPortletState + "</params>" );
						Element stateElem = stateDoc.getRootElement();
						List params = stateElem.selectNodes( "param" );
						if ( params != null )
						{
							Map<String, String> externalRefs = null;

							for ( Iterator it = params.iterator(); it.hasNext(); )
							{
								Element param = ( Element ) it.next();

								String name = param.attributeValue( "name" );
								if ( ( name != null ) &&
										( name.length() > 0 ) )
								{
									// Only the four listed names are kept; a repeated name keeps
									// the text of its last occurrence.
									if ( NAV_EXTERNAL_REF_PARAM_LIST.contains( name ) )
									{
										if ( externalRefs == null )
										{
											externalRefs = new HashMap<String, String>();
										}
										externalRefs.put( name, param.getText() );
									}
								}
							}

							// A null map means no listed param was found, leaving upgraded false.
							if ( externalRefs != null )
							{

								// create the new extensions element
								Element externalRefExtensions = DocumentHelper.createElement(new QName("extensions", WSRP_NAMESPACE));
								Element stateExtension = externalRefExtensions.addElement(new QName("state", CPS_EXT_NAMESPACE));
								// Built as a standalone element, not attached to the context,
								// because it is returned as its own property.
								Element deploymentReferences = DocumentHelper.createElement("deploymentReferences");
								deploymentReferences.add(CM_NAMESPACE);
								deploymentReferences.add(XSD_NAMESPACE);
								deploymentReferences.addAttribute(new QName("type", XSI_NAMESPACE), "cm:deploymentReferenceArrayProp");

								Element deploymentReferencesValue = deploymentReferences.addElement("value");
								deploymentReferencesValue.addAttribute(new QName("type", XSI_NAMESPACE), "SOAP-ENC:Array");
								deploymentReferencesValue.addAttribute(new QName("arrayType", SOAPENC_NAMESPACE), "cm:deploymentReference[]");

								// HashMap order is unspecified, so the externalRef elements and
								// deployment items may come out in any order relative to the
								// params.
								for ( Iterator<Map.Entry<String, String>> entryIt = externalRefs.entrySet().iterator(); entryIt.hasNext(); )
								{
									Map.Entry<String, String> entry = entryIt.next();
									String name = entry.getKey();
									String value = entry.getValue();

									Element externalRef = stateExtension.addElement(new QName("externalRef", CPS_EXT_NAMESPACE));
									externalRef.addAttribute("type", "nav");
									externalRef.addAttribute("name", name);
									externalRef.addText(value);

									// Each entry gets its own externalRef, but a deployment
									// reference only when its value resolves to a non-empty path;
									// rootDefault, for example, produces none.
									String searchPath = getSearchPath( externalRefs, name );
									if ( ( searchPath != null ) &&
											( searchPath.length() > 0 ) )
									{
										addDeploymentReference( name, searchPath, deploymentReferencesValue );
									}
								}

								// The extensions element is appended to the original context root,
								// so the serialized context below includes it.
								portletContextRootElem.add( externalRefExtensions );

								Element context = DocumentHelper.createElement("context");
								context.addAttribute(new QName("type", XSI_NAMESPACE), "cm:xmlEncodedXMLProp");
								Element contextValue = context.addElement("value");
								contextValue.addAttribute(new QName("type", XSI_NAMESPACE), "cm:xmlEncodedXML");
								// The whole updated context is serialized and added as text, so it
								// is stored as escaped XML inside the value element.
								contextValue.addText( portletContextRootElem.asXML() );
								resultData.put( "context", context.asXML() );

								resultData.put( "deploymentReferences", deploymentReferences.asXML() );

								upgraded = true;
							}
						}
					}
				}
			}
		}
		catch ( Throwable t )
		{
			// Any failure, including a parse error in the context or state, marks the result not
			// upgraded with the throwable's message, and no data is returned.
			upgradeResult.setMessage( t.getMessage() );
			hasError = true;
		}

		if( upgraded )
		{
			upgradeResult.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED );
			upgradeResult.setData( resultData );
		}
		else if ( hasError )
		{
			upgradeResult.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED );
		}
		else
		{
			upgradeResult.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED );
		}

		// Every non-null result asks the caller to continue, even after an error.
		upgradeResult.setNextAction( CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE );
		return upgradeResult;
	}

	/**
	 * Appends one item holding a single English name, which is the param name, and a single object
	 * identified by the search path. This matches the array sizes of one declared in each
	 * arrayType.
	 */
	private void addDeploymentReference( String propName, String propValue, Element deploymentReferencesValue )
	{
		Element item = deploymentReferencesValue.addElement("item");
		item.addAttribute(new QName("type", XSI_NAMESPACE), "cm:deploymentReference");
		Element name = item.addElement("name");
		name.addAttribute(new QName("type", XSI_NAMESPACE), "SOAP-ENC:Array");
		name.addAttribute(new QName("arrayType", SOAPENC_NAMESPACE), "cm:multilingualToken[1]");
		Element multilingualItem = name.addElement("item");
		multilingualItem.addAttribute(new QName("type", XSI_NAMESPACE), "cm:multilingualToken");
		Element multilingualLocale = multilingualItem.addElement("locale");
		multilingualLocale.addAttribute(new QName("type", XSI_NAMESPACE), "xsd:string");
		multilingualLocale.addText("en");
		Element multilingualValue = multilingualItem.addElement("value");
		multilingualValue.addAttribute(new QName("type", XSI_NAMESPACE), "xsd:string");
		multilingualValue.addText(propName);
		Element objects = item.addElement("objects");
		objects.addAttribute(new QName("type", XSI_NAMESPACE), "SOAP-ENC:Array");
		objects.addAttribute(new QName("arrayType", SOAPENC_NAMESPACE), "cm:baseClass[1]");
		Element objectsItem = objects.addElement("item");
		Element searchPath = objectsItem.addElement("searchPath");
		searchPath.addAttribute(new QName("type", XSI_NAMESPACE), "cm:stringProp");
		Element searchPathValue = searchPath.addElement("value");
		searchPathValue.addAttribute(new QName("type", XSI_NAMESPACE), "xsd:string");
		searchPathValue.addText(propValue);
	}

	/**
	 * Prefers the _dep variant of a reference when present. Example: with display_id=A and
	 * display_id_dep=B, both display_id and display_id_dep resolve from B. With only display_id=A,
	 * display_id resolves from A. Names already ending in _dep always use their own value.
	 */
	private String getSearchPath( Map<String, String> externalRefs, String propName )
	{
		String value = null;
		if ( !propName.endsWith( "_dep" ) )
		{
			value = externalRefs.get( propName + "_dep" );
		}
		if ( value == null )
		{
			value = externalRefs.get( propName );
		}

		if ( value != null )
	 	{

			value = getSearchPathFromNavId(value);
	 	}

		return value;	
	}

	private String getSearchPathFromNavId( String id ) 
	{
		String path = null;

        // rootDefault maps to no path, so no deployment reference is made for it.
        if (ROOT_DEFAULT_ID.equals(id)) 
		{
            return null;
        }

       	if (SYSTEM_DEFAULT_ID.equals(id)) 
		{
          path = SYSTEM_DEFAULT_PATH;
        } 
		else if (USER_DEFAULT_ID.equals(id)) 
		{
          path = USER_DEFAULT_PATH;
        } 
		else if (id.startsWith("path:")) 
		{
			// Strips the five-character path: prefix, so path:/content/x gives /content/x.
			path = id.substring(5);
		}   
		else if (id.startsWith(NAV_ID_MARKER)) 
		{
			// An id starting with the marker becomes a storeID expression, e.g. _abc gives
			// storeID("abc").
			path = new StringBuffer().append("storeID(\"").append(
					id.substring(NAV_ID_MARKER.length(), id.length())).append("\")").toString();
		} 
		else 
		{
			try 
			{
				// Any other id is decoded with web64Decode without decompression and read as UTF-8
				// text; a null decode result leaves the path null.
				byte[] bytes = web64Decode( id, false );
				if ( bytes != null )
				{
					path = new String( bytes, "UTF-8");
				}
			} 
			catch ( UnsupportedEncodingException e ) 
			{
    				throw new RuntimeException(e);
			}
		}

		return path;
	}
	
	/**
	 * Returns the text of the value child under the child named propName in the property's XML
	 * fragment. Returns null when the property is missing or empty, or has no value child.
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

	private byte[] base64Decode( String value, boolean decompress )
	{
		// Decodes with first argument 0 and, when asked, gunzips the result; any IOException while
		// inflating returns null instead of throwing.
		byte[] bytes = base64.decode( 0, value );
		if ( decompress )
		{
			// decompress results of decode
			GZIPInputStream gzis = null;
			ByteArrayOutputStream bos = null;
			try
			{
				gzis = new GZIPInputStream( new ByteArrayInputStream( bytes ) );
				bos = new ByteArrayOutputStream();
				int nByteRead = 0;
				// Copies in 256-byte chunks until read reports end of stream.
				byte[] byteBuffer = new byte[4096/16];
				while ( (nByteRead = gzis.read(byteBuffer, 0, byteBuffer.length)) != -1 ) 
				{
					bos.write( byteBuffer, 0, nByteRead );
				}

				return bos.toByteArray();
			}
			catch ( IOException strEx )
			{
				return null;
			}
			finally
			{
				try
				{
					if ( bos != null )
					{
						bos.close();
					}
				}
				catch ( IOException e1 )
				{
				}
				
				try
				{
					if ( gzis != null )
					{
						gzis.close();
					}
				}
				catch ( IOException e2 )
				{
				}
			}
		}

		return bytes;		
	}

	private byte[] web64Decode( String value, boolean decompress )
	{
		// Same as base64Decode except for the first argument passed to base64.decode;
		// getSearchPathFromNavId calls it with decompress false, so only the plain decoded bytes
		// are used.
		byte[] bytes = base64.decode( 1, value );
		if ( decompress )
		{
			// decompress results of decode
			GZIPInputStream gzis = null;
			ByteArrayOutputStream bos = null;
			try
			{
				gzis = new GZIPInputStream( new ByteArrayInputStream( bytes ) );
				bos = new ByteArrayOutputStream();
				int nByteRead = 0;
				byte[] byteBuffer = new byte[4096/16];
				while ( (nByteRead = gzis.read(byteBuffer, 0, byteBuffer.length)) != -1 ) 
				{
					bos.write( byteBuffer, 0, nByteRead );
				}

				return bos.toByteArray();
			}
			catch ( IOException strEx )
			{
				return null;
			}
			finally
			{
				try
				{
					if ( bos != null )
					{
						bos.close();
					}
				}
				catch ( IOException e1 )
				{
				}
				
				try
				{
					if ( gzis != null )
					{
						gzis.close();
					}
				}
				catch ( IOException e2 )
				{
				}
			}
		}

		return bytes;		
	}
}
