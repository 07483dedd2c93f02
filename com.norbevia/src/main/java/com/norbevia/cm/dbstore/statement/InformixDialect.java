/*
 * Informix dialect, the same as the base except that coalesce is rendered with NVL.
 */
package com.norbevia.cm.dbstore.statement;

import java.util.ArrayList;

public class InformixDialect extends BaseDialect
{
    public InformixDialect()
    {
    }

    /**
     * ["a","b"] yields "NVL(a, b)"; the arguments are joined the same way as in the base coalesce.
     */
    @Override
    public String coalesce(ArrayList<String> args)
    {
        StringBuilder buf = new StringBuilder();
        buf.append("NVL");
        String sep = "(";
        for (String arg : args)
        {
            buf.append(sep).append(arg);
            sep = ", ";
        }
        buf.append(')');
        return buf.toString();
    }
}
