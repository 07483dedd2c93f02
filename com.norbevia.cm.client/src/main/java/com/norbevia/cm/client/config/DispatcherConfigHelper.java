/*
 * Patches a running PogoEngine's dispatcher configuration through reflective field access. init
 * must run first: it stores the engine, finds the PathinfoMappingHandler in the root dispatcher's
 * handler chain, and binds accessors to its lookupMap and to FormRequestProcessor's
 * methodToSoapActionMap. enableCMViewerEnhancements then swaps each map for a modified,
 * unmodifiable copy instead of editing it in place.
 */
package com.norbevia.cm.client.config;

import com.norbevia.cmutils.reflect.FieldAccessor;
import com.norbevia.pogo.handlers.logic.ChainHandler;
import com.norbevia.pogo.handlers.logic.PathinfoMappingHandler;
import com.norbevia.pogo.handlers.performance.PerformanceIndicationHandler;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.transport.FormRequestProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DispatcherConfigHelper
{
    protected PogoEngine engine;
    protected PathinfoMappingHandler pathInfoHandler;
    protected FieldAccessor<Map<String, String>> lookupMapField;
    protected FieldAccessor<Map<String, String>> actionMapField;

    public void init(PogoEngine engine)
    {
        this.engine = engine;
        pathInfoHandler = getPathInfoMappingHandler();
        lookupMapField = new FieldAccessor<Map<String, String>>(PathinfoMappingHandler.class, pathInfoHandler, "lookupMap");
        actionMapField = new FieldAccessor<Map<String, String>>(FormRequestProcessor.class, "methodToSoapActionMap");
    }

    public boolean isInitialized()
    {
        return engine != null;
    }

    public void enableCMViewerEnhancements()
    {
        updateDispFormRequestProcessorMapping();
        updateDispPathinfoMappingHandler();
    }

    private void updateDispFormRequestProcessorMapping()
    {
        Map<String, String> map = actionMapField.get();
        // Copied because the map written back below is unmodifiable, so a second call could not
        // edit it in place.
        map = new HashMap<String, String>(map);

        // Requires a "query" entry; its SOAP action has contentManagerService replaced by
        // cmGetData, e.g. a/contentManagerService becomes a/cmGetData.
        String soapAction = map.get("query").replace("contentManagerService", "cmGetData");
        map.put("query", soapAction);

        map = Collections.unmodifiableMap(map);
        actionMapField.set(map);
    }

    private void updateDispPathinfoMappingHandler()
    {
        Map<String, String> map = lookupMapField.get();

        // Rebuilt with the handler's own LengthComparator so the new entries sort by the same rule
        // as the existing ones.
        Map<String, String> newMap = new TreeMap<String, String>(pathInfoHandler.new LengthComparator());
        newMap.putAll(map);

        newMap.put("/gdi", "cmGetData");
        newMap.put("/gd", "cmGetData");

        newMap = Collections.unmodifiableMap(newMap);
        lookupMapField.set(newMap);
    }

    private PathinfoMappingHandler getPathInfoMappingHandler()
    {
        List<Handler> handlers = getHandlers();
        PathinfoMappingHandler pathInfoHandler = null;
        for (Handler handler : handlers)
        {
            // There is no break, so if several handlers carry this name the last one wins; the
            // result is null if none does.
            if ("PathinfoMappingHandler".equals(handler.getName()))
            {
                pathInfoHandler = (PathinfoMappingHandler) handler;
            }
        }
        return pathInfoHandler;
    }

    protected List<Handler> getHandlers()
    {
        // Both casts fail if the dispatcher entry is configured differently.
        PerformanceIndicationHandler theDispatcher = (PerformanceIndicationHandler) engine.getHandlerPool().find("root_handler.the_dispatcher");
        ChainHandler chain = (ChainHandler) theDispatcher.getProfiledHandler();
        return chain.getChain();
    }

}
