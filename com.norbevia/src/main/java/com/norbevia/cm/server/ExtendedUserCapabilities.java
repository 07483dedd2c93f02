/*
 * Computes which user capabilities the current user holds, stores them as a bitset of 32-bit int
 * words, and signs that set in two ways so it can be handed out as cookie and cache values. init
 * must run first, because it fills the shared index-to-name table and the bit limits that every
 * instance reads. create queries the store, the constructor turns the names into bits and signs
 * them, and the getters render those bits as names, XML or hex cookie text. The legacy forms cover
 * only bits up to 127, while the extended forms cover every bit up to maxBitIndex.
 */
package com.norbevia.cm.server;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMSOAPWriter;
import com.norbevia.cm.util.CMURLEncoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ExtendedUserCapabilities 
{
  
  /**
   * XML type used both for the array type of the userCapabilities element and for each item
   * element written inside it.
   */
  public final static CMPropertyTypes.Type BIBUS_USERCAPABILITYENUM = new CMPropertyTypes.Type(CMSOAPConstants.NS_BIBUS, "userCapabilityEnum") ;
  private static final String CAPABILITIES_QUERY = 
    "/capability/descendant::*[@objectClass='securedFunction' or @objectClass='securedFeature' or @objectClass='productCapability']" ;
  /**
   * Appended to the query unless all capabilities are wanted, so only matches on which the caller
   * holds execute permission are returned.
   */
  private static final String EXECUTE_PERMISSION = "[permission('execute')]" ;
  private static final char WORD_SEPARATOR = ';' ;
  private static final char SIGNATURE_SEPARATOR = '&' ;
  /**
   * Highest bit the legacy cookie and XML may carry; init sets maxLegacyBitIndex to the smaller of
   * this and maxBitIndex.
   */
  private static final int MAX_LEGACY_BIT = 127 ;
  
  /**
   * A bit index shifted right by 5 gives its int word, so each word holds 32 capabilities; index
   * 37 falls in word 1.
   */
  private static final int SHIFT = 5 ;
  
  /**
   * Produces both signatures; each reads the passport ID from the current execution context and
   * wraps any CAMCryptoException in a CMException with key cmUnexpectedError.
   */
  static class Signer
  {
    /**
     * Asks a trusted session for a trust token over the UTF-8 input bound to the passport ID, and
     * returns the token bytes decoded as UTF-8 text.
     */
    String createLegacySignature (String input) throws CMException { 
      try {
        GenericTrustedSession ses = CMServlet.CAMFactory_.createGenericTrustedSession() ;   
        String passportID = CMExecutionContext.get().getAccManPassportID() ;
        byte[] signature = ses.createTrustToken(input.getBytes(StandardCharsets.UTF_8), passportID) ;  
        return new String(signature, StandardCharsets.UTF_8) ;
      } catch (CAMCryptoException e) {
         throw new CMException(e, "cmUnexpectedError");
      }
    } 
    String createExtendedSignature (String input) throws CMException { 
      try {
        SigningSession ses = CMServlet.CAMFactory_.createSigningSession() ;     
        String passportID = CMExecutionContext.get().getAccManPassportID() ;
        // With no passport ID, the HMAC covers the input alone.
        if (passportID != null)
          input = passportID + input ;
        byte[] signature = ses.hmac(input.getBytes(StandardCharsets.UTF_8)) ;  
        // Base64 turns the raw HMAC bytes into plain text that can be placed in a cookie.
        byte[] base64 = Base64.getEncoder().encode(signature) ;
        return new String(base64, StandardCharsets.UTF_8) ;
      } catch (CAMCryptoException e) {
         throw new CMException(e, "cmUnexpectedError");
      }
    }
  }
  
  private static Signer signer = new Signer() ;
  
  /**
   * Filled by init so that slot i holds the capability whose bit index is i, which lets set bits
   * map back to names.
   */
  private static String[] orderedCapabilities ;
  private static int maxBitIndex ;
  private static int maxLegacyBitIndex ;
  
  private int[] capabilitiesBitSet ;
  private String legacySignature ;
  private String extendedSignature ;
  
  /**
   * Must run before any instance is built; it sizes the table to maxBitIndex + 1 and puts each
   * supported value at its bit index. With maxBitIndex 40 the legacy limit is 40, and with 200 it
   * is 127.
   */
  public static void init () 
  {
    ArrayList<String> allCaps = CMProperty.USERCAPABILITY.getSupportedEnumValues() ;
    maxBitIndex = CMProperty.USERCAPABILITY.getMaxBitIndex() ;
    maxLegacyBitIndex = Math.min(maxBitIndex, MAX_LEGACY_BIT) ;
    orderedCapabilities = new String[maxBitIndex+1] ;
    for (String capability : allCaps) {
      int bitIdx = getCapabilityIndex(capability) ;
      orderedCapabilities[bitIdx] = capability ;
    }
  }
  
  public static ExtendedUserCapabilities create (boolean isSysAdmin) 
    throws CMException 
  {
    return new ExtendedUserCapabilities(queryCapabilities(isSysAdmin)) ;   
  }
 
  protected ExtendedUserCapabilities (List<String> caps) 
    throws CMException 
  {
    // The bits are computed first because encodeBits and getLegacyCapabilities both read them; the
    // extended signature covers the hex of every word, and the legacy one covers the XML of the
    // legacy capabilities.
    capabilitiesBitSet = toBitSet(caps) ;
    extendedSignature = signer.createExtendedSignature(encodeBits(maxBitIndex)) ;
    String capabilitiesXml = writeCapabilitiesAsXML(getLegacyCapabilities()) ;
    legacySignature = signer.createLegacySignature(capabilitiesXml) ;
  }

  public List<String> getCapabilities() 
  {
    return getUserCapabilities(maxBitIndex) ;
  }

  public List<String> getLegacyCapabilities() 
  {
    return getUserCapabilities(maxLegacyBitIndex) ;
  }
  
  public boolean hasCapability (String value) {
    int idx = getCapabilityIndex(value) ;
    if (idx == -1)
      return false ;
    // Java keeps only the low five bits of an int shift distance, so 1 << idx selects bit idx mod
    // 32 inside word idx >> 5; index 37 tests bit 5 of word 1.
    return (capabilitiesBitSet[wordIndex(idx)] & (1 << idx)) != 0 ;
  }

  public String getUserCapabilityCacheValue() 
  { 
    // Rebuilds the legacy XML from the same bits with the same writer used at signing, then
    // appends the signature made over that XML in the constructor.
    return writeCapabilitiesAsXML(getLegacyCapabilities()) 
         + "<signature xsi:type=\"xsd:base64Binary\">" + legacySignature + "</signature>" ;
  }
  
  public String getLegacyCookieValue () 
  {
    // The cookie text is the hex words, a '&', then the signature, all URL-encoded.
    return CMURLEncoder.encode(encodeBits(maxLegacyBitIndex) + SIGNATURE_SEPARATOR + legacySignature) ;
  }

  public String getCookieValue () 
  {
    return CMURLEncoder.encode(encodeBits(maxBitIndex) + SIGNATURE_SEPARATOR + extendedSignature) ;
  }
    
  private static int getCapabilityIndex (String capability) 
  {
    return CMProperty.USERCAPABILITY.getEnumValueBitIndex(capability) ;
  }
  
  private static int wordIndex (int bit) 
  {
    return (bit >> SHIFT) ;
  }
      
  private String encodeBits (int maxBit) 
  {
    StringBuilder buf = new StringBuilder() ;
    // Writes from the highest non-zero word in range down to word 1, each followed by ';', then
    // word 0 with no separator. Words {0x5, 0x0, 0x80} with maxBit 95 give 80;0;5, and if only
    // word 0 is set the result is just its hex, such as 5.
    for (int word = getFirstWord(maxBit) ; word != 0 ; word --) {
      buf.append(Integer.toHexString(capabilitiesBitSet[word])).append(WORD_SEPARATOR) ;
    }
    buf.append(Integer.toHexString(capabilitiesBitSet[0])) ;
    return buf.toString() ;
  }
  
  /**
   * Walks every bit of words 0 through wordIndex(maxBit) and maps each set bit to its name through
   * orderedCapabilities, so names come back in ascending bit order.
   */
  private ArrayList<String> getUserCapabilities (int maxBit) 
  {
    ArrayList<String> result = new ArrayList<String>() ;
    int maxWord = wordIndex(maxBit) + 1 ;
    for (int word = 0 ; word < maxWord ; word ++) {
      if (capabilitiesBitSet[word] != 0) {
        int offset = word << SHIFT ;
        for (int bit = 0 ; bit < Integer.SIZE ; bit ++) {
          if ((capabilitiesBitSet[word] & (1 << bit)) != 0) {
            result.add(orderedCapabilities[offset + bit]) ; 
          }
        }
      }
    }
    return result ;
  }
  
  private int[] toBitSet (List<String> caps) {
    // One word is allocated per 32 bit indices up to maxBitIndex; a name listed twice sets the
    // same bit, so duplicates have no effect.
    int[] result = new int[wordIndex(maxBitIndex) + 1] ;
    for (String cap : caps) {
      int idx = getCapabilityIndex(cap) ;
      int wi = wordIndex(idx) ;
      result[wi] |= (1 << idx) ;
    }
    return result ;
  }
  
  private int getFirstWord (int maxBit) {
    int word ;
    // Stops at the first non-zero word from the top, or at 0 when all higher words are zero, which
    // lets encodeBits drop leading zero words.
    for (word = wordIndex(maxBit) ; word != 0 ; word --) {
      if (capabilitiesBitSet[word] != 0) {
        break ;
      }
    }
    return word ;
  }
  
  private static String writeCapabilitiesAsXML (List<String> caps)
  {
    StringBuilder buf = new StringBuilder() ;
    CMSOAPWriter wrt = new CMSOAPWriter(buf) ;
    wrt.setTrackNamespaces(false) ;
    // The item count goes into the array type before any item is written.
    wrt.element("userCapabilities").arrayType(BIBUS_USERCAPABILITYENUM, caps.size()) ;     
    for (String cap: caps) {
      wrt.element("item").type(BIBUS_USERCAPABILITYENUM).text(cap).end() ;
    }
    wrt.end() ;
    return buf.toString() ;
  }
  
  private static List<String> queryCapabilities (boolean returnAll) 
    throws CMException
  {
    String query = CAPABILITIES_QUERY + (returnAll ? "" : EXECUTE_PERMISSION) ;
    CMStoreXPath path = new CMStoreXPath(query) ;
    CMProperty[] props = {
        CMProperty.USERCAPABILITY,
        CMObjectClass.PRODUCTCAPABILITY.getProperty("userCapability") 
    } ;
 
    // Locks are requested only if the store's lock manager holds none yet, and only in that case
    // are they released in finally, so locks a caller already holds stay in place.
    CMStore store = CMExecutionContext.get().getStore();
    boolean releaseLocks = false;
    ICMLockManager lockMgr = store.getLockManager();
    if(!lockMgr.hasLocks()) {
      releaseLocks = true;
      lockMgr.requestLocks(path);
    }
    ArrayList <String> capabilities = new ArrayList <String> () ;
    CMStoreQueryResults results = null ;
    try {
      results = store.executeQuery(path, props, null, 0, 0, null) ;
      while(results.next()) {
        // Product capability rows carry the name in the second requested property; every other row
        // uses USERCAPABILITY.
        int propIdx = (results.getObjectClass()==CMObjectClass.PRODUCTCAPABILITY ? 1 : 0) ;
        Object value = results.getValue(propIdx) ;
        if (value != null) {
          String capability = value.toString() ;
          // Rows with no value, and capabilities that ComponentDependentCapabilities does not
          // support, are dropped.
          if (ComponentDependentCapabilities.isCapabilitySupported(capability)) {
            capabilities.add(capability) ;
          }
        }
      }
    } finally {
      if(results != null) {
        results.release();
      }
      if(releaseLocks) {
        lockMgr.releaseLocks() ;
      }
    }
    return capabilities ;
  }

}
