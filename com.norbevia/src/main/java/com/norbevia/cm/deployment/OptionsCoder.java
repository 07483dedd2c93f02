/*
 * Shared helpers for the options encoder and decoder: name and type sets that choose how each
 * option is coded, conversion of crypto and value failures into CMException, and a walk that feeds
 * selected XML elements through a string coder. Subclasses build an iterator with
 * createOptionValueIterator and pass it, together with a coder, to encodeXml, which writes the
 * results back into the elements in place.
 */
package com.norbevia.cm.deployment;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cmutils.collections.FilterIterator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

public abstract class OptionsCoder {
	/**
	 * Options with these names hold a password value. They are encrypted or decrypted as a whole
	 * rather than searched for paths or ids.
	 */
	protected static final HashSet<String> OPTIONS_WITH_CREDENTIALS = new HashSet<String>(Arrays.asList("archiveEncryptPassword", "userPassword", "ownerPassword"));
    protected static final HashSet<String> OPTIONS_WITH_OBJREFS = new HashSet<String>(Arrays.asList("genericOptionObjectRef", "genericOptionObjectRefArray"));
    protected static final String[] TYPES_WITH_PATH = new String[] { "searchPathSingleObject", "searchPathMultipleObject" };
    protected static final String[] TYPES_WITH_GUID = new String[] { "guid" };
    
	/**
	 * Always throws. Every coding failure is reported as invalid content of the "options"
	 * property, and the cause is kept.
	 */
	protected static void throwBadValue(Exception cause) throws CMException {
		throw new CMException(cause, "cmPropInvalidContent", new CMException.Parm[] { new CMException.Parm("Property", "options") });
	}
	
	protected static boolean canContainCredentials(final String optionName) {
		return OPTIONS_WITH_CREDENTIALS.contains(optionName);
	}
	
	protected static EncryptingSession createEncryptingSession() throws CMException {
		try {
			return CMServlet.CAMFactory_.createEncryptingSession();
		} catch (CAMCryptoException e) {
			throw new CMException(e, "cmCryptoInitFailed");
		}
	}
	
	protected static Iterator<XMLElement> createOptionValueIterator(XMLElement el, String... types) {
        Iterator<XMLElement> it = el.treeIterator();
        // Walks the whole subtree of el and yields only the elements that matchesTypes accepts.
        return new FilterIterator(it, (element) -> matchesTypes((XMLElement) element, types));
    }
	
	protected static boolean encodeXml(Iterator<XMLElement> it, Function<String, String> coder) {
        boolean updated = false;
        while (it.hasNext()) {
            final XMLElement el = it.next();
            final String newValue = coder.apply(el.value_); 
            // Change is detected by reference, not by equals. A coder signals "no change" by
            // returning the very instance it received; any other returned string, even an equal
            // one, is written back and counted as an update.
            if (newValue != el.value_) {
                el.value_ = newValue;
                updated = true;
            }
        }
        return updated;
    }

	protected static boolean matchesTypes(XMLElement el, String...types) {
	    // Elements with a null or empty value never match, so coders fed through
	    // createOptionValueIterator never receive an empty string.
	    if (StringUtils.isEmpty(el.value_)) {
	    	return false;
	    }
        for (String type : types) {
            if (type.equals(el.xsiType_)) {
                return true;
            }
        }
        return false;
    }
}
