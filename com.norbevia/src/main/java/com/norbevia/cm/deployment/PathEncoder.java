/*
 * A Function that scans a search path with the store path lexer and hands the literal argument of
 * each call to a registered function name to that name's handler, copying every other token
 * through. The constructor that takes a coder registers it for storeID, and addHandler registers
 * more handlers and returns this so calls can be chained.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.Lexer;

import java.util.HashMap;
import java.util.function.Function;

/**
 * Rewrites the literal arguments of registered functions (such as storeID) in search paths
 *
 */
public class PathEncoder implements Function<String, String> {
	
	/**
	 * Maps a function name to the coder applied to its literal argument.
	 */
	private final HashMap<String, Function<String, String>> funcHandlers = new HashMap<String, Function<String, String>>();
	/**
	 * The handler chosen by matchFunction at the last matching opening parenthesis. It is written
	 * during apply, so concurrent apply calls on one instance share it.
	 */
	private Function<String, String> function;
	
	/**
     * register the given coder for the arguments of storeID() in paths
     */
	public PathEncoder(Function<String, String> storeIdEncoder) {
		funcHandlers.put("storeID", storeIdEncoder);
    }
    
    public PathEncoder() {}
    
    public PathEncoder addHandler(String name, Function<String, String> handler) {
    	funcHandlers.put(name, handler);
    	return this;
    }
    
	@Override
	public String apply(String s) {
		if (s == null || s.length() == 0) {
            return s;
        }

        try {
            boolean valueUpdated = false;
            Lexer lex = new Lexer(s);
            // Whitespace tokens are kept so the output reproduces the spacing of the input.
            lex.ignoreWhitespace(false);
            StringBuilder out = new StringBuilder(256);
            String name = null;
            // 0: nothing matched, 1: name read, 2: inside a registered function call
            int state = 0;
            // Starts nonzero only to enter the loop. Token 0 ends the scan, after its text has
            // been appended.
            int token = 1;
            while (token != 0) {
                token = lex.yylex();
                String text = lex.getText();
                switch(token) {
                case 2: // literal
                    if (state == 2) {                                       
                    	// Example: in storeID("iABC"), the name sets state 1, "(" sets state 2,
                    	// and the literal iABC is handed to the storeID handler.
                    	String result = function.apply(text);
                        if (result != text) {
                            text = result;
                            valueUpdated = true;
                        }
                    }               
                    // Every literal is requoted, so the rebuilt string may differ from the input
                    // in quoting alone. That is why the original s is returned when no handler
                    // changed anything.
                    text = CMStoreXPath.attributeQuoteString(text);
                    state = 0; 
                    break;
                case 24: // name
                    name = text;
                    state = 1;
                    break;
                case 19: // opening parenthesis
                    if (state == 1 && matchFunction(name)) {
                        state = 2;
                    } else {
                        state = 0;
                    }
                    break;
                // Token 25 leaves the state untouched, so it may stand between a name, its
                // parenthesis and the literal without breaking the match.
                case 25:
                    break;
                default:
                    state = 0;
                    break;
                }
                out.append(text);
            }
            return valueUpdated ? out.toString() : s;
        } catch (Exception e) {
            return s;
        }
	}
	
	private final boolean matchFunction(String name) {
	        this.function = funcHandlers.get(name);
	        return function != null;
	}

}
