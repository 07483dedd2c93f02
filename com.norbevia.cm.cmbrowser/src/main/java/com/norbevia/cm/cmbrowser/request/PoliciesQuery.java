package com.norbevia.cm.cmbrowser.request;

import com.norbevia.cm.cmbrowser.data.Policies;
import com.norbevia.cm.cmbrowser.parsing.CMBrowserParsingUtil;
import com.norbevia.cm.cmtools.core.exceptions.ParsingException;
import com.norbevia.cm.cmtools.core.request.QueryRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Query for one object's policies only; parse fills policies, which stays null until parse has
 * run.
 */
public class PoliciesQuery 
   extends QueryRequest 
{
   private Policies policies;
   
   /**
    * Constructs a request to query for the cmf:policies property.
    * 
    * @param searchPath Search path of the object on which the policies resides
    */
   public PoliciesQuery( String searchPath )
   {
      super( searchPath,
             new String[] { "policies" },
             null );

      // schemaInfo must be requested because parsePolicies fails without schemaInfo/acquired.
      this.options_schemaInfo = true;
   }
   
   /**
    * Gets the parsed policies response from this request.
    * 
    * @return The policies for the object associated with this request
    */
   public Policies getPolicies()
   {
      return policies;
   }

   /**
    * Override parsing to convert the XML into Policies object
    */
   @Override
   public void parse( Document doc ) throws ParsingException
   {
      // Find the policies element from the response
      Element policiesElement = (Element)doc.selectSingleNode( "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='queryResponse']/*[local-name()='queryResult']/item/policies" );
      // Thrown when the object is missing or when no policies element is present in the response.
      if ( policiesElement == null )
         throw new ParsingException( "Missing expected SOAP Body element queryResponse/queryResult/item/policies" );
      
      this.policies = CMBrowserParsingUtil.parsePolicies( policiesElement );
   }
}
