package com.norbevia.cm.util.stax;

import java.util.List;

/**
 * A Path instance represents a full or partial
 * XPath statement used to evaluate XML nodes
 * based on their location in the XML document.
 * A given path instance will evaluate true to
 * the XML given, or not.
 */
public class Path
{
   private String variable;
   private String[] path;

   public Path( String variableName, PathParser pathParser )
   {
      variable = variableName;
      // Steps are copied out of the parser once; later parser changes do not affect this path.
      path = pathParser.getSteps();
   }

   public void setVariable(String variable)
   {
      this.variable = variable;
   }

   public String getVariable()
   {
      return variable;
   }

   private String[] getMatchPath()
   {
      return path;
   }

   /**
    * Evaluates true if the given path
    * of XML nodes (e. g. "a/b/c") matches
    * the path assigned to this evaluator instance.
    * In order to return true, the given path
    * must match in so far as any given integration
    * plugin would be able to use the XML. This requires two things:
    * <p><ol>
    * <li>The given path length must be the same as the expected path
    * <li>All steps in the given path must match the corresponding
    * expected path steps in sequence
    * </ol>
    * 
    * @param testPath A given path to be compared to the instance path.
    * @return True if the given path matches this instance's path
    */
   public boolean pathMatches( List<String> testPath )
   {
      // An empty test path never matches, even against a path parsed from "" or "/".
      if ( !thereAreSteps(testPath) )
      {
         return false;
      }

      String[] elements = getMatchPath();

      // Size check must come first; stepsMatch indexes the test list by the expected path's
      // indices.
      if ( !pathSizesMatch(testPath, elements) )
      {
         return false;
      }

      return stepsMatch(testPath, elements);
   }

   /**
    * Evaluates the path steps between the given
    * XML path list and the expected path array of
    * step names to determine whether all steps
    * match in sequence
    * 
    * @param nodePath  The path steps (nesting from
    * top-level to node) being evaluated for this
    * instance
    * @param pathSteps The expected path steps
    * @return True if all path steps match
    */
   private boolean stepsMatch( List<String> nodePath, String[] pathSteps )
   {
      // Walks from the deepest step up, so paths differing only in the leaf fail on the first
      // comparison. Example: "a/b/c" against [a, b, d] stops at index 2.
      for (int i = pathSteps.length - 1; i >= 0; i--)
      {
         // Names are compared exactly, with case and without namespace.
         if ( !nodePath.get(i).equals( pathSteps[i]) )
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Returns true if the given path has the same
    * number of steps in it as the expected
    * instance path.
    * 
    * @param testPath The list of steps being evaluated
    * @param path The expected path steps
    * @return True if the path lengths match
    */
   private boolean pathSizesMatch(List<String> testPath, String[] path)
   {
      return path.length == testPath.size();
   }

   /**
    * 
    * @param steps The list of steps being evaluated
    * @return True if the list holds at least one step,
    * false if it is empty
    */
   private boolean thereAreSteps(List<String> steps)
   {
      if ( steps.size() > 0 )
      {
         return true;
      }
      return false;
   }
}
