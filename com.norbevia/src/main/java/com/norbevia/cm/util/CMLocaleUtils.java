package com.norbevia.cm.util;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;
import com.norbevia.cmutils.path.SearchPathEncoder;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility functions for locale management.
 */
public class CMLocaleUtils
{
    /**
     * Get a list of the localized strings for the given message for the
     *   corresponding set of languages in which the server is running.
     * Only returns strings corresponding to a valid content-store localeId AND that 
     *   are also configured on the content-store locales list.
     * This currently depends on the resource-bundle-language localization.
     */
    static public CMLocalizedStringArray getLocalizedStringsForMessageID (
        String messageID )
    throws CMException
    {
        // get the resource-bundle-language list
        ArrayList locales = getInitLocales(); // List of "ja", "en", "fr", "fr-XX"
        // gather a set of messages
        CMDbStoreLocalizedStringArray stringList = new CMDbStoreLocalizedStringArray();
        ListIterator iter = locales.listIterator();
        while (iter.hasNext())
        {
            String valueIdLocale = (String)iter.next();
            // The message is fetched before the locale is validated, so locales that are later
            // dropped still cost a lookup.
            String value = CMError.getMessage(messageID, null, parseLocale(valueIdLocale));
            String localeID=null;
            
            try {
                IConfiguration config = ConfigurationFactory.getConfig();
                localeID = config.normalizeLocale(valueIdLocale);
                if (!config.validateContentLocale(localeID))
                    localeID = null;
            } catch(CMConfigurationException ex){
                // A configuration failure aborts the whole list rather than skipping one locale.
                throw new CMException(ex, "cmUnexpectedError");
            }
            
            if( localeID != null )
            {
                // Locales must both pass validation and exist in the stored locale list to be
                // included.
                CMStringLocale locale = CMDbStoreStringLocales.findLocale(localeID);
                if( locale != null )
                {
                    CMDbStoreLocalizedString string = new CMDbStoreLocalizedString( locale, value );
                    stringList.add( string );
                }
            }
        }
        return stringList;
    }   //getLocalizedStringsForMessageID()


    static private ArrayList theSystemLocales_ = null;
    static private ArrayList<String> theInitLocales_ = null;

    /**
     * Returns a list of locale names, such as en-CA
     *
     * The order of the list is significant. It is the
     * preference ordering of the locales. The actual locale should
     * be returned on the request. In the present implementation, the
     * first element in the list is the default locale.
     */
    static public ArrayList getSystemLocales()
    {
        // Lazy cache without synchronization; concurrent first calls may each build the list, and
        // the last one assigned wins.
        if( theSystemLocales_ != null )
            return theSystemLocales_ ;
        theSystemLocales_ = getLocales ( "cmmsgs" );
        return theSystemLocales_;
    }   //getSystemLocales()


    /**
     * Returns a list of locale names, such as en-CA
     *
     * The order of the list is significant. It is the
     * preference ordering of the locales. The actual locale should
     * be returned on the request. In the present implementation, the
     * first element in the list is the default locale.
     */
    static public ArrayList<String> getInitLocales()
    {
        if( theInitLocales_ != null )
            return theInitLocales_ ;
        theInitLocales_ = getLocales ( "cmmsgsRL" );
        return theInitLocales_;
    }   //getInitLocales()


    /**
     * Scans the webapp WEB-INF/classes directory for property bundle files and 
     *  assembles a list of legit locales in IBM dash notation.
     * The locales are sorted, and the one that best matches the server
     *  locale is moved to the head of the list.
     */
    static private ArrayList getLocales ( String resourceFileName )
    {
        // The separator is expected right after the base name, e.g. "cmmsgs_fr.properties" gives
        // "fr".
        int iUnderscoreCharPos = resourceFileName.length();
        ArrayList locales = new ArrayList();
        String strServerLocale = null;
        String strMappedServerLocale = null;


        CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
        String [] resourceNames = resourceLoader.listResourceNames("/WEB-INF/classes/");
        if (resourceNames != null)
        {
            try
            {
                IConfiguration config = ConfigurationFactory.getConfig();
            // If configuration fails here, strServerLocale stays null and the matching loop below
            // throws a NullPointerException.
            strServerLocale = ConfigurationFactory.getConfig().getServerLocale().toString();
            strMappedServerLocale = config.mapContentLocale( strServerLocale, false );
            } catch (CMConfigurationException e)
            {
            }

            int bestServerLocaleMatch = 0;
            int serverLocaleMatchScore = 5;

            IConfiguration config = null;
            for (int i=0; i< resourceNames.length; i++)
            {
                String name = resourceNames[i];
                if( name.startsWith( resourceFileName ) )
                {
                    int dotIndex = name.lastIndexOf('.');
                    // Also rejects names like "cmmsgsRL_..." when scanning for "cmmsgs", because
                    // the character at that position must be '_'.
                    if( dotIndex > 0 && dotIndex > (iUnderscoreCharPos + 1) && name.charAt( iUnderscoreCharPos )=='_' )
                    {
                        String strLocale = name.substring( iUnderscoreCharPos + 1,  dotIndex );

                        try{
                            // If configuration is never obtained, config stays null and the
                            // mapping step in the scoring loop fails.
                            config = ConfigurationFactory.getConfig();
                            String localeID = config.normalizeLocale( strLocale );
                            if( localeID != null )
                            {
                                // sort them
                                int iL=0;
                                // Insertion sort that skips duplicates; it is quadratic but the
                                // list is short.
                                for ( iL=0; iL<locales.size(); ++ iL) {
                                    // if found, don't add duplicate
                                    String localeThere = (String)locales.get( iL );
                                    int compare = localeThere.compareTo( localeID );
                                    if( compare == 0 )
                                        break;
                                    // insert into list so that list is sorted
                                    if( compare > 0 ) {
                                        locales.add( iL, localeID );
                                        break;
                                    }
                                }
                                // verify whether it was added to list
                                if ( iL == locales.size() ) {
                                    // no - must be bigger then all the others => add it at end
                                    locales.add ( localeID );
                                }
                            }
                        }catch(CMConfigurationException e){}
                }
                }
            }   //for
            //
            //See if server locale is amongst them
            //
            try {
                for (int iL=0; iL<locales.size() ; ++iL)
                {
                    String   localeID = (String)locales.get( iL ) ;
                    // Lower score is better: 1 exact match, 2 matches the mapped server locale, 3
                    // mapped forms match, 4 first English locale, 5 no match, which keeps index 0.
                    if ( serverLocaleMatchScore > 1 && strServerLocale.equalsIgnoreCase (localeID) ) {
                        bestServerLocaleMatch = iL;
                        serverLocaleMatchScore = 1;
                    }
                    else if( serverLocaleMatchScore > 2 && strMappedServerLocale != null && strMappedServerLocale.equalsIgnoreCase ( localeID ) )
                    {
                        bestServerLocaleMatch = iL;
                        serverLocaleMatchScore = 2;
                    }
                    else if( serverLocaleMatchScore > 3 )
                    {
                        String strMappedLocaleID = config.mapContentLocale ( localeID, false );
                        if( strMappedServerLocale != null && strMappedServerLocale.equalsIgnoreCase ( strMappedLocaleID ) )
                        {
                            bestServerLocaleMatch = iL;
                            serverLocaleMatchScore = 3;
                        }
                        // Reached only when no score of 3 was found earlier, so the first "en"
                        // entry serves as a fallback.
                        if( serverLocaleMatchScore > 4 && localeID.startsWith( "en" ) )
                        {
                            bestServerLocaleMatch = iL;
                            serverLocaleMatchScore = 4;
                        }
                    }
                }
            } catch (CMConfigurationException e) {
            }

            // move best server locale to the head of the list (don't change list sorting order - just bring best to head)
            if ( bestServerLocaleMatch > 0 )
            {
                Object newfirst = locales.get ( bestServerLocaleMatch );
                // Shifts the earlier entries right by one, so the list stays sorted apart from the
                // promoted head.
                for (int iL=bestServerLocaleMatch; iL > 0; iL--)
                {
                    Object moveForward = locales.get( iL-1 );
                    locales.set ( iL, moveForward );
                }
                locales.set ( 0, newfirst );
            }

        }   //if

        // add English if nothing else
        if ( locales.size() < 1 )
            locales.add( "en" );

        return locales;
    }   //getLocales()


    /**
     * Returns a locale name in dash notation, such as en-CA
     */
    static public String toString ( Locale locale )
    {
        StringBuffer buf = new StringBuffer();
        buf.append( locale.getLanguage() );
        // suppress country and variant when empty
        String str = locale.getCountry();
        // Example: language "fr" with country "CA" and no variant gives "fr-CA".
        if ( str != null && str.length() > 0 ) {
            buf.append( '-' );
            buf.append( str );
        }
        str = locale.getVariant();
        if ( str != null && str.length() > 0 ) {
            buf.append( '-' );
            buf.append( str );
        }
        return buf.toString();
    }


    /**
     * Returns a Locale parsed from a string either as IBM "en-US" or Java "en_US" form.
     * @see Locale()
     * @see toString()
     */
    static public Locale parseLocale ( String localeStr )
    {
        if ( localeStr == null )
            return null;
        // try parsing out the entire locale setting
        //   xx-yy-zz  or xx_yy_zz ==> language-country-variant
        // if only "xx" then language-only form
        // if only "xx-yy" then language-country form
        int nBreak = localeStr.indexOf ( '-' );
        // A dash is preferred; an underscore is used only when the string has no dash.
        if ( nBreak < 0 )
            nBreak = localeStr.indexOf ( '_' );
        String language = localeStr;
        String country  = null;
        String variant  = null;
        // A leading separator (nBreak 0) leaves the whole string as the language.
        if ( nBreak > 0 )
        {
            language = localeStr.substring (0 ,nBreak);
            country  = localeStr.substring (nBreak+1);
            // now scan for variant
            nBreak = country.indexOf ( '-' );
            if ( nBreak < 0 )
                nBreak = country.indexOf ( '_' );
            if ( nBreak > 0 ) {
                variant  = country.substring (nBreak+1);
                country = country.substring (0,nBreak);
            }
        } else
        {
            // Language-only strings get an empty country, which the two-argument Locale
            // constructor requires.
            country = "";
        }
        // build the Locale
        if ( variant == null )
            return new Locale( language,country );
        else
            return new Locale( language,country,variant );
    }   //parseLocale()
    
    
    /**
	 *
	 * @param searchPaths A List (implemented by ArrayList) of String representing search paths.
	 * @return A List (implemented by an ArrayList) containing the search paths with their name attributes localized. 
	 * @throws CMException If an error occurs
	 */
	static public List<String> localizeNameAttributesInSearchPaths(List<String> searchPaths) throws CMException {
		ArrayList<String> localizedSearchPaths = new ArrayList<String>();
	    // for each search path...
	    for(String searchPath : searchPaths) {
	    	CMStoreXPath pathTemplate = new CMStoreXPath(searchPath);
	    	String localizedSearchPath = searchPath;

	                //for every quoted string that matches any cmmsg, localize it.
	    	int pathTemplateSize = pathTemplate.size();
	    	HashMap<String, String> msgIdToLocalizedStringMap = new HashMap<String, String>();
	    	for (int stepIndex = 0; stepIndex < pathTemplateSize; stepIndex++) {
	    		CMStoreXPathStep step = (CMStoreXPathStep)pathTemplate.stepAt(stepIndex);
				String msgId = step.getName();
				// Each distinct step name is localized once, even when it repeats in the path.
				if ((msgId != null) && (!msgIdToLocalizedStringMap.containsKey(msgId))) {
					String localizedName = getLocalizedString(msgId);
					msgIdToLocalizedStringMap.put(msgId, localizedName);
				}
	    	}
	    	for (String msgId : msgIdToLocalizedStringMap.keySet()) {
	    		// The backreference requires the same quote on both sides, e.g. 'x' or "x" but not
	    		// 'x".
	    		String regexMatchesMsgIdInSingleOrDoubleQuotes = "('|\\\")" + Pattern.quote(msgId) + "\\1";
	    		String replaceValue = SearchPathEncoder.quoteString(msgIdToLocalizedStringMap.get(msgId));
	    		// quoteReplacement keeps '$' and '\' in the localized text from being read as
	    		// group references.
	    		localizedSearchPath = localizedSearchPath.replaceAll(regexMatchesMsgIdInSingleOrDoubleQuotes, Matcher.quoteReplacement(replaceValue));
	    	}
			
			localizedSearchPaths.add(localizedSearchPath);
		}
		
		return localizedSearchPaths;
	}
	
	private static String getLocalizedString(String msgId) {
		ArrayList<String> systemLocales = CMLocaleUtils.getInitLocales();
		if (systemLocales.size() > 0){
			// by default, get the message in the first system locale
			String defaultSystemLocaleID = systemLocales.get(0);
			// Uses the head of the init list, which is the best match for the server locale.
			return CMError.getMessage( msgId, null, CMLocaleUtils.parseLocale( defaultSystemLocaleID ));
		}
		// if the system locales list is empty, return the msgId
		return msgId;
	}
}   // class CMLocaleUtils
