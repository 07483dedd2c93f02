/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): the keys of this
 * installation. Each is kept in a JCEKS key store whose path is a configuration parameter
 * (encryptKeyFile, signKeyFile, and the folder CSKPath holding csk.jceks), resolved from the
 * install's bin folder, and generated on first use.
 */
package com.norbevia.accman.jcam.crypto;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class CryptoKeys {

	static final String ENCRYPT = "encryptKeyFile";
	static final String SIGN = "signKeyFile";
	static final String CSK = "CSKPath";

	private static final String ALIAS = "key";
	private static final char[] STORE_PASSWORD = "cm-crypto-keys".toCharArray();
	private static final Map<String, SecretKey> keys = new HashMap<String, SecretKey>();

	private CryptoKeys() {
	}

	static SecretKey encryptionKey() throws CAMCryptoException {
		return get(ENCRYPT);
	}

	static SecretKey signingKey() throws CAMCryptoException {
		return get(SIGN);
	}

	static SecretKey commonSymmetricKey() throws CAMCryptoException {
		return get(CSK);
	}

	/**
	 * Loads the key named by that parameter, generating and storing it when its store is missing.
	 * The path is looked up before taking the lock, as reading the configuration may need a key.
	 */
	static SecretKey get(String parameter) throws CAMCryptoException {
		File store = storeFile(parameter);
		String path = store.getAbsolutePath();
		synchronized (keys) {
			SecretKey key = keys.get(path);
			if (key == null) {
				key = store.exists() ? load(store) : generate(store, parameter);
				keys.put(path, key);
			}
			return key;
		}
	}

	static void forget() {
		synchronized (keys) {
			keys.clear();
		}
	}

	private static File storeFile(String parameter) {
		String value = null;
		ICCLConfiguration config = CCLConfigurationFactory.getInstance();
		try {
			value = config.getValue(parameter, false);
		} catch (CCLConfigurationException e) {
			// no configuration file yet: the default place
		}
		if (value == null || value.trim().length() == 0) {
			if (ENCRYPT.equals(parameter)) {
				value = "../configuration/encryptkey.jceks";
			} else if (SIGN.equals(parameter)) {
				value = "../configuration/signkey.jceks";
			} else {
				value = "../configuration/csk";
			}
		}
		File file = new File(config.resolveEffectivePath(value.trim()));
		return CSK.equals(parameter) ? new File(file, "csk.jceks") : file;
	}

	private static SecretKey load(File store) throws CAMCryptoException {
		try {
			KeyStore keyStore = KeyStore.getInstance("JCEKS");
			InputStream in = new FileInputStream(store);
			try {
				keyStore.load(in, STORE_PASSWORD);
			} finally {
				in.close();
			}
			SecretKey key = (SecretKey) keyStore.getKey(ALIAS, STORE_PASSWORD);
			if (key == null) {
				throw new CAMCryptoException("The key store " + store + " holds no key");
			}
			return key;
		} catch (IOException e) {
			throw new CAMCryptoException("The key store " + store + " cannot be read", e);
		} catch (GeneralSecurityException e) {
			throw new CAMCryptoException("The key store " + store + " cannot be read", e);
		}
	}

	private static SecretKey generate(File store, String parameter) throws CAMCryptoException {
		try {
			KeyGenerator generator = KeyGenerator.getInstance(SIGN.equals(parameter) ? "HmacSHA256" : "AES");
			generator.init(256);
			SecretKey key = generator.generateKey();
			KeyStore keyStore = KeyStore.getInstance("JCEKS");
			keyStore.load(null, STORE_PASSWORD);
			keyStore.setEntry(ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(STORE_PASSWORD));
			File folder = store.getParentFile();
			if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
				throw new CAMCryptoException("The folder " + folder + " cannot be created");
			}
			OutputStream out = new FileOutputStream(store);
			try {
				keyStore.store(out, STORE_PASSWORD);
			} finally {
				out.close();
			}
			return key;
		} catch (IOException e) {
			throw new CAMCryptoException("The key store " + store + " cannot be written", e);
		} catch (GeneralSecurityException e) {
			throw new CAMCryptoException("A key for " + store + " cannot be generated", e);
		}
	}
}
