/*
 * Collects the CAM header values of a request and pushes them into the request manager and the
 * execution context. The CAM delegate is returned as the parsing delegate so the stream is read
 * through it. Afterwards, parseComplete checks whether that streamed pass succeeded. If it did
 * not, it runs the same extractor again over the stored SOAP header. It then applies the element
 * flags, passport, action and security blob taken from the one shared plugin.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.util.stax.PathParser;

import javax.xml.stream.XMLStreamReader;

public class CAMParsingPlugin extends ParsingPlugin
{
    /**
     * Field initializers run after the superclass constructor returns, so this uses the reader as
     * the superclass left it.
     */
    private CAMParsingDelegate camDelegate = new CAMParsingDelegate(reader);

    public CAMParsingPlugin(RequestManager requestManager, XMLStreamReader reader)
    {
        super(requestManager, reader);
    }

    @Override
    public XMLStreamReader getParsingDelegate()
    {
        return camDelegate;
    }

    @Override
    public void parseComplete() throws CMException
    {
        if (!allDataExtracted())
        {
            extractVariablesPostParse();
        }

        CAMVariableExtractorPlugin extractorPlugin = camDelegate.getPlugin();

        setCAMElementPresent(extractorPlugin);

        setPassportID(extractorPlugin);

        setCAMAction(extractorPlugin);

        setCAMTrustedElementPresent(extractorPlugin);

        setSecurityBlob(extractorPlugin);
    }

    private void extractVariablesPostParse()
    {
        // The path leaves out /Envelope/Header, because here it is resolved against the stored
        // SOAP header element rather than the whole message.
        PathParser pathParser = new PathParser("/biBusHeader/CAM");
        XMLElement soapHeader = requestManager.getSOAPHeader();
        CAMVariableExtractorPlugin plugin = camDelegate.getPlugin();

        PostProcessingPathLocator postDelegate = new PostProcessingPathLocator(pathParser, soapHeader, plugin);
        postDelegate.parse();
    }

    private boolean allDataExtracted()
    {
        return camDelegate.parseSuccessful();
    }

    private void setSecurityBlob(CAMVariableExtractorPlugin extractorPlugin)
    {
        String securityBlob = extractorPlugin.getSecurityBlob();
        
        // The context's blob is replaced only when one was found; a missing blob leaves the
        // existing value unchanged.
        if (securityBlob != null)
        {
        	CMExecutionContext.get().setAccManSecurityBlob(securityBlob);
        }
    }

    private void setCAMTrustedElementPresent(CAMVariableExtractorPlugin extractorPlugin)
    {
        requestManager.setCAMTrustedElementPresent(extractorPlugin.camTrustedPresent());
    }

    private void setCAMAction(CAMVariableExtractorPlugin extractorPlugin)
    {
        String camAction = extractorPlugin.getCAMAction();

        if (camAction != null)
        {
            requestManager.processCAMAction(camAction);
        }
    }

    private void setCAMElementPresent(CAMVariableExtractorPlugin extractorPlugin)
    {
        requestManager.setCAMElementPresent(extractorPlugin.camElementPresent());
    }

    private void setPassportID(CAMVariableExtractorPlugin extractorPlugin)
    throws CMException
    {
        String passportID = extractorPlugin.getPassportID();

        if (passportID != null)
        {
            requestManager.setPassport(passportID);
        }
    }
}
