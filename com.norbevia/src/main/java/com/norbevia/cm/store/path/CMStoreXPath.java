package com.norbevia.cm.store.path;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cmutils.hash.HashUtil;
import com.norbevia.cmutils.path.SearchPathEncoder;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * CMStoreXPath is an implementation of an XPath-like path in the CM store. A path in the store is a sequence of path
 * steps, each step specifying a name (and possibly type) of one or more objects in the store at the current level, and
 * an optional predicate or filter expression.
 */
public class CMStoreXPath extends CMStorePath
{
    /**
     * Every step carries this path's obsolete-class setting.
     */
    @Override
    protected CMStorePathStep CreateNewStep(int axis)
    {
        return new CMStoreXPathStep(axis, disallowObsoleteClasses_);
    }

    /**
     * path_ and the fullPath_ list are assigned by reference, so this copy shares its step list
     * with src.
     */
    protected CMStoreXPath(CMStoreXPath src, int lmUsage)
    {
        bCompound_ = src.bCompound_;
        path_ = src.path_;
        fullPath_ = src.fullPath_;
        usageLockManager_ = lmUsage;
    }
    
    CMStoreXPath(int lmUsage, boolean disallowObsoleteClasses)
    {
        bCompound_ = false;
        path_ = null;
        fullPath_ = new ArrayList(); 
        usageLockManager_ = lmUsage;
        disallowObsoleteClasses_ = disallowObsoleteClasses;
    }

    public CMStoreXPath(int lmUsage)
    {
        this(lmUsage, false);
    }

    public CMStoreXPath(String path, int lmUsage) throws CMStoreParseException
    {
        this(null, path, false, lmUsage, false);
    }

    public CMStoreXPath(CMStorePath parent, String childPath, boolean mayBeRelative, int lmUsage)
    throws CMStoreParseException
    {
        this(parent, childPath, mayBeRelative, lmUsage, false);
    }

    /**
     * Parses childPath relative to parent. originalSearchPath_ joins the parent's original text
     * with '/' and is used in error messages. Null, empty, and trailing-'/' paths (other than "/")
     * are rejected.
     */
    public CMStoreXPath(CMStorePath parent, String childPath, boolean mayBeRelative, int lmUsage,
                        boolean disallowObsoleteClasses)
    throws CMStoreParseException
    {
        if (parent != null && parent.originalSearchPath_ != null)
        {
            originalSearchPath_ = parent.originalSearchPath_ + '/'+childPath;
        }
        else
        {
            originalSearchPath_ = childPath;
        }

        usageLockManager_ = lmUsage;
        disallowObsoleteClasses_ = disallowObsoleteClasses;
        if (childPath == null)
        {
            throw new RuntimeException("CMStoreXPath childPath=null"); //$NON-NLS-1$
        }
        if (childPath.length() == 0)
        {
            throw new CMStoreParseException("cmInvalidSearchPath", new CMException.Parm("Path", childPath)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (childPath.endsWith("/") && childPath.length() > 1) //$NON-NLS-1$
        {
            throw new CMStoreParseException("cmCannotEndWithSlash"); //$NON-NLS-1$
        }
        // A leading '~' stands for the current user, "~~" for the current session
        if ('~' == childPath.charAt(0) && null == parent)
        {
            // A leading '~' with no parent gets a synthesized parent holding one current-user
            // step. "~" leaves nothing to parse, and "~/a" leaves "a". "~~" and "~~/a" add a
            // session step. "~x" and "~~x" are rejected.
            parent = new CMStoreXPath(usageLockManager_);
            CMStoreXPathStep child = new CMStoreXPathStep(CMConstants.AXIS_CHILD);
            child.bCurrentUser_ = true;
            parent.fullPath_.add(child);
            if (childPath.length() > 1)
            {
                char c = childPath.charAt(1);
                if (c == '~')
                {
                    if (childPath.length() > 2)
                    {
                        if (childPath.charAt(2) != '/')
                        {
                            throw new CMStoreParseException("cmBadAccountExpr"); //$NON-NLS-1$
                        }
                        childPath = childPath.substring(3);
                    }
                    else
                    {
                        childPath = ""; //$NON-NLS-1$
                    }
                    CMStoreXPathStep sessionchild = new CMStoreXPathStep(CMConstants.AXIS_CHILD);
                    sessionchild.bCurrentSession_ = true;
                    CMExecutionContext.get().setAuthenticateCreateSession();
                    parent.fullPath_.add(sessionchild);
                }
                else if (c == '/')
                {
                    childPath = childPath.substring(2);
                }
                else
                {
                    throw new CMStoreParseException("cmBadAccountExpr"); //$NON-NLS-1$
                }
                // "~//a" becomes "descendant-or-self::a" relative to the user step.
                if (childPath.length() > 0 && childPath.charAt(0) == '/')
                {
                    childPath = "descendant-or-self::"+childPath.substring(1); //$NON-NLS-1$
                }
            }
            else
            {
                childPath = ""; //$NON-NLS-1$
            }
        }
        // The parent's steps are kept unless the child path is absolute (starts with '/').
        if (parent != null && parent.fullPath_ != null
            && (childPath.length() == 0 || childPath.charAt(0) != '/'))
        {
            // The parent's list is copied, so steps added while parsing do not change the parent's
            // path.
            fullPath_ = new ArrayList(parent.fullPath_);
        }
        else
        {
            fullPath_ = new ArrayList();
        }

        StringReader sr = new StringReader(childPath);
        @SuppressWarnings({ "resource", "cast" })
        CMPathStepTokenizer tokens = new CMPathStepTokenizer(sr);
        // parsePath stops at ',', ')' or end of input and pushes the stopping token back.
        parsePath(tokens, false, true);
        try
        {
            // Only end of input may remain. A stray ',' or ')' makes the whole path invalid.
            int iToken = tokens.nextToken();
            if (iToken != -1)
                throw new CMStoreParseException("cmInvalidSearchPath", new CMException.Parm("Path", childPath)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (IOException e)
        {
            // parsed carefully, this won't happen
        }
        return; // fullPath_ is already set
    }

    protected CMStoreXPath(CMStoreXPath src)
    {
        this(src, 10);
    }

    CMStoreXPath()
    {
        this(10);
    }

    public CMStoreXPath(String path) throws CMStoreParseException
    {
        this(path, 10);
    }

    public CMStoreXPath(CMStorePath parent, String childPath, boolean mayBeRelative)
    throws CMStoreParseException
    {
        this(parent,childPath,mayBeRelative,10, false);
    }


    public CMStoreXPath(CMStorePath parent, String childPath, boolean mayBeRelative, boolean disallowObsoleteClasses)
    throws CMStoreParseException
    {
        this(parent,childPath,mayBeRelative,10,disallowObsoleteClasses);
    }

    // Creates a path that starts with the steps of the given namespace path.
    public static CMStoreXPath createCAMCurrentAccountPath(CMStoreXPath namespacePath)
    {
        // The list is copied, but the step objects stay shared with namespacePath.
        CMStoreXPath path = new CMStoreXPath();
        path.fullPath_ = new ArrayList(namespacePath.fullPath_);
        return path;
    }

    /*
     * Parse path expression until next terminating commas or right paren.
     */
    void parsePath(CMPathStepTokenizer tokens, boolean bCompoundComponent, boolean bAllowCompoundPath)
    throws CMStoreParseException
    {
        initTokenizer(tokens);
        boolean bSepChar = false;
        // Parse tokens
        try
        {
            for (;;)
            {
                int iToken = tokens.nextToken();
                
                // The stopping token is pushed back at the end, so an enclosing parse can see it.
                if (iToken == -1 || iToken == ',' || iToken == ')')
                    break;

                else if (iToken == '/')
                {
                    if (bSepChar)
                    {
                        // "//" starts a descendant step
                        CMStorePathStep step = CreateNewStep(8);
                        hasDescendantSteps_ = true;
                        step.Parse(tokens);
                        fullPath_.add(step);
                        bSepChar = false;
                        initTokenizer(tokens);
                    }
                    else
                        bSepChar = true;
                }

                else if (iToken == '|')
                {
                    bSepChar = false;
                    if (bCompoundComponent)
                    {
                        // Inside a compound component, '|' is left for the outer parse, which adds
                        // the next component.
                        tokens.pushBack();
                        break;
                    }
                    else if (bAllowCompoundPath)
                    {
                        // On the first '|', the steps parsed so far move into a component that
                        // shares the old list. "a|b" ends as [path a, path b].
                        if (bCompound_ == false)
                        {
                            CMStoreXPath compoundComponent = new CMStoreXPath(this, usageLockManager_);
                            this.path_ = null;
                            this.fullPath_ = new ArrayList();
                            this.fullPath_.add(compoundComponent);
                        }
                        CMStoreXPath compoundComponent = new CMStoreXPath(usageLockManager_, disallowObsoleteClasses_);
                        compoundComponent.parsePath(tokens, true, false);
                        this.fullPath_.add(compoundComponent);
                        bCompound_ = true;
                    }
                    else
                        throw new CMStoreParseException("cmBadCharInNodeTest", new CMException.Parm("Value", Integer.toString(iToken))); //$NON-NLS-1$ //$NON-NLS-2$
                }

                else if (iToken == '~' && fullPath_.size() == 0)
                {
                    // we're accepting a ~ in the first position and turning it into
                    // Current User and session.
                    CMStoreXPathStep userStep = new CMStoreXPathStep(CMConstants.AXIS_CHILD);
                    userStep.bCurrentUser_ = true;
                    fullPath_.add(userStep);
                    iToken = tokens.nextToken();
                    if(iToken == '~')
                    {
                        CMStoreXPathStep sessionchild = new CMStoreXPathStep(CMConstants.AXIS_CHILD);
                        sessionchild.bCurrentSession_ = true;
                        fullPath_.add(sessionchild);
                    }
                    else
                    {
                        tokens.pushBack();
                    }
                } // else all other tokens
                else
                {
                    tokens.pushBack();
                    CMStorePathStep step = CreateNewStep(99);
                    step.Parse(tokens);
                    // A node-set function step is accepted only as the first step.
                    if (step.getNodeSetFunction() != null && fullPath_.size() >= 1)
                        throw new CMStoreParseException("cmInvalidNodeSetStep", new CMException.Parm("Name", step.getNodeSetFunction().getName())); //$NON-NLS-1$ //$NON-NLS-2$
                    fullPath_.add(step);
                    hasDescendantSteps_ |= step.isDescendant();
                    bSepChar = false;
                    initTokenizer(tokens);
                }
            }
            tokens.pushBack();

        }
        catch (IOException e)
        {
            // fullPath_ is cleared before throwing, so a failed parse leaves no partial steps.
            CMStoreParseException storeE = new CMStoreParseException(e, "cmErrParse"); //$NON-NLS-1$
            CMIndications.logException(storeE);
            fullPath_ = null;
            throw storeE;
        }
        catch (CMStoreParseException spex)
        {
            // This will catch parse errors from CMStoreXPathSteps and CMStorePathSteps.
            throw new CMStoreParseException(spex, "cmInvalidSearchPath", new CMException.Parm("Path", originalSearchPath_));  //$NON-NLS-1$//$NON-NLS-2$
        }

        SetDefaultAxis(this);
        
        // Validate store id function that can only have one step.
        if (fullPath_.size() == 0)
        {
            // An empty path is stored as null, so readers must check fullPath_ for null.
            fullPath_ = null;
        }
        // Only check for StoreID if not part of a compound Search Path
        else if (bCompound_ == false)
        {
            for (int i = 0; i < fullPath_.size(); i++)
            {
                CMStorePathStep step = (CMStorePathStep) fullPath_.get(i);
                CMConstants.FunctionDef function = step.getNodeSetFunction();
                // A store id step must be first in a non-compound path. "storeID(...)/a" passes,
                // while "a/storeID(...)" is rejected.
                if (function == CMConstants.FUNC_STOREID_DEF && i > 0)
                {
                    throw new CMStoreParseException("cmInvalidSearchPath", new CMException.Parm("Path", originalSearchPath_));  //$NON-NLS-1$//$NON-NLS-2$
                }
            }
        }
    }

    /**
     * Converts a Storeid to a CMStoreXPath object.
     */
    public static CMStoreXPath fromStoreID(String storeID)
    {
        // A parse failure of the built path becomes an unchecked exception.
        String sb = encodeStoreIdToPathString(storeID);

        try
        {
            return new CMStoreXPath(null, sb, false, ICMLockManager.LM_PATHUSAGE_QUERY);
        }
        catch (CMStoreParseException e)
        {
            throw new RuntimeException("Unexpected."); //$NON-NLS-1$
        }
    }
    
    /**
     * Converts a Storeid to a String representation of path.
     */
    public static String encodeStoreIdToPathString(String storeID)
    {
        // The id is placed unchanged between double quotes, for example name("abc").
        StringBuffer sb = new StringBuffer(64);
        sb.append(CMConstants.FUNC_STOREID_DEF.getName())
          .append("(\"") //$NON-NLS-1$
          .append(storeID)
          .append("\")");  //$NON-NLS-1$

        return sb.toString();
    }

    public static String attributeEncodeString(String src, char delimiter)
    {
        return SearchPathEncoder.escapeDelimiter(src, delimiter);
    }

    public static String attributeEncodeString(String src)
    {
        return SearchPathEncoder.escapeDelimiter(src, '\'');
    }

    /**
     * Encoded string and wraps it in single quotes for use in a search path expresion.
     * @param src String to be encoded.
     * @return String with attributeEncoded literal text and enclosed in single quotes.
     */
    public static String attributeQuoteString(String src)
    {
        return SearchPathEncoder.quoteString(src);
    }

    // Factory Methods
    public static ICMStorePath parse(/* in */String s, /* in */int lockManagerUsage) throws CMStoreParseException
    {
        return new CMStoreXPath(null, s, false, lockManagerUsage, false);
    }

    /**
     * Creates a CMStoreXPath object containing components of the path specified. 
     * 
     * @param s Search path specification to parse.
     * @return CMStorePath
     * @throws CMStoreParseException
     */
    public static CMStorePath parse(/* in */String s) throws CMStoreParseException
    {
        return new CMStoreXPath(null, s, false);
    }

    /**
     * Parses a searchpath and returns an ICMStorePath object containing components of
     * the path specified. 
     * 
     * @param s Search path specification to parse.
     * @param disallowObsoleteClasses passed through to store path construction
     * @return ICMStorePath
     * @throws CMStoreParseException
     */
    public static ICMStorePath parse(/* in */String s, boolean disallowObsoleteClasses) throws CMStoreParseException
    {
        return new CMStoreXPath(null, s, false, disallowObsoleteClasses);
    }
    
    @Override
    public void ResolveCurrentUserSteps(boolean bResolveSession) throws CMStoreParseException
    {
        ResolveCurrentUserSteps(bResolveSession, true);
    }

    /**
     * @param bResolveSession True to also resolve a lone current session step.
     * @param bUsePath True for getCurrentUserPath, false for getCurrentUserSearchPath.
     * @throws CMStoreParseException
     */
    public void ResolveCurrentUserSteps(boolean bResolveSession, boolean bUsePath) throws CMStoreParseException
    {
        // Compound paths are returned unchanged, including any '~' steps.
        if (bCompound_)
        {
            return; // don't know how to resolve compound paths currently...
        }
        // Check to see if there are current Session step(s)...
        if (fullPath_ != null && fullPath_.size() > 0)
        {
            CMStorePathStep step = (CMStorePathStep) fullPath_.get(0);
            if (step.bCurrentUser_ && (!step.bCurrentSession_ || bResolveSession || fullPath_.size() > 1))
            {
                // always resolve intent of user, but only resolve session if we've been asked to.
                // ... but always resolve session if there's a subsequent step
                try
                {
                    CMExecutionContext ctx = CMExecutionContext.get(); 
                    String userPathStr = bUsePath ? ctx.getCurrentUserPath() : ctx.getCurrentUserSearchPath();
                    if (null == userPathStr || 0 >= userPathStr.length())
                    {
                        throw new CMStoreParseException("cmBadSession"); //$NON-NLS-1$
                    }
                    if (null == originalSearchPath_)
                    {
                        // Without a prior search path, error messages report the resolved user
                        // path.
                        originalSearchPath_ = userPathStr;
                    }
                    // need to parse userPathStr into tokens
                    CMStoreXPath userPath = new CMStoreXPath(userPathStr, usageLockManager_);
                    int userPathSize = userPath.fullPath_.size();
                    // now replace first token with user's
                    fullPath_.remove(0);
                    fullPath_.addAll(0, userPath.fullPath_);

                    // resolve session, (if present), too, if it's really there
                    if (fullPath_.size() > userPathSize)
                    {
                        step = (CMStoreXPathStep) fullPath_.get(userPathSize);
                        if (step.bCurrentSession_)
                        {
                            String curPassport = ctx.getAccManPassportID();
                            if (null == curPassport)
                            {
                                throw new CMStoreParseException("cmBadSession"); //$NON-NLS-1$
                            }
                            HashUtil hashUtil = new HashUtil();
                            userPathStr = "session[@defaultName='" + hashUtil.hash(curPassport) + "']"; //$NON-NLS-1$ //$NON-NLS-2$
                            StringReader sr = new StringReader(userPathStr);
                            @SuppressWarnings({ "resource", "cast" })
                            CMPathStepTokenizer tokens = new CMPathStepTokenizer(sr);
                            // The session step is reparsed in place as
                            // session[@defaultName='<hash>']. Its flags are cleared so later calls
                            // do not resolve it again.
                            step.Parse(tokens);
                            tokens = null;
                            step.bCurrentSession_ = false;
                            step.bCurrentUser_ = false;
                        }
                    }
                }
                catch (IOException e)
                {
                    CMStoreParseException storeE = new CMStoreParseException(e, "cmErrParse"); //$NON-NLS-1$
                    CMIndications.logException(storeE);
                    fullPath_ = null;
                    throw storeE;
                }
            }
        }
    }
 
    private boolean disallowObsoleteClasses_ = false;
}
