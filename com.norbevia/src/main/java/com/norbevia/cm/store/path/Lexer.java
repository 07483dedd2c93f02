package com.norbevia.cm.store.path;

import com.norbevia.cm.server.CMException;

/**
 * Splits a search path into the tokens of sym. Each call of yylex returns the next token and
 * getText its text: the source text, except that a literal gives its value without the quotes
 * and with each doubled quote read as one. The text of all tokens put together gives back the
 * path when whitespace is not ignored (literals apart, which must be quoted again).
 *
 * Literals are quoted with ' or ", as CMStorePredicateStringLiteral reads them. A name is a run of
 * characters that are neither whitespace nor one of the operators; "and" and "or" in any case are
 * returned as AND and OR, and a single ':' belongs to the name it stands in.
 */
public class Lexer
{
    /**
     * These characters end a name. Both quote characters are included, so a quote right after a
     * name starts a literal. ':' is not included, so only a "::" ends a name.
     */
    private static final String OPERATOR_CHARS = "'\"/[]()<>=!,@|*~";

    private final String input;
    private int pos = 0;
    private boolean ignoreWhitespace = true;
    private String text = "";

    public Lexer(String input)
    {
        this.input = input;
    }

    /**
     * Whitespace is skipped unless this is set to false; then it comes back as WHITESPACE tokens.
     */
    public void ignoreWhitespace(boolean ignore)
    {
        ignoreWhitespace = ignore;
    }

    /**
     * The text of the token last returned; empty at the end of the input.
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return the next token of sym, EOF (0) at the end of the input
     * @throws CMStoreParseException on an unterminated literal or a '!' not followed by '='
     */
    public int yylex() throws CMStoreParseException
    {
        while (true)
        {
            // The start is taken before the whitespace run is skipped, so a WHITESPACE token's
            // text covers the whole run.
            int start = pos;
            if (pos >= input.length())
            {
                text = "";
                return sym.EOF;
            }
            char c = input.charAt(pos);
            if (Character.isWhitespace(c))
            {
                while (pos < input.length() && Character.isWhitespace(input.charAt(pos)))
                    pos++;
                if (ignoreWhitespace)
                    continue;
                return token(sym.WHITESPACE, start);
            }
            // pos moves past c before the switch, so next() looks at the following character and
            // token() includes c in the text.
            pos++;
            switch (c)
            {
                case '\'':
                case '"':
                    return literal(c);
                case '/':
                    // The longest match wins, so "//" is one SLASH2 and never two SLASH tokens.
                    return next('/') ? token(sym.SLASH2, start) : token(sym.SLASH, start);
                case '~':
                    return next('~') ? token(sym.TILDE2, start) : token(sym.TILDE, start);
                case '<':
                    return next('=') ? token(sym.LE, start) : token(sym.LT, start);
                case '>':
                    return next('=') ? token(sym.GE, start) : token(sym.GT, start);
                case '!':
                    if (next('='))
                        return token(sym.NE, start);
                    throw new CMStoreParseException("cmBadCharInNodeTest", new CMException.Parm("Value", "!"));
                case '=':
                    return token(sym.EQ, start);
                case '*':
                    return token(sym.STAR, start);
                case '[':
                    return token(sym.LBRACKET, start);
                case ']':
                    return token(sym.RBRACKET, start);
                case '(':
                    return token(sym.LPARA, start);
                case ')':
                    return token(sym.RPARA, start);
                case ',':
                    return token(sym.COMMA, start);
                case '@':
                    return token(sym.AT, start);
                case '|':
                    return token(sym.PIPE, start);
                case ':':
                    // When this is not "::", pos is already past the ':' and the fall-through
                    // hands it to name(start). For example, ":a" gives NAME ":a", and ":(" gives
                    // NAME ":".
                    if (next(':'))
                        return token(sym.COLUMN2, start);
                    // a single ':' starts a name
                default:
                    return name(start);
            }
        }
    }

    private boolean next(char c)
    {
        if (pos < input.length() && input.charAt(pos) == c)
        {
            pos++;
            return true;
        }
        return false;
    }

    private int token(int token, int start)
    {
        text = input.substring(start, pos);
        return token;
    }

    private int literal(char quote) throws CMStoreParseException
    {
        StringBuilder value = new StringBuilder();
        while (true)
        {
            // Reaching the end inside quotes throws. For example, 'abc fails and no token is
            // returned.
            if (pos >= input.length())
                throw new CMStoreParseException("cmUnterminatedPredicate");
            char c = input.charAt(pos++);
            if (c == quote)
            {
                // A quote followed by the same quote is kept as one quote. For example, 'it''s'
                // gives it's. The other quote character inside is plain text, so "a'b" gives a'b.
                if (!next(quote))
                    break;
            }
            value.append(c);
        }
        text = value.toString();
        return sym.LITERAL;
    }

    /**
     * Called with pos already past the first character, so the name is never empty.
     */
    private int name(int start)
    {
        while (pos < input.length())
        {
            char c = input.charAt(pos);
            // A name keeps a single ':' but stops before "::". For example, a:b::c gives NAME
            // "a:b", COLUMN2, NAME "c".
            if (Character.isWhitespace(c) || OPERATOR_CHARS.indexOf(c) >= 0
                || (c == ':' && pos + 1 < input.length() && input.charAt(pos + 1) == ':'))
                break;
            pos++;
        }
        text = input.substring(start, pos);
        // The whole name must equal the keyword, so "andx" stays a NAME.
        if (text.equalsIgnoreCase("and"))
            return sym.AND;
        if (text.equalsIgnoreCase("or"))
            return sym.OR;
        return sym.NAME;
    }
}
