/*
 * Wraps a StAX reader and, as events are pulled through next, walks the parsed path one name at a
 * time until the element for the last step opens. It then activates the plugin and forwards each
 * later start, end and character event to it. Processing stops for good when an element named by
 * the current step closes, which deactivates the plugin, or when a start element has an href
 * attribute, after which parseSuccessful is false. Events always return to the caller unchanged.
 */
package com.norbevia.cm.util.stax;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * Passes the events of the XML section at the given path
 * to a plugin.  Stops at the end of the section or at
 * the first element carrying an href attribute.
 */
public class StaxSectionDelegate extends StreamReaderDelegate
{
   private final static String HREF = "href";
   
   private String[] pathToPlugin;
   private boolean active = true;
   private boolean inPlugin = false;
   private int currentPos = 0;
   private StaxVariableExtractorPlugin plugin;
   private boolean encounteredHREF;

   /**
    * 
    * @param staxXmlReader The reader being wrapped
    * @param plugin The plugin receiving the section's events
    * @param path The path to the section handled by the plugin
    */
   public StaxSectionDelegate(XMLStreamReader staxXmlReader, StaxVariableExtractorPlugin plugin, PathParser path)
   {
      super(staxXmlReader);
      this.plugin = plugin;
      pathToPlugin = path.getSteps();
   }

   @Override
   public int next() throws XMLStreamException
   {
      int event = super.next();
      if (active)
      {
         switch (event)
         {
            case START_ELEMENT: startElement();
               break;
            case END_ELEMENT: endElement();
               break;
            case CHARACTERS: characters();
               break;
         }
      }
      return event;
   }

   private void endElement()
   {
      String localName = getLocalName();
      if ( inPlugin )
      {
         // The plugin receives the closing event before the section check, so the end that closes
         // the section is passed to it as well.
         plugin.endElement(localName );
      }
      if (searchingFor(localName))
      {
         // end of our block!
         active = false;
         plugin.deactivate();
      }
   }

   private void characters()
   {
      if ( inPlugin )
      {
         plugin.text(getText());
      }
   }

   private void startElement()
   {
      if ( includesHREF() )
      {
         encounteredHREF = true;
         active = false;
         if ( inPlugin )
         {
            plugin.deactivate();
         }
      }
      else
      {
         handleElementStart();
      }
   }
   
   private void handleElementStart()
   {
      String localName = getLocalName();
      if ( inPlugin )
      {
         plugin.startElement(localName);
      }
      else if ( searchingFor(localName) )
      {
         advanceIterator();
      }
   }

   private void advanceIterator()
   {
      // With steps a, b, c, currentPos reaches 2 when b opens; opening c gives 2 + 1 == 3, so the
      // plugin is activated instead of advancing, and currentPos stays on the last step.
      if ( currentPos + 1 == pathToPlugin.length )
      {
         inPlugin = true;
         plugin.activate();
      }
      else
      {
         currentPos++;
      }
   }

   private boolean includesHREF()
   {
      int attributeCount = getAttributeCount();
      for ( int i = 0; i < attributeCount; i++ )
      {
         String attributeName = getAttributeLocalName( i );
         // Only the local name is compared after lowercasing, so HREF or Href in any namespace
         // also stops parsing.
         if ( attributeName.toLowerCase().equals( HREF ) )
         {
            return true;
         }
      }
      return false;
   }

   private boolean searchingFor( String localName )
   {
      return pathToPlugin[currentPos].equals(localName);
   }

   public StaxVariableExtractorPlugin getPlugin()
   {
      return plugin;
   }
   
   public boolean parseSuccessful()
   {
      return !encounteredHREF;
   }

}
