/*
 * Contract for turning a function name and its argument strings into SQL text.
 */
package com.norbevia.cm.dbstore.statement;

import java.util.ArrayList;

public interface FunctionHandler
{
    public String invoke(String name, ArrayList<String> args);
}
