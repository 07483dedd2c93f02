/*
 * Maps a size-unit name stored in the plug-in preference store to a binary multiplier and a short
 * display suffix. getPreferredSizeFactor and getPreferredSizeSuffix read the P_SIZE_UNITS key on
 * each call, so they follow the current setting. Any value other than the three larger unit names
 * falls back to bytes.
 */
package com.norbevia.cm.cmsize.preferences;

import com.norbevia.cm.cmsize.CMSizePlugin;

/**
 * Constant definitions for plug-in preferences
 */
public class CMSizePreferenceConstants {
	
	/**
	 * These full names are the values stored under P_SIZE_UNITS and matched by the lookup methods.
	 */
	public static final String SIZE_UNITS_BYTES = "Bytes";
	public static final String SIZE_UNITS_KB = "Kilobytes";
	public static final String SIZE_UNITS_MB = "Megabytes";
	public static final String SIZE_UNITS_GB = "Gigabytes";
	
	public static final String SIZE_UNITS_DISPLAY_B = "B";
	public static final String SIZE_UNITS_DISPLAY_KB = "KB";
	public static final String SIZE_UNITS_DISPLAY_MB = "MB";
	public static final String SIZE_UNITS_DISPLAY_GB = "GB";
	
	/**
	 * The preferred units for displaying sizes
	 */
	public static final String[] SIZE_UNITS = {
		SIZE_UNITS_BYTES,
		SIZE_UNITS_KB,
		SIZE_UNITS_MB,
		SIZE_UNITS_GB
	};
	
	public static final long SIZE_UNITS_FACTOR_B = 1;
	/**
	 * Each step shifts left by 10, which multiplies by 1024: KB is 1024, MB is 1048576 and GB is
	 * 1073741824.
	 */
	public static final long SIZE_UNITS_FACTOR_KB = SIZE_UNITS_FACTOR_B << 10;
	public static final long SIZE_UNITS_FACTOR_MB = SIZE_UNITS_FACTOR_KB << 10;
	public static final long SIZE_UNITS_FACTOR_GB = SIZE_UNITS_FACTOR_MB << 10;
	
	public static long getFactorForUnits(String units) {
		// Calling equals on the constant means a null argument matches nothing, so null or unknown
		// units yield factor 1.
		long factor = SIZE_UNITS_FACTOR_B;
		if (SIZE_UNITS_GB.equals(units)) {
			factor = SIZE_UNITS_FACTOR_GB;
		} else if (SIZE_UNITS_MB.equals(units)) {
			factor = SIZE_UNITS_FACTOR_MB;
		} else if (SIZE_UNITS_KB.equals(units)) {
			factor = SIZE_UNITS_FACTOR_KB;
		}
		return factor;
	}
	
	public static String getDisplayUnit(String units) {
		// The same fallback applies here: anything unmatched is shown as B.
		String display = SIZE_UNITS_DISPLAY_B;
		if (SIZE_UNITS_GB.equals(units)) {
			display = SIZE_UNITS_DISPLAY_GB;
		} else if (SIZE_UNITS_MB.equals(units)) {
			display = SIZE_UNITS_DISPLAY_MB;
		} else if (SIZE_UNITS_KB.equals(units)) {
			display = SIZE_UNITS_DISPLAY_KB;
		}
		return display;
	}
	
	public static long getPreferredSizeFactor() {
		String units = CMSizePlugin.getDefault().getPreferenceStore().getString(P_SIZE_UNITS);
		return getFactorForUnits(units);
	}
	
	public static String getPreferredSizeSuffix() {
		String units = CMSizePlugin.getDefault().getPreferenceStore().getString(P_SIZE_UNITS);
		return getDisplayUnit(units);
	}
	
	public static final String P_SIZE_UNITS = "com.norbevia.cm.cmsize.sizeUnits";
}
