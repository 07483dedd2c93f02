/*
 * Builds an in-memory request document by pulling events from a StAX reader and turning them into
 * a tree of XMLElement nodes under an XMLDoc. parse drives everything: a start element first
 * records its namespace declarations in nsPrefixes, then copies its attributes and either creates
 * the root or adds a child under currXMLElement_. Text events accumulate in sLastCharacters_, and
 * an end element stores that text as a leaf value and steps back to the parent. When built for an
 * internal request, mlValue children are folded into their parent's value. Call getRequestDoc and
 * getNamespacePrefixes only after parse returns.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.util.CMNamespacePrefixes;

import java.util.ListIterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class RequestManagerStaxParser
{

	private XMLStreamReader xmlStreamReader; 
	
	/**
	 * bInternalRequest decides whether endElement merges mlValue children into their parent's
	 * value.
	 */
	RequestManagerStaxParser(XMLStreamReader reader, boolean bInternalRequest)
	{
		bInternalRequest_ = bInternalRequest;
		xmlStreamReader = reader;
	}
	
    public void parse() throws XMLStreamException
    {
        try {
        	int event;
        	
        	while(xmlStreamReader.hasNext()){
        		event = xmlStreamReader.next();
        		
            	switch (event){
            	
            	case XMLEvent.START_ELEMENT:
            		startPrefixes();
    	            STAXAttributes attr=getAttributes();
    	            // A missing namespace URI is passed on as an empty string, so startElement
    	            // never receives null for it.
    	            String namespaceURI = (xmlStreamReader.getNamespaceURI()==null)? "" : xmlStreamReader.getNamespaceURI();
    	            startElement(namespaceURI, xmlStreamReader.getLocalName(),attr); 
    	            break;
    	            
            	case XMLEvent.CHARACTERS:
            	case XMLEvent.CDATA:
            		String test = xmlStreamReader.getText();
	                characters(test);
            		break;
            		
            	case XMLEvent.END_ELEMENT:
            		endElement();
            		break;
            	}
        	}
        } catch (RuntimeException exc) {
        // Runtime failures raised while building the tree reach callers as an XMLStreamException
        // that carries only the original message.
        XMLStreamException exc2 = new XMLStreamException(exc.getMessage());
        StackTraceElement[] st = exc2.getStackTrace();
        if(st != null) {
        exc2.setStackTrace(st);
        }
        throw exc2;
        }
    }
    
    /**
     * Runs before startElement so the element being created already sees the prefixes it declares
     * itself.
     */
    private void startPrefixes(){
    	int prefixes = xmlStreamReader.getNamespaceCount();
    	for(int p = 0;  p < prefixes; p++){
    			startPrefixMapping(xmlStreamReader.getNamespacePrefix(p), xmlStreamReader.getNamespaceURI(p));
    	}
    }
    
   private STAXAttributes getAttributes()
    {
    	int num_attributes = xmlStreamReader.getAttributeCount();
    	// The wrapper is sized to the attribute count and filled in index order with local name,
    	// qualified name, type, namespace and value.
    	STAXAttributes attr = new STAXAttributes(num_attributes);
    	for(int i=0;i<num_attributes;i++){
    		attr.addAttribute(xmlStreamReader.getAttributeLocalName(i),
    						xmlStreamReader.getAttributeName(i), xmlStreamReader.getAttributeType(i),
    						xmlStreamReader.getAttributeNamespace(i),xmlStreamReader.getAttributeValue(i));
    	}
    	return attr; 
    }
    public XMLDoc getRequestDoc()
    {
        return xmlRequestDoc_;
    }
    

    public CMNamespacePrefixes getNamespacePrefixes()
    {
        return nsPrefixes;
    }
    
    private void writeSAXDebugLog(String sMsg)
    {
        // Text is written only when the request SOAP trace flag is on.
        if (CMIndicationGlobals.bRequestManager_TraceRequestSoap)
        {
            CMIndications.CMTraceText("Trace.CM.DBG.SAX", 10000, "SAX DEBUG: " + sMsg);
        }
    }
    
    /**
     * A parser may deliver one run of text as several CHARACTERS or CDATA events, so the pieces
     * are appended until an element boundary clears the buffer.
     */
    private void characters(String text)
    {
        if (sLastCharacters_ == null)
            sLastCharacters_ = new StringBuffer(text.length());

        sLastCharacters_.append(text);
    }

    private void endDocument() 
    {
        writeSAXDebugLog("endDocument");
    }

    private void endElement() 
    {
        if (currXMLElement_ != null)
        {   		
            // Only elements without children take the collected text. For example, in
            // <a>x<b>y</b>z</a> the element b gets "y", while a keeps no value because it has a
            // child.
            if (currXMLElement_.children_ == null && sLastCharacters_ != null)
            {
            	currXMLElement_.value_ = sLastCharacters_.toString();
            }
            
            // for internal requests, merge mlValue children into the element's value
            if (currXMLElement_.children_ != null && bInternalRequest_)
            {
                ListIterator<XMLElement> iter = currXMLElement_.children_.listIterator();
                while(iter.hasNext())
                {
                    XMLElement xmlEl = iter.next();
                   if(xmlEl.nameIs("mlValue"))
            	  {
                	    // Values are joined in child order, so mlValue children holding "ab" and
                	    // "cd" produce "abcd".
                	    if(currXMLElement_.value_ == null)
                	    	currXMLElement_.value_ = xmlEl.value_;
                	    else 
                	      currXMLElement_.value_ = new StringBuilder().append(currXMLElement_.value_).append(xmlEl.value_).toString();   
                	    // Removing through the iterator keeps the traversal valid while the list
                	    // shrinks.
                	    iter.remove();
            	  }
                }
                iter = null;
                // An element whose children were all mlValue ends up with a null children list,
                // the same as an element that never had children.
                if(currXMLElement_.children_.size() == 0)
                	currXMLElement_.children_ = null;
            }
            currXMLElement_ = currXMLElement_.GetBuildParent();
        }
        sLastCharacters_ = null;
    }

    private void endPrefixMapping(String prefix)
    {
        writeSAXDebugLog("endPrefixMapping: prefix=" + prefix);

        // The counter is not decremented below zero.
        if (newNSs_ > 0) 
            newNSs_--;

        nsPrefixes.remove(prefix);
    }

    private void startDocument() 
    {
        writeSAXDebugLog("startDocument");
    }

    private void startElement(String uri, String localName, XMLAttributes attributes) 
    {
        // The first start element becomes the root of a new XMLDoc. Each later one becomes a child
        // of the current element and then the current element itself.
        if (xmlRequestDoc_ == null)
        {
            xmlRequestDoc_ = new XMLDoc(nsPrefixes, uri, localName, attributes);
            currXMLElement_ = xmlRequestDoc_.getRootXMLElement();
        }
        else if (currXMLElement_ != null)
        {
        	currXMLElement_ = currXMLElement_.addChild(nsPrefixes, uri, localName, attributes);
        }
        // Clearing here drops any text that came before a child, so it never ends up in the
        // parent's value.
        sLastCharacters_ = null;
    }

    private void startPrefixMapping(String prefix, String uri) 
    {
        writeSAXDebugLog("startPrefixMapping: prefix=" + prefix + " uri=" + uri);

        newNSs_++;
        nsPrefixes.add(prefix, uri);
    }

    /**
     * Holds text collected since the last element start or end, and is null when nothing has been
     * collected.
     */
    private StringBuffer    sLastCharacters_;
    /**
     * The node that receives the next child and text. endElement moves it up through
     * GetBuildParent.
     */
    private XMLElement      currXMLElement_;
    private boolean         bInternalRequest_;
    private int             newNSs_;
    private CMNamespacePrefixes nsPrefixes = new CMNamespacePrefixes();
    private XMLDoc          xmlRequestDoc_;

}
