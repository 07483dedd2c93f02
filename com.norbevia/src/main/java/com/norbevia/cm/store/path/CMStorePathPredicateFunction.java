/*
 * Parses one function call inside a store path predicate, such as a name followed by a
 * parenthesised argument list, from a shared tokenizer, checks each argument against the type
 * codes of the function definition, and then applies checks and rewrites that depend on the
 * function. The parsed state is held in function_, args, argsResolved and two flags, and all later
 * methods read it: toCacheExpression renders a cache key, getWhereClause dispatches to one of the
 * private sql*Clause builders, and toString renders the call again. validate is a separate access
 * check for reference searches. resolveArguments fills argsResolved by querying the store;
 * sqlContainsReferencesClause calls it first, and it does its work at most once per instance.
 */
package com.norbevia.cm.store.path;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.UserSessionCache;
import com.norbevia.cm.server.UserSessionCacheEntry;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryInfo;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

public class CMStorePathPredicateFunction extends CMStorePathPredicate
{
	/**
	 * Resets the tokenizer so that every character is ordinary, and then builds the syntax used
	 * for argument lists. Digits are word characters and no number parsing is turned on, so
	 * numbers arrive as TT_WORD tokens. The tokenizer keeps this syntax after the constructor
	 * returns, because nothing here restores it.
	 */
	protected void initTokenizer( StreamTokenizer toker )
	{
    	toker.resetSyntax();
        toker.whitespaceChars( 0x00, 0x20 );
        toker.wordChars( 'A', 'Z' );
        toker.wordChars( 'a', 'z' );
        // This range covers '$' through the single quote. The single quote is turned back into an
        // ordinary character below, so a quote is returned as its own token and is never part of a
        // word.
        toker.wordChars( '$', '\'' );
        toker.wordChars( '.', '.' );
        toker.wordChars( '?', '?' );
        toker.wordChars( '^', '`' );
        toker.wordChars( '{', '}' );
        toker.wordChars( '0', '9' );
        toker.wordChars( '-', '-' );
        toker.wordChars( '+', '+' );
        toker.wordChars( '*', '*' );
        // After resetSyntax, '(' and characters such as '/', '[', '@' or '=' are still ordinary,
        // so each of them comes back as a one-character token.
        toker.ordinaryChar( ')' );
        toker.ordinaryChar( ',' );
        toker.ordinaryChar( '\'' );
        toker.ordinaryChar( '\"' );
        toker.slashSlashComments( false );
        toker.slashStarComments( false );
        toker.eolIsSignificant( false );
	}

	public CMStorePathPredicateFunction()
	{
	}

	/**
	 * Expects the tokenizer to be positioned just before the opening parenthesis, and consumes
	 * input up to and including the matching ')'. Every parse failure is reported as
	 * CMStoreParseException. Argument errors use the function name as the parameter.
	 */
	public CMStorePathPredicateFunction( CMConstants.FunctionDef function, CMPathStepTokenizer toker )
	throws IOException, CMStoreParseException
	{
		function_ = function;
		Object currentArg = null;
		// This changes the syntax of the caller's tokenizer, which is then used to parse any
		// nested path arguments.
		initTokenizer( toker );

		boolean expectingArg = false;
		// Each entry holds an argument type in its low byte. Bit 0x80000000 marks a
		// variable-argument slot, and bit 0x40000000 marks the slot as optional when the call ends
		// before it.
		int[] argTypes = function_.getArgTypes();
		int definitionArgCount = ( argTypes != null ? argTypes.length : 0 );
		boolean varArgs = false;

		// A function name must be followed directly by '('. A bare name is rejected with
		// cmBadPredNoArgs.
		if ( toker.nextToken() != '(' )
			throw new CMStoreParseException( "cmBadPredNoArgs", new CMException.Parm( "Name", function_.getName() ) );

		int iToken;
		while ( ( iToken = toker.nextToken() ) != ')' )
		{
			if ( iToken == StreamTokenizer.TT_EOF )
				throw new CMStoreParseException( "cmBadFuncNoEnd" );

			// A comma that does not follow a parsed argument is an empty argument, as in a leading
			// comma or in ",,". After a valid comma, expectingArg records that another argument
			// must follow.
			if ( iToken == ',' )
			{
				if ( currentArg == null )
					throw new CMStoreParseException( "cmBadFuncEmptyArg" );
				currentArg = null;
				expectingArg = true;
				continue;
			}

			// Once an argument has been parsed, any further tokens up to the next comma or ')' are
			// consumed without being stored.
			if ( currentArg != null )
			{
				expectingArg = false;
				continue;
			}

			if (args == null) 
			  args = new ArrayList<Object>();
			
			// argsResolved is created again each time an argument starts, so it ends as an empty
			// list whenever any argument exists. It stays null for a call with no arguments.
			argsResolved = new ArrayList<CMObjectReference>();
			// The function definition accepts no arguments, but one was supplied.
			if ( definitionArgCount == 0 )
				throw new CMStoreParseException( "cmBadPredNoArgs", new CMException.Parm( "Name", function_.getName() ) );
			
			int type;
			// After a variable-argument slot has been reached, every later argument takes its type
			// from the last definition entry, and no count limit applies. For example, with
			// definition types {3, 5|0x80000000}, the first argument is type 3 and the second and
			// all later ones are type 5.
			if ( varArgs )
				type = argTypes[definitionArgCount-1] & 0x000000FF;
			else
			{
				// With no variable-argument slot reached, receiving more arguments than there are
				// definition entries is rejected with cmBadArgCount.
				if ( args.size() == argTypes.length )
					throw new CMStoreParseException( "cmBadArgCount", new CMException.Parm( "Name", function_.getName() ) );

				int aType = argTypes[args.size()];
				type = aType & 0x000000FF;
				varArgs = 0 != ( aType & 0x80000000 );
			}
			try
			{
				if ( type == 1 )
				{
					CMStoreXPath arg = new CMStoreXPath();
					// The token just read is the start of the path, so it is pushed back for
					// parsePath to read again.
					toker.pushBack();
						boolean bAllowsCompoundPath = false;
					// Only the functions with ID 16 or 17 allow their path arguments to be
					// compound.
					if ( function_.getID() == 17 || function_.getID() == 16 )
						bAllowsCompoundPath = true;
					arg.parsePath( toker, false, bAllowsCompoundPath ); 
					currentArg = arg;
				}
				else if ( type == 7 )
				{
					// special case: either a literal string or something else
					if ( iToken == '\'' || iToken == '\"' )
					{
						// The opening quote token is handed to the argument parser without being
						// pushed back. Retyping the argument as 5 makes the type checks below
						// treat it as a string literal.
						currentArg = new CMStorePathFunctionArgument( iToken, toker, 0 );
						type = 5;	// literal string
					}
					else
					{
						CMStoreXPath arg = new CMStoreXPath();
						toker.pushBack();
						boolean bAllowsCompoundPath = false;
						if ( function_.getID() == 17 || function_.getID() == 16 )
							bAllowsCompoundPath = true;
						arg.parsePath( toker, false, bAllowsCompoundPath ); 
						currentArg = arg;
						type = 1;	// StorePath
					}
				}
				else
				{
					// A type 8 argument is parsed with mode 1, and every argument of function ID
					// 27 is parsed with mode 2. All other arguments use mode 0.
					int attributeHandling = 0;
					if ( type == 8 )
						attributeHandling = 1;
					else if ( function_.getID() == 27 )
						attributeHandling = 2;
					
					currentArg = new CMStorePathFunctionArgument( iToken, toker, attributeHandling );
				}
			}
			catch ( CMException ex )
			{
				// throwBadFunctionArgument always throws, so none of the code after it runs. The
				// original exception is kept as the cause of the new cmBadFuncArg exception.
				throwBadFunctionArgument( ex );
			}

			// check function type args
			if ( type != 1 )
			{
				// Every argument that is not a path is a parsed predicate, and it must reduce to
				// exactly one predicate element whose class matches the declared type.
				CMStorePathPredicate argument = ( CMStorePathPredicate )currentArg;
				List<CMStorePredicateElement> preds = argument.PredicateExpressions;
				if ( preds.size() != 1 )
					throwBadFunctionArgument( null );

				if ( type == 2 )
				{
					// A type 2 argument is accepted in three forms. It may be a literal that
					// parseBooleanAttribute accepts, or a nested function whose declared return
					// type is 2, or an attribute reference.
					if ( preds.get(0).getClass() == CMStorePredicateStringLiteral.class )
					{
						CMStorePredicateStringLiteral literal = ( CMStorePredicateStringLiteral )preds.get(0);
						try
						{
							CMXMLUtils.parseBooleanAttribute( literal.literal );
						}
						catch ( CMException ex )
						{
							throwBadFunctionArgument( ex );
						}
					}
					else if ( preds.get(0).getClass() == CMStorePathPredicateFunction.class )
					{
						CMStorePathPredicateFunction funcPred = ( CMStorePathPredicateFunction )preds.get(0);
						if ( funcPred.function_.getReturnType() != 2 )
							throwBadFunctionArgument( null );
					}
					else if ( preds.get(0).getClass() != CMStorePredicateAttribute.class )
						throwBadFunctionArgument( null );
				}
				else if ( type == 6 )
				{
					if ( preds.get(0).getClass() != CMStorePredicateDouble.class )
						throwBadFunctionArgument( null );
				}
				else if ( type == 3 )
				{
					if ( preds.get(0).getClass() != CMStorePredicateAttribute.class )
						throwBadFunctionArgument( null );
				}
				else if ( type == 5 )
				{
					if ( preds.get(0).getClass() != CMStorePredicateStringLiteral.class )
						throwBadFunctionArgument( null );
				}
				else if ( type == 4 )
				{
					if ( preds.get(0).getClass() != CMStorePredicateInteger.class )
						throwBadFunctionArgument( null );
				}
			}
			
			args.add(currentArg);
			expectingArg = false;
		}

		// A comma followed directly by ')' leaves expectingArg set, and the call is rejected as
		// having an empty argument.
		if ( expectingArg )
			throw new CMStoreParseException( "cmBadFuncEmptyArg" );

		int invocationArgCount = ( args != null ? args.size() : 0 );
		// Only the first slot that was not supplied is checked for the optional bit. For example,
		// with three definition entries and one argument given, only argTypes[1] is examined.
		if ( invocationArgCount < definitionArgCount )
		{
			boolean isOptional = 0 != ( argTypes[invocationArgCount] & 0x40000000 );
			if ( !isOptional )
				throw new CMStoreParseException( "cmBadArgCount", new CMException.Parm( "Name", function_.getName() ) );
		}

		// more tests for valid arguments
		if ( function_ == CMConstants.FUNC_STOREID_DEF )
		{
			// This block relies on the type checks above having made the first argument a single
			// string literal.
			CMStorePathPredicate property = (CMStorePathPredicate)args.get(0);
			CMStorePredicateStringLiteral arg = (CMStorePredicateStringLiteral)property.PredicateExpressions.get( 0 );
			if ( arg.literal.length() < 1 )
	            throwBadFunctionArgument( null );
			// A value starting with 'x' turns the call into a CAMID call. A value that is only "x"
			// becomes ":", and any longer value is converted by convertArgStoreIDToCAMID.
			if ( arg.literal.charAt( 0 ) == 'x' )
			{
				function_ = CMConstants.FUNC_CAMID_DEF;
				if ( arg.literal.length() == 1 )
					arg.literal = ":";
				else
					convertArgStoreIDToCAMID( arg );
			}
		}
		else if ( function_ == CMConstants.FUNC_HASPROPERTY_DEF )
		{
            CMStorePathPredicate property = (CMStorePathPredicate)args.get(0);
            CMStorePredicateStringLiteral literal = (CMStorePredicateStringLiteral)property.PredicateExpressions.get( 0 );
            // Only the first property that matches the name is checked, and it must be either
            // inheritable or internal.
            List<CMProperty> props = CMPropertySet.CM.getProperties( literal.literal );
            if ( props == null || props.size() == 0 )
                throwBadFunctionArgument( new CMException( "cmBadProp", new CMException.Parm("Value", literal.literal) ) );
			CMProperty prop = props.get(0);
            if ( prop == null )
                throwBadFunctionArgument( new CMException( "cmBadProp", new CMException.Parm("Value", literal.literal) ) );
			if ( !prop.isInheritable() && !prop.isInternal() )
				throwBadFunctionArgument( new CMException( "cmBadFuncArgInherit", new CMException.Parm( "Name", prop.getName() ) ) );
		}
		else if ( function_ == CMConstants.FUNC_PERMISSION_DEF )
		{
            CMStorePathPredicate property = (CMStorePathPredicate)args.get(0);
            CMStorePredicateStringLiteral x = (CMStorePredicateStringLiteral)property.PredicateExpressions.get( 0 );
            // Records the permission name on the tokenizer, where later code can read the
            // permissions that the whole path uses.
            toker.addPermission(x.literal);
		}
        else if ( function_ == CMConstants.FUNC_CONTAINSREFERENCES_DEF  || function_ == CMConstants.FUNC_MATCHESIDENTITY_DEF )
        {
            CMStorePathPredicate arg = (CMStorePathPredicate)args.get(0);
            CMStorePredicateAttribute attrArg = (CMStorePredicateAttribute)arg.PredicateExpressions.get( 0 );
            CMDbProperty property = (CMDbProperty)attrArg.property;
            // The first argument must be an attribute of type BIBUS_BASECLASSARRAY. If that
            // property is not stored as an array, its maxOccurs must be exactly 1.
            if ( (property.getType() != CMPropertyTypes.BIBUS_BASECLASSARRAY) || (!property.isStoredAsArray() && property.getMaxOccurs() != 1 ) )
                throwBadFunctionArgument( null );
            int argIdx = 1;
            int argCount = args.size();
            while ( argIdx != argCount )
            {
                Object argument = args.get(argIdx);
                ICMStorePath path = null;
                // Arguments that are not paths are parsed as paths here only to run the check
                // below. args keeps the original argument objects.
                if ( !( argument instanceof CMStorePath ) )
                {
                    String literal = null;
                    if ( argument instanceof CMStorePathPredicate )
                    {
                        CMStorePredicateStringLiteral predicate = (CMStorePredicateStringLiteral)((CMStorePathPredicate)argument).PredicateExpressions.get( 0 );
                        literal = predicate.literal;
                    }
                    else
                        literal = argument.toString();
                    try 
                    {
                        path = new CMStoreXPath( literal );
                    }
                    catch ( CMStoreParseException ex ) { throwBadFunctionArgument( ex ); }
                }
                else
                {
                    path = (ICMStorePath)argument;
                }
                // A reference argument may not itself contain a containsReferences or
                // matchesIdentity predicate, so these two functions cannot be nested.
                if ( path.getPredicateFunction( CMConstants.FUNC_CONTAINSREFERENCES_DEF ) != null || 
                     path.getPredicateFunction( CMConstants.FUNC_MATCHESIDENTITY_DEF ) != null )
                    throwBadFunctionArgument( null );
                ++argIdx;
            }
            // This is set for both functions in this branch, and it is true only when the property
            // is store-ID based.
            canResolveReference_ = property.isStoreIDBased();
        }
		else if ( function_ == CMConstants.FUNC_OWNEDBY_DEF )
		{
			Object arg = args.get(0);
			// The owner argument must be a single non-union CMStoreXPath, because sqlOwnedByClause
			// reads only its first step and the results of one query.
			if ( !(arg instanceof CMStoreXPath ) )
				throwBadFunctionArgument( null );
			CMStoreXPath path = (CMStoreXPath)arg;
			if ( path.isUnion() )
				throwBadFunctionArgument( null );
		}
		else if ( function_ == CMConstants.FUNC_CAMID_DEF )
		{
            CMStorePathPredicate property = (CMStorePathPredicate)args.get(0);
            CMStorePredicateStringLiteral x = (CMStorePredicateStringLiteral)property.PredicateExpressions.get( 0 );
			// An empty CAMID literal is replaced by ":", the same value that the storeID branch
			// produces for a bare "x".
			if ( x.literal.length() <= 0 )
				x.literal = ":";
		}	
		else if ( function_ == CMConstants.FUNC_DEFAULTOUTPUT_DEF )
		{
			// defaultOutput takes an object alone, or an object with a format hint and a locale
			// hint, or those three together with a list of supported formats.
			if ( args == null || ( args.size() != 1 && args.size() != 3 && args.size() != 4) )
				throw new CMStoreParseException( "cmBadArgCount", new CMException.Parm( "Name", function_.getName() ) );
			
			if ( args.size() >= 3 )
			{
				String formatHint = args.get(1).toString();
				// Each hint is taken from its string form with the first and last characters
				// removed. For example, "'pdf'" becomes pdf, while a value of two characters or
				// fewer is not checked at all. The format must map to a FORMAT enum ID other than
				// -1.
				if (formatHint != null && formatHint.length() > 2) 
        {
        formatHint = formatHint.substring(1,formatHint.length()-1);
        CMDbProperty propFormat = (CMDbProperty)CMProperty.FORMAT;
        // arguments are: object, format hint, locale hint and optionally the supported formats
        int fmtID = propFormat.getEnumID(formatHint);
        if(fmtID == -1) throw new CMStoreParseException( "cmBadOutputFormat", new CMException.Parm( "Format", formatHint ) );
        }
				String localeHint = args.get(2).toString();
				if (localeHint != null && localeHint.length() > 2) 
        {
        localeHint = localeHint.substring(1,localeHint.length()-1);
        try 
        {
          // The locale is normalised and then either validated or mapped. Only a configuration
          // exception raised by these calls rejects the argument, as cmBadContentLocale.
          IConfiguration config = ConfigurationFactory.getConfig();
          String locale = config.normalizeLocale(localeHint); // validate locale
          if(!config.validateContentLocale(locale))
            locale = config.mapContentLocale(locale,false);
        }
        catch (CMConfigurationException e)
        {
          throw new CMStoreParseException( "cmBadContentLocale", new CMException.Parm( "Locale", localeHint ) );
        }
        }
        if(args.size() == 4)
        {
        // After its quotes are removed, the supported-format list is passed to
        // parseSpaceDelimitedFormats, which is the only check made on it here.
        String supportedFormats = args.get(3).toString();
        if(supportedFormats != null && supportedFormats.length() > 2)
        {
          supportedFormats = supportedFormats.substring(1,supportedFormats.length()-1);
          CMStorePathUtils.parseSpaceDelimitedFormats(supportedFormats);
        }
        }
			}
		}	
        else if( function_ == CMConstants.FUNC_EXPANDREFERENCES_DEF )
        {
            // expandReferences reads its second argument, which must be an attribute whose
            // property has type BIBUS_BASECLASSARRAY.
            CMStorePathPredicate predicate = (CMStorePathPredicate)args.get(1);
            CMStorePredicateAttribute predicateAttr = (CMStorePredicateAttribute)predicate.PredicateExpressions.get(0);
            CMProperty argProperty = predicateAttr.property;
            if ( argProperty.getType() != CMPropertyTypes.BIBUS_BASECLASSARRAY )
                throwBadFunctionArgument( new CMException( "cmBadPropInExpr", new CMException.Parm( "Prop", argProperty.getName() ) ) );
        }
		else if ( function_ == CMConstants.FUNC_PASSPORTID_DEF )
		{
			CMStorePathPredicate property = (CMStorePathPredicate)args.get(0);
			CMStorePredicateStringLiteral arg = (CMStorePredicateStringLiteral)property.PredicateExpressions.get( 0 );
			if ( arg.literal.length() < 1 )
				throwBadFunctionArgument( null );
			// Automatically deny if this is not a request from a trusted referrer.  
			if ( null == CMExecutionContext.get().getServiceId() )
				throw new CMStoreParseException( "cmRequestNotTrusted" );
			// The literal is treated as a passport and looked up in the session cache of the
			// current execution context.
			UserSessionCache usc = CMExecutionContext.getSessionCache();
			UserSessionCacheEntry usce = usc.lookupPassport( arg.literal );
			// The call becomes a CAMID call in every case. The literal is replaced by the
			// session's current user only when the passport is found and its tenant is visible to
			// the caller; otherwise the passport text stays as the CAMID argument.
			function_ = CMConstants.FUNC_CAMID_DEF;
			if ( usce != null ) 
			{
				int sessionsTenantID = usce.getTenantId();
				if (CMExecutionContext.get().canSeeObjectsWithTenantId(sessionsTenantID))
	        		arg.literal =  usce.getCurrentUser();
			}
		}
	}

	/**
	 * Switches the literal to double quotes, because the converted CAMID value is written back
	 * into the same literal element.
	 */
	protected void convertArgStoreIDToCAMID( CMStorePredicateStringLiteral arg )
	{
		arg.setQuoteChar('\"');
		arg.literal = CMCAMIDHelper.storeID2CAMID( arg.literal );
	}
	
	/**
	 * hasProperty can be handled by the cache only when its name resolves to the POLICIES
	 * property. Every other function uses the support flag from its definition.
	 */
	public boolean CanBeProcessedByCache()
	{
		if ( function_ == CMConstants.FUNC_HASPROPERTY_DEF )
		{
			CMStorePredicateStringLiteral literal = (CMStorePredicateStringLiteral)((CMStorePathPredicate)args.get(0)).PredicateExpressions.get(0);
			List<CMProperty> props = CMPropertySet.CM.getProperties( literal.literal );
			if ( props == null || props.size() == 0 )
				return false;
			CMProperty prop = props.get(0);
			return prop == CMProperty.POLICIES ? true : false;
		}
		
		return function_.supportedByCache();
	}	
	
	/**
	 * Builds "F<id>(args)", with the arguments separated by ", ". For example, a function with ID
	 * n and one path argument renders as "F" + n + "(" + cache path + ")". A hasProperty call that
	 * does not target POLICIES returns the constant ":1" instead.
	 */
	public String toCacheExpression( CMStorePredicateElement elmExpressionPartner )
	{
		StringBuffer ret = new StringBuffer();
		if ( function_ == CMConstants.FUNC_HASPROPERTY_DEF )
		{
			CMStorePredicateStringLiteral literal = (CMStorePredicateStringLiteral)((CMStorePathPredicate)args.get(0)).PredicateExpressions.get(0);
			List<CMProperty> props = CMPropertySet.CM.getProperties( literal.literal );
			if ( props == null || props.size() == 0 )
				return ":1";
			CMProperty prop = props.get(0);
			if ( prop != CMProperty.POLICIES )
				return ":1";
		}

		ret.append( "F" );
		ret.append( function_.getID() );
		ret.append( "(" );
		// These four functions render only their first string literal, whatever other arguments
		// they were given.
		if ( function_ == CMConstants.FUNC_PERMISSION_DEF ||
			 function_ == CMConstants.FUNC_HASPROPERTY_DEF ||
			 function_ == CMConstants.FUNC_DATASRCSIGNON_DEF ||
			 function_ == CMConstants.FUNC_PERSONALDATASRCSIGNON_DEF )
		{
			CMStorePredicateStringLiteral literal = (CMStorePredicateStringLiteral)((CMStorePathPredicate)args.get(0)).PredicateExpressions.get(0);
			ret.append( literal.toCacheExpression( null ) );
		}
		else if ( args != null )
		{
			int[] argTypes = function_.getArgTypes();
			for ( int index = 0; index < args.size(); index++ )
			{
				if ( index > 0 )
					ret.append( ", " );
				// The definition entry is compared as a whole here. An argument is rendered as a
				// cache path only when its type code equals 1 with no flag bits set.
				if ( argTypes[index] == 1 )
				{
					ICMStorePath path = (ICMStorePath)args.get(index);
					ret.append( path.getCacheQueryPath() );
				}
				else
				{
					CMStorePredicateElement elem = (CMStorePredicateElement)args.get(index);
					ret.append( elem.toCacheExpression( elmExpressionPartner ) );
				}
			}
		}
		ret.append( ")" );
		return ret.toString();
	}
	/**
	 * Only seven functions produce SQL here. Every other function returns the empty string, so the
	 * caller receives no condition for it.
	 */
	public String getWhereClause( CMStorePredicateElement elmExpressionPartner, CMStorePathWhereClauseInfo wcInfo )
	throws CMException
	{
		String retStr = "";
		if ( function_ == CMConstants.FUNC_CONTAINS_DEF || function_ == CMConstants.FUNC_STARTSWITH_DEF || function_ == CMConstants.FUNC_ENDSWITH_DEF )  
			retStr = sqlLikeStringClause( wcInfo );
		else if ( function_ == CMConstants.FUNC_NOT_DEF )  
			retStr = sqlNotClause( wcInfo );
		else if ( function_ == CMConstants.FUNC_HASPROPERTY_DEF )  
			retStr = sqlHasPropertyClause( wcInfo );
		else if ( function_ == CMConstants.FUNC_OWNEDBY_DEF )
			retStr = sqlOwnedByClause( wcInfo );
		else if ( function_ == CMConstants.FUNC_CONTAINSREFERENCES_DEF)
			retStr = sqlContainsReferencesClause( wcInfo );
		else if ( function_ == CMConstants.FUNC_MATCHESIDENTITY_DEF )
			retStr = sqlMatchesIdentityClause( wcInfo );
		else if ( function_ == CMConstants.FUNC_ISNULL_DEF )
			retStr = sqlIsNullClause( wcInfo );
		return retStr;
	}

	/**
	 * Must run after parsing, because it may query the store under the current execution context.
	 * It throws cmSubscriptionNotSupported when the caller cannot access the reference search.
	 */
	public void validate() throws CMStoreParseException
	{
		// a reference search on notificationList is only allowed for administrators,
		// for the current user or for a path that the user can resolve
		if ( function_ == CMConstants.FUNC_CONTAINSREFERENCES_DEF )
		{
            CMStorePathFunctionArgument arg0 = (CMStorePathFunctionArgument) args.get(0);
            CMStorePredicateAttribute property = (CMStorePredicateAttribute)arg0.PredicateExpressions.get( 0 );
            CMDbProperty prop = (CMDbProperty)property.property;
            
            if ( prop.getName().equals( "notificationList") )
            {
				boolean bAllowAccess = false;
            	Object arg1 = args.get(1);
				CMStoreQueryResults results = null;
            	
            	if ( CMExecutionContext.get().getCurrentUserIsAdministrator() )
            		bAllowAccess = true;
            	else
            	{
					// The second argument is treated as a path. Access is allowed when that path
					// names the current user.
					if ( CMCAMIDHelper.isCurrentUser( (ICMStorePath)arg1 ) )
						bAllowAccess = true;
					else
					{
						try 
						{
		                    CMStore store = CMExecutionContext.get().getStore();
							// Otherwise, access is allowed when the path returns at least one
							// object that the caller can reach with PERM_SETPOLICY.
							results = store.executeQuery( (CMStorePath)arg1, null, null, CMStore.OP_QUERY, CMStore.PERM_SETPOLICY, null );
							if ( results != null && results.next() )
								bAllowAccess = true;
						}
						catch ( CMException e )
						{
							// A failed query is logged and not rethrown. bAllowAccess stays false,
							// so the request is refused.
							CMIndications.logException( e );
						}
						finally
						{
							if ( results != null )
								results.release();
						}
					}
            	}

            	if ( !bAllowAccess )
            		throw new CMStoreParseException( "cmSubscriptionNotSupported" );
            }
        }
	}

	/**
	 * Renders the call as name(arg,arg) with no spaces, using each argument's own toString.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
        buffer.append( function_.getName() );
        buffer.append( "(" );
        if ( args != null )
        {
            for( int i = 0; i < args.size(); i++ )
            {
            	if ( i > 0 )
            		buffer.append( "," );
            	buffer.append( args.get(i).toString() );
            }
        }
        buffer.append( ")" );
        return buffer.toString();
	}
	
	/**
	 * Produces "<column> like <literal>". This method adds no wildcard characters itself, and the
	 * function is passed as the partner to both element where clauses.
	 */
	private String sqlLikeStringClause( CMStorePathWhereClauseInfo wcInfo )
	throws CMException
	{
		StringBuffer strClause = new StringBuffer();

		CMStorePredicateAttribute property = (CMStorePredicateAttribute)((CMStorePathPredicate)args.get(0)).PredicateExpressions.get( 0 );
		CMStorePredicateStringLiteral literal = (CMStorePredicateStringLiteral)((CMStorePathPredicate)args.get(1)).PredicateExpressions.get( 0 );

		strClause.append( property.getWhereClause( this, wcInfo ) );
		strClause.append( " like " );
		strClause.append( literal.getWhereClause( this, wcInfo ) );

		return strClause.toString();
	}
	
	/**
	 * The inner predicate is rendered with no partner and wrapped as "not (...)".
	 */
	private String sqlNotClause( CMStorePathWhereClauseInfo wcInfo )
	throws CMException
	{
		StringBuffer strClause = new StringBuffer();

		strClause.append( " not (" );
		strClause.append( ( (CMStorePathPredicate)args.get(0) ).getWhereClause( null, wcInfo ) );
		strClause.append( ")" );
		
		return strClause.toString();
	}
	
	/**
	 * Produces a condition that is true when the property has a value. For array properties this
	 * is an EXISTS subquery, for columns that need special handling it is the non-null form of
	 * getIsNullExpression, and otherwise it is "is not null".
	 */
	private String sqlHasPropertyClause( CMStorePathWhereClauseInfo wcInfo )
	throws CMException
	{
		StringBuffer strClause = new StringBuffer();

		CMStorePredicateStringLiteral literal = (CMStorePredicateStringLiteral)((CMStorePathPredicate)args.get(0)).PredicateExpressions.get( 0 );

        List<CMProperty> props = CMPropertySet.CM.getProperties( literal.literal );
        if ( props == null || props.size() == 0 )
            throwBadFunctionArgument( new CMException( "cmBadProp", new CMException.Parm("Value", literal.literal) ) );

		CMDbProperty prop = (CMDbProperty)props.get(0);
		
		if ( prop.isStoredAsArray() )
		{
			strClause.append( wcInfo.startExistsExpression( prop ) );
			strClause.append( wcInfo.endExistsExpression() );
		}
		else if ( wcInfo.requiresSpecialIsNullHandling( prop ) )
		{
			String column = wcInfo.getColumn( prop, true, true );
			strClause.append( wcInfo.getIsNullExpression( column, false ) );
		}
		else 
		{
			strClause.append( wcInfo.getColumn( prop, true, true ) );
			strClause.append(" is not null ");
		}

		return strClause.toString();
	}
	
	
	private String sqlIsNullClause( CMStorePathWhereClauseInfo wcInfo )
	throws CMException
	{
		StringBuffer strClause = new StringBuffer();

		CMStorePredicateStringLiteral literal = (CMStorePredicateStringLiteral)((CMStorePathPredicate)args.get(0)).PredicateExpressions.get( 0 );

        List<CMProperty> props = CMPropertySet.CM.getProperties( literal.literal );
        // Unlike hasProperty, isNull requires the name to match exactly one property.
        if ( props == null || props.size() != 1 )
            throwBadFunctionArgument( new CMException( "cmBadProp", new CMException.Parm("Value", literal.literal) ) );

		CMDbProperty prop = (CMDbProperty)props.get(0);

		// An array property counts as null when no row for it exists, so the EXISTS expression is
		// negated.
		if ( prop.isStoredAsArray() )
		{
			strClause.append( " not (" );
			strClause.append( wcInfo.startExistsExpression( prop, false ) );
			strClause.append( wcInfo.endExistsExpression() );
			strClause.append( ")" );
		}
		else if ( wcInfo.requiresSpecialIsNullHandling( prop ) )
		{
			String column = wcInfo.getColumn( prop, true, true );
			strClause.append( wcInfo.getIsNullExpression( column, true ) );
		}
		else
		{
			strClause.append( wcInfo.getColumn( prop, true, true ) );
			strClause.append(" is null ");
		}

		return strClause.toString();
	}

	/**
	 * Produces "owner = literal", where the literal is the ID of the account that the path
	 * resolves to, or -1 when it does not resolve to exactly one account.
	 */
	private String sqlOwnedByClause( CMStorePathWhereClauseInfo wcInfo )
	throws CMException
	{
		StringBuffer strClause = new StringBuffer();

		CMStoreXPath path = (CMStoreXPath)args.get(0);
		CMExecutionContext ctx = CMExecutionContext.get();

		strClause.append( wcInfo.getColumn( CMProperty.OWNER, true ) );
		strClause.append( " = " );
		
		CMDbStoreObjectReference accountReference = null;
		
		CMStorePathStep step = path.stepAt(0);
		// A path of one current-user step is answered from the execution context without running a
		// query.
		if ( step.bCurrentUser_ && path.size() == 1 )
		{
			accountReference = new CMDbStoreObjectReference( ctx.getCurrentUserAccountObjectID(), CMObjectClass.ACCOUNT, "~" );
		}
		else 
		{
			CMStoreQueryResults results = null;
			try
			{
                results = CMExecutionContext.get().getStore().executeQuery(path, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                if ( results.next() )
				{
    				int objectID = results.getObjectID();
    				CMObjectClass objClass = results.getObjectClass();
                    // The reference is set only when the first result is an account and there is
                    // no second result. For example, a path matching two accounts falls through to
                    // -1.
                    if ( objClass == CMObjectClass.ACCOUNT && !results.next() )
    					accountReference = new CMDbStoreObjectReference( objectID, objClass, null );
                }
			}
			finally
			{
				CMQueryUtils.safeQueryResultsRelease( results );
			}
		}

		if ( accountReference != null )
		{
			strClause.append( wcInfo.addLiteral( CMProperty.OWNER, accountReference ) );
		}
		else
		{
			// the path did not resolve to exactly one account; compare against -1 so nothing matches
			strClause.append( wcInfo.addLiteral( null, new Integer( -1 ) ) );
		}
		
		return strClause.toString();
	}

	/**
	 * Builds "column in (refs)", wrapped in an EXISTS expression when the property is stored as an
	 * array. Too many references for an array property are instead added through the query info,
	 * with no inline list.
	 */
	private String sqlContainsReferencesClause( CMStorePathWhereClauseInfo wcInfo )
	throws CMException
	{
		StringBuffer strClause = new StringBuffer();

		CMStorePredicateAttribute property = (CMStorePredicateAttribute)((CMStorePathPredicate)args.get(0)).PredicateExpressions.get( 0 );
		CMDbProperty prop = (CMDbProperty)property.property;

		// Fills argsResolved on the first call only. It adds entries only for store-ID based
		// properties, so for other properties the list stays empty here.
		resolveArguments();

		int listCount = 0;
		CMStoreQueryInfo queryInfo = null;
		boolean refsUseSecurity = prop.requiresProxies();

        // Moving references out of the inline list applies only to array properties. For example,
        // if the inline limit were 100, then 150 references on an array property would go through
        // the query info, while 150 on a column property would still be listed inline.
        boolean argumentIsLargeNodeset = prop.isStoredAsArray() && (argsResolved != null) && (argsResolved.size()>wcInfo.getMaxRefObjectsInline());
		if ( prop.isStoredAsArray() )
			queryInfo = startExistExpressionForNodeset(strClause,argumentIsLargeNodeset,prop,argsResolved,wcInfo);

		if ( !argumentIsLargeNodeset )
		{
  		strClause.append( wcInfo.getColumn( prop, true ) );
  		strClause.append(" in (");
		}
		
        int argCount = argsResolved.size();
        for ( int argIdx = 0; argIdx != argCount; argIdx++ )
        {
            Object argument = argsResolved.get(argIdx);
    		if ( !argumentIsLargeNodeset )
    		{
            if ( listCount > 0 )
				strClause.append( wcInfo.getLiteralsSeparator() );
			strClause.append(wcInfo.addLiteral( prop, argument ));
			++listCount;
    		}
    		else
    		{
    		  wcInfo.addLiteralNotInline(queryInfo,prop,argument);
    		}
		}

		// An empty IN list still needs one value that matches nothing. It is -1 for ID-based
		// columns, and a string holding a NUL character for the others.
		if ( listCount == 0 )
		{
			if ( refsUseSecurity || prop.isStoreIDBased() )
			{
			  // an empty list still needs a value that matches nothing
			  if(!argumentIsLargeNodeset) strClause.append("-1");
			}
			else
			{
			  // empty string
        strClause.append("'\0'");
			}
		}
		if(!argumentIsLargeNodeset) strClause.append(")");

		if ( prop.isStoredAsArray() )
		{
			strClause.append(wcInfo.endExistsExpression());
		}

		return strClause.toString();
	}

	/**
	 * Matches the property against every identity of the current user. It builds the same IN or
	 * EXISTS shape as sqlContainsReferencesClause, using the identity list in place of resolved
	 * arguments.
	 */
	private String sqlMatchesIdentityClause( CMStorePathWhereClauseInfo wcInfo )
	throws CMException
	{
		StringBuffer strClause = new StringBuffer();

		CMStorePredicateAttribute property = (CMStorePredicateAttribute)((CMStorePathPredicate)args.get(0)).PredicateExpressions.get( 0 );
		CMDbProperty prop = (CMDbProperty)property.property;
		
		CMExecutionContext ctx = CMExecutionContext.get();
		List<CMObjectReference> ids = ctx.getCurrentUserIdentity();

		boolean refsUseSecurity = prop.requiresProxies();

        CMStoreQueryInfo queryInfo = null;
        boolean idsNotInline = prop.isStoredAsArray() && (ids!=null) && (ids.size()>wcInfo.getMaxRefObjectsInline());

        if ( prop.isStoredAsArray() )
			queryInfo = startExistExpressionForNodeset(strClause,idsNotInline,prop,ids,wcInfo);

		if ( !idsNotInline )
		{
		strClause.append( wcInfo.getColumn( prop, true ) );
		strClause.append(" in (");
		}

		int listCount = 0;
		if ( ids != null && ids.size() > 0 )
		{
			int idCnt = ids.size();
			for ( int idIdx = 0; idIdx != idCnt; idIdx++ )
			{
                CMDbStoreObjectReference ref = (CMDbStoreObjectReference)ids.get(idIdx);
				if ( refsUseSecurity )
				{
					// For a proxy-based property, each identity is turned into an object reference
					// by one of two routes. A CAMID that is neither external nor fixed is
					// normalised through the store.
					String camID = CMCAMIDHelper.CAMIDFromSearchPath( ref.getSecurityReference() );
					if ( !CMCAMIDHelper.CAMIDIsExternal( camID ) && !CMCAMIDHelper.isFixedCAMID( camID ) )
					{
						try
						{
							// An identity that fails to normalise is skipped, because the catch
							// below is empty. It simply adds no value to the list.
							CMObjectReference objectRef = CMCAMIDHelper.normalizeSecurityReference( ctx.getStore(), ref.getSecurityReference(), true, false, true, true );
							if ( !idsNotInline )
							{
						if ( listCount > 0 )
							strClause.append( wcInfo.getLiteralsSeparator() );
        			    strClause.append(wcInfo.addLiteral( prop, objectRef ));
		      			++listCount;
							}
							else
							{
		    		  wcInfo.addLiteralNotInline(queryInfo,prop,objectRef);
							}
						}
						catch ( CMException ex ) {}
					}
					else
					{
						// An external or fixed CAMID is used as a path query, and only the first
						// object found is used. Query errors are caught, and that identity is
						// skipped.
						String refQueryStr = ref.getSecurityReference();
						CMStoreQueryResults results = null;
						try
						{
                            results = ctx.getStore().executeQuery(new CMStoreXPath(refQueryStr), null, null, CMStore.OP_QUERY, 33280, null);
							if ( results.next() )
							{
								int objectID = results.getObjectID();
								CMObjectReference objectRef = new CMDbStoreObjectReference( objectID, null, null );
								if ( !idsNotInline )
								{
								if ( listCount > 0 )
									strClause.append( wcInfo.getLiteralsSeparator() );
				    			strClause.append(wcInfo.addLiteral( prop, objectRef ));
				      		++listCount;
				    	}
								else
								{
			    		    wcInfo.addLiteralNotInline(queryInfo,prop,objectRef);
								}
							}
						}
						catch ( CMException ex ) {}
						finally
						{
							CMQueryUtils.safeQueryResultsRelease( results );
						}
						
					}
				}
				else
				{
					// Without proxies, the raw security reference string is the literal. This
					// branch adds it to the inline list even when idsNotInline is set.
					if ( listCount > 0 )
						strClause.append( wcInfo.getLiteralsSeparator() );
	    			strClause.append(wcInfo.addLiteral( prop, ref.getSecurityReference() ));
	      		++listCount;
				}
			}
		}
		// An empty IN list is not valid SQL, also when none of the identities resolved.
		if ( listCount == 0 )
		{
			if ( refsUseSecurity )
			{
			  if(!idsNotInline) strClause.append("-1");
			}
			else
			{
			  strClause.append("'\0'");
			}
		}
		if(!idsNotInline) strClause.append(")");
		
		if ( prop.isStoredAsArray() )
		{
			strClause.append(wcInfo.endExistsExpression());
		}

		return strClause.toString();
	}

    /**
     * Starts the EXISTS expression for an array property. When the caller writes references
     * inline, it ends with " and ", ready for "column in (...)". Otherwise it joins the where
     * clause of a query info built for nodeset.size() IDs. It returns that query info, or null in
     * the inline case.
     */
    private CMStoreQueryInfo startExistExpressionForNodeset(StringBuffer strClause, boolean argumentNotInline, CMProperty prop, List<CMObjectReference> nodeset, CMStorePathWhereClauseInfo wcInfo)
    throws CMException
    {
      CMExecutionContext ctx = CMExecutionContext.get();
      CMStoreQueryInfo queryInfo = null;
      
      if(!argumentNotInline)
      {
    		strClause.append(wcInfo.startExistsExpression( prop ));
    		strClause.append(" and ");
      }
      else
      {
        strClause.append(wcInfo.startExistsExpressionFromClause( prop ));
        String columnName = wcInfo.getColumn( prop, true );
        queryInfo = wcInfo.constructWhereCMIDsNotInline(ctx.getStore(),nodeset.size(),columnName);
        strClause.append(queryInfo.getFromClause());
        strClause.append(wcInfo.startExistsExpressionWhereClause(prop));
		    strClause.append(" and ");
        strClause.append(queryInfo.getWhereClause());
        // The query ID is registered through addLiteralValue straight after the where clause of
        // the query info has been appended.
        wcInfo.addLiteralValue(new Integer(queryInfo.getQueryID()));
      }
      return queryInfo;
    }
    
	/**
	 * Returns the first literal of the argument at idx, or null when args is null or idx is past
	 * the end. The argument must be a function argument that holds a string literal.
	 */
	public String getStringArgument( int idx )
	{
		if ( args != null && args.size() > idx )
		{
			CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)args.get(idx);
			CMStorePredicateStringLiteral sliteral = (CMStorePredicateStringLiteral)arg.PredicateExpressions.get( 0 );
			return sliteral.literal;
		}
		return null;
	}
	
	/**
	 * Returns null both when idx is out of range and when the argument at idx is not a store path.
	 */
	public CMStorePath getPathArgument( int idx )
	{
		if ( args != null && args.size() > idx )
		{
			Object arg = args.get(idx);
			if ( arg instanceof CMStorePath )
				return ( CMStorePath )arg;
			else
				return null;
		}
		return null;		
	}

	/**
	 * Never returns normally. The given exception, which may be null, becomes the cause of a
	 * cmBadFuncArg error that names the function.
	 */
	private void throwBadFunctionArgument( Exception ex ) throws CMStoreParseException 
	{
		throw new CMStoreParseException( ex, "cmBadFuncArg", new CMException.Parm( "Name", function_.getName() ) );
	}

	/**
	 * This is true only after parsing a containsReferences or matchesIdentity call whose property
	 * is store-ID based.
	 */
	public boolean canResolveReference()
	{
		return canResolveReference_;
	}
	
	public boolean argumentsResolved( )
	{
		return argumentsResolved_;
	}
	
	/**
	 * Queries each reference argument of a containsReferences call with PERM_ADMINQUERY, and adds
	 * every object found to argsResolved. For any other function it only sets the flag.
	 */
	public void resolveArguments() throws CMException 
	{
		// The flag is set before the work starts, so a later call returns at once, even one made
		// after an exception partway through this method.
		if  ( argumentsResolved_ )
			return;

		// mark immediately
		argumentsResolved_ = true;
		
        if ( function_ == CMConstants.FUNC_CONTAINSREFERENCES_DEF)
        {
        	CMStorePredicateAttribute property = (CMStorePredicateAttribute)((CMStorePathPredicate)args.get(0)).PredicateExpressions.get( 0 );
            CMDbProperty prop = (CMDbProperty)property.property;

            CMStorePath path = null;
            int argIdx = 1;
            int argCount = args.size();
            while ( argIdx != argCount )
            {
                Object argument = args.get(argIdx);
                // path holds the most recent argument that is a CMStorePath. An argument of
                // another type reuses it.
                if ( argument instanceof CMStorePath)
                	path = (CMStorePath)argument;

                if ( prop.isStoreIDBased() )
                {
	                CMStoreQueryResults resolveArgResults = null;
	                try 
	                {
	                    resolveArgResults = CMExecutionContext.get().getStore().executeQuery(path,null,null,CMStore.OP_QUERY,CMStore.PERM_ADMINQUERY,null);
	                    while ( resolveArgResults.next() )
	                    {
	                        int objectID = resolveArgResults.getObjectID();
	                        CMObjectClass objClass = resolveArgResults.getObjectClass();
	                        CMDbStoreObjectReference objectRef = new CMDbStoreObjectReference(objectID,objClass,null);
	                        argsResolved.add(objectRef);
	                    }
	                }
	                finally { CMQueryUtils.safeQueryResultsRelease(resolveArgResults); }
                }
                ++argIdx;
            }
        }		
	}

	/**
	 * This can be replaced during construction: storeID calls whose value starts with 'x' become
	 * CAMID calls, and every passportID call becomes a CAMID call.
	 */
	public CMConstants.FunctionDef function_;
	/**
	 * Holds one entry per parsed argument, each either a parsed path or a function argument
	 * predicate. It is null when the call has no arguments.
	 */
	public List<Object> args;
	/**
	 * Holds the object references found by resolveArguments, and is read by
	 * sqlContainsReferencesClause.
	 */
	public List<CMObjectReference> argsResolved;
	private boolean canResolveReference_;
	/**
	 * This guard lets the store queries in resolveArguments run at most once per instance.
	 */
	private boolean argumentsResolved_;
}
