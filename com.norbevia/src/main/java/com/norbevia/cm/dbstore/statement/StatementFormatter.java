/*
 * Expands $name{arg}{arg}... markers in a statement template into SQL by asking a FunctionHandler,
 * such as a dialect, for each function's text. format wraps formatInternal, so a parse or handler
 * failure surfaces as IllegalArgumentException carrying the whole template.
 */
package com.norbevia.cm.dbstore.statement;

import java.util.ArrayList;

public class StatementFormatter
{
    FunctionHandler functions;

    public StatementFormatter(FunctionHandler handler)
    {
        this.functions = handler;
    }

    private String formatInternal(String s)
    {
        StringBuilder buf = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();

        int fidx = -1;
        // Markers are expanded from the last '$' backwards, so a nested marker inside an argument
        // is replaced before the one enclosing it: "$coalesce{a}{$coalesce{b}{c}}" first becomes
        // "$coalesce{a}{coalesce(b, c)}", then "coalesce(a, coalesce(b, c))". A '$' in the
        // produced text is treated as another marker.
        while ((fidx = s.lastIndexOf('$')) != -1)
        {
            //
            // next function replacement
            //
            int len = s.length();
            String name = null;
            // The name runs from after '$' to the next '{'. With no '{', indexOf gives -1 and
            // substring throws, which format reports.
            int lbr = s.indexOf('{', fidx + 1);
            name = s.substring(fidx + 1, lbr);

            int rbr = -1;
            args.clear();
            do
            {
                // Each brace group is one argument, and blank groups are dropped, so "$f{}" passes
                // an empty list. Groups must be adjacent: for "{a} {b}" only a is read.
                rbr = s.indexOf('}', lbr + 1);
                String arg = s.substring(lbr + 1, rbr).trim();
                if (arg.length() != 0)
                {
                    args.add(arg);
                }

                //
                // Next character must be { if we are to
                // continue loop
                //
                if (rbr + 1 < len && s.charAt(rbr + 1) == '{')
                {
                    lbr = rbr + 1;
                }
                else
                {
                    break;
                }
            }
            while (true);

            String result = functions.invoke(name, args);
            buf.setLength(0);
            // Splices the result in place of the whole marker, from '$' through the last '}'.
            buf.append(s.substring(0, fidx)).append(result).append(s.substring(rbr + 1, len));
            s = buf.toString();
        }
        return s;
    }

    public String format(String s)
    {
        try
        {
            return formatInternal(s);
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException("Invalid statement format: " + s, e);
        }
    }
}
