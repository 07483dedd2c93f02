/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.xml): a streaming XML writer for
 * SOAP section-encoded messages, used as a chain of calls (element(..).type(..).text(..).end()).
 * Write failures do not throw: the first one is kept for getError. With namespace tracking on
 * (the default) a namespace an element or type uses is declared where it is not yet in scope.
 */
package com.norbevia.cmutils.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SOAPWriterBase<T extends SOAPWriterBase<T>>
{
	private static class Frame
	{
		final String name;
		final Map<String, String> namespaces = new HashMap<String, String>();
		boolean hasChildren;

		Frame(String name)
		{
			this.name = name;
		}
	}

	private final Appendable out;
	private final ArrayList<Frame> frames = new ArrayList<Frame>();
	private boolean startTagOpen;
	private boolean written;
	private boolean trackNamespaces = true;
	private String indent;
	private int indentLevel;
	private Exception error;

	/**
	 * @param encoding the encoding of the output, also named in the leading XML declaration;
	 *            when null there is no declaration and UTF-8 is written
	 */
	public SOAPWriterBase(OutputStream out, String encoding)
	{
		Writer writer;
		try
		{
			writer = new OutputStreamWriter(out, encoding == null ? "UTF-8" : encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			error = e;
			writer = new OutputStreamWriter(out);
		}
		this.out = writer;
		if (encoding != null)
			write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
	}

	public SOAPWriterBase(Writer out)
	{
		this.out = out;
	}

	public SOAPWriterBase(StringBuilder out)
	{
		this.out = out;
	}

	@SuppressWarnings("unchecked")
	protected final T self()
	{
		return (T) this;
	}

	public void setTrackNamespaces(boolean trackNamespaces)
	{
		this.trackNamespaces = trackNamespaces;
	}

	/**
	 * Puts each element on its own line, indented by the string once per level, starting at the
	 * given level.
	 */
	public void setIndent(String indent, int level)
	{
		this.indent = indent;
		this.indentLevel = level;
	}

	/**
	 * Starts a SOAP envelope that declares the SOAP envelope, encoding and schema-instance
	 * namespaces.
	 */
	public T envelope()
	{
		return element(Namespace.SOAPENV, "Envelope").namespace(Namespace.SOAPENV).namespace(Namespace.SOAPENC)
				.namespace(Namespace.XSI);
	}

	public T element(String name)
	{
		startElement(name);
		return self();
	}

	public T element(Namespace ns, String name)
	{
		startElement(qualify(ns, name));
		if (trackNamespaces)
			declare(ns);
		return self();
	}

	/**
	 * Declares the namespace on the start tag being written (once).
	 *
	 * @exception IllegalStateException if there is no pending start tag
	 */
	public T namespace(Namespace ns)
	{
		checkStartTag();
		Frame frame = frames.get(frames.size() - 1);
		String prefix = ns.getPrefix() == null ? "" : ns.getPrefix();
		if (!ns.getUri().equals(frame.namespaces.get(prefix)))
		{
			frame.namespaces.put(prefix, ns.getUri());
			attribute(prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix, ns.getUri());
		}
		return self();
	}

	public T addNamespaces(Namespace[] namespaces)
	{
		for (Namespace ns : namespaces)
			namespace(ns);
		return self();
	}

	/**
	 * Sets xsi:type on the start tag being written.
	 *
	 * @exception IllegalStateException if there is no pending start tag
	 */
	public T type(Namespace ns, String name)
	{
		checkStartTag();
		if (trackNamespaces)
		{
			declare(Namespace.XSI);
			declare(ns);
		}
		attribute(qualify(Namespace.XSI, "type"), qualify(ns, name));
		return self();
	}

	/**
	 * Marks the element being started as a SOAP-encoded array of size items of the type.
	 *
	 * @exception IllegalStateException if there is no pending start tag
	 */
	public T arrayType(Namespace ns, String name, int size)
	{
		checkStartTag();
		if (trackNamespaces)
		{
			declare(Namespace.XSI);
			declare(Namespace.SOAPENC);
			declare(ns);
		}
		attribute(qualify(Namespace.XSI, "type"), qualify(Namespace.SOAPENC, "Array"));
		attribute(qualify(Namespace.SOAPENC, "arrayType"), qualify(ns, name) + "[" + size + "]");
		return self();
	}

	/**
	 * Character data of the current element; null writes nothing.
	 */
	public T text(String text)
	{
		closeStartTag();
		if (text != null)
			write(XMLUtils.escape(text, false));
		return self();
	}

	/**
	 * Text written as it is, without escaping (for text known to hold no markup characters, or
	 * for markup).
	 */
	public T rawText(String text)
	{
		closeStartTag();
		if (text != null)
			write(text);
		return self();
	}

	/**
	 * Sets xsi:nil="true" on the start tag being written.
	 *
	 * @exception IllegalStateException if there is no pending start tag
	 */
	public T xsiNil()
	{
		checkStartTag();
		if (trackNamespaces)
			declare(Namespace.XSI);
		attribute(qualify(Namespace.XSI, "nil"), "true");
		return self();
	}

	/**
	 * Ends the current element.
	 */
	public T end()
	{
		if (frames.isEmpty())
			throw new IllegalStateException("No element to end");
		Frame frame = frames.remove(frames.size() - 1);
		if (startTagOpen)
		{
			startTagOpen = false;
			write("/>");
		}
		else
		{
			if (frame.hasChildren)
				newLine(frames.size());
			write("</" + frame.name + ">");
		}
		return self();
	}

	public void flush()
	{
		try
		{
			if (out instanceof Writer)
				((Writer) out).flush();
		}
		catch (IOException e)
		{
			keep(e);
		}
	}

	/**
	 * Ends the open elements and closes the output.
	 */
	public void close()
	{
		while (!frames.isEmpty())
			end();
		try
		{
			if (out instanceof Writer)
				((Writer) out).close();
		}
		catch (IOException e)
		{
			keep(e);
		}
		if (out instanceof PrintWriter && ((PrintWriter) out).checkError())
			keep(new IOException("The XML output could not be written"));
	}

	/**
	 * The first write failure, or null.
	 */
	public Exception getError()
	{
		return error;
	}

	private void startElement(String name)
	{
		closeStartTag();
		if (!frames.isEmpty())
			frames.get(frames.size() - 1).hasChildren = true;
		if (written)
			newLine(frames.size());
		write("<" + name);
		frames.add(new Frame(name));
		startTagOpen = true;
	}

	private void declare(Namespace ns)
	{
		String prefix = ns.getPrefix() == null ? "" : ns.getPrefix();
		for (int i = frames.size() - 1; i >= 0; i--)
		{
			String uri = frames.get(i).namespaces.get(prefix);
			if (uri != null)
			{
				if (uri.equals(ns.getUri()))
					return;
				break;
			}
		}
		namespace(ns);
	}

	private void attribute(String name, String value)
	{
		write(" " + name + "=\"" + XMLUtils.escape(value, true) + "\"");
	}

	private void checkStartTag()
	{
		if (!startTagOpen)
			throw new IllegalStateException("There is no pending start tag");
	}

	private void closeStartTag()
	{
		if (startTagOpen)
		{
			startTagOpen = false;
			write(">");
		}
	}

	private void newLine(int depth)
	{
		if (indent == null)
			return;
		StringBuilder line = new StringBuilder("\n");
		for (int i = 0; i < indentLevel + depth; i++)
			line.append(indent);
		write(line.toString());
	}

	private static String qualify(Namespace ns, String name)
	{
		return ns.getPrefix() == null || ns.getPrefix().length() == 0 ? name : ns.getPrefix() + ":" + name;
	}

	private void write(String s)
	{
		written = true;
		try
		{
			out.append(s);
		}
		catch (IOException e)
		{
			keep(e);
		}
	}

	private void keep(Exception e)
	{
		if (error == null)
			error = e;
	}
}
