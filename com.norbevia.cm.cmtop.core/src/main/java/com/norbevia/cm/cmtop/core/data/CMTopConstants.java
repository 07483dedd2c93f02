/*
 * Shared constants: error codes, a date-time format, paired int and string codes for subjects and
 * data types, and filter operation names with their display symbols. Operation names and symbols
 * sit in parallel lists matched by index, and two subsets of the symbols mark which filters apply
 * to strings. isStringBasedOperation and isOperableOnString test a display symbol against those
 * subsets.
 */
package com.norbevia.cm.cmtop.core.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * standard constants for CM Top used throughout the UI
 */
public class CMTopConstants 
{
	// error codes
	public final static int ERROR_NETWORK_UNAVAILABLE	=	0;
	public final static int ERROR_CM_NOT_UP				=	1;
	public final static int ERROR_TRANSPORT				=	2;
	public final static int ERROR_PROTOCOL				=	3;
	public final static int ERROR_PARSING				=	4;
	public final static int ERROR_NEEDTOAUTH			=	5;
	public final static int ERROR_INVALIDCREDENTIALS	=	6;
	public final static int ERROR_CAM					=	7;
	public final static int ERROR_SOAPFAULT				=	8;
	public final static int ERROR_MALFORMEDRESPONSE		=	9;
	public final static int ERROR_WRONGRESPONSE			=	10;
	public final static int ERROR_MISUNDERSTOOD			=	11;
	
	// date conversions
	public final static SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS");
	
	// subject enumeration
	public final static int SUBJECTENUM_REQUESTS_INT			=	0;
	public final static String SUBJECTENUM_REQUESTS_STRING		=	"requests";
	public final static int SUBJECTENUM_SESSIONS_INT 			=	1;
	public final static String SUBJECTENUM_SESSIONS_STRING		= 	"sessions";
	
	// Data Types
	public final static int DATATYPEENUM_STRING_INT				= 	0;
	public final static String DATATYPEENUM_STRING_STRING		=	"string";
	public final static int DATATYPEENUM_LONG_INT				=	1;
	public final static String DATATYPEENUM_LONG_STRING			=	"long";
	public final static int DATATYPEENUM_DOUBLE_INT				=	2;
	public final static String DATATYPEENUM_DOUBLE_STRING		=	"double";
	public final static int DATATYPEENUM_DATETIME_INT			=	3;
	public final static String DATATYPEENUM_DATETIME_STRING		=	"dateTime";

	/**
	 * Maps a data type code to its string through the pairs above, e.g. 3 gives "dateTime"; any
	 * other code, such as the -1 that CMTopMasterRow.getDataType returns for an unknown column,
	 * gives null.
	 */
	public static String dataTypeIntToString( int dataType )
	{
		switch( dataType )
		{
			case DATATYPEENUM_STRING_INT:{ return DATATYPEENUM_STRING_STRING; }
			case DATATYPEENUM_LONG_INT:  { return DATATYPEENUM_LONG_STRING;   }
			case DATATYPEENUM_DOUBLE_INT:{ return DATATYPEENUM_DOUBLE_STRING; }
			case DATATYPEENUM_DATETIME_INT: { return DATATYPEENUM_DATETIME_STRING;}
		}
		
		return null;
	}

	// filter operations
	public final static String FILTER_OPERATION_EQUALS				=	"equals";
	public final static String FILTER_OPERATION_NOTEQUALS 			=	"notEquals";
	public final static String FILTER_OPERATION_CONTAINS			=	"contains";
	public final static String FILTER_OPERATION_NOTCONTAINS			=	"notContains";
	public final static String FILTER_OPERATION_STARTSWITH			=	"startsWith"; 
	public final static String FILTER_OPERATION_NOTSTARTSWITH		=	"notStartsWith";
	public final static String FILTER_OPERATION_GREATERTHAN			=	"greaterThan";
	public final static String FILTER_OPERATION_GREATERTHANEQUAL 	= 	"greaterThanEqual";
	public final static String FILTER_OPERATION_LESSTHAN			=	"lessThan";
	public final static String FILTER_OPERATION_LESSTHANEQUAL		=	"lessThanEqual";	

	/**
	 * Operation names in a fixed order: index i here corresponds to index i in FILTER_SYMBOLS, so
	 * position 6, "greaterThan", displays as ">". Reordering either list breaks that pairing.
	 */
	public final static List<String> FILTER_OPERATIONS;
	static {
		// Capacity 10 matches the ten operations added below.
		FILTER_OPERATIONS = new ArrayList<String>(10);
		FILTER_OPERATIONS.add(FILTER_OPERATION_EQUALS);
		FILTER_OPERATIONS.add(FILTER_OPERATION_NOTEQUALS);
		FILTER_OPERATIONS.add(FILTER_OPERATION_CONTAINS);
		FILTER_OPERATIONS.add(FILTER_OPERATION_NOTCONTAINS);
		FILTER_OPERATIONS.add(FILTER_OPERATION_STARTSWITH);
		FILTER_OPERATIONS.add(FILTER_OPERATION_NOTSTARTSWITH);
		FILTER_OPERATIONS.add(FILTER_OPERATION_GREATERTHAN);
		FILTER_OPERATIONS.add(FILTER_OPERATION_GREATERTHANEQUAL);
		FILTER_OPERATIONS.add(FILTER_OPERATION_LESSTHAN);
		FILTER_OPERATIONS.add(FILTER_OPERATION_LESSTHANEQUAL);
	}
	
	public final static String FILTER_SYMBOL_EQUALS					=	"==";
	public final static String FILTER_SYMBOL_NOTEQUALS 				=	"!=";
	public final static String FILTER_SYMBOL_CONTAINS				=	"contains";
	public final static String FILTER_SYMBOL_NOTCONTAINS			=	"not contains";
	public final static String FILTER_SYMBOL_STARTSWITH				=	"starts with";
	public final static String FILTER_SYMBOL_NOTSTARTSWITH			=	"not starts with";
	public final static String FILTER_SYMBOL_GREATERTHAN			=	">";
	public final static String FILTER_SYMBOL_GREATERTHANEQUAL 		= 	">=";
	public final static String FILTER_SYMBOL_LESSTHAN				=	"<";
	public final static String FILTER_SYMBOL_LESSTHANEQUAL			=	"<=";
	
	/**
	 * common display version of filter symbols for use with the filter  
	 * mapping defined: FILTER_OPERATION[i] -> FILTER_SYMBOLS[i];
	 */
	public final static List<String> FILTER_SYMBOLS;
	/**
	 * Must add the symbols in the same order as the operations block above to keep the index
	 * pairing.
	 */
	static	// init the statics
	{
		FILTER_SYMBOLS = new ArrayList<String>(10);
		FILTER_SYMBOLS.add(FILTER_SYMBOL_EQUALS);
		FILTER_SYMBOLS.add(FILTER_SYMBOL_NOTEQUALS);
		FILTER_SYMBOLS.add(FILTER_SYMBOL_CONTAINS);
		FILTER_SYMBOLS.add(FILTER_SYMBOL_NOTCONTAINS);
		FILTER_SYMBOLS.add(FILTER_SYMBOL_STARTSWITH);
		FILTER_SYMBOLS.add(FILTER_SYMBOL_NOTSTARTSWITH);
		FILTER_SYMBOLS.add(FILTER_SYMBOL_GREATERTHAN);
		FILTER_SYMBOLS.add(FILTER_SYMBOL_GREATERTHANEQUAL);
		FILTER_SYMBOLS.add(FILTER_SYMBOL_LESSTHAN);
		FILTER_SYMBOLS.add(FILTER_SYMBOL_LESSTHANEQUAL);		
	}
	
	/**
	 * Takes a display symbol, not an operation name: true only for the four contains and
	 * starts-with symbols, so "==" gives false and "contains" gives true.
	 */
	public static boolean isStringBasedOperation( String symbol )
	{
		return FILTER_SYMBOLS_STRING_BASED.contains(symbol);
	}
	
	/**
	 * True for those four symbols plus "==" and "!="; ordering symbols such as ">" give false, as
	 * does an operation name like "equals".
	 */
	public static boolean isOperableOnString( String symbol )
	{
		return FILTER_SYMBOLS_STRING_SET.contains(symbol);
	}
	
	/**
	 * subset of the above symbols only usable on Strings  
	 */
	public final static List<String> FILTER_SYMBOLS_STRING_BASED;
	static	// init the statics
	{
		FILTER_SYMBOLS_STRING_BASED = new ArrayList<String>(4);
		FILTER_SYMBOLS_STRING_BASED.add(FILTER_SYMBOL_CONTAINS);
		FILTER_SYMBOLS_STRING_BASED.add(FILTER_SYMBOL_NOTCONTAINS);
		FILTER_SYMBOLS_STRING_BASED.add(FILTER_SYMBOL_NOTSTARTSWITH);
		FILTER_SYMBOLS_STRING_BASED.add(FILTER_SYMBOL_STARTSWITH);
	}
	
	/**
	 * subset of FILTER_SYMBOLS that are operable on Strings
	 */
	public final static List<String> FILTER_SYMBOLS_STRING_SET;
	/**
	 * Static initializers run in textual order, so this block must stay after the one that fills
	 * FILTER_SYMBOLS_STRING_BASED; placed earlier, addAll would get a null list and class
	 * initialization would fail.
	 */
	static 	// init the statics
	{
		// Capacity 6 is the two equality symbols plus the four string-based ones.
		FILTER_SYMBOLS_STRING_SET = new ArrayList<String>(6);
		FILTER_SYMBOLS_STRING_SET.add(FILTER_SYMBOL_EQUALS);
		FILTER_SYMBOLS_STRING_SET.add(FILTER_SYMBOL_NOTEQUALS);
		FILTER_SYMBOLS_STRING_SET.addAll(FILTER_SYMBOLS_STRING_BASED);
	}
}
