/*
 * Holds a parsed store query as the ordered list fullPath_, which contains steps or, when
 * bCompound_ is set, nested paths forming a union written with "|". String forms come from the
 * steps: getPath caches the parent part in path_, getFullPath adds the encoded last step, and
 * getCAMQuery, getCacheQueryPath and getWhereClause call ResolveCurrentUserSteps before asking the
 * steps for their parts. getParent, getChild and removeStep mostly return new CMStoreXPath objects
 * whose lists share the step objects, while append changes this path's own list. Once
 * setLocksHaveBeenObtained is called, the Lock Manager usage flag cannot change until
 * clearLocksHaveBeenObtained.
 */
package com.norbevia.cm.store.path;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class CMStorePath implements ICMStorePath {

    public CMStorePath() {
        super();
        // The usage flag starts at 10 and can be changed by setLockManagerUsageFlag only until
        // locks are recorded as obtained.
        usageLockManager_ = 10;
    }

    /**
     * resetSyntax makes every character an ordinary token, so spaces and tabs arrive as their own
     * character codes and have to be skipped by hand.
     */
    protected void initTokenizer( StreamTokenizer toker ) {
        // setup tokenizer for CMStorePath - no numbers, no comments, no eol
        toker.resetSyntax();
        toker.slashSlashComments( false );
        toker.slashStarComments( false );
        toker.eolIsSignificant( false );

        // Reads until the first token that is not a space or tab. pushBack then makes the next
        // nextToken call return that token again, so parsing starts at the first significant
        // character. pushBack runs even when a read fails, and the IOException is swallowed.
        try {
            // skip leading white space
            while (isWhiteSpace( toker.nextToken()) ){ }
        } catch ( IOException e) {

        } finally {
            // backup and let normal processing continue
            toker.pushBack();
        }
    }

    protected boolean isWhiteSpace(int token) {
        // 32 and 9 are the character codes of space and horizontal tab. Newlines and other
        // whitespace are not skipped.
        return token == 32 || token == 9;
    }

    /**
     * A subclass can override this to create a different step type for the given axis.
     */
    protected CMStorePathStep CreateNewStep(int axis) {

        return new CMStorePathStep(axis);
    }

    // returns "" if there is no last element
    public String getName() {

        // An empty or null step list gives the empty string.
        if ((fullPath_ == null) || (fullPath_.size() == 0))
            return "";

        CMStorePathStep lastStep = (CMStorePathStep) fullPath_.get(fullPath_.size() - 1);
        return lastStep.getName();
    }

    // returns "" if there is no last element
    public String getNameEncoded() {

        if ((fullPath_ == null) || (fullPath_.size() == 0))
            return "";

        // Uses the same encoded form as getPath, so getPath() + getNameEncoded() rebuilds the full
        // path.
        return ((CMStorePathStep) fullPath_.get(fullPath_.size() - 1)).toStringEncoded();
    }

    public String getPath() {
        // Built on the first call and kept in path_. No method in this class clears path_, so
        // later calls return the stored string.
        if (path_ == null) {

            if (fullPath_ == null)
                path_ = "/";
            else {
                StringBuffer path = new StringBuffer("/");
                // Every step except the last is added in encoded form followed by "/". Steps
                // encoding as a, b and c give "/a/b/", and a single step gives "/".
                for (int idx = 0; idx < fullPath_.size() - 1; idx++) {
                     path.append(((CMStorePathStep)fullPath_.get(idx)).toStringEncoded());
                     path.append("/");
                }
                path_ = path.toString();
            }
        }
        return path_;
    } // end getPath()

    public String getFullPath() {
        // For steps a, b and c this gives "/a/b/" plus "c", that is "/a/b/c". An empty path gives
        // "/".
        if ((fullPath_ == null) || (fullPath_.size() == 0))
            return "/";
        else
            return getPath() + getNameEncoded();
    } // end getFullPath()

    public String getOriginalPath() {
        // Returns the text set by setOriginalPath or getParent(int). When none was set, it falls
        // back to the parent part from getPath, not to the full path.
        if (originalSearchPath_ != null)
            return originalSearchPath_;
        else
            return getPath();
    } // end getOriginalPath()

    public String getSubpath(int depth) {

        // depth may equal size(), which covers every step. A null step list throws for every
        // depth, including 0.
        if ((depth < 0) || (fullPath_ == null) || (depth > fullPath_.size()))
            throw new IndexOutOfBoundsException();
        if (depth == 0) {
            return "/";
        }
        StringBuffer strBuf = new StringBuffer(256);
        for (int i = 0; i < depth; i++)
        {
            // Joins each step's toString form, not its encoded form, and adds no separators, so
            // the result depends on how the steps render themselves.
            strBuf.append(((CMStorePathStep)fullPath_.get(i)).toString());
        }
        return strBuf.toString();
    } // end getSubpath()

    public String getDescendantSubpath(int depth) {

        if ((depth < 0) || (fullPath_ == null) || (depth > fullPath_.size()))
            throw new IndexOutOfBoundsException();

        StringBuffer strBuf = new StringBuffer(256);
        // Works like getSubpath from the other end: it joins the steps from depth to the end, so
        // depth equal to size() gives an empty string rather than "/".
        for (int i=depth; i<fullPath_.size(); i++)
        {
            strBuf.append(((CMStorePathStep)fullPath_.get(i)).toString());
        }
        return strBuf.toString();
    } // end getDescendantSubpath()

    public CMStorePath getParent()
    {
        // A path with no step list is treated as the root and is returned as it is, not copied.
        if (fullPath_ == null)
            return this;
        CMStorePath pathParent = null;
        pathParent = new CMStoreXPath();
        // With one step, the parent keeps a null step list and reads as "/". With more steps, the
        // list is copied with the step objects shared and the last entry dropped, so a, b, c
        // becomes a, b.
        if (fullPath_.size() > 1)
        {
            pathParent.fullPath_ = new ArrayList<Object>(fullPath_);
            // now trim pathParent of last element
            pathParent.fullPath_.remove(pathParent.fullPath_.size() - 1);
        }
        return pathParent;
    } // end getParent()

    public CMStorePath getParent(int depth)
    {
        if ((depth < 0) || (fullPath_ == null) || (depth > fullPath_.size()))
            throw new IndexOutOfBoundsException();

        CMStorePath pathParent = null;

        if (depth == 0) {
            try { pathParent = new CMStoreXPath("/"); } catch (CMStoreParseException exc) {}
        }
        pathParent = new CMStoreXPath();
        StringBuffer parentPath = null;
        // When the path has steps, the parent gets a new list of the first depth steps, and
        // originalSearchPath_ is rebuilt from their toString forms. For example, depth 2 over a,
        // b, c keeps a and b, while depth 0 leaves an empty list and no recorded text.
        if (fullPath_.size() > 0)
        {
            pathParent.fullPath_ = new ArrayList<Object>(depth);
            parentPath = new StringBuffer();
        }

        // now copy the elements up to depth
        for (int iStep = 0; iStep < depth; iStep++)
        {
            Object step = fullPath_.get(iStep);
            pathParent.fullPath_.add(step);
            parentPath.append(step.toString());
            pathParent.originalSearchPath_ = parentPath.toString();
        }

        return pathParent;
    } // end getParent()

    /**
     * Appends a child step to path elements and return the result.  Note this
     * does not modify the current Path instance - a new CMStorePath instance
     * is return that contains the result of appending the step.
     *
     * @param name name of the child step to append.
     *
     * @return new CMStorePath containing the results of this append.
     */
    public ICMStorePath getChild(String name)
    {
        // The copied list shares the existing step objects. The new last step is a CMStorePathStep
        // with axis 1 and the given name, and this path is left unchanged.
        CMStorePath pathChild = new CMStoreXPath();
        if (fullPath_ != null)
            pathChild.fullPath_ = new ArrayList<Object>(fullPath_);
        else
            pathChild.fullPath_ = new ArrayList<Object>();
        pathChild.fullPath_.add(new CMStorePathStep(1, name));
        return pathChild;
    } // end getChild

    public CMStorePath removeStep(int stepNum)
    {
        CMStorePath pathChild = new CMStoreXPath();
        if (fullPath_ == null)
           return pathChild;
        int iSize = fullPath_.size();
        // A negative stepNum counts from the end, so -1 on three steps removes index 2. On a
        // non-empty path, an index outside the list removes nothing and gives a copy of all the
        // steps.
        if (stepNum < 0)
            stepNum = iSize+stepNum;
        if (fullPath_ != null)
            pathChild.fullPath_ = new ArrayList<Object>(iSize-1);
        for (int iStep = 0; iStep < iSize; iStep++) {
            if (iStep != stepNum)
            {
                pathChild.fullPath_.add(fullPath_.get(iStep));
            }
        }
        return pathChild;
    } // end removeStep()



    public int size() {
        return fullPath_ == null ? 0 : fullPath_.size();
    } // end size()

    public CMStorePathStep stepAt(int index) {
        // Valid indices run from 0 to size()-1, and a null list throws for any index.
        if ((fullPath_ == null) || (index < 0) || (index > fullPath_.size() - 1))
            throw new IndexOutOfBoundsException();
        return (CMStorePathStep)fullPath_.get( index);
    } // end stepAt()

    public ICMStorePath compoundPathElementAt(int index) {
        if ((fullPath_ == null) || (index < 0) || (index > fullPath_.size() - 1))
            throw new IndexOutOfBoundsException();
        // Casts the entry to a path, so this suits compound paths whose entries are nested paths,
        // while stepAt suits plain steps.
        return (ICMStorePath)fullPath_.get(index);
    } // end compoundPathElementAt()

    public String elementAt(int index) {
        if ((fullPath_ == null) || (index < 0) || (index > fullPath_.size() - 1))
            throw new IndexOutOfBoundsException();
        // Relies only on toString, so it works for both plain steps and nested paths.
        return fullPath_.get(index).toString();
    } // end elementAt()

    /**
     * appends all the steps from otherStep (start at startIdx) onto this CMStorePath,
     * up to endIdx and updates/creates this object's path to match
     */
    public void append(ICMStorePath otherPath, int startIdx, int endIdx)
    {
        // This path must already have a step list. A null list throws before anything is copied.
        if (fullPath_ == null)
            throw new IndexOutOfBoundsException();
        // Copies references from startIdx up to, but not including, endIdx, and stops early at the
        // end of otherPath. For example, startIdx 1 and endIdx 3 over a, b, c, d appends b and c.
        // otherPath must be a CMStorePath, because its list is read directly.
        for (int i = startIdx; ((i < endIdx) && (i < otherPath.size())); i++)
        {
            fullPath_.add(((CMStorePath)otherPath).fullPath_.get(i));
        }
    } // end append()



    /**
     * appends all the steps from otherStep (start at startIdx) onto this CMStorePath,
     * and updates/creates this object's path to match
     */
    public void append(ICMStorePath otherPath, int startIdx)
    {
        // With Integer.MAX_VALUE as endIdx, only otherPath.size() limits the copy.
        append(otherPath, startIdx, Integer.MAX_VALUE);
    } // end append(...)

    public String getCacheQueryPath() {
        return getCacheQueryPath(0);
    } // end getCacheQueryPath()

    public String getCacheQueryPath(int iStartStep) {
        // A null step list gives "/", but an empty list gives the empty string, because the loop
        // below adds nothing.
        if (fullPath_ == null)
            return "/";

        try {
            // ResolveCurrentUserSteps does nothing in this class. Its parse errors are ignored, so
            // the cache path is still built from the current steps.
            ResolveCurrentUserSteps(true);
        } catch (CMStoreParseException exc) {}

        StringBuffer path = new StringBuffer("");
        for (int idx = iStartStep; idx < fullPath_.size(); idx++) {
            CMConstants.FunctionDef function = null;
            CMStorePathStep step = (CMStorePathStep)fullPath_.get(idx);

            // Only index 0 is checked for a node-set function. When iStartStep is above 0, every
            // step takes the "/" plus getCacheQuery branch.
            if (idx == 0)
                function = step.getNodeSetFunction();

            if (function != null) // only CMStoreXPathStep can return a nodeset function.
            {
                // The first predicate of such a step is taken to be the function itself, and its
                // cache expression replaces both the "/" and the step's cache query.
                CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)step.Predicates.get(0);
                path.append(parsedFunc.toCacheExpression(null));
            }
            else
            {
                path.append("/");
                path.append(step.getCacheQuery());;
            }
        }
        return path.toString();
    } // end getCacheQueryPath()

    public String getWhereClause(CMStorePathWhereClauseInfo wcInfo) throws CMException {
        // An unset or empty path gives an empty clause. Otherwise only the last step's clause,
        // built with wcInfo, is returned.
        if (size() == 0) {
            return "";
        }
        try {
            ResolveCurrentUserSteps(true);
        } catch (CMStoreParseException exc) {}
        CMStorePathStep step = (CMStorePathStep)fullPath_.get(fullPath_.size() -1);
        return step.getWhereClause(wcInfo);
    }

    public String getCAMQuery() {
        if ((fullPath_ == null) || (fullPath_.size() == 0))
            return "/";
        // identityObjects() paths are returned directly, without resolving current user steps
        if ((1 == fullPath_.size()) && (fullPath_.get(0) instanceof CMStoreXPathStep)) {
            CMStoreXPathStep step = (CMStoreXPathStep)fullPath_.get(0);
            if ((null != step) && (null != step.Predicates) && (1 == step.Predicates.size())) {
                CMStorePathPredicateFunction predFunc = (CMStorePathPredicateFunction)step.Predicates.get(0);
                // The shortcut applies only to a single CMStoreXPathStep whose one predicate is
                // the identityObjects function with at least one argument. It returns the first
                // argument path's text followed by "//~".
                if ((null != predFunc) && (null != predFunc.function_) && (CMConstants.FUNC_IDENTITYOBJECTS_DEF == predFunc.function_) && (null != predFunc.args) && (0 < predFunc.args.size())) {
                    CMStoreXPath argPath = (CMStoreXPath)predFunc.args.get(0);
                    return argPath.toString() + "//~";
                }
            }
        }
        try {
            ResolveCurrentUserSteps(true);
        } catch (CMStoreParseException exc) {}
        StringBuffer results = new StringBuffer(1024);
        for (int i=0;i<fullPath_.size();i++) {
            // The step queries are separated by "|" only when bCompound_ is set, and each step's
            // getCAMQuery receives its position i.
            if ((bCompound_) && (i > 0))
                results.append("|");
            String stepQuery = ((CMStorePathStep)fullPath_.get(i)).getCAMQuery(i);
            results.append(stepQuery);
        }
        String strRet = results.toString();
        // special case for the namespace query
        if (strRet.equals("/directory/*[@objectClass='namespace']")) strRet = "/directory/namespace";
        // Only this exact query string is shortened to "/directory/namespace". Any other text is
        // returned as built.
        return strRet;

    } // end getCAMQuery()

    /**
     * Gets the CAM object literal ID that occurs as the first step in the query, or
     * null if the first step does not specify such an ID.
     *
     * @return the CAM object ID literal value, or null
     */
    public String getCAMIDFromFirstStep()
    {
        // Entries that are not steps, such as nested paths, also give null.
        if ((size() > 0) && (fullPath_.get(0) instanceof CMStorePathStep))
            return ((CMStorePathStep)fullPath_.get(0)).getCAMIDLiteral();
        else
            return null;
    } // end getCAMIDFromFirstStep()

    public boolean isUnion() {
        return bCompound_;
    } // end isUnion()

    public List<ICMStorePath> getUnion() {
        // Each entry is cast to ICMStorePath into a new list, so changing the returned list leaves
        // fullPath_ unchanged.
        if (!bCompound_) {
            throw new IllegalStateException("getUnion() invoked on a non-compound CMStorePath instance");
        }
        List<ICMStorePath> paths = new ArrayList<ICMStorePath>(fullPath_.size());
        for (Iterator<Object> iter = fullPath_.iterator(); iter.hasNext(); ) {
            Object o = iter.next();
            paths.add((ICMStorePath)o);
        }
        return paths;
    } // end getUnion()

    protected void SetDefaultAxis( CMStorePath path) throws CMStoreParseException
    {
        // Walks nested paths recursively. In a compound path, an entry without a step list fails
        // with cmInvalidSearchPath, quoting this object's originalSearchPath_ rather than the
        // nested path's.
        if (path.fullPath_ == null)
            return;
        for (int iStep = 0; iStep < path.fullPath_.size(); iStep++) {
            Object stepObj = path.fullPath_.get( iStep);
            if ( path.bCompound_) {
                if ( ((CMStorePath)stepObj).fullPath_ == null)
                    throw( new CMStoreParseException( "cmInvalidSearchPath", new CMException.Parm( "Path", originalSearchPath_)));

                SetDefaultAxis( (CMStorePath)stepObj);
            } else if ( (stepObj.getClass() == CMStorePathStep.class) || (stepObj.getClass() == CMStoreXPathStep.class)) {
                CMStorePathStep step = (CMStorePathStep)stepObj;
                // The exact-class test above skips subclasses of the two step types. Only an axis
                // of 99 is changed, and it is changed to 1.
                if (step.axis == 99)
                    step.axis = 1;
            }
        }
    } // end SetDefaultAxis( CMStorePath)

    public String toString() {
        // Uses the same joining rule as getCAMQuery but with toString, so a compound path of p1
        // and p2 renders as "p1|p2".
        if ((fullPath_ == null) || (fullPath_.size() == 0))
            return "/";
        StringBuffer results = new StringBuffer(1024);
        for (int i=0;i<fullPath_.size();i++) {
            if ((bCompound_) && (i > 0))
                results.append("|");
            results.append(fullPath_.get(i).toString());
        }
        return results.toString();
    } // end toString()

    public boolean resolvableInCache() {
        // A null or empty list counts as resolvable. Otherwise the loop stops at the first step
        // that is not, so when the second of three steps fails, the third is never checked.
        if (fullPath_ == null)
            return true;
        boolean resolvable = true;
        int stepIdx = 0, stepCount = fullPath_.size();

        while ((stepIdx != stepCount) && resolvable) {
            resolvable = ((CMStorePathStep)fullPath_.get(stepIdx)).resolvableInCache();
            stepIdx++;
        }
        return resolvable;
    } // end resolvableInCache()

    /**
     * Does nothing in this class. The callers here ignore its CMStoreParseException.
     */
    public void ResolveCurrentUserSteps( boolean bResolveSession) throws CMStoreParseException {
    }

    public String getPathNameForNode( int stepNum) {
        // Returns "" when there is no step list, but null when the chosen step has no usable name
        // test.
        if (fullPath_ == null)
            return "";

        int iSize = fullPath_.size();
        // A negative stepNum counts from the end, so -1 on three steps reads step 2.
        if (stepNum < 0)
            stepNum = iSize + stepNum;
        if (stepNum >= iSize)
            return null;
        CMStorePathStep pathStep = (CMStorePathStep)fullPath_.get(stepNum);
        if (pathStep.Predicates == null)
            return null;

        CMStorePathPredicate pathPredicate = null;
        // With two predicates the second is read, and with one the first. Zero or more than two
        // give null.
        if (pathStep.Predicates.size() == 1)
            pathPredicate = (CMStorePathPredicate)pathStep.Predicates.get(0);
        else if (pathStep.Predicates.size() == 2)
            pathPredicate = (CMStorePathPredicate)pathStep.Predicates.get(1);
        else
            return null;

        // The predicate must hold exactly three expressions: an attribute, a comparison and a
        // string literal. A NAME attribute compared as equal to the literal x gives "x". Any other
        // attribute, a different comparison, or an element of another type gives null, the last
        // through the ClassCastException handler.
        if ((pathPredicate == null) || (pathPredicate.PredicateExpressions.size() != 3))
            return null;

        try {
            CMStorePredicateAttribute predAttr = (CMStorePredicateAttribute)pathPredicate.PredicateExpressions.get(0);
            if ((predAttr == null) || ((predAttr.property != CMProperty.NAME) && (predAttr.property != CMProperty.DEFAULTNAME)))
                return null;
            CMStorePredicateComparison predCompare = (CMStorePredicateComparison)pathPredicate.PredicateExpressions.get(1);
            if (predCompare.comparison != CMConstants.COMPARISON_EQUAL)
                return null;
            CMStorePredicateStringLiteral predLiteral = (CMStorePredicateStringLiteral)pathPredicate.PredicateExpressions.get(2);
            return predLiteral.literal;
        }
        catch (ClassCastException e) {
            return null;
        }
    } // end getPathNameForNode()


    /**
     * List of CMStorePathSteps eg: /step1/step2/step3.
     */
    protected ArrayList<Object> fullPath_;

    /**
     * path of the parent (excluding last node) : all tokens separated by /
     * eg: /step1/step2/
     */
    protected String path_;

    /**
     * Query text set by setOriginalPath or rebuilt by getParent(int). It is returned by
     * getOriginalPath and quoted in error messages.
     */
    protected String originalSearchPath_;

    /**
     * When true, fullPath_ holds nested paths forming a union instead of steps.
     */
    protected boolean bCompound_;

    protected boolean hasDescendantSteps_;

    /**
	 * Lock Manager usage flag.
     */
    protected int usageLockManager_;

    /**
     * The stack text where the locks were recorded. It is kept only in debug mode and is added to
     * the setLockManagerUsageFlag error message.
     */
    private String obtainedStack_ = null;
    private boolean locksHaveBeenObtained_;
    /**
     * Stored and returned as the same array reference, without copying.
     */
    private int[] cacheResults_ = null;
    private static final String sDebugLMKey_ = "CM.debugLM";
    private static boolean dbgGetStackTrace_ = false;
    /**
     * Runs once when the class loads. Only the presence of the CM.debugLM system property matters,
     * not its value.
     */
    static
    {
        Properties sysProps = System.getProperties();
        if (sysProps.containsKey( sDebugLMKey_))
            dbgGetStackTrace_ = true;
        else
            dbgGetStackTrace_ = false;
    } // end static ...

    public int[] getCacheResults()
    {
        return cacheResults_;
    } // end getCacheResults()

    public void setCacheResults( int[] cacheResults)
    {
        cacheResults_ = cacheResults;
    } // end setCacheResults(...)

    public void setLocksHaveBeenObtained()
    {
        locksHaveBeenObtained_ = true;
        // The stack text is captured only when CM.debugLM was present at class load.
        if (dbgGetStackTrace_)
            obtainedStack_ = CMIndications.getStacktraceText_Trimmed();
    } // end setLocksHaveBeenObtained()

    public void clearLocksHaveBeenObtained()
    {
        // Resetting both fields lets setLockManagerUsageFlag change the flag again and drops the
        // stored stack text.
        locksHaveBeenObtained_ = false;
        obtainedStack_ = null;
    } // end clearLocksHaveBeenObtained()

    public boolean getLocksHaveBeenObtained()
    {
        return locksHaveBeenObtained_;
    } // end getLocksHaveBeenObtained()

    public int getLockManagerUsageFlag()
    {
        return usageLockManager_;
    } // end getLockManagerUsageFlag()

    public void setLockManagerUsageFlag( int usage)
        throws IllegalStateException
    {
        // Once locks are recorded, the flag is frozen. The message names the path text and, in
        // debug mode, the stack where the locks were recorded.
        if (locksHaveBeenObtained_) {
            String msg = "The Lock Manager usage flag cannot be set after locks have been obtained for this path." + originalSearchPath_;
            if (obtainedStack_ != null) {
                msg += "\nLocks were obtained here - ";
                msg += obtainedStack_;
            }
            throw new IllegalStateException( msg);
        }
        usageLockManager_ = usage;
    } // end setLockManagerUsageFlag()


	public boolean hasDescendantSteps() {
		return hasDescendantSteps_;
	}

    @Override
	public void  clearHasDescendantSteps() {
    	this.hasDescendantSteps_ = false;
    }

    @Override
	public CMStorePathPredicateFunction getPredicateFunction(CMConstants.FunctionDef function){
        // Steps are searched in order and the earliest match wins. Nested paths of a compound path
        // are skipped, not searched.
        if (fullPath_ == null) {
            return null;
        }

        // Return the first matching predicate function found in any step.
        for (int idx = 0; idx < fullPath_.size(); idx++) {
            if (fullPath_.get(idx) instanceof CMStorePathStep)
            {
                CMStorePathStep step = (CMStorePathStep)fullPath_.get(idx);
                CMStorePathPredicateFunction predicateFunction = step.getPredicateFunction(function);
                if (predicateFunction != null)
                {
                    return predicateFunction;
                }
            }
       }
       return null;
    }

    // Collects secondary paths from compound path elements and from the
    // path arguments of containsReferences functions in the steps.
	@Override
	public List<ICMStorePath> getSecondaryPaths()
	{

		// Always returns a new list, which is empty when there is no step list.
		ArrayList<ICMStorePath> paths = new ArrayList<ICMStorePath>();
		if (fullPath_ == null)
		{
            return paths;
		}

        for (int i = 0; i < fullPath_.size(); i++)
        {
        	Object stepObject = fullPath_.get(i);
        	// Processing compound paths.
        	if (stepObject instanceof CMStorePath)
        	{
        		// Add any secondary path in the compound path.
        		paths.addAll(((ICMStorePath)stepObject).getSecondaryPaths());
        	}
        	else if(stepObject instanceof CMStorePathStep)
        	{
        		CMStorePathStep step = (CMStorePathStep)stepObject;
            	// Get all predicate functions from the step.
        		ArrayList<?> functions = step.getNodeSetParamFunctions();
        		for (int j = 0; j < functions.size(); j++)
        		{
        			CMStorePathPredicateFunction function = (CMStorePathPredicateFunction)functions.get(j);
        			// Only the containsReferences function requires secondary paths.
        			if (function.function_ == CMConstants.FUNC_CONTAINSREFERENCES_DEF)
        			{
        				for (int k = 0; k < function.args.size(); k++)
        				{
        					Object argument = function.args.get(k);
        					// Only arguments that are paths are collected. Other kinds of argument
        					// to the function are ignored.
        					if (argument instanceof CMStorePath)
        					{
        						paths.add((CMStorePath)argument);
        					}
        				}
        			}
        		}
        	}
        } // end for (int i = 0; i < fullPath_.size(); i++)
		return paths;
	} // end public List getSecondaryPaths()

	public void setOriginalPath(String string) {
		this.originalSearchPath_ = string;
	}

	public static CMStorePath rewriteFirstStep(CMStorePath query) {

		CMStorePath cacheQuery = null;
		// only multi-step queries are rewritten; otherwise null is returned
		if (query.size() != 1) {
			// replace the first step with a wildcard step
			try {
			CMStoreXPath path = (CMStoreXPath) CMStoreXPath.parse("/*");
			path.append(query, 1);
			cacheQuery = path;
			} catch (CMStoreParseException e) {
			    // ignored
			}
		}
		return cacheQuery;

	} // end rewriteFirstStep(...)


	public void validateWithUserContext() throws CMException
	{
	    // Without a step list there is nothing to check. Otherwise the session check comes first,
	    // so a path with steps but no predicate functions still fails when there is no current
	    // user session.
	    if (fullPath_ == null)
	    {
	        return;
	    }

		CMExecutionContext executionContext = CMExecutionContext.get();
		if (executionContext.getContext().getCurrentUserSession() == null) {
            throw new IllegalArgumentException("Function validateWithUserContext() can only be called after the userSession is initialized");
		}

        // Only step entries are validated. Nested paths of a compound path are not visited.
        for (int i = 0; i < fullPath_.size(); i++)
        {
        	Object stepObject = fullPath_.get(i);
        	if(stepObject instanceof CMStorePathStep)
        	{
                // Validate all predicate functions of the step.
                CMStorePathStep step = (CMStorePathStep)stepObject;
                validatePredicateFunctions(step);
        	}
        } // end for (int i = 0; i < fullPath_.size(); i++)
	}

	/**
	 * Calls validate on every predicate function found in any predicate of the step. The first
	 * CMException thrown propagates and ends the validation.
	 */
	private void validatePredicateFunctions(CMStorePathStep step) throws CMException
	{
    	List<?> predicates = step.Predicates;
        if(predicates == null || predicates.size() == 0)
        {
            return;
        }

        for (int index = 0; index < predicates.size(); index++)
        {
            CMStorePathPredicate pathPredicate = (CMStorePathPredicate)predicates.get(index);
            if(pathPredicate.PredicateExpressions != null)
            {
                for (int j = 0; j < pathPredicate.PredicateExpressions.size(); j++)
                {
                	CMStorePredicateElement predicateExpression = pathPredicate.PredicateExpressions.get(j);
                    if(predicateExpression instanceof CMStorePathPredicateFunction)
                    {
                		CMStorePathPredicateFunction predicateFunction = (CMStorePathPredicateFunction)predicateExpression;
                		predicateFunction.validate();
                    }
                }
            }
        }
	}

} // end CMStorePath
