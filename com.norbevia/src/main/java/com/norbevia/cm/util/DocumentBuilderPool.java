/*
 * Keeps a bounded stack of reusable namespace-aware DocumentBuilders made by one factory with
 * external entities and external DTD loading turned off where supported. getDocumentBuilder pops
 * one or creates a new one when the stack is empty; returnDocumentBuilder pushes it back only
 * below the size limit. Callers pair the two, as CMXMLUtils.parse does in a finally block.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.server.CMRuntimeException;

import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class DocumentBuilderPool
{
	private volatile DocumentBuilderFactory docBuilderFactory_ = null;	
	
	private int maxSize;
	private Stack<DocumentBuilder> builders;
	
	public DocumentBuilderPool(int size)
	{
		initialize();
		maxSize = size;
	}
	
	private void initialize(){
		docBuilderFactory_ = DocumentBuilderFactory.newInstance();
		docBuilderFactory_.setNamespaceAware(true);
		setOptionalFeature("http://xml.org/sax/features/external-general-entities", false);
		setOptionalFeature("http://xml.org/sax/features/external-parameter-entities", false);
		setOptionalFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builders = new Stack<DocumentBuilder>();
	}

	// Skipped silently when the parser does not support the feature
	private void setOptionalFeature(String feature, boolean value)
	{
		try
		{
			docBuilderFactory_.setFeature(feature, value);
		}
		catch (ParserConfigurationException e)
		{
		}
	}
	
	public DocumentBuilder getDocumentBuilder(){
		// Only the pop holds the lock, so creating a new builder does not block other callers.
		synchronized (builders) {
			if(builders.size() > 0)
				return builders.pop();
		}
		return newDocumentBuilder();
	}

	private DocumentBuilder newDocumentBuilder()
	{
		try
		{
			return docBuilderFactory_.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			// Wraps the checked configuration failure in an unchecked exception for the caller.
			throw new CMRuntimeException(e);
		}
	}

	public void returnDocumentBuilder(DocumentBuilder documentBuilder)
	{
		synchronized (builders) 
		{
			// For example, with a limit of 3 and three builders stored, the returned builder is
			// dropped.
			if(builders.size() < maxSize)
				builders.push(documentBuilder);
		}
	}
	
	int size_test() {
		// just here for unit test
		return builders.size();
	}
}
