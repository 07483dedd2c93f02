package com.norbevia.cm.util;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 
 * This class dumps the contents of the log structures
 * in this class to a file on disk using XML format.
 */
public class CMUpgradeLogXMLGenerator
{
	/**
	 * The error types are passed as the "type" attribute of each error element.
	 */
	public final static String TYPE_CMINTERNAL = "dataError";

	public final static String TYPE_PLUGIN = "plugin";

	private final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private final static String XML_PI = "<?xml:stylesheet type=\"text/xsl\" href=\"../webcontent/cmUpgradeLog.xsl\"?>";

	private final static String ELEM_ROOT = "norbeviaUpgrade";

	private final static String ELEM_OBJ_CLS = "objectClass";

	private final static String ELEM_PROP = "property";

	private final static String ELEM_SEARCHPATH = "searchPath";

	private final static String ELEM_MESSAGE = "message";

	private final static String ELEM_PLUGIN_ID = "pluginID";

	private final static String ELEM_OBJ_CLSES = "objectClasses";

	private final static String ELEM_PROPS = "properties";

	private final static String ELEM_PLUGIN = "plugin";

	private final static String ELEM_ERROR = "error";

	private final static String ELEM_SUMMARY = "summary";

	private final static String ELEM_START_TIME = "startTime";

	private final static String ELEM_END_TIME = "endTime";

	private final static String ELEM_DBUPGRADE = "dbUpgrade";

	private final static String ELEM_HEADING = "heading";

	private final static String ELEM_HEAD_RESULT = "upgradeResults";

	private final static String ELEM_HEAD_OBJ_CLS = "objectClass";

	private final static String ELEM_HEAD_TOTAL = "total";

	private final static String ELEM_HEAD_SUCCESS = "success";

	private final static String ELEM_HEAD_FAILURE = "failure";

	private final static String ELEM_HEAD_UPTODATE = "upToDate";

	private final static String ELEM_HEAD_ERRORS = "errors";

	private final static String ELEM_HEAD_ERROR = "error";

	private final static String ELEM_HEAD_SEARCHPATH = "searchPath";

	private final static String ELEM_HEAD_INVALIDREFS = "invalidRefs";

	private final static String ELEM_HEAD_MESSAGE = "message";

	private final static String ATTR_TYPE = "type";

	private final static String ATTR_SEVERITY = "severity";

	private final static String ATTR_ID = "id";

	private final static String ATTR_TOTAL = "total";

	private final static String ATTR_UPTODATE = "upToDate";

	private final static String ATTR_SUCCESS = "success";

	private final static String ATTR_FAILURE = "failure";

	/**
	 * Static state shared by the whole JVM. Entries build up until dumpLogAsXML writes them and
	 * then resets this to null.
	 */
	private static List<Element> firstLevelElements_ = null;

	/**
	 * truncateEndTag searches for this closing tag, so the appended elements end up inside the
	 * root.
	 */
	private final static String sEnd = "</norbeviaUpgrade>";

	public static void addErrorElement(String errorType,
		String objectClass, String property, String searchPath,
		String message, String pluginID)
	{
		// A severity of -1 means no severity attribute is written.
		addElementWithSeverity(errorType, objectClass, property, searchPath,
			message, pluginID,-1);
	}

	/**
	 * Add an error to a list
	 * 
	 * @param errorType Type of error based on public final static
	 * @param objectClass <code>String</code> corresponding to object class in which error occurred
	 * @param property <code>String</code> corresponding to property in which error occurred
	 * @param searchPath <code>String</code> corresponding to location of error
	 * @param message <code>String</code> describing the error
	 * @param pluginID <code>String</code> corresponding to plugin running when error occurred
	 * @param severity <code>int</code> severity of the error, or -1 for none
	 * 
	 */
	public static void addElementWithSeverity(String errorType,
		String objectClass, String property, String searchPath,
		String message, String pluginID, int severity)
	{
		if (errorType == null)
		{
			throw new IllegalArgumentException("errorType for upgrade log error element is required");
		}

		// create the elements
		Element objCls = createElement(ELEM_OBJ_CLS, objectClass);
		Element prop = createElement(ELEM_PROP, property);
		// createElement returns null for a null value, so each child element, the search path
		// included, is added only when not null.
		Element path = createElement(ELEM_SEARCHPATH, searchPath);
		Element msg = createElement(ELEM_MESSAGE, message);
		Element pluginIDElem = createElement(ELEM_PLUGIN_ID, pluginID);

		Element parentElem = createElement(ELEM_ERROR);
		parentElem.addAttribute(ATTR_TYPE, errorType);
		if (path != null)
			parentElem.add(path);
		
		if (severity != -1)
		{
			parentElem.addAttribute(ATTR_SEVERITY, Integer.toString(severity));
		}
		if (objCls != null)
			parentElem.add(objCls);
		if (prop != null)
			parentElem.add(prop);
		if (pluginID != null)
			parentElem.add(pluginIDElem);
		if (msg != null)
			parentElem.add(msg);
		addToFirstLevel(parentElem);
	}

	/**
	 * 
	 * @param desc <code>CMPluginDescriptor</code>
	 * @param total <code>int</code> corresponding to total number of objects processed
	 * @param upToDate <code>int</code> number of objects skipped because they were
	 * already at the correct object level
	 * @param upgraded <code>int</code> corresponding to number of objects actually upgraded
	 * @param error <code>int</code> corresponding to number of objects for which upgrade failed
	 * @param cmMsg <code>String</code> describing the results of the upgrade
	 * @param startTime <code>String</code> corresponding to the start time of the plugin
	 * @param endTime <code>String</code> corresponding to the end time of the plugin
	 */
	public static void addPluginElement(CMPluginDescriptor desc, int total,
		int upToDate, int upgraded, int error, String cmMsg,
		String startTime, String endTime)
	{
		// Create the object class elements and add them to the object class
		// container
		Element objClss = createElement(ELEM_OBJ_CLSES);

		// Class names and properties come from the descriptor in order, one child element each.
		List<String> objectClasses = desc.getClassNamesForDeployment();

		// for each object class add a ElemObjCls subnode
		Iterator<String> clssIter = objectClasses.listIterator();
		Element objCls;

		while (clssIter.hasNext())
		{
			String sClsName = clssIter.next();
			objCls = createElement(ELEM_OBJ_CLS, sClsName);
			objClss.add(objCls);
		}

		// create the properties container element
		Element propsElem = createElement(ELEM_PROPS);

		List<String> props = desc.getProperties();

		// for each property, add a ElemProp subnode
		Iterator<String> propsIter = props.listIterator();
		Element propElem;

		while (propsIter.hasNext())
		{
			String sProp = propsIter.next();
			propElem = createElement(ELEM_PROP, sProp);
			propsElem.add(propElem);
		}
		// create summary element
		Element summary = createSummaryForPlugin(total, upToDate, upgraded,
			error, cmMsg);

		// start and end Time elements
		Element start = createElement(ELEM_START_TIME, startTime);
		Element end = createElement(ELEM_END_TIME, endTime);

		Element plugin = createElement(ELEM_PLUGIN);
		plugin.addAttribute(ATTR_ID, desc.getPluginID());
		if (start != null)
			plugin.add(start);
		if (end != null)
			plugin.add(end);
		plugin.add(objClss);
		plugin.add(propsElem);
		plugin.add(summary);

		addToFirstLevel(plugin);
	}

	public static void addDBUpgradeElement(String startTime, String endTime)
	{

		Element dbUpgrade = createElement(ELEM_DBUPGRADE);
		Element start = createElement(ELEM_START_TIME, startTime);
		Element end = createElement(ELEM_END_TIME, endTime);
		// Unlike addPluginElement, the times are added without null checks.
		dbUpgrade.add(start);
		dbUpgrade.add(end);

		addToFirstLevel(dbUpgrade);
	}

	private static Element createSummaryForPlugin(int total, int upToDate,
		int upgraded, int error, String cmMsg)
	{
		Element element = createElement(ELEM_SUMMARY);
		element.addAttribute(ATTR_TOTAL, Integer.toString(total));
		element.addAttribute(ATTR_UPTODATE, Integer.toString(upToDate));
		element.addAttribute(ATTR_SUCCESS, Integer.toString(upgraded));
		element.addAttribute(ATTR_FAILURE, Integer.toString(error));
		// The plugin message is written as CDATA, so markup in the text is not parsed.
		element.addCDATA(cmMsg);
		return element;
	}

	private static void addToFirstLevel(Element elem)
	{
		if (firstLevelElements_ == null)
			firstLevelElements_ = new ArrayList<Element>();
		firstLevelElements_.add(elem);
	}

	// write the log out when the upgrade is complete

	private static void dumpLogWithHeading (FileOutputStream out) throws IOException
	{
		// The header and stylesheet processing instruction are written as raw UTF-8 before the
		// XMLWriter output, so the root element follows them.
		out.write(CMStringUtils.getUTF8BytesFromString(XML_HEADER));
		out.write(CMStringUtils.getUTF8BytesFromString(XML_PI));
		out.write(CMStringUtils.getUTF8BytesFromString("\r\n"));
		out.flush();
		//Now, create it.
		OutputFormat format = new OutputFormat();
		format.setNewlines(true);
		XMLWriter writer = new XMLWriter(out, format);
		Element root = getDocRoot();
		if (root  != null)
			writer.write(root );
	}
	
	/**
	 * With bKeepLog false, the file is overwritten with a full document. With true and an existing
	 * file, its closing root tag is cut off, new elements are appended and the tag is written
	 * again. An empty log writes nothing and leaves the file unchanged.
	 */
	public static void dumpLogAsXML(File file, boolean bKeepLog) throws FileNotFoundException, IOException
	{
		FileOutputStream outStream = null;
		if (firstLevelElements_ == null || firstLevelElements_.size() == 0)
			return;

		try
		{		
			if (!file.exists() || !bKeepLog)
			{
				//File does not exist, and we must start from scratch!
				outStream = new FileOutputStream(file, bKeepLog);
				dumpLogWithHeading(outStream);
			}
			else
			{
				//remove the end of the file, where it reads "</norbeviaUpgrade>"
				//so that we can append with XMLWriter.
				truncateEndTag(file);
				//Now, create a writer for this fragment
				OutputFormat format = new OutputFormat();
				format.setNewlines(true);
				//Now, open the stream, at the end of the file, with flag set
				//to append.
				outStream = new FileOutputStream(file, bKeepLog);
				XMLWriter writer = new XMLWriter(outStream, format);
	
				for (int i = 0; i < firstLevelElements_.size(); i++)
				{
					Element elem = firstLevelElements_.get(i);
					writer.write(elem);
				}
				//lastly, append the root end
				outStream.write( CMStringUtils.getUTF8BytesFromString(sEnd));
			}
		}
		finally
		{
			// Collected entries are discarded even when writing fails, so a failed dump is not
			// retried with the same entries.
			reset();
			if (outStream != null)
				outStream.close();
		}
	}

	public static boolean hasLogs()
	{
		// This is true after any add, even before a dump, and false after every dump.
		return (firstLevelElements_ != null);
	}

	private static Element createElement(String name)
	{
		if (name == null) return null;
		return DocumentHelper.createElement(name);
	}
	
	private static Element createElement(String name, String value)
	{
		if (value == null || name == null) return null;
		Element elem = DocumentHelper.createElement(name);
		elem.addText(value);
		return elem;
	}

	/**
	 * Builds a root with the localized heading block followed by every collected element, in the
	 * order they were added.
	 */
	private static Element getDocRoot()
	{
		if (firstLevelElements_.size() == 0)
			return null;

		Element root = createElement(ELEM_ROOT);

		root.add(getHeadingElement());

		for (int i = 0; i < firstLevelElements_.size(); i++)
		{
			Element elem = firstLevelElements_.get(i);
			if (elem != null)
				root.add(elem);
		}
		return root;
	}

	private static void reset()
	{
		firstLevelElements_ = null;
	}

	private static Element getHeadingElement()
	{
		Element headingElem = createElement(ELEM_HEADING);
		Element heading;
		heading =
			createElement(ELEM_HEAD_RESULT, CMError.trimErrorCode(CMError
				.getMessage("cmUpgradeLogUpgradeResults", null, null)));
		headingElem.add(heading);
		heading =
			createElement(ELEM_HEAD_OBJ_CLS, CMError.trimErrorCode(CMError
				.getMessage("cmUpgradeLogObjectClass", null, null)));
		headingElem.add(heading);
		heading =
			createElement(ELEM_HEAD_TOTAL, CMError.trimErrorCode(CMError
				.getMessage("cmUpgradeLogTotal", null, null)));
		headingElem.add(heading);
		heading =
			createElement(ELEM_HEAD_SUCCESS, CMError.trimErrorCode(CMError
				.getMessage("cmUpgradeLogSuccess", null, null)));
		headingElem.add(heading);
		heading =
			createElement(ELEM_HEAD_FAILURE, CMError.trimErrorCode(CMError
				.getMessage("cmUpgradeLogFailure", null, null)));
		headingElem.add(heading);
		heading =
			createElement(ELEM_HEAD_UPTODATE, CMError.trimErrorCode(CMError
				.getMessage("cmUpgradeLogNoChangeRequired", null, null)));
		headingElem.add(heading);
		heading =
			createElement(ELEM_HEAD_ERRORS, CMError.trimErrorCode(CMError
				.getMessage("cmUpgradeLogErrors", null, null)));
		headingElem.add(heading);
		heading =
			createElement(ELEM_HEAD_ERROR, CMError.trimErrorCode(CMError
				.getMessage("cmUpgradeLogError", null, null)));
		headingElem.add(heading);
		heading =
			createElement(ELEM_HEAD_SEARCHPATH, CMError.trimErrorCode(CMError
				.getMessage("cmUpgradeLogSearchPath", null, null)));
		headingElem.add(heading);
		heading =
			createElement(ELEM_HEAD_INVALIDREFS, CMError.trimErrorCode(CMError
				.getMessage("cmUpgradeLogInvalidRefs", null, null)));
		headingElem.add(heading);
		heading =
			createElement(ELEM_HEAD_MESSAGE, CMError.trimErrorCode(CMError
				.getMessage("cmUpgradeLogMessage", null, null)));
		headingElem.add(heading);
		return headingElem;
	}
	
	private static void truncateEndTag(File file)
		throws FileNotFoundException, IOException
	{
		RandomAccessFile randomFile = null;
		randomFile = new RandomAccessFile(file, "rw");
		
		//pad the end (for certian errors)
		int extraBytes = 8;
		
		// Only the last sEnd.length() + 8 bytes are searched for the tag. For a 17-character tag,
		// that is the final 25 bytes. If the file is shorter than that, nothing is truncated.
		long initialOffset = randomFile.length() - sEnd.length() - extraBytes;
		if (initialOffset < 0)
		{
			randomFile.close();
			return;
		}
		
		randomFile.seek(initialOffset);
		//If pad fails, we aren't going to truncate!
		int bufSize = sEnd.length() + extraBytes;
		byte[] endTags = sEnd.getBytes(); 

		byte[] buf = new byte[bufSize];
		randomFile.read(buf);
		
		int skip = 0;
		
		// Only the first five bytes of the tag are matched, and the file is cut at the first
		// match.
		for (int k = 0; k < bufSize - 4; k++) {
			
			// match the first five bytes of the end tag
			if (buf[k] == endTags[0] &&
				buf[k+1] == endTags[1] &&
				buf[k+2] == endTags[2] &&
				buf[k+3] == endTags[3] &&
				buf[k+4] == endTags[4])
			{
				skip = k;
				break;
			}
		}
		// A match at offset 0 of the window is treated as no match, so the file is left as it is.
		if (skip > 0)
			randomFile.setLength(initialOffset+skip);
		
		randomFile.close();
	}
}
