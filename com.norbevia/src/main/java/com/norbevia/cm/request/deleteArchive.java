/*
 * Handles a request that deletes deployment archive files. prepareRequest reads the archive name
 * and records it as a parameter, and doAction deletes either every .zip file in the deployment
 * folder or the one named archive, then writes a count element. setResponseHeader, setNamespace
 * and setResponseTrailer write the deleteArchiveResponse element around that count.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

import java.io.File;
import java.io.IOException;

public class deleteArchive extends Deployment
{
    private String archiveName_;

    public deleteArchive(CMStore rStoreRef_)
    {
        super(rStoreRef_);
    }

    public void prepareRequest(IConfiguration c, Request rq) throws CMException
    {
        if (!parseForFirstDataElement())
        {
            return;
        }
        // Parsing here lets doAction reuse the name when it is handed the same element.
        getParams(didGetParmUsingXMLEl_);
        setDeploymentIPF(false);
        CMExecutionContext.get().addLevel3Parm(new CMException.Parm("Options", archiveName_));
    }

    public void getParams(XMLElement request) throws CMException
    {
        // When doAction receives the element prepareRequest already parsed, parsing is skipped;
        // clearing the marker makes any later call parse again.
        if (didGetParmUsingXMLEl_ == request && archiveName_ != null) 
        {
            didGetParmUsingXMLEl_ = null;
            return;
        }

        archiveName_ = request.getChildNonNullValueWithName("archive");
    }

    public void lockArchive(String archive) throws CMException
    {
    }


    public void validate(IConfiguration c, Request rq)  throws CMException
    {
    }

    /**
     * Any exception in the try block, including cmArchiveNotExist, reaches the caller wrapped as
     * cmArchiveDeleteFailed.
     */
    public boolean doAction(XMLElement request, String tabPrefix) throws CMException
    {
        int count = 0;
        // Get the delete archive parameters.
        getParams(request);

        try 
        {
            File deploymentFolder = getDeploymentFolder();

            // The name "*" means every file ending in .zip; names of other files are ignored.
            if (archiveName_.equals("*"))
            {
                // remove all .zip archives from the deployment archive folder
                File [] files = deploymentFolder.listFiles();
                // check for any entries in the folder and delete each .zip file.
                for (int i = 0; i < files.length; i++) 
                {
                    // A file whose delete() returns false is skipped silently and not counted.
                    if (files[i].getName().endsWith(".zip") && files[i].delete())
                        count += 1; 
                }
            }
            else
            {               
                // Get the archive specified for deletion
                File exportfile = new File(deploymentFolder, archiveName_ + ".zip");
                // validate archive lies within the deployment folder and exists
                if (!isWithinFolder(deploymentFolder, exportfile) || !exportfile.exists())
                        throw new CMException("cmArchiveNotExist",new CMException.Parm("Archive",archiveName_));
                
                // Remove the exportfile
                if (exportfile.delete())
                    count++;
            }
        }
        catch (Exception ex)
        {
            // Didn't work - throw the appropriate exception
            throw new CMException(ex, "cmArchiveDeleteFailed", new CMException.Parm[] {new CMException.Parm("Archive", archiveName_)} );
        }

        // Write the response
        emit(tabPrefix);
        // The count is how many files were removed, so 0 is possible when the deletes failed.
        emitElement("count", "xsd", "integer", Integer.toString(count));

        return true;
    }

    /**
     * Canonical paths resolve ".." steps, so a name such as "../x" that leaves the folder fails
     * the prefix test.
     */
    private static boolean isWithinFolder(File folder, File file) throws IOException
    {
        String base = folder.getCanonicalPath();
        // Adding the separator stops a folder "/d/dep" from matching a file "/d/dep2/a.zip".
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    protected void setNamespace()
    {
        // Bi-Bus namespace
        out.print(" xmlns:");
        out.print("cm");
        out.print("=\"");
        out.print(getBiBusNamespace());

        // The second prefix is declared only when that namespace is set; the quote written first
        // closes the first URI.
        if (getCMS_V1Namespace() != null)
        {
            out.print("\"");
            out.print(" xmlns:");
            out.print("cm1");
            out.print("=\"");
            out.print(getCMS_V1Namespace());
        }

        // Closes the last URI and the start tag opened by setResponseHeader.
        out.print("\">\r\n");
    }

    /**
     * The start tag is left open, without a closing ">".
     */
    protected void setResponseHeader()
    {
       out.print("\t<");
       out.print(getCMPrefixString());
       out.print(":");
       out.print("deleteArchiveResponse");
    }

    protected void setResponseTrailer()
    {
       // Emit the SOAP body (end)
       out.print("\t</");
       out.print(getCMPrefixString());
       out.print(":");
       out.print("deleteArchiveResponse");
       out.print(">");
    }    
}
// End of class deleteArchive
