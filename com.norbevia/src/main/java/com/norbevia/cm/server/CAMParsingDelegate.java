/*
 * Streams a SOAP request through a CAMVariableExtractorPlugin limited to the
 * /Envelope/Header/biBusHeader/CAM section, and returns that same plugin typed so callers can read
 * the extracted CAM values.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.util.stax.PathParser;
import com.norbevia.cm.util.stax.StaxSectionDelegate;

import javax.xml.stream.XMLStreamReader;

public class CAMParsingDelegate extends StaxSectionDelegate
{
    public CAMParsingDelegate(XMLStreamReader reader)
    {
        super(reader, new CAMVariableExtractorPlugin(),
              new PathParser("/Envelope/Header/biBusHeader/CAM"));
    }

    @Override
    public CAMVariableExtractorPlugin getPlugin()
    {
        return (CAMVariableExtractorPlugin) super.getPlugin();
    }
}
