/*
 * Holds the settings used to build view output links: gateway, document, report, data source,
 * output format and a passport cookie, each with setters and getters. From these it builds
 * absolute or relative URLs. Every URL builder is declared to throw any Exception.
 */
package com.norbevia.cm.repositoryPluginFramework;

public interface IRepositoryServiceHelper {
	public String createRelativeViewOutputURL(String outputFormat, String documentID, String reportID) throws Exception;	
	public String createViewOutputURL() throws Exception;

	@Deprecated
	public String createRelativeViewOutputURL(String outputFormat, String documentID) throws Exception;

	public void setGateway(String gateway);
	public void setDocumentID(String documentID);
	public void setReportID(String reportID);
	public void setDataSourceName(String dataSourceName);
	public void setOutputFormat(String outputFormat);
	public void setCamPassportCookie(String camPassportCookie);

	public String getGateway();
	public String getDocumentID();
	public String getDataSourceID();
	public String getReportID();
	public String getOutputFormat();
	public String getCamPassportCookie();

}
