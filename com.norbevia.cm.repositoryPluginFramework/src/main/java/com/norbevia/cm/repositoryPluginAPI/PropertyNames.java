package com.norbevia.cm.repositoryPluginAPI;

/**
 * This interface defines the names of the properties of common objects that are
 * stored in a repository.
 * 
 */
public interface PropertyNames {
    /**
     * The report version as of this time 
     */
     final static String ASOFTIME         = "asOfTime";
     
    /**
     * Field to store the bursting key for a schedule    
     */
    final static String BURST_KEY         = "burstKey";
    /**
     * Field to store the recipient of a scheduled delivery
     */
    final static String BURST_RECIPIENT   = "burstRecipient"; 
    /**
     * This is the actual stream to be returned to the user
     */
    final static String CONTENT_STREAM = "contentStream";
    /**
     * The type of the data, usually the MIME type
     * of the format of the data.
     */
     final static String CONTENT_TYPE     = "contentType";
    /**
     * The time at which this object was created
     */
     final static String CREATION_TIME    = "creationTime";  
    /**
     * The data for a single row
     */
     final static String DATA = "data";
    /**
     * The length of the data to be stored.
     */
    final static String DATA_LENGTH = "dataLength";
    /**
     * The default description of this object
     */
    final static String DEFAULT_DESCRIPTION = "defaultDescription";
    /**
     * The default name can be used when displaying this object in the case
     * where there is not user-specific name.  
     */
     final static String DEFAULT_NAME     = "defaultName";
    /**
     * The object class for a document 
     */
    final public static String DOCUMENT_OBJECT_CLASS   = "documentObjectClass";
    /**
     * The object id for a document.
     */
     final static String DOCUMENT_OBJECT_ID = "documentObjectID";
    /**
     * The time at which the execution of this object would occur
     */
    final static String EXECUTION_TIME   = "executionTime";
    /**
     * The file name to be associated with this object
     */
     final static String FILE_NAME          = "fileName";
    /**
     * The format of an object.
     */
    final static String FORMAT = "format";
    /**
     * Whether the schedule has any recipients associated with it.
     */
    final static String HAS_RECIPIENTS   = "hasRecipients";
      /**
       * If the request contains header fields, they should be set as properties. Each
       * value of the property contains a string "key=value", like "Accept-Encoding=gzip".
       * These headers may have an effect on the data returned. 
       */
    public final static String HTTP_HEADERS = "headers";

    /**
     * Identifies a combination of language/country.
     */
     final static String LOCALE           = "locale";
    /**
     * The date/time of the most recent modification to this object.
     */
     final static String MODIFICATION_TIME = "modificationTime";
    /**
     * The "raw" object ID of an object.
     */
     final static String OBJECT_ID        = "objectID";
    /**
     * The root URL of this repository
     */
     final static String OUTPUT_REPOSITORY_URL = "outputRepositoryURL";
    /**
     * The owner of this object.
     */
     final static String OWNER            = "owner";
    /**
     * Represents the policies that affect what operations may or may not be
     * performed on this object and by which object(s).
     */
     final static String POLICIES         = "policies";
    /**
     * The recipients of a delivery
     */
     final static String RECIPIENTS       = "recipients";
    /**
     * The e-mail recipients of a delivery
     */
     final static String RECIPIENTS_EMAIL = "recipientsEMail";
    /**
     * The report output object id.  This is both an output of
     * the queries as well as an input.
     */
     final static String REPORT_OUTPUT_ID    = "reportOutputID";
    /**
     * Similar to REPORT_OUTPUT_ID, this represents the store ID
     * of a report output.
     */
     final static String REPORT_OUTPUT_STOREID = "reportOutputStoreID";
    /**
     * The search path of the report
     */
     final static String REPORT_SEARCHPATH = "reportSearchPath";
    /**
     * The store ID of the report definition.
     */
     final static String REPORT_STOREID    = "reportStoreID";
    /**
     * The default name of the report version
     */
     final static String REPORT_VERSION   = "reportVersionDefaultName";
    /**
     * The repository object ID for a first-class object, i.e. the ID
     * which the repository uses as the primary key of the returned object.
     */
     final static String REPOSITORY_OBJECT_ID = "repositoryObjectId";
    /**
     * The specification of an object.
     */
     final static String SPECIFICATION    = "specification";
     /**
      * The tenantID of the user
      */
      final static String USER_TENANTID = "userTenantID";
      /**
       * The tenantID of the connection
       */
      final static  String CONNECTION_TENANTID = "connectionTenantID";
      /**
       * Whether the content is compressed
       */
      final static  String COMPRESSED          = "compressed";
       /**
        * The content disposition of the data
        */
       final static String CONTENT_DISPOSITION    = "contentDisposition";
       
	  /**
	   * The constant name is spelled as shown, but the property name string it holds is spelled
	   * differently. Callers must use this exact identifier.
	   */
	  final static String IS_EXTERNAL_RESOUCE   = "isExternalResource";
	  
	  /**
	   * Like every field of this interface, this is implicitly public, static and final. Its value
	   * is the property key, so it must match what plugins read and write.
	   */
	  final static String REDIRECT_URI			 = "redirectURI";
}
