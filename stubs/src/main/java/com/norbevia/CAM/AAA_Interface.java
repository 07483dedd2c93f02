/*
 * Stand-in for the sign-in (CAM) library's access manager interface: authentication, policies,
 * access checks and directory searches. The implementation the server loads by default is
 * com.norbevia.CAM.AAA.
 */
package com.norbevia.CAM;

public interface AAA_Interface
{
	int Initialize(String initializeDocument, String configuration, String additionalInfo) throws AAAException;

	int Reconfigure(String configuration, String additionalInfo) throws AAAException;

	int Terminate(String terminateDocument, String additionalInfo) throws AAAException;

	boolean Succeeded(int rc);

	boolean Failed(int rc);

	/**
	 * Logs on, validates or logs off as the given biBusHeader asks; returns the passport document.
	 */
	String Authenticate(String header) throws AAAException;

	int CheckAccess(String passport, byte[] policy, String resource, String permission, String additionalInfo)
			throws AAAException;

	int BulkCheckAccess(String passport, AAA_AznRequest_t[] requests, String additionalInfo) throws AAAException;

	byte[] CreatePolicy(String policyXML, String additionalInfo) throws AAAException;

	byte[] UpdatePolicy(byte[] policy, String policyXML, String additionalInfo) throws AAAException;

	byte[] DuplicatePolicy(byte[] policy, String additionalInfo) throws AAAException;

	int DeletePolicy(byte[] policy, String additionalInfo) throws AAAException;

	String DescribePolicy(String passport, byte[] policy, String properties, String additionalInfo) throws AAAException;

	String GetNamespaceList(String passport, String additionalInfo) throws AAAException;

	String Search(String passport, String query) throws AAAException;
}
