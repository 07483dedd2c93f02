package com.norbevia.cm.plugin.Interface;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for the data set encryption plug-in.
 *
 */
public interface CMDataSetPlugin {
/**
 * Encrypts a data set before it is stored to file system
 * @param inputStream - InputStream of the data set
 * @param outputStream - OutputStream to the file system
 * @exception Exception
 * 
 */
	public void encrypt(InputStream inputStream, OutputStream outputStream) throws Exception;

/**
 * Decrypts a data set stored in the file system
 * @param inputStream - InputStream from the file system
 * @param outputStream - OutputStream of decrypted data set
 * @exception Exception
 * 
 */
	public void decrypt(InputStream inputStream, OutputStream outputStream) throws Exception;
}
