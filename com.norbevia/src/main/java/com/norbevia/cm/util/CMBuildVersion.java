package com.norbevia.cm.util;

/**
 * Four-part version, compared field by field from product major to build minor.
 */
public class CMBuildVersion implements Comparable<Object> {
	public static final int PRODUCT_MAJOR = 0;
	public static final int PRODUCT_MINOR = 1;
	public static final int BUILD_MAJOR = 2;
	public static final int BUILD_MINOR = 3;


	/**
	 * Constructor for the CMBuildVersion object
	 *
	 * @param strVer  String containing the version.
	 */
	public CMBuildVersion(String strVer) {
		setTo(strVer);
	}

	/**
	 * Constructor for the CMBuildVersion object
	 *
	 * @param majVer Major version
	 * @param minVer Minor version
	 * @param majBld Major Build
	 * @param minBld Minor Build
	 */
	public CMBuildVersion(int majVer, int minVer, int majBld, int minBld) {
		setTo(majVer, minVer, majBld, minBld);
	}

	/**
	 * Copy constructor
	 *
	 * @param source Source object to copy
	 */
	public CMBuildVersion(CMBuildVersion source) {
		set(PRODUCT_MAJOR, source.get(PRODUCT_MAJOR));
		set(PRODUCT_MINOR, source.get(PRODUCT_MINOR));
		set(BUILD_MAJOR, source.get(BUILD_MAJOR));
		set(BUILD_MINOR, source.get(BUILD_MINOR));
	}


	/**
	 * Sets the version from a dotted string of four numbers.
	 *
	 * @param strVer  The new version value
	 * @exception NumberFormatException Bad value for one of the fields.
	 */
	public void setTo(String strVer) {
		int start=0;
		int end;
		// The first three fields must end with a dot; the rest of the string after the third dot
		// is the fourth field. For example, "10.2.1100.45" becomes {10, 2, 1100, 45}, while "10.2"
		// throws.
		for (int i=0; i<3; i++ ) {
			end = strVer.indexOf('.', start);
			if (end==-1) {
				throw new NumberFormatException("Invalid version number " + strVer);
			}
			ver_[i] = Integer.parseInt(strVer.substring(start, end), 10);
			start = end + 1;
		}
		// Any further dot ends up in the last field, so parseInt throws on strings such as
		// "1.2.3.4.5".
		ver_[BUILD_MINOR] = Integer.parseInt(strVer.substring(start), 10);;
	}


	/**
	 * Sets the version from its four fields.
	 *
	 * @param majVer Major version
	 * @param minVer Minor version
	 * @param majBld Major Build
	 * @param minBld Minor Build
	 */
	public void setTo(int majVer, int minVer, int majBld, int minBld) {
		ver_[PRODUCT_MAJOR] = majVer;
		ver_[PRODUCT_MINOR] = minVer;
		ver_[BUILD_MAJOR] = majBld;
		ver_[BUILD_MINOR] = minBld;
	}


	/**
	 * Compare this object to another build version.
	 *
	 * @param cmp Object, which is either a version string or an object of this class
	 * @return The difference of the first field that differs, or 0 if equal.
	 */
	public int compareTo(Object cmp) {
		CMBuildVersion other;
		if (cmp instanceof String) {
			// A string argument is parsed, so a badly formed string throws NumberFormatException
			// here.
			other = new CMBuildVersion((String)cmp);
		} else {
			other = (CMBuildVersion)cmp;
		}
		int result = 0;
		// The result is a difference, not just -1, 0 or 1; comparing 10.2 against 10.5 returns -3.
		// Values that far apart can overflow int.
		if ((result = ver_[PRODUCT_MAJOR] - other.ver_[PRODUCT_MAJOR]) != 0) {
			return result;
		}
		if ((result = ver_[PRODUCT_MINOR] - other.ver_[PRODUCT_MINOR]) != 0) {
			return result;
		}
		if ((result = ver_[BUILD_MAJOR] - other.ver_[BUILD_MAJOR]) != 0) {
			return result;
		}
		return ver_[BUILD_MINOR] - other.ver_[BUILD_MINOR];
	}


	/**
	 * Gets the string of this object.
	 *
	 * @return The string representation of the version object
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<4; i++) {
			if (i != 0) {
				buf.append('.');
			}
			buf.append(ver_[i]);
		}
		return buf.toString();
	}


	/**
	 * return the product version, that is major.minor without build numbers
	 *
	 * @return String-ified product version
	 */
	public String getReleaseVersion() {
		StringBuffer buf = new StringBuffer();
		// Only the first two fields are used, so 10.2.1100.45 gives "10.2".
		for (int i=0; i<2; i++) {
			if (i != 0) {
				buf.append('.');
			}
			buf.append(ver_[i]);
		}
		return buf.toString();
	}


	/**
	 * Sets a particular field of the version number. Valid fields are
	 * PRODUCT_MAJOR, PRODUCT_MINOR, BUILD_MAJOR and BUILD_MINOR.
	 *
	 * @param field The field to change
	 * @param value New value
	 */
	public void set(int field, int value) {
		ver_[field] = value;
	}


	/**
	 * Gets a particular field of the version number. Valid fields are
	 * PRODUCT_MAJOR, PRODUCT_MINOR, BUILD_MAJOR and BUILD_MINOR.
	 *
	 * @param field The field to get
	 * @return The field's value
	 */
	public int get(int field) {
		return ver_[field];
	}


	private int ver_[] = new int[4];
}
