/*
 * Serializes a tree of Maps, Lists, Strings, numbers, Booleans and nulls to a Writer as JSON text.
 * write dispatches through writeAny, which recurses into writeObject and writeArray for containers
 * and raises IOException for any other type. writeString escapes quotes, backslashes, slashes,
 * control characters and everything outside printable ASCII. When pretty printing is on, newLine,
 * indent and unindent share indentLevel to emit CRLF line breaks indented three spaces per nesting
 * level; otherwise the output is compact.
 */
package com.norbevia.cm.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JsonWriter
{
    private static final int STR_BUFFER_LEN = 4096;
    protected boolean prettyPrint;
    protected Writer out;
    protected char[] indentChars;
    protected int indentLevel;
    /**
     * Scratch buffer that writeString copies each chunk of a string into; its length sets the
     * chunk size.
     */
    private char[] strBuf;

    public JsonWriter(Writer w)
    {
        out = w;
        strBuf = new char[STR_BUFFER_LEN];
    }

    /**
     * Reallocates the indent buffer (60 spaces when enabled, empty otherwise), resets indentLevel
     * to zero and returns the previous setting. Without a call, prettyPrint is false and
     * indentChars is never touched.
     */
    public boolean setPrettyPrint(boolean newValue)
    {
        boolean oldValue = prettyPrint;
        prettyPrint = newValue;
        if(prettyPrint)
            indentChars = new char[60];
        else
            indentChars = new char[0];
        Arrays.fill(indentChars, 0, indentChars.length, ' ');
        indentLevel = 0;
        return oldValue;
    }

    void setBufferSize(int size)
    {
        strBuf = new char[size];
    }

    public void write(Object obj)
        throws IOException
    {
        // Flushes the writer after each top-level value; write(obj, false) leaves flushing to the
        // caller.
        write(obj, true);
    }

    public void write(Object obj, boolean flush)
        throws IOException
    {
        writeAny(obj);
        if(flush)
            out.flush();
    }

    protected void writeAny(Object value)
        throws IOException
    {
        // Booleans and every Number subclass are written through toString, so Integer 42 gives 42
        // and Double 1.5 gives 1.5.
        if(value == null)
            out.write("null");
        else
        if(value instanceof Map)
            writeObject((Map)value);
        else
        if(value instanceof List)
            writeArray((List)value);
        else
        if(value instanceof String)
            writeString((String)value);
        else
        if((value instanceof Double) || (value instanceof Float))
            out.write(value.toString());
        else
        if((value instanceof Boolean) || (value instanceof Number))
            out.write(value.toString());
        else
            throw new IOException("Unexpected object type: " + value.getClass().getCanonicalName());
    }

    private void writeArray(List<Object> list)
        throws IOException
    {
        if(list.isEmpty())
        {
            out.write("[]");
            return;
        }
        out.write("[");
        indent();
        boolean first = true;
        for(Object item : list)
        {
            if(first)
                first = false;
            else
                out.write(",");
            newLine();
            writeAny(item);
        }

        unindent();
        newLine();
        out.write("]");
    }

    protected void writeObject(Map<Object, Object> map)
        throws IOException
    {
        if(map.isEmpty())
        {
            out.write("{}");
            return;
        }
        // In pretty mode a nested object starts on a new line, so a map used as a map value
        // appears below its key instead of after the colon.
        if(indentLevel != 0)
            newLine();
        out.write("{");
        indent();
        boolean first = true;
        for(java.util.Map.Entry<Object, Object> entry : map.entrySet())
        {
            if(first)
                first = false;
            else
                out.write(",");
            newLine();
            // Keys are cast to String, so a map with a non-String key fails with
            // ClassCastException.
            String key = (String)entry.getKey();
            writeString(key);
            if(prettyPrint)
                out.write(": ");
            else
                out.write(":");
            writeAny(entry.getValue());
        }

        unindent();
        newLine();
        out.write("}");
    }

    protected void writeString(String value)
        throws IOException
    {
        out.write(34);
        int start = 0;
        int end = 0;
        int strLen = value.length();
        // the string is copied into strBuf chunk by chunk
        while(end < strLen) 
        {
            start = end;
            // Each pass handles at most strBuf.length chars; with the default 4096, a 10000-char
            // string is processed in chunks of 4096, 4096 and 1808.
            int n = Math.min(strBuf.length, strLen - start);
            end = start + n;
            value.getChars(start, end, strBuf, 0);
            int lastAppend = 0;
            String escape = null;
            for(int i = 0; i < n; i++)
            {
                char ch = strBuf[i];
                switch(ch)
                {
                case 34: // '"'
                    escape = "\\\"";
                    break;

                case 92: // '\\'
                    escape = "\\\\";
                    break;

                case 47: // '/'
                    escape = "\\/";
                    break;

                case 8: // '\b'
                    escape = "\\b";
                    break;

                case 12: // '\f'
                    escape = "\\f";
                    break;

                case 10: // '\n'
                    escape = "\\n";
                    break;

                case 13: // '\r'
                    escape = "\\r";
                    break;

                case 9: // '\t'
                    escape = "\\t";
                    break;

                default:
                    if(ch < ' ' || ch > '~')
                        escape = String.format("\\u%04x", new Object[] {
                            Integer.valueOf(ch)
                        });
                    break;
                }
                if(escape != null)
                {
                    // Unescaped runs go out in a single write: for a/b the "a" is written as a
                    // block, then the escape, and lastAppend moves past the slash.
                    if(i != lastAppend)
                        out.write(strBuf, lastAppend, i - lastAppend);
                    out.write(escape);
                    escape = null;
                    lastAppend = i + 1;
                }
            }
            // Writes the tail of the chunk after its last escape, or the whole chunk if nothing
            // needed escaping.
            if(lastAppend < n)
                out.write(strBuf, lastAppend, n - lastAppend);
        }
        out.write(34);
    }

    protected void newLine()
        throws IOException
    {
        if(prettyPrint)
        {
            out.write("\r\n");
            // Writes exactly indentLevel spaces from the prefilled buffer, which indent keeps at
            // least that long.
            out.write(indentChars, 0, indentLevel);
        }
    }

    protected void indent()
    {
        if(prettyPrint)
        {
            indentLevel += 3;
            // Grows the buffer by 60 spaces once nesting outruns it: the 21st level needs 63
            // spaces and gets a 120-char buffer.
            if(indentLevel > indentChars.length)
            {
                char tmp[] = new char[indentChars.length + 60];
                Arrays.fill(tmp, ' ');
                indentChars = tmp;
            }
        }
    }

    protected void unindent()
    {
        if(prettyPrint)
        {
            indentLevel -= 3;
            if(indentLevel < 0)
                throw new IllegalStateException();
        }
    }
}
