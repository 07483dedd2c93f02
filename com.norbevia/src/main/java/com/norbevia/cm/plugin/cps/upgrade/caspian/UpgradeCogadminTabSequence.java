/*
 * Picks new display sequence values for three named administration tabs from the search path and
 * XML name of a candidate object.
 */
package com.norbevia.cm.plugin.cps.upgrade.caspian;

import com.norbevia.cm.plugin.cps.upgrade.BaseUpgradeCogadminTabSequence;
import com.norbevia.cm.server.CMException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Assigns new display sequence values to the Status, Security and
 * Configuration tabs in Norbevia Administration.
 */
public class UpgradeCogadminTabSequence extends BaseUpgradeCogadminTabSequence {

	/**
	 * find() matches anywhere, so the path needs portalPackage followed by at least three
	 * pageletFolder segments, and further text may follow.
	 */
	private static Pattern SP_PATTERN = Pattern.compile( "portalPackage.*/pageletFolder.*/pageletFolder.*/pageletFolder");
	
	protected String upgradeToNewValue( String searchPath, String nameXML, String displaySequenceXML ) throws CMException {
		String upgradeNewValue = null;
		boolean foundPagelet = false;
		
		if( searchPath != null  ) {
			Matcher m = SP_PATTERN.matcher( searchPath );
			foundPagelet = m != null  ? m.find() : false;
		}
		
		// Returns null when the path fails the pattern, when either XML value is missing, or when
		// the name is none of the three tabs.
		if( !foundPagelet || nameXML == null || displaySequenceXML == null ) {
			return null;
		}
		
		if( isMatched( "Status", nameXML )){ // Status == 60
			upgradeNewValue = "60"; 	
		} else if( isMatched( "Security", nameXML ) ) { // Security == 50
			upgradeNewValue = "50";
		} else if( isMatched( "Configuration", nameXML ) ) { // Configuration == 40
			upgradeNewValue = "40";
		}
			
    	return upgradeNewValue;
    }
}
