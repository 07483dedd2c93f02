/*
 * Keeps a stack of parsed copies of one request template so callers can borrow a document, fill it
 * and give it back without reparsing. The constructors parse an initial set of copies up front.
 * getDocFromPool pops the most recently returned copy, or parses a new one when the stack is
 * empty. returnDocToPool keeps a copy only while the stack is below its maximum. Parsing rereads
 * the single shared request stream, so that stream must support reset.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLDocPool
{
    private Stack<CustomXMLDocumentContainer> docPool = new Stack<CustomXMLDocumentContainer>();
    private InputStream requestStream;
    private int poolMaxSize;
    
    public XMLDocPool( InputStream request ) throws CMException, SAXException, IOException
    {
       // The default pool starts with 20 parsed documents and, through the next constructor, holds
       // at most 100.
       this( request, 20 );
    }
    
    public XMLDocPool( InputStream request, int poolSize ) throws CMException, SAXException, IOException
    {
        // The cap is five times the initial size; for example, poolSize 20 gives maxSize 100.
        this( request, poolSize, poolSize * 5 );
    }
    
    public XMLDocPool( InputStream request, int initialPoolSize, int maxSize ) throws CMException, SAXException, IOException
    {
        poolMaxSize = maxSize;
        requestStream = request;
        buildDocs( initialPoolSize );
    }
    
    private void buildDocs( int number ) throws CMException, SAXException, IOException
    {
        for( int i = 0 ; i < number ; i++ )
        {
            CustomXMLDocumentContainer doc = buildDoc();
            // Filling through returnDocToPool applies the cap, so an initial size of 30 with a
            // maximum of 10 parses 30 documents but keeps only 10.
            returnDocToPool( doc );
        }
    }
    
    private CustomXMLDocumentContainer buildDoc() throws CMException, SAXException, IOException
    {
        CustomXMLDocumentContainer doc;
        // Reset and parse both move the shared stream's position, so two builds at once would
        // interleave their reads; locking on the stream serializes them.
        synchronized( requestStream )
        {
            // Rewinds the stream to its mark so each parse reads the whole template from the
            // start.
            requestStream.reset();
            CustomDocumentParser docParser = new CustomDocumentParser();
            XMLReader saxParser = null;
            try
            {
                saxParser = CMXMLUtils.getSAXParserFromPool();
                saxParser.setContentHandler( docParser );
                saxParser.setErrorHandler( docParser );
                saxParser.setDTDHandler( docParser );
                saxParser.setEntityResolver( docParser );
                InputSource inputSource = new InputSource(requestStream);
                saxParser.parse( inputSource );
            }
            finally
            {
                // The pooled SAX parser is handed back even when parsing throws.
                CMXMLUtils.returnSAXParserToPool(saxParser);
            }
            doc = docParser.getXMLDoc();
        }
        return doc;
    }
    
    public void returnDocToPool( CustomXMLDocumentContainer doc )
    {
        synchronized( docPool )
        {
            // Once the stack holds poolMaxSize documents, a returned document is dropped instead
            // of kept.
            if( docPool.size() < poolMaxSize )
            {
                docPool.push( doc );
            }
        }
        
    }
    
    public CustomXMLDocumentContainer getDocFromPool() 
    {
        synchronized (docPool )
        {
            if( docPool.size() > 0 )
            {
                return docPool.pop();
            }
        }
        // Building happens after the docPool lock is released, so other threads can keep borrowing
        // and returning while a new copy is parsed. Checked parse failures reach the caller as an
        // unchecked CMRuntimeException.
        try
        {
            return buildDoc();
        }
        catch (Exception e)
        {
            throw new CMRuntimeException(e);
        }
    }
}
