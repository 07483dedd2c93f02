package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.plugin.cm.upgrade.utils.UpgradeUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Upgrade plugin that merges the default PowerPlay 8 configuration into the
 * existing one, or writes the default when none can be used.
 */
public class UpdateDefaultPowerPlay8Configuration implements CMUpgradePlugin {
    
    private int upgradeStatus;
    protected LinkedList <CMUpgradeMessage> messages;
    
    //
    // Constants used for the PowerPlay 8 configuration property.
    //
    private static String POWERPLAY8CONFIGURATION_TAG
            = "powerPlay8Configuration"; //$NON-NLS-1$
    protected static final String XML_ENC_START = "&lt;"; //$NON-NLS-1$
    protected static final String XML_ENC_END = "&gt;"; //$NON-NLS-1$
    /**
     * The wrapper written around every stored value, default or merged. getBlobFromXML strips it
     * off again by looking for the first and last escape markers.
     */
    protected static final String POWERPLAY8CONFIGURATION_START =
            "<powerPlay8Configuration xsi:type=\"cm:xmlEncodedXMLProp\">" //$NON-NLS-1$
            + "<value xsi:type=\"xsd:xmlEncodedXML\" xml:space=\"preserve\">"; //$NON-NLS-1$
    protected static final String POWERPLAY8CONFIGURATION_END =
        "</value></powerPlay8Configuration>"; //$NON-NLS-1$
    /**
     * The default tree is held XML-escaped, with "&lt;" and "&gt;" standing for angle brackets, so
     * it can sit inside the value element of the property as is. Each element's opening is built
     * from XML_ENC_START, its name and attributes, an optional "/", and XML_ENC_END. Closing tags
     * are made the same way with a leading "/", and their nesting must balance for the parse to
     * succeed.
     */
    protected static final String POWERPLAY8CONFIGURATION =XML_ENC_START
          + "?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?" //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "CfgTree Revision=\"TX,,106,10,7,21,54,45\" Class=\"TX,,SRV\" LocalSource=\"TX,,\" Mirrors=\"TX,,\" Enabled=\"IN,,1\" Name=\"TX,,localhost:8010\" Version=\"70400\" ID=\"TX,,localhost:8010\" Label=\"TX,,\" Description=\"TX,,\"" //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "FLD"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Control MinProcess=\"IN,,0\" MaxProcess=\"IN,,1\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Options Shared=\"IN,Y,1\" MountAt=\"TX,,\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Publish CRN_report_path=\"TX,CF,/content\" Upfront_url=\"TX,H,\""  //$NON-NLS-1$
          + " Upfront_report_newsbox=\"TX,NB,//\" Portal_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + " Upfront_template=\"TX,,pp_saveas.utml\" Alert_enable=\"IN,Y,0\"" //$NON-NLS-1$
          + " AlertAgent_template=\"TX,,nc_publish_agent_rule.utml\"" //$NON-NLS-1$
          + " UpdateAgent_template=\"TX,,nc_publish_agent_rule.utml\"" //$NON-NLS-1$
          + " TOC_enable=\"IN,Y,1\" Upfront_cube_newsbox=\"TX,NB,//\"" //$NON-NLS-1$
          + " Upfront_server=\"TX,H,localhost:8010\" CRN_cube_path=\"TX,CF,/content\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "/"  //$NON-NLS-1$
          + "FLD"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "PWQ"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Authentication NameSpace=\"TX,,\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Control PassportVerificationTimeout=\"IN,N:0,15\" PPDSTimeoutSec=\"IN,N:1,900\"" //$NON-NLS-1$
          + " ProcessExpirationTime=\"IN,N:0,1440\" ProcessTimeout=\"IN,N:1,15\" QPThreshold=\"IN,N:0:10,10\"" //$NON-NLS-1$
          + " ConnectTimeout=\"IN,N:0,15\" MinProcess=\"IN,N:0,0\" ReadCacheSize=\"IN,N:0,0\"" //$NON-NLS-1$
          + " QueueMirrorThreshold=\"IN,N:0,0\" MaxProcess=\"IN,N:0,1\" ExclusiveQPforClient=\"IN,Y,0\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Display Resolution=\"IN,L:Resolution,1\" HTMLRenderAs=\"IN,L:HTMLRenderAs,1\""  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "ChartFrame TextColor=\"TX,C,#000000\" Transparent=\"IN,Y,0\" LinkColor=\"TX,C,#000099\"" //$NON-NLS-1$
          + " Image=\"TX,G,\" UseImage=\"IN,Y,0\" Color=\"TX,C,#FFFFFF\""  //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Dimension Transparent=\"IN,Y,0\" Banner_enable=\"IN,Y,1\" Image=\"TX,G,\""
          + " UseImage=\"IN,Y,0\" Color=\"TX,C,#CCCCCC\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Menu ListLimit=\"IN,N:1,200\" LabelWidth=\"IN,N:10,40\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Page RowLimit=\"TX,L:PageLimit,50\" ColLimit=\"TX,L:PageLimit,20\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Toolbar RowsPerPage_enable=\"IN,Y,1\" Custom1_enable=\"IN,Y,0\""  //$NON-NLS-1$
          + " SuppressZeroRows_enable=\"IN,Y,1\" CustomSubsets_enable=\"IN,Y,1\" Custom4_enable=\"IN,Y,0\"" //$NON-NLS-1$
          + " Bookmark_enable=\"IN,Y,1\" SuppressZeroCols_enable=\"IN,Y,1\" Reset_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + " PDFOptions_enable=\"IN,Y,1\" Transparent=\"IN,Y,0\" SplitView_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + " Custom7_enable=\"IN,Y,0\" Back_enable=\"IN,Y,1\" SwapAxis_enable=\"IN,Y,1\""  //$NON-NLS-1$
          + " DrillThru_enable=\"IN,Y,1\" CustomException_enable=\"IN,Y,1\" StackedBar_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + " Pie_enable=\"IN,Y,1\" DisplayOptions_enable=\"IN,Y,1\" Alert_enable=\"IN,Y,1\""  //$NON-NLS-1$
          + " Help_enable=\"IN,Y,1\" Explain_enable=\"IN,Y,1\" Custom2_enable=\"IN,Y,0\""  //$NON-NLS-1$
          + " Correlation_enable=\"IN,Y,1\" ExportCSV_enable=\"IN,Y,1\" SuppressZeroOptions_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + " SaveAs_enable=\"IN,Y,1\" Image=\"TX,G,\" Custom5_enable=\"IN,Y,0\" SimpleLine_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + " SimpleBar_enable=\"IN,Y,1\" FitCharts_enable=\"IN,Y,1\" Find_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + " Custom8_enable=\"IN,Y,0\" ExportPDF_enable=\"IN,Y,0\" UseImage=\"IN,Y,0\""   //$NON-NLS-1$
          + " Save_enable=\"IN,Y,1\" ColumnsPerPage_enable=\"IN,Y,1\" SuppressZero_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + " Suppress8020_enable=\"IN,Y,1\" EditTitle_enable=\"IN,Y,1\" Custom3_enable=\"IN,Y,0\"" //$NON-NLS-1$
          + " ClusterBar_enable=\"IN,Y,1\" Rank_enable=\"IN,Y,1\" MultiLine_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + " HideShow_enable=\"IN,Y,1\" Xtab_enable=\"IN,Y,1\" IndentedXtab_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + " GetDataLater_enable=\"IN,Y,1\" Custom6_enable=\"IN,Y,0\" ChartOpts_enable=\"IN,Y,1\""   //$NON-NLS-1$
          + " ThreeD_enable=\"IN,Y,1\" Scatter_enable=\"IN,Y,1\" ExportXLS_enable=\"IN,Y,1\""   //$NON-NLS-1$
          + " Exception_enable=\"IN,Y,0\" Color=\"TX,C,#CCCCCC\" Calculation_enable=\"IN,Y,1\""  //$NON-NLS-1$
          + " OpenAS_enable=\"IN,Y,1\" OpenRS_enable=\"IN,Y,1\"  ExtractPPX_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Xtab Transparent=\"IN,Y,0\" Image=\"TX,G,\" UseImage=\"IN,Y,0\" Color=\"TX,C,#FFFFFF\""  //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "XtabFrame TextColor=\"TX,C,#000000\" Transparent=\"IN,Y,0\" LinkColor=\"TX,C,#000099\""   //$NON-NLS-1$
          + " Image=\"TX,G,\" UseImage=\"IN,Y,0\" Color=\"TX,C,#FFFFFF\""  //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "/"  //$NON-NLS-1$
          + "Display"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "DrillThru MDC_url=\"TX,H,\" IWR_enable=\"IN,Y,0\" IWR_newsbox=\"TX,NB,\""   //$NON-NLS-1$
          + " MDC_newsbox=\"TX,NB,\" CRR_location=\"TX,H,\" CRR_enable=\"IN,Y,0\" CQ_enable=\"IN,Y,0\"" //$NON-NLS-1$
          + " IWR_url=\"TX,H,\" CRR_url=\"TX,H,\" CRR_assist=\"IN,Y,0\" MDC_servergroup=\"TX,NB,\""   //$NON-NLS-1$
          + " MDC_s7_folder=\"TX,CF,\" MDC_s7_enable=\"IN,Y,0\" MDC_enable=\"IN,Y,0\" CQ_url=\"TX,H,\""   //$NON-NLS-1$
          + " MDC_CRN_folder=\"TX,CF,\" C8_enable=\"IN,Y,0\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Options GroupOtherLegendOfPie=\"IN,Y,1\" Title=\"TX,MT,\" Shared=\"IN,Y,1\""  //$NON-NLS-1$
          + " MaxBookmarkUrlSize=\"IN,,2048\" SecureTempFiles=\"IN,Y,0\" SaveAsMDC=\"IN,Y,0\""   //$NON-NLS-1$
          + " TimeoutQueuedRequest=\"IN,,30\" GetData=\"IN,Y,1\" ClientAccess=\"IN,L:Access,2\""   //$NON-NLS-1$
          + " AuditLevel=\"IN,L:Audit,0\" HtmlTitleEncode=\"IN,Y,1\" UseServerSideTransformation=\"IN,Y,1\"" //$NON-NLS-1$
          + " PrintTo=\"TX,,Print Settings\" CSVDimLine=\"IN,Y,0\" PDFRenderingLayout=\"IN,L:PDFRenderingLayout,0\"" //$NON-NLS-1$
          + " JavaScriptArraySize=\"IN,,16000\" ExcelTitleInWorksheet=\"IN,Y,1\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Publish Portal_enable=\"IN,Y,1\" Alert_enable=\"IN,Y,0\" TOC_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + "/"   //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "/"  //$NON-NLS-1$
          + "PWQ"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "PWR"   //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Control ProcessExpirationTime=\"IN,N:0,1440\" OpenReportTimeout=\"IN,N:1,5\""   //$NON-NLS-1$
          + " ProcessTimeout=\"IN,N:1,15\" ConnectTimeout=\"IN,N:0,15\" MinProcess=\"IN,N:0,0\""   //$NON-NLS-1$
          + " QueueMirrorThreshold=\"IN,N:0,0\" MaxProcess=\"IN,N:0,1\""   //$NON-NLS-1$
          + "/"    //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Display Resolution=\"IN,L:Resolution,1\""   //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Page SimulatePatterns_enable=\"IN,Y,1\" EmbedFonts_enable=\"IN,Y,1\""  //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "/"  //$NON-NLS-1$
          + "Display"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "DrillThru MDC_url=\"TX,H,\" IWR_enable=\"IN,Y,0\" IWR_newsbox=\"TX,NB,\" CRR_location=\"TX,H,\"" //$NON-NLS-1$
          + " CRR_enable=\"IN,Y,0\" CQ_enable=\"IN,Y,0\" IWR_url=\"TX,H,\" CRR_url=\"TX,H,\""   //$NON-NLS-1$
          + " CRR_assist=\"IN,Y,0\" CQ_url=\"TX,H,\" MDC_enable=\"IN,Y,0\" MDC_s7_enable=\"IN,Y,0\""   //$NON-NLS-1$
          + " C8_enable=\"IN,Y,0\""   //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Options Shared=\"IN,Y,1\" StatusLine=\"IN,Y,1\" WordWrap=\"IN,Y,1\" IncludeLayers=\"IN,Y,0\"" //$NON-NLS-1$
          + " TimeoutQueuedRequest=\"IN,,30\" AuditLevel=\"IN,L:Audit,0\" EnableExplainInPDF=\"IN,Y,1\"" //$NON-NLS-1$
          + " PWE_enable=\"IN,Y,1\" WebLaunch_enable=\"IN,Y,0\" PDFPaginationOptions=\"TX,MB,\"" //$NON-NLS-1$
          + " PaperOrientation=\"IN,L:PaperOrientation,0\" ByteServing_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + " PaperSize=\"IN,L:PaperSize,0\" PDFRenderingLayout=\"IN,L:PDFRenderingLayout,0\"" //$NON-NLS-1$
          + " DisplayFrameBorder=\"IN,Y,1\" PDFRenderingViewer=\"IN,L:PDFRenderingViewer,0\"" //$NON-NLS-1$
          + "/"    //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Publish UpfrontDefaultLaunchMode=\"TX,,R\" Portal_enable=\"IN,Y,1\" TOC_enable=\"IN,Y,1\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "/"  //$NON-NLS-1$
          + "PWR"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "SRV" //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Audit MaxFileSize=\"IN,N:0,256\" RemoteRequestTimeOut=\"IN,L:RemoteRequestTimeOut,0\"" //$NON-NLS-1$
          + " LogFileLocation=\"TX,D,../logs/powerplay\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Control CfgCheckIntervalSec=\"IN,,60\" CfgNodeAgeLimitSec=\"IN,,7200\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Options FontPath=\"TX,D,&amp;quot;../bin/fonts&amp;quot;\" SkipOutdoorsCube=\"IN,,0\"" //$NON-NLS-1$
          + " SilentUserClassSwitch=\"IN,Y,0\" ShowRegionalSettings=\"IN,Y,0\"" //$NON-NLS-1$
          + " PPServerTemp=\"TX,D,../temp/powerplay_pdf\" PromptForUserClass=\"IN,Y,0\"" //$NON-NLS-1$
          + " MaxRestrictClientConnections=\"IN,N:0,50\" ForceSSL=\"IN,,0\" TOC=\"IN,Y,1\"" //$NON-NLS-1$
          + " Password=\"TX,,\" AnonymousPublishFolder=\"TX,,Imported Reports\""  //$NON-NLS-1$
          + " AuditLevel=\"IN,L:Audit,0\" ACL=\"TX,,\" ShowPasswordDlg=\"IN,Y,1\""   //$NON-NLS-1$
          + " RegisteredCompany=\"TX,,\" FetchFiles=\"IN,Y,1\" ServerDiagnostics=\"IN,,0\""   //$NON-NLS-1$
          + " AdministratorsNameSpace=\"TX,,\" AdministratorsEmailAddress=\"TX,,\""   //$NON-NLS-1$
          + " RestrictClientTimeout=\"IN,N:0,60\" PPWB=\"TX,D,../webcontent/ppwb\""   //$NON-NLS-1$
          + " UseCompiledStylesheets=\"IN,Y,1\" PortNumber=\"IN,,8010\"" //$NON-NLS-1$
          + " CleanupTempInterval=\"IN,N:0,15\" StartupThreads=\"IN,,10\"" //$NON-NLS-1$
          + " GatewayURL=\"TX,,http://localhost:80/norbevia8/cgi-bin/norbevia.cgi\"" //$NON-NLS-1$
          + " FwdToMovedObjects=\"IN,Y,1\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "PWQ Alerts=\"IN,Y,0\" LogReceivedRequest=\"IN,Y,0\" TempFileDeletionTime=\"IN,,900\"" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "PWR LogReceivedRequest=\"IN,Y,0\" TempFileDeletionTime=\"IN,,30\""   //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "Publish CRNConnectTimeout=\"IN,,0\" CRNRetryCount=\"IN,,3\" PortalType=\"IN,L:PortalType,1\"" //$NON-NLS-1$
          + " CRNProxyURL=\"TX,H,http://localhost:9300/p2pd/servlet/dispatch\"" //$NON-NLS-1$
          + " CRNDeletePortalObjects=&quot;IN,Y,1&quot;" //$NON-NLS-1$
          + "/"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "/"  //$NON-NLS-1$
          + "SRV"  //$NON-NLS-1$
          + XML_ENC_END
          + XML_ENC_START
          + "/"  //$NON-NLS-1$
          + "CfgTree" //$NON-NLS-1$
          + XML_ENC_END;

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) {
      
    }

    public void terminate() {
       
    }

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) {

      // Messages are rebuilt on every call. The list is handed to the result by reference.
      messages = new LinkedList <CMUpgradeMessage> ();
      
      //
      // Changed to 1 once a configuration has been written.
      //
      upgradeStatus = CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED;

      CMUpgradeResult result = null;
      // A null data object is not treated as midmarket; it takes the default-configuration path
      // below.
      if (data != null && UpgradeUtils.isMidmarket(data)) {
        //
        // Return that upgrade was not required.
        //
        result = CMUpgradeResultFactory.createUpgradeNotRequiredResult();
      } else {

        //
        // Get a handle to the data map.
        //
        Map <String, String> dataMap = data == null ? null : data.getData();

        //
        // Initialize the result to hold the new CMPluginDescriptor.
        //
        result = new CMUpgradeResult();

        if(dataMap != null) {
            //
            // Merge into the existing configuration, falling back to the default if it cannot be parsed.
            //
            hasData(dataMap);

        } else {
            // With no input map, a new map holding only the default property is returned.
            dataMap = new HashMap<String, String>();
            addDefaultConfig(dataMap);
        }

        //
        // Set the result based on the upgrade processing.
        //
        result.setData(dataMap);
        result.setMessages(messages);
        // The next action is always 1 on this path, whether or not anything was written.
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
        result.setUpgradeStatus(upgradeStatus);
      }

      //
      // Return the given data.
      //
      return result;
  }


    
    /**
     * Merges the stored configuration with the default tree and returns the merged XML, escaped
     * again. Returns null when the merge fails for any reason except a parse error, which is
     * rethrown so that the caller can fall back to the default configuration.
     */
    protected String upgradePP8Config(String currentConfig) throws DocumentException {
      Element upgradeRoot = null;
      Element currentRoot = null;
      try {
          // Keeps the text from the first "&lt;" through the last "&gt;", dropping the property
          // and value wrapper tags. If either marker is absent, indexOf or lastIndexOf returns -1
          // and substring throws. That exception lands in the generic catch below, not in the
          // DocumentException path.
          String blob = Utils.getBlobFromXML(currentConfig, XML_ENC_START, XML_ENC_END);
          upgradeRoot = Utils.xmlElementFromString(POWERPLAY8CONFIGURATION);
          currentRoot = Utils.xmlElementFromString(blob);
          // Only currentRoot is changed by the merge; upgradeRoot is read as the template.
          doUpgrade(currentRoot, upgradeRoot);
      } catch (DocumentException de) {
        // Rethrown unwrapped so that hasData can tell a parse failure, which triggers the default
        // fallback, from other failures, which log a message and keep the existing data.
        throw de;
      }
      catch (Exception e) {
        // The message text comes from the exception and may be null. Returning null makes
        // hasPP8Config leave the map entry untouched, so upgradeStatus stays 2.
        messages.add(new CMUpgradeMessage(e.getMessage(), CMUpgradeConstants.SEVERITY_ERROR));
        return null;
      }
      return XMLUtils.escape(currentRoot.asXML());
    }
    
    /**
     * Walks every element of e2, the default tree, in document order and finds its counterpart in
     * e1 by the absolute path of the default element. Because the paths carry no position
     * predicates, when siblings share a name only the first match in e1 is updated. For example,
     * the two Options elements under FLD and PWQ have different paths, but repeated same-named
     * children do not.
     */
    protected void doUpgrade(Element e1, Element e2) throws Exception {

      DocumentFactory df = DocumentFactory.getInstance();
      XPath xpath = df.createXPath("//*");
      List <Element> allNodes = XMLUtils.selectNodes(xpath, e2);

      Iterator <Element> it = allNodes.iterator();
      while (it.hasNext()) {
        Element next = it.next();
        String nextPath = next.getPath();
        XPath xPath = df.createXPath(nextPath);
        Element old = (Element)xPath.selectSingleNode(e1);
        if (old == null) {
          // Node missing from the current configuration: copy it from the default under its parent
          Element parent = next.getParent();
          Element target = parent == null ? null : (Element) df.createXPath(parent.getPath()).selectSingleNode(e1);
          if (target == null) {
            target = e1;
          }
          target.add((Element)next.clone());
          // One log entry is added for each copied element.
          messages.add(new CMUpgradeMessage("cmPPConfigUpgradeLog", CMUpgradeConstants.SEVERITY_INFO));
        } else {
          updateAttributes(old, next);
        }
      }
    }
    
    /**
     * Runs the add step first and the remove step second. After both, e1 carries exactly the
     * attribute names of e2. Values already in e1 are kept, and only the missing names take their
     * values from the default.
     */
    protected void updateAttributes(Element e1, Element e2) throws Exception {
      addAttributes(e1, e2);
      removeAttributes(e1, e2);
    }
    
    protected void addAttributes(Element e1, Element e2) {
      Iterator <Attribute> it = e2.attributeIterator();
      while (it.hasNext()) {
        Attribute at = it.next();
        // Matched by local name only, so an existing value is never overwritten.
        if (e1.attribute(at.getName()) == null) {
          doAdd(e1, at);
        } 
      }
    }
    
    protected void removeAttributes(Element e1, Element e2) {
      Iterator <Attribute> it = e1.attributeIterator();
      while (it.hasNext()) {
        Attribute at = it.next();
        // Names that appear only in the current configuration are dropped.
        if (e2.attribute(at.getName()) == null) {
          doRemove(e1, at);
          // The iterator is restarted after each removal, because the element's attribute list has
          // just changed. Each restart rescans from the start, so the cost is quadratic in the
          // attribute count, but the scan ends because every pass removes one attribute.
          it = e1.attributeIterator();
        }
      }
    }

    private void doAdd(Element e1, Attribute at) {
      e1.add((Attribute)at.clone());     
    }
      
    private void doRemove(Element e1, Attribute at) {
      // The removal is given a clone, not the attribute taken from e1, so it only succeeds if
      // Element.remove matches by equality rather than identity. This depends on the dom4j
      // implementation.
      e1.remove((Attribute)at.clone());     
    }
    
    /**
     * Replaces any existing value under the tag with the full default property: the wrapper, then
     * the escaped tree, then the closing tags. Writing it counts as an upgrade (status 1).
     */
    private void addDefaultConfig(Map<String, String> dataMap) {
        dataMap.put(POWERPLAY8CONFIGURATION_TAG, POWERPLAY8CONFIGURATION_START + POWERPLAY8CONFIGURATION + POWERPLAY8CONFIGURATION_END);
        upgradeStatus = CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED;
    }

    /**
     * A missing property or one that cannot be parsed is replaced by the default. A property that
     * parses but fails to merge is left as it was.
     */
    private void hasData(Map<String, String> dataMap) {
        String pp8config = dataMap.get(POWERPLAY8CONFIGURATION_TAG);
        if (pp8config != null) {
            try {
                hasPP8Config(dataMap, pp8config);
                return;
            } catch (DocumentException e) {
                //fall-through to installation default
            }
        }
        addDefaultConfig(dataMap);
    }

    /**
     * Rebuilds the stored property around the merged tree using the same wrapper tags as the
     * default. Status is set to 1 only when a value was actually written.
     */
    private void hasPP8Config(Map<String, String> dataMap, String currentConfig) throws DocumentException {
        String upgradedConfig = this.upgradePP8Config(currentConfig);
        if (upgradedConfig != null) {
            dataMap.put(POWERPLAY8CONFIGURATION_TAG, POWERPLAY8CONFIGURATION_START + upgradedConfig + POWERPLAY8CONFIGURATION_END);
            upgradeStatus = CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED;
        }
    }

    /**
     * The location of some static methods for the use of the other classes in
     * this working class.
     */
    protected static class Utils {

      /**
       * Parses the given XML, unescaping it first if it is encoded, and
       * returns its root element.
       */
      public static Element xmlElementFromString(String xml)
              throws DocumentException {
          // A new reader is created for each call; no parser state is shared between parses.
          SAXReader reader = new SAXReader();
          try {
              // Turning off external entities and external DTD loading stops the stored
              // configuration from pulling in outside files. A parser that rejects these features
              // still parses, just without the settings.
              reader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
              reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
              reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
          } catch (SAXException e) {
              // parser does not support these features; parse with its defaults
          }

          // Unescape only when the string is encoded
          if (isEncoded(xml)) {
              // Turns the "&lt;"/"&gt;"-encoded text back into markup before parsing. The default
              // constant is always encoded, because it starts with XML_ENC_START.
              xml = XMLUtils.unescape(xml);
          }

          // The text is read as characters, so no platform charset is involved in the parse.
          return reader.read(new StringReader(xml))
                  .getRootElement();
      }

      public static boolean isEncoded(String xml) {
          // Either marker is enough. For example, a string that ends with "&gt;" but starts with
          // whitespace is still unescaped.
          return (xml.startsWith(XML_ENC_START) || xml.endsWith(XML_ENC_END));
      }

      public static String getBlobFromXML(String xml, String start, String end) {
          // The end offset includes the closing marker. For example, for "ab&lt;x&gt;cd" it
          // returns "&lt;x&gt;".
          return xml.substring(xml.indexOf(start), xml.lastIndexOf(end)
                  + end.length());
      }
    }
}
