package com.norbevia.cm.cmbrowser.parsing;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.data.Policies;
import com.norbevia.cm.cmtools.core.data.CMProperty;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.exceptions.ParsingException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Holds common methods for parsing responses
 *
 */
public class CMBrowserParsingUtil
{
   /**
    * Parses the provided XML Document, creating CMBrowserTreeItems
    * which it adds as children to the provided parent CMBrowserTreeItem.
    */
   public static void addChildrenTo( CMBrowserTreeItem parent, Document childrenDoc ) throws CMToolsException
   {      
      // Items are parsed in full before any is attached, so a parse failure leaves the parent
      // without any of the new children.
      List<CMBrowserTreeItem> items = parseItems( childrenDoc );
      for ( CMBrowserTreeItem item : items )
         parent.addChild( item );
   }

   /**
    * Parses the provided XML Document containing one or more items
    * and returns a List of CMBrowserTreeItem objects.
    */
   public static List<CMBrowserTreeItem> parseItems( Document doc ) throws CMToolsException
   {
      // Find all the <<NS>>item elements
      List<Node> childrenItems = doc.selectNodes( "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='queryResponse']/*[local-name()='queryResult']/*[local-name()='item']" );
               
      // Sized to the matched item count; items lacking a searchPath or defaultName value are
      // skipped, so the result may be shorter.
      List<CMBrowserTreeItem> items = new ArrayList<CMBrowserTreeItem>( childrenItems.size() );

      for ( Iterator<Node> i = childrenItems.iterator(); i.hasNext(); )
      {
         Element childrenItem = (Element)i.next();
         
         // Find the defaultName value to use as the tree item's name
         Node childrenDefaultNameValue = childrenItem.selectSingleNode( "*[local-name()='defaultName']/*[local-name()='value']" );
         
         // Find the searchPath value
         Node eleSearchPath = childrenItem.selectSingleNode( "*[local-name()='searchPath']/*[local-name()='value']" );
         
         // Make sure these required elements exist before continuing            
         if ( eleSearchPath != null && childrenDefaultNameValue != null )
         {
            // searchPath uses getText (this node's direct text only) while the name below uses
            // getStringValue (all nested text).
            String searchPath = eleSearchPath.getText();
            CMBrowserTreeItem child = new CMBrowserTreeItem( childrenDefaultNameValue.getStringValue(), searchPath );
            items.add( child );

            // Loop through all the elements to see which ones are properties
            List<Element> propertyElements = childrenItem.elements();               
            // Every child element becomes a property, including searchPath and defaultName
            // themselves, so those also appear in the property list.
            for ( int x=0; x<propertyElements.size(); x++ )
            {
               Element propEle = propertyElements.get( x );
               
               // Polymorphic types aside, we can assume that we can get
               // the property name by its equivalent element name
               String name = propEle.getName();
               
               // The policies element is parsed into a Policies object instead of being stored as
               // a plain CMProperty.
               if ( name.equals( "policies" ) )
               {
                  // Throws ParsingException when schemaInfo/acquired is missing, which aborts
                  // parsing of every remaining item.
                  parsePolicies( child, propEle );
               }
               else
               {                       
                  // Remove the schemaInfo
                  Element schemaInfo = propEle.element( "schemaInfo" );
                  // schemaInfo is detached from the live response tree before the element is kept
                  // on the property, so it never shows up in the stored XML.
                  if (schemaInfo != null)
                     schemaInfo.detach();
                  
                  // Get the value and valueType of the property
                  String value = null;
                  String propertyType = null;
                  String valueType = null;
                  propertyType = propEle.attributeValue( "type" );               
                  Element valEle = propEle.element( "value" );
                  if ( valEle != null )
                  {
                     // Only the direct text is taken; a value with nested elements yields just its
                     // surrounding whitespace here, unlike addProperties, which serializes the
                     // children.
                     value = valEle.getText();
                     valueType = valEle.attributeValue( "type" );
                  }
                     
                  // value and valueType stay null when the property has no value child.
                  CMProperty property = new CMProperty( name, value, propertyType, valueType, propEle );
                  child.addProperty( property );
                  // Runs after addProperty so objectClass and hasChildren are stored as properties
                  // and also copied onto the item.
                  handleSpecialProperty( child, property );               
               }
            }
         }
      }
      return items;
   }

   private static void parsePolicies( CMBrowserTreeItem child, Element policiesElement ) throws CMToolsException 
   {
      Policies policies = parsePolicies( policiesElement );
      child.setPolicies( policies );
   }

   /**
    * Parses the XML response containing the item's properties
    * and adds those properties to the given item
    *
    * @throws EmptyQueryResultException 
    */
   public static void addProperties( CMBrowserTreeItem item, Document response ) throws EmptyQueryResultException
   {
      // Find the element with <<NS>>:item as the parent node
      Element respEle = (Element)response.selectSingleNode( "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='queryResponse']/*[local-name()='queryResult']/*[local-name()='item']" );

      // No item in the response means the searchPath matched nothing; the search path is reported
      // instead of returning silently with no properties.
      if ( respEle == null ) {
    	  throw new EmptyQueryResultException( item.getSearchPath() );
      }
      
      // Loop through all the elements to see which ones are properties
      List<Element> propertyElements = respEle.elements();
      // Unlike parseItems, schemaInfo is not detached here and policies is kept as an ordinary
      // property.
      for ( int x=0; x<propertyElements.size(); x++ )
      {
         Element propEle = propertyElements.get( x );
         
         // Get the name of the property from its element name
         String name = propEle.getName();
         
         // Get the value and valueType of the property
         String value = null;
         String valueType = null;
         boolean isComplex = false;
         String propertyType = propEle.attributeValue( "type" );               
         Element valEle = propEle.element( "value" );
         if ( valEle != null )
         {
            valueType = valEle.attributeValue( "type" );
            
            // A value counts as complex only when it holds child elements; a value with only text
            // or no content goes to the plain-text branch.
            if ( !valEle.isTextOnly() && valEle.elements().size() != 0 )
            {
               // property value contains child elements - stringify it
               isComplex = true;
               List<Element> valChildren = valEle.elements();
               if ( valChildren != null )
               {
                  // Children are pretty-printed one by one and joined with newlines, with no
                  // newline after the last, e.g. two children give "<a/>\n<b/>".
                  StringBuffer buf = new StringBuffer();
                  for ( Iterator<Element> i = valChildren.iterator(); i.hasNext(); )
                  {
                     Element child = i .next();
                     try
                     {
                         // Pretty print the xml
                		 OutputFormat format = OutputFormat.createPrettyPrint();	            
	                     StringWriter writer = new StringWriter();  
	                     XMLWriter prettyWriter = new XMLWriter( writer, format );  
	                     prettyWriter.write( child );  
	                     // Closing flushes the pretty printer so the StringWriter holds the full
	                     // output before it is read.
	                     prettyWriter.close();  
	                     writer.close();
	                     String childString = writer.toString().trim(); 
	                     buf.append( childString );
	                     if ( i.hasNext() )
	                        buf.append( "\n" );
                     }
                     catch ( IOException e )
                     {
                        // don't prettyprint the xml if there's an error
                        buf.append( child.asXML() ).append( "\n" );
                     }
                  }
                  // value is built from the value element's children only; the wrapping value
                  // element itself is left out.
                  value = buf.toString();
               }
            }
            else
            {
               // property value is only text
               value = valEle.getText();
            }
         }
               
         CMProperty property = new CMProperty( name, value, propertyType, valueType, propEle );
         property.setComplex( isComplex );
         item.addProperty( property );
         handleSpecialProperty( item, property );
      }
   }

   /**
    * Certain properties require special handling - currently handle "objectClass" and "hasChildren"
    */
   private static void handleSpecialProperty( CMBrowserTreeItem item, CMProperty property )
   {
      String propName = property.getName();
      if ( propName.equals( "objectClass" ) )
         item.setObjectClass( property.getValue() );
      else if ( propName.equals( "hasChildren" ) )
      {
         // Boolean.valueOf maps null or any text other than "true" (case ignored) to false.
         item.setHasChildren( Boolean.valueOf( property.getValue() ) );
      }
   }

   /**
    * Parses the provided policies element into a Policies object.
    * 
    * @param policiesElement - A DOM4J Element and assumed to be of type cmf:policies
    * 
    * @return A new Policies object
    * @throws ParsingException If any error occurs while parsing the element.
    */
   public static Policies parsePolicies( Element policiesElement ) throws ParsingException
   {
      // Relative path with no namespace test, so it matches only unqualified schemaInfo and
      // acquired elements; the query must request schemaInfo.
      Element acquiredElement = (Element)policiesElement.selectSingleNode( "schemaInfo/acquired" );
      if ( acquiredElement == null )
         throw new ParsingException( "Missing expected SOAP Body element queryResponse/queryResult/item/policies/schemaInfo/acquired" );

      // Any text other than "true" (case ignored) parses as false.
      boolean acquired = Boolean.parseBoolean( acquiredElement.getText() );
      Policies policies = new Policies( acquired );  
      
      List<Node> policyElements = policiesElement.selectNodes( "value/item" );          
      for ( Node policyElement : policyElements )
      {
         Policies.Policy policy = parsePolicy( (Element)policyElement );
         policies.addPolicy( policy );
      }
      
      return policies;
   }

   /**
    * Parse the provided policy element.
    */
   private static Policies.Policy parsePolicy( Element policyElement ) throws ParsingException
   {
      // string() yields an empty string, never null, when the path is absent.
      String searchPath = (String)policyElement.selectObject( "string(securityObject/searchPath/value)" );
      
      // Parse the objectClass
      String objectClass = (String)policyElement.selectObject( "string(securityObject/@*[local-name()='type'])" );
      // A type like "prefix:account" becomes "account"; a value without a colon is kept as is.
      int colonLocation = objectClass.indexOf( ':' );
      if ( colonLocation >= 0 )
         objectClass = objectClass.substring( colonLocation + 1 );
      
      Policies.Policy policy = new Policies.Policy( searchPath, objectClass );
      
      // Find all Permission items of this Policy item and add them to the Policy object
      
      List<Node> permissionElements = policyElement.selectNodes( "permissions/item" );
      for ( Node permission : permissionElements )
      {
         // Get the permission type and the access - don't worry about checking if they exist - if they are malformed, just throw an exception
         String name = ((Element)permission).elementText( "name" );
         String access = ((Element)permission).elementText( "access" );
         // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
         // when name or access is missing; neither is wrapped in ParsingException.
         policy.setAccess( Policies.Permission.valueOf( name ), Policies.PolicyAccessEnum.valueOf( access ) );
      }
      
      return policy;
   }

}
