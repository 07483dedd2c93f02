/*
 * Parses one function-call argument from a path step into predicate elements, reading tokens until
 * the next ')' or ',' and leaving that delimiter for the caller to read.
 */
package com.norbevia.cm.store.path;

import java.io.IOException;
import java.io.StreamTokenizer;

public class CMStorePathFunctionArgument
  extends CMStorePathPredicate
{
    protected CMStorePathFunctionArgument()
    {
    }
    
    public CMStorePathFunctionArgument( 
      int iToken, 
      CMPathStepTokenizer toker, 
      int attributeHandling ) 
    throws IOException, CMStoreParseException
    {    
        while ( iToken != StreamTokenizer.TT_EOF && iToken != '\n' )
        {
            // The tokenizer syntax is reset before every token is handed to ProcessToken.
            initTokenizer( toker );
            CMStorePredicateElement elem = ProcessToken( iToken, toker, attributeHandling );
            if ( elem != null )
                PredicateExpressions.add( elem );
            iToken = toker.nextToken();
            // The delimiter is pushed back, so the caller's next nextToken() returns it.
            if ( iToken == ')' || iToken == ',' )
            {
                toker.pushBack();
                return;
            }
        }
        // Reached only when input ends before any ')' or ',' appears.
        throw new CMStoreParseException( "cmBadFuncNoEnd" );
    }
    
    protected void initTokenizer( 
      StreamTokenizer toker )
    {
        // resetSyntax makes every character ordinary, so characters not listed below, such as '('
        // or '=', come back as single-character tokens.
        toker.resetSyntax();
          
        toker.whitespaceChars( 0, 32 );
        toker.wordChars( 'A', 'Z' );
        toker.wordChars( 'a', 'z' );
        toker.wordChars( '\"', '\"' );
        toker.wordChars( '$', '\'' );
        toker.wordChars( '.', '.' );
        toker.wordChars( '?', '?' );
        toker.wordChars( '^', '`' );
        toker.wordChars( '{', '~' );
        toker.wordChars( '0', '9' );
        toker.wordChars( '-', '-' );
        toker.wordChars( '+', '+' );
        toker.wordChars( '*', '*' );
        toker.wordChars( '/', '/' );
          
        toker.slashSlashComments( false );
        toker.slashStarComments( false );
        toker.eolIsSignificant( false );
          
        // These calls override the earlier word settings for the quotes, so "a+b)" yields the word
        // a+b and then ')'.
        toker.ordinaryChar( ')' );
        toker.ordinaryChar( ',' );
        toker.ordinaryChar( '\'' );
        toker.ordinaryChar( '\"' );
    }
}
