package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;

import org.dom4j.Element;

//
// Cnfg URL Parameter class. Inheriting from the StringParameter class.
//
public class URLParameter extends StringParameter
{	
	/**
	 * Only these two schemes are accepted, and the comparison is case sensitive.
	 */
	protected static final String HTTP  = "http";
	protected static final String HTTPS = "https";

	// Construct the parameter with the given namespace and data type.
	public URLParameter( String namespace, String dataType )
	{
		super( namespace, dataType );
	}

	// Load the parameter.
	public boolean load( Folder parentFolder, Element elem )
	{
		// The base class is loaded first; a failure there stops loading before the path is read.
		boolean bSuccess = super.load( parentFolder, elem );
		if( !bSuccess )
			return false;
		
		m_sPath = elem.attributeValue( "path" ); // optional
		// An optional "path" that is empty or has spaces or non-ASCII characters is dropped, so
		// validation then treats the URL as having no fixed path.
		if (!validateRest( m_sPath ) ) {
			m_sPath = null;
		}
		
		return true;
	}
	
	public boolean validate( String sValue )
	{
		if ( ! super.validate( sValue ) )
			return false;
		if ( ! isMandatory() && ( sValue.length() == 0 ) )
			return true;
						
		// The context message is added after each specific error, quoting the fixed path when one
		// is set.
		String sContextErrMsg = null;
		if ( m_sPath != null ) {
			Object[] args = { m_sPath };
			sContextErrMsg = CnfgResource.getMessage( "Message.errorOnValidation.url2", args );
		} else {
			sContextErrMsg = CnfgResource.getMessage( "Message.errorOnValidation.url" );  //-- pre-fetch message
		}
		
		//
		//-- validate protocol
		//
		int nextIdx = sValue.indexOf( "://" );
		if ( nextIdx == -1 ) {
			addErrorMsg( CnfgResource.getMessage( "Message.errorOnValidation.url.specifierMissing" ) );
			addErrorMsg( sContextErrMsg );
			return false;
		}
		String sProtocol = sValue.substring( 0, nextIdx );
		if ( ( sProtocol.compareTo ( HTTP ) != 0 ) && ( sProtocol.compareTo ( HTTPS ) != 0 ) ) {
			Object[] args = { sProtocol };
			addErrorMsg( CnfgResource.getMessage( "Message.errorOnValidation.url.protocol", args ) );
			addErrorMsg( sContextErrMsg );
			return false;
		}
		nextIdx += 3;   //-- skip '://'
		
		//
		//-- validate server
		//
		boolean isIPv6 = (nextIdx < sValue.length() && sValue.charAt(nextIdx) == '[');
		// A server starting with "[" is IPv6 and ends at "]"; otherwise the server ends at the
		// first ":", so a port is always required.
		int endIdx = sValue.length();
		if (isIPv6) {
			endIdx = sValue.indexOf( "]", nextIdx );
		} else {
			endIdx = sValue.indexOf( ":", nextIdx );
		}
		if ( endIdx == -1 ) {
			addErrorMsg( CnfgResource.getMessage( "Message.errorOnValidation.url.portMissing" ) );
			addErrorMsg( sContextErrMsg );
			return false;
		}
		if (isIPv6) {
			// The closing "]" is kept in the server text because validateServer strips it by
			// position.
			endIdx ++;
		} 
		String sServer = sValue.substring( nextIdx, endIdx );
		if ( !validateServer( sServer ) ) {
			Object[] args = { sServer };
			addErrorMsg( CnfgResource.getMessage( "Message.errorOnValidation.url.server", args ) );
			addErrorMsg( sContextErrMsg );
			return false;
		}
		// Skips past the ":" that follows the server; for IPv6 this expects ":" right after "]".
		nextIdx += sServer.length() + 1;   //-- skip ':'

		//
		//--validate port
		//
		int separatorIdx = sValue.indexOf( "/", nextIdx ); //-- '/' will exist regardless of whether we have a context root or not
		if ( separatorIdx == -1 ) {
			addErrorMsg( CnfgResource.getMessage( "Message.errorOnValidation.url.path" ) );
			addErrorMsg( sContextErrMsg );
			return false;
		}
		String sPort = sValue.substring( nextIdx, separatorIdx );
		if ( ! validatePort( sPort ) ) {
			Object[] args = { sPort };
			addErrorMsg( CnfgResource.getMessage( "Message.errorOnValidation.url.portInvalid", args ) );
			addErrorMsg( sContextErrMsg );
			return false;
		}
		nextIdx += sPort.length() + 1;   //-- skip '/'

		//
		//-- validate context root and path together
		//
		if ( m_sPath != null ) {
			//
			//-- validate context root
			//
			separatorIdx = sValue.indexOf( "/", nextIdx );
			if ( separatorIdx == -1 ) {
				addErrorMsg( CnfgResource.getMessage( "Message.errorOnValidation.url.contextroot" ) );
				addErrorMsg( sContextErrMsg );
				return false;
			}
			String sContextRoot = sValue.substring( nextIdx, separatorIdx );
			if ( !validateRest( sContextRoot ) ) {
				addErrorMsg( CnfgResource.getMessage( "Message.errorOnValidation.url.contextroot2" ) );
				addErrorMsg( sContextErrMsg );
				return false;
			}
			nextIdx += sContextRoot.length() + 1; //-- skip '/'
		
			//
			//-- validate path if any
			//
			String sPath = sValue.substring( nextIdx, sValue.length() );
			if ( !m_sPath.equals( sPath ) ) {
				addErrorMsg( CnfgResource.getMessage( "Message.errorOnValidation.url.path" ) );
				addErrorMsg( sContextErrMsg );
				return false;
			}
		} else {
			String sRest = sValue.substring( nextIdx, sValue.length() );
			if ( !validateRest( sRest ) ) {
				addErrorMsg( CnfgResource.getMessage( "Message.errorOnValidation.url.path" ) );
				addErrorMsg( sContextErrMsg );
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Indicate if the parameter value is valid/character as a server.
	 * This does NOT validate URL but server only.
	 * 
	 * Grammar Rule
	 * <server>     :: = [ toplabel"." ] domain 
	 * <domain>     ::= <WORD>"."<domain> |
	 * 	      <hostname> | <0-255>.<0-255>.<0-255>.<0-255> (IPv4)
	 * <hostname>   :: = <label><dot> | <label>
	 * <toplabel>   :: = <letter><rest> | <letter>
	 * <label>      :: = <let-dig><rest> | <let-dig>
	 * <rest>       :: = <let-dig-hyp-und><rest> | <let-dig>
	 * <let-dig-hyp-und>   := <let-dig> | <hyp> | <und>
	 * <let-dig>    := <letter1> | <digit>
	 * <hyp>		:: = "-"
	 * <und>		:: = "_"
	 * <letter1>    :: = a | b | ... | z | A | B | ... | Z
	 * <digit>      :: = 0 | 1 | ... | 9
	 * <letter>  := [a-z][A-Z]
     * <dot>     := .		 
	 */
	//
	//-- the testing strategy is
	//   1.) break the hostname into different section using the separator specified
	//	 2.) verify if all the sections are digit or not.
	//       a.) yes, verify all sections are digit strings that can be converted to correct the shorts (0-255, IPv4) or ints (0-ffff, IPv6) and return
	// 		 b.) no, continue
	//   3.)  check how many sections are there, if more than possible sections for that type, for example, the existence of
	//        of '.' or ':' that result in additional sections not allowed for either IPv4 address or IPv6 address, return
	//   4.) verify the last section is a label starting with a letter if hostname.
	// 		 a.) yes, continue 
	//       b.) no, return 
	//   5.) verify the other sections
	public static boolean validateServer( String sServer )
	{
		if ( sServer == null || sServer.length() == 0 ) {
			if ( CnfgLog.isDebugEnabled() ) CnfgLog.debug( "URLParameter::validateServer(" + sServer + "), length is invalid." );
			return false;
		}
		
		int iNumOfSection      = 0;
		int iNumOfDigSection   = 0;
		boolean bIsLastValid   = false;
		int ipTotal            = 0;
		int startIdx           = 0;
		int endIdx;
		int zoneIdx            = -1;
		int iMaxNumOfSections;
		int iMinNumOfSections;
		String ipGroupSeparator;
		String ipZoneSeparator = null;
		
		boolean isIPv6 = (sServer.charAt(0) == '[');
  		if ( isIPv6 ) {
  			ipGroupSeparator   = ":";
  			ipZoneSeparator    = "%";
  			// IPv6 has at most eight groups plus one for the trailing "]" slot; for example
  			// "[::1]" yields three sections.
  			iMaxNumOfSections  = 9;
  			iMinNumOfSections  = 3;
  			startIdx ++;
  		} else {
  			ipGroupSeparator   = ".";
  			iMaxNumOfSections  = 4;
  			iMinNumOfSections  = 4;
  		}
  		
		endIdx  = sServer.indexOf( ipGroupSeparator, startIdx );
				
		//
		//-- the scenerio for host name only.
		//
		if ( !isIPv6 && ( ( endIdx == -1 ) || ( endIdx == sServer.length() - 1 ) ) ) {
			if ( endIdx == -1 ) {
				endIdx = sServer.length();
			}
			return validateDomainLabel( sServer.substring( startIdx, endIdx ) );
		}  
		
		if ( isIPv6 ) {
			zoneIdx = sServer.indexOf( ipZoneSeparator, startIdx );
		}
		
		//
		//-- the scenerio for all kinds of IPv6 addressing formats and host name in FQDN format.
		//
		while ( true )
		{
	  		int dottedValue   = -1;
			
	  		if ( isIPv6 ) {
				// The last IPv6 section runs to the end and still holds "]", which is why endIdx -
				// 1 is used below.
				if ( ( sServer.length() == endIdx ) ) {
					//
					//-- section with '.'
					//
					if ( sServer.indexOf( '.', startIdx ) > 0 ) {
						// An embedded dotted IPv4 part is checked recursively without the "]".
						if ( !validateServer( sServer.substring( startIdx, endIdx-1 ) ) ) {
							return false;
						}
						dottedValue = 1; //-- must be successful
					}
					//
					//-- section which is empty or separated by :: for allzero
					//
					else if ( zoneIdx == -1 ) {
						if ( startIdx == endIdx - 1 ) {
							dottedValue = 0;
						} else {
							dottedValue = validateIPv6Decimal( sServer.substring( startIdx, endIdx - 1 ));
						}
					}
					//
					//-- section with zone 
					//
					else if ( zoneIdx < endIdx-2 ) {
						dottedValue = 0; //-- must be successful
					}
					//
					//-- section with zone id only, which is invalid in zone id format
					//
					else {
						if ( CnfgLog.isDebugEnabled() ) {
							CnfgLog.debug( "Zone id separator found but no zone id." );
						}
						return false;
					}
				} 
				else if ( ( startIdx == endIdx ) || (endIdx < 0) ) {
					// Empty groups from "::" count as zero-valued numeric sections.
					dottedValue = 0;
				}
				else {
					dottedValue = validateIPv6Decimal( sServer.substring( startIdx, endIdx ) );
				}
	  		} else {
  				dottedValue = validateIPv4Decimal( sServer.substring( startIdx, endIdx ) );
	  		}

			if ( dottedValue == -1 )  {
				if ( CnfgLog.isDebugEnabled() ) {
					CnfgLog.debug( sServer.substring( startIdx, endIdx ) + " is not a valid IP dotted pair (0-255).  Continue processing." );
				}
				
				// When a section is not numeric, the last one must be a top label starting with a
				// letter; earlier ones only need to be domain labels.
				if ( (endIdx == sServer.length()) || (endIdx == (sServer.length() -1)) ) {
					if ( !validateLabel( sServer.substring( startIdx, endIdx ) ) ) {
						return false;
					} else {
						bIsLastValid = true;
					}
				} else  {
					if ( ! validateDomainLabel( sServer.substring( startIdx, endIdx ) ) ) {
						return false;
					}
				}
			}
			else {
				iNumOfDigSection ++;
				ipTotal += dottedValue;
				bIsLastValid = false ; 
			}   				
			iNumOfSection ++;
			
			if ( endIdx == sServer.length() ) {
				break;
			} else if ( (!isIPv6) && (endIdx + 1 == sServer.length()) ) {
				//special sample: 10.10.10. - allowed
				iNumOfSection ++;
				break;
			}

			startIdx = endIdx + 1;
			endIdx   = sServer.indexOf( ipGroupSeparator, startIdx );
			if ( (endIdx == -1) && isIPv6 ) {
				// After the last ":" the next split is at "%", so a zone id becomes its own
				// section.
				endIdx = sServer.indexOf( ipZoneSeparator, startIdx );
			}
			if ( endIdx == -1 ) {
				endIdx = sServer.length();
			}
		}//-end of while ( true )

		if ( ( iNumOfSection > iMaxNumOfSections ) || 
			 ( iNumOfSection < iMinNumOfSections ) ||
			 ( iNumOfSection != iNumOfDigSection )		 || 
			 ( ipTotal <= 0 )  ) {
										
			if ( !bIsLastValid ) {
				if ( CnfgLog.isDebugEnabled() ) {
					CnfgLog.debug( "this is a hostname, but the last section is not a <toplabel>, i.e. start with letter" );
				}
				return false;
			}
		}				
		return true;			
	}

	/**
	 * Indicate a valid domain label
	 * 
	 * @params sValue domain label
	 * @return true if valid domain label, otherwise false
	 */
	private static boolean validateDomainLabel( String sValue )
	{
		// Unlike validateLabel, a domain label may start with a digit; hyphen and underscore are
		// allowed only inside.
		if ( sValue == null || sValue.length() < 1 || sValue.length() > 255 ) {
			if ( CnfgLog.isDebugEnabled() )
				CnfgLog.debug( "URLParameter::validateDomainLabel(" + sValue + "), a label's length must be between 1 - 255" );
			return false;
		}
		
		char c; 
		
		int iLength = sValue.length();
		for( int i = 0; i < iLength; i ++ ) {
			c = sValue.charAt( i );
			//
			//-- <let-dig>
			//
			if ( ( i == 0 )|| ( i == iLength-1 ) ) {
				if ( ! ( ( c >= 'a' && c <= 'z' ) 
						|| ( c >= 'A' && c <= 'Z' )
						|| ( c >= '0' && c <= '9' ) ) ) {
					if ( CnfgLog.isDebugEnabled() ) {
						CnfgLog.debug( "URLParameter::validateDomainLabel(" + sValue + ")" + ", '" + c + "' is not a <let-dig>." );
					}
					return false;
				}
			} else {
				if ( ! ( ( c >= 'a' && c <= 'z' ) 
						|| ( c >= 'A' && c <= 'Z' )
						|| ( c >= '0' && c <= '9' ) 
						|| (  '-' == c ) || ('_' == c) ) ) {
					if ( CnfgLog.isDebugEnabled() ) {
						CnfgLog.debug( "URLParameter::validateDomainLabel(" + sValue + ")" + ", '" + c + "' is not a <let-dig-hyp-und>." );
					}
					return false;
				}								
			}
		}
		return true;
	}	
	
	/**
	 * Indicate a valid label
	 * 
	 * @params sValue label
	 * @return true if valid label, otherwise false
	 */
	private static boolean validateLabel( String sValue )
	{
		if ( sValue == null || sValue.length() < 1 || sValue.length() > 255 ) {
			if ( CnfgLog.isDebugEnabled() )
				CnfgLog.debug( "URLParameter::validateLabel(" + sValue + "), a label's length must be between 1 - 255" );
			return false;
		}
		
		char c; 
		
		int iLength = sValue.length();
		for( int i = 0; i < iLength; i ++ ) {
			c = sValue.charAt( i );
			//
			//-- <let-dig>
			//
			if ( i == 0 ) {
				// A top label must start with a letter so that an all-digit last section is not
				// taken as a name.
				if ( ! ( (c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) ) ) {
					if ( CnfgLog.isDebugEnabled() ) {
						CnfgLog.debug( "URLParameter::validateLabel(" + sValue + ")" + ", '" + c + "' is not a <letter>." );
					}
					return false;
				}
			} else if ( i == iLength-1 ) {
				if ( ! ( (c >= 'a' && c <= 'z' ) 
						|| ( c >= 'A' && c <= 'Z' )
						|| ( c >= '0' && c <= '9' ) ) ) {
					if ( CnfgLog.isDebugEnabled() ) {
						CnfgLog.debug( "URLParameter::validateLabel(" + sValue + ")" + ", '" + c + "' is not a <let-dig>." );
					}
					return false;
				}								
			} else {
				if ( ! ( ( c >= 'a' && c <= 'z' ) 
						|| ( c >= 'A' && c <= 'Z' )
						|| ( c >= '0' && c <= '9' )
						|| (  '-' == c ) || ('_' == c)) ) {
					if ( CnfgLog.isDebugEnabled() ) {
						CnfgLog.debug( "URLParameter::validateLabel(" + sValue + ")" + ", '" + c + "' is not a <let-dig>." );
					}
					return false;
				}								
			}
		}
		return true;
	}
	
	/**
	 * Indicate a valid ip dotted notation integer (0-255)
	 * 
	 * @params sValue number in string 
	 * @return the integer in short, -1 if invalid
	 */
	private static short validateIPv4Decimal( String sValue )
	{
		if ( sValue == null || sValue.length() < 1 ) {
			if ( CnfgLog.isDebugEnabled() )
				CnfgLog.debug( "URLParameter::validateIPv4Decimal(" + sValue + "), length is invalid." );
			return -1;
		}

		Short nValue;
		
		try {
			// Short parsing also rejects values above 32767 through the exception; the 0-255 check
			// narrows it further.
			nValue = new Short( sValue );
			if ( nValue.shortValue() < 0 || nValue.shortValue() > 255 ) {
				if ( CnfgLog.isDebugEnabled() )
					CnfgLog.debug( "URLParameter::validateIPv4Decimal(" + sValue + "), '" + nValue + "' is not a <0-255>." );
				return -1;
			}
		} catch( NumberFormatException e ) {
			if ( CnfgLog.isDebugEnabled() ) {
				CnfgLog.debug( "URLParameter::validateIPv4Decimal(" + sValue + "), '" + sValue + "' is not a numerical value" );
				CnfgLog.debug( e );
			}
			return -1;
		}
		return nValue;
	}
	
	/**
	 * Indicate a valid ip dotted notation integer (0-ffffh)
	 * 
	 * @params sValue number in string 
	 * @return the integer, -1 if invalid
	 */
	private static int validateIPv6Decimal( String sValue )
	{
		if ( sValue == null || sValue.length() < 1 ) {
			if ( CnfgLog.isDebugEnabled() ) CnfgLog.debug( "URLParameter::validateIPv6Decimal(" + sValue + "), length is invalid." );
			return -1;
		}
		
		Integer nValue;
		
		try {
			// The group is read as hexadecimal; a leading sign is still parsed, so the range check
			// rejects negative results.
			nValue = Integer.decode( "0x" + sValue );
			if ( nValue.intValue() < 0 || nValue.intValue() > 65535 ) {
				if ( CnfgLog.isDebugEnabled() ) CnfgLog.debug( "URLParameter::validateIPv6Decimal(" + sValue + "), '" + nValue + "' is not a <0-ffff>." );
				return -1;
			}
		} catch( NumberFormatException e ) {
			if ( CnfgLog.isDebugEnabled() ) {
				CnfgLog.debug( "URLParameter::validateIPv6Decimal(" + sValue + "), '" + sValue + "' is not a numerical value" );
				CnfgLog.debug( e );
			}
			return -1;
		}
		return nValue;
	}
	
	/**
	 * Indicate a valid port notation integer (1-65535)
	 * 
	 * @params sPort port in string 
	 * @return true if valid port otherwise, false
	 */
	public static boolean validatePort( String sPort )
	{
		if ( sPort == null || sPort.length() < 1 ) {
			if ( CnfgLog.isDebugEnabled() ) CnfgLog.debug( "URLParameter::validatePort(" + sPort + "), length is invalid." );
			return false;
		}
		
		Integer iPort;
		
		try {
			iPort = new Integer( sPort );
			// Port 0 is rejected as well as anything above 65535.
			if ( iPort.intValue() < 1 || iPort.intValue() > 65535 ) {
				if ( CnfgLog.isDebugEnabled() ) CnfgLog.debug( "URLParameter::validatePort(" + sPort + "), '" + iPort + "' is not a <1-65535>." );
				return false;
			}
		} catch( NumberFormatException e ) {
			if ( CnfgLog.isDebugEnabled() ) {
				CnfgLog.debug( "URLParameter::validatePort(" + sPort + "), '" + sPort + "' is not a numerical value" );
				CnfgLog.debug( e );
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Indicate a valid string of non-empty, printable charachter
	 * @params sValue string
	 * @return true if valid, otherwise false
	 */
	public static boolean validateRest( String sValue )
	{
		if ( sValue == null || sValue.length() < 1 ) {
			if ( CnfgLog.isDebugEnabled() )
				CnfgLog.debug( "URLParameter::validateRest(" + sValue + "), length is invalid." );
			return false;
		}
		
		char c; 
		int iLength = sValue.length();
		for( int i = 0; i < iLength; ) {
			c = sValue.charAt( i );
			// Only printable ASCII from "!" to "~" is allowed, so spaces and control or non-ASCII
			// characters fail.
			if ( ( c < 33/*!*/ ) || ( c > 126/*~*/ ) ) {
				if ( CnfgLog.isDebugEnabled() ) {
					CnfgLog.debug( "URLParameter::validateRest(" + sValue + ")" + ", '" + c 
							+ "', empty, spaces and non-ascii chars is invalid." );
				}
				return false;
			}
			i = i + 1;
		}
		return true;
	}
	
	String m_sPath;
	
}
