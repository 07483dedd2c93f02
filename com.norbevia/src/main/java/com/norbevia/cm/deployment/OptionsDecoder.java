/*
 * Turns options from deployment form back to store form, working in place on an XML element whose
 * children are the options. Each option takes one of three branches, chosen by its name or type.
 * Credential values are encrypted. Guid elements of object reference options go through the store
 * id decoder. Search path elements of all other options have their storeID arguments rewritten by
 * a PathEncoder that wraps that same decoder.
 */
package com.norbevia.cm.deployment;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

import java.util.Map;
import java.util.function.Function;

public class OptionsDecoder extends OptionsCoder {
	
	private Function<String, String> pathDecoder;
    private CredentialsEncrypter encrypter;
    private Function<String, String> storeIdDecoder;
   
    OptionsDecoder(Function<String, String> storeIdDecoder, CredentialsEncrypter encrypter) {
    	this.pathDecoder = new PathEncoder(storeIdDecoder);
    	this.encrypter = encrypter;
    	this.storeIdDecoder = storeIdDecoder;
    }
    
    /**
     * Translates the deployment format of the options back to the store format,
     * encrypting credentials and resolving store identifiers.
     * @param elValue
     * @param storeIDSubstitutes
     * @throws CMException 
     */  
    public static void decode(XMLElement elValue, Map<String, String> storeIDSubstitutes) throws CMException {
    	// The store comes from the current execution context and the substitutes map from the
    	// caller. createEncryptingSession is called once per decode.
    	final CMStore store = CMExecutionContext.get().getStore();
    	final Function<String, String> storeIdDecoder = new StoreIdDecoder(store, storeIDSubstitutes);
    	final CredentialsEncrypter encrypter = new CredentialsEncrypter(createEncryptingSession());
    	new OptionsDecoder(storeIdDecoder, encrypter).decodeValue(elValue);
    }
    
    protected void decodeValue(XMLElement optionsValue) throws CMException {
    	
    	for (XMLElement option : optionsValue.getChildren()) { 
    		// A missing name gives null, which matches no credential name, so such an option falls
    		// through to the type checks.
    		String name = option.getOptionalChildValueWithName("name");
    		if (canContainCredentials(name)) {
                XMLElement value = option.getChildWithName("value");
                try {
                    // The encrypted text replaces the value element's text directly. A crypto
                    // failure becomes an invalid options error.
                    value.value_ = encrypter.encrypt(value.value_);
                } catch (CAMCryptoException e) {
                    throwBadValue(e);
                }
            } else if (OPTIONS_WITH_OBJREFS.contains(option.xsiType_)) {
                encodeXml(createOptionValueIterator(option, TYPES_WITH_GUID), storeIdDecoder);
            } else {
                // Unlike the encoder, this branch does not first check the text for "storeID";
                // every path-typed element is passed to the path decoder.
                encodeXml(createOptionValueIterator(option, TYPES_WITH_PATH), pathDecoder);
            }
        }
    }
    
}
