/*
 * Holds one server request's settings and attachments, and turns a data property element into
 * either an attachment id or decoded inline bytes. getDataProp picks the form, and
 * extractInlineData decodes base64 or hex text, or serialises embedded XML, into a BlobWrapper.
 * Async requests read their cancellation state by thread id from the shared request manager.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.util.DOMWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Request
{
    public String command;
    public boolean bContinueOnError;

    public String sRelativeURI;
    public long nSkipObjects;
    public long nMaxObjects;

    public int rc;
    public HashMap<String, RequestAttachment> RequestAttachments;
    
    public String threadId;
    
    private boolean isRequestAsync = false;

    public void setIsRequestAsync(boolean b) 
    {
    	isRequestAsync = b;
    }
    
    /**
     * Synchronous requests are never reported cancelled; an async request whose state the manager
     * no longer knows counts as cancelled.
     */
    public boolean checkIfRequestHasBeenCancelled() 
    {
    	if (isRequestAsync == false) 
    	{
    		return false;
    	}
    	ASyncRequestManager arm = ASyncRequestManager.getInstance();
    	AsyncRequestState ars = arm.getRequestStatus(threadId);
    	if (ars == null) 
    	{
    		return true;
    	}
    	return AsyncRequestState.isRequestCancelled(ars.getRequestState());
    }
    
    /**
     * The map is created on first use; a second attachment under the same name replaces the first.
     */
    public void addRequestAttachment(String name, RequestAttachment attach)
    {
        if (RequestAttachments == null)
            RequestAttachments = new HashMap<String, RequestAttachment>();

        RequestAttachments.put(name, attach);
    }

    /**
     * Returns a String id, a BlobWrapper or null: an href must stand alone and start with cid: in
     * any case, so CID:part1 gives part1, while any other href, or one with contentType, encoding
     * or children beside it, gives null.
     */
    public Object getDataProp(Element dataProp)
    {
        String href = dataProp.getAttribute("href");
        String contentType = dataProp.getAttribute("contentType");
        String encoding = dataProp.getAttribute("encoding");

        if (href.length() != 0)
        {
            if (contentType.length() != 0 || encoding.length() != 0 || dataProp.hasChildNodes())
                return null;

            if (href.regionMatches(true, 0, "cid:", 0, 4))
                return href.substring(4);
        }
        else
        {
            if (dataProp.hasChildNodes())
            {
                return extractInlineData(dataProp, contentType, encoding);
            }
        }

        return null;
    }

    /**
     * Gives text only when the sole child is a text node; no children, several children or a
     * non-text child give null.
     */
    public static String getCharacterContent(Element elem) 
    {
    	if (!elem.hasChildNodes()) 
    	{
    		return null;
    	}

    	try 
    	{
    		Node child = elem.getFirstChild();
    		if( child.getNextSibling() != null || child.getNodeType() != Node.TEXT_NODE ) 
    		{
    			return null;
    		}
    		return child.getNodeValue();
    	} 
    	catch( DOMException e ) 
    	{
    		return null;
    	}
    }
    
    
    
    /**
     * Non-static inner class, so each instance needs an enclosing Request.
     */
    public class BlobWrapper
    {
        public BlobWrapper(String cType, byte[] data)
        {
            contentType_ = cType;
            data_ = data;
        }

        public String contentType_;
        public byte[] data_;
    }

    
    /**
     * Reads trimmed pairs of hex digits in either case, e.g. 0aFF writes bytes 0x0A and 0xFF; an
     * odd length or a non-hex digit throws.
     */
    private static void decodeHex(String s, ByteArrayOutputStream out) throws IOException
    {
        s = s.trim();
        if (s.length() % 2 != 0)
            throw new IOException("Invalid hexBinary length");
        for (int i = 0; i < s.length(); i += 2)
        {
            int hi = Character.digit(s.charAt(i), 16);
            int lo = Character.digit(s.charAt(i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IOException("Invalid hexBinary data");
            out.write((hi << 4) | lo);
        }
    }

    private Object extractInlineData(Element dataProp, String contentType, String encoding)
    {
        // An empty type or any casing of text/xml becomes the literal text/xml, which the none
        // branch below tests by identity.
        if (contentType.length() == 0 || contentType.compareToIgnoreCase("text/xml") == 0)
            contentType = "text/xml";
        
        // Without an encoding, XML is taken as embedded markup and anything else as base64.
        if (encoding.length() == 0)
        {
        	if ( "text/xml".equals(contentType)) {
        		encoding = "none";
        	} else {
        		encoding = "base64Binary";
        	}
        }
        
        if (encoding.compareToIgnoreCase("base64Binary") == 0 || encoding.compareToIgnoreCase("hexBinary") == 0)
        {
            Node dataContent = dataProp.getFirstChild();

            // Encoded data must be exactly one text child; mixed or element content gives null.
            if (dataProp.getLastChild() != dataContent || dataContent.getNodeType() != Node.TEXT_NODE)
            {
                return null;
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // A malformed payload makes the decoder throw; the exception is swallowed, so the
            // method returns null.
            try
            {
                if (encoding.compareToIgnoreCase("base64Binary") == 0)
                    Base64.decode(dataContent.getNodeValue(), outputStream);
                else
                    decodeHex(dataContent.getNodeValue(), outputStream);

                return new BlobWrapper(contentType, outputStream.toByteArray());
            }
            catch (IOException e)
            {
            }
        }
        else if ((encoding.compareToIgnoreCase("none") == 0) && (contentType == "text/xml"))
        {
            NodeList nodeList = dataProp.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node curNode = nodeList.item(i);
                // Only the first element child is serialised; whitespace text and later elements
                // are skipped.
                if (curNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    DOMWriter domWriter;
                    try
                    {
                        domWriter = new DOMWriter(false, outputStream);
                        domWriter.print(curNode);
                        outputStream.close();
                        
                        return new BlobWrapper(contentType, outputStream.toByteArray());
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }

        return null;
    }
}
