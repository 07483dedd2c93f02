package com.norbevia.cm.store.path;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/* Manages a single XPath step: parses the step into its axis, node test and predicates. */

public class CMStorePathStep {

	// 99 means no axis has been set yet
	int axis = 99;
	public String NodeTest = "";
	public List<CMStorePredicateElement> Predicates;
	boolean parsingPredicates = false;
	boolean bWildCard_ = false;
	protected List<String> filterPermissions_;
	protected boolean requiresReadAccess_;
	

	// flags used to distinguish between user and session current
	public boolean bCurrentUser_;
	public boolean bCurrentSession_;
	
	// marks a step that takes part in burst (cached) queries
	private boolean bBurstStep_ = false;

    private int externalClassCount = -1;
    private int internalClassCount = -1;

	/**
	 * Called again after every predicate because the predicate parser may change the syntax.
	 * Resetting restores word characters, and whether spaces join words depends on
	 * parsingPredicates at the time of the call.
	 */
	protected void initTokenizer(StreamTokenizer toker)
	{
		toker.resetSyntax();
		toker.whitespaceChars(0, 32);
		toker.wordChars(127, 65535);
		// The ranges leave '"' out of nothing but skip ':', '[', ']' and '|', so those arrive as
		// single-character tokens that Parse handles as axis, predicate or step separators.
		toker.wordChars('!' & 0xff, '9' & 0xff);
		toker.wordChars(';' & 0xff, 'Z' & 0xff);
		toker.wordChars('\\' & 0xff, '\\' & 0xff);
		toker.wordChars('^' & 0xff, '{' & 0xff);
		toker.wordChars('}' & 0xff, '~' & 0xff);
		// '/' is made ordinary after the ranges above had included it, so it always ends a word
		// and lets Parse stop at a step boundary.
		toker.ordinaryChar('/');
		// outside of predicates, spaces are part of the node test words
		if (!parsingPredicates)
			toker.wordChars(' ', ' ');
		toker.slashSlashComments(false);
		toker.slashStarComments(false);
		toker.eolIsSignificant(false);
	}

	public CMStorePathStep(int axis)
	{
		this.axis = axis;
	}

	public CMStorePathStep(int axis, String nodetest)
	{
		this.axis = axis;
		this.NodeTest = nodetest;
	}

	/**
	 * Parses one step such as "descendant::name[...]"; the axis stays 99 unless the text names one
	 * or uses "..".
	 */
	public CMStorePathStep(String stepDefinition)
		throws IOException, CMStoreParseException
	{
		StringReader sr = new StringReader(stepDefinition);
		CMPathStepTokenizer toker = new CMPathStepTokenizer(sr);
		this.Parse(toker);
	}

	// --------------------------------------------------------------------------------------
	// perform the path step parsing
	// --------------------------------------------------------------------------------------
	public void Parse(CMPathStepTokenizer toker)
		throws IOException, CMStoreParseException
	{

		// Predicates is replaced on every call, so any predicates added before Parse are
		// discarded.
		Predicates = new ArrayList<CMStorePredicateElement>();

		String previousWord = "";
		int iToken;

		// The tokenizer is shared with the caller and the later steps; it is left positioned at
		// the '/' or '|' that ends this step.
		initTokenizer(toker);
		
		while ((iToken = toker.nextToken()) != StreamTokenizer.TT_EOF)
		{
			if(iToken == StreamTokenizer.TT_WORD)
			{
				if (parsingPredicates)
				{
					// JUST EXPECT AND / OR, EVERYTHING ELSE IS TREATED AS BAD
					if (toker.sval.equalsIgnoreCase("and")) 
						Predicates.add(new CMStorePredicateBool("and"));
					else if (toker.sval.equalsIgnoreCase("or")) 
						Predicates.add(new CMStorePredicateBool("or"));
					else
						throw new CMStoreParseException("cmBadNodeTestDef");
				}
				else
					previousWord += toker.sval;
			}
			else if (iToken == (int)':')
			{
				// ::
				iToken = toker.nextToken();
				// A single ':' is kept as part of the word, so only "::" introduces an axis.
				if (iToken == (int)':')
				{
					// An axis already set, by the constructor or an earlier "::", makes a second
					// axis an error.
					if (this.axis != 99)
						throw new CMStoreParseException("cmPathAxisOnce");
					if (previousWord.equalsIgnoreCase("child")) 
						this.axis = 1;
					else if (previousWord.equalsIgnoreCase("descendant")) 
						this.axis = 7;
					else if (previousWord.equalsIgnoreCase("descendant-or-self")) 
						this.axis = 8;
					// aliases for the child and descendant axes
					else if (previousWord.equalsIgnoreCase("directChild")) 
						this.axis = 1;
					else if (previousWord.equalsIgnoreCase("directDescendant")) 
						this.axis = 7;
					else if (previousWord.equalsIgnoreCase("parent")) 
						this.axis = 11;
					else if (previousWord.equalsIgnoreCase("traverse")) 
						this.axis = 13;
					else
					{
						// A bare "::" with no axis name falls back to the child axis.
						if (previousWord.length() > 0)
							throw new CMStoreParseException("cmBadAxisDefAt", new CMException.Parm("Value", previousWord));
						else
							this.axis = 1;
					}
					previousWord = "";
				}
				else
				{
					// make sure we push back the other ':'
					previousWord += ':';
					// The character after a lone ':' is pushed back so the loop reads it as its
					// own token.
					toker.pushBack();
				}
			}
			else if (iToken == (int)'[')
			{
				// The node test is fixed by the first '['; words after a predicate are not
				// appended to it.
				if (NodeTest.length() <= 0)
					this.SetNodeTest(previousWord);
				previousWord = "";
				if (Predicates.size() > 0)
				{
					Object obj = Predicates.get(Predicates.size() - 1);
					// The class name is compared as a string, so this matches only that exact
					// class name; when it matches, an "and" is inserted so "[a][b]" is read as "a
					// and b".
					if (obj.getClass().getName().equals("com.norbevia.cm.store.CMStorePathPredicate"))
						Predicates.add(new CMStorePredicateBool("and"));
				}
				parsingPredicates = true;
				// the predicate consumes tokens up to the closing ']'
				Predicates.add(new CMStorePathPredicate(toker, (int)']'));
				// After the predicate consumes the ']' the syntax is reset with parsingPredicates
				// still true, so spaces now separate words and only "and"/"or" are accepted
				// between predicates.
				initTokenizer(toker);
			}
			else if (iToken == (int)'/' || iToken == (int)'|')
			{
				// The separator is pushed back so the caller sees it and starts the next step or
				// path.
				toker.pushBack();
				// "|" ends the step as well
				if (iToken == (int)'|') previousWord = previousWord.trim();
					
				break;
			}
			else if (iToken == (int)'\'')
				throw new CMStoreParseException("cmBadCharInNodeTest", new CMException.Parm("Value", Integer.toString(iToken)));
			else
				previousWord += (char)iToken;
		}

		if (NodeTest.length() <= 0)
			this.SetNodeTest(previousWord);

		// Only the parent axis, set by "parent::" or "..", may have an empty node test.
		if (NodeTest.length() <= 0 && this.axis != 11)
			throw new CMStoreParseException("cmEmptyNodeTest");

		// Filter permissions and read access are read from the tokenizer, so they reflect
		// everything it has parsed so far, not only this step.
		this.filterPermissions_ = toker.getFilterPermissions();
		this.requiresReadAccess_ = toker.requiresReadAccess();
	}

	// ---------------------------------------------------------------------------------- 
	// do we have any predicates
	// ---------------------------------------------------------------------------------- 
	public boolean hasPredicates() 
	{
		return (this.Predicates != null && this.Predicates.size() > 0);
	}

	// ---------------------------------------------------------------------------------- 
	// is the test being conducted, a wild card search
	// ---------------------------------------------------------------------------------- 
	public boolean TestContainsWildCards() 
	{
		return (NodeTest.indexOf((int)'*') >= 0);
	}
	
	// ---------------------------------------------------------------------------------- 
	// set the node test; "*" and ".." are wildcards, ".." also selects the parent axis
	// ---------------------------------------------------------------------------------- 
	protected void SetNodeTest(String name) throws CMStoreParseException
	{
		// Only an exact "*" counts as a wildcard for the cache and where clause; "a*" keeps
		// bWildCard_ false but TestContainsWildCards still reports it.
		if (name.equals("*")) 
		{
			this.bWildCard_ = true;
			this.NodeTest = new String(name);
		}
		else if (name.equals("..")) 
		{
			this.bWildCard_ = true;
			this.NodeTest = new String("*");
			if (this.axis != 99 && this.axis != 11)
				throw new CMStoreParseException("cmPathAxisOnce");
			this.axis = 11;
		}
		else
			this.NodeTest = new String(name);
	}
	
	// ---------------------------------------------------------------------------------- 
	// set the axis enumeration
	// ---------------------------------------------------------------------------------- 
	public void setAxis(int axis) 
	{
		this.axis = axis;
	}
	
	// ---------------------------------------------------------------------------------- 
	// return the axis enumeration
	// ---------------------------------------------------------------------------------- 
	public int getAxis() 
	{
		return this.axis;
	}
	
	// ---------------------------------------------------------------------------------- 
	// do we have a descendant ( short cut for axis check )
	// ---------------------------------------------------------------------------------- 
	public boolean isDescendant() 
	{
		return (this.axis == 7 || this.axis == 8);
	}
	

	// ---------------------------------------------------------------------------------- 
	// return the NodeTest value, which is the name of this Step
	// ---------------------------------------------------------------------------------- 
	public String getName() 
	{
		return NodeTest;
	}
	
	public String toStringEncoded() 
	{
		return NodeTest;
	}

	// ---------------------------------------------------------------------------------- 
	// does this step requires read access
	// ---------------------------------------------------------------------------------- 
	public boolean requiresReadAccess()
	{
		return this.requiresReadAccess_;
	}

	// ---------------------------------------------------------------------------------- 
	// return a list of all filter permissions
	// ---------------------------------------------------------------------------------- 
	public List<String> getFilterPermissions()
	{
		return this.filterPermissions_;
	}
	
	// ---------------------------------------------------------------------------------- 
	// any node set function used as the first predicate
	// indicates a function to acquire a set of items to process.  If so return true.
	// ---------------------------------------------------------------------------------- 
	public boolean isNodeSetFunction()
	{
		if (this.Predicates != null && this.Predicates.size() > 0)
		{
			// Exact class comparison, so subclasses of the function predicate are not treated as
			// node set functions.
			if (this.Predicates.get(0).getClass() == CMStorePathPredicateFunction.class) 
			{
				CMStorePathPredicateFunction predFunction = (CMStorePathPredicateFunction)this.Predicates.get(0);
				// Return type 1 marks a function that yields a node set.
				return (predFunction.function_.getReturnType() == 1);
			}
		}
		return false;
	}

	public CMConstants.FunctionDef getNodeSetFunction()
	{
		if (this.Predicates != null && this.Predicates.size() > 0)
		{
			if (this.Predicates.get(0).getClass() == CMStorePathPredicateFunction.class) 
			{
				CMStorePathPredicateFunction predFunction = (CMStorePathPredicateFunction)this.Predicates.get(0);
				if (predFunction.function_.getReturnType() == 1) 
					return predFunction.function_;
			}
		}
		return null;
	}

	public CMStorePathPredicateFunction getPredicateFunction(CMConstants.FunctionDef function) 
	{
		if (this.Predicates != null && this.Predicates.size() > 0)
		{
	    	for (int index = 0; index < this.Predicates.size(); index++ )
	    	{
		    	// Every element is cast to CMStorePathPredicate, so a list holding a bool or
		    	// function element here throws ClassCastException.
		    	CMStorePathPredicate pathPredicate = (CMStorePathPredicate)this.Predicates.get(index);
		    	if (pathPredicate.PredicateExpressions != null)
		    	{
			    	for (int j = 0; j < pathPredicate.PredicateExpressions.size(); j++ )
			    	{
						CMStorePredicateElement predicateExpression = pathPredicate.PredicateExpressions.get(j);
						if (predicateExpression instanceof CMStorePathPredicateFunction) 
						{
							CMStorePathPredicateFunction functionExpression = (CMStorePathPredicateFunction)predicateExpression;
							if (functionExpression.function_ == function)
								return functionExpression;
						}
			    	}
		    	}
	    	}
		}
		return null;
	}
	
	// ---------------------------------------------------------------------------------- 
	// Returns true only if there are predicates and every one of them has a
	// security ID predicate for the given ids.
	// ---------------------------------------------------------------------------------- 
	public boolean hasSecurityIDPredicate(List<String> ids) 
	{
		// An empty or null predicate list returns false; otherwise every predicate must match.
		boolean bRet = true;
		if (this.Predicates != null && this.Predicates.size() > 0)
		{
			for (int index = 0; index < this.Predicates.size(); index++ )
			{
				// Casts each element, so a step with "and"/"or" elements between predicates throws
				// ClassCastException.
				CMStorePathPredicate pred = (CMStorePathPredicate)this.Predicates.get(index);
				if (!pred.hasSecurityIDPredicate(ids))
					return false;
			}
		}
		else
			bRet = false;
		return bRet;
	}


	// ---------------------------------------------------------------------------------- 
	// indicates whether all predicates within this step are resolvable in cache.
	// Returns false if any of the predicates cannot be processed by the cache.
	// ---------------------------------------------------------------------------------- 
	public boolean resolvableInCache()
	{
		// A null or empty predicate list counts as resolvable.
		if (Predicates!=null)
		{
			int predCount = Predicates.size();
			int predIdx;
			for(predIdx=0;predIdx!=predCount;++predIdx)
			{
				Object el = Predicates.get(predIdx);
				if (!((CMStorePredicateElement)el).CanBeProcessedByCache()) return false;
			}
		}
		return true;
	}
	
	// ---------------------------------------------------------------------------------- 
	// converts this step to a cache query string: axis, node test length (or '*'),
	// node test and the predicates the cache can process.
	// ---------------------------------------------------------------------------------- 
	public String getCacheQuery()
	{
		// Format is axis:length:name, e.g. axis 1 with node test "report" gives "1:6:report"; the
		// length is the UTF-8 byte count so multibyte names are delimited correctly.
		StringBuffer stepQuery = new StringBuffer(String.valueOf(axis));
		stepQuery.append(':');
		if (bWildCard_)
		{
			// A wildcard writes '*' in place of the length, e.g. "7:*:*".
			stepQuery.append('*');
		}
		else 
		{
			stepQuery.append(String.valueOf(CMStringUtils.getUTF8Length(NodeTest)));
		}
		stepQuery.append(':');
		stepQuery.append(NodeTest);
		if (Predicates!=null)
		{
			int preds = Predicates.size();
			boolean bCanProcess = false;
			for (int i=0; i < preds; ++i) 
			{
				Object pred = Predicates.get(i);
				if (((CMStorePredicateElement)pred).CanBeProcessedByCache()) 
				{
					bCanProcess = true;
					break;
				}
			}
			
			// Brackets are written only if some predicate is cache-processable; if all of those
			// yield empty expressions the result ends in "[]".
			if (bCanProcess)
			{
				boolean bNotFirst = false;
				stepQuery.append('[');
				for (int i=0; i < preds; ++i) 
				{
					Object pred = Predicates.get(i);
					if (((CMStorePredicateElement)pred).CanBeProcessedByCache()) 
					{
						String predExpr = ((CMStorePredicateElement)pred).toCacheExpression(null);
						if (predExpr!=null && predExpr.length()>0)
						{
							// Cache expressions are always joined with " and ", even when the
							// parsed step used "or".
							if (bNotFirst) stepQuery.append(" and ");
							else bNotFirst = true;
							stepQuery.append(predExpr);
						}
					}
				}
				stepQuery.append(']');
			}
		}
		return stepQuery.toString();
	}

	// ---------------------------------------------------------------------------------- 
	// assemble everything into one big where clause
	// ---------------------------------------------------------------------------------- 
	public String getWhereClause(CMStorePathWhereClauseInfo wcInfo) throws CMException
	{
		int l; 
		int predicateCount = Predicates != null ? Predicates.size() : 0;
		// A lone "*" step with no predicates needs no where clause and returns an empty string.
		if (bWildCard_ && predicateCount <= 0) return "";
		StringBuffer strClause = new StringBuffer();
		boolean bAddAnd = false;
		String andExpression = " and ";
		for (l = 0; l < predicateCount; ++l)
		{
			Object elem = Predicates.get(l);
			// When the caller suppresses cache predicates, those elements are skipped entirely,
			// including bool elements that pass the cache test.
			if (((CMStorePredicateElement)elem).CanBeProcessedByCache() && wcInfo.suppressCachePredicates()) continue;
			if (elem.getClass() == CMStorePredicateBool.class)
			{
				// A bool element replaces the joiner used before the next non-empty expression;
				// after one use it resets to " and ".
				andExpression = ((CMStorePredicateElement)elem).getWhereClause(null, wcInfo);
				bAddAnd = true;
				continue;
			}
			String expr =((CMStorePredicateElement)elem).getWhereClause(null, wcInfo);
			if (expr!=null && expr.length()>0)
			{
				if (bAddAnd) 
				{
					strClause.append(andExpression);
					andExpression = " and ";
				}
				strClause.append(expr);
				bAddAnd = true;
			}
		}
		return strClause.toString();
	}

	// ---------------------------------------------------------------------------------- 
	// get search query syntax for a directory (AccessManager)
	// ---------------------------------------------------------------------------------- 
	public String toAccmanSearchFilter()
	{
		StringBuffer accmanQuery = new StringBuffer();
		// Predicates must be set; this throws NullPointerException on a step that was never parsed
		// and had no predicate appended.
		int preds = Predicates.size();

		for (int i=0; i < preds; ++i) 
		{
			Object pred = Predicates.get(i);
			accmanQuery.append(((CMStorePredicateElement)pred).toAccmanSearchFilter(null));
		}
		String ret = accmanQuery.toString();
		// An empty filter is returned as null.
		if (ret.length() > 0)		
			return ret;
		else
			return null;
	}
	// ---------------------------------------------------------------------------------- 
	// get search query syntax for a directory (AccessManager)
	// ---------------------------------------------------------------------------------- 
	public String toAccmanSearchFilter(String propList)
	{
		StringBuffer accmanQuery = new StringBuffer();
		int preds = Predicates.size();

		for (int i=0; i < preds; ++i) 
		{
			Object pred = Predicates.get(i);
			accmanQuery.append(((CMStorePredicateElement)pred).toAccmanSearchFilter(null, propList));
		}
		String ret = accmanQuery.toString();
		if (ret.length() > 0)		
			return ret;
		else
			return null;
	}

	// ---------------------------------------------------------------------------------- 
	// converts this step back into path syntax
	// ---------------------------------------------------------------------------------- 
	@Override
	public String toString() 
	{
		StringBuffer results = new StringBuffer();
		int startPredicate = 0;

		// check for a subclass of predicate
		if (this.Predicates != null && this.Predicates.size() > 0) 
		{
	    	Object predEl = this.Predicates.get(0);
			// handle function case
	    	if (predEl.getClass() == CMStorePathPredicateFunction.class) 
	    	{
	    		CMStorePathPredicateFunction func = (CMStorePathPredicateFunction)predEl;
				if (func.function_.getReturnType() == 1) 
				{
					// A node set function in the first predicate is written in place of axis and
					// node test and is not repeated in brackets.
					++startPredicate;
					results.append(predEl.toString());
				}
	    	}
			else 
			{
		    	CMStorePathPredicate pred =(CMStorePathPredicate) predEl;
		    	// Only a single comparison "attr = literal" or "literal = attr" in the first
		    	// predicate is folded; comparison code 2 is the equality test.
		    	if (pred.PredicateExpressions.size() == 3) 
		    	{
					Object lhs = pred.PredicateExpressions.get(0);
					Object op = pred.PredicateExpressions.get(1);
					Object rhs = pred.PredicateExpressions.get(2);
					// Check the expression is an '=' and contains an attribute and literal
					// on either side of the expression
					if ((op.getClass() == CMStorePredicateComparison.class) &&
						(((CMStorePredicateComparison)op).comparison == CMConstants.COMPARISON_EQUAL))
					{
						CMStorePredicateAttribute attr = null;
						CMStorePredicateStringLiteral lit = null;
						if (rhs.getClass() == CMStorePredicateAttribute.class)
						{
							attr = (CMStorePredicateAttribute)rhs;
							if (lhs.getClass() == CMStorePredicateStringLiteral.class)
								lit = (CMStorePredicateStringLiteral)lhs;
						}
				    	else
						if (rhs.getClass() == CMStorePredicateStringLiteral.class)
						{
							lit = (CMStorePredicateStringLiteral)rhs;
							if (lhs.getClass() == CMStorePredicateAttribute.class)
								attr = (CMStorePredicateAttribute)lhs;
						}
						
						// if we have an attribute and this is an objectclass predicate, strip it out and add class to the path
						if (attr!=null && lit!=null && attr.property == CMProperty.OBJECTCLASS)
						{
							// An objectClass equality in the first predicate is written as the
							// node test, e.g. "[@objectClass='folder']" becomes "/folder", and
							// that predicate is dropped.
							appendAxis(results, this.axis);
							results.append(lit.literal);
							startPredicate++;
						}
					}
		    	}
			}
		}

		if (startPredicate == 0) 
		{
			appendAxis(results, this.axis);
			results.append(NodeTest);
		}
		
			
		if (this.Predicates != null) 
		{
			for (int index = startPredicate; index < this.Predicates.size(); index++) 
			{
				results.append("[");   
				results.append(this.Predicates.get(index).toString());
				results.append("]");   
			}
		}

		return (results.toString());
	}
	
	// ---------------------------------------------------------------------------------- 
	// build a CAM query for this step; an objectClass test in the first predicate
	// of the first step becomes the node test, and predicates with a permission
	// function are left out.
	// ---------------------------------------------------------------------------------- 
	public String getCAMQuery(int iStepNum) 
	{
		StringBuffer results = new StringBuffer();
		int startPredicate = 0;

		// check for a subclass of predicate
		if (this.Predicates != null && this.Predicates.size() > 0) 
		{
	    	Object predEl = this.Predicates.get(0);
			// handle function case
	    	if (predEl.getClass() == CMStorePathPredicateFunction.class) 
	    	{
	    		CMStorePathPredicateFunction func = (CMStorePathPredicateFunction)predEl;
				if (func.function_.getReturnType() == 1) 
				{
					++startPredicate;
					results.append(predEl.toString());
				}
	    	}
			else 
			{
		    	CMStorePathPredicate pred =(CMStorePathPredicate) predEl;
		    	// Unlike toString, the objectClass fold only applies to the first step of the
		    	// query.
		    	if (pred.PredicateExpressions.size() == 3  &&
		    		iStepNum == 0) 
		    	{
					Object lhs = pred.PredicateExpressions.get(0);
					Object op = pred.PredicateExpressions.get(1);
					Object rhs = pred.PredicateExpressions.get(2);
					// Check the expression is an '=' and contains an attribute and literal
					// on either side of the expression
					if ((op.getClass() == CMStorePredicateComparison.class) &&
						(((CMStorePredicateComparison)op).comparison == CMConstants.COMPARISON_EQUAL))
					{
						CMStorePredicateAttribute attr = null;
						CMStorePredicateStringLiteral lit = null;
						if (rhs.getClass() == CMStorePredicateAttribute.class)
						{
							attr = (CMStorePredicateAttribute)rhs;
							if (lhs.getClass() == CMStorePredicateStringLiteral.class)
								lit = (CMStorePredicateStringLiteral)lhs;
						}
				    	else
						if (rhs.getClass() == CMStorePredicateStringLiteral.class)
						{
							lit = (CMStorePredicateStringLiteral)rhs;
							if (lhs.getClass() == CMStorePredicateAttribute.class)
								attr = (CMStorePredicateAttribute)lhs;
						}
						
						// if we have an attribute and this is an objectclass predicate, strip it out and add class to the path
						if (attr!=null && lit!=null && attr.property == CMProperty.OBJECTCLASS)
						{
							appendAxis(results, this.axis);
							results.append(lit.literal);
							startPredicate++;
						}
					}
		    	}
			}
		}

		if (startPredicate == 0) 
		{
			appendAxis(results, this.axis);
			results.append(NodeTest);
		}
		
			
		if (this.Predicates != null) 
		{
			for ( ; startPredicate < this.Predicates.size(); startPredicate++) 
			{
    			// predicates containing a permission function are not passed on
    			if (!((CMStorePathPredicate)Predicates.get(startPredicate)).hasPermissionFunction())
        		{
    				results.append("[");   
    				results.append(Predicates.get(startPredicate).toString());
    				results.append("]");   
        		}
			}
		}
			
		return (results.toString());
	}
	

	// returns the literal passed to a CAMID() node set function when this step
	// starts with one, otherwise null
	public String getCAMIDLiteral() 
	{
		CMConstants.FunctionDef func = getNodeSetFunction();
		// The predicate at index 0 is only read after getNodeSetFunction confirmed it is a CAMID
		// function.
		if (func != CMConstants.FUNC_CAMID_DEF)
			return null;
	   	CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)this.Predicates.get(0);
	   	if (parsedFunc.args.size() > 0) 
	   	{
	    	CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)parsedFunc.args.get(0);
	    	// Assumes the first argument starts with a string literal; any other element type
	    	// throws ClassCastException.
	    	CMStorePredicateStringLiteral camidLiteral = (CMStorePredicateStringLiteral)arg.PredicateExpressions.get(0);
		   	return camidLiteral.literal;
	   	}
	   	return null;
	}
	
	
	public void setClass(CMObjectClass objClass) {}

	// counts the objectClass tests in the predicates that name external and internal classes
	private void analyzeClassesInPathPredicates()
	{
		// Counts are reset from -1, so the lazy callers run this analysis at most once per step.
		externalClassCount = 0;
		internalClassCount = 0;
		CMStore store = null;
		if (Predicates!=null)
		{
		    Iterator<CMStorePredicateElement> iter = Predicates.iterator();
		    Object lhs = null;
	    	while (iter.hasNext())
	    	{
	    		Object element = iter.next();
				if (element.getClass() == CMStorePredicateBool.class)
					continue;
		    	CMStorePathPredicate pred =(CMStorePathPredicate) element;
		    	// Stops the whole analysis at the first predicate without expressions; counts
		    	// already gathered stay.
		    	if (pred.PredicateExpressions == null) 
		    		return;
	    		Iterator<CMStorePredicateElement> pe = pred.PredicateExpressions.iterator();
	    		while (pe.hasNext())
	    		{
	    			Object op = pe.next();
					// A comparison is paired with the element before it as lhs and the element
					// after it as rhs; lhs is not cleared between predicates.
					if ((op.getClass() == CMStorePredicateComparison.class) &&
						(lhs!=null))
					{
						// now get the rhs
						if (pe.hasNext())
						{
							Object rhs = pe.next();
							CMStorePredicateAttribute attr = null;
							CMStorePredicateStringLiteral lit = null;
							if (rhs.getClass() == CMStorePredicateAttribute.class)
							{
								attr = (CMStorePredicateAttribute)rhs;
								if (lhs.getClass() == CMStorePredicateStringLiteral.class)
									lit = (CMStorePredicateStringLiteral)lhs;
							}
					    	else
							if (rhs.getClass() == CMStorePredicateStringLiteral.class)
							{
								lit = (CMStorePredicateStringLiteral)rhs;
								if (lhs.getClass() == CMStorePredicateAttribute.class)
									attr = (CMStorePredicateAttribute)lhs;
							}
							
							// an objectclass test: look the class up to see where it lives
							if (attr!=null && lit!=null && attr.property == CMProperty.OBJECTCLASS)
							{
								try
								{
									if (store == null)
										store = CMExecutionContext.get().getStore();
									CMObjectClass cls = store.getObjectClasses().getClassByName(lit.literal); 
									if (cls.isExternal())
										++externalClassCount;
									else
										++internalClassCount;
								}
								catch (Throwable e)
								{
									// classes that cannot be resolved are not counted
								}
							}
						}
					}
					else
						lhs = op;
	    		}
	    	}
	    }
	}

	// determine if the search needs to be done using the alternate globally unique property
	// (i.e. eventID)
	public boolean searchingByGloballyUniqueString()
	{
		boolean bResult = false;
		// Only "and" joins are accepted; any other bool, between or within predicates, makes the
		// result false.
		String andExpression = new String("and");
		
		if (Predicates!=null)
		{
		    Iterator<CMStorePredicateElement> iter = Predicates.iterator();
		    Object lhs = null;
	    	while (iter.hasNext())
	    	{
	    		Object element = iter.next();
				if (element.getClass() == CMStorePredicateBool.class)
				{
					// only predicates ANDed together are allowed
					if (andExpression.compareTo(((CMStorePredicateBool)element).toCacheExpression(null)) != 0) return false;
					continue;
				}
		    	CMStorePathPredicate pred =(CMStorePathPredicate) element;
		    	if (pred.PredicateExpressions == null) 
		    		return false;
	    		Iterator<CMStorePredicateElement> pe = pred.PredicateExpressions.iterator();
	    		while (pe.hasNext())
	    		{
	    			Object op = pe.next();
					if ((op.getClass() == CMStorePredicateComparison.class) &&
						(lhs!=null))
					{
						// now get the rhs
						if (pe.hasNext() == false)
							continue;
						Object rhs = pe.next();
						CMStorePredicateAttribute attr = null;
						CMStorePredicateStringLiteral lit = null;
						if (rhs.getClass() == CMStorePredicateAttribute.class)
						{
							attr = (CMStorePredicateAttribute)rhs;
							if (lhs.getClass() == CMStorePredicateStringLiteral.class)
								lit = (CMStorePredicateStringLiteral)lhs;
						}
				    	else
						if (rhs.getClass() == CMStorePredicateStringLiteral.class)
						{
							lit = (CMStorePredicateStringLiteral)rhs;
							if (lhs.getClass() == CMStorePredicateAttribute.class)
								attr = (CMStorePredicateAttribute)lhs;
						}
						
						// a globally unique property compared with a literal must be an equality test
						if (attr!=null && lit!=null && (attr.property == CMProperty.EVENTID ||
														attr.property == CMProperty.TASKID ||
														attr.property == CMProperty.ID ||
														attr.property == CMProperty.DOCUMENTID ||
														attr.property == CMProperty.DISPATCHERPATH))
						{
							// An equality test on one of these properties makes the result true,
							// while any other comparison on them returns false at once.
							if (((CMStorePredicateComparison)op).comparison == CMConstants.COMPARISON_EQUAL)
								bResult = true;
							else
								return false;
						}
					}
					else 
					if (op.getClass() == CMStorePredicateBool.class)
					{
						// only expressions ANDed together are allowed
						if (andExpression.compareTo(((CMStorePredicateBool)op).toCacheExpression(null)) != 0) return false;
					}
					else
						lhs = op;
	    		}
	    	}
	    }
		// False when there are no predicates or none compare a globally unique property.
		return bResult;
	}

	// ---------------------------------------------------------------------------------- 
	// returns the predicate functions that take a node set argument
	// ---------------------------------------------------------------------------------- 
	public ArrayList<CMStorePathPredicateFunction> getNodeSetParamFunctions()
	{
		ArrayList<CMStorePathPredicateFunction> functions = new ArrayList<CMStorePathPredicateFunction>();
		if (this.Predicates != null && this.Predicates.size() > 0)
		{
			for (int i = 0; i < this.Predicates.size(); i++)
			{
				if (this.Predicates.get(i).getClass() == CMStorePathPredicateFunction.class)
				{
					CMStorePathPredicateFunction predFunction = (CMStorePathPredicateFunction)this.Predicates.get(i);
					int[] argTypes = predFunction.function_.getArgTypes();
					for (int j = 0; j < argTypes.length; j++)
					{
						// Argument type 1 is the node set type; each function is added at most
						// once.
						if (argTypes[j] == 1)
						{
							functions.add(predFunction);
							break;
						}
					}
				}
			}
		}
		return functions;
	}

	// ---------------------------------------------------------------------------------- 
	// appends an axis, if passed
	// ---------------------------------------------------------------------------------- 
	private static void appendAxis(StringBuffer buf, int axis)
	{
		buf.append("/");
		// Axes not listed, such as parent (11), write only "/".
		switch(axis)
		{
			case 1 :    // child axis adds nothing
				break;
			case 7 :  // descendant
				buf.append("descendant");
				buf.append("::");
				break;
			// Writing a second '/' gives "//", the short form of descendant-or-self.
			case 8:  // descendant-or-self, short syntax "//"
				buf.append('/');
				break;
			case 13:  // traverse
				buf.append("traverse");
				buf.append("::");
				break;
		}
	}

	// indicates whether this step is amongst a group of bursting items
	public boolean isBurstStep() {return bBurstStep_;}
	
	public void setBurstStep(boolean b) {bBurstStep_ = b;}

	public int numPredicates()
	{
		return this.Predicates == null ? 0 : this.Predicates.size();
	}

	public void appendPredicate(CMStorePathPredicate pred)
	{
		if (this.Predicates == null)
			this.Predicates = new ArrayList<CMStorePredicateElement>();
		this.Predicates.add(pred);
	}

	public void removePredicate(int idx)
	{
		// Throws if predicates were never set or idx is out of range; cached class counts are not
		// reset.
		this.Predicates.remove(idx);
	}
	
	public boolean hasAcquirablePropertyPredicate() 
	{
		if (this.Predicates != null && this.Predicates.size() > 0)
		{
	    	for (int index = 0; index < this.Predicates.size(); index++ )
	    	{
	    		CMStorePathPredicate pred = (CMStorePathPredicate)this.Predicates.get(index);
		    	if (pred.hasAcquirablePropertyPredicate())
		    		return true;	    		
	    	}
		}
		return false;
	}
	
	//Appends a predicate to a CMStorePathStep's Predicates collection 
	// expression : a String representing a predicate
	public void appendPredicate(String expression)
	{	
		StringReader reader = new StringReader(expression);		
		CMPathStepTokenizer toker = new CMPathStepTokenizer(reader);
		CMStorePathPredicate predicate = null;
		
		try{
			// Passing -1 in place of ']' lets the predicate run to the end of the expression.
			predicate = new CMStorePathPredicate(toker, -1);
		 }
		  catch(Exception ex)
		  {
		  	throw new RuntimeException("Encountered problem parsing the dataSourceName predicate", ex);
		  }
		
		// Class counts computed earlier are not reset, so adding a predicate after a count query
		// leaves the result stale.
		if (this.Predicates == null)
			this.Predicates = new ArrayList<CMStorePredicateElement>();
		this.Predicates.add(predicate);
	}

	public boolean hasPredicatesReferencingExternalClass()
	{
		// -1 means not yet analysed; the count is computed once and then reused.
		if (externalClassCount == -1)
			analyzeClassesInPathPredicates();
		return (externalClassCount > 0);
	}
	
	public boolean hasPredicatesReferencingInternalClass()
	{
		if (internalClassCount == -1)
			analyzeClassesInPathPredicates();
		return (internalClassCount > 0);
	}

}
