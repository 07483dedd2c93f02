/*
 * Builds dialect-specific SQL fragments for the pseudo-functions lobNotNull, lobIsNull and
 * coalesce. invoke dispatches a function name and its already-rendered argument strings to the
 * matching method. getDialect picks the class whose overrides suit the database in use. Subclasses
 * override only the fragment methods, so every dialect shares the dispatch in invoke.
 */
package com.norbevia.cm.dbstore.statement;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbmsInfo;

import java.util.ArrayList;

public class BaseDialect implements FunctionHandler
{
    public BaseDialect()
    {
    }

    /**
     * Expects exactly one argument, the column expression: ["c"] yields "c is not null". Any other
     * count throws IllegalStateException.
     */
    public String lobNotNull(ArrayList<String> args)
    {
        if (args.size() != 1)
        {
            throw new IllegalStateException("Invalid number of arguments");
        }
        return args.get(0) + " is not null";
    }

    public String lobIsNull(ArrayList<String> args)
    {
        if (args.size() != 1)
        {
            throw new IllegalStateException("Invalid number of arguments");
        }
        return args.get(0) + " is null";
    }

    /**
     * Joins every argument with ", " inside coalesce(...): ["a","b"] yields "coalesce(a, b)", and
     * an empty list yields "coalesce()".
     */
    public String coalesce(ArrayList<String> args)
    {
        StringBuilder buf = new StringBuilder();
        buf.append("coalesce");
        String sep = "(";
        for (String arg : args)
        {
            buf.append(sep).append(arg);
            sep = ", ";
        }
        buf.append(')');
        return buf.toString();
    }

    /**
     * Names are matched exactly and case-sensitively. The fragment methods are called virtually,
     * so a subclass override is used here without changing this method.
     */
    @Override
    public String invoke(String name, ArrayList<String> args)
    {
        if (name.equals("lobNotNull"))
        {
            return lobNotNull(args);
        }
        if (name.equals("lobIsNull"))
        {
            return lobIsNull(args);
        }
        if (name.equals("coalesce"))
        {
            return coalesce(args);
        }
        throw new IllegalArgumentException("Unsupported function: " + name);
    }

    static public BaseDialect getDialect(CMDbmsInfo dbInfo)
    {
        // SQL Server, Oracle, DB2 and Derby share the base dialect, Sybase and Informix get their
        // own subclass, and any other code throws.
        switch (dbInfo.getDbms())
        {
        case CMDbConnection.DBMS_MSSQLSERVER:
        case CMDbConnection.DBMS_ORACLE:
        case CMDbConnection.DBMS_DB2:
        case CMDbConnection.DBMS_DERBY:
            return new BaseDialect();

        case CMDbConnection.DBMS_SYBASE:
            return new SybaseDialect();

        case CMDbConnection.DBMS_INFORMIX:
            return new InformixDialect();

        default:
            throw new RuntimeException("Unsupported db");
        }
    }
}
