package com.norbevia.crconfig;

import com.norbevia.crconfig.data.DataManager;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

// A list of utilities.
public class CnfgUtils 
{

	// windows invalid characters.
	private static final char[] winInvalidCharacters = { '\\', '/', '*',
			'?', '"', '<', '>', '|', ':' };

	// unix invalid characters.
	private static final char[] unixInvalidCharacters = { '\\', '/', '*',
			'?', '"', '<', '>', '|' };
	
	
	// the OS platform at an instant. Updated only once.
	private static String os = null;

	/**
	 * Returns a list of invalid characters delimited by a space.
	 * 
	 * @return String an list of invalid characters delimited by a space.
	 */
	public static String getInvalidChars() 
	{
		// The list depends on the cached platform, so on Windows it also includes the colon, e.g.
		// "\ / * ? \" < > | : " with a trailing space.
		char[] invalidChars = isWindowsPlatform() ? winInvalidCharacters : unixInvalidCharacters;

		StringBuffer sBuffer = new StringBuffer();
			
		for (int i = 0; i < invalidChars.length; i++) 
			sBuffer.append(invalidChars[i]).append(" ");

		return sBuffer.toString();
	}



	/**
	 * Returns <code>true</code> if and only if the given name is valid 
	 * otherwise returns <code>false</code>.
	 * 
	 * 
	 * @param name 				The input string to validate.
	 * @return boolean 			<code>true</code> if and only if the name is valid
	 * 							otherwise returns <code>false</code>
	 * 
	 */
	public static boolean isValidName(String name) 
	{
		char[] invalidChars;
		invalidChars = isWindowsPlatform() ? winInvalidCharacters
				: unixInvalidCharacters;
	
		// A null name throws here; isValidPath only passes non-empty tokens, so it never sends
		// null.
		for (int i = 0; i < invalidChars.length; i++)
			if (name.indexOf(invalidChars[i]) != -1)
				return false;

		return true;
	}


	
	/**
	 * Returns <code>true</code> if and only if the given path is valid 
	 * otherwise returns <code>false</code>.
	 * 
	 * @param sPath The given path.
	 * @return boolean <code>true</code> if and only if the given path is valid
	 * otherwise returns <code>false</code>.
	 */
	public static boolean isValidPath(String sPath) 
	{

		// Null and blank paths count as valid; callers that need a value must check for emptiness
		// themselves.
		if (sPath == null)
			return true;	
		
		sPath = sPath.trim();
		
		if (sPath.length() == 0)
			return true;
		
		// Look for the Drive Letter in case of Windows. If it exist then scrap it.
		if (sPath.length() > 1 && isWindowsPlatform()) 
		{
			char[] charTokens = new char[2];
			sPath.getChars(0, 2, charTokens, 0);
			
			// If first character is a letter and second character is ':', then scrap it.
			if(Character.isLetter(charTokens[0]) && charTokens[1] == ':')
				sPath = sPath.substring(2);
		}

		
		// Both separators split tokens on every platform, so each segment is checked without its
		// slashes, and empty segments such as in "a//b" are skipped rather than rejected.
		StringTokenizer sTokenizer = new StringTokenizer(sPath, "\\/");
		boolean bIsValid = true;

		while (bIsValid == true && sTokenizer.hasMoreTokens()) 
		{
			bIsValid = CnfgUtils.isValidName(sTokenizer.nextToken());
		}
	
		return bIsValid;
	}
	
	
	/**
	 * Returns <code>true</code> if and only if the java.lang.System property 'os.name' was found to be
	 * <code>win</code> otherwise returns <code>false</code>.
	 * 
	 * @return boolean Returns <code>true</code> if and only if the java.lang.System property 'os.name' was found to be
	 * <code>win</code> otherwise returns <code>false</code>.
	 */
	public static boolean isWindowsPlatform()
	{		
		// getPlatform only ever returns "win" or "unix", so this comparison is the whole test.
		if(getPlatform().equalsIgnoreCase("win"))
			return true;
		return false;		
	}


	/**
	 * Returns the current operating system. If java.lang.System property 'os.name' does not exists
	 * then system defaults it to Windows platform.
	 * 
	 * @return String the OS platform at an instant.
	 */
	public static String getPlatform() 
	{
		// The result is cached in a static field that is not synchronized; concurrent first calls
		// may each compute it, but they reach the same value.
		if (os == null) 
		{
			os = System.getProperty("os.name");

			if (os != null) 
			{
				// Any os.name containing "win" in any case maps to Windows; a missing property
				// also defaults to Windows.
				if (os.toLowerCase().indexOf("win") != -1)
					os = "win";
				else
					os = "unix";
			} 
			else
				os = "win";
		}

		return os;
	}
	
	
    /**
     * Get the extension of a file.
     */  
    public static String getFileExtension(File f) 
    {
        if(f != null) 
        {
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            // Returns null for hidden-style names like ".profile" (dot at index 0) and for names
            // ending in a dot like "a.".
            if(i > 0 && i < filename.length() - 1)
                return filename.substring(i+1).toLowerCase();
        }
        return null;
    }

	
	// Check if the given locale ID is valid or not
	// Format of locale ID is given below:
	// langauge (xx) or language-country(xx_XX)
	// e.g. - 'en' or 'en-US'
	public static boolean validateLocaleID(String sLocale) 
	{
		// Accepts "xx" or "xx-XX" only; the length bound 2..5 rejects everything else early, and
		// an underscore separator is never accepted.
		if (sLocale != null && 
			sLocale.length() >= 2 && sLocale.length() <= 5) 
		{
			int i = sLocale.indexOf("-");
		
			// if it is just a langauage (need only two character)
			if (i < 0)
			{
				if (sLocale.length() != 2)
					return false;
				else 
				{
					String[] aLanguages = Locale.getISOLanguages();
					for (int k = 0; k < aLanguages.length; k ++)
					{
						if (sLocale.compareToIgnoreCase(aLanguages[k]) == 0)
							return true;
					}
						
					return false;
				}
			}
			
			// validate language first. make sure the language is in Locale
			String sCountry = null;
			String sLanguage = null;
			sLanguage = sLocale.substring(0, i);
			// The language must be exactly two characters, so "eng-US" fails even though it fits
			// the length bound.
			if (sLanguage != null && sLanguage.length() == 2) 
			{			
				// A trailing dash such as "en-" leaves sCountry null and falls through to false.
				if (i + 1 < sLocale.length())
				{
					sCountry = sLocale.substring(i + 1, sLocale.length());					
				}
				
				if (sCountry != null && sCountry.length() == 2) 
				{
					String[] aLanguages = Locale.getISOLanguages();
					boolean bLang = false;
					for (int k = 0; k < aLanguages.length; k ++)
					{					
						if (aLanguages[k].compareToIgnoreCase(sLanguage) == 0)
						{
							bLang = true;
							break;
						}
					}
					if (!bLang)
						return false;
					
					// validate country now
					boolean bCount = false;
					String[] aCountries = Locale.getISOCountries();
					for (int k = 0; k < aCountries.length; k ++)
					{
						if (aCountries[k].compareToIgnoreCase(sCountry) == 0)
						{
							bCount = true;
							break;
						}
					}					
					
					if (bCount)
						return true; 
				}	
			}
		}
		
		return false;
	}


	// This method goes through the StringBuffer and replace all two 
	// consecutive dashes (--) by single dash (-). 
	// It helps when we are writing the data in the stringBuffer to the XML file.
	// Returns true if any replacement was made.
	public static boolean escapeXMLComment(StringBuffer sb)
	{
		String DOUBLE_HYPHEN_REPLACEMENT = "-";
		boolean bRetValue = false;

		int sbLength = sb.length();
		
		// sbLength is refreshed after each replace because the buffer shrinks by one character per
		// match.
		for (int index = 0; index < sbLength; index ++)
		{
			char c1 = sb.charAt(index);

			if (c1 == '-' &&
				index + 1 < sbLength)
			{
				char c2 = sb.charAt(index + 1);
				if (c2 == '-')
				{
					sb.replace(index, index + 2, DOUBLE_HYPHEN_REPLACEMENT);
					// With a one-character replacement this steps back one, so after the loop
					// increment the loop re-examines the merged position; "---" becomes "-" in two
					// passes, leaving no "--" for an XML comment.
					index += (DOUBLE_HYPHEN_REPLACEMENT.length() - 2);
					sbLength = sb.length();
					bRetValue = true;
				}
			}
		}
		
		return bRetValue;
	}
	
	
	// Sort a map and return an ordered map.
	public static Map sort(Locale locale, Map map)
	{
        // Keys are collation keys of "value:key", so entries order by their display value in the
        // given locale, and the key breaks ties between equal values.
        Collator collator = Collator.getInstance(locale);
        TreeMap sortedMap = new TreeMap();  
            
        for(Iterator it = map.entrySet().iterator();  it.hasNext(); )
        {
            Map.Entry pair = (Map.Entry) it.next();
            String name = (String) pair.getValue() + ":" + pair.getKey();
            CollationKey key = collator.getCollationKey(name);
            // The returned map's values are the original Map.Entry objects, not the plain values,
            // and the keys are CollationKeys.
            sortedMap.put(key, pair);
        }
            
        return sortedMap;
	
	}
	
	
	
    public static String delete( File file ) 
    {
		if ( !file.exists( ))
			return null;
		
		String sMsg = null;
		
		// Directories are emptied depth-first; the first child that fails stops the walk and its
		// message is returned without trying to delete the directory.
		if ( !file.isFile())
		{
			boolean bDoh = false;
			// listFiles can return null, e.g. when the directory is unreadable, which would throw
			// here.
			File[] files = file.listFiles();
			
			for ( int i = 0; i < files.length; i++)
			{				
				File childFile = files[i];	
				sMsg = delete(childFile);
				if(sMsg != null) 
				{
					bDoh = true;
					break;
				} 
			}
			
			if ( !bDoh && !file.delete())
			{
				Object[] args = {file.getAbsolutePath()};
				sMsg = CnfgResource.getMessage( "Message.utils.deleteerrordetail", args);
			}
			
			return sMsg;
		} 
		else 
		{
			// A null return means success or that the file was already absent.
			if ( !file.delete() )
			{
				Object[] args = {file.getAbsolutePath()};
				sMsg = CnfgResource.getMessage( "Message.utils.deleteerrordetail", args);
			}
			
			return sMsg;
		}	    
    }
    
    
    
	// workaround for linux Java 1.3 compatability problem where the pack function is not working
    public static void pack(Dialog dlg)
    {
        if (CnfgPlatform.isJava13VM() && CnfgPlatform.isLinuxPlatform()) 
        {
            // The dialog is made resizable only for the pack call and then restored to its
            // previous setting.
            boolean bResizable = dlg.isResizable();
            dlg.setResizable(true);      
            dlg.pack();
            dlg.setResizable(bResizable);
        }
        else
        {
            dlg.pack();
        }
    }
    

    
    public static JTextPane addHyperlinkText(JTextPane hyperlinkTextPane, String normalText, 
                    String linkedText, int width, ArrayList pos)       
    {
        // Get the font
        Font adminFont = CRConfigFrame.getAdminFont();
        int controlHeight = CRConfigFrame.getInstance().getMaxHeight(CRConfigFrame.getAdminFont());
        
        hyperlinkTextPane.setEditable(false);
        hyperlinkTextPane.setRequestFocusEnabled(false);
        hyperlinkTextPane.setPreferredSize(new Dimension(width, controlHeight));
        // The trailing space separates the plain text from the link and is included in the offsets
        // written to pos.
        if (normalText.length() > 0)
            normalText += " ";

        try
        {            
            DefaultStyledDocument dsd = new DefaultStyledDocument();
            
            SimpleAttributeSet attrs = new SimpleAttributeSet(); 
            StyleConstants.setFontFamily(attrs, adminFont.getFontName());
            StyleConstants.setFontSize(attrs, adminFont.getSize());
            dsd.insertString(0, normalText, attrs);
            // pos receives the link start at index 0 and the link end at index 1; callers
            // presumably use these to hit-test clicks on the link.
            pos.add(0, new Integer(normalText.length()));
            
            SimpleAttributeSet attrs_h = new SimpleAttributeSet(); 
            StyleConstants.setFontFamily(attrs_h, adminFont.getFontName());
            StyleConstants.setFontSize(attrs_h, adminFont.getSize());
            StyleConstants.setForeground(attrs_h, Color.blue);
            StyleConstants.setAlignment(attrs_h, StyleConstants.ALIGN_RIGHT);
            StyleConstants.setUnderline(attrs_h, true);
            dsd.insertString(normalText.length(), linkedText, attrs_h);
    
            hyperlinkTextPane.setDocument(dsd);
            pos.add(1, new Integer(normalText.length() + linkedText.length()));                  
        }
        catch(Exception e)   // for any error, fall back to plain blue text
        {
            CnfgLog.error(e);
            hyperlinkTextPane.setFont(adminFont);
            hyperlinkTextPane.setText(normalText + linkedText);
            hyperlinkTextPane.setForeground(Color.blue);
            // On failure both offsets equal the full text length, so the link range becomes empty.
            pos.add(0, new Integer(normalText.length() + linkedText.length()));
            pos.add(1, new Integer(normalText.length() + linkedText.length()));              
        }

        return hyperlinkTextPane;        
    }
    
    
    public static void saveJavaAndMachineInfo()
    {
        // Save some java and machine information.
        CnfgPreferences.getInstance().setProperty("JavaVersion", DataManager.getCurrentJavaVersion());
        CnfgPreferences.getInstance().setProperty("JavaVendor", DataManager.getCurrentJavaVendor());
        CnfgPreferences.getInstance().setProperty("JavaHome", DataManager.getCurrentJavaHome());
        
        // Each missing system property is stored as "NA" so every preference key is always
        // written.
        String sOsName = System.getProperty("os.name");
        CnfgPreferences.getInstance().setProperty("OSName", ((sOsName != null) ? sOsName : "NA"));
        
        String sOsVersion = System.getProperty("os.version");
        CnfgPreferences.getInstance().setProperty("OSVersion", ((sOsVersion != null) ? sOsVersion : "NA"));
        
        String sOsArch = System.getProperty("os.arch");
        CnfgPreferences.getInstance().setProperty("OSArchitecture", ((sOsArch != null) ? sOsArch : "NA"));

        String sUsername = System.getProperty("user.name");
        CnfgPreferences.getInstance().setProperty("UserName", ((sUsername != null) ? sUsername : "NA"));
        
        try
        {
        	// Host lookup can fail on machines without name resolution; the fallback still writes
        	// the key.
        	String sHostName = InetAddress.getLocalHost().getHostName();
        	CnfgPreferences.getInstance().setProperty("HostName", ((sHostName != null) ? sHostName : "NA"));
        }
        catch (UnknownHostException e)
        {
        	if ( CnfgLog.isDebugEnabled() )
        		CnfgLog.debug("Couldn't resolve the host name. Not able to save it to the preferences file.");
        	CnfgPreferences.getInstance().setProperty("HostName", "NA");
        }
    }
    
    public static void saveAdditionalInfo()
    {
        // Save the version for which we are about to save the data.
    	String sVersion = CnfgInfo.getVersion();
    	CnfgPreferences.getInstance().setProperty("Version", sVersion);
    	
    	// Remember whether CM was installed at the time of this save.
    	if (DataManager.getInstance().isInstalled("CM"))
    	{
    		CnfgPreferences.getInstance().setProperty("WasCMPresentOnLastSave", Boolean.TRUE);
    	}
    	else
    	{
    		CnfgPreferences.getInstance().setProperty("WasCMPresentOnLastSave", Boolean.FALSE);
    	}

    }
}
