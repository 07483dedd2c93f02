/*
 * Turns an authentication response string into an XML tree and reads the passport ID, trusted and
 * user credentials, passport cookie, session context and query result children from it. The
 * constructor rejects text that contains fault markers or has no root element, then parse walks
 * Header and biBusHeader, where a missing element raises cmAuthenticateFailed. hasCAMException
 * stores the exception element that isCAMExceptionRecoverable reads, so call it first.
 * rewriteTrustedCredential changes the parsed tree in place, so toString then renders the changed
 * XML.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.constants.CMSOAPConstants;

import java.util.List;

public class AccManAuthResponse {

	private XMLDoc doc_ = null;
	private String passportID_ = null;
	private String sessionContext_ = null;
	private String trustedCredential_ = null;
	/**
	 * Kept as the live element so rewriteTrustedCredential can change it in the tree.
	 */
	private XMLElement camTrCredentialEL_ = null;
	private XMLElement camEl_ = null;
	/**
	 * Set only by hasCAMException; stays null until that call finds an exception child.
	 */
	private XMLElement camExcpEl_ = null;
	private List<XMLElement> queryResult_ = null;
	private String currentUserCredential_ = null;

	private String cam_passportCookie_ = null;

	private static final String CAM_AUTHUNRECOVERABLE = "camAuthUnrecoverable";
	private static final String CAM_PASSPORTCOOKIE_NAME = "cam_passport";

	public AccManAuthResponse(String rsp) throws CMException, Exception {
		// A plain text search before parsing: either marker anywhere in the response fails
		// authentication.
		if(rsp.lastIndexOf("Misunderstood")>-1||rsp.lastIndexOf("ErrorDetailDocument")>-1){
			throw new CMException("cmAuthenticateFailed");
		}

		XMLDocParser parser = new XMLDocParser();
		doc_ = parser.readXML(rsp);
		if (doc_ == null || doc_.getRootXMLElement() == null) {
			throw new CMException("cmAuthenticateFailed");
		}
		parse();
	}

	public String getSessionContext() {
		return this.sessionContext_;
	}

	public String getPassportID() {
		return this.passportID_;
	}

	public String getTrustedCredential() {
		return this.trustedCredential_;
	}

	public List<XMLElement> getQueryResult() {
		return this.queryResult_;
	}

	public String getCurrentUserCredential() {
		return this.currentUserCredential_;
	}

	/**
	 * Renames and retypes the trusted credential element into a string credential path; for userID
	 * u1 the value becomes CAMID("u1")/credential. It does nothing when the response had no such
	 * element, and getTrustedCredential still returns the parsed value.
	 */
	public void rewriteTrustedCredential(String userID) {
		if (this.camTrCredentialEL_ != null) {
			this.camTrCredentialEL_.name_ = "CAMCredentialPath";
			this.camTrCredentialEL_.xsiTypeNs_ = CMSOAPConstants.NS_XMLSCHEMA;
			this.camTrCredentialEL_.xsiType_ = "string";
			this.camTrCredentialEL_.value_ = "CAMID(\"" + userID + "\")/credential";
		}
	}

	/**
	 * A CMException from the child lookup counts as no exception.
	 */
	public boolean hasCAMException() {
		boolean rc = false;

		try {
			if (this.camEl_ != null) {
				this.camExcpEl_ = this.camEl_.getChildWithName("exception");
				if (this.camExcpEl_ != null) {
					rc = true;
				}
			}
		} catch (CMException e) {
			rc = false;
		}
		return rc;
	}

	/**
	 * Returns true unless the stored exception's errorCodeString equals camAuthUnrecoverable or
	 * the lookup throws; with no stored exception element it returns true.
	 */
	public boolean isCAMExceptionRecoverable() {
		boolean rc = true;

		try {
			if (this.camExcpEl_ != null) {
				XMLElement errorCodeEl = this.camExcpEl_.getChildWithName("errorCodeString");
				if (errorCodeEl.value_.equals(CAM_AUTHUNRECOVERABLE)) {
					rc = false;
				}
			}
		} catch (CMException e) {
			rc = false;
		}
		return rc;
	}

	public String getCAMPassportCookie() {
		return this.cam_passportCookie_;
	}

	public String toString() {
		return doc_.getRootXMLElement().makeXML("\t", true, true);
	}

	private void parse() throws CMException {
		if (doc_ == null) {
			throw new CMException("cmAuthenticateFailed");
		}

		// Header and biBusHeader are required, while CAM and everything under it are optional.
		XMLElement xmlHeader = doc_.getRootXMLElement().getOptionalChildWithName("Header");
		if (xmlHeader == null) {
			throw new CMException("cmAuthenticateFailed");
		}

		xmlHeader = xmlHeader.getOptionalChildWithName("biBusHeader");
		if (xmlHeader == null) {
			throw new CMException("cmAuthenticateFailed");
		}

		camEl_ = xmlHeader.getOptionalChildWithName("CAM");
		if (camEl_ != null) {
			XMLElement xmlPassportID = camEl_.getOptionalChildWithName("CAMPassport");
			if (xmlPassportID != null) {
				passportID_ = xmlPassportID.getOptionalChildValueWithName("id");
			}

			camTrCredentialEL_ = camEl_.getOptionalChildWithName("CAMTrustedCredential");
			if (camTrCredentialEL_ != null && camTrCredentialEL_.value_ != null) {
				trustedCredential_ = camTrCredentialEL_.value_;
			}

			XMLElement camCredentialEL = camEl_.getOptionalChildWithName("CAMCredential");
			if (camCredentialEL != null) {
				currentUserCredential_ = camCredentialEL.value_;
			}
		}

		// xmlHeader now refers to biBusHeader, so both helpers search its children.
		processHdrSessionElement(xmlHeader);

		processTrackingElement(xmlHeader);

		// Unlike the header steps, this path uses getChildWithName, and queryResult_ becomes the
		// children of Body/queryResponse/queryResult.
		XMLElement el = doc_.getRootXMLElement().getChildWithName("Body");
		el = el.getChildWithName("queryResponse");
		el = el.getChildWithName("queryResult");
		queryResult_ = el.getChildren();
	}

	/**
	 * Scans the setCookieVars items; if several are named cam_passport, the last one's value is
	 * kept.
	 */
	private void processHdrSessionElement(XMLElement xmlHeader) {
		XMLElement hdrSessionEle = xmlHeader.getOptionalChildWithName("hdrSession");
		if (hdrSessionEle != null) {
			XMLElement setCookieVarsEle = hdrSessionEle.getOptionalChildWithName("setCookieVars");
			if (setCookieVarsEle != null) {
				List<XMLElement> children = setCookieVarsEle.getChildren();
				if (children != null) {
					for (int i = 0; i < children.size(); ++i) {
						XMLElement itemEle = children.get(i);
						if (itemEle.getOptionalChildValueWithName("name") != null
								&& itemEle.getOptionalChildValueWithName("name").equals(CAM_PASSPORTCOOKIE_NAME)) {
							this.cam_passportCookie_ = itemEle.getOptionalChildValueWithName("value");
						}
					}
				}
			}
		}
	}

	private void processTrackingElement(XMLElement xmlHeader) {
		XMLElement trackingEle = xmlHeader.getOptionalChildWithName("tracking");
		if (trackingEle != null) {
			XMLElement sessionContextEle = trackingEle.getOptionalChildWithName("sessionContext");
			// The session context is set only when the element has a value, otherwise it stays
			// null.
			if (sessionContextEle != null && sessionContextEle.value_ != null){
				sessionContext_ = sessionContextEle.value_;
			}
		}
	}
	
}
