/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.properties): the cipher that
 * Credentials uses for stored credentials.
 */
package com.norbevia.cmutils.properties;

public interface IDataEncryptionHelper
{
	byte[] encryptData(byte[] decryptedData) throws Exception;

	byte[] decryptData(byte[] encryptedData) throws Exception;
}
