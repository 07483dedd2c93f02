package com.norbevia.cm.util.stax;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a String containing an XPath (e. g.
 * /a/b/c) into an array of String values, with
 * each element in the array being a step in
 * the path.
 */
public class PathParser
{
   private List<String> steps;

   /**
    * Constructs a PathParser object, which will
    * parse the given String into an array
    * 
    * @param path The XPath to be stored as steps
    */
   public PathParser( String path )
   {
      // Leading, trailing and repeated slashes yield no steps. Example: "/a//b/" gives [a, b]; "/"
      // gives an empty list.
      String[] pathList = path.split("/");
      List<String> pathSteps = new ArrayList<String>();
      for ( String step : pathList )
      {
         if ( step.length() > 0 )
         {
            pathSteps.add(step);
         }
      }
      steps = pathSteps;
   }

   /**
    * Returns the array of String objects which
    * represent what was a String path holding
    * nodes separated by forward slashes.  Each
    * step in the array holds the node name after
    * the "/" separator.
    * 
    * @return The array of Strings, with each String
    * being a node in the parsed XPath
    */
   public String[] getSteps()
   {
      // A fresh array each call, so callers cannot change the stored steps through it.
      return steps.toArray( new String[steps.size()] );
   }

}
