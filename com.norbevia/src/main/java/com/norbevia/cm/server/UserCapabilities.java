package com.norbevia.cm.server;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMURLEncoder;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds the current user's capabilities, their XML form and the signature over that XML, all
 * computed once at construction.
 */
public class UserCapabilities {
	protected ArrayList currentUserCapabilities_ = null;
	protected String capabilitySignature_ = null;
	protected String userCapabilities_ = null;
	protected boolean bInitialized_ = false;

	public UserCapabilities(boolean requireAccessCheck) throws CMException {
		this(requireAccessCheck, true);
	}

	/**
	 * With initialize false the object stays uninitialized, so getUserCapabilitiesWithSignature
	 * throws until initialize runs.
	 */
	protected UserCapabilities(boolean requireAccessCheck, boolean initialize) throws CMException {
		if (initialize) {
			initialize(requireAccessCheck);
		}
	}

	/**
	 * initialize
	 * 
	 * UserCapabilities must be initialized before using any Methods contained in the class.
	 * 
	 * 
	 * @exception CMException
	 *                if an error occurs.
	 */
	private void initialize(boolean requireAccessCheck) throws CMException {
		// Order matters: the XML and signature are built from the list calculated first.
		calculateCurrentUserCapabilities(requireAccessCheck);
		setUserCapabilitiesAndSignature();
		bInitialized_ = true;
	}

	/**
	 * getCurrentUserCapabilities
	 * 
	 * 
	 * @return (ArrayList) returns the UserCapabilities as an array of strings.
	 */
	public ArrayList getCurrentUserCapabilities() {
		return currentUserCapabilities_;
	}

	/**
	 * getUserCapabilitiesWithSignature
	 * 
	 * Returns the UserCapabilities String.
	 * 
	 * @return (String) UserCapabilities and signature.
	 */
	public String getUserCapabilitiesWithSignature() throws CMException {
		if (!bInitialized_) {
			throw new IllegalArgumentException("UserCapabilities was not initialized!");
		}

		// With no capabilities, neither string is set and the result is empty rather than unsigned
		// XML.
		if (userCapabilities_ == null || capabilitySignature_ == null) {
			return "";
		} else {
			StringBuffer buffer = new StringBuffer(userCapabilities_);

			// Add in the signature
			buffer.append("<signature xsi:type=\"xsd:base64Binary\">");
			buffer.append(capabilitySignature_);
			buffer.append("</signature>");

			return buffer.toString();
		}
	}

	/**
	 * setUserCapabilitiesAndSignature
	 * 
	 * Create and sign a string of UserCapabilities
	 * 
	 * 
	 * @exception CMException
	 *                if an error occurs.
	 */
	private void setUserCapabilitiesAndSignature() throws CMException {
		// An empty or null list leaves both userCapabilities_ and capabilitySignature_ null.
		if (currentUserCapabilities_ != null && currentUserCapabilities_.size() > 0) {
			// create xml string of user capabilities
			userCapabilities_ = getCurrentUserCapabilitiesString(currentUserCapabilities_);

			byte[] signatureByteArray = null;
			try {
				// check CAM interface
				if (CMServlet.CAMFactory_ == null || CMServlet.CAMgenericTrustedSession_ == null) {
					throw new CMException("cmCAMCryptoInitFailed");
				}

				// sign the capabilities
				signatureByteArray = CMServlet.CAMgenericTrustedSession_
						.createTrustToken(userCapabilities_.getBytes());

			} catch (CAMCryptoException e) {
				// A signing failure is only logged; the object still initializes, with an empty
				// signature.
				CMIndications.logException(new CMException(e, "cmFailCreateSignature", new CMException.Parm("Value",
						userCapabilities_)));
			}

			// The signature is never null after a non-empty list: it falls back to "".
			if (signatureByteArray != null)
				capabilitySignature_ = new String(signatureByteArray);
			else
				capabilitySignature_ = "";
		}
	}

	/**
	 * getCurrentUserCapabilitiesString
	 * 
	 * Create a string of UserCapabilities.
	 * 
	 * @param currUserCapabilities
	 *            The array of capabilities.
	 * @return (String) The array of capabilities in xml readable format.
	 * 
	 * @exception CMException
	 *                if an error occurs.
	 */
	private static String getCurrentUserCapabilitiesString(ArrayList currUserCapabilities) throws CMException {
		String sRet = null;

		// Returns null for a null or empty list, not an empty element.
		if (currUserCapabilities != null && currUserCapabilities.size() > 0) {
			StringBuffer buf = new StringBuffer();

			// add beginning tag
			buf.append("<");
			buf.append("userCapabilities");
			buf.append(" xsi:type=\"SOAP-ENC:Array\"");
			buf.append(" SOAP-ENC:arrayType=\"bus:userCapabilityEnum[]\"");
			buf.append(">");

			// add each capability string
			Iterator iter = currUserCapabilities.iterator();
			while (iter.hasNext()) {
				buf.append("<item");
				buf.append(" xsi:type=\"bus:userCapabilityEnum\">");
				// Items appear in list order, which is ascending bit index because the list comes
				// from a sorted map.
				buf.append(iter.next().toString());
				buf.append("</item>");
			}

			// add end tag
			buf.append("</");
			buf.append("userCapabilities");
			buf.append(">");

			sRet = buf.toString();
		}

		return sRet;
	}

	/**
	 * getFormattedCookieValue
	 * 
	 * create a string from the array of capabilities and the signature for the cookie
	 * 
	 * 
	 * @return (String)
	 */
	public String getFormattedCookieValue() {
		// Cookie format is the hex bit fields, the cookie delimiter, then the URL-encoded
		// signature.
		if (currentUserCapabilities_ != null && currentUserCapabilities_.size() > 0) {
			// create the bit string
			StringBuffer buf = new StringBuffer();
			buf.append(compressCookieValue(currentUserCapabilities_, CMProperty.USERCAPABILITY));

			// append the signature
			buf.append(ueCAPABILITY_COOKIEPARM_DELIMITER);
			buf.append(CMURLEncoder.encode(capabilitySignature_));

			return buf.toString();
		} else
			return "";
	}

	/**
	 * compressCookieValue
	 * 
	 * This function compress the userCapabilities of this object to a string containing bit fields delimited by a ";"
	 * for each 32 bits.
	 * 
	 * @param userCapabilities
	 *            List of user capabilities.
	 * @param prop
	 *            CAPABILITY property containing the enumeration lookup for each capability.
	 * @return (String) list of bit fields delimited by ";"
	 */
	public static String compressCookieValue(ArrayList userCapabilities, CMProperty prop) {
		// Build a BitSet object to easily manipulate the bits
		StringBuffer buffer = new StringBuffer();
		Iterator iter = userCapabilities.iterator();
		int maxBitIndex = prop.getMaxBitIndex();
		BitSet bitSet = new BitSet(maxBitIndex);
		while (iter.hasNext()) {
			String userCapability = iter.next().toString();
			int bitIndex = prop.getEnumValueBitIndex(userCapability);
			if (bitIndex >= 0)
				bitSet.set(bitIndex);
		}
		// Chunks are emitted highest first, each covering 32 bits. Example: bits 0 and 33 set give
		// length() 34, so chunk is 2 and fromIndex 32; the output is "2", the delimiter, then "1".
		int chunk = bitSet.length() / 32 + 1;
		int fromIndex = (chunk - 1) * 32;
		long longV;
		for (; chunk > 0; chunk--) {
			// The last chunk stops at maxBitIndex so bits beyond the property's range are not
			// read.
			int toIndex = fromIndex + 32 < maxBitIndex ? fromIndex + 32 : maxBitIndex + 1;
			BitSet subBitSet = bitSet.get(fromIndex, toIndex);
			StringBuffer binaryBuf = new StringBuffer();
			// Bit 31 is written first, so the binary string reads most significant bit first.
			for (int k = 31; k >= 0; k--) {
				if (subBitSet.get(k))
					binaryBuf.append(1);
				else
					binaryBuf.append(0);
			}
			// Parsing as long keeps a set bit 31 from overflowing an int; toHexString drops
			// leading zeros, so an empty chunk prints "0".
			longV = Long.parseLong(binaryBuf.toString(), 2);
			String hexString = Long.toHexString(longV);
			buffer.append(hexString);
			if (chunk > 1)
				buffer.append(ueCAPABILITY_DELIMITER);
			// Walks down to the next lower 32-bit chunk.
			fromIndex -= 32;
		}
		return buffer.toString();
	}

	/**
	 * calculateCurrentUserCapabilities
	 * 
	 * Gets the user capabilities from the CM store. When the bRequireAccessCheck is set to true then it is expected to
	 * return the capabilities the user has execute access to. When bRequireAccessCheck is set to false then it returns
	 * all users' capabilities. If needed, the capabilities are then restricted to those whose components are
	 * installed.
	 * 
	 * @param bRequireAccessCheck
	 * 
	 * @exception CMException
	 *                if an error occurs.
	 */
	private void calculateCurrentUserCapabilities(boolean bRequireAccessCheck) throws CMException {
		/* TreeMap is used because it's a sorted map */
		SortedMap userCapabilitiesMap = new TreeMap();
		// The map is keyed by bit index, so capabilities with the same index collapse into one and
		// come out in index order.
		boolean bShouldQueryInstalledComponents = querySecuredObjects(userCapabilitiesMap, bRequireAccessCheck);
		Iterator keyIter = userCapabilitiesMap.keySet().iterator();
		ArrayList userCapabilities = new ArrayList();
		while (keyIter.hasNext()) {
			Object key = keyIter.next();
			String userCaps = userCapabilitiesMap.get(key).toString();
			userCapabilities.add(userCaps);
		}

		// The installed components are fetched only when a found capability depends on a
		// component.
		if (bShouldQueryInstalledComponents) {
			Set installedComponents = getInstalledComponents();
			computeIntersection(userCapabilities, installedComponents);
		}
		currentUserCapabilities_ = userCapabilities;
	}

	/**
	 * Only these capabilities trigger the installed-component lookup; ucToComponentMap also lists
	 * capabilities that are filtered only when the lookup already happens.
	 */
	private static HashSet componentDependentUCs = new HashSet(); // contains list of UCs that need a corresponding
																  // component running on the system
	private static HashMap ucToComponentMap; // maps UCs to the components they need
	static {
		componentDependentUCs.add("canUseQueryStudio");
		componentDependentUCs.add("canUseReportStudio");
		componentDependentUCs.add("canUseMetricStudio");
		componentDependentUCs.add("canUseEventStudio");
		componentDependentUCs.add("canUseAnalysisStudio");
		componentDependentUCs.add("canUsePowerPlay");
		componentDependentUCs.add("canUsePlanningContributor");
		componentDependentUCs.add("canUseControllerStudio");
		componentDependentUCs.add("canUseAdaptiveAnalytics");
		componentDependentUCs.add("canUseDashboardViewer");

		ucToComponentMap = new HashMap();
		ucToComponentMap.put("canUseQueryStudio", "queryStudio");
		ucToComponentMap.put("canUseReportStudio", "reportStudio");
		ucToComponentMap.put("canUseMetricStudio", "metricStudio");
		ucToComponentMap.put("canUseMetricsManagerAdministration", "metricStudio");
		ucToComponentMap.put("canUseMetricStudioEditView", "metricStudio");
		ucToComponentMap.put("canUseEventStudio", "eventStudio");
		ucToComponentMap.put("canUseAnalysisStudio", "analysisStudio");
		ucToComponentMap.put("canUsePowerPlay", "powerPlayStudio");
		ucToComponentMap.put("canUsePowerPlayAdministration", "powerPlayStudio");
		ucToComponentMap.put("canUsePlanningContributor", "planningContributor");
		ucToComponentMap.put("canUsePlanningAdministration", "planningContributor");
		ucToComponentMap.put("canUseControllerStudio", "controllerStudio");
		ucToComponentMap.put("canUseControllerAdministration", "controllerStudio");
		ucToComponentMap.put("canUseIndexSearch", "indexSearchService");
		ucToComponentMap.put("canOpenPowerPlayInReportStudio", "migrationService");
		ucToComponentMap.put("canOpenPowerPlayInAnalysisStudio", "migrationService");
		ucToComponentMap.put("canUseAdaptiveAnalytics", "adaptiveAnalytics");
		ucToComponentMap.put("canUseAdaptiveAnalyticsAdministration", "adaptiveAnalytics");
		ucToComponentMap.put("canUseDashboardViewer", "dashboardViewer");
		ucToComponentMap.put("canUseDashboardViewerFileManagement", "dashboardViewer");
	}

	/**
	 * querySecuredObjects gets all the secured functions and secured features, restricted to those the user has
	 * execute permission to when an access check is required.
	 * 
	 * @param userCapabilitiesMap
	 *            The map to be filled in
	 * @param bRequireAccessCheck
	 *            true that an access check should be performed; false otherwise.
	 * @return returns true if at least one of the found user capabilities is one of the componentDependentUCs that
	 *         have to be implemented by an installed component.
	 * @exception CMException
	 *                if an error occurs.
	 */
	private boolean querySecuredObjects(SortedMap userCapabilitiesMap, boolean bRequireAccessCheck) throws CMException {
		// Build the object store query
		String sSecuredObjectsQuery = buildSecuredObjectsQueryString(bRequireAccessCheck);
		/*
		 * assuming all components are running, until we can see that at least one of the securedfunctions matching the
		 * criterion belongs to a component-dependent UC
		 */
		boolean bShouldQueryInstalledComponents = false;

		// convert query to xpath format
		CMStorePath objectContext = null;
		try {
			// The query is built here from fixed parts, so a parse failure is treated as a
			// programming error rather than a CMException.
			objectContext = CMStoreXPath.parse(sSecuredObjectsQuery);
		} catch (CMStoreParseException ex) {
			throw new IllegalStateException("bad path: " + ex.toString());
		}

		CMProperty[] props = null;
		props = new CMProperty[1];
		props[0] = CMProperty.USERCAPABILITY;

		CMStore store = CMExecutionContext.get().getStore();
		CMStoreQueryResults results = null;
		try {
			try {
				results = store.executeQuery(objectContext, props, null, 0, 0, null); // perform query
			} catch (CMStoreObjectNotFound e) // no object found, leave the map empty
			{
				// No capability objects found: the map stays empty and no component lookup is
				// needed.
				return bShouldQueryInstalledComponents;
			}

			// For each securityFunction
			while (results.next()) {
				String userCapability;

				// Get the usercapability
				Object value = results.getValue(0);
				// Rows with a null value are skipped.
				if (value != null) {
					userCapability = value.toString();
					if (userCapability == null)
						continue;
				} else
					continue;

				// Get and merge the userCapabilities which have the same index
				userCapabilitiesMap.put(new Integer(props[0].getEnumValueBitIndex(userCapability)), userCapability);

				// if we haven't seen any UC from a component-dependent UC yet, check if the given UC is from one. If
				// so, then query the installedComponents property
				if (!bShouldQueryInstalledComponents && componentDependentUCs.contains(userCapability))
					bShouldQueryInstalledComponents = true;
			} // next securedObject
		} finally {
			// Results are released whether the loop finishes or throws.
			if (results != null)
				results.release();
		}
		return bShouldQueryInstalledComponents;
	}

	private final static String ueCAPABILITY_COOKIEPARM_DELIMITER = CMConstants.ueCOOKIE_DELIMITER;
	/**
	 * The chunk separator is URL-encoded so it can sit in a cookie value.
	 */
	private final static String ueCAPABILITY_DELIMITER = CMURLEncoder.encode(";");

	/**
	 * buildSecuredObjectsQueryString
	 * 
	 * Gets the query necessary to search the object store for secured objects.
	 * 
	 * 
	 * @return (String) object store query containing class type and name of securityfunction.
	 */
	private String buildSecuredObjectsQueryString(boolean bRequireAccessCheck) {
		StringBuffer sSecuredObjectsQuery = new StringBuffer();

		// Build the object store query
		sSecuredObjectsQuery.append("/");
		sSecuredObjectsQuery.append(CMObjectClass.CAPABILITY.getName());
		sSecuredObjectsQuery.append("/");
		sSecuredObjectsQuery.append("descendant");
		sSecuredObjectsQuery.append("::*");
		/*
		 * Filter for securityFunction objects OR securedFeature and we can look at the usercapability For the
		 * capability object itself, we are not doing any filtering based on usercapability values
		 */
		sSecuredObjectsQuery.append("[(@");
		sSecuredObjectsQuery.append(CMProperty.OBJECTCLASS.getName());
		sSecuredObjectsQuery.append("=");
		sSecuredObjectsQuery.append(CMStoreXPath.attributeQuoteString(CMObjectClass.SECUREDFUNCTION.getName()));
		sSecuredObjectsQuery.append(" or ");
		sSecuredObjectsQuery.append("@");
		sSecuredObjectsQuery.append(CMProperty.OBJECTCLASS.getName());
		sSecuredObjectsQuery.append("=");
		sSecuredObjectsQuery.append(CMStoreXPath.attributeQuoteString(CMObjectClass.SECUREDFEATURE.getName()));
		sSecuredObjectsQuery.append(")]");

		// Without the access check, every secured function and feature is returned regardless of
		// the user's permissions.
		if (bRequireAccessCheck) {
			// Retrieve objects that have execute permissions to the current user
			sSecuredObjectsQuery.append("[");
			sSecuredObjectsQuery.append("permission");
			sSecuredObjectsQuery.append("('");
			sSecuredObjectsQuery.append("execute");
			sSecuredObjectsQuery.append("')]");
		}

		return sSecuredObjectsQuery.toString();
	}

	/**
	 * Returns a set comprising of all installed component
	 * 
	 * @return a Set containing names of all the components that are being installed
	 */
	public static Set getInstalledComponents() throws CMException {
		InstalledComponentsCache cache = InstalledComponentsCache.getInstance();
		return cache.getInstalledComponents();
	}

	/**
	 * Removes from the list every UC that depends on a component which is not installed. UCs that do not map to a
	 * component are kept.
	 */
	public static void computeIntersection(ArrayList userCapabilities, Set installedComponents) {
		// Removes in place from the caller's list; capabilities with no mapped component are kept.
		for (int i = 0; i < userCapabilities.size(); i++) {
			String userCapability = userCapabilities.get(i).toString();
			Object component = ucToComponentMap.get(userCapability);
			if (component != null)
				if (!installedComponents.contains(component)) {
					userCapabilities.remove(i);
					// Step back so the element shifted into slot i is not skipped.
					i--;
				}
		}
	}

}
