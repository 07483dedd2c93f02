/*
 * Wraps java.net.URLEncoder so callers get null rather than a checked exception when encoding
 * fails; the UTF-8 variant backs the StringBuffer overload.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.indications.CMIndications;

public class CMURLEncoder {

   private CMURLEncoder() {}

   public static String encode(String s) {
	  String str = null;
      try{		 
		str = java.net.URLEncoder.encode(s, "UTF-8");
      } catch (java.io.UnsupportedEncodingException Ex) {}  // can't happen, utf-8 will be found
	  return str;
   }

   public static String encode(String s, String charsetName) {
       // A null charset yields null without reaching URLEncoder.
       if (charsetName == null) return null;
       
       String str = null;
       try {
           str = java.net.URLEncoder.encode(s, charsetName);
       } catch (java.io.UnsupportedEncodingException e) {
           CMIndications.logException(e);
       }
       return str;
   }
   
   public static void encode(String s, StringBuffer out) {
	  String str = encode(s);
	  // Nothing is appended when encoding returned null.
	  if (str != null)
         out.append(str);
    }
}
