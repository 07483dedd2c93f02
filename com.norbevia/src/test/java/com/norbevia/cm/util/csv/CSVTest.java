/*
 * Writes records with CSVWriter and reads them back with CSVReader, field by field. It also checks
 * that a row quoted by CSVUtils.encodeAndWrite parses back to the original values.
 */
package com.norbevia.cm.util.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Values with separators, quotes and line breaks survive the license report's CSV file.
 */
public class CSVTest {
	@Test
	public void writtenRecordsReadBackField() throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		CSVWriter csv = new CSVWriter(file);
		// With CRLF as the record separator, the bare \n inside the name value must stay within
		// its quoted field and not end the record.
		csv.setLineSeparator("\r\n");
		csv.write("level").write("name").write("userId").endRecord();
		// One field holds a comma, quotes and a line break, and the empty field must read back as
		// "".
		csv.write(2).write("Smith, \"Jo\"\nJr.").write("").endRecord();
		// The raw third field is never read back; only the first two are checked.
		csv.write(-1).write("\u00e9t\u00e9").writeRaw("u2").endRecord();
		csv.close();
		// Checked after close so that the final write is covered too.
		assertNull(csv.getError());

		CSVReader reader = new CSVReader(new ByteArrayInputStream(file.toByteArray()));
		assertEquals(Arrays.asList("level", "name", "userId"), reader.readHeaders());
		List<CSVRecord> records = new ArrayList<CSVRecord>();
		for (CSVRecord record : reader) {
			records.add(record);
		}
		// readHeaders consumed the first record, so iteration yields only the two data records.
		assertEquals(2, records.size());
		assertEquals(2, records.get(0).getInt(0));
		assertEquals("Smith, \"Jo\"\nJr.", records.get(0).get(1));
		assertEquals("", records.get(0).get(2));
		assertEquals(-1, records.get(1).getInt(0));
		assertEquals("\u00e9t\u00e9", records.get(1).get(1));
	}

	@Test
	public void encodedRowsOfTheUtilizationWritersReadBack() throws Exception {
		StringWriter out = new StringWriter();
		String[] row = { "tenant,1", "a\"b", "plain" };
		CSVUtils.encodeAndWrite(out, row);
		// Fields holding a comma or a quote are wrapped in quotes with inner quotes doubled; plain
		// stays bare, and the row ends with a lone \n.
		assertEquals("\"tenant,1\",\"a\"\"b\",plain\n", out.toString());
		CSVReader reader = new CSVReader(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)));
		// Reading the row back as headers gives the original three values, so the quoting
		// round-trips.
		assertEquals(Arrays.asList(row), reader.readHeaders());
	}
}
