package com.norbevia.cm.deployment;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.properties.CMNameValuePair;
import com.norbevia.cm.properties.CMNameValuePairArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

/**
 * Encodes credentials found in parameters.
 *
 */
public class ParametersEncoder {
    /**
     * Only parameters whose name starts with this prefix are treated as holding credentials.
     */
    private static final String CREDENTIAL_NAME_PREFIX = "credential:";
    
    private ParametersEncoder() {
    }

    /**
     * Encodes the credentials in the specified value.
     * 
     * @param propValue value to encode
     * @return true if the value was modified by encoding
     * @throws CMException
     */
    public static boolean encode(Object propValue) throws CMException {
        if (propValue == null) {
            return false;
        }
        // Encoding for export decrypts credentials so the value can be written out.
        return new EncoderImpl(new CredentialsDecrypter(createEncryptingSession())).encode((CMNameValuePairArray) propValue);
    }

    /**
     * Decodes the credentials in the specified value.
     * 
     * @param propValue value to decode
     * @throws CMException
     */
    public static void decode(Object propValue) throws CMException {
        if (propValue == null) {
            return;
        }
        CredentialsEncrypter encrypter = new CredentialsEncrypter(createEncryptingSession());
        new EncoderImpl(encrypter).encode((CMNameValuePairArray) propValue);
    }

    private static EncryptingSession createEncryptingSession() throws CMException {
        try {
            return CMServlet.CAMFactory_.createEncryptingSession();
        } catch (CAMCryptoException e) {
            throw new CMException(e, "cmCryptoInitFailed");
        }
    }

    /**
     * Worker for encoding/decoding of parameters.
     */
    static class EncoderImpl {
        private Function<String, String> encoder;

        public EncoderImpl(Function<String, String> credentialsEncoder) {
            this.encoder = credentialsEncoder;
        }
        
        /**
         * Encodes credentials found in the specified array.
         * @param valueArray array of parameter name/value pairs
         * @return true if the array was changed by encoding
         * @throws CMException
         */
        public boolean encode(CMNameValuePairArray valueArray) throws CMException {
            boolean encoded = false;
            int size = valueArray.getSize();
            for (int i = 0; i < size; i++) {
                CMNameValuePair item = valueArray.getPair(i);
                if (item.getName().startsWith(CREDENTIAL_NAME_PREFIX)) {
                    // Uses |= so every credential parameter is processed even after one has
                    // changed.
                    encoded |= encodeCredentials(item);
                }
            }
            return encoded;
        }
        
        /**
         * Encodes credentials found in the specified parameter.
         * @param item parameter value to encode
         * @return true if the parameter value was changed by encoding
         * @throws CMException
         */
        private boolean encodeCredentials(CMNameValuePair item) throws CMException {
            String value = item.getValue();
            
            if(StringUtils.isEmpty(value))
                return false;
                         
            XMLElement root = CMXMLUtils.convertXMLString2XMLElement(value);
            XMLElement use = getUseProperty(root);
            if (use != null) {
                String decrypted = encoder.apply(use.value_);
                // Reference comparison: an unchanged result must be the same instance; only then
                // is the XML left untouched.
                if (decrypted != use.value_) {
                    use.value_ = decrypted;
                    String newPropValue = root.makeXML("", false, false, false);
                    // The serialized XML is trimmed before it is stored.
                    item.setValue(newPropValue.trim());
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Returns the <code>value/item/use</code> element for the specified root,
     * or null if no such element exists or it has no value.
     */
    private static XMLElement getUseProperty(XMLElement param) {
        // Looks up the nested path value, then item, then use beneath the parameter root.
        XMLElement use = param.getChild("value", "item", "use");
        if (use == null || use.value_ == null) {
            return null;
        }
        return use;
    }
}
