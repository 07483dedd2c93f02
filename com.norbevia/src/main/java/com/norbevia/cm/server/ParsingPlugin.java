package com.norbevia.cm.server;

import javax.xml.stream.XMLStreamReader;

/**
 * Declares interface for that part of a parsing plugin at the end of the parsing chain, and
 * provide the mechanism for that chain of parsers
 */
public abstract class ParsingPlugin {
    // Manager of the request being parsed
    RequestManager requestManager;

    // Parser for the previous plugin
    XMLStreamReader reader;

    /**
     * Each plugin wraps the reader of the plugin before it, forming the chain.
     */
    public ParsingPlugin(RequestManager requestManager, XMLStreamReader reader) {
        this.requestManager = requestManager;
        this.reader = reader;
    }

    /**
     * Return the delegate parser to be used by the following plugin in
     * the chain of parsers.  The next parser in the chain will call
     * next() in the delegate to access the parsing data.
     */
    public abstract XMLStreamReader getParsingDelegate();

    /**
     * Informs the parsing plugin that all parsing is complete, and
     * that each parser in the chain will commit whatever parsing
     * actions it is responsible for.
     */
    public abstract void parseComplete() throws CMException;
}
