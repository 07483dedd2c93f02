/*
 * Sends XML headers built here to the authentication provider through CMServlet.AAA, for logon,
 * validate, logoff, logonAs, credential generation and trusted-credential generation, and loads
 * each returned passport document into the current CMExecutionContext. Authenticate runs
 * Initialize, can swap a store credential path in the header for a trusted credential, serializes
 * the header and passes it to invokeCAMAuthenticate, which calls the provider and then
 * processAuthRsp. Other methods build policy XML and turn it into policy bytes with CreatePolicy,
 * or ask the provider for ancestor and search-path properties and turn the answers into store
 * XPath strings. State is shared through a few static flags set by Initialize and through the
 * execution context, which holds the passport ID, the additional header info and the store.
 */
package com.norbevia.cm.server;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.cam.AAAProvider;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.request.query;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDOMUtils;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.DOMWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.io.SAXReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility class for the use of AccMan. It keeps the AccMan serialization
 * together and separate from the other classes, so the data sent to and
 * received from CAM can be seen in one place.
 */
public class AccMan {
	/**
	 * Guards Initialize so configuration is read at most once; it is set before the setting is
	 * read, so later configuration changes are never picked up.
	 */
	private static boolean bInitialized = false;
	/**
	 * Starts true, and Initialize changes it only for a setting of exactly "1" or "0", so a
	 * missing or other value leaves authentication enabled; Authenticate and
	 * AuthenticateCredentials both refuse to run while it is false.
	 */
	public static boolean bEnableAuthenticateMethod = true;
	public static boolean bFirstAuthenticate = true;

	/**
	 * Synchronized so that concurrent first callers do not both read the configuration. For
	 * example, a CMEnableAuthenticateMethod of "0" turns authentication off, while "yes" or no
	 * setting leaves the current value.
	 */
	public static synchronized void Initialize() {
		if (!bInitialized) {
			bInitialized = true;
			IConfiguration config = CMConfiguration.getConfig();
			String setting = config.getString("CMEnableAuthenticateMethod");
			if (setting != null) {
				// compareTo returning 0 means exact, case-sensitive equality, so " 1" with a space
				// or "01" does not match either branch.
				if (0 == setting.compareTo("1")) {
					bEnableAuthenticateMethod = true;
				} else if (0 == setting.compareTo("0")) {
					bEnableAuthenticateMethod = false;
				}
			}
		}
	}

	/*
	 * construct a cam passport document based on the incoming passport id.
	 */
	public static String constructCAMPassportHeader(String sPassportID) {
		// Builds a bare biBusHeader holding only CAM/CAMPassport/id; validatePassport uses it. The
		// id is appended exactly as given, so the caller must pass text that is already valid
		// element content.
		StringBuffer passportDoc = new StringBuffer();
		passportDoc
				.append("<bus:biBusHeader xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		passportDoc.append("<CAM xsi:type=\"bus:CAM\">");
		passportDoc.append("<CAMPassport xsi:type=\"bus:CAMPassport\">");
		// The tab characters end up as whitespace text between the elements of the header.
		passportDoc
				.append("\t\t\t\t\t<id xsi:type=\"xsd:string\" xml:space=\"preserve\">");
		passportDoc.append(sPassportID);
		passportDoc.append("</id>");
		passportDoc.append("\t\t\t\t</CAMPassport>");
		passportDoc.append("\t\t\t</CAM>");
		passportDoc.append("\t\t</bus:biBusHeader>");

		return passportDoc.toString();
	}

	static String debug_PassportDoc = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">"
			+ "\t<SOAP-ENV:Header>"
			+ "\t\t<bus:biBusHeader xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">"
			+ "\t\t\t<CAM xsi:type=\"bus:CAM\">"
			+ "\t\t\t\t<CAMPassport xsi:type=\"bus:CAMPassport\">"
			+ "\t\t\t\t\t<id xsi:type=\"xsd:string\" xml:space=\"preserve\">110:a878ff02-7408-11d7-81f5-d185d09d5d16:4197803546</id>"
			+ "\t\t\t\t</CAMPassport>"
			+ "\t\t\t</CAM>"
			+ "\t\t\t<hdrSession xsi:type=\"bus:hdrSession\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "\t\t\t\t<setCookieVars xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:setCookieVar[2]\">"
			+ "\t\t\t\t\t<item xsi:type=\"bus:setCookieVar\">"
			+ "\t\t\t\t\t\t<name xsi:type=\"xsd:string\">CRN</name>"
			+ "\t\t\t\t\t\t<value xsi:type=\"xsd:string\">contentLocale%3Den%26productLocale%3Den%26format%3D%26timeZoneID%3DAmerica%252FNew_York%26</value>"
			+ "\t\t\t\t\t\t<maxAge xsi:type=\"xsd:int\">0</maxAge>"
			+ "\t\t\t\t\t</item>"
			+ "\t\t\t\t\t<item xsi:type=\"bus:setCookieVar\">"
			+ "\t\t\t\t\t\t<name xsi:type=\"xsd:string\" xml:space=\"preserve\">cam_passport</name>"
			+ "\t\t\t\t\t\t<value xsi:type=\"xsd:string\" xml:space=\"preserve\">110:a878ff02-7408-11d7-81f5-d185d09d5d16:4197803546</value>"
			+ "\t\t\t\t\t\t<maxAge xsi:type=\"xsd:int\">0</maxAge>"
			+ "\t\t\t\t\t</item>"
			+ "\t\t\t\t</setCookieVars>"
			+ "\t\t\t</hdrSession>"
			+ "\t\t</bus:biBusHeader>"
			+ "\t</SOAP-ENV:Header>"
			+ "\t<SOAP-ENV:Body>"
			+ "\t\t<cm:queryResponse xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">"
			+ "\t\t\t<queryResult xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:baseClass[6]\">"
			+ "\t\t\t\t<item xsi:type=\"cm:account\">"
			+ "\t\t\t\t\t<objectClass xsi:type=\"cm:classEnumProp\">"
			+ "\t\t\t\t\t\t<value xsi:type=\"cm:classEnum\">account</value>"
			+ "\t\t\t\t\t</objectClass>"
			+ "\t\t\t\t\t<searchPath xsi:type=\"cm:stringProp\">"
			+ "\t\t\t\t\t\t<value xsi:type=\"xsd:string\" xml:space=\"preserve\">CAMID(&quot;::Anonymous&quot;)</value>"
			+ "\t\t\t\t\t</searchPath>"
			+ "\t\t\t\t</item>"
			+ "\t\t\t\t<item xsi:type=\"cm:group\">"
			+ "\t\t\t\t\t<searchPath xsi:type=\"cm:stringProp\">"
			+ "\t\t\t\t\t\t<value xml:space=\"preserve\" xsi:type=\"xsd:string\">CAMID(&quot;::Everyone&quot;)</value>"
			+ "\t\t\t\t\t</searchPath>"
			+ "\t\t\t\t</item>"
			+ "\t\t\t\t<item xsi:type=\"cm:role\">"
			+ "\t\t\t\t\t<searchPath xsi:type=\"cm:stringProp\">"
			+ "\t\t\t\t\t\t<value xml:space=\"preserve\" xsi:type=\"xsd:string\">CAMID(&quot;::32:F4B190B518&quot;)</value>"
			+ "\t\t\t\t\t</searchPath>"
			+ "\t\t\t\t</item>"
			+ "\t\t\t\t<item xsi:type=\"cm:role\">"
			+ "\t\t\t\t\t<searchPath xsi:type=\"cm:stringProp\">"
			+ "\t\t\t\t\t\t<value xml:space=\"preserve\" xsi:type=\"xsd:string\">CAMID(&quot;::33:F4B190B518&quot;)</value>"
			+ "\t\t\t\t\t</searchPath>"
			+ "\t\t\t\t</item>"
			+ "\t\t\t\t<item xsi:type=\"cm:role\">"
			+ "\t\t\t\t\t<searchPath xsi:type=\"cm:stringProp\">"
			+ "\t\t\t\t\t\t<value xml:space=\"preserve\" xsi:type=\"xsd:string\">CAMID(&quot;::34:F4B190B518&quot;)</value>"
			+ "\t\t\t\t\t</searchPath>"
			+ "\t\t\t\t</item>"
			+ "\t\t\t\t<item xsi:type=\"cm:role\">"
			+ "\t\t\t\t\t<searchPath xsi:type=\"cm:stringProp\">"
			+ "\t\t\t\t\t\t<value xml:space=\"preserve\" xsi:type=\"xsd:string\">CAMID(&quot;::System Administrators&quot;)</value>"
			+ "\t\t\t\t\t</searchPath>"
			+ "\t\t\t\t</item>"
			+ "\t\t\t</queryResult>"
			+ "\t\t</cm:queryResponse>"
			+ "\t</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	/**
	 * do a logon/passport validate to the aaa depending upon the passed
	 * parameters.
	 * 
	 * @param headerEl
	 * @param bCreateUserAccount
	 *            create user account if it doesn't exist
	 * @param bIsValidate
	 *            authenticate or validate
	 * @param bIsLogoff
	 *            true if this is a log off
	 * @param bHasCredential
	 *            true if the header carries a credential path to resolve
	 * @return the passport document
	 * @throws CMException
	 */
	public static String Authenticate(XMLElement headerEl,
			boolean bCreateUserAccount, boolean bIsValidate, boolean bIsLogoff,
			boolean bHasCredential) throws CMException {
		// A null header fails before Initialize runs, so configuration is not read on this path.
		if (headerEl == null) {
			throw new CMException("cmAuthenticateFailed");
		}

		// Must run before the flag check; otherwise the field default of true would apply even
		// when configuration disables the method.
		Initialize();
		if (bEnableAuthenticateMethod == false) {
			throw new CMException(null, "cmNoAuthenticate");
		}
		// Changes headerEl in place before it is serialized: the CAMCredentialPath child is
		// removed, or renamed to CAMTrustedCredential with the resolved value, so makeXML below
		// sends the changed header.
		if (bHasCredential) {
			processAuthCredential(headerEl, bCreateUserAccount);
		}

		CMExecutionContext currContext = CMExecutionContext.get();

		// Serializes the header together with the context's CAM additional info and the optional
		// tracking child; the result is the text sent to the provider.
		String sHeader = headerEl.makeXML(
				"\t", true, true, true,
				true, currContext.getCAMAdditionalInfo(),
				headerEl.getOptionalChildWithName("tracking"));
		// The action is picked from the flags inside invokeCAMAuthenticate, and the returned
		// document may already be rewritten by processAuthRsp.
		String sPassportDoc = invokeCAMAuthenticate(sHeader,
				bCreateUserAccount, bIsValidate, bIsLogoff);

		// The trace reads user and passport from the context after processAuthRsp has updated it,
		// so it shows the new passport ID when one was issued.
		if (sPassportDoc != null) {
			if (CMIndicationGlobals.bSYS_Info_isEnabled) {
				CMIndications.CMTrace("cmPassportIs",
						new CMException.Parm[] {
								new CMException.Parm("User", CMExecutionContext
										.get().getCurrentUserDisplayName()),
								new CMException.Parm("UserID", CMExecutionContext
										.get().getCurrentUser()),
								new CMException.Parm("Passport",
										CMExecutionContext.get()
												.getAccManPassportID()) });
			}
		}
		return sPassportDoc;
	}

	/**
	 * Acts only when the header has CAM/CAMCredentialPath. Without bCreateUserAccount the path is
	 * dropped. With it, a service ID must be present; the path is looked up in the store with
	 * admin-query permission; the lookup must return exactly one CREDENTIAL row with a non-null
	 * credentials value; and the element is then rewritten in place as an anyType
	 * CAMTrustedCredential holding that value.
	 */
	private static void processAuthCredential(XMLElement headerEl,
			boolean bCreateUserAccount) throws CMException {
		CMStoreQueryResults credentialresults = null;
		XMLElement xmlCAM;
		try {
			xmlCAM = headerEl.getOptionalChildWithName("CAM");
			if (xmlCAM != null) {
				XMLElement xmlCAMCredential = xmlCAM
						.getOptionalChildWithName("CAMCredentialPath");
				if (xmlCAMCredential != null) {
					if (!bCreateUserAccount) {
						xmlCAM.deleteChildWithName("CAMCredentialPath");
					} else {
						String sServiceID = CMExecutionContext.get()
								.getServiceId();
						// A request without a service ID may not turn a credential path into a
						// trusted credential.
						if (sServiceID == null) {
							throw new CMException(
									"cmAuthenticateTCNotTrusted");
						} else {
							// The element text is the store path of the credential object, for
							// example a search path that should select one credential.
							String tcReferenceValue = xmlCAMCredential.value_;
							if (tcReferenceValue == null) {
								throw new CMException(
										"cmAuthenticateTCNullReference");
							}
							// Only the credentials property is requested, so getValue(0) below is
							// that property.
							CMStoreXPath credentialContext = new CMStoreXPath(
									tcReferenceValue);
							CMProperty[] props = new CMProperty[1];
							props[0] = CMProperty.CREDENTIALS;
							CMStore store = CMExecutionContext.get()
									.getStore();
							credentialresults = store.executeQuery(
									credentialContext, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY,
									null);
							// Zero rows means the reference selected nothing.
							if ((credentialresults == null)
									|| !credentialresults.next()) {
								throw new CMException(
										"cmAuthenticateTCInvalidReference",
										new CMException.Parm("reference",
												tcReferenceValue));
							} else {
								Object credentialValueObject = credentialresults
										.getValue(0);
								// Rows of any class other than CREDENTIAL are rejected even when
								// they have a value in column 0.
								if (credentialresults.getObjectClass() != CMObjectClass.CREDENTIAL) {
									throw new CMException(
											"cmAuthenticateTCInvalidReference",
											new CMException.Parm("reference",
													tcReferenceValue));
								}
								if (credentialValueObject == null) {
									throw new CMException(
											"cmAuthenticateTCInvalidSelection",
											new CMException.Parm("reference",
													tcReferenceValue));
								} else {
									// Renaming and retyping the same element keeps its place in
									// the CAM children, so the serialized header carries the
									// credential where the path was.
									xmlCAMCredential.name_ = "CAMTrustedCredential";
									xmlCAMCredential.xsiTypeNs_ = CMSOAPConstants.NS_XMLSCHEMA;
									xmlCAMCredential.xsiType_ = "anyType";
									xmlCAMCredential.value_ = query
											.readAnyTypePropertyValueIntoString(credentialValueObject);
									// A second row means the path selected more than one object,
									// which is rejected as an invalid reference.
									if (credentialresults.next()) {
										throw new CMException(
												"cmAuthenticateTCInvalidReference",
												new CMException.Parm(
														"reference",
														tcReferenceValue));
									}
								}
							}
						}
					}
				}
			}
		} catch (CMException cme) {
			// Errors in the HDR section, which include the specific cmAuthenticateTC codes when
			// CMError files them there, are rethrown unchanged; any other CMException or exception
			// is wrapped as cmAuthenticateTCUnexpectedFault.
			String strErrType = CMError.getSection(cme.getCode());
			if (strErrType != null && strErrType.equalsIgnoreCase("HDR")) {
				throw cme;
			}

			throw new CMException(cme,
					"cmAuthenticateTCUnexpectedFault");
		} catch (Exception e) {
			throw new CMException(e, "cmAuthenticateTCUnexpectedFault");
		} finally {
			// Runs on every exit, including the throws above, so the query results are always
			// released once they exist.
			if (credentialresults != null) {
				credentialresults.release();
			}
		}
	}

	/**
	 * Wraps the provider call: it marks the context as in authentication, checks for cancellation,
	 * invokes, processes the response and marks the context authenticated. Logoff beats validate,
	 * which beats logon, so bIsLogoff=true with bIsValidate=true sends LOGOFF. Every failure comes
	 * out as cmAuthenticateFailed.
	 */
	private static String invokeCAMAuthenticate(String sHeader,
			boolean bCreateUserAccount, boolean bIsValidate, boolean bIsLogoff)
			throws CMException {
		// Authenticate user
		CMExecutionContext currContext = CMExecutionContext.get();
		String sPassportDoc = null;

		try {
			// CANCEL: Throw an exception if a cancellation has been requested
			currContext.setInCAMAuthenticate(true);
			// The cancel or timeout check runs with the in-authenticate flag already set, and a
			// cancellation here is wrapped as cmAuthenticateFailed like any other error.
			CMExecutionContext.checkCancelOrTimeOut();

			sPassportDoc = CMServlet.AAA.invoke(sHeader, bIsLogoff ? AAAProvider.Action.LOGOFF : bIsValidate ? AAAProvider.Action.VALIDATE : AAAProvider.Action.LOGON);

			// Process response back from CAM
			currContext.setInCAMAuthenticate(false);
			// The flag is cleared first, so the response processing (session setup, store account
			// creation) runs outside the authentication state.
			sPassportDoc = processAuthRsp(sPassportDoc, bCreateUserAccount,
					bIsValidate, bIsLogoff);
			// Reached only when processing succeeded, so a failed logon never marks the context
			// authenticated.
			currContext.Authenticated();
		} catch (AAAException ae) {
			throw new CMException(ae, "cmAuthenticateFailed");
		} catch (CMException e) {
			throw new CMException(e, "cmAuthenticateFailed");
		} catch (Exception e) {
			throw new CMException(e, "cmAuthenticateFailed");
		} finally {
			// Clears the flag on every path, including exceptions from invoke or the cancel check.
			currContext.setInCAMAuthenticate(false);
		}

		return sPassportDoc;
	}

	/**
	 * Updates the context from the provider response; a null document is a login failure. A
	 * passport ID that differs from the stored one (case-insensitive, and a null stored ID always
	 * differs) replaces it and forces the session setup. For example, validate with the same
	 * passport and bCreateUserAccount false leaves the session alone and returns the document
	 * unchanged.
	 */
	private static String processAuthRsp(String sPassportDoc,
			boolean bCreateUserAccount, boolean bIsValidate, boolean bIsLogoff)
			throws CMException, Exception {
		if (sPassportDoc != null) {
			AccManAuthResponse rsp = new AccManAuthResponse(sPassportDoc);
			CMExecutionContext currContext = CMExecutionContext.get();
			String sOldPassport = currContext.getAccManPassportID();
			String sNewPassport = rsp.getPassportID();
			if (sNewPassport != null
					&& !sNewPassport.equalsIgnoreCase(sOldPassport)) {
				// A new passport means the user really logged on, so the response is handled like
				// a logon even on a validate request.
				bIsValidate = false;
				currContext.setAccManPassportID(sNewPassport);
			}
			// Session setup happens for logon, for validate with a new passport, or whenever
			// bCreateUserAccount is set, but never for logoff.
			if ((bIsLogoff == false) && (bIsValidate == false || bCreateUserAccount == true)) {
				currContext.initializeASession(rsp, true);
				// When the context then holds a trusted credential, a store account is created for
				// the current user and the credential in the response is rewritten for that user,
				// so the returned document is the rewritten one.
				if (currContext.getTrustedCredential() != null) {
					CMStore store = currContext.getStore();
					store.createUserAccount(currContext.getCurrentUser(), null,
							currContext.getTrustedCredential());
					rsp.rewriteTrustedCredential(currContext.getCurrentUser());
					sPassportDoc = rsp.toString();
				}
			}

		} else {
			throw new CMException("cmLoginFailed");
		}

		return sPassportDoc;
	}

	/**
	 * Builds a logonAs header around a base64 credential: hdrSession is taken out, the CAM
	 * children are swapped for an action and a CAMTrustedCredential, the header is serialized,
	 * then the old children and hdrSession are put back. Returns the passport ID, not the whole
	 * document.
	 */
	public static String AuthenticateCredentials(XMLElement headerEl,
			String credentialValue) throws CMException {
		if (headerEl == null) {
			throw new CMException("cmAuthenticateFailed");
		}

		Initialize();
		if (bEnableAuthenticateMethod == false) {
			throw new CMException(null, "cmNoAuthenticate");
		}
		String sHeader = null;

		CMExecutionContext currContext = CMExecutionContext.get();
		ArrayList oldCAMChildren = null;
		ArrayList oldHDRSession = null;

		// hdrSession is left out of the logonAs request; its child list is kept so an equal
		// element can be added back afterwards.
		XMLElement xmlHdrSession = headerEl.getOptionalChildWithName("hdrSession");
		if(xmlHdrSession != null)
		{
			oldHDRSession = xmlHdrSession.children_;
			headerEl.deleteChildWithName("hdrSession");
		}

		try {
			XMLElement xmlCAM = headerEl.getOptionalChildWithName("CAM");
			if (xmlCAM != null) {
				// Holds the old child list so it can be reattached after serialization; when CAM
				// did not exist, this stays null and the new CAM element ends with null children.
				oldCAMChildren = xmlCAM.children_;
				xmlCAM.deleteChildren();
			} else {
				xmlCAM = new XMLElement();
				xmlCAM = headerEl.addChild(CMSOAPConstants.NS_BIBUS, "CAM",
						null, null);
			}
			xmlCAM
					.addChild(CMSOAPConstants.NS_BIBUS, "action",
							CMSOAPConstants.NS_BIBUS, "actionEnum", "logonAs");
			xmlCAM.addChild(CMSOAPConstants.NS_BIBUS, "CAMTrustedCredential",
					CMSOAPConstants.NS_XMLSCHEMA, "base64Binary",
					credentialValue);
			sHeader = headerEl.makeXML(
					"\t", true, true, true,
					true, currContext.getCAMAdditionalInfo(),
					headerEl.getOptionalChildWithName("tracking"));
			// Restores the header after serialization so the request's own header is not left with
			// the logonAs children.
			xmlCAM.children_ = oldCAMChildren;
			if(xmlHdrSession != null)
			{
				// The new hdrSession is added at the end, so its position among the header
				// children may differ from where it was removed.
				xmlHdrSession = headerEl.addChild((CMSOAPConstants.XMLNamespace)null,"hdrSession",CMSOAPConstants.NS_BIBUS, "hdrSession");
				xmlHdrSession.children_ = oldHDRSession;
			}
		} catch (Exception e) {
			throw new CMException(e, "cmAuthenticateTCUnexpectedFault");
		}

		// Authenticate user
		String passportValue = "";
		try {
			String sPassportDoc = null;
			sPassportDoc = CMServlet.AAA.invoke(sHeader, AAAProvider.Action.LOGONAS);
			// Only the passport ID from the response is returned to the caller.
			passportValue = processAuthCredRsp(sPassportDoc);

		} catch (AAAException ae) {
			throw new CMException(ae, "cmAuthenticateFailed");
		} catch (CMException e) {
			throw new CMException(e, "cmAuthenticateFailed");
		} catch (Exception e) {
			throw new CMException(e, "cmAuthenticateFailed");
		}

		return passportValue;
	}

	/**
	 * Parses the response, takes its passport ID and sets up the session with false as the second
	 * argument, where Authenticate's path passes true; a null document is a login failure.
	 */
	private static String processAuthCredRsp(String sPassportDoc)
			throws CMException, Exception {
		String passportValue = "";
		if (sPassportDoc != null) {
			CMExecutionContext currContext = CMExecutionContext.get();
			AccManAuthResponse authRsp = new AccManAuthResponse(sPassportDoc);
			passportValue = authRsp.getPassportID();
			currContext.initializeASession(authRsp, false);
		} else {
			throw new CMException("cmLoginFailed");
		}
		return passportValue;
	}

	/**
	 * Writes the start of a SOAP-encoded array element up to and including "[", leaving the tag
	 * open; the caller must append the size and close it, as the private overload does. For
	 * example, ("value","cm","policy") gives <value xsi:type="SOAP-ENC:Array"
	 * SOAP-ENC:arrayType="cm:policy[.
	 */
	public static void writeArrayElement(StringBuffer out, String elementName,
			String arrayTypePrefix, String arrayType) {
		out.append("<");
		out.append(elementName);
		out.append(" ");
		out.append("xsi");
		out.append(":");
		out.append("type");
		out.append("=\"");
		out.append("SOAP-ENC");
		out.append(":");
		out.append("Array");
		out.append("\" ");
		out.append("SOAP-ENC");
		out.append(":");
		out.append("arrayType");
		out.append("=\"");
		out.append(arrayTypePrefix);
		out.append(":");
		out.append(arrayType);
		out.append("[");
	}

	/**
	 * Completes the array tag, for example size 3 gives "3]">" followed by CRLF.
	 */
	private static void writeArrayElement(StringBuffer out,
			String elementName, String arrayTypePrefix, String arrayType,
			int size) {
		writeArrayElement(out, elementName, arrayTypePrefix, arrayType);
		out.append(Integer.toString(size));
		out.append("]\">\r\n");
	}

	/**
	 * Writes an open start tag with an xsi:type; the element stays open until writeEndElement.
	 */
	private static void writeElement(StringBuffer out, String elementName,
			String typePrefix, String type) {
		out.append("<");
		out.append(elementName);
		out.append(" ");
		out.append("xsi");
		out.append(":");
		out.append("type");
		out.append("=\"");
		out.append(typePrefix);
		out.append(":");
		out.append(type);
		out.append("\">");
	}

	/**
	 * The value is appended as is, so callers must XML-encode it first, as createAPolicy does for
	 * search paths.
	 */
	private static void writeElement(StringBuffer out, String elementName,
			String typePrefix, String type, String value) {
		writeElement(out, elementName, typePrefix, type);
		out.append(value);
		out.append("</");
		out.append(elementName);
		out.append(">\r\n");
	}

	private static void writeEndElement(StringBuffer out, String elementName) {
		out.append("</");
		out.append(elementName);
		out.append(">\r\n");
	}

	/**
	 * Writes one permission item as a name plus access pair, for example read and grant.
	 */
	private static void writePermissionElement(StringBuffer policyXML,
			String strName, String strAccess) {
		writeElement(policyXML, "item", "cm",
				"permission");
		writeElement(policyXML, "name", "xsd",
				CMPropertyTypes.XML_STRING.getName(), strName);
		writeElement(policyXML, "access", "cm",
				"accessEnum", strAccess);
		writeEndElement(policyXML, "item");
	}

	/*
	 * A policy definition is an array of rows. Each row contains: 0 - a
	 * searchpath of the location where the policy is being placed 1 - a
	 * boolean value for the read permission 2 - a boolean value for the write
	 * permission 3 - a boolean value for the execute permission 4 - a boolean
	 * value for the setpolicy permission 5 - a boolean value for the traverse
	 * permission
	 */
	public static byte[] createAPolicy(Object[][] policyDefinition)
			throws AAAException {
		// Each row must have a String in column 0 and Booleans in columns 1 to 5; a null or
		// another type there throws NullPointerException or ClassCastException. The XML is
		// serialized into a string and CreatePolicy turns it into policy bytes.
		StringBuffer policyXML = new StringBuffer(2048);

		// Write the header
		policyXML.append("<");
		policyXML.append("policies");
		policyXML.append(" ");
		policyXML
				.append(" xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\"");
		policyXML
				.append(" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"");
		policyXML
				.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		policyXML
				.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
		// The array size is the row count; an empty definition gives a cm:policy[0] array with no
		// items.
		writeArrayElement(policyXML, "value", "cm",
				"policy", policyDefinition.length);

		// Write each policy
		for (int i = 0; i < policyDefinition.length; i++) {
			writeElement(policyXML, "item", "cm",
					"policy");
			writeElement(policyXML, "securityObject",
					"cm", "baseClass");
			writeElement(policyXML, CMProperty.SEARCHPATH.getName(),
					"cm",
					CMPropertyTypes.XML_STRING.getPropertyTypeName());
			writeElement(policyXML, "value",
					"xsd",
					CMPropertyTypes.XML_STRING.getName(),
					CMXMLUtils.encode((String) policyDefinition[i][0]));
			writeEndElement(policyXML, CMProperty.SEARCHPATH.getName());
			writeEndElement(policyXML, "securityObject");

			// Write the permissions
			int numPerms = 0;
			// The granted permissions are counted first because the arrayType size must equal the
			// number of items written below. For example, row {path, TRUE, FALSE, TRUE, FALSE,
			// TRUE} counts 3 and writes read, execute and traverse.
			for (int iPerm = 1; iPerm < 6; iPerm++) {
				if (((Boolean) policyDefinition[i][iPerm]).booleanValue() == true)
					numPerms += 1;
			}
			writeArrayElement(policyXML, "permissions",
					"cm", "permission", numPerms);
			{
				// Items are always written in the order read, write, execute, setPolicy, traverse,
				// whatever the column order means to the caller.
				if (((Boolean) policyDefinition[i][1]).booleanValue())
					writePermissionElement(policyXML, "read", "grant");
				if (((Boolean) policyDefinition[i][2]).booleanValue())
					writePermissionElement(policyXML, "write", "grant");
				if (((Boolean) policyDefinition[i][3]).booleanValue())
					writePermissionElement(policyXML, "execute", "grant");
				if (((Boolean) policyDefinition[i][4]).booleanValue())
					writePermissionElement(policyXML, "setPolicy", "grant");
				if (((Boolean) policyDefinition[i][5]).booleanValue())
					writePermissionElement(policyXML, "traverse", "grant");
			}
			writeEndElement(policyXML, "permissions");
			writeEndElement(policyXML, "item");
		}
		writeEndElement(policyXML, "value");
		writeEndElement(policyXML, "policies");

		String strpolicyXML = policyXML.toString();
		byte[] arrPolicy = CMServlet.AAA.CreatePolicy(strpolicyXML,
				CMExecutionContext.get().getCAMAdditionalInfo());

		return arrPolicy;
	}

	public static byte[] createUserSessionPolicyFromTemplate(String sUserCAMID,
			byte[] templatePolicy) throws AAAException, Exception {
		// A session policy for the user; the user is anonymous only when the CAMID is exactly
		// "::Anonymous".
		return createUserAccountPolicyFromTemplate(sUserCAMID, templatePolicy,
				sUserCAMID.equals("::Anonymous"), true);
	}

	public static byte[] createUserAccountPolicyFromTemplate(String sUserCAMID,
			byte[] templatePolicy, boolean isAnonymous) throws AAAException,
			Exception {
		// An account policy; the caller says whether the account is anonymous.
		return createUserAccountPolicyFromTemplate(sUserCAMID, templatePolicy,
				isAnonymous, false);
	}

	public static byte[] createUserAccountPolicyFromTemplate(String sUserCAMID,
			byte[] templatePolicy, boolean isAnonymous, boolean bSession)
			throws AAAException, Exception {
		// The provider describes the template bytes as XML; every policy whose first searchPath
		// value contains "::Everyone" is removed and an owner policy is added. The owner always
		// gets read, traverse and execute, gets write unless the account is anonymous and this is
		// not a session, and gets setPolicy only for a non-anonymous account policy. If the XML
		// cannot be parsed, the described template is passed to CreatePolicy unchanged.
		String xmlPolicy = CMServlet.AAA.DescribePolicy(null, templatePolicy,
				null, null);

		try {
			XMLDoc xmlDoc = null;
			XMLDocParser parser = new XMLDocParser();
			xmlDoc = parser.readXML(xmlPolicy);
			if (xmlDoc != null && xmlDoc.getRootXMLElement() != null) {
				XMLElement xmlPolicies = xmlDoc.getRootXMLElement()
						.getOptionalChildWithName("value");
				if (xmlPolicies != null) {
					ArrayList children = xmlPolicies.getChildren();
					for (int i = 0; i < children.size(); i++) {
						XMLElement securityObj = ((XMLElement) children.get(i))
								.getOptionalChildWithName("securityObject");
						if (securityObj != null) {
							XMLElement sp = securityObj
									.getOptionalChildWithName("searchPath");
							// Only the first child of searchPath is checked, and a match is by
							// substring, so any value containing "::Everyone" is removed.
							if (sp != null && sp.children_ != null) {
								XMLElement value = sp.children_
										.get(0);
								if (value != null
										&& value.value_.indexOf("::Everyone") >= 0) {
									// Remove all "::Everyone" policies
									children.remove(i);
									// Stepping back after the removal makes the loop check the
									// element that moved into slot i.
									i--;
								}
							}
						}
					}
					// add the item to set the proper permissions for the owner
					if (sUserCAMID != null) {
						XMLElement newPolicy = xmlPolicies.addChild(null,
								"item",
								CMSOAPConstants.NS_BIBUS,
								"policy", null);
						XMLElement elem = newPolicy.addChild(null,
								"securityObject", CMSOAPConstants.NS_BIBUS,
								"baseClass", null);
						elem = elem.addChild(null, "searchPath",
								CMSOAPConstants.NS_BIBUS, "stringProp", null);
						elem = elem.addChild(null, "value",
								CMSOAPConstants.NS_XMLSCHEMA, "string",
								"CAMID(\"" + sUserCAMID + "\")");
						XMLElement elemPerms = newPolicy.addChild(null,
								"permissions", CMSOAPConstants.NS_BIBUS,
								"permission", null);
						// Marks the permissions element as an array for serialization.
						elemPerms.isArray_ = true;

						XMLElement permItem = elemPerms.addChild(null, "item",
								CMSOAPConstants.NS_BIBUS, "permission", null);
						elem = permItem.addChild(null, "name",
								CMSOAPConstants.NS_XMLSCHEMA, "string", "read");
						elem = permItem.addChild(null, "access",
								CMSOAPConstants.NS_BIBUS, "accessEnum",
								"grant");

						permItem = elemPerms.addChild(null, "item",
								CMSOAPConstants.NS_BIBUS, "permission", null);
						elem = permItem.addChild(null, "name",
								CMSOAPConstants.NS_XMLSCHEMA, "string",
								"traverse");
						elem = permItem.addChild(null, "access",
								CMSOAPConstants.NS_BIBUS, "accessEnum",
								"grant");

						// Worked cases: a non-anonymous account gets read, traverse, write,
						// setPolicy, execute; an anonymous account gets read, traverse, execute;
						// any session gets read, traverse, write, execute.
						if (!isAnonymous || bSession) {
							permItem = elemPerms.addChild(null, "item",
									CMSOAPConstants.NS_BIBUS, "permission",
									null);
							elem = permItem.addChild(null, "name",
									CMSOAPConstants.NS_XMLSCHEMA, "string",
									"write");
							elem = permItem.addChild(null, "access",
									CMSOAPConstants.NS_BIBUS, "accessEnum",
									"grant");

							if (!bSession) {
								permItem = elemPerms.addChild(null, "item",
										CMSOAPConstants.NS_BIBUS, "permission",
										null);
								elem = permItem.addChild(null, "name",
										CMSOAPConstants.NS_XMLSCHEMA,
										"string", "setPolicy");
								elem = permItem.addChild(null, "access",
										CMSOAPConstants.NS_BIBUS, "accessEnum",
										"grant");
							}
						}

						permItem = elemPerms.addChild(null, "item",
								CMSOAPConstants.NS_BIBUS, "permission", null);
						elem = permItem.addChild(null, "name",
								CMSOAPConstants.NS_XMLSCHEMA, "string",
								"execute");
						elem = permItem.addChild(null, "access",
								CMSOAPConstants.NS_BIBUS, "accessEnum",
								"grant");
					}
				}
			}
			// The edited tree is serialized back over the described XML, so CreatePolicy gets the
			// changed policy.
			xmlPolicy = xmlDoc.getRootXMLElement().makeXML(null, true, true);
		} catch (SAXException e) {
			// Fall back to the policy as described by CAM
		} catch (IOException e) {
			// Fall back to the policy as described by CAM
		}
		return CMServlet.AAA.CreatePolicy(xmlPolicy, CMExecutionContext.get()
				.getCAMAdditionalInfo());
	}

	public static ArrayList parseAncestorsValue(Node propNode, String camObject)
			throws CMException {
		ArrayList retArray = new ArrayList();
		// Only the first value element is used; each searchPath below it is one ancestor.
		NodeList values = ((Element) propNode).getElementsByTagName("value");
		Node propValue = values.item(0);

		NodeList ancestorSPNodes = ((Element) propValue)
				.getElementsByTagName("searchPath");
		int numNodes = ancestorSPNodes.getLength();

		// The list of ancestors must have 2 or more items in order to be a
		// valid SOAP response
		if (numNodes < 2) {
			throw new CMException("cmBadCAMPropValue", new CMException.Parm(
					"Property", CMProperty.ANCESTORS.getName()),
					new CMException.Parm("Object", camObject));
		}

		for (int iSP = 0; iSP < numNodes; iSP++) {
			Node searchPathNode = ancestorSPNodes.item(iSP);
			if (searchPathNode == null) {
				throw new CMException("cmBadCAMPropValue", new CMException.Parm(
						"Property", CMProperty.ANCESTORS.getName()),
						new CMException.Parm("Object", camObject));
			}
			String sNodePath = searchPathNode.getFirstChild().getNodeValue();
			if (sNodePath.startsWith("/")) {
				retArray.add(sNodePath);
			} else {
				if (sNodePath.startsWith("CAMID('")) {
					// The first and last quote are used, so quotes inside the id stay in it; text
					// with neither wrapper is used whole as the id.
					sNodePath = sNodePath.substring(sNodePath.indexOf('\'') + 1, sNodePath.lastIndexOf('\''));
				} else if (sNodePath.startsWith("CAMID(\"")) {
					sNodePath = sNodePath.substring(sNodePath.indexOf('\"') + 1, sNodePath.lastIndexOf('\"'));
				}
				retArray
						.add("/directory//*[@id=" + CMStoreXPath.attributeQuoteString(sNodePath) + "]");
			}
		}
		return retArray;
	}

	/**
	 * Serializes the node through DOMWriter into bytes and decodes them as UTF-8; a null node
	 * gives null. Every Java platform supports UTF-8, so the catch only maps the checked exception
	 * to a property-data error.
	 */
	public static String parseParametersValue(Node propNode)
			throws CMException {
		String propValue = null;
		if (propNode != null) {
			try {
				ByteArrayOutputStream baout = new ByteArrayOutputStream();
				DOMWriter domWriter = new DOMWriter(true, baout);
				domWriter.print(propNode);
				propValue = baout.toString("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new CMException(e, "cmBadPropertyData",
						new CMException.Parm("Property",
								CMProperty.PARAMETERS.getName()));
			}
		}
		return propValue;
	}

	/**
	 * Collects the text of the first child of each item element under the node, in document order;
	 * duplicates are kept.
	 */
	public static ArrayList parseCapabilitesValue(Node propNode) {
		ArrayList caps = new ArrayList();
		NodeList capsNodes = ((Element) propNode).getElementsByTagName("item");
		for (int iCap = 0; iCap < capsNodes.getLength(); iCap++) {
			Node capItemNode = capsNodes.item(iCap);
			Node capTextNode = capItemNode.getFirstChild();
			String sCap = capTextNode.getNodeValue();
			caps.add(sCap);
		}
		return caps;
	}

	/**
	 * Returns the user's ancestor store paths, then the user's own id path, then, when
	 * bReturnClass is set, the object class from the response, so the list can mix Strings and a
	 * CMObjectClass. Null comes back when the provider returns nothing or the response cannot be
	 * parsed.
	 */
	public static ArrayList getAncestorsAndSelf(String sUserID,
			boolean bReturnClass) throws AAAException, CMException {
		if (sUserID.equals("::Anonymous")) {
			ArrayList ret = new ArrayList();
			ret.add("/directory");
			ret.add("/directory//*[@id=':']");
			// sUserID is encoded in case it is not canonical.
			ret.add("/directory//*[@id='"
					+ CMStoreXPath.attributeEncodeString(sUserID, '\'')
					+ "']");
			return ret;
		}

		// The user id is XML-encoded because it goes inside the search element text of the query.
		String sCAMIDPath = "CAMID(\"" + CMXMLUtils.encode(sUserID) + "\")";
		StringBuffer query = new StringBuffer();
		query.append(CMSOAPConstants.SOAPEnvHeaderStart);
		query.append(CMExecutionContext.get().getCAMAdditionalInfo());
		query.append(CMSOAPConstants.SOAPHeaderToBody);
		query.append("<bus:query><search>");
		query.append(sCAMIDPath);
		query
				.append("</search><properties xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[1]\">");
		query
				.append("<item xsi:type='bus:propEnum'>ancestors</item>");
		query.append("</properties></bus:query>");
		query.append(CMSOAPConstants.SOAPBodyEnvEnd);

		String results = null;
		try {
			// Searches with the context's passport ID; a provider failure is traced with the user
			// id and then rethrown unchanged.
			results = CMServlet.AAA.Search(CMExecutionContext.get()
					.getAccManPassportID(), query.toString());
		} catch (AAAException exaa) {
			// trace the CAM failure and rethrow it.
			CMIndications.CMTrace("cmBadSecurityID", new CMException.Parm("ID",
					sUserID), new CMException.Parm("Details", exaa.toString()));
			throw exaa;
		}

		if (results != null) {
			try {
				Document doc = CMXMLUtils.parse((new InputSource(new StringReader(
						results))));
				NodeList ancestorNodes = doc
						.getElementsByTagName(CMProperty.ANCESTORS.getName());
				// The response must contain exactly one ancestors element; none or several is a
				// bad property value.
				if (ancestorNodes == null || ancestorNodes.getLength() != 1) {
					throw new CMException("cmBadCAMPropValue",
							new CMException.Parm("Property", CMProperty.ANCESTORS.getName()),
							new CMException.Parm("Object", sCAMIDPath));
				}
				ArrayList ret = parseAncestorsValue(ancestorNodes.item(0),
						sCAMIDPath);
				// The user's own path comes last, after all ancestors.
				ret.add("/directory//*[@id="
						+ CMStoreXPath.attributeQuoteString(sUserID)
						+ "]");
				if (bReturnClass) {
					// The class comes from the type attribute of the first item element, for
					// example "cm:account" is looked up as "account".
					NodeList objectNodes = doc.getElementsByTagName("item");
					Node itemNode = objectNodes.item(0);
					String sClass = CMDOMUtils.getTypeValue((Element)itemNode);
					CMObjectClass objClass = getObjectClassFromTypeAttr(sClass);
					ret.add(objClass);
				}

				return ret;
			} catch (SAXException ex) {
				return null;
			} catch (IOException ex) {
				return null;
			}
		}
		return null;

	}

	/**
	 * Strips a prefix up to the first colon only when the colon is past position 0, so
	 * "cm:account" becomes "account" and ":x" stays as is. A CMException from the store lookup
	 * gives null.
	 */
	public static CMObjectClass getObjectClassFromTypeAttr(String attrValue) {
		try {
			int colonPos = attrValue.indexOf(":");
			if(colonPos > 0)
			attrValue = attrValue.substring(colonPos + 1);
			return CMExecutionContext.get().getStore().getObjectClasses().getClassByName(attrValue);
				
		} catch (CMException ex1) {
			return null;
			
		}
	}
	
	/**
	 * Asks the provider for the searchPath of an external reference and returns its text. More
	 * than one value element means the reference selected several objects and is an error; none
	 * gives null, as do a null response or a parse failure. Provider errors propagate.
	 */
	public static String normalizeExternalSearch(String externalReference)
			throws AAAException, CMException {
		StringBuffer queryBuf = new StringBuffer();
		queryBuf.append(CMSOAPConstants.SOAPEnvHeaderStart);
		queryBuf.append(CMExecutionContext.get().getCAMAdditionalInfo());
		queryBuf.append(CMSOAPConstants.SOAPHeaderToBody);
		queryBuf.append("<bus:query><search>");
		queryBuf.append(CMXMLUtils.encode(externalReference));
		queryBuf
				.append("</search><properties xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[1]\">");
		queryBuf
				.append("<item xsi:type='cm:propEnum'>searchPath</item>");
		queryBuf.append("</properties></bus:query>");
		queryBuf.append(CMSOAPConstants.SOAPBodyEnvEnd);
		String query = queryBuf.toString();
		String results = null;
		results = CMServlet.AAA.Search(
				CMExecutionContext.get().getAccManPassportID(), query
						.toString());
		if (results != null) {
			try {
				Document doc = CMXMLUtils.parse((new InputSource(new StringReader(
						results))));
				NodeList spNodes = doc.getElementsByTagName("value");
				if (spNodes.getLength() > 1) {
					throw new CMException(
							"cmBadSecurityReferenceMultipleSelect", new CMException.Parm("Reference",externalReference));
					
				}
				Node searchPathNode = spNodes.item(0);
				if (searchPathNode == null) {
					return null;
				} else
					return searchPathNode.getFirstChild().getNodeValue();
			} catch (SAXException ex) {
				return null;
			} catch (IOException ex) {
				return null;
			}
		}
		return null;

	}

	/**
	 * A null reference gives null. A path with more than two steps whose first step holds a CAMID
	 * is returned as originally written with no provider call; any other path is resolved through
	 * its CAM query.
	 */
	public static String normalizeExternalSearch(CMStoreXPath externalReference)
			throws AAAException, CMException {
		if (externalReference == null)
			return null;
		String searchPath = externalReference.getCAMQuery();

		if (externalReference.size() > 2
				&& externalReference.getCAMIDFromFirstStep() != null) {
			return externalReference.getOriginalPath();
		}

		return normalizeExternalSearch(searchPath);
	}

	private static String makeDefaultAAAGenerateCredentialBiBusHeader(
			String namespace) {
		// Builds a generateCredential header from scratch when the request has no header. The
		// passport ID and additional info come from the context, a securityBlob is added only when
		// the context has one, and the namespace goes into a CAMNamespace form field as given.
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("<");
		strBuf.append("bus");
		strBuf.append(":");
		strBuf.append("biBusHeader");
		strBuf.append(" xsi:type=\"");
		strBuf.append("bus");
		strBuf.append(":");
		strBuf.append("biBusHeader");
		strBuf.append("\" xmlns:");
		strBuf.append("SOAP-ENC");
		strBuf.append("=\"");
		strBuf.append("http://schemas.xmlsoap.org/soap/encoding/");
		strBuf.append("\" xmlns:");
		strBuf.append("xsi");
		strBuf.append("=\"");
		strBuf.append("http://www.w3.org/2001/XMLSchema-instance");
		strBuf.append("\" xmlns:");
		strBuf.append("xsd");
		strBuf.append("=\"");
		strBuf.append("http://www.w3.org/2001/XMLSchema");
		strBuf.append("\" xmlns:");
		strBuf.append("bus");
		strBuf.append("=\"");
		strBuf.append("http://developer.norbevia.com/schemas/bibus/3/");
		strBuf.append("\">\n");
		// The additional info is placed right after the biBusHeader start tag, before CAM.
		strBuf.append(CMExecutionContext.get().getCAMAdditionalInfo());
		strBuf.append("\n\t<");
		strBuf.append("CAM");
		strBuf.append(" xsi:type=\"");
		strBuf.append("bus");
		strBuf.append(":");
		strBuf.append("CAM");
		strBuf.append("\">\n\t\t<");
		strBuf.append("CAMPassport");
		strBuf.append(" xsi:type=\"");
		strBuf.append("bus");
		strBuf.append(":");
		strBuf.append("CAMPassport");
		strBuf.append("\">\n\t\t\t<");
		strBuf.append("id");
		strBuf.append(" xsi:type=\"");
		strBuf.append("xsd");
		strBuf.append(":");
		strBuf.append("string");
		strBuf.append("\" xml:space=\"preserve\">");
		strBuf.append(CMExecutionContext.get().getAccManPassportID());
		strBuf.append("</");
		strBuf.append("id");
		strBuf.append(">\n\t\t</");
		strBuf.append("CAMPassport");
		strBuf.append(">\n\t\t");
		if (CMExecutionContext.get().getAccManSecurityBlob() != null) {
			strBuf.append("<");
			strBuf.append("securityBlob");
			strBuf.append(" xsi:type=\"xsd:base64Binary\">");
			strBuf.append(CMExecutionContext.get().getAccManSecurityBlob());
			strBuf.append("</");
			strBuf.append("securityBlob");
			strBuf.append(">\n\t\t");
		}
		strBuf.append("<action xsi:type=\"bus:actionEnum\">generateCredential");
		strBuf.append("</action>\n\t</");
		strBuf.append("CAM");
		strBuf.append(">\n\t<");
		strBuf.append("hdrSession");
		strBuf.append(" xsi:type=\"");
		strBuf.append("bus");
		strBuf.append(":");
		strBuf.append("hdrSession");
		strBuf.append("\">\n\t\t<formFieldVars xsi:type=\"");
		strBuf.append("SOAP-ENC");
		strBuf.append(":");
		strBuf.append("Array");
		strBuf.append("\" ");
		strBuf.append("SOAP-ENC");
		strBuf.append(":");
		strBuf.append("arrayType");
		strBuf.append("=\"");
		strBuf.append("bus");
		strBuf.append(":");
		strBuf.append("formFieldVar[]");
		strBuf.append("\">\n\t\t\t<");
		strBuf.append("item");
		strBuf.append(">\n\t\t\t\t<name xsi:type=\"");
		strBuf.append("xsd");
		strBuf.append(":");
		strBuf.append("string");
		strBuf.append("\" xml:space=\"preserve\">CAMNamespace</name>\n\t\t\t\t<value xsi:type=\"");
		strBuf.append("xsd");
		strBuf.append(":");
		strBuf.append("string");
		strBuf.append("\" xml:space=\"preserve\">");
		strBuf.append(namespace);
		strBuf.append("</value>\n\t\t\t</");
		strBuf.append("item");
		strBuf.append(">\n\t\t</formFieldVars>\n\t</");
		strBuf.append("hdrSession");
		strBuf.append(">\n</");
		strBuf.append("bus");
		strBuf.append(":");
		strBuf.append("biBusHeader");
		strBuf.append(">");
		return strBuf.toString();
	}
	
	private static String makeAAAGenerateCredentialBiBusHeader(
			XMLElement origBiBusHeader, String namespace) {
		// Edits the given header: adds a generateCredential action to CAM, creates hdrSession and
		// formFieldVars when missing, and appends a CAMNamespace item, then serializes it. The
		// header must already have a CAM child.
		XMLElement CAMElem = origBiBusHeader.getOptionalChildWithName("CAM");
		if(CAMElem.children_ == null)
			CAMElem.children_ = new ArrayList();
		CAMElem.addChild(null, "action", CMSOAPConstants.NS_BIBUS, "string", "generateCredential");
		XMLElement hdrSession = origBiBusHeader.getOptionalChildWithName("hdrSession");
		if(hdrSession == null)
		{
			hdrSession = new XMLElement("hdrSession", CMSOAPConstants.NS_BIBUS, "hdrSession");
			// A new hdrSession is appended after the existing children of the header.
			origBiBusHeader.children_.add(hdrSession);
		}
		if(hdrSession.children_ == null)
			hdrSession.children_ = new ArrayList();
		XMLElement formFieldVars = hdrSession.getOptionalChildWithName("formFieldVars");
		if(formFieldVars == null)
		{
			formFieldVars = new XMLElement("formFieldVars", CMSOAPConstants.NS_SOAP_ENC, "Array");
			hdrSession.children_.add(formFieldVars);
		}
		if(formFieldVars.children_ == null)
			formFieldVars.children_ = new ArrayList();
		XMLElement CAMNSElem = new XMLElement("item", false);
		CAMNSElem.addChild(null, "name", CMSOAPConstants.NS_XMLSCHEMA, "string", "CAMNamespace");
		CAMNSElem.addChild(null, "value", CMSOAPConstants.NS_XMLSCHEMA, "string", namespace);
		formFieldVars.children_.add(CAMNSElem);
		
		String sBusHeader = origBiBusHeader.makeXML("", true, true);
		
		// insert the CAM additional info right after the opening header tag
		String camAdditionalInfo = CMExecutionContext.get().getCAMAdditionalInfo();
		StringBuffer sRet = new StringBuffer(sBusHeader);
		// The additional info is inserted just past the first '>' of the serialized text.
		sRet.insert(sBusHeader.indexOf('>') + 1, camAdditionalInfo);
		return sRet.toString();

	}


	/**
	 * Gets the current user's credential for a namespace. It uses the request's original header
	 * when there is one, else a header built from scratch. A reply mentioning "Misunderstood" or
	 * "ErrorDetailDocument" or a null reply throws, while parse errors are logged and give null.
	 */
	public static String getCurrentUserCredentials(String namespace)
			throws AAAException, CMException {
		// Authenticate user
		XMLElement origBiBusHeader = CMExecutionContext.get().getContext().getRequestManager().getOriginalBiBusHeader();
		String authDoc;
		if(origBiBusHeader == null)
			authDoc = makeDefaultAAAGenerateCredentialBiBusHeader(namespace);
		else
		{
			// The edits below are applied to the element returned by copyFrom.
			origBiBusHeader = XMLElement.copyFrom(origBiBusHeader);
			authDoc = makeAAAGenerateCredentialBiBusHeader(origBiBusHeader,namespace);
		}
			
		String sPassportDoc = null;
		sPassportDoc = CMServlet.AAA.invoke(authDoc, AAAProvider.Action.GENERATECREDENTIAL);
		if (sPassportDoc != null) {
			// Any occurrence of either word in the reply text counts as a fault, not only in a
			// fault element.
			if ((sPassportDoc.lastIndexOf("Misunderstood") > -1)
					|| (sPassportDoc.lastIndexOf("ErrorDetailDocument") > -1)) {
				sPassportDoc = null;
	            throw new CMException("cmNoCredentialAccessDataSource");
			}

			try {				
				AccManAuthResponse rsp = new AccManAuthResponse(sPassportDoc);
				List rspList = rsp.getQueryResult();
				// The session is set up only when the reply carries a non-empty query result; the
				// credential is returned either way.
				if(rspList != null && rspList.size() > 0)
				{
					CMExecutionContext currContext = CMExecutionContext.get();
					currContext.initializeASession(rsp, true);
				}
					
				return rsp.getCurrentUserCredential();
			} catch (SAXException ex) {
				// Errors while reading the reply are logged rather than thrown, so the method
				// falls through and returns null.
				CMIndications.logException(ex, "cmNoCredentialAccessDataSource");
			} catch (Exception ex1) {
				CMIndications.logException(ex1, "cmNoCredentialAccessDataSource");
			}
		} else {
            throw new CMException("cmNoCredentialAccessDataSource");
		}
		return null;

	}

	// Logoff header fragments; the passport id goes between camLogoff2_ and
	// camLogoff3_.
	private static String camLogoff1_ = null;
	static {
		// Start tag of the logoff header with the xsd, xsi and bus namespace declarations and its
		// xsi:type, built once when the class loads. The field's = null runs first in textual
		// order, so this block's value is the one that stays.
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(CMSOAPConstants.NS_BIBUS.getPrefix()).append(":")
				.append("biBusHeader").append(" ");
		CMSOAPConstants.addXMLNSAttr(sb, CMSOAPConstants.NS_XMLSCHEMA);
		sb.append(" ");
		CMSOAPConstants.addXMLNSAttr(sb, CMSOAPConstants.NS_XMLSCHEMAINSTANCE);
		sb.append(" ");
		CMSOAPConstants.addXMLNSAttr(sb, CMSOAPConstants.NS_BIBUS);
		sb.append(" ");
		CMSOAPConstants.addXSITypeAttr(sb, CMSOAPConstants.NS_BIBUS,
				"biBusHeader");
		sb.append(">");
		camLogoff1_ = sb.toString();
	}

	private static String camLogoff2_ = null;
	static {
		// Opens CAM and CAMPassport and the id element; the passport ID must follow directly.
		StringBuffer sb2 = new StringBuffer();
		sb2.append("<").append("CAM").append(" ");
		CMSOAPConstants.addXSITypeAttr(sb2, CMSOAPConstants.NS_BIBUS, "CAM");
		sb2.append(">");
		sb2.append("<").append("CAMPassport").append(" ");
		CMSOAPConstants.addXSITypeAttr(sb2, CMSOAPConstants.NS_BIBUS,
				"CAMPassport");
		sb2.append(" xml:space=\"preserve\"");
		sb2.append(">");
		sb2.append("<").append("id").append(" ");
		CMSOAPConstants.addXSITypeAttr(sb2, CMSOAPConstants.NS_XMLSCHEMA,
				"string");
		sb2.append(">");
		camLogoff2_ = sb2.toString();
	}

	private static String camLogoff3_ = null;
	static {
		// Closes id and CAMPassport, adds the logoff action and closes CAM and the header.
		StringBuffer sb3 = new StringBuffer();
		sb3.append("</").append("id").append(">");
		sb3.append("</").append("CAMPassport").append(">");
		sb3.append("<").append("action").append(" ");
		CMSOAPConstants.addXSITypeAttr(sb3, CMSOAPConstants.NS_XMLSCHEMA,
				"string");
		sb3.append(">");
		sb3.append("logoff");
		sb3.append("</").append("action").append(">");
		sb3.append("</").append("CAM").append(">");
		sb3.append(CMSOAPConstants.sBUSHeaderEndElement);
		camLogoff3_ = sb3.toString();
	}

	/**
	 * do logoff the passport
	 * 
	 * @param passportID
	 * @throws AAAException
	 */
	public static void logoffPassport(String passportID) throws AAAException {
		// The parts join as header start tag, additional info, CAM and id start, passport ID, then
		// the closing part, so the additional info sits directly inside the header before CAM. The
		// ID is appended as given.
		StringBuffer sb = new StringBuffer();
		sb.append(camLogoff1_);
		sb.append(CMExecutionContext.get().getCAMAdditionalInfo());
		sb.append(camLogoff2_);
		sb.append(passportID);
		sb.append(camLogoff3_);
		CMExecutionContext ctx = CMExecutionContext.get();
		// The context is marked as in authentication around the provider call, as in
		// invokeCAMAuthenticate.
		ctx.setInCAMAuthenticate(true);
		CMServlet.AAA.invoke(sb.toString(), AAAProvider.Action.LOGOFF);
		ctx.setInCAMAuthenticate(false);
	}

	/**
	 * do validate a passport
	 * 
	 * @param sPassportID
	 * @throws AAAException
	 */
	public static void validatePassport(String sPassportID) throws AAAException {
		// Only checks the passport with the provider; the reply is ignored, and a failure shows up
		// as an AAAException.
		CMServlet.AAA.invoke(constructCAMPassportHeader(sPassportID), AAAProvider.Action.VALIDATE);
	}

	public static String generateTC() throws CMException {

		// Builds a header with the context's passport ID and a generateTC action; the reply is
		// processed like an authentication with account creation, then its CAMCredentialPath text
		// is returned. A reply without that element, or any error, gives cmCantGenerateTC.
		StringBuffer sb = new StringBuffer(256);
		sb.append("<bus:").append(
				"biBusHeader").append(" xsi:type=\"bus:").append("biBusHeader")
				.append("\" xmlns:").append("xsi").append("=\"").append(
						"http://www.w3.org/2001/XMLSchema-instance")
				.append("\" xmlns:").append("xsd").append("=\"")
				.append("http://www.w3.org/2001/XMLSchema").append(
						"\" xmlns:").append("bus").append("=\"").append(
						"http://developer.norbevia.com/schemas/bibus/3/").append("\">")
				.append("<").append("CAM").append(" xsi:type=\"").append("bus").append(":")
				.append("CAM").append("\">").append("<").append("CAMPassport")
				.append(" xsi:type=\"").append("bus").append(":").append("CAMPassport")
				.append("\">").append("<").append("id").append(
						" xsi:type=\"").append("xsd").append(":")
				.append("string").append("\" xml:space=\"preserve\">").append(
						CMExecutionContext.get().getAccManPassportID()).append(
						"</").append("id").append(">").append("</").append(
						"CAMPassport").append(">").append(
						"<action xsi:type=\"xsd:string\">generateTC</action>")
				.append("</").append("CAM").append(">").append("</bus:")
				.append("biBusHeader").append(">");

		String authResult;
		String credPath = null;
		try {
			authResult = null;
			authResult = CMServlet.AAA.invoke(sb.toString(), AAAProvider.Action.GENERATETRUSTEDCREDENTIAL);
			// With bCreateUserAccount true the session is always set up and any trusted credential
			// in the context is written into the returned document, which is then parsed.
			authResult = processAuthRsp(authResult, true, true, false);
			SAXReader reader = new SAXReader();
			// With this feature set, a reply containing a DOCTYPE declaration fails to parse and
			// becomes cmCantGenerateTC.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			org.dom4j.Document doc = reader.read(new StringReader(authResult));
			// The first CAMCredentialPath anywhere in the reply is used; later ones are ignored.
			org.dom4j.Node n = doc.selectSingleNode("//CAMCredentialPath");
			if (n != null) {
				credPath = n.getText();
			}
		} catch (Exception e) {
			throw new CMException(e, "cmCantGenerateTC");
		}
		if (credPath == null) {
			throw new CMException("cmCantGenerateTC");
		} else {
			return credPath;
		}
	}

}
