/*
 * Sybase dialect that treats a LOB column as null when its datalength is null or below 1, so an
 * empty value counts as null; coalesce is inherited from the base.
 */
package com.norbevia.cm.dbstore.statement;

import java.util.ArrayList;

public class SybaseDialect extends BaseDialect
{
    public SybaseDialect()
    {
    }

    @Override
    public String lobNotNull(ArrayList<String> args)
    {
        if (args.size() != 1)
        {
            throw new IllegalStateException("Invalid number of arguments");
        }

        //
        // "not (datalength(x) is null or datalength(x) < 1)
        //
        StringBuilder buf = new StringBuilder();
        String arg = args.get(0);
        // For the argument "c" this yields "not (datalength(c) is null or datalength(c) < 1)", the
        // negation of lobIsNull.
        buf.append("not (datalength(").append(arg).append(") is null or datalength(").append(arg).append(") < 1)");
        return buf.toString();
    }

    @Override
    public String lobIsNull(ArrayList<String> args)
    {
        if (args.size() != 1)
        {
            throw new IllegalStateException("Invalid number of arguments");
        }

        StringBuilder buf = new StringBuilder();
        String arg = args.get(0);
        // The same expression as in lobNotNull without the leading not, so a row matches one
        // fragment or the other.
        buf.append("(datalength(").append(arg).append(") is null or datalength(").append(arg).append(") < 1)");
        return buf.toString();
    }
}
