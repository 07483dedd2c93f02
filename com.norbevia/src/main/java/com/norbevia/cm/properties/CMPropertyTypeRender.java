package com.norbevia.cm.properties;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMNamedReference;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cmutils.path.SearchPathEncoder;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.ArrayList;

/**
 * Renders property values as SOAP XML fragments.
 *
 */
public class CMPropertyTypeRender
{
	/////////////////////////////////////////////////////////////////////
	//	XML Rendering														
	/////////////////////////////////////////////////////////////////////
	/**
	 * Render string value as xml.
	 */
	public static final String renderStringValueAsXML (String value)
	{
		return (XMLUtils.escape (value, false));
	}
	

	/**
	 * Render an array into an XML string buffer.
	 * 
	 * @param buffer	String buffer to place the XML	
	 * @param tag		Tag for each array element
	 * @param type		Type for each array element
	 * @param array		Array to render
	 * @param prop		Property being rendered
	 * @param nTabs		Tab level in rendered output for items in array
	 */
	private static void renderArrayIntoBuffer (StringBuffer buffer, String tag, String type, 
											   CMArrayPropertyValue array, CMProperty prop, int nTabs)
	{
		// Both indents come from nTabs: the array element sits at nTabs and each item one level
		// deeper at nTabs + 1.
		String strTabs							//	String used to tab output one level deeper -- one at this
			= CMStringUtils.getTabs (nTabs);	//		level (for the property), one at item level
		String strTabsL1						// 
			= CMStringUtils.getTabs (nTabs + 1);//

		buffer.append ("\r\n").append (strTabs).append ('<').append (tag);
	
		// A null array and an empty array render the same way, as a self-closed nil element.
		// Readers cannot tell the two apart.
		if (array == null || array.getSize() == 0)
		{
			buffer.append (" xsi:nil=\"true\"/>");
		}
		else
		{
			// The arrayType attribute is written as type + "[]", with no count. For example,
			// "cm:multilingualToken[]".
			buffer.append (" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"").append (type).append ("[]\">");
		
			//	Add the name and value items
			int	n														//	running index count
				= array.getSize();										//	number of items in array
			for (int i = 0; i < n; i++)									//	for each item in the array
			{				
				// Item content is rendered at tab level 0, so any nested markup the item produces
				// is not indented to match the surrounding output.
				buffer.append ("\r\n").append (strTabsL1)				//	<item
					.append ("<item xsi:type=\"").append (type).append ("\">")	//		xsi:type="...">
					.append (array.getXMLItemContent(i, prop, 0))		//		get item content
					.append ("\r\n").append (strTabsL1).append ("</item>");//	</item>
			}

			buffer.append ("\r\n").append (strTabs).append ("</").append (tag).append (">");
		}
	}
	
	/**
	 * Render a baseClass array into an XML string buffer.
	 * 
	 * @param buffer	String buffer to place the XML	
	 * @param tag		Tag for each array element
	 * @param array		Array to render
	 * @param prop		Property being rendered
	 * @param nTabs		Tab level in rendered output for items in array
	 */
	private static void renderBaseClassArrayIntoBuffer (StringBuffer buffer, String tag,
											   CMBaseClassArray array, CMProperty prop, int nTabs)
	{
		String strTabs							//	String used to tab output one level deeper -- one at this
			= CMStringUtils.getTabs (nTabs);	//		level (for the property), one at item level
		String strTabsL1						// 
			= CMStringUtils.getTabs (nTabs + 1);//

		buffer.append ("\r\n").append (strTabs).append ("<").append (tag);
	
		// The array also renders as nil when its first item is null. Only item 0 is checked, so a
		// null at a later index is still rendered.
		if (array == null || array.getSize() == 0 || (array.getSize() > 0 && array.getItem(0) == null))
		{
			buffer.append (" xsi:nil=\"true\"/>");
		}
		else
		{
			buffer.append (" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:baseClass[]\">");
		
			//	Add the name and value items
			int	bcCount														
				= array.getSize();										
			for (int bcIdx = 0; bcIdx < bcCount; bcIdx++)
			{				
			    // The text "nil" is written into xsi:type as "cm:nil" when the reference has no
			    // object class.
			    String className = "nil"; //	used when the reference has no object class
				// getReference(bcIdx) is dereferenced without a null check. The nil test above
				// only covers index 0.
				CMObjectClass objClass = array.getReference(bcIdx).getObjectClass();
				if (objClass != null)
				{
				    className = objClass.getName();
				}
				buffer.append ("\r\n").append (strTabsL1)				//	<item
					.append ("<item xsi:type=\"").append ("cm:").append (className).append ("\">") //		xsi:type="...">
					.append ("\r\n");
				// Item content is indented two levels below the array element, which puts it one
				// level inside its <item>.
				buffer.append (array.getXMLItemContent(bcIdx, prop, nTabs+2));		//		get item content
				buffer.append ("\r\n").append (strTabsL1).append ("</item>");//	</item>
			}

			buffer.append ("\r\n").append (strTabs).append ("</").append (tag).append ('>');
		}
	}

    /**
     * This method is used to compute the item type from the array subproperties in a namedReference. The DbStore represents
     * a namedReference as "nameEnum, name, baseClassArray". The type of baseClassArray is important, which is used to generate
     * XML with xsi:type on baseClass. This method is provided so that the subproperty with baseClassArray type can be returned
     * for that computation.
     */
    public static CMProperty getBaseClassArraySubproperty(CMProperty prop)
    {
        //	Get the subproperties of complex type named reference
        ArrayList<? extends CMProperty> subproperties= prop.getSubproperties();  
        // Only the first subproperty of type BIBUS_BASECLASSARRAY is returned. Any later ones are
        // ignored.
        for(int i=0;i<subproperties.size();i++)
        {
            CMProperty subProp = subproperties.get(i);
            if(subProp.getType()== CMPropertyTypes.BIBUS_BASECLASSARRAY)
            {
                return subProp;
            }
        }
        //this is not expected in any case
        throw new IllegalStateException("Unexpected: Can't find baseClassArray subproperty");
    }

	/**
	 * Render a named reference as xml.
	 */
	public static final String renderNamedReferenceAsXML (CMNamedReference namedReference, CMProperty prop, int nTabs)
	{	
		// A null reference produces no output at all, not a nil element.
		if (namedReference == null)
		{
			return ("");								//	return nothing for nil props
		}
			
		StringBuffer buffer								//	growing buffer
			= new StringBuffer (); 		
				
		// The order is fixed: the name array is rendered first, then the objects array.
		renderArrayIntoBuffer									
			(buffer, "name", "cm:multilingualToken",	//	values
			 namedReference.getName(), prop, nTabs);	//		
		
		//For the "objects" property, we have to pass on the "baseClassArray" subproperty
		//instead of the "namedreference".
        CMProperty objectsProp = CMPropertyTypeRender.getBaseClassArraySubproperty(prop);     

        CMBaseClassArray objects = namedReference.getObjects(); 
        
        // The element tag and the item rendering both use the baseClassArray subproperty, not the
        // named-reference property. Passing prop here would give the wrong tag.
        renderBaseClassArrayIntoBuffer(buffer, objectsProp.getName(), objects, objectsProp, nTabs);
		return (buffer.toString());					//	return string buffer
	}	

	///////////////////////////////////////////////////////////////////// 
	//	Prop values as XML string												
	////////////////////////////////////////////////////////////////////
	/**
	 *	<objectClass xsi:type="cm:classEnum">CMDependentMetaobject</objectClass>
	 *	<searchPath xsi:type="xsd:string"/>
	 *	<storeID xsi:type="cm:String"/>
	 *	<title xsi:type="xsd:string">CMVersions</title>
	 */
	public static final String renderAncestorItemValueAsXML (String title, String searchPath, String objClass, String storeID)
	{
		// Null title and searchPath become empty elements. objClass and storeID get no such
		// default and are passed on as they are.
		if (title == null)
			title = "";
		if (searchPath == null)
			searchPath = "";
		
		//	create the return buffer
		StringBuffer buffer								
			= new StringBuffer 	(title.length() + searchPath.length() + 128);

		//	create the object class XML
		buffer.append ("<objectClass xsi:type=\"cm:classEnum\">")
			.append (objClass)
			.append ("</objectClass>");
			
		//	create the search path XML
		buffer.append	("<searchPath")
			.append 	(" xsi:type=\"xsd:string\">")
			.append		(XMLUtils.escape (searchPath))
			.append ("</searchPath>");
			
		//	create the storeID XML
		buffer.append	("<storeID")
			.append 	(" xsi:type=\"cm:")
			.append 	(CMProperty.STOREID.getType().getName())
			.append 	("\">")
			.append		(XMLUtils.escape (storeID))
			.append ("</storeID>");
							
		//	create the title XML
		buffer.append	("<title")
			.append 	(" xsi:type=\"xsd:string\">")
			.append		(XMLUtils.escape (title))
			.append ("</title>");

		return (buffer.toString());
	}
	
	/**
	 * Render a retention rule as xml.
	 * 
	 */
	public static final String renderRetentionRuleAsXML (CMRetentionRule rule)
	{
		StringBuffer buffer							//	return buffer
			= new StringBuffer (1024);
		
		buffer.append ("<objectClass xsi:type=\"cm:classEnum\">");
		buffer.append (rule.getObjectClass().getName());
		buffer.append ("</objectClass>");
		
		buffer.append ("<prop xsi:type=\"cm:propEnum\">")
			.append (rule.getProperty().getName())
			.append ("</prop>");
			
		// A negative maxObjects leaves the element out entirely, so any negative value means "not
		// set".
		if (rule.getMaxObjects() >= 0)
		{
			buffer.append ("<maxObjects xsi:type=\"xsd:integer\">")
				.append (rule.getMaxObjects())
				.append ("</maxObjects>");
		}
		
		// A null maxDuration leaves the element out. It is appended without escaping.
		if (rule.getMaxDuration() != null)
		{
			buffer.append ("<maxDuration xsi:type=\"xsd:string\">")
				.append (rule.getMaxDuration())
				.append ("</maxDuration>");
		}
				
		return (buffer.toString());					//	return XML
	}
	
	/**
	 * Render a repository rule as xml.
	 * 
	 */
	public static final String renderRepositoryRuleAsXML (CMRepositoryRule rule)
	{
		StringBuffer buffer							//	return buffer
			= new StringBuffer (1024);
		
		buffer.append ("<objectClass xsi:type=\"cm:classEnum\">");
		buffer.append (rule.getObjectClass().getName());
		buffer.append ("</objectClass>");
		
		// The data source name is appended without escaping or a null check, so null is written as
		// the text "null".
		buffer.append ("<dataSourceName xsi:type=\"xsd:string\">")
			.append (rule.getDataSourceName());
		buffer.append ("</dataSourceName>");

		return (buffer.toString());					//	return XML
	}
	
	/**
	 * Render search path as XML.
	 * 
	 */
	public static final String renderBaseClassSearchPathAsXML (String value, int nTabs)
	{
		if (value == null)								//	string data must not be null
			value = "";
		
		StringBuffer buffer								//	return buffer
			= new StringBuffer (value.length() + 120);

		// The two tabs-plus-CRLF layouts put <value> on its own line, one level deeper than
		// <searchPath>.
		buffer.append (CMStringUtils.getTabs (nTabs))	//	'<root' + name attr (string val) + '>'
			.append ("<searchPath xsi:type=\"cm:stringProp\">")
			.append ("\r\n");
		
		buffer.append (CMStringUtils.getTabs (nTabs + 1))
			.append ("<value xsi:type=\"xsd:string\" ")
			.append ("xml:space=\"preserve\">")
			.append (renderStringValueAsXML (value))
			.append ("</value>")
			.append ("\r\n")
			.append (CMStringUtils.getTabs (nTabs))
			.append ("</searchPath>");

		return (buffer.toString());						//	return XML	
	}
	
	/**
	 * Render storeID as XML.
	 * 
	 */
	public static final String renderStoreIDAsXML (String value, int nTabs)
	{
		if (value == null)								//	string data must not be null
			value = "";
		
		StringBuffer buffer								//	return buffer
			= new StringBuffer (value.length() + 120);

		buffer.append (CMStringUtils.getTabs (nTabs))	//	'<root' + name attr (string val) + '>'
			.append ("<storeID xsi:type=\"cm:")
			.append (CMProperty.STOREID.getType().getName())
			.append ("Prop\">")
			.append ("\r\n");
		
		buffer.append (CMStringUtils.getTabs (nTabs + 1))
			.append ("<value xsi:type=\"cm:")
			.append (CMProperty.STOREID.getType().getName())
			.append ("\" ")
			.append ("xml:space=\"preserve\">")
			.append (renderStringValueAsXML (value))
			.append ("</value>")
			.append ("\r\n")
			.append (CMStringUtils.getTabs (nTabs))
			.append ("</storeID>");

		return (buffer.toString());						//	return XML	
	}
	
	/**
	 * Render and object reference as XML.
	 * <searchPath xsi:type="xsd:string" xml:space="preserve">CAMID("/ConnectionPool[@name!='host.example']")</searchPath>
	 *	<storeID xsi:type="cm:StringProp">
	 *		<value xsi:type="cm:String" xml:space="preserve">host.example; 80; IHS; C:\data\temp\</value>
	 *	</storeID>
	 *	</searchPath>
	 * 
	 * Note: if outputSearchPathAsStoreId is set and the reference has a store ID,
	 * the search path is rendered as a store ID function call.
	 */
	public static final String renderObjectReferenceAsXML (CMProperty prop, 
														   CMObjectReference ref, 
														   int nTabs, 
														   boolean outputSearchPathAsStoreId)
	{

		if (ref == null)								//	do not allow nulls from here
		{
			// A null reference is replaced by an empty reference, so the code below can call it
			// without null checks.
			ref = new CMDbStoreObjectReference("");
		}
		
		String xml;									//	xml buffer
		
		String storeID									//	use store ID (rather than search path?)
			= ref.getStoreID();
		// When requested, the searchPath holds a store-ID function call with the store ID quoted
		// by SearchPathEncoder. Otherwise it holds the reference's own search path.
		if (outputSearchPathAsStoreId && (storeID != null))
		{
			xml	= renderBaseClassSearchPathAsXML		//	render  <searchPath>
				(	CMConstants.FUNC_STOREID_DEF.getName()
				+ 	"(" + SearchPathEncoder.quoteString (storeID) + ")", nTabs);
		}
		else											//	just render search
		{
			xml = renderBaseClassSearchPathAsXML (ref.getSearchPath(), nTabs);
		}

		// store ID may be null; for baseClassArray properties
		// we simply fill in an empty string in this case
		if (storeID == null && prop.getType() == CMPropertyTypes.BIBUS_BASECLASSARRAY)
			storeID = "";

		if (storeID != null)
			xml += "\r\n" + renderStoreIDAsXML					//	render  <storeID>
					(storeID, nTabs);
				
		return (xml);
	}
	
    /**
     * Render a name value pair as XML.
     */
    public static final String renderNameValuePairAsXML (String name, String valueAsXML)
    {
        if (name == null)                               //  string data must not be null
            name = "";
        
        StringBuffer buffer                             //  return buffer
            = new StringBuffer 
                (name.length() + ((valueAsXML == null) ? 0 : valueAsXML.length()) + 128);

        buffer.append ("<name xsi:type=\"xsd:string\">")//      name value      </name>
            .append (renderStringValueAsXML (name))
            .append ("</name>");
        
        // A value that already starts with "<value" is treated as rendered XML and appended
        // unchanged.
        if (valueAsXML != null && valueAsXML.startsWith("<value"))
        {
            buffer.append(valueAsXML);
        }
        else if (valueAsXML != null)
        {
            // Any other non-null value is wrapped as a one-item parameter array, with the same
            // escaped text used for both display and use. A null value produces only the <name>
            // element.
            buffer.append("<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:parmValueItem[1]\">"
                    + "<item xsi:type=\"cm:simpleParmValueItem\">");
            String valueAsListItem =
                renderStringValueAsXML(valueAsXML);
            
            buffer.append("<display xsi:type=\"xsd:string\">")
            .append(valueAsListItem)
            .append("</display><use xsi:type=\"xsd:string\">")
            .append(valueAsListItem)
            .append("</use></item></value>");
        }
        return (buffer.toString());
    }
   
	/**
	 * Render the string into XML for a SOAP buffer.
	 */
	public static final String renderLocalizedStringAsXML (CMStringLocale locale, String value)
	{
		String localeID;								//	temp
		
		// The locale ID is written without escaping.
		if (locale == null)								//	if missing locale, output ""
			localeID = "";
		else
			localeID = locale.getLocaleID();
		if (value == null)
			value = "";
		
		int 
			nLen = value.length();						//	string length
		StringBuffer buffer								//	return buffer
			= new StringBuffer (localeID.length() + nLen + 128);

		buffer.append ("<locale xsi:type=\"xsd:string\">")
			.append (localeID)
			.append ("</locale><value xsi:type=\"xsd:string\">");
		
		if (nLen > 0)									//	skip empty strings
		{
			buffer.append (renderStringValueAsXML (value));
		}
			
		buffer.append ("</value>");
		return (buffer.toString());
	}
}
