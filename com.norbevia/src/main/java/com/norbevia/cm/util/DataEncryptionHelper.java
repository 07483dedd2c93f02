/*
 * Adapts an EncryptingSession to the IDataEncryptionHelper interface, forwarding encrypt and
 * decrypt calls unchanged and letting their exceptions propagate.
 */
package com.norbevia.cm.util;

import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cmutils.properties.IDataEncryptionHelper;

public class DataEncryptionHelper implements IDataEncryptionHelper{

	private EncryptingSession es;
	
	public DataEncryptionHelper(EncryptingSession es) {
		this.es = es;
	}
	
	@Override
	public byte[] decryptData(byte[] encryptedData) throws Exception {
		return es.decryptData(encryptedData);
	}

	@Override
	public byte[] encryptData(byte[] decryptedData) throws Exception {
		return es.encryptData(decryptedData);
	}

}
