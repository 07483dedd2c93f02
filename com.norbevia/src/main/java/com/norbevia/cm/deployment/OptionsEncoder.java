/*
 * Turns options from store form into deployment form. Credentials are decrypted, guids of object
 * reference options are extended with their search path, and storeID arguments inside search paths
 * are rewritten the same way. Each option value is an XML string that is parsed, coded in place
 * and written back only when something changed. encode also reports whether a password other than
 * the archive encryption password was present.
 */
package com.norbevia.cm.deployment;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

public class OptionsEncoder extends OptionsCoder {
	
	private PathEncoder pathEncoder;
    private CredentialsDecrypter decrypter;
    private Function<String, String> storeIdEncoder;
	
	OptionsEncoder(Function<String, String> storeIdEncoder, CredentialsDecrypter decrypter) {
		this.storeIdEncoder = storeIdEncoder;
        this.pathEncoder = new PathEncoder(storeIdEncoder);
        this.decrypter = decrypter;
    }
	
	/**
     * Translate the path in store format to the format suitable for deployment 
     * @param propValue
     * @return true if the options contain a password other than the archive encryption password
     * @throws CMException 
     */
	public static boolean encode(Object propValue) throws CMException {
		// A null property has no options and therefore no passwords.
		if (propValue == null) {
			return false;
		}
		final CMStore store = CMExecutionContext.get().getStore();
		final Function<String, String> storeIdEncoder = new StoreIdEncoder(store);
		final CredentialsDecrypter credentials = new CredentialsDecrypter(createEncryptingSession());
	    return new OptionsEncoder(storeIdEncoder, credentials).encodeValue((CMTypedNameValuePairArray) propValue);		  		
	}
	
    protected boolean encodeValue(CMTypedNameValuePairArray options) throws CMException {
    	boolean bOptionsContainPassword = false;
    	// Options with an empty value are skipped outright.
    	for (int index = 0; index < options.getSize(); index++) {
            CMTypedNameValuePair option = options.getPair(index);
            String value = option.getValue();
            if (StringUtils.isNotEmpty(value)) {
	            if (canContainCredentials(option.getName())) {
	                decryptCredentials(option);
	                // The flag is set for any non-empty credential option other than
	                // archiveEncryptPassword, whether or not decryptCredentials actually changed
	                // it.
	                if (!option.getName().equals("archiveEncryptPassword")) {
	                bOptionsContainPassword = true;
	                }
	            } else if (OPTIONS_WITH_OBJREFS.contains(option.getTypeName())) {
	                encodeValue(option, storeIdEncoder, TYPES_WITH_GUID);
	            } else if (value.indexOf("storeID") != -1) { 
	                encodeValue(option, pathEncoder, TYPES_WITH_PATH);
	            }
            }
        }
    	return bOptionsContainPassword;
    }
    
    /**
     * Parses the option's XML string, codes the matching elements, and reserializes only when
     * encodeXml reports a change. Unchanged options therefore keep their exact original text.
     */
    private void encodeValue(CMTypedNameValuePair option, Function<String, String> coder, String...elementTypes) throws CMException {
        XMLElement root = CMXMLUtils.convertXMLString2XMLElement(option.getValue());
        if (encodeXml(createOptionValueIterator(root, elementTypes), coder)) {
            option.setValue(root.makeXML("", false, false));
        }
    }
    
    
   
    /**
     * It only modifies the option if the credentials are encrypted.
     * @param option
     * @return true if the credentials were modified (i.e. decrypted)
     * @throws CMException
     */
    private boolean decryptCredentials(CMTypedNameValuePair option) throws CMException {
        XMLElement root = CMXMLUtils.convertXMLString2XMLElement(option.getValue());
        XMLElement value = root.getChildWithName("value");
        try {
            String decrypted = decrypter.decrypt(value.value_);
            // A decrypter result that is the same instance means the value was left as it was, so
            // the option is not touched.
            if (decrypted == value.value_) {
                return false;
            }
            value.value_ = decrypted;
            // The option's new text is the serialized value element, not the whole parsed root.
            option.setValue(value.makeXML("", true, false, false));
            return true;
        } catch (CAMCryptoException e) {
            throwBadValue(e);
            return false;
        }
    }
    
   
    
}
