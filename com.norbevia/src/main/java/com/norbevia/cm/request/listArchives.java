package com.norbevia.cm.request;

import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class listArchives extends Deployment 
  {
    public listArchives(CMStore store)
      {
        super(store);
      }

    // prepare for a request coming in to the CM dispatcher
    public void prepareRequest(IConfiguration c, Request rq) throws CMException 
      {
        // When listArchives is called we do not have to write a deploySuccess record
        setDeploymentIPF(false);
      }

    public boolean 
    doAction(XMLElement requestElement, String tabPrefix)
    throws CMException
      {
        // ****************************************************************
        CMExecutionContext currContext = CMExecutionContext.get();
        // Security checkpoint: Check for proper capability.
        if(!(currContext.hasCapability("canUseContentStoreTool")))
          {
            throw new CMException("cmInsufficientPermissionsForRequest");
          }
        // ****************************************************************

        File deploymentFolder = null;
        String[] fileList = null;
  
        try
          {
            // If the folder cannot be found the list stays null and an empty array is returned.
            deploymentFolder = getDeploymentFolder();
            fileList = deploymentFolder.list();
          }
        catch(CMException e)
          {
            // We suppress the exception since this request must return something and the 
            // length of the list is returned which works even if it has length 0.
          }
        
        Object[] fileNames = null;
        int count = 0;
        String itemTabPrefix = tabPrefix + "\t"; 
        
        // The value is also used below for the soap rpc encoding
        String stringPropPrefix = CMPropertyTypes.XML_STRING.getNamespacePrefix();
	      String stringPropName = CMPropertyTypes.XML_STRING.getName();          
        
        if( fileList != null )
          {
            // For example, "backup.zip" is shown as "backup".
            int extSize = ".zip".length();

            ArrayList files = new ArrayList();
            
            fileNames = new String[fileList.length]; 
            for( int i = 0; i < fileList.length; i++ )
              {
                String fileName = fileList[ i ];
                
                File theFile = new File(deploymentFolder, fileName);
                // Only names ending in .zip, case-sensitive, are listed; all other entries are
                // dropped.
                if(theFile.getName().endsWith(".zip"))
                  {
                    // strip extension (for display) 
                    fileName = fileName.substring( 0, fileName.length() - extSize );
                    files.add(fileName);  // add to list for display
                  }
              }

            // Get the count since the compare against the length of the filelist above will not be
            // accurate since some extensions are not valid for display
            if(files.size() > 0)
              {
                fileNames = files.toArray();
                count = fileNames.length;
                // Sorted for display; the count comes from the filtered list, not from the folder
                // listing.
                Arrays.sort(fileNames);
              }
          }

        emit(tabPrefix);
        emitArrayElement(getArrayElementName(), stringPropPrefix, stringPropName,  count);
        if(fileNames != null)
          {
            for( int i = 0; i < count; i++ )
              {
                emit(itemTabPrefix);
                // Names are XML-encoded because file names can contain markup characters.
                emitElement("item", stringPropPrefix, stringPropName, XMLUtils.encode((String) fileNames[i]));
              }
          }
        emit(tabPrefix);
        emitEndElement(getArrayElementName());

        return(true);
      }

    protected void
    setNamespace()
      {
        out.print(" xmlns:");
        out.print("cm");
        out.print("=\"");
        out.print(getBiBusNamespace());
        if(getCMS_V1Namespace() != null)
          {
            out.print("\"");
            out.print(" xmlns:");
            out.print("cm1");
            out.print("=\"");
            out.print(getCMS_V1Namespace());
          }
        out.print("\">\r\n");
      }

    protected void
    setResponseHeader()
      {
        out.print("\t<");
        out.print(getCMPrefixString());
        out.print(":");
        out.print("listArchivesResponse");
      }

    protected void
    setResponseTrailer()
      {
        out.print("\t</");
        out.print(getCMPrefixString());
        out.print(":");
        out.print("listArchivesResponse");
        out.print(">");
      }

    protected String
    getArrayElementName()
      {
        return("archiveList");
      }

    /**
     * No archive is locked because this request only reads the folder listing.
     */
    public void lockArchive(String archive) throws CMException
    {
    }

    public void validate(IConfiguration c, Request r)
    throws CMException 
      {
      }
  }
