package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRule;
import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRuleArray;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;

/**
 * This class is used by the dbstore package to serialize
 * and deserialize a CMDbStoreRetentionRuleArray into a flat string
 * <p>
 * Objects of this class are thread-safe because they have no state.
 */
class CMDbStoreRetentionRuleSerializer
		implements CMDbStoreDataSerializer
{

	/**
	 * Deserialize the length-prefixed retention rule lines into a
	 * CMDbStoreRetentionRuleArray. Rules that cannot be resolved are skipped.
	 *
	 * @param input the input to be deserialized
	 * @return a Object representation of the RetentionRules
	 */
	public Object deserialize( Object input )
	{
		// A null input yields null rather than an empty array, matching what serialize returns for
		// an empty array.
		if( input == null ) { return null; }

		String value = null;
		// A read failure is swallowed and leaves value null, so an unreadable stream deserializes
		// to null.
		if( input instanceof Reader ) {
			try {
				value = CMStreamUtils.readReaderIntoString( (Reader)input );
			}
			catch( IOException ex ) {
			}
		} else {
			value = input.toString();
		}

		if( value == null || value.length() == 0 ) {
			return null;
		}

        CMDbStoreRetentionRuleArray rules = new CMDbStoreRetentionRuleArray();
		int curPos = 0 ;
		int nlPos  = value.indexOf( "\n", curPos );		// new line position
		// Each record is "<length>\n<data>" with no separator after the data, so the next length
		// starts right at curPos; e.g. "9\nA,b,3,P1D12\n..." reads 9 characters
		// "A,b,3,P1D12"-style data, then the next length.
		while( nlPos >= 0 )								// loop for each retention rule
		{
			// skip to end of this retention rules data
			int lineLen = Integer.parseInt( value.substring( curPos, nlPos++ ) );
			// A length that is not a number throws NumberFormatException out of this method, and
			// one that runs past the end makes substring throw; neither is caught here.
			curPos = nlPos+lineLen;

			// parse the rule
			String                          line      = value.substring( nlPos, curPos );
			StringTokenizer                 lineToker = new StringTokenizer( line, "," );
			String                          className = null;
			String                          propName  = null;
			String                          maxObjsStr= null;
			String                          maxDur    = null;
			// A line with fewer than three fields is skipped; curPos has already moved past it,
			// and nlPos is re-searched from there before continuing.
			if( ! lineToker.hasMoreTokens() ) { nlPos = value.indexOf( "\n", curPos ); continue; }
			className                                 = lineToker.nextToken();
			if( ! lineToker.hasMoreTokens() ) { nlPos = value.indexOf( "\n", curPos ); continue; }
			propName                                  = lineToker.nextToken();
			if( ! lineToker.hasMoreTokens() ) { nlPos = value.indexOf( "\n", curPos ); continue; }
			maxObjsStr                                = lineToker.nextToken();
			// The duration is optional; serialize writes a trailing comma with nothing after it
			// when it is null, and the tokenizer then yields no fourth token.
			if( lineToker.hasMoreTokens() ) {
				maxDur=  lineToker.nextToken();
			}

			// add the rule to the array
			try {
				// Any failure resolving the class or property, or parsing the count, drops only
				// this rule.
				CMStore                         store		= CMExecutionContext.get().getStore();
				CMObjectClass                   objectClass = store.getObjectClasses().getClassByName( className );
				// Properties are always looked up in the first property set.
				CMDbStoreRetentionRule          rule        = new CMDbStoreRetentionRule( objectClass, store.getPropertySets().getPropertySetAt( 0 ).getProperty( propName, objectClass )
																						, Integer.parseInt( maxObjsStr ), maxDur );
				rules.add( rule );
			} catch( Exception ex ) {
			}

			// position to next retention rule
			nlPos = value.indexOf( "\n", curPos );
		}

		return rules;
	}

	/**
	 * Serialize a CMDbStoreRetentionRuleArray.
	 *
	 * For each rule the length of its data is serialized, followed by a newline followed by
	 * the comma separated class name, property name, maximum objects and maximum duration.
	 *
	 * @param input the input to be serialized
	 * @return a Object representation of the serialized data
	 */
	public Object serialize( Object input ) throws CMException
	{
        CMDbStoreRetentionRuleArray       rules     = (CMDbStoreRetentionRuleArray)input;
        int                             ruleCount = rules.getSize();
		// An empty array serializes to null, so nothing is stored for it.
		if( ruleCount == 0 ) { return null; }

		StringBuffer bigBuffer = new StringBuffer( 1024 );
		StringBuffer line      = new StringBuffer( 1024 );

		for( int ruleIdx = 0; ruleIdx != ruleCount; ruleIdx ++ ) {
            CMDbStoreRetentionRule rule = (CMDbStoreRetentionRule)rules.getRule( ruleIdx );
			line.append( rule.getObjectClass().getName() ); line.append( "," );
			line.append( rule.getProperty().getName() );    line.append( "," );
			line.append( Integer.toString( rule.getMaxObjects() ) ); line.append( "," );
			String maxDuration = rule.getMaxDuration();
			if( maxDuration != null ) { line.append( maxDuration ); }

			// The prefix counts characters of the line, which is what deserialize uses with
			// substring.
			bigBuffer.append( line.length() );
			bigBuffer.append( "\n" );
			bigBuffer.append( line.toString() );
			// The line buffer is reused across rules, so it must be cleared after each one.
			line.setLength( 0 );
		}

		return bigBuffer.toString();
	}

	/**
	 * Determine if a lob value is null.
	 * @param value      the array value to check
	 */
    public boolean lobIsNull( Object value )
    {
        // An empty array counts as null, consistent with serialize returning null for it.
        return value == null || ((CMArrayPropertyValue)value).getSize() == 0;
    }

}
