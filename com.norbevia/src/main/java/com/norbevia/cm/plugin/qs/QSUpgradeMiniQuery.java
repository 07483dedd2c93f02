/*
 * Rewrites a mini-query specification by applying a compiled XSLT stylesheet, and for 2.x
 * specifications below minor version 11 first replaces old MUN references. initialize compiles the
 * stylesheet once into static fields shared by every instance, so it must run before upgrade or
 * migrate. upgrade reads majorVersion and minorVersion straight from the specification text and
 * decides from them and the property names present whether to migrate. The MUN path chains three
 * steps: MUNHandler collects MUNs into an upgradeMembers document, IntraBeringMunConversion adds
 * replacements, and MUNConversionHandler turns those into a map whose entries are replaced as
 * literal text. main runs the same steps on a file, but applies the stylesheet before the MUN
 * replacement.
 */
package com.norbevia.cm.plugin.qs;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.qfw.V4toV5.IntraBeringMunConversion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class QSUpgradeMiniQuery implements CMUpgradePlugin {
	
	private static final String PROP_SPECIFICATION = "specification";
	
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	
	/**
	 * Default stylesheet name, used only when the descriptor gives no library name.
	 */
	private static String UPGRADE_TEMPLATE = "QSUpgrade.xsl";
	
	private static TransformerFactory tFactory = null;
	
	/**
	 * Static, so the first successful initialize in the process fixes the stylesheet for all later
	 * instances, whatever descriptor they get.
	 */
	private static Templates templates = null;
	
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration cfg) throws java.lang.Exception {
		
		// Skips loading once both the factory and the compiled templates exist.
		if(tFactory==null || templates==null){
			String sUpgradeTemplate = UPGRADE_TEMPLATE;
			if(desc!=null){
				String libName = desc.getCLibName();
				if(libName!=null){
					sUpgradeTemplate = libName;
				}
			}
			
			try {
				tFactory = TransformerFactory.newInstance();
				if(cfg!=null){
					// With a configuration the stylesheet is read from the resolved bin folder;
					// without one, the bare name is resolved against the working directory.
					String folder = cfg.resolveEffectivePath("../bin");
					File libFile = new File(folder, sUpgradeTemplate);
					templates = tFactory.newTemplates(new StreamSource(libFile));
				}
				else{
					templates = tFactory.newTemplates( new StreamSource(new File(sUpgradeTemplate)));
				}
			}
			catch ( TransformerConfigurationException e )
			{
				// Only configuration errors are turned into this message; other exceptions pass
				// through unchanged.
				throw new Exception("Upgrade templates missing. Query Studio is not installed.");
			}
		}
	}

	public void terminate() throws java.lang.Exception
	{
		
	}
	
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws java.lang.Exception
	{
		if(data == null)
			return null;
		
		String sMiniQuerySpec = (String)(data.getPropertyValue(PROP_SPECIFICATION));
		
		// A missing specification yields no result object, as with null data.
		if(sMiniQuerySpec == null)
			return null;
		
		boolean hasError = false;
		boolean upgraded = false;
		CMUpgradeResult result = new CMUpgradeResult();
		try{
			// A version that is not an integer throws here and is caught below as an error.
			int iMajorVersion = retrieveVersion("majorVersion", sMiniQuerySpec);
			//Specs older than major version 2 are migrated only when a report upgrade is requested.
			if (iMajorVersion< 2){
				// Only the presence of the property name matters, not its value.
				if(data.getProperties().contains("UPGRADE_REPORT"))
				{
					sMiniQuerySpec = migrate(sMiniQuerySpec);
					upgraded = true;
				}
			}//Newer specs are migrated when a plugin version is given.
			else if(data.getProperties().contains("PLUGIN_VERSION")){
				int iMinorVersion = retrieveVersion("minorVersion",sMiniQuerySpec);
				if(iMajorVersion == 2){
					if(iMinorVersion <11){	
						//upgrade any old intra-bering MUN references before migrating
						sMiniQuerySpec = upgradeMUNs(sMiniQuerySpec);
					}
				}
				
				// For 2.x below minor 11 the stylesheet runs on the already MUN-rewritten text.
				sMiniQuerySpec = migrate(sMiniQuerySpec);
				upgraded = true;
			}
		}
		catch(Throwable t){
			hasError = true;
			result.setMessage(t.getMessage());

		}
		
		// upgraded is set only after migrate returns, so a failed migrate reports an error, not an
		// upgrade.
		if (upgraded) {
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
			HashMap<String, String> mapV5Spec = new HashMap<String, String>();
			mapV5Spec.put(PROP_SPECIFICATION, sMiniQuerySpec);
			// The rewritten specification goes back under the same property name it was read from.
			result.setData(mapV5Spec);
		}
		else if(hasError){
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}
		else { // do not upgrade
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
		}
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		return result;
	}
	
	/**
	 * Uses the first textual occurrence of name=" and reads up to the next double quote; for
	 * majorVersion="2" the text "2" becomes 2.
	 */
	public int retrieveVersion(String sVersionType,String sMiniQuery) throws NumberFormatException{
		int iVersion=-1;
		sVersionType=sVersionType+"=\"";
		int iVersionStart=sMiniQuery.indexOf(sVersionType)+sVersionType.length();
		int iVersionEnd=sMiniQuery.indexOf('\"',iVersionStart);
		sVersionType=sMiniQuery.substring(iVersionStart,iVersionEnd);
		
		iVersion=Integer.parseInt(sVersionType);
		return iVersion;
	}
	
	private String transform(String sSrc) throws Exception{
		// A new Transformer per call, since compiled Templates can be shared but a Transformer
		// should not be used concurrently.
		Transformer transformer = templates.newTransformer();
		StringWriter writer = new StringWriter();
		transformer.transform(new StreamSource(new StringReader(sSrc)), new StreamResult(writer));
		
		return writer.toString();
	}
	
	public String upgradeMUNs( String sSrc) throws Exception
	{		
		// The collected MUN list must go through the conversion before it carries the replacement
		// attributes createMUNMap reads.
		String sMUNs = collectMUNs(sSrc);
		//convert the old intra-bering MUNs to the new format
		IntraBeringMunConversion oIntraBeringMunConversion = new IntraBeringMunConversion();
		sMUNs = oIntraBeringMunConversion.doMUNListConversion(sMUNs);
		//create the map with all MUNs to be replaced
		HashMap<String, String> hmssMUNMap = createMUNMap(sMUNs);
		Set<String> arKeys = hmssMUNMap.keySet();		
		String sValue,sKey;
		Iterator<String>iter = arKeys.iterator();
		
		
		while(iter.hasNext())
		{
			sKey = iter.next();
			sValue= hmssMUNMap.get(sKey);
			// Encoded because the specification holds MUNs in escaped form; a MUN containing & is
			// searched for as &amp;.
			sKey = xmlencode(sKey);
			sValue= xmlencode(sValue);
			// Pairs are applied in HashMap order, so if a replacement contains another key, the
			// outcome depends on that order.
			sSrc = doReplace(sSrc,sKey,sValue); 		
		}		
		return sSrc;	 						
	}
	
	/** Reads the complete Mini Query Specification XML and returns
	 *  an upgradeMembers XML document listing the MUNs found in it.
	 */
	public String collectMUNs(String sSrc) throws Exception
	{
		if(sSrc.length() <= 0)
		{
			// An empty source gives an empty member list without parsing.
			return "<upgradeMembers><members></members></upgradeMembers>";
		}
		
		//complete Mini Spec
		SAXParserFactory oParserFactory = SAXParserFactory.newInstance();
		// External general and parameter entities are turned off for the specification parse.
		oParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		oParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser oParser = oParserFactory.newSAXParser();
		
		MUNHandler oMUNCollectionHandler = new MUNHandler();
		oParser.parse(new InputSource(new StringReader(sSrc)), oMUNCollectionHandler);
		return oMUNCollectionHandler.getMUNXML();
	}
	
	/** Reads the converted MUN list XML and returns a map of every old MUN
	 *  to its replacement.
	 */
	public HashMap<String, String> createMUNMap(String sMUNConversionXML) throws Exception
	{
		SAXParserFactory oParserFactory = SAXParserFactory.newInstance();
		SAXParser oParser = oParserFactory.newSAXParser();
		
		MUNConversionHandler oMUNConversionHandler = new MUNConversionHandler();
		oParser.parse(new InputSource(new StringReader(sMUNConversionXML)), oMUNConversionHandler);		
		return oMUNConversionHandler.getMUNMap();			
	}
	
	
	/**
	 *  SAX handler that maps each original MUN to its replacement.
	 */
	private class MUNConversionHandler extends DefaultHandler
	{
		/**
		 * A MUN listed twice keeps the last replacement parsed.
		 */
		HashMap<String, String> m_hmssMUNMap = new HashMap<String, String>();
		public void startElement(String sUri,String sLocalName,String sQname,Attributes oAttributes)
		{	
			if(sQname.equals("member"))
			{
				int iOrigMUNIdx = oAttributes.getIndex("mun");
				int iRepMUNIdx = oAttributes.getIndex("replacement");
				// Members missing either attribute are skipped rather than mapped.
				if(iOrigMUNIdx >= 0 && iRepMUNIdx >= 0)
				{
					m_hmssMUNMap.put(oAttributes.getValue(iOrigMUNIdx),oAttributes.getValue(iRepMUNIdx));
				}
			}
		}		
		
		public HashMap<String, String> getMUNMap()
		{
			return m_hmssMUNMap;
		}
	}
	
	/**
	 *  SAX handler that collects the MUNs used in a mini-query spec.
	 */
	private class MUNHandler extends DefaultHandler
	{
		/**
		 * Built up as text during parsing; getMUNXML closes it, so it should be called once, after
		 * parsing ends.
		 */
		private String m_sMUNXML = "<upgradeMembers><members>";
		/**
		 * Default separator, replaced by the listSeparator attribute of CRQReport when present.
		 */
		private String m_sListSeparator = ",";
		/**
		 * True between the start and end of an FE element that holds a MUN, so its Value children
		 * are collected.
		 */
		private boolean m_bIsFEWithMUN = false;	
		
		public void startElement(String sUri,String sLocalName,String sQname,Attributes oAttributes)
		{	
			int iAttributeIdx = 0;
			if(sQname == null)
				return;
			
			if(sQname.equals("CRQReport"))
			{
				iAttributeIdx = oAttributes.getIndex("listSeparator");

				if(iAttributeIdx >= 0) {
					m_sListSeparator = oAttributes.getValue(iAttributeIdx);
				}
			}	
			else if(sQname.equals("Column") && isMUN(oAttributes))
			{				
				String sExpressionMUN = oAttributes.getValue("expression");
				if(sExpressionMUN == null)
				  return;
				
				// For a _memberCaption calculation, only the MUN is kept: in "f('_memberCaption',
				// [C].[D]), 1)" the text from after ", " up to ")," gives "[C].[D]".
				if(sExpressionMUN.indexOf("_memberCaption") >= 0)
        		{
        			int iMUNLocation = findMUNLocationInExpression(sExpressionMUN);
        			if(iMUNLocation < 0)
        				return;
        			
        			int iEndMUNLocation =  sExpressionMUN.indexOf(")"+m_sListSeparator,iMUNLocation);
        			if(iEndMUNLocation < 0)
        				return;
        			
        			sExpressionMUN = sExpressionMUN.substring(iMUNLocation,iEndMUNLocation);
        		} 
				
				
				// For a children(...) wrapper, the text between the first '(' and the last ')' is
				// kept, so "children([A].[B])" gives "[A].[B]".
				if(sExpressionMUN.indexOf("children") >= 0)
				{
					int iOpenBracket = sExpressionMUN.indexOf('(');
					if(iOpenBracket < 0)
						return;
					
					int iCloseBracket = sExpressionMUN.lastIndexOf(')');
					if( iCloseBracket < 0 || iCloseBracket < iOpenBracket)
						return;
					
					addMUNToXML(sExpressionMUN.substring(iOpenBracket+1,iCloseBracket));					
				}
				else
				{
					addMUNToXML(sExpressionMUN);
				}
			}
			else if(sQname.equals("FE") && isMUN(oAttributes))
			{
				 m_bIsFEWithMUN = true;
			}
			else if(sQname.equals("Value") && m_bIsFEWithMUN)
			{
				iAttributeIdx = oAttributes.getIndex("use");
				if(iAttributeIdx >= 0){
					 addMUNToXML(oAttributes.getValue(iAttributeIdx));
				}
			}
		}
		
		public void endElement(String sUri, String sLocalName, String sQname)
		{
			if(sQname != null && sQname.equals("FE"))
			{
				m_bIsFEWithMUN = false;
			}
		}
		
		/**
		 * Treats attributes as MUN-bearing when dataType is MUN, originalExpression is present,
		 * metadataType is member, or metadataType is calculation with _memberCaption in its
		 * expression.
		 */
		public boolean isMUN(Attributes oAttributes)
		{
			int iAttributeIdx = -1;
			iAttributeIdx = oAttributes.getIndex("dataType");
			if(iAttributeIdx >= 0 && oAttributes.getValue(iAttributeIdx).equals("MUN"))
				return true;
			
			iAttributeIdx = oAttributes.getIndex("originalExpression");
			if(iAttributeIdx >= 0){
				return true;
			}
			else
			{
				iAttributeIdx = oAttributes.getIndex("metadataType");
				if(iAttributeIdx >= 0)
				{
					if(oAttributes.getValue(iAttributeIdx).equals("member"))
					{
						return true;
					}
					else if (oAttributes.getValue(iAttributeIdx).equals("calculation"))
					{
						String sExpression = oAttributes.getValue("expression");
						//In a case where the calc contains _memberCaption
						if(sExpression!=null && sExpression.indexOf("_memberCaption") >= 0)
						{
							return true;
						}
						
					}
				}
				
			}
			return false;
		}
		
		public void addMUNToXML(String sMUN)
		{
			// Encoded because the MUN becomes element text in the upgradeMembers document.
			m_sMUNXML += "<member>"+xmlencode(sMUN) + "</member>";
		}
		
		public String getMUNXML() throws Exception
		{
			m_sMUNXML += "</members></upgradeMembers>";
			return m_sMUNXML;
		}
		
		
		/**
    	 * Finds the first MUN after "_memberCaption'," or "_memberCaption&apos;,"
    	 * If neither is found, -1 is returned.
    	 */
    	private int findMUNLocationInExpression(String sExpression)
    	{
    		if(sExpression == null) 
    			return -1;
    		//search pattern will have the following format "_memberCaption',"
    		String sSearchFor =  "_memberCaption'" + m_sListSeparator;
    		
    		int iLocation = sExpression.indexOf(sSearchFor);
    		if(iLocation < 0)
    		{
    			// The escaped form of the quote is also tried, as a second search, if the plain
    			// form is not found.
    			sSearchFor =  "_memberCaption&apos;" + m_sListSeparator;
    			iLocation = sExpression.indexOf(sSearchFor);
    			if(iLocation < 0)
    				return -1;
    		}    			
    			
    		//move past the separator "_memberCaption',"
    		iLocation +=sSearchFor.length();
    		
    		if(iLocation > sExpression.length())
    		   return -1;
    		
    		//skip spaces before the MUN
    		while(iLocation < sExpression.length() && sExpression.charAt(iLocation) == ' ')
    			iLocation++;
    		
    		return iLocation;
    		
    	}
	}
	
    /**
     * Escapes the five XML special characters; the buffer is sized for four output characters per
     * input character.
     */
    private String xmlencode(String value){
        int rsize=value.length() * 4;
        StringBuffer sbuf = new StringBuffer(rsize);
        char x;
         
        for (int i=0;i< value.length();i++){
            x = value.charAt(i);
         
            switch(x){
                case '&':
                    sbuf.append("&amp;");
                    break;
                case '<':
                    sbuf.append("&lt;");
                    break;
                case '>':
                    sbuf.append("&gt;");
                    break;
                case '\'':
                    sbuf.append("&apos;");
                    break;
                case '"':
                    sbuf.append("&quot;");
                    break;
                default:
                    sbuf.append(x);
                    break;
            }
        }
        return sbuf.toString();
    }
	
	/**
	 * Replaces every non-overlapping occurrence from left to right; a null source gives "", and a
	 * null search or replacement string returns the source unchanged.
	 */
	private String doReplace(String sSource, String sOrigString, String sNewString )
	{
	 if(sSource == null)
	 	return "";
	 	
	 if(sOrigString == null || sNewString == null)
	 	return sSource;
	 
	 int iLen = sOrigString.length();
	 int iFound = -1;
	 int iStart = 0;
	 StringBuffer sSourceBuf = new StringBuffer();
	 
	 while((iFound = sSource.indexOf(sOrigString, iStart)) >= 0)
	 {
		sSourceBuf.append(sSource.substring(iStart,iFound));
		sSourceBuf.append(sNewString);
		// Scanning resumes after the match, so replacing "ab" in "xaby ab" gives two replacements
		// and never rescans inserted text.
		iStart = iFound + iLen;
	 }
	 
	 sSourceBuf.append(sSource.substring(iStart));

	 return sSourceBuf.toString();
	}
	
	/*
	 * Applies the upgrade stylesheet to a Query Studio MiniQuery.
	 */
	private String migrate(String sMiniQuery) throws Exception {
		
		return transform(sMiniQuery);
	}
	
	/*
	 * Command-line utility that upgrades a mini-query file.
	 */
	public static void main(String[] args) {
		try {
			// Fewer than three arguments, or -h first, prints usage and exits with status 1.
			if (args.length < 3 || args[0].equals("-h")) {
				System.out.println("\nUsage:\n\tjava com.norbevia.cm.plugin.qs.QSUpgradeMiniQuery FILE SOURCEDIR DESTDIR\n");
				System.out.println("FILE: input mini-query file name, .xml will automatically be appended");
				System.out.println("SOURCEDIR: directory where the mini-query exists");
				System.out.println("DESTDIR: directory to write out upgraded mini-query");
				System.exit(1);
			}

			String sFile = args[0];
			String sSrcDir = args[1];
			String sDestDir = args[2];

			StringBuffer sb = new StringBuffer(sSrcDir);
			// The input path is SOURCEDIR, separator, FILE and ".xml"; the output adds
			// "_migrated.xml" under DESTDIR.
			String sSrcFile = sb.append(FILE_SEPARATOR).append(sFile).append(".xml").toString();

			sb.setLength(0);
			String sDestFile = sb.append(sDestDir).append(
					FILE_SEPARATOR).append(sFile).append("_migrated.xml")
					.toString();

			StringBuffer sbMiniSpec = new StringBuffer();
			String line;
			BufferedReader brMiniSpec = new BufferedReader(new FileReader(sSrcFile));
			// readLine drops line terminators, so the lines are joined with nothing between them.
			while ((line = brMiniSpec.readLine()) != null) {
				sbMiniSpec.append(line);
			}
			QSUpgradeMiniQuery m = new QSUpgradeMiniQuery();
			// With nulls, the stylesheet is loaded by its default name from the working directory.
			m.initialize(null, null);
			String sMiniSpec = sbMiniSpec.toString();
			// Versions are read from the input before the stylesheet runs, and decide the MUN step
			// applied to its output.
			int iMajorVersion = m.retrieveVersion("majorVersion", sMiniSpec);
			int iMinorVersion = m.retrieveVersion("minorVersion", sMiniSpec);
			String sResult = m.migrate(sMiniSpec);
			if(iMajorVersion == 2)
			{
				if(iMinorVersion <11){
					sResult = m.upgradeMUNs(sResult);
				}
			}
			
			m.terminate();
			BufferedWriter bw = new BufferedWriter(new FileWriter(sDestFile));
			bw.write(sResult);
			bw.flush();
			bw.close();
			System.out.println("Migration successful!\nResult in "+ sDestFile);
			System.out.println("---------------------------------------------");

		} catch (Exception e) {
			// Exceptions are only printed, so the process does not exit with an error status.
			e.printStackTrace();
		}
	}
}
