/*
 * Wraps a StAX reader and, as the caller pulls events through next, walks a list of element names
 * and collects the text under the element matching the last name. A start element whose local name
 * equals the current step moves on to the next step, regardless of nesting depth. At the last
 * step, character events are collected until an element with that name ends. After that, searching
 * stops and getValue returns the collected text, or null if no text was seen.
 */
package com.norbevia.cm.util.stax;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * Essentially a XPath predicate to check for the
 * path within the XML to the variable value being
 * parsed for.  Given a XML node path, the delegate
 * will build a String containing the text found under
 * the node.
 */
public class PathDelegate extends StreamReaderDelegate
{
   private final List<String> steps;
   private boolean foundValue;
   /**
    * Index into steps of the name being looked for; it only moves forward.
    */
   private int currentPos;
   private boolean writeChars;
   private StringBuilder valueBuilder;

   public PathDelegate(XMLStreamReader staxXMLReader, List<String> steps)
   {
      super( staxXMLReader);
      this.steps = steps;
      currentPos = 0;
      foundValue = false;
      writeChars = false;
   }

   @Override
   public int next() throws XMLStreamException
   {
      int event = super.next();

      if ( stillSearching() )
      {
         switch (event)
         {
            case START_ELEMENT:
               String localName = getLocalName();
               if ( searchingFor(localName) )
               {
                  if ( lastStep() )
                  {
                     writeChars = true;
                  }
                  else
                  {
                     nextStep();
                  }
               }
               break;
            case END_ELEMENT:
               if ( searchingFor(getLocalName()) && lastStep() )
               {
                  writeChars = false;
                  foundValue = true;
               }
               break;
            case CHARACTERS:
               if ( writeChars )
               {
                  // Text can arrive in several character events, so each one is appended rather
                  // than replacing the earlier part.
                  getStringBuilder().append( getText() );
               }
         }
      }
      return event;
   }

   private StringBuilder getStringBuilder()
   {
      if ( valueBuilder == null )
      {
         valueBuilder = new StringBuilder();
      }
      return valueBuilder;
   }

   private void nextStep()
   {
      currentPos++;
   }

   private boolean lastStep()
   {
      return currentPos == (steps.size() - 1);
   }

   private boolean searchingFor( String localName )
   {
      return steps.get( currentPos).equals( localName );
   }

   public String getValue()
   {
      if ( valueBuilder == null )
      {
         return null;
      }
      return valueBuilder.toString();
   }
   
   private boolean stillSearching()
   {
      return !foundValue;
   }

   public static List<String> parsePath(String path)
   {
      // For "/a//b/" the split gives "", "a", "", "b"; the empty pieces are dropped, leaving [a,
      // b].
      String[] pathList = path.split("/");
      List<String> pathSteps = new ArrayList<String>();
      for ( String step : pathList )
      {
         if ( step.length() > 0 )
         {
            pathSteps.add(step);
         }
      }
      return pathSteps;
   }

}
