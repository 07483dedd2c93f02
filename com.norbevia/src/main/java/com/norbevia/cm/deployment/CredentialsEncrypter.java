/*
 * Function that encrypts a credential value with the given EncryptingSession and wraps the Base64
 * ciphertext as credential/encryptedValue XML, the form CredentialsDecrypter reads.
 */
package com.norbevia.cm.deployment;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

public class CredentialsEncrypter implements Function<String, String> {
    private EncryptingSession es;

    public CredentialsEncrypter(EncryptingSession es) {
        this.es = es;
    }

    public String encrypt(String value) throws CMException,CAMCryptoException {

        if ( value == null ) return value;
        byte[] decryptedData = null;
        // Text that does not start with '<' after trimming is taken as the Base64 of the secret
        // and is decoded before encryption.
        if ( ! value.trim().startsWith("<") ) {
            decryptedData = Base64.decode(value);
        }
        else {

            XMLElement root = XMLDocParser.parseXml(value);
            // A credential element that already has an encryptedValue is returned unchanged, so
            // encrypting twice does not wrap the value twice.
            if ( root.nameIs("credential") ) {
                XMLElement encValue  = root.getOptionalChildWithName("encryptedValue");
                if ( encValue  != null ) {
                    return value;
                }
            }
            else if ( ! root.nameIs("credentials") ) {
                return value;
            }
            // A credentials document, or a credential without an encryptedValue, is encrypted as
            // its UTF-8 bytes.
            decryptedData = value.getBytes( StandardCharsets.UTF_8 );
        }
        byte[] encryptedData = this.es.encryptData( decryptedData );
        String encodedData = Base64.encode( encryptedData );
        return "<credential><encryptedValue>" + encodedData + "</encryptedValue></credential>";
    };

    /**
     * Exceptions are logged and the input is returned unencrypted.
     */
    @Override
    public String apply(String t) {
        try {
            return encrypt(t);
        }
        catch(Exception e){
            CMIndications.logException(e);
            return t;
        }
    }
}
