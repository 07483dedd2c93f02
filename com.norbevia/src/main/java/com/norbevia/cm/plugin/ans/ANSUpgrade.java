/*
 * Upgrades an analysis specification XML string by running it through compiled XSLT stylesheets,
 * and offers a command-line batch driver over a folder of XML files. initialize compiles three
 * stylesheets into static Templates fields, so it must run before upgradeHLS or upgrade, and all
 * instances share the same compiled stylesheets. upgradeHLS reads the schema version from the
 * input and applies the main upgrade stylesheet. For versions below 0.105 it also collects the
 * MUNs to convert with a second stylesheet, sends them to IntraBeringMunConversion, attaches the
 * response to the upgraded document and merges it with a third stylesheet. upgrade wraps that
 * result in a CMUpgradeResult under the specification property.
 */
package com.norbevia.cm.plugin.ans;

import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.qfw.V4toV5.IntraBeringMunConversion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ANSUpgrade implements com.norbevia.cm.plugin.Interface.CMUpgradePlugin
{
    private static final String PROP_SPECIFICATION = "specification";
    /**
     * Platform path separator, used by main to build source and destination file paths.
     */
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * Default main stylesheet name; initialize uses the descriptor's CLib name instead when that
     * is non-null, while the collect and merge names below are always used as they stand.
     */
    private static String UPGRADE_TEMPLATE  = "ANSUpgrade.xsl";
    private static String COLLECTUPGRADEMUNS_TEMPLATE = "ANSCollectUpgradeMuns.xsl";
    private static String MERGEUPGRADEMUNS_TEMPLATE = "ANSMergeUpgradeMuns.xsl";

    /**
     * Static, so the factory and compiled Templates are shared by all instances and survive
     * terminate; a Templates object can be reused across calls, while transform makes a fresh
     * Transformer each time.
     */
    private static TransformerFactory tFactory = null;
    private static Templates upgradeTemplate = null;  //compiled version of XSLT doc
    private static Templates collectUpgradeMunsTemplate = null;
    private static Templates mergeUpgradeMunsTemplate = null;

    public void initialize(com.norbevia.cm.plugin.Interface.CMPluginDescriptor desc,
                           com.norbevia.cclcfgapi.ICCLConfiguration cfg)
        throws Exception
    {
        // Runs only while the factory or main template is unset, so a second initialize, even with
        // another descriptor, keeps the stylesheets compiled the first time.
        if ( ( tFactory == null ) || ( upgradeTemplate == null ) )
        {
            String sUpgradeTemplate = UPGRADE_TEMPLATE;
            if  ( desc != null )
            {
                //grab the template name from plugin descriptor
                String str = desc.getCLibName();
                if ( str != null )
                sUpgradeTemplate = str;
            }

            try
            {
                tFactory = TransformerFactory.newInstance();
                // With a configuration, stylesheets are looked up in the bin folder resolved from
                // the configured path and must exist; without one, as from main, the bare name is
                // resolved against the working directory.
                if ( cfg != null )
                {
                    //we are in an installation with a config.xml
                    //locate the template
                    String folder = cfg.resolveEffectivePath( ".." + File.separator + "bin" );
                    File libFile =  new File( folder, sUpgradeTemplate);
                    if ( !libFile.exists() )
                        throw new Exception ( "Upgrade template \"" + sUpgradeTemplate +
                                              "\" is missing" );
                    upgradeTemplate = tFactory.newTemplates( new StreamSource( libFile ));
                }
                else
                {
                    upgradeTemplate = tFactory.newTemplates( new StreamSource( new File(sUpgradeTemplate) ));
                }
            }
            catch (TransformerConfigurationException e)
            {
                throw new Exception("Failed to parse upgrade template \"" + sUpgradeTemplate + "\".");
            }

            // The two MUN stylesheets are compiled only inside this guard, so they are loaded
            // together with the main one.
            collectUpgradeMunsTemplate = initializeTemplate(cfg, COLLECTUPGRADEMUNS_TEMPLATE);
            mergeUpgradeMunsTemplate = initializeTemplate(cfg, MERGEUPGRADEMUNS_TEMPLATE);
        }
    }

    public void terminate()
    throws Exception
    {
        return;
    }

    /**
     * Compiles one stylesheet by the same lookup rule as initialize, creating the shared factory
     * first if needed; a missing file or a parse failure ends in an Exception naming the
     * stylesheet.
     */
    public Templates initializeTemplate(com.norbevia.cclcfgapi.ICCLConfiguration cfg, String sTemplate)
    throws Exception
    {
        try
        {
            if ( tFactory == null )
            {
                tFactory = TransformerFactory.newInstance();
            }
            Templates template = null;
            if ( cfg != null )
            {
                    //we are in an installation with a config.xml
                    //locate the template
                    String folder = cfg.resolveEffectivePath( ".." + File.separator + "bin" );
                    File libFile =  new File( folder, sTemplate);
                    if ( !libFile.exists() )
                        throw new Exception ( "template \"" + sTemplate +
                                              "\" is missing" );
                    template = tFactory.newTemplates( new StreamSource( libFile ));
            }
            else
            {
                template = tFactory.newTemplates( new StreamSource( new File(sTemplate) ));
            }
            return template;
        }
        catch (TransformerConfigurationException e)
        {
            throw new Exception("Failed to parse template \"" + sTemplate + "\".");
        }
    }

    public static String upgradeHLS(String sCMAnalysisHLS)
    throws Exception
    {
        // The version is read from the input before migration, so the MUN decision depends on the
        // stored schema, not on what the stylesheet writes.
        float fSchema = getHlsSchemaVersion(sCMAnalysisHLS);

        String sUpgradeHLS = migrate(sCMAnalysisHLS);

        // Example: a schemaVersion of "0.1" parses to 0.1f, which is below 0.105f, so MUN
        // conversion runs; "0.2" goes straight to the return with only the migrated text.
        if (fSchema < (float)0.105)
        {
            //collect MUNs from sHLS that need to be converted.
            String sUpgradeMunsReq = collectUpgradeMuns(sUpgradeHLS);

            Document upgradeMunsRequestDoc = null;
            upgradeMunsRequestDoc = DocumentHelper.parseText(sUpgradeMunsReq);
            Element reqRootElem = upgradeMunsRequestDoc.getRootElement();
            // The collect stylesheet's output is expected to hold a members element under its
            // root, whose children are the MUNs to convert.
            Element reqMembersElem = reqRootElem.elements("members").get(0);

            //only request the conversion if there are members to convert
            Element resRootElem = null;
            // An empty members list skips the conversion call and leaves resRootElem null, so
            // nothing is merged.
            if ( (reqMembersElem != null) && (! reqMembersElem.elements().isEmpty()))
            {
                IntraBeringMunConversion theConverter = new IntraBeringMunConversion();
                String sResponse = theConverter.doMUNListConversion(sUpgradeMunsReq);

                Document upgradeMunsResponseDoc = DocumentHelper.parseText(sResponse);
                resRootElem = upgradeMunsResponseDoc.getRootElement();
            }

            //If the response has members, merge the response into the HLS.
            if (resRootElem != null)
            {
                Element resMembersElem = resRootElem.elements("members").get(0);
                if ((resMembersElem != null) && (! resMembersElem.elements().isEmpty()))
                {
                    Document upgradeHlsDoc = DocumentHelper.parseText(sUpgradeHLS);
                    Element upgradeHlsRootElem = upgradeHlsDoc.getRootElement();

                    // The whole response root is appended as the last child of the upgraded root,
                    // so the merge stylesheet sees the specification and the converted MUN map in
                    // one document.
                    upgradeHlsRootElem.add(resRootElem);

                    sUpgradeHLS = upgradeHlsRootElem.asXML();

                    //merge the new munMap with the existing MUNs in spec.
                    sUpgradeHLS = mergeUpgradeMuns(sUpgradeHLS);
                }
            }
        }
        return sUpgradeHLS;
    }

    /**
     * Returns null when data is missing or has no specification property; otherwise the upgraded
     * text goes back under the same property name with status upgraded and next action continue,
     * and any exception from upgradeHLS propagates.
     */
    public com.norbevia.cm.plugin.Interface.CMUpgradeResult upgrade(com.norbevia.cm.plugin.Interface.CMUpgradeData data)
    throws Exception
    {
        if (data == null)
        return null;

        String sCMAnalysisHLS = (String) data.getPropertyValue(PROP_SPECIFICATION);
        if (sCMAnalysisHLS == null) return null;

        CMUpgradeResult result = new CMUpgradeResult();

        String sUpgradeHLS = upgradeHLS(sCMAnalysisHLS);

        HashMap mapV5Spec = new HashMap();
        mapV5Spec.put( PROP_SPECIFICATION, sUpgradeHLS);

        result.setData(mapV5Spec);
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

        return result;
    }

    /**
     * Accepts an analysisReport root or a PersistHLS root whose first analysisReport child is
     * used; for any other root the version stays empty and Float.parseFloat throws
     * NumberFormatException, and a missing attribute gives null, on which parseFloat throws
     * NullPointerException.
     */
    private static float getHlsSchemaVersion(String sCMAnalysisHLS)
    throws Exception
    {
        String schemaVersion = "";
        Document hlsDoc = DocumentHelper.parseText(sCMAnalysisHLS);
        Element hlsRootElem = hlsDoc.getRootElement();
        if ("analysisReport".equals(hlsRootElem.getQualifiedName()))
        {
            schemaVersion = hlsRootElem.attributeValue("schemaVersion");
        }
        else if ("PersistHLS".equals(hlsRootElem.getQualifiedName()))
        {
            Element analysisElem = hlsRootElem.elements("analysisReport").get(0);
            schemaVersion = analysisElem.attributeValue("schemaVersion");
        }
        return Float.parseFloat(schemaVersion);
    }

    /**
     * Builds a new Transformer per call from the compiled Templates, streams the source string
     * through it and returns the serialized output; the template must already have been set by
     * initialize.
     */
    private static String transform(String sSrc, Templates template)
    throws Exception
    {
        Transformer transformer = template.newTransformer();
        StringWriter writer = new StringWriter();

        transformer.transform( new StreamSource( new StringReader(sSrc) ),
                               new StreamResult( writer) );
        return writer.toString();
    }

    private static String migrate(String sHLS)
    throws Exception
    {
        return transform(sHLS, upgradeTemplate);
    }

    private static String collectUpgradeMuns(String sHLS)
    throws Exception
    {
        return transform(sHLS, collectUpgradeMunsTemplate);
   }

    private static String mergeUpgradeMuns(String sHLS)
    throws Exception
    {
        return transform(sHLS, mergeUpgradeMunsTemplate);
    }

    //read input file as string
    public static String readWithStringBuffer(Reader fr)
        throws IOException
    {
        BufferedReader br = new BufferedReader(fr);
        StringBuffer result = new StringBuffer();
        String line;
        while ((line = br.readLine()) != null)
        {
            // readLine strips line terminators and none are added back, so lines are joined with
            // no separator between them.
            result.append(line);
        }

        return result.toString();
    }

    /**
     * The main program for the ANSUpgrade class
     *
     * @param  args  The command line arguments
     */
    public static void main(String[] args)
    {
        try
        {
            // Fewer than two arguments, or -h first, prints usage and exits with status 1.
            if (args.length < 2 || args[0].equals("-h"))
            {
                System.out.println("\nUsage:\n\tjava com.norbevia.cm.plugin.ans.ANSUpgrade SOURCEDIR DESTDIR [FILE]\n");
                System.out.println("SOURCEDIR: directory where the analysis exists");
                System.out.println("DESTDIR: directory to write out upgraded analysis. It should be different from the SOURCEDIR");
                System.out.println("FILE: input analysis specification file name, otherwise all xml files under SOURCEDIR will be upgraded");
                System.exit(1);
            }

            String sSrcDir = args[0];
            String sDestDir = args[1];
            String sFile = null;
            if (args.length > 2)
            {
                sFile = args[2];
            }

            //start of main test flow
            ANSUpgrade ansupgrade = new ANSUpgrade();
            ansupgrade.initialize(null, null);

            String[] fileNames;
            if (sFile != null)
            {
                fileNames = new String[1];
                fileNames[0] = sFile;
            }
            else
            {
                File srcDir = new File(sSrcDir);
                // Without a FILE argument every entry name in SOURCEDIR is listed; the loop keeps
                // only names ending in .xml.
                fileNames = srcDir.list();
            }

            File desDir = new File(sDestDir);
            if (!desDir.exists())
            {
                desDir.mkdirs();
            }

            for (int i = 0; i < fileNames.length; i++)
            {
                if (fileNames[i].endsWith(".xml"))
                {
                    StringBuffer sbSrc = new StringBuffer(sSrcDir);
                    String sSrcFile = sbSrc.append(FILE_SEPARATOR).append(fileNames[i]).toString();
                    StringBuffer sbDest = new StringBuffer(sDestDir);
                    String sDestFile = sbDest.append(FILE_SEPARATOR).append(fileNames[i]).toString();

                    String sOldHLS = readWithStringBuffer(new FileReader(sSrcFile));
                    String sResult = upgradeHLS(sOldHLS);

                    // The output file takes the input's name, so a DESTDIR equal to SOURCEDIR
                    // would overwrite the originals.
                    java.io.BufferedWriter bw = new java.io.BufferedWriter(new java.io.FileWriter(sDestFile));
                    bw.write(sResult);
                    bw.flush();
                    bw.close();
                    System.out.println("Migration successful!\nResult in "+sDestFile);
                    System.out.println("---------------------------------------------");
                }
            }

            ansupgrade.terminate();
        }
        catch (Exception e)
        {
            // The catch is outside the loop, so one failing file ends the whole run after printing
            // the exception; files already written stay.
            System.out.println(e);
        }
    }
}
