package com.norbevia.cm.repositoryPluginFramework;

import java.net.URLEncoder;

/**
 * Builds view output URLs for repository documents and holds the values
 * they are built from.
 */
public class RepositoryServiceHelper implements IRepositoryServiceHelper
{
  private String gateway;
  private String documentID;
  private String dataSourceName;
  private String reportID;
  /**
   * outputFormat and camPassportCookie are only stored and returned; URL building does not read
   * them.
   */
  private String outputFormat;
  private String camPassportCookie;
  
  private static final String SCRIPT = "<script";

   /**
    * The report segment is optional, but the data source and document ids must not be null, since
    * URLEncoder.encode rejects null. E.g. document d 1, no report and data source s/x give
    * /repository/sid/s%2Fx/oid/d+1/content.
    */
   public String createRelativeViewOutputURL(String documentID, String reportID,
      String dataSourceID)
     throws Exception
   {
     StringBuffer buffer = new StringBuffer();
     buffer.append("/repository/sid/");
     buffer.append(encode(dataSourceID));
     if (reportID != null)
     {
       buffer.append("/rid/");
       buffer.append(encode(reportID));
     }
     buffer.append("/oid/");
     buffer.append(encode(documentID));    
     buffer.append("/content");
   
     return buffer.toString();
   }
   
   public String createRelativeViewOutputURL(String documentId, String dataSourceName)
      throws Exception
    {
      // Passes null as reportID, so the URL has no "/rid/" segment.
      return createRelativeViewOutputURL(documentId, null, dataSourceName);
    }
    
   /**
    * Form encoding turns a space into + and a slash into %2F; the declared exception covers an
    * unsupported charset name.
    */
   private String encode(String parameter)
   throws Exception 
   {
     return URLEncoder.encode(parameter, "UTF-8");
   }
   
   public String createViewOutputURL()
     throws Exception
   {
     String gateway = getGateway();
     String documentID = getDocumentID();
     String dataSourceID = getDataSourceID();
     String reportID = getReportID();
    
     StringBuffer buffer = new StringBuffer();
     
     if(gateway != null && gateway.endsWith("/"))
       { 
         gateway = gateway.substring(0, gateway.length() -1);
       }
     
     if( gateway != null )
       {  
         buffer.append(gateway);
       }
     
        String relativeViewOutputUrl = createRelativeViewOutputURL(documentID, reportID, dataSourceID);
        buffer.append(relativeViewOutputUrl);
 
        return buffer.toString();
   }

  public String getReportID()
  {
    return this.reportID;
  }

  /* @codeCoverageExclude */
  public void setDocumentID(String documentID)
  {
    this.documentID = documentID;
  }

  /* @codeCoverageExclude */
  public void setReportID(String reportID)
  {
    this.reportID = reportID;
  }
  
  public void setCamPassportCookie(String camPassportCookie )
  {
    this.camPassportCookie = camPassportCookie;
  }
  

  
  
  public void setDataSourceName(String dataSourceName)
  {
    // The value is stored with every <script removed and is read back through getDataSourceID.
    this.dataSourceName = removeJavascript(dataSourceName);
  }
  
  
  private String removeJavascript(String s)
  {
    String text = s;
    if (text == null)
    {
      return null;
    }
    
    int index = text.indexOf(SCRIPT);
      
    // repeat until no script tag opening is left, removals may form new ones
    while (index > -1)
    {
      // E.g. <scr<scriptipt loses its inner tag on the first pass and leaves <script, which the
      // second pass removes; the pattern has no regex metacharacters, so replaceAll matches it
      // literally.
      text = text.replaceAll(SCRIPT, ""); //$NON-NLS-1$
      index = text.indexOf(SCRIPT);
    }

    return text;
  }
  

  /* @codeCoverageExclude */ 
  public void setGateway(String gateway)
  {
    this.gateway = gateway;    
  }
  
  /* @codeCoverageExclude */
  public void setOutputFormat(String outputFormat)
  {
   this.outputFormat = outputFormat;
  }
  
  public String getCamPassportCookie()
  {
    return this.camPassportCookie;
  }
  
  /* @codeCoverageExclude */
  public String getDataSourceID()
  {
    return this.dataSourceName;
  }

  /* @codeCoverageExclude */
  public String getDocumentID()
  {
    return this.documentID;
  }

  /* @codeCoverageExclude */
  public String getGateway()
  {
    return this.gateway;
  }
  
  /* @codeCoverageExclude */
  public String getOutputFormat()
  {
    return this.outputFormat;
  }

}
