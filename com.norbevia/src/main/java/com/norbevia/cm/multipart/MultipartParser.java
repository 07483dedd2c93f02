package com.norbevia.cm.multipart;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.NewLineFilterInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is a wrapper for a multi-part MIME body stream.  This class will parse the
 * stream as a 'Content-Type: multipart/related' mime format only.
 */
public class MultipartParser
{
	/**
	 * Create a new stream parsing instance and automatically position at beginning of first part.
	 * @param req	The HTTP request. Used to obtain the HTTP headers.
	 * @param is	The HTTP request body input stream.
	 * @param maxSize	The largest content length accepted.
	 */
	public MultipartParser(HttpServletRequest req, InputStream is, long maxSize) throws CMException, IOException
	{
		this(req, is, maxSize, true, true, false);
	}

	public MultipartParser(HttpServletRequest req, InputStream is, long maxSize,
						   boolean buffer, boolean limitLength, boolean warn)
						   throws CMException, IOException
	{
		setWarningEnabled(warn);

		in = new NewLineFilterInputStream(is);

		String type = null;
		String type1 = req.getHeader("Content-Type");
		String type2 = req.getContentType();
		// When both header sources are present the longer value is kept, on the view that it holds
		// more parameters.
		if (type1 == null && type2 != null)
			type = type2;
		else if (type2 == null && type1 != null)
			type = type1;
		else if (type1 != null && type2 != null)
			type = type1.length() > type2.length() ? type1 : type2;

		if (type != null                 &&
		    type.toLowerCase().startsWith("multipart/related"))
		{
			int		length = req.getContentLength();

			// The content length can be -1 when unknown, which always passes this check.
			if (length > maxSize)
			{
				throw new CMException("cmIOContentTooLong", new CMException.Parm("length", String.valueOf(length)),
				                                            new CMException.Parm("maxSize", String.valueOf(maxSize)) );
			}

			// Extract the boundary string
			boundary = extractBoundary(type);
			// The result already carries the leading "--", so lines are compared against it
			// directly.
			if (boundary == null)
			{
				throw new CMException("cmIONoSeparationBoundary");
			}

			// Extract and verify the type of the first part
			if (isWarningEnabled())
			{
				String parttype = extractFirstPartType(type);
				if (parttype == null                         ||
				    !parttype.toLowerCase().startsWith("text/xml"))
				{
					CMException cmex = new CMException("cmIOBadFirstPart");
					CMIndications.CMTraceText("Trace.CM.MIME", 10000, cmex.getFullMessageSys() + ": " + type);
				}

				// Make sure we have a CID
				String cid = extractFirstPartCID(type);
				if (cid == null  ||
					cid.length() <= 0)
				{
					CMException cmex = new CMException("cmIOMissingCid");
					CMIndications.CMTraceText("Trace.CM.MIME", 10000, cmex.getFullMessageSys() + ": " + type);
				}
			}

			// Read any preceeding garbage.
			String line = readLine(10000);
			int    iPreambleSize = 0;
			// Reads past the preamble up to the first boundary line, so the first part's headers
			// come next.
			while ((line != null) &&
			       (!line.startsWith(boundary)) )
			{
				iPreambleSize += line.length();
				// More than 10000 characters of preamble is refused so an endless preamble cannot
				// be read without limit.
				if (iPreambleSize > 10000)
					throw new CMException("cmIODenialService");

				line = readLine(10000);
			}

			// If line is null that means we never found the starting boundary.
			if (line == null)
			{
					  throw new CMException("cmIOMissingLeadBoundary",
							new CMException.Parm("boundary", boundary));
			}
		}
		else
		{
			throw new CMException("cmIONotMultiPart");
		}
	}

	/**
	 * Get the next part (attachment) from the form data as a file attachment.
	 * If no more parts can be retrieved, returns null.
	 */
	public RequestFileAttachment readNextPartTempFile()
		throws CMException, IOException, CAMCryptoException
	{
		// Keep reading lines from the input stream until we either find
		// an empty line or read EOF. While we're at it, save the lines
		// in the Vector 'headers'.
		Vector<String> headers = new Vector<String>();
		String line = readLine();
		// Blank lines left from the previous part's boundary line are skipped before the headers.
		while (line != null && line.length() == 0)
			line = readLine();

		// No more parts.
		if (line == null)
		{
			return null;
		}

		headers.addElement(line);
		while ((line = readLine()) != null && line.length() > 0)
		{
			headers.addElement(line);
		}

		// An EOF inside a part is not allowed.
		if (line == null)
		{
			// A stream that ends inside the headers is treated like having no more parts, not as
			// an error.
			return null;
		}

		// At this point 'headers' contains the MIME header for the part.

		// Find the Content-Id and Content-Type in the headers Vector for this
		// present part. The LAST Content-Id and LAST Content-Type in the Vector shall
		// be used.
		String cid = null;
		// A part without a Content-Type header defaults to text/plain.
		String contentType = "text/plain";
		String contentEncoding = null;
		String contentTransferEncoding = null;

		Enumeration<String> myEnum = headers.elements();
		while (myEnum.hasMoreElements())
		{
			String headerline = myEnum.nextElement();

			// Header names are matched case-insensitively.
			if (headerline.toLowerCase(Locale.ENGLISH).startsWith("content-id:"))
			{
				cid = extractContentID(headerline);
			}
			else if (headerline.toLowerCase().startsWith("content-type:"))
			{
				String type = extractContentType(headerline);
				if (type != null){
					contentType = type;
				}
			}
			else if (headerline.toLowerCase().startsWith("content-transfer-encoding:")){
				contentTransferEncoding = extractContentTransferEncoding(headerline);
			}
			else if (headerline.toLowerCase().startsWith("content-encoding:")){
				contentEncoding = extractContentEncoding(headerline);
			}
		}

		RequestFileAttachment newAttachment = new RequestFileAttachment
		(	cid
		,	in
		,	boundary
		,	contentType
		,	contentEncoding
		,	contentTransferEncoding
		);

		return newAttachment;
	}

	/**
	 * Get the next part (attachment) in the form data.
	 * If no more parts can be retrieved, returns null.
     * @return The attachment or null if no more parts
	 */
	public RequestByteArrayAttachment readNextPartByteArray()
		throws CMException, IOException
	{
		// Keep reading lines from the input stream until we either find
		// an empty line or read EOF. While we're at it, save the lines
		// in the Vector 'headers'.

		Vector<String> headers = new Vector<String>();
		String line = readLine();
		if (line == null)
		{
			return null;
		}
		// Unlike the temp-file reader, a leading blank line here ends parsing and returns null.
		if (line.length() == 0)
		{
			return null;
		}
		headers.addElement(line);
		while ((line = readLine()) != null && line.length() > 0)
		{
			headers.addElement(line);
		}

		// An EOF inside a part is not allowed.
		if (line == null)
		{
			return null;
		}

		// At this point 'headers' contains the MIME header for the part.

		// Find the Content-Id and Content-Type in the headers Vector for this
		// present part. The LAST Content-Id and LAST Content-Type in the Vector shall
		// be used.
		String cid = null;
		String contentType = "text/plain";

		Enumeration<String> myEnum = headers.elements();
		while (myEnum.hasMoreElements())
		{
			String headerline = myEnum.nextElement();
			if (headerline.toLowerCase(Locale.ENGLISH).startsWith("content-id:"))
			{
				cid = extractContentID(headerline);
			}
			else if (headerline.toLowerCase().startsWith("content-type:"))
			{
				String type = extractContentType(headerline);
				if (type != null)
				{
					contentType = type;
				}
			}
		}

		return new RequestByteArrayAttachment (cid, in, boundary, contentType);
	}


	// Private member methods

	/**
	 * Extract the boundary string from a Content-Type header line.
	 * @param line   The Content-Type header
	 * @return  The boundary string or null if not found
	 */
	private String extractBoundary(String line)
	{
		int index = line.indexOf("boundary=");
		if (index == -1)
		{
			return null;
		}
		// 9 is the length of "boundary=".
		String boundary = line.substring(index + 9);

		// If the boundary is enclosed in quotes, strip them off
		if (boundary.charAt(0) == '"')
		{
			index = boundary.indexOf('"', 1);
			boundary = boundary.substring(1, index);
		}

		// Anything after a semicolon should be ignored
		index = boundary.indexOf(';');
		if (index >= 0)
		{
			boundary = boundary.substring(0, index);
		}

		// Part delimiters in the body are the boundary with "--" in front.
		boundary = "--" + boundary;

		return boundary;
	}

	/**
	 * Extract the type string from a Content-Type header line (FIRST part).
	 * @param line The Content-Type header
	 * @return  The type string or null if not found
	 */
	private String extractFirstPartType(String line)
	{
		// lastIndexOf finds the last "type=" in the header, so the "type=" inside "Content-Type"
		// is not picked up.
		int index = line.lastIndexOf("type=");
		if (index == -1)
		{
			return null;
		}

		String type = line.substring(index + 5);

		// If the type is enclosed in quotes, strip them off
		if (type.charAt(0) == '"')
		{
		   index = type.indexOf('"', 1);
		   type = type.substring(1, index);
		}

		// Anything after a semicolon should be ignored
		index = type.indexOf(';');
		if (index >= 0)
		{
		  type = type.substring(0, index);
		}

		return type;
	}

	/**
	 * Extract the start Content ID from a Content-Type header line (FIRST part).
	 * @param line The Content-Type header
	 * @return  The Content ID string or null if not found
	 */
	private String extractFirstPartCID(String line)
	{
		int index = line.lastIndexOf("start=");
		if (index == -1)
		{
			return null;
		}

		String cid = line.substring(index + 6);

		// If the Content ID is enclosed in quotes, strip them off
		if (cid.charAt(0) == '"')
		{
		   index = cid.indexOf('"', 1);
		   cid = cid.substring(1, index);
		}

		// Anything after a semicolon should be ignored
		index = cid.indexOf(';');
		if (index >= 0)
		{
		  cid = cid.substring(0, index);
		}

		// This cid keeps its '<' but loses '>', unlike extractContentID, which removes both.
		index = cid.indexOf('<');
		if (index >= 0)
		{
			cid = cid.substring(index);
		}

		index = cid.lastIndexOf('>');
		if (index >= 0)
		{
			cid = cid.substring(0, index);
		}

		return cid;
	}

	/**
	 * Extract the content-id string from a Content-Id header line.
	 * For example, "Content-Id: &lt;part1&gt;" would result in this
	 * method returning "part1".
	 * @param line The Content-Id header
	 * @return The Content ID
	 */
	private String extractContentID(String line)
		throws CMException, IOException
	{
		String contentID = null;
		String origline = line;
		line = origline.toLowerCase(Locale.ENGLISH);
		if (line.startsWith("content-id"))
		{
			// The value starts after the first space, so "Content-Id:<a>" with no space is
			// rejected.
			int start = line.indexOf(" ");
			if (start == -1)
			{
				throw new CMException("cmIOBadContentType",
						 new CMException.Parm("origline", origline));
			}
			// The value is taken from the lower-cased line, so mixed-case Content IDs come back
			// lower-cased.
			contentID = line.substring(start + 1);
		}
		else if (line.length() != 0)
		{
			throw new CMException("cmIOBadContentID",
					 new CMException.Parm("origline", origline));
		}

		int index = contentID.indexOf('<');
		if (index >= 0)
		{
			contentID = contentID.substring(index + 1);
		}

		index = contentID.lastIndexOf('>');
		if (index >= 0)
		{
			contentID = contentID.substring(0, index);
		}

		return contentID;
	}

	/**
	 * Extract the type string from a Content-Type header line.
	 * @param line The Content-Type header
	 * @return The Content Type string, or null for an empty line
     * @throws CMException if the header line is badly formed
	 */
	private String extractContentType(String line)
		throws CMException
	{
		String contentType = null;
		String origline = line;
		line = origline.toLowerCase();
		if (line.startsWith("content-type"))
		{
			int start = line.indexOf(" ");
			if (start == -1)
			{
				throw new CMException("cmIOBadContentType",
						 new CMException.Parm("origline", origline));
			}
			// The value stays lower-cased, including parameters such as boundary or name.
			contentType = line.substring(start + 1);
		}
		else if (line.length() != 0)
		{
			throw new CMException("cmIOBadDispositionLine",
					 new CMException.Parm("origline", origline));
		}

		return contentType;
	}


	/**
	 * Extract the value from a Content-Transfer-Encoding header line.
	 * @param line The Content-Transfer-Encoding header
	 * @return The Content-Transfer-Encoding string, or null for an empty line
     * @throws CMException if the header line is badly formed
	 */
	private String extractContentTransferEncoding(String line)
		throws CMException
	{
		String contentType = null;
		String origline = line;
		line = origline.toLowerCase();
		if (line.startsWith("content-transfer-encoding"))
		{
			int start = line.indexOf(" ");
			if (start == -1)
			{
				throw new CMException("cmIOBadContentType",
						 new CMException.Parm("origline", origline));
			}
			contentType = line.substring(start + 1);
		}
		else if (line.length() != 0)
		{
			throw new CMException("cmIOBadDispositionLine",
					 new CMException.Parm("origline", origline));
		}

		return contentType;
	}

	/**
	 * Extract the value from a Content-Encoding header line.
	 * @param line The Content-Encoding header
	 * @return The Content-Encoding string, or null for an empty line
     * @throws CMException if the header line is badly formed
	 */
	private String extractContentEncoding(String line)
		throws CMException
	{
		String contentType = null;
		String origline = line;
		line = origline.toLowerCase();
		if (line.startsWith("content-encoding"))
		{
			int start = line.indexOf(" ");
			if (start == -1)
			{
				throw new CMException("cmIOBadContentType",
						 new CMException.Parm("origline", origline));
			}
			contentType = line.substring(start + 1);
		}
		else if (line.length() != 0)
		{
			throw new CMException("cmIOBadDispositionLine",
					 new CMException.Parm("origline", origline));
		}

		return contentType;
	}

	/**
	 * Reads a single line from the input stream. The line may be
	 * terminated by "\r\n" or "\n", but the line terminator is
	 * not included in the string returned. If the input stream
	 * is empty when this method is called, null is returned.
	 * Otherwise, all the characters up to the line terminator are
	 * returned.
	 * @return The line read from the stream
     * @throws java.io.IOException
	 */
	private String readLine() throws IOException
	{
		return readLine(Integer.MAX_VALUE);
	}

	private String readLine(int maxLen) throws IOException
	{
		StringBuffer sbuf = new StringBuffer();
		byte[] buf = new byte[8192]; // prealloc for efficiency
		int result;
		do {
			// Each call reads up to one line terminator or until buf is full.
			result = in.readLine(buf, 0, buf.length);
			if (result != -1)
   			sbuf.append(new String(buf, 0, result, "ISO-8859-1"));
		} while (result == buf.length && sbuf.length() <= maxLen); // loop only if buf has overflowed and maxLen not passed
		// Only true EOF yields an empty buffer, because a blank line still holds its terminator.
		if (sbuf.length() == 0)
		{
			return null;  // EOF
		}
		int len = sbuf.length();
		if (len > 1  &&
		    sbuf.charAt(len-2) == '\r')
		{
			sbuf.setLength(len-2);
		}
		else
		{
			// Drops the '\n'; a last line without a terminator loses its final character instead.
			sbuf.setLength(len-1);
		}

		return sbuf.toString();
	}

	protected boolean isWarningEnabled()
		{ return warningEnabled; }

	protected void setWarningEnabled(boolean b)
		{ warningEnabled = b; }

	private boolean                 warningEnabled;

	// The request body stream the parts are read from.
	private NewLineFilterInputStream    in;
	private String                      boundary;
} // class MultipartParser.
