package com.norbevia.cm.repositoryPluginAPI;

/**
 * This interface defines the names of queries that the client can ask the repository to perform.
 */
public interface QueryNames {
    /**
     * Queries for the outputs of a report version.
     */
    public final static String GET_VERSION_OUTPUTS = "getVersionOutputs"; 

    /**
     * This query will return the content of an output.
     */
    public final static String GET_OUTPUT_CONTENT = "getOutputContent";
    
    /**
     * This query returns the content of an object.
     */
    public final static String GET_OBJECT_CONTENT = "getObjectContent";    
    
    /**
     * This query returns the content of an output file.
     */
    public final static String GET_OUTPUT_FILE_CONTENT = "getOutputFileContent";
    
    /**
     * This query returns the list of output files.
     */
    public final static String GET_OUTPUT_FILE_LIST = "getOutputFileList";
    
    /**
     * The modifier order differs from its neighbours, but the constant is still public, static and
     * final. Clients pass this name to queryObjects as the query name.
     */
    final static public String GET_OUTPUT_REPORT = "getOutputReport";
    
    /**
     * Retrieves the outputs of a report.
     */
    public final static String GET_REPORT_OUTPUTS = "getReportOutputs";

    /**
     * Retrieves the versions of a report created between two times.
     */
    public final static String GET_REPORT_VERSIONS_BETWEEN_TIME = "getReportVersionsBetweenTime";
    
    /**
     * Retrieves an output file report.
     */
    public final static String GET_OUTPUT_FILE_REPORT = "getOutputFileReport";
}
