/*
 * Defines fixed integer codes for the token kinds of a small expression grammar: end of input,
 * error, literals, names, boolean and comparison operators, slashes, tildes, brackets,
 * parentheses, comma, at-sign, pipe and whitespace. The class holds no state, so its fields are
 * read as static constants.
 */
package com.norbevia.cm.store.path;

public class sym
{
    // constructor
    public sym() { }

       /**
        * Code 0 is reserved for end of input, so no real token uses it.
        */
       public final static int EOF                               = 0;
       /**
        * Code 1 marks an error token, so real token codes start at 2.
        */
       public final static int error                             = 1;

       // terminals:
       public final static int LITERAL                           = 2;
       /**
        * The codes from 0 to 25 are consecutive and distinct, so a table indexed by token code
        * needs 26 slots.
        */
       public final static int COLUMN2                           = 3;
       public final static int AND                               = 4;
       public final static int OR                                = 5;
       public final static int EQ                                = 6;
       public final static int NE                                = 7;
       public final static int GE                                = 8;
       public final static int LE                                = 9;
       public final static int LT                                = 10;
       public final static int GT                                = 11;
       public final static int STAR                              = 12;
       /**
        * The doubled and single slash forms get separate codes, so each must be matched on its
        * own.
        */
       public final static int SLASH2                            = 13;
       public final static int SLASH                             = 14;
       public final static int TILDE                             = 15;
       public final static int TILDE2                            = 16;
       public final static int LBRACKET                          = 17;
       public final static int RBRACKET                          = 18;
       public final static int LPARA                             = 19;
       public final static int RPARA                             = 20;
       public final static int COMMA                             = 21;
       public final static int AT                                = 22;
       public final static int PIPE                              = 23;
       public final static int NAME                              = 24;
       /**
        * Whitespace has its own code, 25, which is the highest value in the class.
        */
       public final static int WHITESPACE                        = 25;

}
