/*
 * Saves a template with one counter and one user filter, reads the file back with MeasureParser
 * and checks that the name, the counters and the user filters come through the round trip.
 */
package com.norbevia.cm.cmdiagnostics.io;

import static org.junit.Assert.assertEquals;

import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.model.Template;
import com.norbevia.cm.cmdiagnostics.parsing.MeasureParser;

import java.io.File;
import java.util.Collections;

import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MeasureWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedTemplateIsReadBackAsTheSameMeasure() throws Exception {
		Counter duration = new Counter("requestDuration");
		Template template = new Template("slowRequests");
		template.addCounter(duration);
		template.addUserFilter("jdoe");

		File file = folder.newFile("slowRequests.xml");
		MeasureWriter.writeMeasureToFile(file, template);

		// The parser resolves counter names through this map; Counter defines no equals, so the
		// list check passes only if the parser returns this very object.
		Measure read = new MeasureParser(Collections.singletonMap("requestDuration", duration))
				.parseMeasure(new SAXReader().read(file).getRootElement());
		assertEquals("slowRequests", read.getName());
		assertEquals(Collections.singletonList(duration), read.getCounters());
		assertEquals(Collections.singletonList("jdoe"), read.getUserFilters());
	}
}
