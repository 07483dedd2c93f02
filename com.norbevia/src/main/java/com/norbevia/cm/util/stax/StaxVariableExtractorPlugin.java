package com.norbevia.cm.util.stax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StaxVariableExtractorPlugin
{
   private List<String> pluginPath;
   private Map<String,Boolean> elementPresent;
   private Map<String,String> elementText;
   private Path[] extractorPaths;
   private Path[] existancePaths;
   private boolean hasChildren;

   /**
    * Default plugin constructor:  Holds
    * the Path[] given for the path checker
    * for text() nodes and the Path[]
    * used to check for presence of element
    * nodes.
    * 
    * Set internal variables.
    * 
    * @param textExtractorPaths The Path[] holding
    * paths to be checked for text() events.
    * @param existancePaths The Path[] holding
    * paths to determine presence of elements
    * nodes in the document
    */
   public StaxVariableExtractorPlugin( Path[] textExtractorPaths, Path[] existancePaths)
   {
      // Element names under the section element, outermost first, forming the path every Path is
      // matched against.
      pluginPath = new ArrayList<String>();
      elementPresent = new HashMap<String,Boolean>();
      elementText = new HashMap<String,String>();
      hasChildren = false;
      extractorPaths = textExtractorPaths;
      this.existancePaths = existancePaths;
   }

   /**
    * A section delegate will inform the plugin via
    * the startElement method that a node has been
    * visited in the XML document.  All nodes within
    * the expected section of XML for this plugin
    * will be given to the plugin for processing.
    * The plugin can then add the node name given
    * to an internal path trace.
    * 
    * @param localName The name of the element node
    */
   public void startElement(String localName )
   {
      // Set on the first element inside the section and never reset.
      if ( hasChildren == false )
      {
         hasChildren = true;
      }

      pluginPath.add( localName );

      // A variable becomes present once any element at its path starts, even if the element has no
      // text.
      for ( Path checker : existancePaths )
      {
         if ( pathIs( checker) )
         {
            elementPresent.put( checker.getVariable(), true );
         }
      }
      // A text variable starts empty at each start of its element, so text() collects only that
      // element's own text.
      for ( Path path : extractorPaths )
      {
         if ( pathIs(path) )
         {
            elementText.remove( path.getVariable() );
         }
      }
   }

   /**
    * With each end node encountered, the section
    * delegate will remove that node from the
    * plugin's internal path.
    * 
    * @param localName The node name of the end node.
    */
   public void endElement(String localName)
   {
      // remove the innermost occurrence, which is the element being closed
      int index = pluginPath.lastIndexOf(localName);
      if ( index >= 0 )
      {
         pluginPath.remove(index);
      }
   }

   /**
    * Not every text() node will be written to
    * the plugin's internal data holding.  This
    * is important because it allows each plugin
    * to more efficiently parse the XML and collect
    * the text() values needed.  Some plugins may
    * not need to hold text() values from nodes
    * (determined as variables, in this model)
    * even if it belongs to nodes found in the path
    * expected of the plugin, and these variables
    * would unnecessarily clutter up the plugin's
    * internal text() value holding if they
    * were stored.
    * 
    * Based on the plugin's text() extraction
    * check paths, text will only be added to
    * the plugin's internal text() holding when
    * the paths check successfully as a match.
    * 
    * @param text The text() node value to be 
    * added to the plugin's holding if it checks
    * successfully as needed.
    */
   public void text(String text)
   {
      // Each text event is appended to the text stored since the element started, so split text
      // is kept whole and a repeated element keeps its last text.
      for ( Path path : extractorPaths )
      {
         if ( pathIs(path) )
         {
            String previous = elementText.get( path.getVariable() );
            elementText.put( path.getVariable(), previous == null ? text : previous + text );
         }
      }
   }

   /**
    * Default implementation of the method
    * used by the text() and startElement() methods
    * which checks whether the given path
    * matches the current node path of the
    * plugin object.
    * 
    * Uses the Path object for matching to
    * determine whether a path matches the
    * plugin's path or not.
    * 
    * @param path The Path object to be compared
    * to the plugin's path determined from the
    * start node events in the section delegate.
    * @return True if the path matches the
    * plugin's instance path in internal holding.
    */
   protected boolean pathIs( Path path )
   {
      return path.pathMatches( pluginPath );
   }

   /**
    * Checks for the boolean value matching an
    * element check variable for the variable name
    * given.
    * 
    * @param variableName The variable to look up
    * in the element check holding.
    * @return True if the element variable is present.
    */
   public boolean elementPresent( String variableName )
   {
      // Absent variables report false rather than failing on unboxing null.
      return elementPresent.containsKey( variableName )
             && elementPresent.get( variableName );
   }

   /**
    * Called by the section delegate when the
    * element at the plugin's section path is
    * reached, before any startElement call for
    * the nodes inside the section.
    * 
    * This method should do any required actions
    * in order to properly ready the plugin to
    * visit nodes within its expected section.
    */
   public void activate()
   {
   }

   /**
    * Called by the section delegate when the
    * plugin's section ends or parsing stops,
    * to do any post-processing of data.  This
    * may be used simply to perform data
    * construction in an efficient manner, such as
    * parsing/splitting a series of variables stored
    * as a single line of comma-separated values.
    */
   public void deactivate()
   {
   }

   /**
    * Returns the text stored for the given variable.
    * 
    * @param variableName The variable name to be
    * looked up in the stored variable holding
    * @return A String value representing the text()
    * data from the one or more nodes representing
    * this variableName
    */
   public String getTextValue(String variableName)
   {
      // Null when no text was seen at that variable's path.
      return elementText.get(variableName);
   }

   /**
    * True if the plugin has visited *any* element
    * nodes within its expected section of XML.
    * Used by a higher-level parser to determine
    * necessary action.
    * 
    * @return True if one or more element nodes
    * have been visited.
    */
   public boolean hasChildren()
   {
      return hasChildren;
   }
}
