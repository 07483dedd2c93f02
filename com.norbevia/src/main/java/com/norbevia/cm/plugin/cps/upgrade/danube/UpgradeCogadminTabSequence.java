/*
 * Assigns display sequence values to seven named top-level administration tabs, with values
 * descending from 60 to 10 in the order of the checks below.
 */
package com.norbevia.cm.plugin.cps.upgrade.danube;

import com.norbevia.cm.plugin.cps.upgrade.BaseUpgradeCogadminTabSequence;
import com.norbevia.cm.server.CMException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Assigns new display sequence values to the top level tabs in
 * Norbevia Administration.
 */
public class UpgradeCogadminTabSequence extends BaseUpgradeCogadminTabSequence {

	/**
	 * Unlike the caspian pattern, a pagelet segment must follow the three pageletFolder segments,
	 * so a path to folders alone does not match.
	 */
	private static Pattern SP_PATTERN = Pattern.compile( "portalPackage.*/pageletFolder.*/pageletFolder.*/pageletFolder.*/pagelet");
			
	protected String upgradeToNewValue( String searchPath, String nameXML, String displaySequenceXML ) throws CMException {
		String upgradeNewValue = null;
    	boolean foundPagelet = false;
    	
		if( searchPath != null  ) {
			Matcher m = SP_PATTERN.matcher( searchPath );
			foundPagelet = m != null  ? m.find() : false;
		}
		
		// A path that fails the pattern, or missing name or sequence XML, gives null.
		if( !foundPagelet || nameXML == null || displaySequenceXML == null ) {
			return null;
		}
		
		if( isMatched( "Current Activities", nameXML ) ) {
			upgradeNewValue = "60"; 	
		} else if( isMatched( "Past Activities", nameXML ) ) { 
			upgradeNewValue = "50";
		} else if( isMatched( "Upcoming Activities", nameXML ) ) { 
			upgradeNewValue = "40";
		} else if( isMatched( "Data Stores", nameXML ) || isMatched( "Dynamic Cubes", nameXML ) ) { 
			upgradeNewValue = "30";
		} else if( isMatched( "System", nameXML ) ) { 
			upgradeNewValue = "20";
		} else if( isMatched( "Schedules", nameXML ) ) { 
			upgradeNewValue = "10";
		}
    	return upgradeNewValue;
    }
}
