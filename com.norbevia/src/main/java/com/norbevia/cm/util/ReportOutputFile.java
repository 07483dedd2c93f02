/*
 * Copies one stored report output from the content store to a directory on disk. It writes an XML
 * descriptor beside that file and can then start an external script with both paths. write() runs
 * the steps in order: initialize() reads the output's format, compression flag, burst key and data
 * stream and builds both file names, then writeOutput() streams the data to disk.
 * writeDescriptor() then queries the output, its parent, its grandparent and its owner to build
 * the descriptor, and runShellScript() runs last. The data stream, cached temp file, temporary
 * copy and store query results opened during initialize() stay open through writeOutput() and are
 * released in write()'s finally block.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMNameValuePairArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cmutils.tempcache.CMTempFile;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Holds the state of one copy of one output object; the fields filled by initialize() are read by
 * the later steps of write(), so those steps only work after initialize() has run.
 */
public class ReportOutputFile
{
    // The descriptor file name is the output name plus this suffix and extension
    private static final String DESCRIPTOR_EXTENSION = ".xml";
    private static final String DESCRIPTOR_SUFFIX = "_desc";

    /**
     * Format codes accepted by supportedFormat(); the comparison is case-sensitive, and
     * getOutputExtension() maps each one to a file extension.
     */
    private static final String FORMAT_PDF = "PDF";
    private static final String FORMAT_CSV = "CSV";
    private static final String FORMAT_XML = "XML";
    private static final String FORMAT_XLWA = "XLWA";
    private static final String FORMAT_HTML = "HTML";
    private static final String FORMAT_XHMTL = "XHTML";
    private static final String FORMAT_SPREADSHEETML = "spreadsheetML";
    private static final String FORMAT_SPREADSHEETMLDATA = "xlsxData";
    private static final String FORMAT_SPREADSHHETMLOFFICECONNECTIONENABLED = "spreadsheetMLOfficeConnectionEnabled";
    
    /**
     * xsi:type values that removeXsiType() keeps on an element, stripping only their namespace;
     * every other element loses its xsi:type entirely.
     */
    private static final String[] complexType = { "simpleParmValueItem", 
                                                  "hierarchicalParmValueItem", 
                                                  "boundRangeParmValueItem", 
                                                  "unboundedEndRangeParmValueItem",
                                                  "unboundedStartRangeParmValueItem" };

    /**
     * Id of the output object; it is used to find the search path, the cache key, the creation
     * time and the owner.
     */
    private Integer objectId_;
    /**
     * Data to copy; initialize() may replace it with a temporary copy and then wrap it in a GZIP
     * reader, and write() closes whatever it ends up as.
     */
    private InputStream inputStream_;

    private String format_;
    /**
     * Starts empty, so a null or absent burst key skips the burst directory and still yields an
     * empty burstKey element.
     */
    private String burstKey_ = "";

    /**
     * Target directory, always ending in a separator once set; initialize() may append a burst
     * subdirectory, which changes where both files are written.
     */
    private String location_;
    private String script_;
    private String searchPath_;
    private String outputFileName_;
    private String descriptorFileName_;

    /**
     * Created only for compressed data on SQL Server, and deleted in write()'s finally block.
     */
    private CMTempOutputStream tempFileOutputStream_ = null;
    private CMTempFile tempFile_ = null;
    /**
     * Kept open until write() ends, after writeOutput() has consumed the data stream taken from
     * these results.
     */
    private CMStoreQueryResults outputResults_ = null;
    private Object tempFileCacheKey_;

    /**
     * A null location is kept as null, which makes write() do nothing at all.
     */
    public ReportOutputFile(Integer objectId, String location, String script)
    {
        objectId_ = objectId;
        location_ = location;
        // File names are later built by plain concatenation, so a missing trailing separator is
        // added here; for example "/out" becomes "/out/" where the separator is "/".
        if (location_ != null && location_.endsWith(File.separator) == false) location_ += File.separator;
        script_ = script;
        
    }

    /**
     * Nothing is written when location is null or the format is unsupported, and no exception is
     * thrown in those cases; failures from any step surface as CMException after the finally block
     * has released resources.
     */
    public void write() throws CMException
    {
        try
        {
            if (location_ != null)
            {
                initialize();

                if (supportedFormat(format_))
                {
                    writeOutput();
                    writeDescriptor();

                    // File.length() is 0 both for an empty file and for a missing one, so the
                    // script runs only when some data was actually copied.
                    if (outputFileName_ != null && new File(outputFileName_).length() > 0)
                    {
                        runShellScript();
                    }
                }
            }
        }
        finally
        {
            // Cleanup runs in this order whether or not a step failed: close the stream, release
            // the cached temp file, delete the temporary copy, then release the query results.
            if (inputStream_ != null)
            {
                try
                {
                    inputStream_.close();
                }
                catch (IOException ignore)
                {
                }
            }

			if(tempFile_!=null) {
				tempFile_.release();
			}
			
            if (tempFileOutputStream_ != null)
            {
                try
                {
                    tempFileOutputStream_.delete();
                }
                catch (IOException ignore)
                {
                }
            }

            if (outputResults_ != null)
            {
                outputResults_.release();
            }
        }
    }

    private void initialize() throws CMException
    {
        // Store access comes from the current execution context, so this must run on a thread that
        // has one.
        CMStore store = CMExecutionContext.get().getStore();
        CMPropertySet propSet = store.getPropertySets().getPropertySet();

        searchPath_ = store.getObjectSearchPath(objectId_);
        CMProperty dataProperty = propSet.getProperty(CMPropertyMeaning.DATA, CMObjectClass.OUTPUT);

		// The cache key is derived from the object id and the data property; a cache hit lets the
		// store query below skip the data column.
		tempFileCacheKey_ = CMDbStoreFactory.tempfileCache_.getNewTempFileCacheKey(objectId_, dataProperty);


		try {
	            // get() may return null, in which case the data is read from the store query
	            // instead.
	            tempFile_ = CMDbStoreFactory.tempfileCache_.get(tempFileCacheKey_);
                    if(tempFile_!=null){
                        inputStream_ = tempFile_.getInputStream();
                    }
		} catch(FileNotFoundException ex) {
			// A cached file that cannot be opened is reported with an unknown file name because
			// the output file name is not yet known.
			throw new CMException( ex, "cmFailedOutputCopy", new CMException.Parm[] { new CMException.Parm("Filename", "unknown"),
			        new CMException.Parm("Path", searchPath_)});
		}


        CMProperty dataIsCompressedProperty = propSet.getProperty(CMPropertyMeaning._DATAISCOMPRESSED, CMObjectClass.OUTPUT);
        boolean isCompressed = false;

        CMProperty[] outputProps;
        // The column order here fixes the result indexes below: 0 format, 1 compression flag, 2
        // burst key, 3 data; index 3 exists only in this branch.
        if (inputStream_ == null)
        {
            outputProps = new CMProperty[] { CMProperty.FORMAT, dataIsCompressedProperty, CMProperty.BURSTKEY, dataProperty };
            outputResults_ = store.executeQuery(new CMStoreXPath(searchPath_), outputProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
        }
        else
        {
            outputProps = new CMProperty[] { CMProperty.FORMAT, dataIsCompressedProperty, CMProperty.BURSTKEY };
            outputResults_ = store.executeQuery(new CMStoreXPath(searchPath_), outputProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
        }

        // Only the first row is read; with no row, format_ stays null and write() then skips all
        // output.
        if (outputResults_ != null && outputResults_.next())
        {
            if (outputResults_.getValue(0) != null)
            {
                format_ = outputResults_.getValue(0).toString();
            }

            if (outputResults_.getValue(1) != null)
            {
                // The flag counts only when its text is exactly "true".
                isCompressed = outputResults_.getValue(1).toString().equals("true");
            }

            if (outputResults_.getValue(2) != null)
            {
                burstKey_ = outputResults_.getValue(2).toString();
            }

            // The data column is read only when no cached stream was found, which matches the
            // query that requested it.
            if (inputStream_ == null && outputResults_.getValue(3) != null)
            {
                inputStream_ = (InputStream) outputResults_.getValue(3);

                // On SQL Server, compressed data from the store is first copied in full to a
                // temporary stream, and decompression later reads from that copy.
                if (isCompressed && CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER)
                {
                    try
                    {
                        try
                        {
                            tempFileOutputStream_ = new CMTempOutputStream();
                            CMStreamUtils.copyStream(inputStream_, tempFileOutputStream_);
                        }
                        finally
                        {
                            try
                            {
                                // The copy is closed before getInputStream() so the reader sees
                                // all of the copied bytes.
                                tempFileOutputStream_.close();
                            }
                            catch (IOException ignore)
                            {
                            }
                        }

                        inputStream_ = tempFileOutputStream_.getInputStream();
                    }
                    catch (IOException e)
                    {
                        throw new CMException(e, "cmFailedOutputCopy", new CMException.Parm[] { new CMException.Parm("Filename", "unknown"),
                                new CMException.Parm("Path", searchPath_)});
                    }
                }
            }
        }

        // The compression flag applies to both the cached stream and the store stream; the GZIP
        // reader uses a 32768-byte buffer.
        if (isCompressed)
        {
            try
            {
                inputStream_ = new GZIPInputStream(inputStream_, 32768);
            }
            catch (IOException ex)
            {
                throw new CMException(ex, "cmFailedOutputCopy", new CMException.Parm[] { new CMException.Parm("Filename", "unknown"),
                        new CMException.Parm("Path", searchPath_)});
            }
        }

        // With burst output enabled, each burst key gets its own subdirectory; for example
        // location "/out/" and key "east" give "/out/east/", while a key such as "../x" resolves
        // outside "/out" and is rejected.
        if (AdvancedSettings.OUTPUTBYBURSTKEY && burstKey_ != null && burstKey_.length() > 0)
        {
            String burstLocation = location_ + burstKey_ + File.separatorChar;
            boolean inside;
            try
            {
                inside = isWithinDirectory(location_, burstLocation);
            }
            catch (IOException ex)
            {
                throw new CMException(ex, "cmFailedOutputCopy", new CMException.Parm[] { new CMException.Parm("Filename", burstLocation),
                        new CMException.Parm("Path", searchPath_)});
            }
            if (!inside)
            {
                throw new CMException("cmFailedOutputCopy", new CMException.Parm("Filename", burstLocation),
                        new CMException.Parm("Path", searchPath_));
            }
            location_ = burstLocation;
        }

        Timestamp creationTime = store.getCreationTimeObjectID(objectId_);
        // getTime() already includes the milliseconds; dividing and multiplying by 1000 keeps
        // whole seconds, and the nanos add the millisecond part back; for example id 42 and
        // getTime() 1000123 with nanos 123456789 give 1000000 + 123 and so the name "42_1000123".
        String outputName = objectId_.toString() + "_" + ((creationTime.getTime() / 1000L) * 1000L + (creationTime.getNanos() / 1000000L));

        // An unsupported format gives an empty extension, but write() only uses the name after
        // supportedFormat() has passed.
        outputFileName_ = location_ + outputName + getOutputExtensionWithDot(format_);
        String descriptorName = outputName + DESCRIPTOR_SUFFIX;
        // Following the example above, the descriptor becomes "42_1000123_desc.xml" in the same
        // directory.
        descriptorFileName_ = location_ + descriptorName + DESCRIPTOR_EXTENSION;
    }

    private void writeOutput() throws CMException
    {
        // Missing directories, including a new burst subdirectory, are created; failing to create
        // them aborts before any file is opened.
        File locationDirectory = new File(location_);
        if (!locationDirectory.exists())
        {
            if (!locationDirectory.mkdirs())
            {
                throw new CMException("cmFailedOutputCopy", new CMException.Parm("Filename", outputFileName_),
                        new CMException.Parm("Path", searchPath_));
            }
        }

        File outputFile = new File(outputFileName_);

        FileOutputStream outputStream = null;

        try
        {
            // An existing file with the same name is truncated and overwritten.
            outputStream = new FileOutputStream(outputFile);
            if(CMIndicationGlobals.bTempDebugLogEnabled)
                CMIndications.CMTempDebugTrace("Writing Output.");
            byte[] inputData = new byte[32768];

            // With no data stream, the file is still created but stays empty, so write() then
            // skips the script.
            if (inputStream_ != null)
            {

                // read() returns -1 at end of stream, which ends the loop; each chunk is at most
                // 32768 bytes.
                for (int nBytesRead = inputStream_.read(inputData); nBytesRead > 0; nBytesRead = inputStream_.read(inputData))
                {
                    outputStream.write(inputData, 0, nBytesRead);
                }
            }
        }
        catch (IOException e)
        {
            throw new CMException(e, "cmFailedOutputCopy", new CMException.Parm[] { new CMException.Parm("Filename", outputFileName_),
                    new CMException.Parm("Path", searchPath_)});
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }
    }

    private void writeDescriptor() throws CMException
    {
        FileOutputStream outputStream = null;

        // Only the bare file name is recorded, such as "42_1000123.pdf", because location_ is its
        // exact prefix.
        String fileName = outputFileName_.substring(location_.length());
        // One variable serves all four queries below; each query releases its results in its own
        // finally block before the next one runs.
        CMStoreQueryResults qresults = null;

        try
        {
            CMStore store = CMExecutionContext.get().getStore();

            // get reportvieworoutputversion attributes
            String defaultName = "";
            String locale = "";
            CMStorePath outputPath = new CMStoreXPath(null, searchPath_, false);
            CMProperty[] outputProps = new CMProperty[] { CMProperty.DEFAULTNAME, CMProperty.LOCALE };

            try
            {
                qresults = store.executeQuery(outputPath, outputProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                if (qresults != null && qresults.next())
                {
                    if (qresults.getValue(0) != null)
                        defaultName = qresults.getValue(0).toString();
                    if (qresults.getValue(1) != null)
                        locale = qresults.getValue(1).toString();
                }
            }
            finally
            {
                if (qresults != null)
                {
                    qresults.release();
                }
            }

            // get reportversion attributes
            String reportVersionTenantID = "";
            String asOfTime = "";
            CMNameValuePairArray parameters = null;
            String sParmXML = "";
            CMBaseClassArray contacts = null;
            String sContXML = "";
            // "/.." selects the parent of the output, whose time, parameters, contacts and tenant
            // id are read.
            String reportVersionSearchPath = searchPath_ + "/..";
            CMStorePath reportVersionPath = new CMStoreXPath(null, reportVersionSearchPath, false);
            CMProperty[] reportVersionProps = new CMProperty[] { CMProperty.ASOFTIME, CMProperty.PARAMETERS, CMProperty.CONTACT, CMProperty.TENANTID };

            try
            {
                qresults = store.executeQuery(reportVersionPath, reportVersionProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                if (qresults != null && qresults.next())
                {
                    if (qresults.getValue(0) != null)
                        asOfTime = qresults.getValue(0).toString();

                    if (qresults.getValue(1) != null)
                        parameters = (CMNameValuePairArray) qresults.getValue(1);

                    if (qresults.getValue(2) != null)
                        contacts = (CMBaseClassArray) qresults.getValue(2);

                    if (qresults.getValue(3) != null)
                        reportVersionTenantID = qresults.getValue(3).toString();
                }

                if (parameters != null)
                {
                    // Each parameter item is serialized by the store as an XML fragment and
                    // cleaned by getParameters() before being appended.
                    for (int i = 0; i < parameters.getSize(); i++)
                        sParmXML += getParameters(parameters.getXMLItemContent(i, CMProperty.PARAMETERS, 0));
                }

                if (contacts != null)
                {
                    for (int i = 0; i < contacts.getSize(); i++)
                        sContXML += getContacts(contacts.getXMLItemContent(i, CMProperty.CONTACT, 0));
                }
            }
            finally
            {
                if (qresults != null)
                {
                    qresults.release();
                }
            }

            // get report attributes
            String defaultDescription = "";
            String reportSearchPath = "";
            String reportViewSearchPath = null;

            // The grandparent of the output is queried for its base reference, contacts and
            // description.
            String baseReportSearchPath = reportVersionSearchPath + "/..";
            CMStorePath baseReportPath = new CMStoreXPath(null, baseReportSearchPath, false);
            CMProperty[] baseReportProps = new CMProperty[] { CMProperty.BASE, CMProperty.CONTACT, CMProperty.DEFAULTDESCRIPTION };

            try
            {
                qresults = store.executeQuery(baseReportPath, baseReportProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                if (qresults != null && qresults.next())
                {
                    // When the object has a base reference, it is recorded as the report view and
                    // the first referenced object as the report; otherwise the object itself is
                    // the report and reportViewSearchPath stays null, which is written as xsi:nil.
                    if (qresults.getValue(0) != null)
                    {
                        reportViewSearchPath = qresults.getSearchPath();
                        CMBaseClassArray value = (CMBaseClassArray)qresults.getValue(0);
                        if (value.getSize() > 0)
                        {
                            CMObjectReference ref = value.getReference(0);
                            if(ref != null)
                                reportSearchPath = ref.getSearchPath();
                        }
                    }
                    else
                        reportSearchPath = qresults.getSearchPath();

                    if (qresults.getValue(1) != null)
                    {
                        // The grandparent's contacts are used only when the parent returned none
                        // at all; an empty but non-null array from the parent still blocks them.
                        if (contacts == null)
                        {
                            contacts = (CMBaseClassArray) qresults.getValue(1);
                            if (contacts != null)
                            {
                                for (int i = 0; i < contacts.getSize(); i++)
                                    sContXML += getContacts(contacts.getXMLItemContent(i, CMProperty.CONTACT, 0));
                            }
                        }
                    }

                    if (qresults.getValue(2) != null)
                        defaultDescription = qresults.getValue(2).toString();
                }
            }
            finally
            {
                if (qresults != null)
                {
                    qresults.release();
                }
            }

            // get owner attributes
            String owner = "";
            // The owner's user name is read from the object found by the owner id of the output.
            int ownerObjectId = store.getOwnerObjectID(objectId_);
            String ownerSearchPath = store.getObjectSearchPath(ownerObjectId);
            CMStorePath ownerPath = new CMStoreXPath(null, ownerSearchPath, false);
            CMProperty[] ownerProps = new CMProperty[] { CMProperty.USERNAME };

            try
            {
                qresults = store.executeQuery(ownerPath, ownerProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

                if (qresults != null && qresults.next())
                {
                    if (qresults.getValue(0) != null)
                        owner = qresults.getValue(0).toString();
                }
            }
            finally
            {
                if (qresults != null)
                {
                    qresults.release();
                }
            }
            // An owner outside an external namespace is recorded as "Norbevia".
            String camid = CMCAMIDHelper.CAMIDFromSearchPath(ownerSearchPath);
            String ownerNamespace;
            if (CMCAMIDHelper.CAMIDIsExternal(camid))
            {
                ownerNamespace = CMCAMIDHelper.getNamespaceIDFromCAMID(camid);
            }
            else
            {
                ownerNamespace = "Norbevia";
            }

            if(CMIndicationGlobals.bTempDebugLogEnabled)
                CMIndications.CMTempDebugTrace("Writing Output Descriptor.");
            // The descriptor is built as text with CRLF line endings; free-text values pass
            // through XMLUtils.escape(), while parameter and contact fragments are inserted as
            // ready-made XML.
            StringBuffer outputData = new StringBuffer(5000);

            outputData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
            outputData.append("<outputDescriptor\r\n");
            outputData.append("\t\txmlns=\"http://developer.norbevia.com/schema/OutputDescriptor/1.0\"\r\n");
            outputData.append("\t\txmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\r\n");
            outputData.append("\t\txmlns:xs=\"http://www.w3.org/2001/XMLSchema\"\r\n");
            outputData.append("\t\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
            outputData.append("\t\t>\r\n");
            outputData.append("\t<tenantID>" + reportVersionTenantID + "</tenantID>\r\n");
            outputData.append("\t<asOfTime>" + asOfTime + "</asOfTime>\r\n");
            outputData.append("\t<burstKey>" + XMLUtils.escape(burstKey_) + "</burstKey>\r\n");
            // An empty contact or parameter list is written as a self-closing element.
            if (sContXML.length() == 0)
                outputData.append("\t<contact/>\r\n");
            else
                outputData.append("\t<contact>\r\n" + sContXML + "\t</contact>\r\n");
            outputData.append("\t<defaultDescription>" + XMLUtils.escape(defaultDescription) + "</defaultDescription>\r\n");
            outputData.append("\t<defaultName>" + XMLUtils.escape(defaultName) + "</defaultName>\r\n");
            outputData.append("\t<fileName>" + fileName + "</fileName>\r\n");
            outputData.append("\t<locale>" + locale + "</locale>\r\n");
            outputData.append("\t<owner>" + XMLUtils.escape(owner) + "</owner>\r\n");
            outputData.append("\t<ownerNamespace>" + XMLUtils.escape(ownerNamespace) + "</ownerNamespace>\r\n");
            if (sParmXML.length() == 0)
                outputData.append("\t<parameterValues/>\r\n");
            else
                outputData.append("\t<parameterValues>\r\n" + sParmXML + "\t</parameterValues>\r\n");
            outputData.append("\t<reportSearchPath>" + XMLUtils.escape(reportSearchPath) + "</reportSearchPath>\r\n");
            if (reportViewSearchPath == null)
                outputData.append("\t<reportViewSearchPath xsi:nil=\"true\"/>\r\n");
            else
                outputData.append("\t<reportViewSearchPath>" + XMLUtils.escape(reportViewSearchPath) + "</reportViewSearchPath>\r\n");

            outputData.append("</outputDescriptor>\r\n");

            File descriptorFile = new File(descriptorFileName_);
            outputStream = new FileOutputStream(descriptorFile);
            // Bytes are encoded as UTF-8 to match the XML declaration written at the top.
            outputStream.write(outputData.toString().getBytes("UTF-8"));
        }
        catch (CMException e)
        {
            // Store errors raised while gathering descriptor data are reported as descriptor
            // failures, naming the descriptor file.
            throw new CMException(e, "cmFailedOutputDescriptor", new CMException.Parm[] { new CMException.Parm("Filename", descriptorFileName_),
                    new CMException.Parm("Path", searchPath_)});
        }
        catch (IOException e)
        {
            throw new CMException(e, "cmFailedOutputDescriptor", new CMException.Parm[] { new CMException.Parm("Filename", descriptorFileName_),
                    new CMException.Parm("Path", searchPath_)});
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }
    }

    /**
     * Runs only when a script is configured; the script receives the output file path and then the
     * descriptor path as its two arguments.
     */
    private void runShellScript() throws CMException
    {
        if (script_ != null && script_.length() > 0)
        {
            if(CMIndicationGlobals.bTempDebugLogEnabled)
                CMIndications.CMTempDebugTrace("Running Output Script.");

            final String[] cmdArray = {script_, outputFileName_, descriptorFileName_};

            try
            {
                // use ProcessBuilder so we can redirect stderr to stdout
                // light weight thread to flush stdout stream
                ProcessBuilder pb = new ProcessBuilder(cmdArray);
                // Merging stderr into stdout leaves a single pipe to drain, so the child cannot
                // block on a full error pipe.
                pb.redirectErrorStream(true);
                // The process is not waited for and its exit code is not checked; only a failure
                // to start it raises an exception.
                final Process p = pb.start();
                // This thread reads and discards all child output until end of stream so the child
                // never stalls writing to it; read errors end the thread silently.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        InputStream is = p.getInputStream();
                        byte[] buffer = new byte[8192];
                        try {
                            while (0 <= is.read(buffer));
                        } catch (IOException e) { }
                    }
                };
                t.start();
            }
            catch (IOException e)
            {
                throw new CMException(e, "cmFailedOutputScript", new CMException.Parm[] { new CMException.Parm("Scriptname",
                        script_), new CMException.Parm("Path", searchPath_)});
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison; the separator added
     * to the prefix stops "/out2" from counting as inside "/out", while "/out/east" does count.
     */
    private static boolean isWithinDirectory(String base, String path) throws IOException
    {
        String basePath = new File(base).getCanonicalPath();
        String childPath = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return childPath.equals(basePath) || childPath.startsWith(prefix);
    }

    /**
     * Null or unlisted formats return false, which makes write() produce no files.
     */
    private boolean supportedFormat(String format)
    {
        return format != null
                && (format.equals(FORMAT_PDF) || format.equals(FORMAT_CSV) || format.equals(FORMAT_XLWA) || format.equals(FORMAT_XML)
                        || format.equals(FORMAT_HTML) || format.equals(FORMAT_XHMTL) || format.equals(FORMAT_SPREADSHEETML) 
                        || format.equals(FORMAT_SPREADSHEETMLDATA) || format.equals(FORMAT_SPREADSHHETMLOFFICECONNECTIONENABLED));
    }

    /**
     * Adds the dot only when an extension exists; for example "PDF" gives ".pdf", while an unknown
     * format gives "".
     */
    private static String getOutputExtensionWithDot(String format)
    {
        String extention = ReportOutputFile.getOutputExtension(format);
        if (extention.length() > 0)
        {
            extention = "." + extention;
        }
        return extention;
    }

    /**
     * Several formats share an extension: XLWA and XHTML both give "mht", and the three
     * spreadsheet formats all give "xlsx".
     */
    public static String getOutputExtension(String format)
    {
        if (format != null)
        {
            if (format.equals(FORMAT_PDF))
                return "pdf";

            if (format.equals(FORMAT_XML))
                return "xml";

            if (format.equals(FORMAT_CSV))
                return "csv";

            if (format.equals(FORMAT_XLWA))
                return "mht";

            if (format.equals(FORMAT_HTML))
                return "htm";

            if (format.equals(FORMAT_XHMTL))
                return "mht";

            if (format.equals(FORMAT_SPREADSHEETML) || format.equals(FORMAT_SPREADSHEETMLDATA) || format.equals(FORMAT_SPREADSHHETMLOFFICECONNECTIONENABLED))
                return "xlsx";
        }
        return "";
    }
    
    /**
     * Returns null when the fragment has no content; otherwise it returns the whole wrapper
     * element with its type attributes trimmed, serialized with a two-tab indent.
     */
    private String getParameters(String sParameters) throws CMException
    {
        XMLElement rootElem = getRootElement(sParameters);
        if (rootElem == null) return null;
        rootElem = removeXsiType(rootElem);

        return rootElem.makeXML("\t\t", true, false);
    }
    /**
     * Same as getParameters() but also strips xml:space attributes at every level.
     */
    private String getContacts(String sContacts) throws CMException
    {
        XMLElement rootElem = getRootElement(sContacts);
        if (rootElem == null) return null;
        rootElem = removeXsiType(rootElem);
        rootElem = removeXmlSpace(rootElem);

        return rootElem.makeXML("\t\t", true, false);
    }
    /**
     * The fragment is wrapped in an item element that declares the namespace prefixes it may use,
     * so prefixed names parse; the wrapper itself is returned, and null is returned when it has no
     * children.
     */
    private XMLElement getRootElement(String xmlContent) throws CMException {
        XMLDocParser parser = new XMLDocParser();
        XMLDoc doc = null;
        try {
            doc = parser.readXML("<item xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + xmlContent + "</item>\r\n" );
        }
        catch (Exception e){
            // Any parser failure, checked or unchecked, is reported as a parse error.
            throw new CMException(e, "cmErrParse");
        }
        if (doc == null) return null;
        XMLElement rootElem = doc.getRootXMLElement();

        if (rootElem == null || rootElem.hasChildren() == false) return null;
        return rootElem;

    }

    /**
     * A linear search over the five names; a null type never matches, so it returns false.
     */
    private boolean isComplexType(String sTypeIn) {
        for (int i = 0; i < complexType.length; i++) {
            String sType = complexType[i];
            if (sType.equals(sTypeIn)) return true;
        }

        return false;
    }
    /**
     * Changes the element and all its descendants in place and returns the same element: listed
     * complex types keep their type name without its namespace, and all others lose xsi:type.
     */
    private XMLElement removeXsiType(XMLElement elem) {
        String sXsiType = elem.xsiType_;
        if (isComplexType(sXsiType)) {
            elem.xsiTypeNs_ = null;
        }
        else {
            elem.xsiType_ = null;
        }
        if (elem.hasChildren()) {
            List<XMLElement> list = elem.getChildren();
            for (int i = 0; i < list.size(); i++ ) {
                XMLElement child = list.get(i);
                if (elem.hasChildren()) {
                    removeXsiType(child);
                }
            }
        }
        return elem;

    }
    /**
     * Removes any xml:space attribute from the element and every descendant, changing the tree in
     * place.
     */
    private XMLElement removeXmlSpace(XMLElement elem) {
        if (elem.attributes_ != null) {
            int idx = elem.attributes_.getIndex("xml:space");
            if (idx > -1) elem.attributes_.removeAttribute(idx);
        }
        if (elem.hasChildren()) {
            List<XMLElement> list = elem.getChildren();
            for (int i = 0; i < list.size(); i++ ) {
                XMLElement child = list.get(i);
                if (elem.hasChildren()) {
                    removeXmlSpace(child);
                }
            }
        }
        return elem;
    }
    
}
