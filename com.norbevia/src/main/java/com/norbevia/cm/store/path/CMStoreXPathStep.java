package com.norbevia.cm.store.path;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;

/**
 * One parsed XPath step: an optional axis, a node test and a list of predicates, where boolean
 * connectives sit between path predicates and a class predicate, if any, is kept at index 0.
 */
public class CMStoreXPathStep
    extends CMStorePathStep
{
    /**
     * validateClassPredicate controls whether a class predicate found while parsing is rejected
     * when its class is obsolete; the one-argument constructor leaves it false.
     */
    public CMStoreXPathStep(int axis, boolean validateClassPredicate)
    {
        super(axis);
        validateClassPredicate_ = validateClassPredicate;
    }
    /**
     *Path parsing class. Parses textual Xpath steps into this object
     *@param  axis	         The axis to start the parse on
     */
    public CMStoreXPathStep(int axis)
    {
        super(axis);
    }

    /**
     * '|', parentheses and ',' are made ordinary characters so that they reach Parse as single
     * tokens and can end a step or open a function call.
     */
    protected void initTokenizer(StreamTokenizer toker)
    {
        super.initTokenizer(toker);
        toker.ordinaryChar('|');
        toker.ordinaryChars('(', ')');
        toker.ordinaryChar(',');
    }

    /**
     *<p><b>PURPOSE: </b>Parse a single XPath step. </p>
     *<p>Parse a single XPath step to extract its class, the associated name and
     *the properties specified by predicate list. The step format is as follows:
     *<br><br>
     * [axis::][NodeTest] [Predicate]*
     *<br>Where axis specifies the relational axis to the next step, NodeTest
     *specifies the class of the entries for this step, and a PredicateList
     *describes the attributes they are filtered on.<br>
     *Parsing of the step stops at '/', '|', ')' or ','.
     */
    public void Parse(CMPathStepTokenizer toker)
        throws IOException, CMStoreParseException
    {
        // Parse resets the predicate list, so parsing the same object again discards the
        // predicates from any earlier parse.
        Predicates = new ArrayList<>();
        String previousWord = "";
        int iToken;
        initTokenizer(toker);

        boolean classPredicateSet = false;
        // A ')' or ',' ends the step without being consumed, because the pushBack after the loop
        // returns it to the enclosing parser.
        while((iToken = toker.nextToken()) != StreamTokenizer.TT_EOF && iToken != ')' && iToken != ','){

            if(iToken == StreamTokenizer.TT_WORD)
            {
                // this the logic one then we have a special  class of
                // things to do.
                if (parsingPredicates)
                {
                    // After the first '[' a bare word can only be the connective "and" or "or";
                    // any other word is rejected.
                    if(toker.sval.equalsIgnoreCase("and"))
                    {
                        CMStorePredicateBool pred = new CMStorePredicateBool("and");
                        Predicates.add(pred);
                    }
                    else if(toker.sval.equalsIgnoreCase("or"))
                    {
                        CMStorePredicateBool pred = new CMStorePredicateBool("or");
                        Predicates.add(pred);
                    }
                    else
                    {
                        throw new CMStoreParseException("cmBadNodeTestDef");
                    }
                }
                // else we just put the text that we have so far into the
                // previous word as this falls into the default thing.
                else
                    previousWord = previousWord + toker.sval;
            }
            else if(iToken == ':')
            {
                // One ':' followed by another makes an axis separator; a lone ':' is pushed back
                // and kept as part of the node-test word.
                iToken = toker.nextToken();
                if(iToken == ':')
                {
                    // 99 means no axis has been given yet
                    if (axis != 99)
                        throw new CMStoreParseException(
                            "cmPathAxisOnce");

                    // Axis codes used here: child and directChild give 1, descendant and
                    // directDescendant give 7, descendant-or-self gives 8, parent 11, ancestor 12,
                    // traverse 13, ancestor-or-self 14.
                    if(previousWord.equalsIgnoreCase("child"))
                    {
                        axis = 1;
                    }
                    else if(previousWord.equalsIgnoreCase("descendant"))
                    {
                        axis = 7;
                    }
                    else if(previousWord.equalsIgnoreCase("descendant-or-self"))
                    {
                        axis = 8;
                    }
                    // directChild and directDescendant are accepted as aliases
                    else if(previousWord.equalsIgnoreCase("directChild"))
                    {
                        axis = 1;
                    }
                    else if(previousWord.equalsIgnoreCase("directDescendant"))
                    {
                        axis = 7;
                    }
                    else if(previousWord.equalsIgnoreCase("parent"))
                    {
                        axis = 11;
                    }
                    else if(previousWord.equalsIgnoreCase("ancestor"))
                    {
                        axis = 12;
                    }
                    else if(previousWord.equalsIgnoreCase("traverse"))
                    {
                        axis = 13;
                    }
                    else if(previousWord.equalsIgnoreCase("ancestor-or-self"))
                    {
                        axis = 14;
                    }
                    else if(previousWord.length() > 0)
                    {
                        throw new CMStoreParseException("cmBadAxisDefAt", new CMException.Parm("Value", previousWord));
                    }
                    // An empty word before "::" is accepted and leaves the axis set to 99.
                    previousWord = "";
                }
                else
                {
                    previousWord = previousWord + ':';
                    toker.pushBack();
                }
            }
            else if (iToken == '[')
            {
                // check if class predicate is set, or set it here
                if (!classPredicateSet)
                  SetClassPredicate(previousWord);
                // The first '[' fixes the class predicate from the word read so far; later
                // brackets do not change it.
                classPredicateSet = true;

                // create a boolean predicate that is logical and of existing
                // predicate IFF the last element of the par is a path predicate
                if (Predicates.size() > 0)
                {
                    // The class name is compared as text, and this string lacks the ".path"
                    // package segment that SetClassPredicate compares against.
                    Object obj = Predicates.get(Predicates.size() - 1);
                    String name = obj.getClass().getName();
                    if (name.equals("com.norbevia.cm.store.CMStorePathPredicate"))
                    {
                        CMStorePredicateBool boolPred =
                            new CMStorePredicateBool("and");
                        Predicates.add(boolPred);
                    }
                }

                // now set the parse predicates flag to true
                parsingPredicates = true;
                CMStorePathPredicate pred =
                    new CMStorePathPredicate(toker, ']');

                // change to support the last() path function...
                // check that the node test at this step is something other
                // than the wildcard ("*")...
                if(previousWord == null || previousWord.length() <= 0 ||
                   previousWord.equalsIgnoreCase("*")){
                    // If so, then one predicate expression is permitted, and
                    // iff that expression uses the function last(), then the
                    // path is considered to be invalid...
                    CMStorePredicateElement
                        predTest = pred.PredicateExpressions.get(0);
                    // With an empty or "*" node test, only the first expression of the predicate
                    // is checked, and a last() call there rejects the whole step.
                    if(predTest.getClass() == CMStorePathPredicateFunction.class){
                        CMStorePathPredicateFunction func =
                            (CMStorePathPredicateFunction)predTest;
                        if(func.function_ == CMConstants.FUNC_LAST_DEF)
                            throw new CMStoreParseException(
                                   "cmInvalidPathLast");
                    }
                }

                // reset the previous word buffer
                previousWord = "";
                Predicates.add(pred);
                // The predicate parser may have changed the tokenizer settings, so they are
                // restored before step parsing continues.
                initTokenizer(toker);
            }
			else if((iToken == '/') || (iToken == '|'))
			{
				//Returned by the case of a simple step...
				toker.pushBack();
				// A '|' separator comes with the raw input, so surrounding spaces are trimmed from
				// the pending word; '/' is pushed back unchanged.
				if (iToken == '|')
				{
					// the raw i/p string was returned,
					// so make sure we strip off spaces!
					previousWord = previousWord.trim();
				}

				break;
			}
            else if(iToken == '(')
            {
                // The word before '(' must name a node-set function, which gives this step a "*"
                // node test and stops a class predicate from being set later.
                previousWord = previousWord.trim();
                // the word before '(' must name a node set function
                CMConstants.FunctionDef def =
                    CMConstants.findNodeSetFunction(previousWord);
                if(def == null)
                    throw new CMStoreParseException("cmBadCharInNodeTest",
                        new CMException.Parm("Value", Integer.toString(iToken)));
                // The '(' is pushed back so the function parser sees its own opening parenthesis.
                toker.pushBack();
                CMStorePathPredicateFunction pred
                    = new CMStorePathPredicateFunction(def, toker);
                Predicates.add(pred);
                initTokenizer(toker);
                SetNodeTest("*");
                classPredicateSet = true;
                continue;
            }
            else if(iToken == '\'')
            {
                throw new CMStoreParseException("cmBadCharInNodeTest",
                    new CMException.Parm("Value", Integer.toString(iToken)));
            }
            else
            {
                // this is just a default, we just need to concatenate all
                // the characters.
                previousWord = previousWord + (char)iToken;
            }
        }
        toker.pushBack();

        if(!classPredicateSet){
          SetClassPredicate(previousWord);
          classPredicateSet = true;
        }

        // A parent step written as ".." has an empty node test; "*" is filled in so that it passes
        // the check below.
        if(NodeTest.length()<=0 && axis == 11)
            {
                //check: 3::../@name
                SetNodeTest("*");
            }
        if(NodeTest.length()<=0)
            throw new CMStoreParseException("cmEmptyNodeTest");
        // Capture any filter permissions we've read from the path...
        filterPermissions_ = toker.getFilterPermissions();
        requiresReadAccess_ = toker.requiresReadAccess();
    }

    /**
     *<p>Set class filter if present in CMStoreXPathStep
     */
    private void SetClassPredicate(String pred) throws CMStoreParseException
    {
        if(pred!=null && pred.length()>0)
          {
            SetNodeTest("*");
            if (pred.equalsIgnoreCase("*"))
                return;
            else if (pred.equals(".."))
              {
                //workaround for 3::../@name
                if (axis==99 || axis==11)
                  {
                    axis = 11;
                    return;
                  }
                else
                  {
                    throw new CMStoreParseException("cmPathAxisOnce");
                  }
              }
            try
              {
                CMStorePathPredicate predicate = new CMStorePathPredicate();
                classpredicate_ = predicate.CreateClassPredicate(pred);

                // sometimes this call must be bypassed. For example, when the path
                // is used by the extract move command, it does not have a valid
                // user context.
                if (validateClassPredicate_)
                  validateClassPredicateNotObsolete();

                if (Predicates.size() > 0)
                {
                    Object obj = Predicates.get(Predicates.size() - 1);
                    String name = obj.getClass().getName();
                    if (name.equals("com.norbevia.cm.store.path."+
                                    "CMStorePathPredicate"))
                    {
                        CMStorePredicateBool boolPred =
                            new CMStorePredicateBool("and");
                        // The "and" is inserted first, so the class predicate added after it ends
                        // up at index 0 with the connective right behind it.
                        Predicates.add(0, boolPred);
                    }
                }
                Predicates.add(0, predicate);
              }
            catch (CMStoreParseException parse)
              {
                throw parse;
              }
            catch (CMStoreNotAvailable notAvailable)
              {
                // no class predicate will be added...
              }
            catch (CMStoreUnexpected unexpected)
              {
                // no class predicate will be added...
              }
          }
    }

    /**
     * Returns the name of the first predicate that has one.
     */
    public String getName()
    {
        // Every element is cast to CMStorePathPredicate, so a boolean connective or function
        // predicate in the list makes this cast fail. Returns null when the list is empty or no
        // predicate has a name.
        if( Predicates != null && Predicates.size() > 0)
        {
            int i = 0;
            String name= new String();

            for(i = 0; i < Predicates.size(); i++)
            {
                // the first predicate can be the class type descriptor if it
                // was not skipped! so, loop here to verify each of the predicates
                // from 0 to size() and then take the first match here as the name.
                CMStorePathPredicate pred =
                    (CMStorePathPredicate) Predicates.get(i);
                name = pred.getName();
                if(name != null) break;
            }
            return name;
        }
        return null;
    }

    /**
     * Sets the object class that can be used to obtain all the properties of
     * the class. The objectclass will be used to validate against the list
     * of properties that exists for this path step.
     *
     * Note: this code will retro actively set the classpredicate too.
     *
     * @param objClass the class of this path step
     */
    public void setClass(CMObjectClass objClass)
    {
        classpredicate_ = objClass;

        // don't even both to go through this if there are no predicates present
        // in the path step.
        if (Predicates != null && Predicates.size() > 0)
        {
            // A class predicate is recognised by its shape: three expressions, an objectClass
            // attribute first and a string literal third, for example objectClass = 'x'. Only that
            // literal is replaced with the new class name.
            CMStorePathPredicate pred = (CMStorePathPredicate) Predicates.get(0);

            // Use this heuristic to recognize the single predicate expression
            // that represents the class path predicate in the XPath.
            if (pred.PredicateExpressions.size() == 3)
            {
                CMStorePredicateElement predEl =
                    pred.PredicateExpressions.get(0);
                if (predEl.getClass() == CMStorePredicateAttribute.class)
                {
                    CMStorePredicateAttribute predAttr =
                        (CMStorePredicateAttribute) predEl;
                    if (predAttr.property == CMProperty.OBJECTCLASS)
                    {
                        // ok so the property now has been verified to be the correct
                        // classpredicate! Therefore, we can proceed to... change
                        // the third part of the predicaiton expression!
                        predEl = pred.PredicateExpressions.get(2);

                        if (predEl.getClass() == CMStorePredicateStringLiteral.class)
                        {
                            CMStorePredicateStringLiteral predLiteral = (CMStorePredicateStringLiteral) predEl;

                            // change the literal with the string name of the class that is now
                            // associated with the current path step.
                            predLiteral.literal = objClass.getName();
                        }
                    }
                }
            }
        }
    }

    public void validateClassPredicateNotObsolete() throws CMStoreParseException
    {
        if (classpredicate_ != null && classpredicate_.isObsolete() == true)
        {
            throw new CMStoreParseException("cmBadClass", new CMException.Parm("Class", classpredicate_.getName()));
        }
    }

    /**
     * Specifies if this step is burstable, either as decided by the base
     * step or by the metadata of the class predicate.
     *
     * @return boolean true if the path is burstable, otherwise false.
     */
    public boolean isBurstStep()
    {
        // Burstable if either the base step or the class metadata says so; with no class
        // predicate, only the base decides.
        boolean b =super.isBurstStep();
        if(classpredicate_ != null && !b)
        {
            b =classpredicate_.isBurstable();
        }

        return b;
    }

    /**
     * This class is used to carry the class predicate for the entire step.
     * If this object is null, then it means that there was no class predicate
     * in this step.
     */
    public CMObjectClass classpredicate_ = null;

    /**
     * Control whether or not the Path step validates that its class predicate
     * is not obsolete.
     */
    private boolean validateClassPredicate_;
}
