/*
 * Dispatches requests for named functions. The second path token picks a factory from a static
 * table, and that factory yields a handler bound to this handler's context. The handler then
 * writes the response from the raw request parameters. Names missing from the table get 400.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.server.CMException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FunctionsHandler extends AbstractHandler {

    /**
     * Filled once at class load and shared by all requests; two names map to
     * DataSourceFunctionsHandler, which builds its search path from whichever name it is given.
     */
    private static HashMap<String, FunctionHandlerFactory> functions = new HashMap<String, FunctionHandlerFactory>();

    static {
        functions.put("dataSourceSignon", new DataSourceFunctionsHandler());
        functions.put("defaultRepositoryConnection", new DataSourceFunctionsHandler());
        functions.put("repositoryDataSourceLookup", new RepositoryDataSourceLookup());
    }

    public FunctionsHandler() {
        super();
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, CMException, HTTPException {

        // For a path like /functions/dataSourceSignon, the first token is skipped and the second
        // names the function.
        StringTokenizer st = new StringTokenizer(request.getPathInfo(), "/");
        st.nextToken();

        String functionName = st.nextToken();
        Map<String, String[]> params = request.getParameterMap();
        runRequest(response, functionName, params);
    }

    private void runRequest(HttpServletResponse response, String functionName, Map<String, String[]> params) throws CMException,
            IOException, HTTPException {
        
        
        FunctionHandlerFactory factoryInstance = functions.get(functionName);
        if (factoryInstance == null) {
            throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST, "In this implementation, the url must be of the form /cm/1.0/functions/<function>?arg=value");
        }
        FunctionHandler functionHandler = factoryInstance.getFunctionHandler(ctx);
        functionHandler.execute(response, functionName, params);
    }
}
