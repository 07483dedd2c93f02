/*
 * Creates data descriptor property values from streams and readers, either by wrapping the source
 * directly or by first copying it into a temp file keyed by batch ID and property. Only the
 * temp-file methods can throw CMException. A Reader source can yield either a reader value or an
 * input-stream value.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.IInputStreamPropertyValue;
import com.norbevia.cm.repositoryPluginAPI.IReaderPropertyValue;
import com.norbevia.cm.server.CMException;

import java.io.InputStream;
import java.io.Reader;

public interface IDataDescriptorPropertyValueBuilder {

	IInputStreamPropertyValue createTempFileInputStreamPropertyValue(
			InputStream stream, CMProperty property, int batchID) throws CMException;

	IReaderPropertyValue createTempFileReaderPropertyValue(Reader reader,
			CMProperty property, int batchID) throws CMException;

	IInputStreamPropertyValue createInputStreamPropertyValue(InputStream stream);

	IReaderPropertyValue createReaderPropertyValue(Reader reader);

	IInputStreamPropertyValue createTempFileInputStreamPropertyValue(
			Reader reader, CMProperty property, int batchID) throws CMException;

}
