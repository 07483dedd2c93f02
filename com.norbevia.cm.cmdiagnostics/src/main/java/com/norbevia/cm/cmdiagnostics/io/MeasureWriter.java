/*
 * Renders a measure to an XML element with MeasureXMLRenderer, wraps it in a new document and
 * writes it pretty-printed to the given file.
 */
package com.norbevia.cm.cmdiagnostics.io;

import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.parsing.MeasureXMLRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Saves a measure (or template) as the XML file that MeasureParser reads back.
 */
public class MeasureWriter {

	private MeasureWriter() {
	}

	public static void writeMeasureToFile(File file, Measure measure) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(DocumentHelper.createDocument(MeasureXMLRenderer.renderMeasure(measure, null)));
			// The flush pushes the writer's buffered output into the stream before finally closes
			// it; the stream is closed even when rendering or writing throws.
			writer.flush();
		} finally {
			out.close();
		}
	}
}
