package com.norbevia.cm.store.path;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMDescendantModifiedProperty;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.PropertyMapping;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.date.DateUtils;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CMStorePathPredicate implements CMStorePredicateElement 
{
    // -----------------------------------------------------------------
    // members
    // -----------------------------------------------------------------

    public List<CMStorePredicateElement> PredicateExpressions;
    int                             endChar;
    boolean                         canBeProcessedByCache;
    
    // -----------------------------------------------------------------
    // constants
    // -----------------------------------------------------------------

    // "standard" delimiters for predicate start and end
    static char endChar_Brace       = ']';
    static char endChar_Paren       = ')';

    // -----------------------------------------------------------------
    // initTokenizer
    // -----------------------------------------------------------------
    protected void initTokenizer(StreamTokenizer toker)
    {
        // start fresh
        toker.resetSyntax();

        // A-Za-z'*/- treated as words
        toker.wordChars(65, 90);
        toker.wordChars(97, 122);
        toker.wordChars(34, 34);
        toker.wordChars(36, 39);
        toker.wordChars(46, 46);      // '.'
        toker.wordChars(63, 63);
        toker.wordChars(94, 96);
        toker.wordChars(123, 126);
        // Digits are word characters, so numbers reach ProcessToken as words and are parsed there
        // as integer or double.
        toker.wordChars(48,57);       // allow digits as word chars for ObjectStates
        toker.wordChars( (int) '-',(int) '-' );
        toker.wordChars( (int) '+',(int) '+' );
        toker.wordChars( (int) '*',(int) '*' );
        toker.wordChars( (int) '/',(int) '/' );
 

        // single quote will be treated as a quote.
        // this causes string literals to be treated as
        // ordinary tokens with '' quotes so we can distinguish
        // string literals from other tokens
        toker.ordinaryChar((int)'\'');
        toker.ordinaryChar((int)'\"');

        // whitespace handling depends on the ending delimiter; the delimiter itself is an ordinary char.
        if (endChar == endChar_Brace)      // ']'
        { 
            toker.whitespaceChars(127, 255);
            toker.ordinaryChar((int) endChar_Brace);
        }
        else if (endChar == endChar_Paren)  // ')'
        { 
            toker.whitespaceChars(0, 32);
            toker.ordinaryChar((int) endChar_Paren);
        }
        else if (endChar == StreamTokenizer.TT_EOF) 
        { 
            toker.whitespaceChars(0, 32);
            toker.ordinaryChar(endChar);
        }

        // disable slash-star comment handling
        toker.slashSlashComments(false);
        toker.slashStarComments(false);
        toker.eolIsSignificant(false);
    }

    // default constructor
    public CMStorePathPredicate()
    {
        // list to hold expressions as they are created
        this.PredicateExpressions = new ArrayList<CMStorePredicateElement>();

        // reset the cacheability flag for this predicate
        this.canBeProcessedByCache = true;
    }


    // -----------------------------------------------------------------
    // Parser 
    // -----------------------------------------------------------------

    public CMStorePathPredicate(CMPathStepTokenizer toker, int end) throws IOException,CMStoreParseException
    { this(toker, end, 0); }

    public CMStorePathPredicate(CMPathStepTokenizer toker, int end, int attributeHandling) throws IOException, CMStoreParseException 
    { 
        // remember the ending delimeter for this predicate
        this.endChar = end;

        // setup the Tokenizer so "." and "~" are word characters
        this.initTokenizer(toker);

        // list to hold expressions as they are created
        this.PredicateExpressions = new ArrayList<CMStorePredicateElement>();

        // default to being cacheable (until proven otherwise)
        this.canBeProcessedByCache = true;

        int iToken;
        // Tokens are read until this predicate's own terminator appears. Nested "(" predicates use
        // up their own ")", and a stray terminator of the other kind is rejected by ProcessToken.
        while((iToken = toker.nextToken()) != endChar)
        {
            CMStorePredicateElement elem = ProcessToken(iToken, toker, attributeHandling);
            if (elem != null)
            {
                // if one of this predicate's expressions cannot 
                // be processed by the cache, the cacheability
                // flag becomes false.
                canBeProcessedByCache = canBeProcessedByCache && elem.CanBeProcessedByCache();
                PredicateExpressions.add( elem );
            }
            // Element parsers (sub-predicates, literals, functions) may change the tokenizer
            // syntax, so this predicate's syntax is restored after each element.
            this.initTokenizer(toker);
        }

        // make sure we got at least one thing in this predicate clause
        if (PredicateExpressions.size() <= 0)
        {
            throw new CMStoreParseException("cmEmptyPredicate");
        }
        else if (PredicateExpressions.size() == 1)
        {
            CMStorePredicateElement firstElement = PredicateExpressions.get(0);
            // A predicate made of a single bare attribute is a permission test, such as
            // [@isWriteable]. It has to be evaluated outside the SQL cache.
            if (firstElement instanceof CMStorePredicateAttribute)
            {
                // If the predicate is simply [@isWriteable], or [@isDownloadable]
                // then we cannot use the SQL cache optimization because
                // the SQL cache has not implemented
                // support for these permissions.
                canBeProcessedByCache = false;
            }
        }

    }

    public CMObjectClass CreateClassPredicate( String classDefinition )
        throws CMStoreParseException,
               CMStoreNotAvailable,
               CMStoreUnexpected
    {
        CMStore store = CMExecutionContext.get().getStore();
        CMObjectClass cls = store.getObjectClasses().getClassByName(classDefinition);
        if( cls == null )
        {
            throw new CMStoreParseException("cmBadClass", new CMException.Parm("Class", classDefinition));
        }

        PropertyMapping propMap = store.getMetadata().getPropertyMap();
        PredicateExpressions.add(new CMStorePredicateAttribute(propMap.objectClass()));
        PredicateExpressions.add(new CMStorePredicateComparison(CMConstants.COMPARISON_EQUAL));
        PredicateExpressions.add(new CMStorePredicateStringLiteral(classDefinition));

        return cls;
    }

    // ----------------------------------------------------
    // ProcessToken() Method
    // ----------------------------------------------------
    static CMStorePredicateElement ProcessToken(int iToken, CMPathStepTokenizer toker, int attributeHandling) 
                throws IOException, CMStoreParseException
    {
        switch (iToken)
        {
            case CMPathStepTokenizer.TT_WORD:
            {
                // is it an AND or an OR?
                if (toker.sval.equalsIgnoreCase("and"))
                {
                    return new CMStorePredicateBool("and");
                }
                if (toker.sval.equalsIgnoreCase("or"))
                {
                    return new CMStorePredicateBool("or");
                }
                CMConstants.FunctionDef function;
                if ((function = CMConstants.findPredicateFunction(toker.sval)) != null)
                {
                    return new CMStorePathPredicateFunction(function, toker);
                }
                else
                {
                    // it might be some weird report stylevar like object::parameter:prompt or something
                    // like that, so lets see if its an object::...
                    if (toker.sval.equalsIgnoreCase("object"))
                    {
                        // is the next token : like object::stuff
                        if ((toker.nextToken() == ':') && (toker.nextToken() == ':')) 
                        {
                            return new CMStorePredicateAttribute(toker, 0);                            
                        }
                    }
                }
                try
                {
                    // An integer is tried first, so "12" becomes an integer element. "1.5" falls
                    // through to double. Anything else is a parse error.
                    int nVal = Integer.parseInt(toker.sval);  // will throw if not an integer, 
                    return new CMStorePredicateInteger(nVal); 
                }
                catch (NumberFormatException e)
                {
                    try
                    {
                        double dVal = Double.parseDouble(toker.sval);
                        return new CMStorePredicateDouble(dVal);
                    }
                    catch (NumberFormatException e1)
                    {
                        throw new CMStoreParseException("cmBadPredicateAttr", new CMException.Parm("Predicate", toker.sval));
                    }       
                }
            }
            case CMPathStepTokenizer.TT_EOF:
            case CMPathStepTokenizer.TT_EOL: 
            {
                // should always have been terminated
                throw new CMStoreParseException("cmUnterminatedPredicate");
            }
            case '\"':
            case '\'':
            {
                // it's a string literal
                return new CMStorePredicateStringLiteral(toker, iToken);
            }
            case '@':
            {
                return new CMStorePredicateAttribute(toker, attributeHandling);
            }
            case ']':
            case ')':
            {
                // a terminator that does not end this predicate
                String theChar = new String();                                                             
                theChar = theChar + (char) iToken;
                throw new CMStoreParseException("cmBadPredTerminate", new CMException.Parm("terminateChar", theChar));                
            }
            case '(':
            {
                // It's a sub-predicate: just create another predicate
                return new CMStorePathPredicate(toker, CMStorePathPredicate.endChar_Paren);
            }
            case '=':
            case '!':
            case '<':
            case '>':
            {
                // it's a comparison
                return new CMStorePredicateComparison(iToken, toker);
            }
            default:
            {
                // skip over whitespace
                if (iToken >= 0 && iToken <= 32)
                    break;

                // unrecognised token
                throw new CMStoreParseException("cmBadPredicateAttr", new CMException.Parm("Predicate", toker.sval));
            }
        }

        return null;
    }

    @Override
    public String debugDisplay()
    {
        String ret = "(";
        for ( int index = 0; index < this.PredicateExpressions.size() ; index++ )
        {
            CMStorePredicateElement elem = this.PredicateExpressions.get(index);
            ret += elem.debugDisplay();
        }
        ret += ")";

        return ret;
    }


    // ----------------------------------------------------
    // CanBeProcessedByCache() Method
    // ----------------------------------------------------

    @Override
    public boolean CanBeProcessedByCache( )
    {
        // A predicate can be processed by the cache if
        // all of its sub-expressions can be cached.
        return this.canBeProcessedByCache;
    }


    // ----------------------------------------------------
    // toCacheExpression()  Method
    // ----------------------------------------------------

    @Override
    public String toCacheExpression( CMStorePredicateElement elmExpressionPartner )
    {
        StringBuffer ret = new StringBuffer(32);
        CMStorePredicateAttribute elemProperty = null;
        int     exprCount = this.PredicateExpressions.size();
        boolean bNeedBool = false;
        CMStorePredicateElement lastBool = null;

        for (int index = 0; index != exprCount; index++ )
        {
            CMStorePredicateElement elem = this.PredicateExpressions.get(index);

            // do not add leading boolean gates (no point) 
            if (elem != null && elem.getClass() == CMStorePredicateBool.class)
            {
                // if there has previously been a predicate expression,
                // remember the bool in case another expression comes along.
                // do not add the boolean gate yet
                if (bNeedBool )
                    lastBool = elem;
                continue;
            }

             // Extract simple field-operator-constant sequence and evaluate it
            if (elem != null && elem.getClass() == CMStorePredicateAttribute.class) 
            {
                boolean skipExpr = false;
                if( ((index + 2) < exprCount) )
                {

                    List<CMStorePredicateElement> result = new ArrayList<CMStorePredicateElement>();                    
                    // When the attribute cannot be cached, its comparison and operand are skipped
                    // with it, because emitting the other two alone would give a broken
                    // expression.
                    if (!elem.CanBeProcessedByCache()) {
                        index += 2;
                        continue;
                    }
                    skipExpr = expressionEvaluated(elem, PredicateExpressions.get(index + 1), PredicateExpressions.get(index + 2), result);
                    if( skipExpr )
                    {
                        // A pending lastBool is written out before the substituted triple, so a
                        // boolean gate in front of a substituted expression is kept in the
                        // cache expression.
                        int exprCount2 = result.size();
                        for ( int exprIdx = 0; exprIdx != exprCount2; exprIdx++ )
                        {
                            CMStorePredicateElement el = result.get( exprIdx );
                            if( el.getClass() == CMStorePredicateAttribute.class)
                            {
                                elemProperty = (CMStorePredicateAttribute) el;
                                if (elemProperty.property != CMProperty.OBJECTCLASS )
                                    { elemProperty = null; };
                            }

                            // at this point we know there will be a predicate, so ensure
                            // that if there was a previous expression, a bool gate will
                            // be written to separate it from the next one.
                            if ( lastBool != null )
                            {
                                ret.append( lastBool.toCacheExpression( null ) );
                                lastBool = null;
                            }
                            ret.append(el.toCacheExpression( elemProperty ));
                            bNeedBool = true; 
                        }
                        index += 2;
                        continue;
                    }
                }
                CMStorePredicateAttribute attr = (CMStorePredicateAttribute) elem;
                // These properties are passed as the partner to the elements that follow them, so
                // that the literal can be rendered against that property. Every other attribute
                // clears the partner.
                if( attr.property == CMProperty.OBJECTCLASS || attr.property == CMProperty.DEPLOYEDOBJECTUSAGE ||
                    attr.property == CMProperty.HASMESSAGE || attr.property == CMProperty._ISBURSTOUTPUT ||
                    attr.property == CMProperty._HASRECIPIENTS|| attr.property == CMProperty._HASRECIPIENTSEMAIL ||
                    attr.property == CMProperty.TENANTID)
                    {elemProperty = attr;}
                else
                    {elemProperty = null;}
            }
            // Non-attribute elements, such as operators and literals, use the partner set by the
            // most recent attribute.
            if ( elem.CanBeProcessedByCache() )
            {
                String elemExpr = elem.toCacheExpression( elemProperty );
                if ( elemExpr != null && elemExpr.length() > 0 )
                {
                    // at this point we know there will be a predicate, so ensure
                    // that if there was a previous expression, a bool gate will
                    // be written to separate it from the next one.
                    if ( lastBool != null )
                    {
                        ret.append( lastBool.toCacheExpression( null ) );
                        lastBool = null;
                    }

                    ret.append(elemExpr);
                    bNeedBool = true; 
                }
            }
        }

        return ret.toString();
    }

    /**
     * A static helper class holding a mutable object reference.
     */
    static class ObjectRef
    {
        public ObjectRef()
        {
        }
        public ObjectRef(Object value)
        {
            value_ = value;
        }
        public Object get()
        {
            return value_;
        }
        public void set(Object value)
        {
            value_ = value;
        }

        Object value_;
    }

    /**
     * Returns true when the attribute, operator and literal triple can be replaced by the contents
     * of resultToSubstitute. Both operand orders are accepted. Swapped operands have their
     * comparison reversed so that the result always reads as attribute against literal.
     */
    protected boolean expressionEvaluated( CMStorePredicateElement lhs, CMStorePredicateElement op, CMStorePredicateElement rhs, List<CMStorePredicateElement> resultToSubstitute)
    {
        if( op.getClass() == CMStorePredicateComparison.class )
        {
            int compareOperator = ((CMStorePredicateComparison) op).comparison;
            CMStorePredicateAttribute attr = null;
            CMStorePredicateStringLiteral lit = null;

            if( rhs.getClass() == CMStorePredicateAttribute.class )
            {
                attr = (CMStorePredicateAttribute) rhs;
                if( lhs.getClass() == CMStorePredicateStringLiteral.class )
                    lit = (CMStorePredicateStringLiteral) lhs;
            }
            else if( rhs.getClass() == CMStorePredicateStringLiteral.class )
            {
                lit = (CMStorePredicateStringLiteral) rhs;
                if( lhs.getClass() == CMStorePredicateAttribute.class )
                    attr = (CMStorePredicateAttribute) lhs;
            }

            if( attr != null && lit != null )
            {
                if( attr.property == CMProperty.LASTCONFIGURATIONMODIFICATIONTIME ) 
                {
                    try
                    {
                        // DateUtils.parse is assumed to signal a bad date with
                        // NumberFormatException; any other failure is not caught here and
                        // propagates out of expression evaluation.
                        Date literalDate = DateUtils.parse(lit.literal);
                        Date lastTimeConfigurationModified = CMDescendantModifiedProperty.get().getValue();
                        
                        int compareResults = lastTimeConfigurationModified.compareTo(literalDate);
                    
                        // if the operands are swapped (e.g. "2003-..." < @lastConfigurationModificationTime)
                        // then reverse the result.
                        if( lhs == lit )  
                            compareResults = -compareResults;

                        // now we have a comparison result as LT EQ or GT. We need to convert it to a bitmask
                        // of 1,2 and 4, then & with the comparison we originally wanted.
                        int resultBit = 2;
                        if( compareResults < 0 )
                            resultBit = 4;
                        else if( compareResults> 0 ) 
                            resultBit = 1;

                        // Make sure we don't reset the original predicate elements. Generate a new one.
                        resultToSubstitute.add( new CMStorePredicateAttribute( CMProperty.OBJECTCLASS ) );
                        resultToSubstitute.add( new CMStorePredicateComparison( CMConstants.COMPARISON_EQUAL ) );
                        // When the comparison fails, objectClass = -1 is emitted so the query
                        // matches nothing. When it succeeds, objectClass = configuration is
                        // emitted, so the result still depends only on the store contents and not
                        // on the time value.
                        if( (resultBit & compareOperator) == 0 )
                            // make an impossible predicate that accmans will understand.
                            resultToSubstitute.add( new CMStorePredicateInteger( -1 ) );
                        else  // map the result to something that will be fetchable from a query.
                            resultToSubstitute.add( new CMStorePredicateStringLiteral( CMObjectClass.CONFIGURATION.getName() ) );
                        // indicate we must substitute the predicate.
                        return true;
                    } catch( NumberFormatException e )
                    {
                        // don't substitute predicate. Operator will bomb with a cleaner message than we can generate here.
                        return false;
                    }
                }
                else if( attr.property.getMeaning() == CMPropertyMeaning.SHOWN )
                {
                    if( lhs == lit )  
                        compareOperator = reverseComparison( compareOperator );

                    return evaluateShownPredicate( lit, compareOperator, resultToSubstitute );
                }
            }
        }
        return false;
    }
    /**
     * Indexed by operator bitmask; each entry swaps bit 1 (greater) with bit 4 (less) and keeps
     * bit 2 (equal). For example, 3 (greater-or-equal) maps to 6 (less-or-equal), and 5 (not
     * equal) maps to itself. Codes past the table end come back unchanged.
     */
    private static int [] reversedOperators = { 0, 4, 2, 6, 1, 5, 3 };

    // reverse the comparison for swapped operands, i.e.  
    //      value == attribute        becomes             attribute == value
    //      value < attribute         becomes             attribute > value
    //      value <= attribute        becomes             attribute >= value
    //      but
    //      value .eq. attribute      becomes             attribute .eq. value
    //      
    int reverseComparison( int operator )
    {
        if (operator < reversedOperators.length)
            return reversedOperators[operator];
        else
            return operator;
    }

    private boolean evaluateShownPredicate( CMStorePredicateStringLiteral lit, int operation, List<CMStorePredicateElement> substitution )
    {
        try
        {
            // Make sure the appropriate operation is used with the property
            if( ! (operation == 2 || operation == 5 ))
                // Property type is boolean, value type is boolean
                throw new IllegalStateException("Can't use operator '" + new CMStorePredicateComparison(operation).toString() + "' with boolean property");
            
            boolean selectShown = CMXMLUtils.parseBooleanAttribute(lit.literal);
            // Not-equal is folded into the wanted value, so "shown != true" is handled the same
            // way as "shown = false".
            if( operation == 5 )
                selectShown = !selectShown;

            // Users who may see hidden objects get no filter when they ask for shown objects,
            // because nothing is added. When they ask for hidden objects, they get a clause that
            // matches nothing. All other users get a direct filter on the hidden flag: 0 when
            // shown is wanted, 1 when hidden is wanted.
            if( userCanSeeHiddenObjects() )
            {
                // if the user has permissions to view hidden objects,
                // only predicate for not hidden objects when necessary.
                // go one step further and make an impossible clause for objectclass
                // as referencing hidden isn't supported by the query engine until the
                // query reaches the query server on which objectclass is available.
                if( !selectShown )
                {
                    substitution.add( new CMStorePredicateAttribute( CMProperty.OBJECTCLASS ) );
                    substitution.add( new CMStorePredicateComparison( CMConstants.COMPARISON_EQUAL ) );
                    substitution.add( new CMStorePredicateInteger( -1 ) ); // something that is never the correct value,
                }   
            }
            else
            {
                substitution.add( new CMStorePredicateAttribute( CMProperty.HIDDEN ) );
                substitution.add( new CMStorePredicateComparison( CMConstants.COMPARISON_EQUAL ) );
                substitution.add( new CMStorePredicateInteger( selectShown ? 0 : 1 ) );
            }
        } catch( Exception ex ){CMIndications.logException(ex); return false;}
        // Returns true on success, so the caller treats the original triple as consumed, even when the
        // substitution list is empty.
        return true;
    }

    private boolean userCanSeeHiddenObjects() throws CMException
    {
        CMExecutionContext eCtx = CMExecutionContext.get();
        return eCtx.currentUserCanSeeHiddenObjects();
    }

    // ----------------------------------------------------
    // getWhereClause() Method
    // ----------------------------------------------------

    @Override
    public String getWhereClause( CMStorePredicateElement elmExpressionPartner, CMStorePathWhereClauseInfo wcInfo )
                throws CMException
    {
        StringBuffer strClause = new StringBuffer();
        int nLen = this.PredicateExpressions.size();
        int nLenMinusOne = nLen - 1;
        int nLenMinusTwo = nLen - 2;
        if ( nLen > 1) { strClause.append("("); }

        // pick up the first element we are going to examine
        CMStorePredicateElement elemNext = this.PredicateExpressions.get(0);

        for ( int index = 0; index < nLen; index++ )
        {
            // if elem is not set, pick up the element we're going to examine
            CMStorePredicateElement elem = elemNext;
            if (elem == null )
            {
                elem = this.PredicateExpressions.get(index);
            }

            if( index < (nLenMinusOne) )
            {
                // pick up partner element to right of current
                elemNext = this.PredicateExpressions.get(index + 1);

                // Extract simple field-operator-constant sequence and evaluate it
                if( (index < (nLenMinusTwo)) && (elemNext.getClass() == CMStorePredicateComparison.class) ) 
                {
                    CMStorePredicateElement elem2Next = this.PredicateExpressions.get(index + 2);
                    List<CMStorePredicateElement> exprResult = new ArrayList<CMStorePredicateElement>();
                    boolean skipExpr = expressionEvaluated( elem, elemNext, elem2Next, exprResult );
                    if( !skipExpr )
                    {   
                        CMStorePredicateElement opArg = null;
                        CMStorePredicateComparison comparison = null;
                        if( elem2Next.getClass() == CMStorePredicateStringLiteral.class )
                        {
                            CMStorePredicateStringLiteral literal = (CMStorePredicateStringLiteral) elem2Next;
                            // An empty literal is passed to the operator as its partner, so the
                            // operator can render it specially. Tenant ID predicates are kept as
                            // plain comparisons against the empty string, so they are not
                            // rewritten away.
                            if (literal.literal.length() == 0 && !isTenantIDPredicate(elem))
                                opArg = literal;

                            if( elem.getClass() == CMStorePredicateAttribute.class && elemNext.getClass() == CMStorePredicateComparison.class )
                            {                
                                CMStorePredicateAttribute attribute = (CMStorePredicateAttribute) elem;
                            
                                // Reverse = and <> if the property is multi-valued.
                                // Use clone for comparison so that the argument does not get changed on shared CMStorePredicateComparison
                                comparison = new CMStorePredicateComparison(((CMStorePredicateComparison) elemNext).comparison);
                                comparison.property = attribute.property;
                                
                                // This compares references, not string contents, so it only
                                // matches when getBehaviourName returns that same interned
                                // constant.
                                if (attribute.property.getBehaviourName() == "isNotNULL") // kinda special, don't change
                                {
                                    boolean booleanValue = false;
                                    try { booleanValue = CMXMLUtils.parseBooleanAttribute(literal.literal); }
                                    catch( CMException ex ) { }
                                    
                                    // For an isNotNULL property, "= true" becomes the operator
                                    // code 5 and "!= true" becomes code 2. The literal is then
                                    // replaced by an empty string. If the literal does not parse,
                                    // booleanValue stays false and the operator is left unchanged.
                                    if( comparison.comparison == CMConstants.COMPARISON_EQUAL
                                    && booleanValue )
                                        comparison.comparison = CMConstants.COMPARISON_NOTEQUAL;
                                    else if( comparison.comparison == CMConstants.COMPARISON_NOTEQUAL
                                        && booleanValue )
                                        comparison.comparison = CMConstants.COMPARISON_EQUAL;
                                    
                                    opArg = new CMStorePredicateStringLiteral( "");
                                    elemNext = comparison;
                                    elem2Next = opArg;
                                }
                                else if( wcInfo.hasMultipleRecords( attribute.property ) &&
                                    comparison.comparison == CMConstants.COMPARISON_NOTEQUAL )
                                {
                                    comparison.comparison = CMConstants.COMPARISON_EQUAL;
                                    strClause.append( "not " );
                                }
                            }
                        }
                            
                        // Render expression    
                        strClause.append( elem.getWhereClause( elem2Next, wcInfo ) );
                        if( comparison != null)
                        {
                            strClause.append( comparison.getWhereClause( opArg, wcInfo ) );
                        }
                        else
                        {
                            strClause.append( elemNext.getWhereClause( opArg, wcInfo ) );    
                        }
                        strClause.append( elem2Next.getWhereClause( elem, wcInfo ) );
                    }
                    else
                    {
                        // found something we can evaluate
                        int resultCount = exprResult.size();
                        // A successful evaluation can produce an empty result, for example a
                        // "shown" filter for a privileged user. In that case nothing is rendered
                        // for the triple, and any boolean next to it is left dangling. That is why
                        // the leading "( or" and "( and" are stripped below.
                        if( resultCount == 3 )
                        {
                            CMStorePredicateElement lhs = exprResult.get(0);
                            CMStorePredicateElement op  = exprResult.get(1);
                            CMStorePredicateElement rhs = exprResult.get(2);
                            strClause.append( lhs.getWhereClause( rhs, wcInfo ) ) ;
                            strClause.append( op.getWhereClause( null, wcInfo ) );
                            strClause.append( rhs.getWhereClause( lhs, wcInfo ) );
                        }
                    }
                    // Setting this to null makes the next pass fetch its element by index, because
                    // elemNext still points at the consumed middle element.
                    elemNext = null;   // we've used both
                    index += 2;
                    continue;
                }
            }
            else // we're on the last element in the array, so no partner
            {
                elemNext = null;
            }
            // render the element on its own
            strClause.append( elem.getWhereClause( null, wcInfo ) );

        }
        if ( nLen > 1)
        {
                strClause.append(")");
        }

        String strResult = strClause.toString();
        // Removes boolean gates left at the front when the expressions before them rendered as
        // nothing. It relies on the operator text being rendered as " or"/" and" right after "(":
        // "( or x)" becomes "(x)". The loop repeats so that several leading gates are all removed.
        while(nLen > 1)
        {
            if (strResult.startsWith("( or"))
            {
                String x = "("; 
                x += strResult.substring(5);
                strResult = x;
            }
            else if (strResult.startsWith("( and"))
            {
                String x = "("; 
                x += strResult.substring(6);
                strResult = x;
            }
            else break;
        }
        // A predicate whose parts all rendered empty produces no clause at all, instead of empty
        // parentheses.
        if (strResult.equals("()") || strResult.equals("( )"))
        {
            strResult = "";
        }
        
        return strResult;
    }

    /**
     * Check for a predicate against the tenant ID, for the sake of making sure if there is a predicate
     * on _pse_tenantID with the empty string, then we don't rewrite the predicate and remove it.
     *
     * @param elementIn Element to be checked for a predicate that triggers the tenantID extension var.
     *
     * @return true if the predicate refers to the tenant ID in some way
     */
    private boolean isTenantIDPredicate( CMStorePredicateElement elementIn )
    {
        return (elementIn.getClass() == CMStorePredicateAttribute.class) &&
                    ((CMStorePredicateAttribute) elementIn).property.hasMeaning( CMPropertyMeaning.TENANTID );

    }

    // ----------------------------------------------------
    // toAccmanSearchFilter() Method
    // ----------------------------------------------------

    @Override
    public String toAccmanSearchFilter( CMStorePredicateElement elmExpressionPartner )
    {
        StringBuffer strClause = new StringBuffer();
        int nLen = this.PredicateExpressions.size();

        for ( int index = 0; index < nLen; index++ )
        {
            CMStorePredicateElement pred = this.PredicateExpressions.get(index);

            // only allow references to other than CMProperties
            if ( pred.getClass() != CMStorePredicateAttribute.class )
            {
                strClause.append( pred.toAccmanSearchFilter( null ) );
            }
        }
        return strClause.toString();
    }

    // ----------------------------------------------------
    // toAccmanSearchFilter() Method
    // ----------------------------------------------------

    @Override
    public String toAccmanSearchFilter( CMStorePredicateElement elmExpressionPartner, String propList )
    {
        StringBuffer strClause = new StringBuffer();
        int nLen = this.PredicateExpressions.size();

        for ( int index = 0; index < nLen; index++ )
        {
            CMStorePredicateElement pred = this.PredicateExpressions.get(index);

            // only allow references to other than CMProperties
            if ( pred.getClass() != CMStorePredicateAttribute.class )
            {
                strClause.append( pred.toAccmanSearchFilter( null ) );
            }
        }
        return strClause.toString();
    }

    //----------------------------------------------------------------
    // idPredicateReferencesExternalObject()    // helper for hasSecurityIDPredicate()
    //----------------------------------------------------------------
    public boolean idPredicateReferencesExternalObject( List<String> ids, int index ) 
    {
        boolean bRet = true;
        int nLen = this.PredicateExpressions.size();

        // look at predicate following attribute
        if( ++index < nLen )
        {                   
            CMStorePredicateElement pred1 = this.PredicateExpressions.get(index);
            if( pred1.getClass() != CMStorePredicateComparison.class )
            {
                bRet = false;
            }
            else
            {
                // disallow anything other than [id = someliteral]
                CMStorePredicateComparison op;
                op = (CMStorePredicateComparison) pred1;
                if( op.comparison != CMConstants.COMPARISON_EQUAL )
                {
                    bRet = false;
                }
                else if( ++index < nLen )
                {
                    CMStorePredicateElement pred2 = this.PredicateExpressions.get(index);

                    if( pred2.getClass() != CMStorePredicateStringLiteral.class )
                    {
                        bRet = false;
                    }
                    else if (ids != null)   // only check here if we can return the ID value
                    {
                        CMStorePredicateStringLiteral lit = (CMStorePredicateStringLiteral) pred2;
                        if( CMCAMIDHelper.CAMIDIsExternal( lit.literal ) )
                        {      
                            ids.add( lit.literal );
                        }
                        else
                            bRet = false;
                    }

                }
                else
                {
                    bRet = false;
                }
            }
        }
        else
        {
            bRet = false;
        }

        return bRet;
    }

    // ----------------------------------------------------
    // hasSecurityIDPredicate() Method
    // ----------------------------------------------------

    public boolean hasSecurityIDPredicate( List<String> ids ) 
    {
        boolean bRet = true;
        int nLen;

        nLen = this.PredicateExpressions.size();
        // The index jumps past the operator and literal. Elements between pairs, such as "or", are
        // attributes of no kind and so end the check with false.
        for ( int index = 0; index < nLen; index++ )
        {
            CMStorePredicateElement pred = this.PredicateExpressions.get(index);

            // first, disallow any property except id and disallow anything other than [id = someliteral]
            if( pred.getClass() == CMStorePredicateAttribute.class )
            {
                CMStorePredicateAttribute prop = (CMStorePredicateAttribute) pred;
                if( !prop.property.getName().equalsIgnoreCase( "id" ) )
                {
                    bRet = false;
                }
                else
                {
                    // passed  that.. now looks at predicate following attribute
                    // if the id isn't external to this CAM, set bRet to false to prevent
                    // from being virtualized.
                    bRet = idPredicateReferencesExternalObject( ids, index );
                    index +=2;
                }
            }
            else
            {
                bRet = false;
            }

            // don't bother looking at any others
            if( !bRet )
                break;
        }
        return bRet;
    }

    // ----------------------------------------------------
    // hasPermissionFunction() Method
    // ----------------------------------------------------

    public boolean hasPermissionFunction() {
        boolean bRet = false;
        int nLen = this.PredicateExpressions.size();

        for (int index = 0; index < nLen; index++) {
            CMStorePredicateElement pred = this.PredicateExpressions.get(index);

            // only look at functions
            if (pred.getClass() == CMStorePathPredicateFunction.class) {
                CMStorePathPredicateFunction func = (CMStorePathPredicateFunction) pred;
                if (func.function_ == CMConstants.FUNC_PERMISSION_DEF)
                    return true;
            }
        }

        return bRet;
    }

    // ----------------------------------------------------
    // getName() Method
    // ----------------------------------------------------

    public String getName()
    {
        int nLen = this.PredicateExpressions.size();

        for ( int index = 0; index < nLen; index++ )
        {
            CMStorePredicateElement pred1 = this.PredicateExpressions.get(index);

            // only look at 'defaultName' and 'name' properties
            if ( pred1.getClass() == CMStorePredicateAttribute.class )
            {
                CMStorePredicateAttribute predAttr = (CMStorePredicateAttribute) pred1;
                if( (predAttr.property == CMProperty.DEFAULTNAME) || (predAttr.property == CMProperty.NAME) )
                {
                    if( ++index < nLen )
                    {
                        // This assumes a comparison always follows a name attribute; any other
                        // element causes a ClassCastException. Only the first "name = literal"
                        // found is returned.
                        CMStorePredicateComparison op = (CMStorePredicateComparison) this.PredicateExpressions.get(index);
                        if( op.comparison == CMConstants.COMPARISON_EQUAL ) 
                        {
                            if( ++index < nLen )
                            {
                                CMStorePredicateElement pred2 = this.PredicateExpressions.get(index);

                                if( pred2.getClass() == CMStorePredicateStringLiteral.class )
                                {
                                    CMStorePredicateStringLiteral lit = (CMStorePredicateStringLiteral) pred2;
                                    return lit.literal;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    // ----------------------------------------------------
    // hasAcquirablePropertyPredicate() Method
    // ----------------------------------------------------

    public boolean hasAcquirablePropertyPredicate()
    {
        int nLen = this.PredicateExpressions.size();
        for ( int index = 0; index < nLen; index++ )
        {
            CMStorePredicateElement pred = this.PredicateExpressions.get(index);

            // look for inheritable properties, directly or inside function arguments
            if ( pred.getClass() == CMStorePredicateAttribute.class )
            {
                CMStorePredicateAttribute predicateAttribute = (CMStorePredicateAttribute) pred;
                if (predicateAttribute.property != null && predicateAttribute.property.isInheritable())
                {
                    return true;
                }
            }
            else if ( pred.getClass() == CMStorePathPredicateFunction.class)
            {
                CMStorePathPredicateFunction function = (CMStorePathPredicateFunction)pred;                
                if (function.args != null)
                {
                    for (int i = 0; i < function.args.size(); ++i)
                    {                    
                        if ( function.args.get(i) instanceof CMStorePathFunctionArgument )
                        {
                            CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)function.args.get(i);
                            if (arg != null && arg.hasAcquirablePropertyPredicate())
                                return true;
                        }                    
                    }
                }
            }       
        }
        return false;
        
    }

    // ----------------------------------------------------
    // toString() Method
    // ----------------------------------------------------
    @Override
    public String toString()
    {
        StringBuffer results = new StringBuffer();

        for ( int index = 0; index < this.PredicateExpressions.size(); index++ )
        {
            results.append(this.PredicateExpressions.get(index).toString());
        }
        return results.toString();
    }
}
