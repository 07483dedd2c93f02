/*
 * Function that turns a credential XML wrapper holding an encryptedValue into the Base64 of the
 * decrypted bytes, using the given EncryptingSession. Input that is not such a wrapper is returned
 * unchanged.
 */
package com.norbevia.cm.deployment;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;

import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

public class CredentialsDecrypter implements Function<String, String>
{

    private EncryptingSession es;

    public CredentialsDecrypter(EncryptingSession es) {
        this.es = es;
    }

    public String decrypt( String value ) throws CMException, CAMCryptoException {
        // Null or empty input is returned as is. Any other text must parse as XML, or decrypt
        // throws.
        if ( StringUtils.isEmpty(value) ) return value;
        XMLElement root = XMLDocParser.parseXml(value);

        if ( ! root.nameIs("credential") ) {
            return value;
        }

        String s = root.getOptionalChildValueWithName("encryptedValue");
        if ( s == null ) {
            return value;
        }

        byte[] encryptedData = Base64.decode( s );
        byte[] decryptedData = this.es.decryptData( encryptedData );
        // The result is the Base64 of the plaintext bytes, even when the plaintext was a
        // credentials document encrypted by CredentialsEncrypter.
        return Base64.encode(decryptedData);
    };

    /**
     * Any failure is logged and the input is returned, so a caller cannot tell a failure from a
     * pass-through.
     */
    @Override
    public String apply(String value) {
        try {
            return decrypt(value);
        }
        catch(Exception e){
            CMIndications.logException(e);
            return value;
        }

    }



}
