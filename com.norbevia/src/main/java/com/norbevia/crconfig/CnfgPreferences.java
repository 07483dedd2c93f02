package com.norbevia.crconfig;

import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.DataManagerException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * CnfgPreferences - Preferences file read&write manager.
 * The utility is called to initialize and maintain configuration settings
 * byt the user interface between application executions.
 * 
 */
public class CnfgPreferences 
{
	/**
	 * Single instance of the Preferences manager
	 */
	private static final CnfgPreferences INSTANCE = new CnfgPreferences();

	/**
	 * Stays null when the constructor failed to resolve the path; saveSettings resolves it again
	 * then.
	 */
	File m_PrefsFile = null;

	protected static final String CRCONFIG_PREFS_FILE = "../configuration/cogconfig.prefs";
	
	/**
	 * Get the single instance of the utility
	 * @return <b>CnfgPreferences</b> A Preferences manager instance
	 */
	public static CnfgPreferences getInstance()
	{
		return INSTANCE;
	}

	/**  hash map of preference name/value pairs */
	private Hashtable m_map = new Hashtable();

	/**
	 * Constructs the Preferences manager
	 */
	private CnfgPreferences()
	{
		// An older crconfig.prefs takes over the cogconfig.prefs name; an existing cogconfig.prefs
		// is first renamed to a timestamped backup, and a failed rename is only logged.
		try {

			// STEP 1: Migrate an existing crconfig.prefs file

			// get the location of the current crconfig.prefs

			String sCRConfigPrefs = "../configuration/crconfig.prefs";

			File CRConfigPrefs = DataManager.getInstance().resolveEffectiveFilePath(sCRConfigPrefs);
			
			if (CRConfigPrefs.exists()) {

				String sCogConfigPrefs = CRCONFIG_PREFS_FILE;
				
				File cogPrefsFile = DataManager.getInstance().resolveEffectiveFilePath(sCogConfigPrefs);
				
				if (cogPrefsFile.exists()) {
				
					// first backup cogconfig.prefs
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddkkmmss");
					String timeStamp = formatter.format(new Date());
					
					String sCogPrefsBak = "../configuration/cogconfig_" + timeStamp + "_backup.prefs";
					
					if(!cogPrefsFile.renameTo(DataManager.getInstance().resolveEffectiveFilePath(sCogPrefsBak))) {
						Object [] arg = {sCogConfigPrefs,sCogPrefsBak};
						CnfgLog.error(CnfgResource.getMessage("Message.error.copy.file", arg));
					}
				} 
				
				// now rename crconfig to cogconfig
				if(!CRConfigPrefs.renameTo(DataManager.getInstance().resolveEffectiveFilePath("../configuration/cogconfig.prefs"))) {
					Object [] arg = {sCRConfigPrefs, CRCONFIG_PREFS_FILE};
					CnfgLog.error(CnfgResource.getMessage("Message.error.copy.file", arg));
				}
			}
			else {
				if (CnfgLog.isDebugEnabled()) {CnfgLog.debug("crconfig.prefs was not found...");}
			}

			// STEP 2: Load cogconfig.prefs
			
			m_PrefsFile = DataManager.getInstance().resolveEffectiveFilePath(CRCONFIG_PREFS_FILE);
			// Lines are split at the first '=', so values may contain '='; lines starting with '#'
			// after trimming and lines without '=' are skipped; a later duplicate key overwrites
			// an earlier one.
			FileInputStream fis = new FileInputStream(m_PrefsFile);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader reader = new BufferedReader (isr);
			String sLine = reader.readLine();
			while ( sLine != null ) {
				if(!sLine.trim().startsWith("#")) {
					int index = sLine.indexOf("=");
					if (index != -1) {
						m_map.put(sLine.substring(0,index), sLine.substring(index+1));
					}
				}
				sLine = reader.readLine();
			}
			// The reader is not closed if reading throws.
			reader.close();

		}
		catch (DataManagerException e) {
			CnfgLog.error(e);
		}				
		
		catch( FileNotFoundException e ) {
			if (CnfgLog.isDebugEnabled()) {CnfgLog.debug( e );}
			// Only when no preferences file exists is this default exclusion list seeded.
			m_map.put( "DebugExcludeInstalledCmpLst", "DM DMNETC DMNETS PLANNING8 CCD" );
		}
		catch( IOException e ) {
			CnfgLog.error( e );
		}

	}

	/**
	 * Set a property value
	 * @param sProperty The name of the property. <b>String</b>
	 * @param sValue The value of the property. <b>String</b>
	 */
	public void setProperty( String sProperty, String sValue )
	{
		m_map.put( sProperty, sValue );
	}

	/**
	 * Set a double property value as an integer
	 * @param sProperty The name of the property. <b>String</b>
	 * @param value The value of the property double. <b>double</b>
	 */
	public void setProperty( String sProperty, double value )
	{
		// The fractional part is truncated toward zero, e.g. 12.9 is stored as "12" and -12.9 as
		// "-12".
		StringBuffer sb = new StringBuffer().append( new Double( value ).intValue() );
		m_map.put( sProperty, sb.toString() );
	}

	/**
	 * Set a Boolean property value.
	 * @param sProperty The name of the property. <b>String</b>
	 * @param value The value of the property. <b>Boolean</b>
	 */
	public void setProperty( String sProperty, Boolean value )
	{
		// A null Boolean throws NullPointerException here.
		m_map.put( sProperty, value.toString() );
	}

	/**
	 * Set a boolean property value.
	 * @param sProperty The name of the property. <b>String</b>
	 * @param value The value of the property. <b>boolean</b>
	 */
	public void setProperty( String sProperty, boolean value )
	{
		m_map.put( sProperty, Boolean.toString( value ) );
	}

	/**
	 * Get the value of a String property.
	 * @param sProperty The name of the property to get. <b>String</b>
	 * @param sDefault The default value of the property. <b>String</b>
	 * @return The value of the property. <b>String</b>
	 */
	public String getProperty( String sProperty, String sDefault )
	{
		return (String)getProperty( sProperty, sDefault, String.class );
	}

	/**
	 * Get the value of a property.
	 * @param sProperty The name of the property to get. <b>String</b>
	 * @return The value of the property. <b>String</b>
	 */
	public String getProperty( String sProperty )
	{
		return (String)getProperty( sProperty, String.class );
	}

	/**
	 * Get the value of a property.
	 * @param sProperty The name of the property to get. <b>String</b>
	 * @param convertTo the type of the property value.  The property
	 * may be converted to this type if necessary. <b>Class</b>
	 * @return The value of the property. <b>Object</b>
	 */
	public Object getProperty( String sProperty, Class convertTo )
	{
		return getProperty( sProperty, null, convertTo );
	}

	/**
	 * Get the value of a boolean property.
	 * @param sProperty The name of the property. <b>String</b>
	 * @param bDefault The default value of the property. <b>boolean</b>
	 * @return The value of the property. <b>boolean</b>
	 */
	public boolean getProperty( String sProperty, boolean bDefault )
	{		
		boolean bRetValue = bDefault;
		String sValue = (String)m_map.get( sProperty );
		// Any stored value other than "true" (ignoring case) reads as false, not as the default.
		bRetValue = (sValue == null) ? bRetValue : Boolean.valueOf ( sValue ).booleanValue();
		return bRetValue;
	}

	/**
	 * Get the value of a property.
	 * @param sProperty The name of the property. <b>String</b>
	 * @param sDefault The default value of the property. <b>String</b>
	 * @param convertTo The type of the property value. <b>Class</b>
	 * The property may be converted to this type if necessary.
	 * @return The value of the property. <b>Object</b>
	 */
	public Object getProperty( String sProperty, String sDefault, Class convertTo )
	{
		Object	objValue = null;
		String sValue = (String)m_map.get( sProperty );

		sValue = (sValue == null) ? sDefault : sValue;
		
		// An unparsable stored value falls back to sDefault; if that also fails, null is returned.
		if ( convertTo == Integer.class )
		{
			try
			{
				objValue = new Integer( sValue );
			}
			catch( NumberFormatException e1 )
			{
				try
				{
					objValue = new Integer( sDefault );
				}
				catch( NumberFormatException e2 )
				{
				}
			}
		}
		else if ( convertTo == Boolean.class )
		{
			// A missing value with a null default gives Boolean.FALSE.
			objValue = new Boolean( sValue );
		}
		else
		{
			objValue = sValue;
		}
	
		return objValue;
	}

	/**
	 * Save the current user selected settings.
	 */
	public void saveSettings()
	{
		
		if (m_PrefsFile == null) {
			try {
				m_PrefsFile = DataManager.getInstance().resolveEffectiveFilePath(CRCONFIG_PREFS_FILE);
			} catch(DataManagerException e) {
				CnfgLog.error(e);
				return;
			}
		}
		
		try {
			// The file is rewritten whole in Hashtable order, so comments and the original line
			// order are lost.
			FileOutputStream fou = new FileOutputStream(m_PrefsFile);
			OutputStreamWriter osw = new OutputStreamWriter(fou, "UTF-8");
			BufferedWriter writer = new BufferedWriter (osw);
			Enumeration e = m_map.keys();				
			while( e.hasMoreElements() )
			{		
				String sKey = (String) e.nextElement();
				String sValue = (String) m_map.get( sKey );
				writer.write (sKey + "=" + sValue + "\n");
			}
			writer.close(); 			
		}
		catch( FileNotFoundException e ) {
			if (CnfgLog.isDebugEnabled()) {CnfgLog.debug( e );}
		}
		catch( IOException e ) {
			CnfgLog.error( e );
		}

	}

}
