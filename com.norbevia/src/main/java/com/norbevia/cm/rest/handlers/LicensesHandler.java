/*
 * Serves license usage reports from the LicenseManager to callers holding the
 * canUseCapabilitiesTool capability, in one of three shapes: a JSON summary, the full detailed
 * report as a CSV download, or a JSON list of the users at one license level. handleRequest parses
 * the path and query, fetches the report and answers 304 when the client's If-None-Match matches
 * the report's ETag. It then dispatches to a writer. For the level view, writeReport streams the
 * detailed CSV once and reuses a single JsonRecord, re-pointed at each matching row, so that no
 * per-user maps are built.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.LicenseManager;
import com.norbevia.cm.server.LicenseReport;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.JsonWriter;
import com.norbevia.cm.util.csv.CSVReader;
import com.norbevia.cm.util.csv.CSVRecord;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class LicensesHandler extends AbstractHandler {

	@Override
	public void handleRequest (HttpServletRequest request, HttpServletResponse response) throws IOException, CMException, HTTPException {
		
		if (ctx.hasCapability("canUseCapabilitiesTool") == false) {
			throw new HTTPException(403);
		}

		boolean	summary = false;
		// Path info starts with the handler's own segment, so "/licenses" gives the detailed views
		// and "/licenses/summary" the summary.
		StringTokenizer st = new StringTokenizer(request.getPathInfo(), "/");
		st.nextToken(); // skip 'licenses'
		// the "summary" sub-path is the only one accepted
		if (st.hasMoreTokens()) {
			if (!"summary".equals(st.nextToken())) {
				response.setStatus(400);
				return;
			}
			summary = true;
		}

		// An absent level comes back as -1, which selects the full CSV download below; a
		// non-numeric value ends the request with 400.
		int		level = getIntParameter(request, "level");
		boolean refresh = getBooleanParameter(request, "refresh");
		String	tenant = request.getParameter("tenant");
		String 	etag = getRequestEtag(request);
		
		LicenseReport report = LicenseManager.getInstance().getReport(tenant, refresh);
		if (report == null) {
			response.setStatus(500);
			return;
		} else if (refresh == false && verifyETag(report,etag)) {
			response.setStatus(304); // "not modified"
			return;
		}
		// Quoted here, while getRequestEtag strips the quotes from the incoming header before
		// comparing it with the raw report ETag.
		response.setHeader("ETag", getETag(report));
		response.setHeader("Cache-control", "private, must-revalidate");

		if (summary) {
			writeSummary(response, report);
		} else {
			OutputStream os = response.getOutputStream();
			if (level == -1) {
				writeFullReport(response, os, report);
			} else if (level > LicenseManager.getInstance().getMaxLicenseLevel()) {
				// invalid level
				response.setStatus(400);
			} else {
				writeReport(level, response, os, report);
			}
		}
	}

	private void writeFullReport (HttpServletResponse response, OutputStream os, LicenseReport report) throws IOException {
		response.setContentType("text/csv");
		StringBuilder buf = new StringBuilder();
		buf.append("attachment; filename=licenses-").append(report.getCreationTime()).append(".csv");
		response.setHeader("Content-Disposition", buf.toString());
		response.setStatus(200);
		InputStream is = report.getDetailedReport();
		if (is != null) {
			try {
				IOUtils.copy(is, os);
				os.flush();
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
	}

	/**
	 * Streams the report's CSV rows and keeps only those whose first column equals level, so one
	 * pass covers any report size. Each kept row is written as a JSON object whose keys come from
	 * the CSV header row.
	 */
	private void writeReport (int level, HttpServletResponse response, OutputStream os, LicenseReport report) throws IOException {
		response.setContentType("application/json; charset=utf-8");
		response.setStatus(200);

		InputStream is = report.getDetailedReport();
		try {
			// The writer is flushed at the end rather than closed, so the servlet output stream
			// stays under container control.
			OutputStreamWriter ow = new OutputStreamWriter (new BufferedOutputStream (os, 8096), StandardCharsets.UTF_8);
			JsonWriter jw = new JsonWriter(ow);

			ow.write("{\n \"level\": ");
			ow.write(String.valueOf(level));
			ow.write(",\n \"name\": ");
			jw.write(LicenseManager.getInstance().getLicenseName(level), false);
			ow.write(",\n \"asOfTime\": \"");
			ow.write(report.getCreationTime());
			ow.write("\",\n \"users\": [\n");

			CSVReader reader = new CSVReader(is);
			JsonRecord jr = new JsonRecord(reader);
			// The first object gets only indentation, and every later one is prefixed with a
			// comma; for example, three matches give "   {..},   \n{..},   \n{..}".
			String separator = "   ";
			for (CSVRecord record : reader) {
				int l = record.getInt(0);
				if (l == level) {
					ow.write(separator);
					separator = ",   \n";
					// The same JsonRecord is re-pointed at the current row, and its entries read
					// values lazily, so it must be written before the loop advances.
					jr.wrap (record);
					jw.write(jr, false);
				}
			}

			ow.write("]\n}");
			ow.flush();
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	private void writeSummary (HttpServletResponse response, LicenseReport report) throws IOException {
		response.setContentType("application/json; charset=utf-8");
		response.setStatus(200);
		String data = report.getSummary();
		// content length is the size of the encoded bytes, not the character count
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		// For example, "é" is one character but two UTF-8 bytes, so using the String length would
		// truncate the body.
		response.setContentLength(bytes.length);
		IOUtils.write(bytes, response.getOutputStream());
	}
	
	private static String getETag (LicenseReport report) {
		return '"' + report.getETag() + '"';
	}

	private static boolean verifyETag (LicenseReport report, String etag) {
		if (etag == null) {
			return false;
		}
		return etag.equals(report.getETag());
	}
	
	/**
	 * A bare "?refresh" or "refresh=true" counts as true; any other value, such as "1" or "TRUE",
	 * counts as false.
	 */
	private static boolean getBooleanParameter (HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		if (value == null) {
			return false; // not present
		} else if (value.length() == 0 || "true".equals(value)) {
			return true;
		}
		return false;
	}

	private static int getIntParameter (HttpServletRequest request, String name) throws HTTPException {
		String value = request.getParameter(name);
		if (value == null) {
			return -1; // not present
		}
		try {
			return Integer.parseInt(value);
		} catch (Exception xx) {
			throw new HTTPException(400);
		}
	}

	private static String getRequestEtag(HttpServletRequest request) {
		String eTag = request.getHeader("If-None-Match");
		if (eTag == null) {
			return null;
		} else {
			return CMStringUtils.removeQuotes(eTag);
		}
	}

	/**
	 * Exposes the current CSVRecord as a Map keyed by header names, which JsonWriter can
	 * serialize. The key list and column indexes are fixed once from the header row, and only the
	 * row behind them changes through wrap.
	 */
	static class JsonRecord extends AbstractMap<String,Object> {

		private class MapEntry extends SimpleEntry<String,Object> {
			
			private int idx;

			public MapEntry (String name, int idx) {
				super(name, null);
				this.idx = idx;
			}
			
			@Override
			public Object getValue () {
				// Reads from whichever record the enclosing JsonRecord currently wraps, so a
				// retained entry changes value after the next wrap.
				return record.get(idx);
			}
		}

		private ArrayList<Map.Entry<String,Object>>	set = new ArrayList<>();
		private CSVRecord record;

		public JsonRecord (CSVReader reader) throws IOException {
			// This consumes the header row, so it must run before the caller iterates the reader
			// for data rows.
			List<String> headers = reader.readHeaders();

			for (int idx = 0; idx < headers.size(); idx++) {
				String name = headers.get(idx);
				// The level column is the one filtered on in writeReport and already emitted once
				// at the top of the JSON, so it is left out of each user object.
				if ("level".equals(name)) {
					// skip: set elsewhere
					continue;
				}

				set.add (new MapEntry(name,idx));
			}
		}

		public void wrap (CSVRecord r) {
			this.record = r;
		}

		@Override
		public Set<Entry<String, Object>> entrySet() {
			return new AbstractSet<Entry<String, Object>>() {
				@Override
				public Iterator<Entry<String, Object>> iterator() {
					return set.iterator();
				}
				@Override
				public int size() {
					return set.size();
				}
			};
		}
	}
}
