/*
 * Drives PerfMonitor's static registry as a server would: entries are made in enabled categories,
 * a base measure is set for percentages, outputEntries writes the XML report, and startRecording
 * writes CSV files. report wraps the XML in a root element so XPath can query it, value reads one
 * child of a named entry, and recorded polls until a recording's file is complete. The registry's
 * state is static and shared, so each test uses a category of its own and tearDown clears the base
 * entry and any recording.
 */
package com.norbevia.perfMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The perf monitor as the server drives it: entries of an enabled category, a base measure for
 * percentages, PerfReport's XML output and a recording to a CSV file.
 */
public class PerfMonitorTest {
	/**
	 * Holds the CSV recordings, one folder per recording where a test needs two.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// The base entry and the recording are static, so they are cleared before the next test.
		PerfMonitor.setBaseEntry(null);
		PerfMonitor.stopRecording();
	}

	/**
	 * outputEntries writes entry elements with no root, so they are wrapped in report to form a
	 * parseable document; filter limits which entries appear.
	 */
	private static Document report(String filter) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("<report>".getBytes(StandardCharsets.UTF_8));
		PerfMonitor.outputEntries(out, filter, true);
		out.write("</report>".getBytes(StandardCharsets.UTF_8));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(out.toByteArray()));
	}

	/**
	 * evaluate returns an empty string when no node matches, and the last check of the first test
	 * relies on that.
	 */
	private static String value(Document doc, String entry, String path) throws Exception {
		return XPathFactory.newInstance().newXPath()
				.evaluate("/report/entry[@name='" + entry + "']/" + path, doc);
	}

	@Test
	public void reportsCountersAndMeasuresPerPeriod() throws Exception {
		PerfMonitor.enableCategory("test.report");
		PerfCounter requests = PerfMonitor.getCounter("test.report.requests", "Requests", 1);
		PerfMeasure sizes = PerfMonitor.getMeasure("test.report.sizes", "Sizes", 1);
		PerfMeasure base = PerfMonitor.getMeasure("test.report.base", "Base", 1);
		PerfMonitor.setBaseEntry(base);

		requests.incr();
		// The counter's count is the sum of its increments: 1 + 2 = 3.
		requests.incr(2);
		sizes.incr(10);
		// Two samples, 10 and 30, give count 2, value 40, min 10, max 30, average 40 / 2 = 20, and
		// deviation sqrt(((10-20)^2 + (30-20)^2) / 2) = 10.
		sizes.incr(30);
		base.incr(80);

		Document doc = report("test.report");
		assertEquals("3", value(doc, "test.report.requests", "LastPeriod/Count"));
		assertEquals("2", value(doc, "test.report.sizes", "LastPeriod/Count"));
		assertEquals("40", value(doc, "test.report.sizes", "LastPeriod/Value"));
		assertEquals("10", value(doc, "test.report.sizes", "LastPeriod/Min"));
		assertEquals("30", value(doc, "test.report.sizes", "LastPeriod/Max"));
		assertEquals("20.00", value(doc, "test.report.sizes", "LastPeriod/Avg"));
		assertEquals("10.00", value(doc, "test.report.sizes", "LastPeriod/Std"));
		// Pct is the measure's value against the base's: 40 / 80 = 50%.
		assertEquals("50.00", value(doc, "test.report.sizes", "LastPeriod/Pct"));

		// The next period holds only its own samples; the total folds both periods together.
		sizes.incr(5);
		doc = report("test.report.sizes");
		// Only the sample of 5 added after the first report is counted here, so count 1 and max 5.
		assertEquals("1", value(doc, "test.report.sizes", "LastPeriod/Count"));
		assertEquals("5", value(doc, "test.report.sizes", "LastPeriod/Max"));
		// Total folds in all three samples, 10 + 30 + 5 = 45, with min 5 and max 30.
		assertEquals("3", value(doc, "test.report.sizes", "Total/Count"));
		assertEquals("45", value(doc, "test.report.sizes", "Total/Value"));
		assertEquals("5", value(doc, "test.report.sizes", "Total/Min"));
		assertEquals("30", value(doc, "test.report.sizes", "Total/Max"));
		// The narrower filter leaves the requests entry out, so its path matches nothing.
		assertEquals("", value(doc, "test.report.requests", "LastPeriod/Count"));
	}

	@Test
	public void recordsRowsInTheColumnsOfTheCsvHeader() throws Exception {
		PerfMonitor.enableCategory("test.csv");
		PerfMeasure measure = PerfMonitor.getMeasure("test.csv.reads", "Reads", 1);
		// One sample of 7, which appears below as a count of 1 and a total value of 7.
		measure.incr(7);

		File dir = tmp.getRoot();
		// The test uses an interval of 0; recorded then waits until the file has three lines.
		assertTrue(PerfMonitor.startRecording(0, "CSV", dir.getPath(), "test.csv"));
		List<String> lines = recorded(dir);
		assertEquals(3, lines.size());
		// split with -1 keeps trailing empty fields, so a row that ends in a separator yields one
		// more element than the header.
		List<String> header = Arrays.asList(lines.get(0).split(",", -1));
		String[] row = lines.get(2).split(",", -1);
		// Rows end with a separator, as PerfCounter writes them.
		assertEquals(header.size() + 1, row.length);
		// Columns are looked up by their header name, not by position; the name value is written
		// in quotes.
		assertEquals("\"test.csv.reads\"", row[header.indexOf("Name")]);
		assertEquals("1", row[header.indexOf("CountLASTPERIOD")]);
		assertEquals("7", row[header.indexOf("ValueTOTAL")]);
	}

	@Test
	public void aStoppedRecordingClosesItsOwnFileWhenTheNextHasStarted() throws Exception {
		PerfMonitor.enableCategory("test.swap");
		PerfMonitor.getCounter("test.swap.hits", "Hits", 1).incr();
		File first = tmp.newFolder("first");
		// An interval of 1000 keeps the first recording's thread asleep after stopRecording, while
		// the second recording starts.
		assertTrue(PerfMonitor.startRecording(1000, "CSV", first.getPath(), "test.swap"));
		PerfMonitor.stopRecording();
		// The first thread still sleeps out its interval while the next recording starts.
		assertTrue(PerfMonitor.startRecording(0, "CSV", tmp.newFolder("second").getPath(), "test.swap"));
		// Three lines in the first folder show that its own thread finished and closed its file
		// after the next recording had begun.
		assertEquals(3, recorded(first).size());
	}

	/** The lines of the recording in the folder, once its output thread has closed the file. */
	private static List<String> recorded(File dir) throws Exception {
		// perfOutput.csv is the file the recording writes in the given folder.
		File file = new File(dir, "perfOutput.csv");
		List<String> lines = null;
		// Polls up to 100 times, 50 ms apart (about five seconds), until the file has at least
		// three lines.
		for (int i = 0; i < 100; i++) {
			lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : null;
			if (lines != null && lines.size() >= 3) {
				break;
			}
			Thread.sleep(50);
		}
		// On timeout this returns the last read, which is null if the file never appeared or
		// shorter than three lines, so the caller's assertions fail.
		return lines;
	}
}
