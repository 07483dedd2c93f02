package com.norbevia.cm.request;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.deployment.DeploymentContext;
import com.norbevia.cm.multipart.RequestImportAttachment;
import com.norbevia.cm.multipart.RequestImportDataAttachment;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMDeploymentArchive;
import com.norbevia.cm.util.CMNamespacePrefixes;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.InputStream;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * This class is the SAX ContentHandler which receives content from the
 * import package file.
 * <ul>
 * <li>Package element
 * <li>&lt;manifest> child element is skipped over
 * <li>&lt;entry> child element is skipped over
 * <li>&lt;objects> element
 * <li>child &lt;object> element
 * </ul>
 * The &lt;object> content is passed to the import code to be acted upon.
 */
public class ImportParser implements ContentHandler, ErrorHandler
{
	// The xmlDoc token bag.  xmlDoc_ is null until the root element
	// is found.  xmlElement is the element the parser is currently in.
	private XMLDoc xmlDoc_;
	private XMLElement xmlElement_;
	private StringBuffer characters_;

	private CMStore store_;

	// Import data archive
	private CMDeploymentArchive deploymentArchive_;

	// XML Namespace lookup - update or import could be using different XMLNS prefixes
	private CMNamespacePrefixes nsPrefixes = new CMNamespacePrefixes(true);

	// Target names to set for the packages in the import spec
	private CMDbStoreLocalizedStringArray packageTargetNames_;

	// The data attachment and nested write stream
	private RequestImportAttachment attachFile_;

	// Collector/dispatcher for import
	private importRequest deploymentReq_;

	// The class meta-data class
	private CMObjectClass objClass_;

	// The DeploymentContext
	private DeploymentContext context_;

	// Update
	private boolean isUpdate_ = false;

	// State flags
	private boolean bCollectChars_; // collect the character data for this element
	private boolean bIgnoreValue_; // ignore the value element content (gzip, base64)
	private boolean bWriteDataToFile_; // write data found in Chars to file
	private boolean bBase64DecodeData_; // write data found in Chars is Base64 data needing to be decoded
	private boolean bGZipData_; // write data found in Chars is GZip reports needing to be gzipped for write
	private boolean bIsZipped_; // write data found in Chars is already zipped
	private boolean bDataIsCompressedEl_; // char data for the data is compressed setting
	private boolean bDataSizeEl_; // data size for the data
	private long dataSize_ = 0L; // Size of uncompressed data
	private boolean bInObjects_; // within an &lt;objects> element
	private boolean bInProps_; // within an &lt;props> element
	private boolean bInValue_; // within an &lt;value> element

	// Current element depth level
	private int level_;

	// Last time used to generate unique attachment names
	private long lastCurrentTime_ = 0L;

	// Element depth levels
	private static final int OBJECTS_LEVEL = 2;
	private static final int OBJECT_LEVEL = 3;
	private static final int PROPS_LEVEL = 4;
	private static final int PROPERTY_LEVEL = 5;
	private static final int VALUE_LEVEL = 6;

	/**
	 * Constructor
	 *
	 * @param deploymentArchive
	 *            Import data archive file.
	 * @param req
	 *            importRequest instance to update/import with
	 * @param store
	 *            Store prefetch cache.
	 */
	public ImportParser(CMDeploymentArchive deploymentArchive, importRequest req, CMStore store)
	{
		deploymentArchive_ = deploymentArchive;
		deploymentReq_ = req;
		store_ = store;
	}

	public void updatePackage(InputStream is) throws Exception
	{
		isUpdate_ = true;
		importPackage(is, null, DeploymentContext.Unknown);
	}

	/**
	 * Parse the package.xml manifest import file
	 *
	 * @param is
	 *            inputstream (character data)
	 * @param context
	 * @throws Exception
	 */
	public void importPackage(InputStream is, CMDbStoreLocalizedStringArray packageTargetNames,
			DeploymentContext context) throws Exception
	{
		XMLReader saxParser = null;
		try
		{
			// Reset the state of namespace prefix lookup table
			nsPrefixes.clear();

			packageTargetNames_ = packageTargetNames;
			context_ = context;

			saxParser = CMXMLUtils.getSAXParserFromPool();
			saxParser.setContentHandler(this);
			saxParser.setErrorHandler(this);
			saxParser.parse(new InputSource(is));
		}
		catch (SAXException saxE)
		{
			Exception ex = saxE.getException();
			// A SAXException that wraps another exception, such as the CMException wrapped in
			// endElement, is unwrapped so callers see the original failure.
			throw ex != null ? ex : saxE;
		}
		finally
		{
			// Runs even when getSAXParserFromPool failed, in which case null is handed back to the
			// pool.
			CMXMLUtils.returnSAXParserToPool(saxParser);
		}
	}

	//
	// ErrorHandler
	//

	/** Error. */
	public void error(SAXParseException sAXParseException) throws SAXException
	{
		throw sAXParseException;
	}

	/** Warning. */
	public void warning(SAXParseException sAXParseException) throws SAXException
	{
		// Warnings are treated as failures too, so any parser diagnostic aborts the import.
		throw sAXParseException;
	}

	/** Fatal error. */
	public void fatalError(SAXParseException sAXParseException) throws SAXException
	{
		throw sAXParseException;
	}

	/**
	 * Start of document.
	 */
	public void startDocument() throws SAXException
	{
		level_ = 0;
	}

	/**
	 * Start Element.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		level_++;
		// Only content inside <objects> is copied into the element tree; the manifest and entry
		// siblings are counted in level_ but otherwise skipped.
		if (bInObjects_)
		{
			// Character data gathered for the parent element is dropped whenever a child starts,
			// so only leaf elements keep text.
			characters_ = null;
			bCollectChars_ = true;

			if (xmlElement_ == null)
			{
				xmlDoc_ = new XMLDoc(nsPrefixes, uri, localName, attributes);
				xmlElement_ = xmlDoc_.getRootXMLElement();
			}
			else
			{
				xmlElement_ = xmlElement_.addChild(nsPrefixes, uri, localName, attributes);
			}
		}
		if (level_ == OBJECTS_LEVEL)
		{
			if (localName.equals("objects"))
			{
				// Starting objects tag
				bInObjects_ = true;
			}
		}
		else if (level_ == PROPS_LEVEL && bInObjects_)
		{
			if (localName.equals("props"))
			{
				// Starting object properties
				bInProps_ = true;
			}
		}
		else if (level_ == PROPERTY_LEVEL && bInProps_)
		{
			// Relies on objClass_ having been set from an earlier <class> element at PROPS_LEVEL;
			// if no class was seen, objClass_ is null here.
			CMProperty prop = objClass_.getProperty(localName);
			if (prop != null)
			{
				if (prop.getMeaning() == CMPropertyMeaning.DATA)
				{
					bWriteDataToFile_ = true;
					bBase64DecodeData_ = true;
				}
				else if (prop.getMeaning() == CMPropertyMeaning._DATAISCOMPRESSED)
				{
					bDataIsCompressedEl_ = true;
				}
				else if (prop.getMeaning() == CMPropertyMeaning.DATASIZE)
				{
					bDataSizeEl_ = true;
				}
				else if (prop == CMProperty.MODEL)
				{
					bWriteDataToFile_ = true;
					bGZipData_ = true;
				}
			}
		}
		else if (level_ == VALUE_LEVEL && bInProps_)
		{
			if (localName.equals("value"))
			{
				// Starting object property value
				bInValue_ = true;
				String href = attributes.getValue("href");
				if (href != null)
				{
					if (href.startsWith("cid:"))
					{
						if (bWriteDataToFile_)
						{
							// Remove the cid:
							bIgnoreValue_ = true;
							// For an href such as "cid:abc", the attachment name is "abc"; the
							// inline value text is then ignored because the data comes from that
							// attachment.
							String attachName = href.substring("cid:".length());
							this.deploymentReq_.addRequestAttachment(attachName);
						}
					}
					else
					{
						// Generate a new "cid" attachment name
						String strSize = attributes.getValue("size");
						// A non-cid href must carry a numeric size attribute; if it is missing or
						// not a number, parseLong throws and the parse fails.
						long sz = Long.parseLong(strSize);
						String attachFileName = this.generateAttachmentName();
						RequestImportDataAttachment attach = new RequestImportDataAttachment(this.deploymentArchive_,
							href, sz);
						href = "cid:" + attachFileName;
						// The href is rewritten so the stored element points at the generated
						// attachment instead of the archive path.
						xmlElement_.replaceAttribute("href", href);

						this.deploymentReq_.addRequestAttachment(attachFileName, attach);
					}
				}
			}
		}
	}

	/**
	 * End Element
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (xmlElement_ != null)
		{
			// Text is kept only for leaf elements; elements with children get no value_.
			if (xmlElement_.children_ == null)
			{
				if (characters_ != null)
				{
					xmlElement_.value_ = characters_.toString();
				}
			}
		}

		if (bInObjects_)
		{
			if (level_ == OBJECTS_LEVEL)
			{
				bInObjects_ = false;
			}
			else if (level_ == OBJECT_LEVEL)
			{
				// Ending object
				try
				{
					XMLElement rootEl = xmlDoc_.getRootXMLElement();
					// Update or import the complete element
					if (isUpdate_)
					{
						this.deploymentReq_.updateObject(rootEl);
					}
					else if (context_ == DeploymentContext.ExternalNamespace)
					{
						this.deploymentReq_.importUserObject(rootEl);
					}
					else
					{
						this.deploymentReq_.importObject(rootEl, packageTargetNames_, this.context_);
					}
				}
				catch (CMException ex)
				{
					// The failure is wrapped in a SAXException so it can cross the parser;
					// importPackage unwraps it again.
					throw new SAXException("import object failed", ex);
				}
				finally
				{
					// Clean up attachments stuck under this element completely
					this.deploymentReq_.cleanupAttachments();
				}

				// Clear the current element under construction
				xmlDoc_ = null;
				xmlElement_ = null;
				objClass_ = null;
			}
			else if (level_ == PROPS_LEVEL)
			{
				if (bInProps_)
				{
					// Ending object properties
					bInProps_ = false;
				}
				else if (localName.equals("class"))
				{
					// The class meta-data class
					objClass_ = this.store_.getObjectClasses().getClassByName(xmlElement_.value_);
				}
			}
			else if (level_ == VALUE_LEVEL && bInValue_)
			{
				// Ending object property value
				if (bDataIsCompressedEl_)
				{
					// End capturing data is compressed property
					bIsZipped_ = CMXMLUtils.isBooleanAttrTrue(xmlElement_.value_);
					bDataIsCompressedEl_ = false;
				}
				else if (bDataSizeEl_)
				{
					// End capturing data size property
					try
					{
						this.dataSize_ = Long.parseLong(xmlElement_.value_);
					}
					catch (NumberFormatException ex)
					{
						// An unreadable dataSize aborts the whole import, not just this object.
						throw new IllegalStateException("dataSize property value in import is invalid");
					}
					bDataSizeEl_ = false;
				}
				else if (bWriteDataToFile_)
				{
					// Close attachment stream
					if (this.attachFile_ != null)
					{
						this.attachFile_.finishWriting();
						this.attachFile_ = null;
					}
					// End writing data
					this.bWriteDataToFile_ = false;
					this.bBase64DecodeData_ = false;
					this.bGZipData_ = false;
					this.bIsZipped_ = false;
					this.dataSize_ = 0;
					// All data-property flags are reset together so the next property starts with
					// no leftover compression, size or encoding settings.
					this.bIgnoreValue_ = false;
				}
				bInValue_ = false;
			}
		}

		if (xmlElement_ != null)
		{
			// Go up to the parent element before starting the next element
			xmlElement_ = xmlElement_.GetBuildParent();

			// Ending this complete element, then do not have any characters
			bCollectChars_ = false;
		}
		level_--;
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Data values are streamed straight to an attachment instead of being held in memory as
		// element text.
		if (this.bWriteDataToFile_ && bInValue_)
		{
			if (!bIgnoreValue_)
			{
				try
				{
					if (this.attachFile_ == null)
					{
						// Set up the data stream for this property
						String attachFileName = this.generateAttachmentName();
						// The attachment is created on the first character chunk, so dataSize_ and
						// bIsZipped_ must already be set by earlier sibling properties.
						this.attachFile_ = new RequestImportAttachment(attachFileName, this.dataSize_, this.bIsZipped_,
							this.bGZipData_, this.bBase64DecodeData_);
						String href = "cid:" + attachFileName;
						xmlElement_.addAttribute("href", href);
						this.deploymentReq_.addRequestAttachment(attachFileName, this.attachFile_);
					}

					// Just write the data into a file
					this.attachFile_.write(ch, start, length);
				}
				catch (Exception ex)
				{
					throw new SAXException("temp file write error", ex);
				}
			}
		}
		else if (bCollectChars_)
		{
			if (characters_ == null)
			{
				// Strip the first \n character which came with property value
				if (length > 0 && ch[start] == '\n')
				{
					start++;
					length--;
				}
				characters_ = new StringBuffer(length);
			}
			characters_.append(ch, start, length);
		}
	}

	/**
	 * End of document.
	 */
	public void endDocument() throws SAXException
	{
		// Do nothing
	}

	/**
	 * Skipped entity.
	 */
	public void skippedEntity(String name) throws SAXException
	{
		// Do nothing
	}

	/**
	 * Processing instruction.
	 */
	public void processingInstruction(String target, String data) throws SAXException
	{
		// Do nothing
	}

	/**
	 * End the scope of a prefix-URI Namespace mapping.
	 */
	public void endPrefixMapping(String prefix) throws SAXException
	{
		this.nsPrefixes.remove(prefix);
	}

	/**
	 * Begin the scope of a prefix-URI Namespace mapping.
	 */
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		this.nsPrefixes.add(prefix, uri);
	}

	/**
	 * Set document locator.
	 */
	public void setDocumentLocator(Locator locator)
	{
		// Do nothing
	}

	/**
	 * Ignorable whitespace.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		// Do nothing
	}

	// Private Methods

	private String generateAttachmentName()
	{
		long curTime = System.currentTimeMillis();
		// Keeps names unique within this parser: calls in the same millisecond move the time
		// forward by 1 ms, for example 1000, 1000, 1000 becomes 1000, 1001, 1002.
		if (curTime > this.lastCurrentTime_)
		{
			this.lastCurrentTime_ = curTime;
		}
		else
		{
			this.lastCurrentTime_++;
		}
		return CMDateUtils.getIsoDate(new Date(this.lastCurrentTime_));
	}

}
