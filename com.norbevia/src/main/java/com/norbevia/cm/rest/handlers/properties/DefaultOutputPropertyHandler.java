/*
 * Reuses OutputsPropertyHandler's paging and JSON response, but replaces its search path. Instead
 * of listing all output children, it builds a defaultOutput function-call path from the store id
 * and the optional formatHint and localeHint parameters. The path text is built as a string and
 * parsed by queryHelper, so each argument is quoted as a literal.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.path.CMStorePath;

import javax.servlet.http.HttpServletRequest;

public class DefaultOutputPropertyHandler extends OutputsPropertyHandler
{
    private static final String DEFAULT_OUTPUT_FUNC = CMConstants.FUNC_DEFAULTOUTPUT_DEF.getName();
    private static final String STOREID_FUNC = CMConstants.FUNC_STOREID_DEF.getName();

    private static final String FORMAT_HINT = "formatHint";
    private static final String LOCALE_HINT = "localeHint";

    public DefaultOutputPropertyHandler()
    {
    }

    public DefaultOutputPropertyHandler(CMExecutionContext ctx)
    {
        super(ctx);
    }

    @Override
    CMStorePath getOutputsSearchPath(HttpServletRequest request, String encodedStoreId)
            throws CMException
    {
        // A missing hint becomes an empty string, so the function call always gets three
        // arguments.
        String formatHint = "";
        if (request.getParameter(FORMAT_HINT) != null)
            formatHint = request.getParameter(FORMAT_HINT);

        String localeHint = "";
        if (request.getParameter(LOCALE_HINT) != null)
            localeHint = request.getParameter(LOCALE_HINT);

        // builds a function-call path: defaultOutput(storeID('<id>'), "<format>", "<locale>")
        return queryHelper.parsePath(DEFAULT_OUTPUT_FUNC + 
                               "(" + STOREID_FUNC + "(" + quoteLiteral(encodedStoreId, '\'') + "), " +
                               quoteLiteral(formatHint, '"') + ", " + quoteLiteral(localeHint, '"') + ")");
    }

    /**
     * Uses the preferred quote unless the value contains it, and then uses the other one. For
     * example, it's with preferred ' is written as "it's". A value that holds both quote
     * characters throws IllegalArgumentException.
     */
    private static String quoteLiteral(String value, char preferred)
    {
        char other = preferred == '"' ? '\'' : '"';
        char quote = value.indexOf(preferred) < 0 ? preferred : other;
        if (value.indexOf(quote) >= 0)
            throw new IllegalArgumentException("Value contains both quote characters");
        return quote + value + quote;
    }
}
